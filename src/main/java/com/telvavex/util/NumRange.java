package com.telvavex.util;

/**
 * One range start..end of a range list such as "1-4,7" (end equals start for a single number).
 */
public class NumRange {
    public int start;
    public int end;

    public NumRange() {
    }
}
