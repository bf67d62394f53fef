/*
 * Builds script images in memory in the layout that ScriptManager.loadScript reads. The image is
 * an int 1, then the sections program, strings and export, each with a 4-byte size. The tests then
 * run a procedure by name. Every variable write goes through the IExtReadWriterVM set up in setUp
 * and is recorded as "name=value". A run that fails shows its error as a toast, which the tests
 * read with ShadowToast. A write pushes the name's string index, then 0 from the index string,
 * then the value.
 */
package ru.zenrenix.www.script;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IExtReadWriterVM;

/** The script VM the fare rests on, run as the taximeter runs it: an image loaded by ScriptManager. */
@RunWith(RobolectricTestRunner.class)
public class ScriptVMTest {
    /**
     * These are the command bytes as the VM reads them. Each program has STOP at address 0, so
     * code starts at 1.
     */
    static final int STOP = 0, ADD = 4, ADDF = 5, SUB = 6, MUL = 8, MULF = 9, DIV = 10, DIVF = 11, MOD = 12,
            PUSH = 19, INT2FLOAT = 20, GT = 31, CALL = 46, RET = 47, TRUNC = 50, WRI = 54, WRF = 55, WRS = 56, STRCOPY = 61;

    /** What the script wrote: "name=value" each. */
    private final List<String> written = new ArrayList<>();
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh manager and an empty
     * written list.
     */
    private final ScriptManager vm = new ScriptManager();

    @Before
    public void setUp() {
        // Core's context is needed for the error strings and the toasts.
        Core.setMainContext(RuntimeEnvironment.getApplication());
        // Reads give empty or zero; writes ignore the index and are recorded in order.
        vm.setExtReadWriter(new IExtReadWriterVM() {
            public String onReadS(String name, String index) { return ""; }
            public int onReadI(String name, String index) { return 0; }
            public float onReadF(String name, String index) { return 0; }
            public void onWriteS(String name, String index, String value) { written.add(name + "=" + value); }
            public void onWriteI(String name, String index, int value) { written.add(name + "=" + value); }
            public void onWriteF(String name, String index, float value) { written.add(name + "=" + value); }
        });
    }

    @Test
    public void integerAndFloatArithmetic() {
        load(new int[] {STOP,
                // A = (7 - 2) * 3 / 2 % 4; the right operand is the top of the stack
                PUSH, 1, PUSH, 0, PUSH, 7, PUSH, 2, SUB, PUSH, 3, MUL, PUSH, 2, DIV, PUSH, 4, MOD, WRI,
                // B = (1.5 + 2.25) * 2 / 3
                PUSH, 2, PUSH, 0, PUSH, f(1.5f), PUSH, f(2.25f), ADDF, PUSH, f(2), MULF, PUSH, f(3), DIVF, WRF,
                // C = trunc(float(7) / 2) + (5 > 4)
                PUSH, 3, PUSH, 0, PUSH, 7, INT2FLOAT, PUSH, f(2), DIVF, TRUNC, PUSH, 5, PUSH, 4, GT, ADD, WRI,
                RET}, 1, "Calc");
        vm.runVM("Calc");
        // A: 7 - 2 = 5, times 3 is 15, 15 / 2 = 7 as an integer, 7 % 4 = 3. B: 1.5 + 2.25 = 3.75,
        // times 2 is 7.5, over 3 is 2.5. C: 7.0 / 2 = 3.5, truncated to 3, plus 1 for 5 > 4, gives
        // 4.
        assertEquals(List.of("A=3", "B=2.5", "C=4"), written);
    }

