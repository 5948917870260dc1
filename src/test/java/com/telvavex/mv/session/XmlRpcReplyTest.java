package com.telvavex.mv.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.kernel.VariableTable;

import com.telvavex.mv.kernel.MainMvConf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** XML-RPC answers as the xmlAnswer/xmlError script commands write them and WebThread sends them. */
public class XmlRpcReplyTest {

    private String oldDataDir;

    @Before
    public void dataFolder() {
        oldDataDir = MainMvConf.dataDir;
        MainMvConf.dataDir = "run/";                 // local/oem.def gives the product type a client reads
    }

    @After
    public void restore() {
        MainMvConf.dataDir = oldDataDir;
    }

    private static String send(HtmlPageWriter writer) {
        StringBuilder reply = new StringBuilder();
        String[] chunk = new String[1];
        while (writer.readChunk(chunk) != 0)
            reply.append(chunk[0]);
        return reply.toString();
    }

    private static void assertLengthHolds(String reply) {
        int end = reply.indexOf("\r\n\r\n");
        String length = reply.substring(0, end).replaceAll("(?s).*Content-Length: (\\d+).*", "$1");
        assertEquals(reply, reply.length() - end - 4, Integer.parseInt(length));
    }

    @Test
    public void answerDeclaresTheLengthOfItsBody() {
        WebClient client = new WebClient("127.0.0.1", "", 0);
        for (int size = 5; size <= 85; size += 40) {     // bodies of 149, 189, 229 bytes
            VariableTable values = new VariableTable();
            values.createVariableAt(0).data.setString(new String(new char[size]).replace('\0', 'v'), (short) 4);
            HtmlPageWriter writer = new HtmlPageWriter(client);
            SshConnection.writeXmlResponse(client, values, writer, null);
            String reply = send(writer);
            assertTrue(reply, reply.contains("<value>vvvvv"));
            assertLengthHolds(reply);
        }
    }

    @Test
    public void faultForABadRequestDeclaresTheLengthOfItsBody() {
        WebClient client = new WebClient("127.0.0.1", "", 0);
        HtmlPageWriter writer = new HtmlPageWriter(client);
        writer.buffer = "no xml";
        SshConnection.handleXmlRequest(client, writer);
        String reply = send(writer);
        assertTrue(reply, reply.contains("<int>1</int>") && reply.contains("Cannot parse: bad XML-RPC input"));
        assertLengthHolds(reply);
    }
}
