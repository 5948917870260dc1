package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Device2;

/**
 * One check of a monitored service, run by TcpProbeThread or UdpProbeThread; the result is
 * posted under the device's name.
 */
final class ProbeTask {
    Device2 device;
    String name;
    String host;
    int portIndex;      // index into ServiceRouter.ports / serviceNames
    int timeout;        // seconds
    int attempts;
    int maxAttempts;
    long startSecond;   // s
    long startTime;     // ms

    ProbeTask(Device2 device, String name, String host, int portIndex, int timeout, int maxAttempts) {
        this.device = device;
        this.name = name;
        this.host = host;
        this.portIndex = portIndex;
        this.timeout = timeout;
        this.maxAttempts = maxAttempts;
        this.attempts = 0;
        this.startTime = System.currentTimeMillis();
        this.startSecond = this.startTime / 1000L;
    }
}
