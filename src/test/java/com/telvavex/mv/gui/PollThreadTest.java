package com.telvavex.mv.gui;

import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** A device of a saved map is polled: an SNMP agent on loopback gets a GET of ifOperStatus (MIB-2). */
public class PollThreadTest {

    /** BER of the OID 1.3.6.1.2.1.2.2.1.8 (ifOperStatus), the column the poll counter set names */
    private static final byte[] IF_OPER_STATUS = { 0x2b, 6, 1, 2, 1, 2, 2, 1, 8 };

    @Test(timeout = 90000)
    public void deviceOnTheMapIsPolledForIfOperStatus() throws Exception {
        try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Path dir = ProStart.copyRun();
            Path data = dir.resolve("data");
            Files.write(data.resolve("main.map"), "agent1 1\r\n".getBytes(StandardCharsets.US_ASCII));
            Files.write(data.resolve("agent1.dev"), ("label=\r\nget=public\r\nset=private\r\nn_interfaces=1\r\n"
                    + "interface 1 = IP 127.0.0.1 Ethernet 1 3 1 0\r\nn_params = 1\r\nSNMPPORT = "
                    + agent.getLocalPort() + "\r\n").getBytes(StandardCharsets.US_ASCII));
            ProStart.start(dir);
            agent.setSoTimeout(60000);
            DatagramPacket request = new DatagramPacket(new byte[1500], 1500);
            agent.receive(request);
            assertTrue("a GET of ifOperStatus", indexOf(request.getData(), request.getLength(), IF_OPER_STATUS) >= 0);
            assertTrue("community public", indexOf(request.getData(), request.getLength(),
                    "public".getBytes(StandardCharsets.US_ASCII)) >= 0);
        }
    }

    private static int indexOf(byte[] data, int length, byte[] part) {
        for (int i = 0; i + part.length <= length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j])
                j++;
            if (j == part.length)
                return i;
        }
        return -1;
    }
}
