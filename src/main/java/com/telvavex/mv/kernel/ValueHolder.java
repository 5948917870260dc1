/*
 * Plain holder of a level byte, an integer salt and a password string.
 */
package com.telvavex.mv.kernel;

public final class ValueHolder {
    byte level = 0;
    int  salt = 0;
    String password = null;
}
