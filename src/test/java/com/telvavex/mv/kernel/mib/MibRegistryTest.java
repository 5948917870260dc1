package com.telvavex.mv.kernel.mib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.kernel.DeviceList2;
import com.telvavex.mv.kernel.KernelContext;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.SimulationCommands;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MIBs (.mio) loaded by the registry; objects found by name and by OID; their simulated values. */
public class MibRegistryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MibRegistry registry = MibRegistry.getInstance();

    @Before
    public void dataFolder() throws IOException {
        File dir = tmp.getRoot();
        write(new File(dir, "mib2.mio"), "1\n1 3 6 1 2 1\nifDescr 11 2 2 1 2 -1 4 1\n"
                + "ifOperStatus 11 2 2 1 8 -1 2 1 $ up=1,down,testing\n");
        write(new File(dir, "ent.mio"), "1\n1 3 6 1 4 1 629\nmvwNmsLastError 9 300 5 4 1\n");
        write(new File(dir, "mibs.all"), "ent\tent.mio\t-\t1.3.6.1.4.1.629.\n");
        MainMvConf.dataDir = dir.getPath();
        // the OID index (mibs.all) is read once per start, from the data folder of that start
        MainMvConf.spareList = null;
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    @Test
    public void objectOfALoadedMibIsFoundByNameWithItsOid() {
        int mibId = registry.addMib("@mib2", false);
        assertTrue(mibId > 0);
        MibFile mib = registry.getMib(mibId);
        assertEquals(1, mib.findObjectIndex("ifDescr", 0));
        int col = mib.findObjectIndex("IFOPERSTATUS", 0);
        assertEquals(2, col);
        assertEquals("ifOperStatus", registry.getObjectName(mibId, col));

        long[] oid = new long[128];
        int[] length = new int[1];
        assertEquals(2, registry.lookupOid(mibId, col, length, oid));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length[0]; i++)
            text.append(i == 0 ? "" : ".").append(oid[i]);
        assertEquals("1.3.6.1.2.1.2.2.1.8.-1", text.toString());
    }

    @Test
    public void oidOfAMibNotLoadedYetIsFoundThroughTheIndex() {
        Variable var = new VariableTable().addNewVariable(0);
        long[] oid = { 1, 3, 6, 1, 4, 1, 629, 300, 5, 0 };
        assertEquals(9, registry.findObject(oid.length, oid, var, false));
        assertEquals("ent", registry.getMib(var.row).name);
        assertEquals("mvwNmsLastError", registry.getObjectName(var.row, var.col));
        assertEquals(1, var.length);
        assertEquals(0, var.values[0]);
        assertEquals(4, var.data.getType());
    }

    @Test
    public void unknownMibsNamesAndOidsGiveZero() {
        assertEquals(0, registry.addMib("@nosuchmib", false));
        int mibId = registry.addMib("@mib2", true);
        assertEquals(0, registry.getMib(mibId).findObjectIndex("ifSpeed", 0));
        assertEquals(0, registry.lookupOidInstance(mibId, 99, new int[1], new long[128], null, false));
        long[] oid = { 1, 3, 6, 1, 6, 3, 1, 1, 4, 1, 0 };
        assertEquals(0, registry.findObject(oid.length, oid, new VariableTable().addNewVariable(0), false));
    }

    @Test
    public void simulatedValuesAreReadAndSetByTheirSimType() throws IOException {
        KernelContext old = MainMvConf.context;
        try {
            // sim values are kept per device: the NMS is the current one
            write(new File(tmp.getRoot(), "devices.alo"), "NMS 1 LANorama_NMS /\n");
            new KernelContext(null);
            new DeviceList2().addDevice(-1, "NMS");
            int mibId = registry.addMib("@mib2", false);
            int col = registry.getMib(mibId).findObjectIndex("ifOperStatus", 0);
            Variable var = new Variable(mibId, col, 1, new int[] { 2 });
            // type 2: the values of indices 1, 2, 3
            registry.setObjectValue(mibId, col, "2 1 7 8 9");
            assertEquals(1, SimulationCommands.executeSim(0, var));
            assertEquals(8, var.data.getLong());
            // type 4: a list; a SET of a longer list keeps all of it after the type
            registry.setObjectValue(mibId, col, "4 1 5 8");
            var.data.setCharValues(new long[] { 1, 3, 6, 1 });
            var.data.setLength2(4);
            assertEquals(1, SimulationCommands.executeSim(4, var));
            assertEquals("4 1 3 6 1", registry.getObjectValue(mibId, col, new int[1]));
            // type 11: a MAC of index 1 is kept as text
            registry.setObjectValue(mibId, col, "11 1 00:00:00:00:00:01");
            var.values[0] = 1;
            var.data.setString("\0\21\42\63\104\125", (short) 7);
            assertEquals(1, SimulationCommands.executeSim(4, var));
            assertEquals("11 1 00:11:22:33:44:55", registry.getObjectValue(mibId, col, new int[1]).trim());
        } finally {
            MainMvConf.context = old;
        }
    }

    @Test
    public void anEmptyCsvListGivesAnEmptyField() {
        assertEquals("", SimulationCommands.getCsvField(0, "", 1));
        assertEquals("b", SimulationCommands.getCsvField(3, "a,b", 1));
    }
}
