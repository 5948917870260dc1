package com.telvavex.mv;

import java.io.IOException;
import java.util.function.Consumer;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Test helper: an SNMP4J agent on 127.0.0.1 (a free port). Each request is answered with a copy of it, of type
 * RESPONSE, that the test's answer fills in (its type is still the request's while the answer runs).
 */
public final class TestAgent {

    private TestAgent() {
    }

    public static Snmp start(Consumer<PDU> answer) throws IOException {
        Snmp agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        agent.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                PDU response = (PDU) event.getPDU().clone();
                answer.accept(response);
                response.setType(PDU.RESPONSE);
                event.setProcessed(true);
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                            event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                } catch (MessageException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        agent.listen();
        return agent;
    }

    public static int port(Snmp agent) {
        return ((UdpAddress) agent.getMessageDispatcher().getTransportMappings().iterator().next()
                .getListenAddress()).getPort();
    }
}
