/*
 * Runs a byte-coded program one instruction at a time on a growable int stack. Integers sit on the
 * stack directly, floats as their raw IEEE bit patterns, and strings as indices into a string list
 * in which index 0 always means the empty string. Callers load the code, initial stack, strings,
 * procedure table and external reader/writer through the setters, call reset, then call run with a
 * procedure name; run loops over processCmd until the stop flag is set by CMD_STOP or by any
 * error. Every runtime fault goes through error, so the current instruction finishes with fallback
 * values such as 0 or "" and the loop ends after it.
 */
package ru.zenrenix.www.script;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IExtReadWriterVM;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

class ScriptVM {

    /**
     * Procedure table entry: run compares name without regard to case and starts execution at
     * addr, a byte offset into the program array.
     */
    static class Proc {
        String name;
        int addr;
    }

    /**
     * Set by CMD_STOP and by error; run keeps dispatching while it is false and only reset clears
     * it, so reset must come before each run.
     */
    private boolean stop;

    private byte[] progrm;	//программный код
    private int[] stack;	//стек
    private int pc;			//счетчик команд
    /**
     * Index of the top element rather than the next free slot, so -1 means an empty stack;
     * pushStack increments before writing and popStack reads before decrementing.
     */
    private int sp;			//указатель стека
    /**
     * CMD_MOV_BP_SP copies sp here, so offset 0 for LSAVE/LLOAD is the slot that was on top at
     * that moment, with locals reserved by ENTER at positive offsets.
     */
    private int bp;			//указатель базы фрейма
    /**
     * Pool addressed by the indices that string instructions keep on the stack; every
     * string-producing instruction appends a new entry, so it only grows during a run.
     */
    private ArrayList<String> strings;

    /**
     * Counted in int slots, not bytes: growth beyond 65536 slots is refused with a stack overflow
     * error.
     */
    private final int MAX_STACK_SIZE = 64*1024;        //максимальный размер стека (64k)
    /**
     * A stack that outgrows its array is reallocated to the next multiple of this many slots above
     * sp.
     */
    private final int STACK_STEP = 1024;

