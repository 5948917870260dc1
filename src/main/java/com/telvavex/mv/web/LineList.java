package com.telvavex.mv.web;

import java.util.Vector;

/**
 * This class is designed to store HTTP headers.
 */
public final class LineList {
    /**
     * Header lines in arrival order with CRLF removed; HeaderReader fills this.
     */
    Vector lines = new Vector();
}
