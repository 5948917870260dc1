package com.telvavex.mv.web;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Subclass of InputStream supporting the method readHeaders(), which
 * reads CRLF-terminated header lines until it encounters a zero-length line.
 */
public final class HeaderReader extends FilterInputStream {
    /**
     * Instantiates a HeaderReader from an InputStream.
     */
    public HeaderReader(InputStream in) {
        super(in);
    }

  /**
   * Returns the header lines in order, without line terminators. Reading stops at the first empty
   * line or at end of stream. A lone LF ends a line only when that line is empty.
   */
  public final LineList readHeaders() throws IOException {
    LineList lineList = new LineList();
    while (true) {
      StringBuffer buf = new StringBuffer();
      int prev = 0;

      // prev restarts at 0 for every line, so a CR left over from the previous line never pairs
      // with this line's LF.
      for (int c; (c = this.read()) != -1; prev = c) {
        if (c == '\n' && buf.length() == 0) {
          break; // 0-length line at end
        }
        buf.append((char)c);
        if (prev == '\r' && c == '\n') {
          // This drops both CR and LF. For a bare "\r\n" line it leaves zero length, which ends
          // the headers.
          buf.setLength(buf.length() - 2); // trim off end
          break;
        }
      }
      String s;
      s = buf.toString();
      // A partial line cut off by end of stream is still kept; the next pass then reads nothing
      // and returns.
      if (s.length() > 0) { // not End?
        lineList.lines.addElement(s);
      }
      else {
        return lineList;
      }
    }
  }
} // class HeaderReader
