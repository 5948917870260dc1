package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.MainMvConf;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
  Thread that sends a UDP check command to a host and waits for a reply
*/
final class UdpProbeThread extends Thread {
    private ProbeTask probe;

    /**
       Constructs a UDP thread
       @param probe the ProbeTask object associated with this thread
    */
    public UdpProbeThread(ProbeTask probe) {
        this.probe = probe;
        start();
    }

    /**
       Sends the check command and waits for a reply, then reports the result
       and removes the ProbeTask entry
    */
    public final void run() {
        // Sends one datagram, waits up to the probe's timeout for any reply, and then broadcasts 1
        // (reply) or 0 (no reply).
        if (MainMvConf.shuttingDown) {
            return;
        }
        int rev = 2;
        DatagramSocket socket = null;
        int portNo = probe.portIndex;
        int elapse;
        int port = ServiceRouter.ports[probe.portIndex];
        String host = probe.host;
        try {
            byte data[] = new byte[1024];
            DatagramPacket inPkt = new DatagramPacket(data, data.length);
            InetAddress address = InetAddress.getByName(host);
            String command = "CH\t\r\n";
            DatagramPacket outPkt = new DatagramPacket(command.getBytes(), command.length(), address, port);
            socket = new DatagramSocket();
            // The timeout is given in seconds while the socket option takes milliseconds, so 3
            // becomes 3000.
            socket.setSoTimeout(probe.timeout * 1000);

            socket.send(outPkt);
            // Any reply counts as success; its content is not checked.
            socket.receive(inPkt);
            rev = 1;
        } catch (IOException ioe) {
            rev = 0;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        // rev stays 2 only when a non-IO exception escapes, and in that case nothing is broadcast.
        if (rev != 2 && ServiceRouter.active) {
            elapse = (int) (System.currentTimeMillis() - probe.startTime);
            ServiceRouter.postBroadcast(probe.name, portNo, (byte) rev, elapse);
        }
        ServiceRouter.postCancel(probe);
    }
}