    //команды УВМ
    private final static byte CMD_STOP = 0;    //конец программы
    private final static byte CMD_PUSH_BP = 1;    //поместить в стек указатель базы фрейма
    private final static byte CMD_POP_BP = 2;    //загрузить из стека указатель базы фрейма
    private final static byte CMD_MOV_BP_SP = 3;    //записать в указатель базы фрейма значение указателя стека
    private final static byte CMD_ADD = 4;        //сложить два значения (целые) из стека
    private final static byte CMD_ADDF = 5;        //сложить два значения (действительные) из стека
    private final static byte CMD_SUB = 6;        //вычесть два значения (целые) из стека
    private final static byte CMD_SUBF = 7;        //вычесть два значения (действительные) из стека
    private final static byte CMD_MUL = 8;        //умножить два значения (целые) из стека
    private final static byte CMD_MULF = 9;        //умножить два значения (действительные) из стека
    private final static byte CMD_DIV = 10;        //разделить два значения (целые) из стека
    private final static byte CMD_DIVF = 11;    //разделить два значения (действительные) из стека
    private final static byte CMD_MOD = 12;        //остаток от деления двух значений (целое) из стека
    private final static byte CMD_GOTO = 13;    //перейти на заданный адрес (получаем адрес из стека)
    private final static byte CMD_GOTOZ = 14;    //если значение вершины стека (2-е из двух со стека) равно 0, переходим на заданный адрес
    private final static byte CMD_ENTER = 15;    //расширить стек на N свободных мест
    private final static byte CMD_LEAVE = 16;    //убрать N значений со стека
    private final static byte CMD_LSAVE = 17;    //записать значение M в ячейку со смещением (FP + N) (M получаем из стека, N - второй из двух со стека)
    private final static byte CMD_LLOAD = 18;    //загрузить значение из локальной переменной с адресом FP + адрес (адрес получаем из стека)
    /**
     * PUSH, ENTER and LEAVE are the only opcodes followed by an inline 4-byte operand; all others
     * take their inputs from the stack.
     */
    private final static byte CMD_PUSH = 19;    //поместить переданный параметр в стек
    private final static byte CMD_INT2FLOAT = 20;    //целое число -> с плавающей точкой
    private final static byte CMD_GSAVE = 21;    //записать значение M в ячейку с адресом N (M получаем из стека, N - второй из двух со стека)
    private final static byte CMD_GLOAD = 22;    //загрузить значение из ячейки с заданным адресом (адрес получаем из стека)
    private final static byte CMD_EQ = 23;        //сравнение (a==b) на равенство значений вершины стека
    private final static byte CMD_NE = 24;        //сравнение (a!=b) на неравенство значений вершины стека
    private final static byte CMD_LE = 25;        //сравнение (a<=b) на неравенство значений вершины стека
    private final static byte CMD_LEF = 26;        //f сравнение (a<=b) на неравенство значений вершины стека
    private final static byte CMD_LT = 27;        //сравнение (a<b) на неравенство значений вершины стека
    private final static byte CMD_LTF = 28;        //f сравнение (a<b) на неравенство значений вершины стека
    private final static byte CMD_GE = 29;        //сравнение (a>=b) на равенство значений вершины стека
    private final static byte CMD_GEF = 30;        //f сравнение (a>=b) на неравенство значений вершины стека
    private final static byte CMD_GT = 31;        //сравнение (a>b) на равенство значений вершины стека
    private final static byte CMD_GTF = 32;        //f сравнение (a>b) на неравенство значений вершины стека
    private final static byte CMD_AND = 33;        //логическое И
    private final static byte CMD_OR = 34;        //логическое ИЛИ
    private final static byte CMD_BNOT = 35;    //логическое НЕ
    private final static byte CMD_NOT = 36;        //битовое НЕ
    private final static byte CMD_NEG = 37;        //изменение знака числа на противоположное integer
    private final static byte CMD_NEGF = 38;    //изменение знака числа на противоположное float
    private final static byte CMD_ADDS = 39;    //сложение строк
    private final static byte CMD_EQS = 40;        //сравнение двух строк на эквивалентность
    private final static byte CMD_NES = 41;        //сравнение двух строк на неэквивалентность
    private final static byte CMD_LES = 42;        //сравнение двух строк на < или равно
    private final static byte CMD_LTS = 43;        //сравнение двух строк на <
    private final static byte CMD_GES = 44;        //сравнение двух строк на > или равно
    private final static byte CMD_GTS = 45;        //сравнение двух строк на >
    private final static byte CMD_CALL = 46;    //переход к подпрограмме
    private final static byte CMD_RET = 47;        //возврат из подпрограммы
    private final static byte CMD_INT2STR = 48; //конвертировать целое в строку
    private final static byte CMD_FLOAT2STR = 49; //конвертировать дробное в строку
    private final static byte CMD_TRUNC = 50; //получить целую часть от дробного числа
    private final static byte CMD_RDI = 51; //получить значение из внешней переменной типа integer
    private final static byte CMD_RDF = 52; //получить значение из внешней переменной типа float
    private final static byte CMD_RDS = 53; //получить значение из внешней переменной типа string
    private final static byte CMD_WRI = 54; //записать значение во внешнюю переменную типа integer
    private final static byte CMD_WRF = 55; //записать значение во внешнюю переменную типа float
    private final static byte CMD_WRS = 56; //записать значение во внешнюю переменную типа string
    private final static byte CMD_DUP = 57; //продублировать значение верщины стека
    private final static byte CMD_STRLEN = 58; //получить длину строки
    private final static byte CMD_EXTR_TIME = 59; //извлечь время из даты
    private final static byte CMD_EXTR_DATE = 60; //извлечь дату из даты
    private final static byte CMD_STRCOPY = 61; //скопировать строку
    private final static byte CMD_ORD= 62; //получить код символа
    private final static byte CMD_CHR= 63; //получить строку по коду символа
    private final static byte CMD_CNVRT_CHR_TO_ENC= 64; //получить код символа в заданной кодировке
    private final static byte CMD_BLD_DATE= 65; //получить дату (секунды от 01.01.1970)
    private final static byte CMD_SEGMENT_LENGTH= 66; //получить расстояние между точками


    /**
     * Searched linearly by run, so for duplicate names only the first matching entry is ever used.
     */
    private ArrayList<Proc> procTable;
    private IExtReadWriterVM extReadWriter;


    ScriptVM() {
    }

    /**
     * Keeps the caller's array by reference, so later changes to that array are seen by the VM.
     */
    void setProgrm(byte[] buf) {
        progrm = buf;
    }

    /**
     * Copies the contents so pushes and stores never touch the caller's array; the copy's length
     * is only the starting capacity, and even a zero-length array works because pushStack grows it
     * to 1024 slots on first use.
     */
    void setStack(int[] buf) {
        stack = new int[buf.length];
        System.arraycopy(buf, 0, stack, 0, buf.length);
    }

