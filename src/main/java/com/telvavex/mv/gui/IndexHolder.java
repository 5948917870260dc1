/*
 * Holds one mutable int, so package code can share and update it by reference.
 */
package com.telvavex.mv.gui;

public final class IndexHolder {
    int value;
    
    public IndexHolder(int value) {
        this.value = value;
    }
}
