/*
 * Mutable static settings shared across the program: a log string, a server host and port, and
 * tables of coordinates, angles and force values. Arrays are used in parallel, so listX[i] pairs
 * with listY[i] and goc[i] with luc[i], and paired arrays must keep matching lengths of two or
 * eight. Some second entries are written as an offset from the first rather than as a literal.
 * Every field is public and non-final, so any code can reassign them at run time without
 * synchronization.
 */
package up.hop.qua.uplv.model;

public class defaults {
    public static String log = "";
    public static String IPSV = "203.0.113.68";
    public static int port = 19149;

    public static int midX = 399, midY = 421;

    /**
     * Second entry is derived from the first: 86 + 347 gives 433.
     */
    public static int[] listXdie = {86, 86 + 347};//list vi tri X người chết
    public static int[] listYdie = {710, 710 - 3};//list vi tri Y người chết
    public static int[] goc = {8, 6, 7, 145, 30, 174, 173, 172};
    public static int[] luc = {30, 30, 30, 6, 7, 30, 30, 30};

    public static int[] listMoveTrungGianX1 = {160, 160 + 186};//list vi tri X trung di chuyển
    public static int[] listMoveTrungGianY1 = {241, 241};//list vi tri Y trung di chuyển
    public static int[] listMoveTrungGianX2 = {115, 115 + 283};//list vi tri X trung di chuyển
    public static int[] listMoveTrungGianY2 = {376, 376};//list vi tri Y trung di chuyển

    public static int[] listBayX = {154, 154 + 219};//list vi tri X người bay
    public static int[] listBayY = {376, 376};//list vi tri Y người bay
    public static int[] gocBay = {30, 150};
    public static int[] lucBay = {30, 30};

    public static int[] viTriBanX = {182, 182 + 154};
    public static int[] viTriBanY = {376, 376 - 1};
public static int[] gocBan = {44, 140};//list vi tri gốc bắn

    public static int[] lucBan = {30, 30};//list vi tri lực bắn


    /**
     * Eight entries, the same length as listY, goc and luc, which are read by the same index.
     */
    public static int[] listX = {137, 171, 177, 221, 285, 338, 340, 376};//list vi tri X hop
    public static int[] listY = {241, 241, 376, 241, 241, 241, 376, 241};//list vi tri Y hop
    public static int[] listXsb = {152, 213, 280, 345, 465, 537, 599, 655};//list vi tri X hop soi bien
    public static int[] listYsb = {440, 440, 440, 440, 440, 440, 440, 440};//list vi tri Y hop soi bien

    public static int[] gocsb = {8, 6, 7, 13, 166, 174, 173, 172};
    public static int[] lucsb = {30, 30, 30, 30, 30, 30, 30, 30};
}
