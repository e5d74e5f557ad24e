/*
 * Integer constants naming steps of a sequence, numbered 0 to 8 in order, plus a separate value
 * 999 outside that range.
 */
package up.hop.qua.uplv.model;

public class stepCode {
    public static final int CONNECT = 0;
    public static final int KEYLOGIN = 1;
    public static final int MEMLOGIN = 2;
    public static final int SETPERSON = 3;
    public static final int FINDKEY = 4;
    public static final int MEMJOINHROOM = 5;
    public static final int STARTGAME = 6;
    public static final int ENDGAME = 7;
    public static final int RESTART = 8;
    public static final int DOINGUOICHOI = 999;
}
