/*
 * Keeps its own clone of the caller's char array, together with two bounds, a type and a count.
 */
package com.telvavex.mv.logging;

final class TextChunk {

    char[] chars;
    int start;
    int end;
    byte type;
    int count;

    TextChunk(char[] t, int buffLen, int startIndex, byte typ, int cnt) {
        chars = (char[]) t.clone();
        start = buffLen;
        end = startIndex;
        type = typ;
        count = cnt;
    }
}
