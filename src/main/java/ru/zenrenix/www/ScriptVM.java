/*
 * Interprets a byte-coded stack program held in static state, with one shared instance per
 * process. The caller loads the bytecode, the initial stack image, the string pool and the
 * procedure table through the setters, then calls reset(). run(name) then steps processCmd until
 * stop is set, either by a STOP opcode or by error(). Stack cells are plain ints that each opcode
 * reads as an integer, as raw float bits or as an index into the string pool. Opcodes that produce
 * text append a new pool entry and push its index.
 */
package ru.zenrenix.www;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.zenrenix.www.utils.Utils;

public class ScriptVM {
	/**
	 * Procedure table entry: run matches name without regard to case and starts execution at addr,
	 * a byte offset into progrm.
	 */
	public static class Proc {
		String name;
		int addr;
	}
	
	/**
	 * The stack array grows in blocks of STACK_STEP cells up to this limit; e.g. a push at sp=1024
	 * resizes to (1024/1024+1)*1024 = 2048 cells.
	 */
	private static final int MAX_STACK_SIZE = 65536; 
	private static final int STACK_STEP = 1024;
	
	private static final byte CMD_STOP = 0;		// остановить выполнение
	
	private static final byte CMD_PUSH_BP = 1;	// положить в стек адрес захваченой области стека
	private static final byte CMD_POP_BP = 2;	// вытолкнуть из стека адрес захваченной области стека
	private static final byte CMD_MOV_BP_SP = 3;// захватить новую область стека

	private static final byte CMD_ADD = 4;		// сложение
	private static final byte CMD_ADDF = 5;		// сложение с плав точкой
	private static final byte CMD_SUB = 6;		// вычитание
	private static final byte CMD_SUBF = 7;		// вычитание с плав точкой
	private static final byte CMD_MUL =8;		// умножение
	private static final byte CMD_MULF = 9;		// умножение с плав точкой
	private static final byte CMD_DIV = 10; 	// деление нацело
	private static final byte CMD_DIVF = 11;	// деление с плав точкой
	private static final byte CMD_MOD = 12;		// получение остатка от деления нацело
	
	private static final byte CMD_GOTO = 13;	// переход по адресу
	private static final byte CMD_GOTOZ = 14;	// переход по адресу если последний элемент стека = 0;
	
	private static final byte CMD_ENTER = 15;	// захват в стеке место для локальных переменных
	private static final byte CMD_LEAVE = 16;	// освобождение стека от локальных переменных
	
	private static final byte CMD_LSAVE = 17;	// сохранить значение в локальную переменную
	private static final byte CMD_LLOAD = 18;	// восстановить значение локальной перемнной

	private static final byte CMD_PUSH = 19;	// положить в стек целое число  

	private static final byte CMD_INT2FLOAT = 20;	// преобразовать целое число в число с плавающей точкой
	
	private static final byte CMD_GSAVE = 21;	// сохранить значение в переменную
	private static final byte CMD_GLOAD = 22;	// восстановить значение переменной
	
	private static final byte CMD_EQ = 23;		// сравнение элементов стека (равно)
	private static final byte CMD_NE = 24;		// сравнение элементов стека (не равно)
	private static final byte CMD_LE = 25;		// сравнение элементов стека (меньше или равно)
	private static final byte CMD_LEF = 26;		// сравнение элементов стека (меньше или равно) с плав точкой
	private static final byte CMD_LT = 27;		// сравнение элементов стека (меньше)
	private static final byte CMD_LTF = 28;		// сравнение элементов стека (меньше) с плав точкой
	private static final byte CMD_GE = 29;		// сравнение элементов стека (больше или равно)
	private static final byte CMD_GEF = 30;		// сравнение элементов стека (больше или равно) с плав точкой
	private static final byte CMD_GT = 31;		// сравнение элементов стека (больше)
	private static final byte CMD_GTF = 32;		// сравнение элементов стека (больше) с плав точкой
	
