/*
 * Groups a Device2 node, a port number and a type byte as one pending item.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Device2;

final class PendingItem {
    Device2 node;
    int port;
    byte type;

    public PendingItem(Device2 node, int port, byte type) {
        this.node = node;
        this.port = port;
        this.type = type;
    }
}
