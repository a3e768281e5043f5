/*
 * Static helpers: a null-or-empty string check, and a join of byte arrays into one new array.
 */
package cn.com.meldanix.common;

public class CommonUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The arrays joined in order, e.g. {61 62}, {0D} gives 61 62 0D.
     */
    public static byte[] byteMerger(byte[][] arrays) {
        // A first pass sizes the result, so a null element throws before anything is copied, and
        // an empty outer array gives a zero-length result.
        int length = 0;
        for (byte[] a : arrays) {
            length += a.length;
        }
        byte[] ret = new byte[length];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, ret, pos, a.length);
            pos += a.length;
        }
        return ret;
    }
}
