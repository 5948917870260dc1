package com.telvavex.mv.kernel;

public final class ValueHolder {
    byte type = 0;
    int  value = 0;
    String text = null;
}
