/*
 * Pairs a numeric code with a name; ButtonImage.findExtraItem matches entries by code.
 */
package com.telvavex.mv.gui;

public final class ExtraItem {

    String name;
    int code;

    ExtraItem(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
