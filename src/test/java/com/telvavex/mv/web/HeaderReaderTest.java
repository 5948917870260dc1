package com.telvavex.mv.web;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class HeaderReaderTest {
    @Test
    public void readsHeaderLinesUpToTheBlankLineAndLeavesTheBody() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(
            "GET /alarms HTTP/1.0\r\nHost: localhost\r\n\r\nbody".getBytes("ISO-8859-1"));
        LineList headers = new HeaderReader(in).readHeaders();
        assertEquals(2, headers.lines.size());
        assertEquals("GET /alarms HTTP/1.0", headers.lines.elementAt(0));
        assertEquals("Host: localhost", headers.lines.elementAt(1));
        assertEquals('b', in.read());
    }
}
