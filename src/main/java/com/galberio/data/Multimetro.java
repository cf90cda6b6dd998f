package com.galberio.data;

/**
 * One reading of the multimeter, as /var/log/web/multimetro.json holds it.
 */
public class Multimetro {
    /**
     * Plain public fields, each 0 until set.
     */
    public int pf, cosfi, s, p, q, lv12, lv23, lv31, f, v1, v2, v3, i1, i2, i3;
}
