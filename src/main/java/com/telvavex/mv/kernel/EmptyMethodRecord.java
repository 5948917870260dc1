/*
 * A Command built from three nulls and a zero byte; the marker argument is ignored.
 */
package com.telvavex.mv.kernel;

import java.io.IOException;

final class EmptyMethodRecord extends Command {
    private EmptyMethodRecord() throws IOException {
        super(null, null, null, (byte) 0);
    }

    EmptyMethodRecord(byte marker) throws IOException {
        this();
    }
}
