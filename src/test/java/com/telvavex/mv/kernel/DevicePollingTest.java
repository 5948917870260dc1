package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.TestAgent;
import com.telvavex.mv.kernel.alarm.AlarmInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Integer32;

/**
 * A device of the map polled every second at an SNMP agent: its state and icon follow the agent, and Device
 * Availability Statistics counts its requests and answers.
 */
// stateAndIconFollowTheAgent closes the agent, so it runs last; gotoSlot needs the device answering
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevicePollingTest {

    private static Snmp agent;
    private static Device2 device;

    @BeforeClass
    public static void startWithADeviceAtAnAgent() throws Exception {
        agent = TestAgent.start(pdu -> pdu.getVariableBindings().forEach(vb -> vb.setVariable(new Integer32(1))));
        Path dir = ProStart.copyRun();
        Files.write(dir.resolve("data/main.map"), "agent1 1\r\n".getBytes("ISO-8859-1"));
        Files.write(dir.resolve("data/agent1.dev"), ("label=agent1\r\nget=public\r\nset=private\r\nn_interfaces=1\r\n"
                + "interface 1 = IP 127.0.0.1 Ethernet 1 3 1 0\r\nn_params = 1\r\nSNMPPORT = " + TestAgent.port(agent)
                + "\r\n").getBytes("ISO-8859-1"));
        ProStart.start(dir);
        ProStart.onEdt(() -> device = MainMvConf.context.devices.lookupDevice(-1, "agent1"));
        waitFor(() -> device.pollInterval == 3);
    }

    @Test(timeout = 120000)
    public void stateAndIconFollowTheAgent() throws Exception {
        assertEquals("normal while the agent answers", 3, device.view.colorIndex);
        agent.close();
        waitFor(() -> device.pollInterval == 0);
        assertEquals("critical once it is silent", 0, device.view.colorIndex);
        boolean raised = false;
        for (Object o : MainMvConf.spareVector)
            raised |= ((AlarmInstance) o).trapTarget == device && ((AlarmInstance) o).content.contains("agent1:CRITICAL");
        assertTrue("the device's alarm on the Alarms sheet", raised);
    }

    @Test(timeout = 120000)
    public void availabilityStatisticsCountRequestsAndAnswers() throws Exception {
        CtrlWindow[] stats = new CtrlWindow[1];
        ProStart.onEdt(() -> {
            device.view.select();
            ProStart.menuItem(335).doClick();
            stats[0] = MainMvConf.manager.findItem("devstat", null);
        });
        StringBuffer requests = new StringBuffer(), answers = new StringBuffer();
        ProStart.onEdt(() -> {
            stats[0].view.readField(11, requests);
            stats[0].view.readField(12, answers);
        });
        assertTrue(requests + " requests", Integer.parseInt(requests.toString()) > 0);
        assertTrue(answers + " answers", Integer.parseInt(answers.toString()) > 0);
    }

    @Test(timeout = 120000)
    public void cardAddressedGotoSlotCountsFromCardsId() throws Exception {
        int[] result = new int[1];
        ProStart.onEdt(() -> {
            device.model.config.cardCount = 4;
            device.model.config.slotSize = 100; // cards_id: the control of the first card
            CtrlWindow w = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
            w.context = device;
            w.description = device.model.data;
            w.flags = 101;
            result[0] = ScriptCommands.gotoSlot(w, Command.createEmpty());
            device.model.config.cardCount = 0;
            device.model.config.slotSize = 0;
        });
        assertEquals("second of 4 slots, which has no card view", 0, result[0]);
    }

    @Test(timeout = 120000)
    public void interfaceDownTimeGoesOnFromDownToUnknown() throws Exception {
        InterfaceStats[] s = new InterfaceStats[1];
        ProStart.onEdt(() -> {
            s[0] = new InterfaceStats(device, new int[] { 9 }, "if9", -1);
            s[0].setState(2); // down
            s[0].startSeconds -= 200;
            s[0].stateStart -= 100000;
            s[0].setState(4); // unknown: still down
        });
        assertEquals(100000L, s[0].downTime);
        long[] down = new long[1];
        s[0].getAvailability(down);
        assertTrue(down[0] + " s down", down[0] >= 100);
        ProStart.onEdt(() -> s[0].dispose());
    }

    @Test(timeout = 120000)
    public void interfaceRatesTakeANewSpeed() throws Exception {
        InterfaceStats[] s = new InterfaceStats[1];
        ProStart.onEdt(() -> s[0] = new InterfaceStats(device, new int[] { 9 }, "if9", -1));
        s[0].updateRates(0, 0, 0, 0, 0);
        s[0].lastSampleTime -= 100000;
        s[0].updateRates(1000, 0, 0, 0, 0); // 80 bit/s, speed not known yet
        s[0].lastSampleTime -= 100000;
        s[0].updateRates(2000, 0, 0, 0, 1000000);
        assertEquals(1000000L, s[0].ifSpeed);
        assertEquals(80.0, s[0].rateCurrent, 1.0);
        ProStart.onEdt(() -> s[0].dispose());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }
}
