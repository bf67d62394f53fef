/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the command codes that
 * com.symevan.SwipeHandler and Settings write to the reader. Each is hex bytes split by single
 * spaces, the first byte counting the bytes after it; DES_KEY and DUKPT_KEY are prefixes that the
 * key bytes follow (16 bytes, or 16 BDK and 10 KSN bytes). Lower case, as SwipeHandler compares
 * the DUKPT prefix with a lower-cased code.
 */
package unnamed;

public final class CipherCodes {

    public static final String VERSION = "02 01 01";
    public static final String MODE_PLAINTEXT = "03 02 01 01";
    public static final String MODE_3DES = "03 02 01 02";
    public static final String MODE_DUKPT = "03 02 01 03";
    public static final String DES_KEY = "11 04";
    public static final String DUKPT_KEY = "1b 05";
    public static final String LOCK = "02 06 01";
    public static final String IC_RESET = "02 07 01";
    public static final String IC_RANDOM = "02 07 02";
    public static final String IC_OFF = "02 07 04";

    private CipherCodes() {
    }
}
