/*
 * Checks the byte and text helpers of Utils and two Preferences getters. The byte writers put
 * numbers least significant byte first and return the offset just past what they wrote. Texts go
 * as Windows-1251, and versions compare part by part as numbers. XorString with a key is its own
 * inverse. The last test needs TestHost.startApp before Preferences can be used.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.utils.Utils;

/** The rules the protocol, the stored files and the settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void protocolNumbersAreLittleEndianAndWritersReturnTheNextOffset() {
        byte[] buf = new byte[16];
        // The int takes bytes 1 to 4, so the returned offset is 1 + 4 = 5, and 0x01020304 lies
        // there as 04 03 02 01.
        int offset = Utils.IntToBytea(buf, 1, 0x01020304);
        assertEquals(5, offset);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, new byte[] {buf[1], buf[2], buf[3], buf[4]});
        assertEquals(0x01020304, Utils.ByteaToInt(buf, 1));
        // The float fills bytes 5 to 8 and returns 9, where the short then goes.
        offset = Utils.FloatToBytea(buf, offset, 150.5f);
        assertEquals(150.5f, Utils.ByteaToFloat(buf, 5), 0f);
        Utils.ShortToBytea(buf, offset, -2);
        assertEquals((short) -2, Utils.ByteaToShort(buf, offset));
    }

    @Test
    public void textsTravelAsWindows1251() {
        byte[] buf = new byte[32];
        // "Вокзал 1" is 8 characters of one byte each, so writing from 2 ends at 10.
        int end = Utils.UTFToWin1251(buf, 2, "Вокзал 1");
        assertEquals(10, end);
        assertEquals((byte) 0xC2, buf[2]);
        assertEquals("Вокзал 1", Utils.Bytea1251ToString(buf, 2, 8));
    }

    @Test
    public void versionsCompareByTheirParts() {
        // Each part fills one byte, highest first; the missing fourth part is 00.
        assertEquals(0x01090800, Utils.stringVersionToHex("1.9.8"));
        // 2 means the second version is newer: 10 > 8 as a number, though "10" sorts before "8" as
        // text.
        assertEquals(2, Utils.checkVersion("1.9.8", "1.9.10"));
        assertEquals(1, Utils.checkVersion("1.10", "1.9.9"));
        // A missing part counts as 0, so 1.9.8 equals 1.9.8.0.
        assertEquals(0, Utils.checkVersion("1.9.8", "1.9.8.0"));
    }

    @Test
    public void storageEncodingLeavesTextAsItIsWithAnEmptyKeyAndComesBackWithAKey() {
        assertEquals("<order id=\"5\"/>", Utils.XorString("<order id=\"5\"/>", ""));
        String coded = Utils.XorString("<order id=\"5\"/>", "k3y");
        assertEquals("<order id=\"5\"/>", Utils.XorString(coded, "k3y"));
    }

    @Test
    public void passwordHashAndNumbersKeptAsText() {
        assertEquals("1111".hashCode(), Utils.hashString("1111"));
        TestHost.startApp();
        // commit() writes at once, so the getters below read the new strings.
        Preferences.getPreferences().edit().putString("portParkRows", "6").putString("disconnectSoundDelay", "-1").commit();
        assertEquals(6, Preferences.getPortParkRows());
        assertEquals(-1, Preferences.getDisconnectSoundDelay());
    }
}
