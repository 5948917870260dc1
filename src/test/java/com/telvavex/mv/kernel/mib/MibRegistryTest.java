package com.telvavex.mv.kernel.mib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MIBs (.mio) loaded by the registry; objects found by name and by OID. */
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
}