	private static final byte CMD_AND = 33;		// логическое и
	private static final byte CMD_OR = 34;		// логическое или
	private static final byte CMD_BNOT = 35;	// логическое не
	private static final byte CMD_NOT = 36;		// битовое отрицание
	private static final byte CMD_NEG = 37;		// унарный минус
	private static final byte CMD_NEGF = 38;	// унарный минус для чисел с плав точкой
	
	private static final byte CMD_ADDS = 39;	// сложить строки
	private static final byte CMD_EQS = 40;		// сравнение строк (равно)
	private static final byte CMD_NES = 41; 	// сравнение строк (не равно)
	private static final byte CMD_LES = 42;		// сравнение строк (меньше или равно)
	private static final byte CMD_LTS = 43;		// сравнение строк (меньше)
	private static final byte CMD_GES = 44;		// сравнение строк (больше или равно)
	private static final byte CMD_GTS = 45;		// сравнение строк (больше)
	
	private static final byte CMD_CALL = 46;	// вызов процедуры
	private static final byte CMD_RET = 47;		// возврат их процедуры
	
	private static final byte CMD_INT2STR = 48;		// преобразование целого в строку
	private static final byte CMD_FLOAT2STR = 49;	// преобразование плав. точки в строку
	private static final byte CMD_TRUNC = 50;		// преобразование плав. точки в целое

	private static final byte CMD_RDI = 51;		// чтение целого
	private static final byte CMD_RDF = 52;		// чтение плав. точки
	private static final byte CMD_RDS = 53;		// чтение строки
	
	private static final byte CMD_WRI = 54;		// запись целого
	private static final byte CMD_WRF = 55;		// запись плав. точки
	private static final byte CMD_WRS = 56;		// запись строки
	
	private static final byte CMD_DUP = 57;		// задублировать вершину стека
	
	private static final byte CMD_STRLEN = 58;	// получить длинну строки
	
	private static final byte CMD_EXTR_TIME = 59;	// выделить из секунд время
	private static final byte CMD_EXTR_DATE = 60;	// выделить из секунд дату
	
	private static final byte CMD_STRCOPY = 61;	// скопировать фрагмент строки
	private static final byte CMD_ORD = 62;		// ORD
	private static final byte CMD_CHR = 63;		// CHR
	
	/**
	 * Bytecode: each opcode is one byte; PUSH, ENTER and LEAVE are followed by a 4-byte
	 * little-endian int operand.
	 */
	private static byte[] progrm;
	/**
	 * Holds globals at absolute indices (GSAVE/GLOAD, date/time output) and frame cells addressed
	 * relative to bp (LSAVE/LLOAD).
	 */
	private static int stack[];
	/**
	 * String pool addressed by index; getString treats index 0 as the empty string, and the
	 * opcodes shown only ever append to it.
	 */
	private static ArrayList<String> strings;
	
	private static ArrayList<Proc> procTable;
	
	private static int sp;	// указатель на вершину сека
	private static int bp;	// вспомогательный регистр для указания на начало области стека
	private static int pc;  // программный счетчик
	/**
	 * Set by STOP or by any error(); the loop in run checks it only between opcodes.
	 */
	private static boolean stop;
	
	private static ScriptManager.IExtReadWriterVM extReadWriter;
	
	public static void setProgrm(byte buf[]) {
		// Keeps the caller's array itself, while setStack and setStrings take copies.
		progrm = buf;
	}
	
	public static void setStack(int buf[]) {
		// The copy keeps the caller's stack image unchanged while the program writes into the
		// stack.
		stack = new int[buf.length];
		System.arraycopy(buf, 0, stack, 0, buf.length);			
	}
	
	public static void setStrings(ArrayList<String> buf) {
		strings = new ArrayList<String>();
		for(int i = 0; i < buf.size(); i++) {
			strings.add(buf.get(i));
		}
	}
	
	public static void setProcTable(ArrayList<Proc> data) {
		procTable = data;
	}
	
	/**
	 * sp = -1 marks an empty stack; stack contents and the string pool are left as they are.
	 */
	public static void reset() {
		stop = false;
		pc = 0;
		sp = -1;
		bp = 0;
	}
	
