/*
 * Copies a byte range between arrays by delegating to System.arraycopy.
 */
package com.fenlavan.system;

public class ArrayUtils {

    public static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
}
