/*
 * Serves both as the listening thread for one UDP socket and as the record of a single received
 * packet. run reads datagrams into a 4096-byte buffer and wraps each non-empty one in a new
 * UdpListener. That record carries the sender and payload, plus this listener's port, file name
 * and socket. run posts it through UdpServerManager.postRequest and calls awaitHandled before
 * reading again. The loop ends once MainMvConf.spareU is set or socket is cleared.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class UdpListener extends Thread
{
    public int port;
    public int queueSize;
    public String fileName;
    public CtrlWindow owner;
    /**
     * Packet bytes as chars, one char per octet.
     */
    public String payload;
    public DatagramSocket socket;
    public int remotePort;
    /**
     * When set, sendResponse replies to this host at alternatePort instead of to the sender.
     */
    public String hostName;
    public int alternatePort;
    public InetAddress address;
    /**
     * When set, sendResponse sends these bytes instead of payload.
     */
    public byte[] data;
    /**
     * Number of bytes sendResponse sends.
     */
    public int length;
    public b.a.a.a.b.a_2 response = null;
    public b.a.a.a.e.I info = null;
    /** Number of this request, handed to the script by getUDPRequest. */
    public int id;
    /**
     * Each construction takes the next number, so listening threads and packet records share one
     * sequence starting at 1.
     */
    private static int nextId = 1;


    public UdpListener(int port, int queueSize, int length, String fileName, CtrlWindow owner, DatagramSocket socket, String payload, InetAddress address, int remotePort) {
        this.data = null;
        this.port = port;
        this.queueSize = queueSize;
        this.length = length;
        this.fileName = fileName;
        this.owner = owner;
        this.payload = payload;
        this.socket = socket;
        this.address = address;
        this.remotePort = remotePort;
        this.hostName = null;
        this.alternatePort = 0;
        this.id = nextId++;
    }

    @Override
    public final void run() {
        final byte[] toBuffer = new byte[4096];
        final DatagramPacket packet = new DatagramPacket(toBuffer, toBuffer.length);
        while (!MainMvConf.spareU && this.socket != null) {
            try {
                // A closed socket makes receive throw. The loop then rechecks socket, which
                // stopServer sets to null, and ends.
                this.socket.receive(packet);
            }
            catch (IOException ex) {
                continue;
            }
            final int packetLength;
            // Empty datagrams are dropped.
            if ((packetLength = packet.getLength()) == 0) {
                continue;
            }
            // With a high byte of 0, this String constructor maps each byte to the char of the
            // same value, 0 to 255. The payload is therefore a copy, and the buffer can be reused
            // on the next receive.
            final String method = new String(toBuffer, 0, 0, packetLength);
            UdpServerManager.postRequest(new UdpListener(this.port, this.queueSize, packetLength, this.fileName, this.owner, this.socket, method, packet.getAddress(), packet.getPort()));
            UdpServerManager.awaitHandled();
        }
    }
}