    /**
     * Copies into a fresh list so strings appended during execution do not appear in the caller's
     * list; entry 0 is never returned by getString.
     */
    void setStrings(ArrayList<String> list) {
        strings = new ArrayList<String>();
        for (int i=0; i<list.size(); i++) {
            strings.add(list.get(i));
        }
    }

    /**
     * Stored by reference; run reads it on each call.
     */
    void setProcTable(ArrayList<Proc> data) {
        procTable = data;
    }

    void SetExtReadWriter(IExtReadWriterVM e) {
        this.extReadWriter = e;
    }

    /**
     * Clears the stop flag and empties the stack by setting sp to -1; old stack contents, pooled
     * strings and loaded code stay in place. pc set here is overwritten by run.
     */
    void reset() {
        stop = false;
        pc = 0;
        sp = -1;
        bp = 0;
    }


    /**
     * Pushes 0 as the bottom value, so if the procedure's last CMD_RET pops it, execution
     * continues at address 0. Returns true once the matched procedure has run until stop, even
     * when an error caused the stop; returns false only when no name matched, with nothing
     * executed.
     */
    public boolean run(String procName) {
        for (int i=0; i<procTable.size(); i++) {
            if (procTable.get(i).name.equalsIgnoreCase(procName)) {
                pushStack(0);
                pc = procTable.get(i).addr;
                while (!stop) {
                    processCmd();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only sets the flag besides reporting, so the caller goes on with its fallback value and
     * run's loop ends after the current instruction.
     */
    private void error(String text) {
        stop = true;
        Core.showToast(text);
        Logger.error(text);
    }

    /**
     * Decodes the 4 bytes at pc as a little-endian signed int and leaves pc after them: bytes 0x10
     * 0x00 0x00 0x00 give 16, four 0xFF bytes give -1. The second check demands pc + 4 < length,
     * so an operand may not occupy the last four bytes of the program; on failure 0 is returned,
     * pc is unchanged and the machine stops.
     */
    private int readIntParam() {
        int res;
        if (pc < 0 || pc >= progrm.length) {
            error(Core.getString(R.string.err_moving_beyond_exec));
            res = 0;
        } else if (pc + 4 >= progrm.length) {
            error(Core.getString(R.string.err_moving_beyond_exec));
            res = 0;
        } else {
            // Masking with 0xff stops each byte's sign extension from setting higher bits; only
            // the fourth byte's top bit decides the sign.
            res = progrm[pc++] & 0xff;
            res |= (progrm[pc++] & 0xff) << 8;
            res |= (progrm[pc++] & 0xff) << 16;
            res |= (progrm[pc++] & 0xff) << 24;
        }
        return res;
    }

    /**
     * ENTER's helper: advances sp by v and zeroes the new slots so fresh locals read as 0. Growth
     * follows pushStack: sp = 1500 gives (1500/1024 + 1) * 1024 = 2048 slots. If that exceeds
     * MAX_STACK_SIZE an error stops the machine while sp stays advanced.
     */
    private void incStack(int v) {
        sp += v;
        if (sp < stack.length) {
            for (int i = sp - v + 1; i <= sp; i++) {
                stack[i] = 0;
            }
        } else {
            int newSize = ((sp/STACK_STEP) + 1) * STACK_STEP;
            if (newSize > MAX_STACK_SIZE) {
                error(Core.getString(R.string.err_stack_overflow));
            } else {
                int newMem[] = new int[newSize];
                // All old slots are copied, including values above sp that GSAVE or LSAVE may have
                // written.
                System.arraycopy(stack, 0, newMem, 0, stack.length);
                stack = newMem;
                for (int i = sp - v + 1; i <= sp; i++) {
                    stack[i] = 0;
                }
            }
        }
    }

    /**
     * LEAVE's helper: only moves sp, leaving old values in the array.
     */
    private void decStack(int v) {
        sp -= v;
        // Reaching exactly -1, an empty stack, is allowed; going lower reports an error, with sp
        // keeping the negative value.
        if (sp < -1)
            error(Core.getString(R.string.err_stack_devastation));
    }

    /**
     * Bounds are checked against the array's capacity, not sp, so stores may target slots above
     * the current top; an out-of-range address drops the write and stops the machine.
     */
    private void writeInStack(int addr, int v) {
        if ((addr>=0) && (addr<stack.length))
            stack[addr] = v;
        else
            error(Core.getString(R.string.err_stack_not_include_adress));
    }

    /**
     * Same capacity check as writeInStack; an out-of-range address yields 0 and stops the machine.
     */
    private int readInStack(int addr) {
        int v = 0;
        if ((addr>=0) && (addr<stack.length))
            v = stack[addr];
        else
            error(Core.getString(R.string.err_stack_not_include_adress));
        return v;
    }

    //--------------------------------------------------------------------------------
    private int addString(String s) {
        //пока используем простое добавление но по хорошему нужно перебирать сушествующие
        strings.add(s);
        // The returned position is what string instructions push; equal text still receives a new
        // index every time.
        return strings.size()-1;
    }

    //--------------------------------------------------------------------------------
    private String getString(int idx) {
        // Resolves an index from the stack: 0 yields "" without error, indexes outside 1..size-1
        // report an error and also yield "", and a null entry reads as "", so callers always get a
        // non-null String.
        String res = "";
        if (idx == 0)
            return "";
        if ((idx<=0) || (idx>=strings.size()))
            error(Core.getString(R.string.err_line_not_find));
        else
            if (strings.get(idx)!=null)
                res = strings.get(idx);
        return res;
    }



    //--------------------------------------------------------------------------------
    private void processCmd() {
        // Executes the one instruction at pc. Most cases advance pc by one after their work; PUSH,
        // ENTER and LEAVE step over the opcode first and let readIntParam consume four more bytes;
        // GOTO, GOTOZ, CALL and RET set pc themselves; STOP and unknown opcodes leave it
        // unchanged. Binary operations pop the right operand first: PUSH 7, PUSH 2, SUB leaves 5.
        int a=0, b=0, c=0;
        float fa, fb, fc, fd;
        // Catches jumps and returns to addresses outside the code before the byte is read.
        if (pc < 0 || pc >= progrm.length) {
            error(Core.getString(R.string.err_moving_beyond_exec));
            return;
        }
        byte cmd = progrm[pc];
        switch (cmd) {
            case CMD_STOP:		//CMD_STOP - завершить работу УВМ
                // pc is not advanced; run sets pc afresh on its next call.
                stop = true;
                break;
            case CMD_PUSH_BP:
                pushStack(bp);
                pc++;
                break;
            case CMD_POP_BP:
                bp = popStack();
                pc++;
                break;
            case CMD_MOV_BP_SP:
                // After PUSH_BP then MOV_BP_SP, the caller's saved bp sits at offset 0 of the new
                // frame, ready for POP_BP once the frame is dropped.
                bp = sp;
                pc++;
                break;
            case CMD_ADD:
                b = popStack();
                a = popStack();
                // Overflow wraps as in Java: 2147483647 + 1 gives -2147483648.
                pushStack(a + b);
                pc++;
                break;
            case CMD_ADDF:
                // intBitsToFloat reinterprets bits rather than converting, so an integer 1 given
                // to a float instruction reads as a tiny denormal, not 1.0.
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                pushStack(Float.floatToIntBits(fa + fb));
                pc++;
                break;
            case CMD_SUB:
                b = popStack();
                a = popStack();
                pushStack(a - b);
                pc++;
                break;
            case CMD_SUBF:
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                pushStack(Float.floatToIntBits(fa - fb));
                pc++;
                break;
            case CMD_MUL:
                b = popStack();
                a = popStack();
                pushStack(a * b);
                pc++;
                break;
            case CMD_MULF:
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                pushStack(Float.floatToIntBits(fa * fb));
                pc++;
                break;
            case CMD_DIV:
                b = popStack();
                a = popStack();
                // On a zero divisor nothing is pushed and the machine stops; otherwise division
                // truncates toward zero, so -7 / 2 gives -3.
                if (b == 0) {
                    error(Core.getString(R.string.err_zero_division));
                } else {
                    pushStack(a / b);
                }
                pc++;
                break;
            case CMD_DIVF:
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                // fb == 0 is also true for -0.0f, so both zeros stop the machine instead of
                // producing infinity.
                if (fb == 0) {
                    error(Core.getString(R.string.err_zero_division));
                } else {
                    pushStack(Float.floatToIntBits(fa / fb));
                }
                pc++;
                break;
            case CMD_MOD:
                b = popStack();
                a = popStack();
                if (b == 0) {
                    error(Core.getString(R.string.err_zero_division));
                } else {
                    // The remainder takes the dividend's sign: -7 % 2 gives -1.
                    pushStack(a % b);
                }
                pc++;
                break;
            case CMD_GOTO:
                // The target is an absolute byte offset into the program, checked only when
                // processCmd next runs.
                a = popStack();
                pc = a;
                break;
            case CMD_GOTOZ:
                // The address is on top and the condition below it, so code pushes the condition
                // first; a non-zero condition falls through to the next byte.
                a = popStack();
                b = popStack();
                if (b == 0)
                    pc = a;
                else
                    pc++;
                break;
            case CMD_ENTER:		//ENTER 2(N 1)
                // Stepping past the opcode first makes readIntParam read the operand, so ENTER
                // occupies five bytes.
                pc++;
                incStack(readIntParam());
                break;
            case CMD_LEAVE:		//LEAVE 3(N 1)
                pc++;
                decStack(readIntParam());
                break;
            case CMD_LSAVE:
                // Value on top, frame offset below it: with bp = 10, offset 2 and value 9,
                // stack[12] becomes 9.
                b = popStack();
                a = popStack();
                writeInStack(bp+a, b);
                pc++;
                break;
            case CMD_LLOAD:
                a = popStack();
                // The offset is relative to bp, so the same code reads the matching local in any
                // frame.
                pushStack(readInStack(bp+a));
                pc++;
                break;
            case CMD_PUSH:		//PUSH 4(N 2)
                pc++;
                a = readIntParam();
                pushStack(a);
                break;
            case CMD_INT2FLOAT:
                a = popStack();
                // The int is widened to float before taking its bits: 3 becomes 3.0f (bits
                // 0x40400000), and 16777217 rounds to 16777216.0f.
                pushStack(Float.floatToIntBits(a));
                pc++;
                break;
            case CMD_GSAVE:
                b = popStack();
                a = popStack();
                // The address is an absolute stack index, independent of bp, unlike LSAVE.
                writeInStack(a, b);
                pc++;
                break;
            case CMD_GLOAD:
                a = popStack(); //адресс
                pushStack(readInStack(a));
                pc++;
                break;
            case CMD_EQ:
                b = popStack();
                a = popStack();
                // Comparisons push 1 or 0, the form GOTOZ tests; EQ and NE have no float variant
                // and compare the raw 32-bit values.
                if (a == b)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_NE:
                b = popStack();
                a = popStack();
                if (a != b)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_LE:
                b = popStack();
                a = popStack();
                if (a <= b)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_LEF:
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                // When either operand is NaN every ordered comparison is false, so 0 is pushed.
                if (fa <= fb)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_LT:
                b = popStack();
                a = popStack();
                if (a < b)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_LTF:
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                if (fa < fb)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_GE:
                b = popStack();
                a = popStack();
                if (a >= b)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_GEF:
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                if (fa >= fb)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_GT:
                b = popStack();
                a = popStack();
                if (a > b)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_GTF:
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                if (fa > fb)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_AND:
                b = popStack();
                a = popStack();
                // AND and OR work on all bits, so 2 AND 1 gives 0; they act as logical operators
                // only on 0/1 values such as comparison results.
                pushStack(a & b);
                pc++;
                break;
            case CMD_OR:
                b = popStack();
                a = popStack();
                pushStack(a | b);
                pc++;
                break;
            case CMD_NOT:
                a = popStack();
                pushStack(~a);
                pc++;
                break;
            case CMD_BNOT:
                // Logical NOT maps 0 to 1 and any other value to 0, whereas CMD_NOT flips bits,
                // turning 0 into -1.
                a = popStack();
                if (a == 0)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_NEG:
                a = popStack();
                // Negating -2147483648 wraps back to -2147483648.
                pushStack(-a);
                pc++;
                break;
            case CMD_NEGF:
                fa = Float.intBitsToFloat(popStack());
                pushStack(Float.floatToIntBits(-fa));
                pc++;
                break;
            case CMD_ADDS:		//A=addString
                b = popStack();
                a = popStack();
                // The concatenation always becomes a new pool entry, even when one side is empty.
                pushStack(addString(getString(a)+getString(b)));
                pc++;
                break;
            case CMD_EQS:
                b = popStack();
                a = popStack();
                if (getString(a).equals(getString(b)))
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_NES:
                b = popStack();
                a = popStack();
                if (!getString(a).equals(getString(b)))
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_LES:
                b = popStack();
                a = popStack();
                // compareTo orders by UTF-16 code units and is case-sensitive, so "B" sorts before
                // "a".
                if (getString(a).compareTo(getString(b))<=0)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_LTS:
                b = popStack();
                a = popStack();
                if (getString(a).compareTo(getString(b))<0)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_GES:
                b = popStack();
                a = popStack();
                if (getString(a).compareTo(getString(b))>=0)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_GTS:
                b = popStack();
                a = popStack();
                if (getString(a).compareTo(getString(b))>0)
                    pushStack(1);
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_CALL:		//переход к процедуре
                // The target is popped and the return address pc + 1 pushed in its place, so
                // CMD_RET works only if that address is back on top, with frame and locals already
                // removed.
                a = popStack(); //адрес процедуры
                pushStack(pc+1);
                pc = a;
                break;
            case CMD_RET:		//возврат из процедуры
                // Jumps to whatever value is on top; an empty stack yields 0 and an error.
                pc = popStack();
                break;
            case CMD_INT2STR: //конвертация целого в строку
                a = popStack();
                // Uses plain decimal digits with a leading minus for negative values.
                pushStack(addString(Integer.toString(a)));
                pc++;
                break;
            case CMD_FLOAT2STR:
                b = popStack(); //точность
                fa = Float.intBitsToFloat(popStack());
                // Precision 0..10 builds a format pattern, so precision 2 turns 3.14159f into
                // "3.14"; String.format uses the default locale, so the separator may be a comma.
                // Any other precision leaves the text to Utils.convertFloatToString.
                if (b>=0 && b<=10) {
                    String s = "%." + b + "f";
                    pushStack(addString(String.format(s, fa)));
                } else {
                    pushStack(addString(Utils.convertFloatToString(fa)));
                }
                pc++;
                break;
            case CMD_TRUNC: //получить целую часть от дробного числа
                fa = Float.intBitsToFloat(popStack());
                // The cast truncates toward zero: -2.7f gives -2, NaN gives 0, and values beyond
                // int range clamp to Integer.MAX_VALUE or MIN_VALUE.
                pushStack((int)fa);
                pc++;
                break;
            case CMD_RDI: //получить значение из внешней переменной типа integer
                // Two string indices, the first pushed passed first, are resolved and handed to
                // the reader/writer, which decides what they name.
                b = popStack();
                a = popStack();
                int res = extReadWriter.onReadI(getString(a), getString(b));
                pushStack(res);
                pc++;
                break;
            case CMD_RDF: //получить значение из внешней переменной типа float
                b = popStack();
                a = popStack();
                float fres = extReadWriter.onReadF(getString(a), getString(b));
                pushStack(Float.floatToIntBits(fres));
                pc++;
                break;
            case CMD_RDS: //получить значение из внешней переменной типа string
                b = popStack();
                a = popStack();
                String sres = extReadWriter.onReadS(getString(a), getString(b));
                pushStack(addString(sres));
                pc++;
                break;
            case CMD_WRI: //записать значение во внешнюю переменную типа integer
                // The value is on top, above the two name strings, so code pushes both names
                // before the value.
                c = popStack(); //значение
                b = popStack();
                a = popStack();
                extReadWriter.onWriteI(getString(a), getString(b), c);
                pc++;
                break;
            case CMD_WRF: //записать значение во внешнюю переменную типа float
                c = popStack(); //значение
                b = popStack();
                a = popStack();
                extReadWriter.onWriteF(getString(a), getString(b), Float.intBitsToFloat(c));
                pc++;
                break;
            case CMD_WRS: //записать значение во внешнюю переменную типа string
                c = popStack(); //значение
                b = popStack();
                a = popStack();
                extReadWriter.onWriteS(getString(a), getString(b), getString(c));
                pc++;
                break;
            case CMD_DUP:
                // Pops then pushes twice, so on an empty stack it reports an error and pushes two
                // zeros.
                a = popStack();
                pushStack(a);
                pushStack(a);
                pc++;
                break;
            case CMD_STRLEN: //возвращаем длину строки
                a = popStack();
                // Length counts UTF-16 code units.
                pushStack(getString(a).length());
                pc++;
                break;
            case CMD_STRCOPY: //возврат части строки
                // Takes a string, a 1-based start and a count: "Hello" with start 2 and count 3
                // gives "ell".
                c = popStack(); //длинна
                b = popStack(); //начало
                a = popStack(); //строка
                String s1 = getString(a);
                // An empty source, a start past the end or a non-positive count yields a new empty
                // entry.
                if ((s1.length()==0) || (b>s1.length()) || c<=0)
                    pushStack(addString("")); //неправильно заданные индексы
                else {
                    // A start before 1 shortens the count by the positions cut off: start 0, count
                    // 3 becomes start 1, count 2, giving "He" from "Hello".
                    if (b<1) {
                        c = c-1+b;
                        if (c<0) c = 0;
                        b = 1;
                    }
                    // Clamps the count to the string's end: "Hello" with start 4 and count 10
                    // gives count 2, so "lo".
                    if (b+c-1>s1.length())
                        c=s1.length()-b+1;
                    pushStack(addString(s1.substring(b-1, b+c-1)));
                }
                pc++;
                break;
            case CMD_ORD:
                a = popStack();
                if (getString(a).length()>0)
                    try {
                        // Encodes the whole string and keeps only the first byte, masked to
                        // 0..255; characters windows-1251 cannot represent encode as '?'.
                        pushStack(getString(a).getBytes("windows-1251")[0] & 0xFF);
                    }catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                else
                    pushStack(0);
                pc++;
                break;
            case CMD_CHR:
                a = popStack();
                // An out-of-range code pushes a new empty pool entry rather than index 0.
                if ((a < 0) || (a > 255)) {
                    pushStack(addString(""));
                }else{
                    byte[] buf = new byte[1];
                    // The cast keeps the low 8 bits, so 255 becomes byte -1 before decoding as
                    // windows-1251.
                    buf[0] = (byte) a;
                    try {
                        pushStack(addString(new String(buf, 0, 1, "windows-1251")));
                    }catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                pc++;
                break;
            case CMD_CNVRT_CHR_TO_ENC:
                // Six bytes suffice: one UTF-16 unit needs at most 3 bytes in UTF-8 and 4 in
                // UTF-16 including the byte-order mark.
                byte[] byteArray = new byte[6];
                // Seven stack addresses are popped top first, so code pushes the character string,
                // the encoding name, the count's address and then the addresses for bytes 0 to 5.
                int b6 = popStack();
                int b5 = popStack();
                int b4 = popStack();
                int b3 = popStack();
                int b2 = popStack();
                int b1 = popStack();
                int b0 = popStack();
                b = popStack();
                a = popStack();
                int count = convertCharToEncoding(getString(a), getString(b), byteArray);
                // The count goes first; slots past it receive 0 because the helper zero-fills the
                // buffer.
                writeInStack(b0, count);

                // Adding 256 turns a negative Java byte into its unsigned value, so -48 is stored
                // as 208.
                if (byteArray[0] < 0)
                    writeInStack(b1, (byteArray[0] + 256));
                else
                    writeInStack(b1, byteArray[0]);

                if (byteArray[1] < 0)
                    writeInStack(b2, (byteArray[1] + 256));
                else
                    writeInStack(b2, byteArray[1]);

                if (byteArray[2] < 0)
                    writeInStack(b3, (byteArray[2] + 256));
                else
                    writeInStack(b3, byteArray[2]);

                if (byteArray[3] < 0)
                    writeInStack(b4, (byteArray[3] + 256));
                else
                    writeInStack(b4, byteArray[3]);

                if (byteArray[4] < 0)
                    writeInStack(b5, (byteArray[4] + 256));
                else
                    writeInStack(b5, byteArray[4]);

                if (byteArray[5] < 0)
                    writeInStack(b6, (byteArray[5] + 256));
                else
                    writeInStack(b6, byteArray[5]);
                pc++;
                break;
            case CMD_BLD_DATE:
                // Year is on top, then a 1-based month, then the day.
                c = popStack(); //год
                b = popStack(); //месяц
                a = popStack(); //день
                // Adds the zone and DST offset in effect on that date to the local-midnight time, so
                // the result counts seconds from 1970 as if the local date were UTC. EXTR_DATE and
                // EXTR_TIME subtract the same offset to reverse this.
                int offset;
                // Month becomes Calendar's 0-based form; the calendar is lenient, so month 13
                // rolls over into January of the next year.
                Calendar cal = new GregorianCalendar(c, b-1, a);
                cal.set(Calendar.MILLISECOND, 0);
                // In a zone three hours ahead of UTC with no DST this is 10800000 ms.
                offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                long millis = cal.getTimeInMillis();
                cal.clear();
                cal.setTimeInMillis(offset+millis);
                // For 2 Jan 1970 in that zone, local midnight is 75600 s after the epoch and
                // adding 10800 gives 86400. The int cast holds up to 2147483647 seconds.
                millis = cal.getTimeInMillis()/1000;
                pushStack((int)millis);
                pc++;
                break;
            case CMD_EXTR_DATE: //дата из юникс таймштампа
                // Four target stack addresses with the weekday's on top, and the timestamp below
                // them.
                b3 = popStack(); //день_недели
                b2 = popStack(); //год
                b1 = popStack(); //месяц
                b0 = popStack(); //день
                a = popStack();
                // With 86400 in a zone three hours ahead, subtracting 10800000 ms gives local
                // midnight on 2 Jan 1970, so day 2, month 1 and year 1970 are written.
                offset = TimeZone.getDefault().getOffset((long)a*1000);
                cal = new GregorianCalendar();
                cal.setTimeInMillis((long)a*1000-offset);
                writeInStack(b0, cal.get(Calendar.DAY_OF_MONTH));
                writeInStack(b1, cal.get(Calendar.MONTH) + 1);
                writeInStack(b2, cal.get(Calendar.YEAR));
                // Calendar numbers Sunday 1 to Saturday 7; subtracting 1 and mapping 0 to 7 gives
                // Monday 1 to Sunday 7, so Friday 2 Jan 1970 yields 6 - 1 = 5.
                c = cal.get(Calendar.DAY_OF_WEEK)-1;
                c = c==0?7:c;
                writeInStack(b3, c);
                pc++;
                break;
            case CMD_EXTR_TIME: //время из юникс таймштампа
                // Seconds' address on top, then minutes' and hours' addresses, then the timestamp.
                b3 = popStack(); //секунды
                b2 = popStack(); //минуты
                b1 = popStack(); //часы
                a = popStack();
                offset = TimeZone.getDefault().getOffset((long)a*1000);
                cal = new GregorianCalendar();
                cal.setTimeInMillis((long)a*1000-offset);
                // When the zone offset is the same at both instants, timestamp 3661 gives 1 hour,
                // 1 minute, 1 second.
                writeInStack(b1, cal.get(Calendar.HOUR_OF_DAY));
                writeInStack(b2, cal.get(Calendar.MINUTE));
                writeInStack(b3, cal.get(Calendar.SECOND));
                pc++;
                break;
            case CMD_SEGMENT_LENGTH:
                // Popped in reverse, so fa is the first value pushed and the four floats reach
                // Utils.segmentLength in push order.
                fd = Float.intBitsToFloat(popStack());
                fc = Float.intBitsToFloat(popStack());
                fb = Float.intBitsToFloat(popStack());
                fa = Float.intBitsToFloat(popStack());
                float segment = (float)Utils.segmentLength(fa, fb, fc, fd);
                // A negative result is pushed as bits 0, which is 0.0f; NaN fails the comparison
                // and is pushed unchanged.
                int segmentBits = segment<0?0:Float.floatToIntBits(segment);
                pushStack(segmentBits);
                pc++;
                break;
            default:
                // pc is not advanced; the error ends execution at this byte.
                error(Core.getString(R.string.err_unknown_command));
                break;
        }
    }

    /**
     * Growth rounds up to the next STACK_STEP multiple: pushing when sp becomes 1024 reallocates
     * to 2048 slots. On overflow sp stays advanced but nothing is stored.
     */
    private void pushStack(int v) {
        sp++;
        if (sp < stack.length) {
            stack[sp] = v;
        } else {
            int newSize = ((sp/STACK_STEP) + 1) * STACK_STEP;
            if (newSize > MAX_STACK_SIZE) {
                error(Core.getString(R.string.err_stack_overflow));
            } else {
                int newMem[] = new int[newSize];
                System.arraycopy(stack, 0, newMem, 0, stack.length);
                stack = newMem;
                stack[sp] = v;
            }
        }
    }

    /**
     * On an empty stack it reports an error and returns 0, leaving sp at -1, so callers keep
     * running with 0 operands until the loop stops.
     */
    private int popStack() {
        int res = 0;
        if (sp>=0)
            res = stack[sp--];
        else
            error(Core.getString(R.string.err_stack_devastation));
        return res;
    }

    /**
     * Zero-fills byteArray, then encodes only the first UTF-16 unit of s and returns the byte
     * count. Empty or null text and encoding names other than the four listed, matched without
     * regard to case, give count 0.
     */
    private int convertCharToEncoding(String s, String encoding, byte[] byteArray) {
        int count = 0;
        for (int i=0; i<byteArray.length; i++)
            byteArray[i]=0;
        if (s == null || s.length() < 1)
            return count;

        String subStr = s.substring(0, 1);
        // Java's "UTF-16" output begins with a 2-byte byte-order mark, so a single character
        // produces count 4.
        if (encoding.equalsIgnoreCase("utf-8") || encoding.equalsIgnoreCase("utf-16") || encoding.equalsIgnoreCase("windows-1251")
                || encoding.equalsIgnoreCase("windows-1252")) {
            try {
                byte[] ba = subStr.getBytes(encoding);
                // The encoded length is at most 4 for one unit, so the copy fits the 6-byte
                // buffer.
                System.arraycopy(ba, 0, byteArray, 0, ba.length);
                count = ba.length;
            }catch (UnsupportedEncodingException e) {
                Logger.error(e);
            }
        }
        return count;
    }


}
