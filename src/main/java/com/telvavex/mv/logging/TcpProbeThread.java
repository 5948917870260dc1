/*
 * Checks whether probe.host is reachable, first by ping and then, for ports other than 999999, by
 * a TCP connect to the port taken from ServiceRouter.ports. Failed checks are repeated until
 * probe.maxAttempts or a time limit is reached. The result and the elapsed milliseconds then go to
 * ServiceRouter.postStateChange. The probe is cancelled through postCancel, unless shutdown was
 * already under way when the thread started.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.MainMvConf;

import java.io.IOException;
import java.net.Socket;

/**
 * Class for monitoring connection status via ping and a TCP connect
 */
final class TcpProbeThread extends Thread {
    private ProbeTask probe;

    public TcpProbeThread(ProbeTask probe) {
        this.probe = probe;
        start();
    }

    public final void run() {
        // 2 = not checked yet, 0 = no reply, 1 = reachable
        int probeResult, connResult, port;
        probeResult = connResult = 2;

        if (MainMvConf.shuttingDown) {
            return;
        }

        port = ServiceRouter.ports[probe.portIndex];
        while (!MainMvConf.shuttingDown) {
            // The ping is repeated only until it succeeds.
            if (probeResult == 0 || probeResult == 2) {
                boolean probeRes = ServiceRouter.ping(probe.host, probe.timeout);
                probeResult = probeRes == false ? 0 : 1;
                        
            }
            if (port == 999999) {
                connResult = probeResult;
            } else if (connResult == 0 || connResult == 2) {
                Socket socket = null;
                try {
                    socket = new Socket(probe.host, port);
                    // A successful connect also counts as a ping reply.
                    probeResult = connResult = 1;
                } catch (IOException se) {
                    connResult = 0;
                }
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ioe) {

                }
            }

            if (probeResult == 2 || !ServiceRouter.active) {
                break;
            }
            long cTime = System.currentTimeMillis();
            if (probeResult == 0 || connResult == 0) {
                probe.attempts++;
                // For example, with maxAttempts 3, timeout 5 and startSecond 100, the probe
                // retries while attempts is below 3 and the current second is below 110.
                if (probe.attempts < probe.maxAttempts && (cTime / 1000L) < (probe.startSecond + ((probe.maxAttempts - 1) * probe.timeout))) {
                    continue;
                }
            }
            int elapse = (int) (cTime - probe.startTime);
            ServiceRouter.postStateChange(probeResult, probe.name, probe.portIndex, (byte) connResult, elapse);
            break;
        }
        ServiceRouter.postCancel(probe);
    }
}