    @Test
    public void procedureCallsReturnToTheCallerAndAreFoundByNameInAnyCase() {
        // The subroutine takes three PUSHes of 5 bytes, then WRI and RET: 17 bytes, filling 1 to
        // 17, so the procedure starts at 18. CALL takes its target, 1, from the stack.
        load(new int[] {STOP,
                // 1: the subroutine writes A = 1
                PUSH, 1, PUSH, 0, PUSH, 1, WRI, RET,
                // 18: the procedure calls it, then writes B = 2
                PUSH, 1, CALL, PUSH, 2, PUSH, 0, PUSH, 2, WRI, RET}, 18, "StepCalc");
        // The name is found regardless of case; an unknown name runs nothing and writes nothing.
        vm.runVM("stepcalc");
        vm.runVM("NoSuchProcedure");
        assertEquals(List.of("A=1", "B=2"), written);
    }

    @Test
    public void anUnknownCommandOrADivisionByZeroStopsTheRunWithItsError() {
        load(new int[] {STOP,
                PUSH, 1, PUSH, 0, PUSH, 1, WRI, 99, PUSH, 2, PUSH, 0, PUSH, 2, WRI, RET}, 1, "Calc");
        vm.runVM("Calc");
        assertEquals(List.of("A=1"), written);
        assertEquals(Core.getString(R.string.err_unknown_command), ShadowToast.getTextOfLatestToast());

        // Dividing by 0 stops before WRI. written still holds the first run's A=1, because the
        // list is not cleared between loads.
        load(new int[] {STOP, PUSH, 1, PUSH, 0, PUSH, 1, PUSH, 0, DIV, WRI, RET}, 1, "Calc");
        vm.runVM("Calc");
        assertEquals(List.of("A=1"), written);
        assertEquals(Core.getString(R.string.err_zero_division), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCopyStartingBeforeTheStringIsClippedToIt() {
        // A = copy("A", -1, 1): the one character asked for lies before the string, so nothing is left
        load(new int[] {STOP, PUSH, 1, PUSH, 0, PUSH, 1, PUSH, -1, PUSH, 1, STRCOPY, WRS, RET}, 1, "Calc");
        vm.runVM("Calc");
        assertEquals(List.of("A="), written);
    }

    static int f(float v) {
        // The float's bits travel as an int, so PUSH carries its 4 bytes unchanged.
        return Float.floatToIntBits(v);
    }

    /** An image of the code (an int after PUSH is its 4-byte operand), strings "", A, B, C and one procedure. */
    private void load(int[] code, int address, String procedure) {
        ByteArrayOutputStream program = new ByteArrayOutputStream();
        for (int i = 0; i < code.length; i++) {
            // ByteArrayOutputStream keeps only the low 8 bits, so each command is one byte.
            program.write(code[i]);
            // Only the int after PUSH becomes a 4-byte operand; -1 becomes ff ff ff ff. The bound
            // check keeps a PUSH at the very end from reading past the array.
            if (code[i] == PUSH && i + 1 < code.length) {
                le(program, code[++i]);
            }
        }
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        // Each string is its length, then its bytes. The order gives the indexes: 0 "", 1 A, 2 B,
        // 3 C.
        for (String s : new String[] {"", "A", "B", "C"}) {
            le(strings, s.length());
            strings.writeBytes(s.getBytes(Charset.forName("windows-1251")));
        }
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        // Export holds the entry address, the name's length and the name; the names used are
        // ASCII, so the default charset gives one byte per character.
        le(export, address);
        le(export, procedure.length());
        export.writeBytes(procedure.getBytes());
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        le(image, 1);
        section(image, "program ", program);
        section(image, "strings ", strings);
        section(image, "export  ", export);
        vm.loadScript(image.toByteArray(), "windows-1251");
    }

    private static void section(ByteArrayOutputStream image, String name, ByteArrayOutputStream data) {
        // Each section name is 8 bytes, padded with spaces, e.g. "export  ".
        image.writeBytes(name.getBytes());
        le(image, data.size());
        image.writeBytes(data.toByteArray());
    }

    private static void le(ByteArrayOutputStream out, int v) {
        // The low byte goes first; each shift brings the next byte down to be written.
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }
}