	/**
	 * Returns false when no procedure matches. Otherwise it pushes 0 as a return address, so a
	 * top-level RET jumps to pc 0, and returns true once execution stops, including after an
	 * error. stop stays true on exit, so a second run without reset() pushes 0 and returns true
	 * without executing anything.
	 */
	public static boolean run(String procName) {
		for(int i = 0; i < procTable.size(); i++) {
			if(procTable.get(i).name.equalsIgnoreCase(procName)) {				
				pushStack(0);
				pc = procTable.get(i).addr;
				while(!stop) {
					processCmd();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Does not throw: the current opcode finishes its remaining steps, often with zero values, and
	 * run's loop ends before the next opcode.
	 */
	private static void error(String text) {
		stop = true;
		Core.showToast(text);
		Core.writeLog(text);
	}
	
	/**
	 * Reads a little-endian operand at pc and leaves pc just past it; e.g. bytes 01 02 00 00 give
	 * 0x0201 = 513. If the bound check fails it returns 0 and leaves pc unchanged.
	 */
	private static int readIntParam() {
		int ret = 0;
		if((pc < 0) || (pc >= progrm.length) || (pc + 4 >= progrm.length)) {
			error(Core.getString(R.string.err_moving_beyond_exec));
		}
		else {
			ret = ((int)progrm[pc++] & 0xFF) | (((int)progrm[pc++] & 0xFF) << 8) | (((int)progrm[pc++] & 0xFF) << 16) | (((int)progrm[pc++] & 0xFF) << 24);
		}
		return ret;
	}
	
	/**
	 * Reserves v cells above sp and zeroes them, growing the array the same way pushStack does.
	 */
	private static void incStack(int v) {
		sp+=v;
		if(sp < stack.length) {
			for(int i =sp - v + 1; i <= sp; i++) 
				stack[i] = 0;
		}
		else {
			// Rounds up to the next whole block, e.g. sp=1500 gives (1+1)*1024 = 2048.
			int newStackSize = (sp / STACK_STEP + 1) * STACK_STEP;
			if(newStackSize > MAX_STACK_SIZE) {
				error(Core.getString(R.string.err_stack_overflow));
			}
			else {
				int bufStack[] = new int[newStackSize]; 
				System.arraycopy(stack, 0, bufStack, 0, stack.length);
				stack = bufStack;
				for(int i =sp - v + 1; i <= sp; i++) 
					stack[i] = 0;

			}
		}
	}
	
	/**
	 * Discards v cells without clearing them; dropping below the empty position -1 reports an
	 * error.
	 */
	private static void decStack(int v) {
		sp-=v;
		if(sp < -1) {
			error(Core.getString(R.string.err_stack_devastation));
		}
	}
	
	/**
	 * Bounds are checked against the array length, not sp, so cells above the current top are
	 * writable.
	 */
	private static void writeInStack(int addres, int value) {
		if((addres >= 0) && (addres < stack.length)) {
			stack[addres] = value;
		}
		else {
			error(Core.getString(R.string.err_stack_not_include_adress));
		}		
	}
	
	private static int readInStack(int addres) {
		if((addres >= 0) && (addres < stack.length)) {
			return stack[addres];
		}
		else {
			error(Core.getString(R.string.err_stack_not_include_adress));
			return 0;
		}		
	}
	
	private static int addString(String a) {
		strings.add(a);
		return strings.size() - 1;
	}
	
	/**
	 * Index 0 returns "" without reading the pool; a negative or too-large index reports an error
	 * and also yields "".
	 */
	private static String getString(int addres) {
		if(addres == 0) {
			return "";
		}
		else if((addres > 0) && (addres < strings.size())) {
			return strings.get(addres);
		}
		else {
			error(Core.getString(R.string.err_line_not_find));
			return "";
		}
	}
	
	/**
	 * Executes the opcode at pc, and each case advances pc itself. Binary cases pop the right
	 * operand y first, then x; e.g. PUSH 7, PUSH 2, SUB leaves 5.
	 */
	private static void processCmd() {
		 
		if((pc < 0) || (pc >= progrm.length)) {
			error(Core.getString(R.string.err_moving_beyond_exec));
			return;
		}
		
		switch(progrm[pc]) {
		case CMD_STOP: {
			stop = true;
			break;
		}
		case CMD_PUSH_BP: {
			pushStack(bp);
			pc++;
			break;
		}
		case CMD_POP_BP: {
			bp = popStack();
			pc++;
			break;
		}
		// After this, ENTER n reserves cells bp+1..bp+n, which LSAVE/LLOAD reach with offsets
		// 1..n.
		case CMD_MOV_BP_SP: {
			bp = sp;
			pc++;
			break;
		}
		case CMD_ADD: {
			int y = popStack();
			int x = popStack();
			pushStack(x + y);
			pc++;
			break;
		}
		case CMD_ADDF: {
			float yf = Float.intBitsToFloat(popStack());
			float xf = Float.intBitsToFloat(popStack());
			// Floats travel on the stack as their IEEE bit pattern, converted on every pop and
			// push.
			pushStack(Float.floatToIntBits(xf + yf));
			pc++;
			break;
		}
		case CMD_SUB: {
			int y = popStack();
			int x = popStack();
			pushStack(x - y);
			pc++;
			break;
		}
		case CMD_SUBF: {
			float yf = Float.intBitsToFloat(popStack());
			float xf = Float.intBitsToFloat(popStack());
			pushStack(Float.floatToIntBits(xf - yf));
			pc++;
			break;
		}
		case CMD_MUL: {
			int y = popStack();
			int x = popStack();
			pushStack(x * y);
			pc++;
			break;
		}
		case CMD_MULF: {
			float yf = Float.intBitsToFloat(popStack());
			float xf = Float.intBitsToFloat(popStack());
			pushStack(Float.floatToIntBits(xf * yf));
			pc++;
			break;
		}
		case CMD_DIV: {
			int y = popStack();
			int x = popStack();
			if(y == 0) {
				error(Core.getString(R.string.err_zero_division));
			}
			else
				pushStack(x / y);
			pc++;
			break;
		}
		case CMD_DIVF: {
			float yf = Float.intBitsToFloat(popStack());
			float xf = Float.intBitsToFloat(popStack());
			// The == test with 0.0 also matches -0.0.
			if(yf == 0.0) {
				error(Core.getString(R.string.err_zero_division));
			}
			else
				pushStack(Float.floatToIntBits(xf / yf));
			pc++;
			break;
		}
		case CMD_MOD: {
			int y = popStack();
			int x = popStack();
			if(y == 0) {
				error(Core.getString(R.string.err_zero_division));
			}
			else
				pushStack(x % y);
			pc++;
			break;
		}
		// The jump target comes from the stack, not from an inline operand.
		case CMD_GOTO: {
			pc = popStack();
			break;
		}
		// Pops the target first, then the condition; execution falls through to the next byte when
		// the condition is non-zero.
		case CMD_GOTOZ: {
			int addr = popStack();
			int val = popStack();
			if(val == 0) {
				pc = addr;
			}
			else {
				pc++;				
			}
			break;
		}
		// readIntParam moves pc past the 4-byte operand, so no further pc++ is needed.
		case CMD_ENTER: {
			pc++;
			int sz = readIntParam();
			incStack(sz);
			break;
		}
		case CMD_LEAVE: {
			pc++;
			int sz = readIntParam();
			decStack(sz);
			break;
		}
		// Value is on top and the frame offset beneath it; the cell written is bp + offset.
		case CMD_LSAVE: {
			int value = popStack();
			int addres = popStack();
			writeInStack(bp + addres, value);
			pc++;
			break;
		}
		case CMD_LLOAD: {
			int addres = popStack();
			pushStack(readInStack(bp + addres));
			pc++;
			break;
		}
		case CMD_PUSH: {
			pc++;
			int value = readIntParam();
			pushStack(value);
			break;
		}
		case CMD_INT2FLOAT: {
			int value = popStack();
			// Widens the int to float before storing its bits, so large values round, e.g.
			// 16777217 becomes 16777216.
			pushStack(Float.floatToIntBits(value)); 
			pc++;
			break;
		}
		// Same operand order as LSAVE, but the address is absolute and ignores bp.
		case CMD_GSAVE: {
			int value = popStack();
			int addres = popStack();
			writeInStack(addres, value);
			pc++;
			break;
		}
		case CMD_GLOAD: {
			int addres = popStack();
			pushStack(readInStack(addres));
			pc++;
			break;
		}
		// The comparison cases all push 1 for true and 0 for false, which GOTOZ then tests.
		case CMD_EQ: {
			int y = popStack();
			int x = popStack();
			if(x == y)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_NE: {
			int y = popStack();
			int x = popStack();
			if(x != y)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_LE: {
			int y = popStack();
			int x = popStack();
			if(x <= y)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_LEF: {
			float yf = Float.intBitsToFloat(popStack());
			float xf = Float.intBitsToFloat(popStack());
			if(xf <= yf)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_LT: {
			int y = popStack();
			int x = popStack();
			if(x < y)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_LTF: {
			float yf = Float.intBitsToFloat(popStack());
			float xf = Float.intBitsToFloat(popStack());
			if(xf < yf)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_GE: {
			int y = popStack();
			int x = popStack();
			if(x >= y)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_GEF: {
			float yf = Float.intBitsToFloat(popStack());
			float xf = Float.intBitsToFloat(popStack());
			if(xf >= yf)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_GT: {
			int y = popStack();
			int x = popStack();
			if(x > y)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_GTF: {
			float yf = Float.intBitsToFloat(popStack());
			float xf = Float.intBitsToFloat(popStack());
			if(xf > yf)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		// Bitwise AND, which acts as a logical AND on the 0/1 results of comparisons.
		case CMD_AND: {
			int y = popStack();
			int x = popStack();
			pushStack(x & y);
			pc++;
			break;
		}
		case CMD_OR: {
			int y = popStack();
			int x = popStack();
			pushStack(x | y);
			pc++;
			break;
		}
		// Logical not, mapping 0 to 1 and any other value to 0; NOT below is bitwise, e.g. ~1 =
		// -2.
		case CMD_BNOT: {
			int x = popStack();
			if(x == 0)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_NOT: {
			int x = popStack();
			pushStack(~x);
			pc++;
			break;
		}
		case CMD_NEG: {
			int x = popStack();
			pushStack(-x);
			pc++;
			break;
		}
		case CMD_NEGF: {
			float xf = Float.intBitsToFloat(popStack());
			pushStack(Float.floatToIntBits(-xf));
			pc++;
			break;
		}
		// Each concatenation appends a new pool entry; x's text comes first.
		case CMD_ADDS: {
			int y = popStack();
			int x = popStack();
			pushStack(addString(getString(x).concat(getString(y))));
			pc++;
			break;
		}
		case CMD_EQS: {
			int y = popStack();
			int x = popStack();
			if(getString(x).equals(getString(y)))
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_NES: {
			int y = popStack();
			int x = popStack();
			if(!getString(x).equals(getString(y)))
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_LES: {
			int y = popStack();
			int x = popStack();
			// compareTo orders by UTF-16 code units and is case-sensitive.
			if(getString(x).compareTo(getString(y)) <= 0)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_LTS: {
			int y = popStack();
			int x = popStack();
			if(getString(x).compareTo(getString(y)) < 0)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_GES: {
			int y = popStack();
			int x = popStack();
			if(getString(x).compareTo(getString(y)) >= 0)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		case CMD_GTS: {
			int y = popStack();
			int x = popStack();
			if(getString(x).compareTo(getString(y)) > 0)
				pushStack(1);
			else
				pushStack(0);
			pc++;
			break;
		}
		// Pushes the address of the byte after CALL, which RET later pops back into pc.
		case CMD_CALL: {
			int addr = popStack();
			pushStack(pc + 1);
			pc = addr;
			break;
		}
		case CMD_RET: {
			pc = popStack();
			break;
		}
		case CMD_INT2STR: {
			int x = popStack();
			pushStack(addString(Integer.toString(x)));
			pc++;
			break;
		}
		// The top cell is the digit count and the float lies below it. Counts 0..10 use "%.Nf"
		// with the default locale, so 2.5 with count 3 gives "2.500" or "2,500"; any other count
		// falls back to Utils.convFloatToString.
		case CMD_FLOAT2STR: {
			int formatAccuracy = popStack(); 

			float xf = Float.intBitsToFloat(popStack());
			String s;
			  
			if((formatAccuracy >= 0) && (formatAccuracy <= 10))  
			{  
				String floatFormatString = "%." + formatAccuracy + "f";  
				s = String.format(floatFormatString, xf);
			}  
			else {
				s = Utils.convFloatToString(xf);
			}
			
			pushStack(addString(s));
			pc++;
			break;
		}
		case CMD_TRUNC: {
			float xf = Float.intBitsToFloat(popStack());
			// The Java cast truncates toward zero, e.g. -2.7 gives -2.
			pushStack((int)xf);
			pc++;
			break;
		}
		// Pops the variable-name index, then the saidAddr index, and passes both strings to the
		// external reader.
		case CMD_RDI: {
			int varAddr = popStack();
			int saidAddr = popStack();
			pushStack(extReadWriter.onReadI(getString(saidAddr), getString(varAddr)));
			pc++;
			break;
		}
		case CMD_RDF: {
			int varAddr = popStack();
			int saidAddr = popStack();
			float f = extReadWriter.onReadF(getString(saidAddr), getString(varAddr));
			pushStack(Float.floatToIntBits(f));
			pc++;
			break;
		}
		case CMD_RDS: {
			int varAddr = popStack();
			int saidAddr = popStack();
			pushStack(addString(extReadWriter.onReadS(getString(saidAddr), getString(varAddr))));
			pc++;
			break;
		}
		// Three pops: the value on top, then the variable name index, then the saidAddr index.
		case CMD_WRI: {
			int value = popStack();
			int varAddr = popStack();
			int saidAddr = popStack();
			extReadWriter.onWriteI(getString(saidAddr), getString(varAddr), value);
			pc++;
			break;
		}
		case CMD_WRF: {
			int value = popStack();
			int varAddr = popStack();
			int saidAddr = popStack();
			extReadWriter.onWriteF(getString(saidAddr), getString(varAddr), Float.intBitsToFloat(value));
			pc++;
			break;
		}
		case CMD_WRS: {
			int value = popStack();
			int varAddr = popStack();
			int saidAddr = popStack();
			extReadWriter.onWriteS(getString(saidAddr), getString(varAddr), getString(value));
			pc++;
			break;
		}
		// Pushes the popped value twice, leaving two copies on top.
		case CMD_DUP: {
			int addr = popStack();
			pushStack(addr);
			pushStack(addr);
			pc++;
			break;
		}
		case CMD_STRLEN: {
			int addr = popStack();
			pushStack(getString(addr).length());
			pc++;
			break;
		}
		// Pops three absolute stack addresses, then the seconds value. Subtracting the zone and
		// DST offsets cancels the default zone, so the fields come out as a UTC breakdown; e.g.
		// 3661 gives 1, 1, 1. The offsets are taken for the current moment, not for timeSec.
		case CMD_EXTR_TIME: {
			int secAddr = popStack();
			int minAddr = popStack();
			int hourAddr = popStack();
			int timeSec = popStack();
			
			int DateConverter = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
			Calendar time = new GregorianCalendar();
		    time.setTimeInMillis(((long)timeSec) * 1000 - DateConverter);
			
			writeInStack(hourAddr, time.get(Calendar.HOUR_OF_DAY));
			writeInStack(minAddr, time.get(Calendar.MINUTE));
			writeInStack(secAddr, time.get(Calendar.SECOND));
			pc++;
			break;
		}
		case CMD_EXTR_DATE: {
			int dayOfWeekAddr = popStack();
			int yearAddr = popStack();
			int monthAddr = popStack();
			int dayAddr = popStack();
			int timeSec = popStack();
			
			int DateConverter = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
			Calendar date = new GregorianCalendar();
		    date.setTimeInMillis(((long)timeSec) * 1000 - DateConverter);
			
			writeInStack(dayAddr, date.get(Calendar.DAY_OF_MONTH));
			// Calendar.MONTH starts at 0, so +1 stores months as 1..12.
			writeInStack(monthAddr, date.get(Calendar.MONTH) + 1);
			writeInStack(yearAddr, date.get(Calendar.YEAR));
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; subtracting 1 and mapping 0 to 7 gives
			// Monday=1 through Sunday=7.
			int dayOfWeek = date.get(Calendar.DAY_OF_WEEK) - 1;
			if(dayOfWeek == 0)
				dayOfWeek = 7;
			writeInStack(dayOfWeekAddr, dayOfWeek);
			
			pc++;
			break;
		}
		// Copies count characters from a 1-based index; the result is empty for an empty source,
		// an index past the end, or a count of 0 or less.
		case CMD_STRCOPY: {
			int count = popStack();  
			int index = popStack();  
			int addr = popStack();
			
			String from = getString(addr);
			
			if(from.length() == 0 || index > from.length() || count <= 0)  
				pushStack(addString(""));  
			else  
			{  
				  
				/* если задан отрицательный или нулевой индекс 
				вычисляется количество и номер от начала */  
				  
				if(index < 1)  
				{  
					// An index below 1 shortens the count by the characters that lie before the
					// start; e.g. "Hello" with index 0 and count 3 becomes index 1 and count 2,
					// giving "He".
					count += index - 1;  
					index = 1;  
					if(count < 0)
						count = 0;
				}  
				/* если количество выбираемых символов  
				выходит за пределы строки
				вычисляем правильное их количество */  
				  
				if((index + count - 1) > from.length())  
				count = from.length() - index + 1; 
	  
				// If the range runs past the end, the count is clipped first; e.g. "Hello" with
				// index 4 and count 10 becomes count 2, giving "lo".
				pushStack(addString(from.substring(index - 1, index + count - 1)));
			}  
			pc++;
			break;
		}
		// Encodes the string in windows-1251 and pushes the first byte as 0..255; an empty string
		// gives 0.
		case CMD_ORD: {
			int addr = popStack();
			if(getString(addr).length() > 0) {
				byte[] chr;
				try {
					chr = getString(addr).getBytes("windows-1251");
					pushStack((int)chr[0] & 0xFF);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else {
				pushStack(0);
			}
			pc++;
			break;
		}
		// A code from 0 to 255 is decoded as one windows-1251 character; any other code yields an
		// empty string.
		case CMD_CHR: {
			int chrCode = popStack();
			if((chrCode >= 0) && (chrCode <= 255)) {
				String s;
				byte[] chr = new byte[1];
				chr[0] = (byte)chrCode;
				try {
					s = new String(chr, 0, 1, "windows-1251");
					pushStack(addString(s));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else {
				pushStack(addString(""));
			}
			pc++;
			break;
		}
		// pc is not advanced, so the unknown byte remains the current position after the stop.
		default: {
			error(Core.getString(R.string.err_unknown_command));
			break;
		}
		}
	}
	
	/**
	 * Grows the array to the next block boundary when needed; past MAX_STACK_SIZE it reports an
	 * error and the value is not stored.
	 */
	private static void pushStack(int value) {
		sp++;
		if(sp < stack.length) {
			stack[sp] = value;
		}
		else {
			int newStackSize = (sp / STACK_STEP + 1) * STACK_STEP;
			if(newStackSize > MAX_STACK_SIZE) {
				error(Core.getString(R.string.err_stack_overflow));
			}
			else {
 				int bufStack[] = new int[newStackSize]; 
 				System.arraycopy(stack, 0, bufStack, 0, stack.length);
 				stack = bufStack;
				stack[sp] = value;
			}
		}
	}
	
	/**
	 * An empty stack reports an error and yields 0, so the opcode goes on working with zeros.
	 */
	private static int popStack() {
		int value = 0;
		if(sp >= 0) {
			value = stack[sp--];
		}
		else {
			error(Core.getString(R.string.err_stack_devastation));
		}
		return value;
	}

	public static void SetExtReadWriter(ScriptManager.IExtReadWriterVM e) {
		extReadWriter = e;
	}
}
