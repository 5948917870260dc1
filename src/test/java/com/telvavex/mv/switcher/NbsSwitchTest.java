package com.telvavex.mv.switcher;

import static org.junit.Assert.assertEquals;

import com.telvavex.mv.kernel.MainMvConf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MAC alias table of the script module "switch" (@data\master.als). */
public class NbsSwitchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The table is read once, at the first lookup of the program; each test reads its own file. */
    @Before
    public void forgetTheTable() throws Exception {
        Field count = NbsSwitch.class.getDeclaredField("aliasCount");
        count.setAccessible(true);
        count.setInt(null, 0);
    }

    private static String mac(String hex) {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < hex.length(); i += 2) {
            key.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return key.toString();
    }

    private static String alias(String hex, long[] length) {
        StringBuffer alias = new StringBuffer();
        NbsSwitch.nbs_getals(null, new Object[] { alias, new StringBuffer(mac(hex)), new StringBuffer(hex), length });
        return alias.toString();
    }

    @Test
    public void aliasesAreFoundByFullAndPartialKeyAndNewOnesAreSaved() throws Exception {
        File als = new File(tmp.newFolder("data"), "master.als");
        Files.write(als.toPath(), "router1 00A0C9112233\nacme 00A0C9*\n".getBytes());
        MainMvConf.dataDir = tmp.getRoot().getPath();
        long[] length = new long[1];

        assertEquals("router1", alias("00A0C9112233", length));
        assertEquals(6, length[0]);
        // a partial key (vendor part) names the rest of the address after the alias
        assertEquals("acme445566", alias("00A0C9445566", length));
        assertEquals(3, length[0]);
        assertEquals("", alias("001122334455", length));
        assertEquals(0, length[0]);

        NbsSwitch.nbs_addals(null, new Object[] { new StringBuffer("switch2"), new StringBuffer(mac("0010DB0A0B0C")),
                new StringBuffer("0010DB0A0B0C") });
        assertEquals("switch2 0010DB0A0B0C\nrouter1 00A0C9112233\nacme 00A0C9*\n", new String(Files.readAllBytes(als.toPath())));
        StringBuffer value = new StringBuffer();
        NbsSwitch.nbs_getmac(null, new Object[] { new StringBuffer("switch2"), new StringBuffer(), value, length });
        assertEquals("0010DB0A0B0C", value.toString());
        assertEquals(6, length[0]);
    }

    @Test
    public void aValueOfOddLengthDoesNotStopTheTableLoading() throws Exception {
        Files.write(new File(tmp.newFolder("data"), "master.als").toPath(), "odd ABC\nrouter1 00A0C9112233\n".getBytes());
        MainMvConf.dataDir = tmp.getRoot().getPath();
        assertEquals("router1", alias("00A0C9112233", new long[1]));
    }
}
