package com.telvavex.mv.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Dialog templates and images read from an .rc resource module of the data folder. */
public class ResourceModuleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void dataFolder() {
        MainMvConf.dataDir = tmp.getRoot().getPath();
    }

    private File module(String name, String rc) throws IOException {
        File dir = new File(tmp.getRoot(), name);
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, name + ".rc"))) {
            out.write(rc);
        }
        return dir;
    }

    @Test
    public void dialogTemplateHasItsCaptionSizeAndControls() throws IOException {
        module("dlgmod", "DLG_HELLO DIALOG DISCARDABLE 0, 0, 160, 60\n"
                + "STYLE WS_POPUP | WS_CAPTION | WS_SYSMENU\n"
                + "CAPTION \"Hello\"\n"
                + "BEGIN\n"
                + "    RTEXT           \"Name:\",-1,7,9,30,8\n"
                + "    EDITTEXT        101,40,7,110,12,ES_PASSWORD\n"
                + "    LISTBOX         102,7,22,143,14,LBS_EXTENDEDSEL\n"
                + "    COMBOBOX        103,7,38,60,40,CBS_DROPDOWNLIST\n"
                + "    CONTROL         \"Sure\",104,\"Button\",BS_AUTOCHECKBOX,70,38,40,10\n"
                + "    PUSHBUTTON      \"OK\",IDOK,30,48,40,10\n"
                + "    PUSHBUTTON      \"Gone\",IDC_UNKNOWN,90,48,40,10\n"
                + "END\n");
        ResourceModule m = ResourceModule.loadModule("@dlgmod\\dlgmod", false);
        Template t = m.getDialog("dlg_hello");
        assertEquals("Hello", t.title);
        assertEquals(160, t.width);
        assertEquals(60, t.height);
        // a control with an id that is neither a number nor a standard id is dropped
        assertEquals(6, t.controls.size());
        // smallest controls first, so they lie above larger ones
        Control first = (Control) t.controls.get(0);
        assertEquals(ControlKind.STATIC, first.kind);
        assertEquals("Name:", first.text);
        assertEquals(2, first.style);
        assertEquals(ControlKind.EDITP, ((Control) t.controls.get(t.findControl(101))).kind);
        assertEquals(ControlKind.LISTM, ((Control) t.controls.get(t.findControl(102))).kind);
        assertEquals(ControlKind.COMBO, ((Control) t.controls.get(t.findControl(103))).kind);
        assertEquals(ControlKind.CHECKBOX, ((Control) t.controls.get(t.findControl(104))).kind);
        Control ok = (Control) t.controls.get(t.findControl(1));
        assertEquals(ControlKind.BUTTON, ok.kind);
        assertEquals(30, ok.x);
        assertEquals(48, ok.y);
        assertNull(m.getDialog("DLG_NONE"));
    }

    @Test
    public void bitmapAndIconEntriesLoadTheirImageFiles() throws IOException {
        File dir = module("imgmod", "BMP_LOGO BITMAP DISCARDABLE \"logo.bmp\"\n"
                + "ICO_DOT ICON DISCARDABLE \"dot.ico\"\n");
        BufferedImage gif = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(gif, "gif", new File(dir, "logo.gif"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "dot.ico"))) {
            out.write(icon());
        }
        ResourceModule m = ResourceModule.loadModule("@imgmod\\imgmod", false);

        // a .bmp entry is served from the .gif of the same name
        Image bitmap = m.getImage2("BMP_LOGO", null);
        assertNotNull(bitmap);
        ImageIcon loaded = new ImageIcon(bitmap);
        assertEquals(5, loaded.getIconWidth());
        assertEquals(3, loaded.getIconHeight());
        // loaded once: a second request is served from memory
        assertSame(bitmap, m.getImage2("BMP_LOGO", null));

        BufferedImage ico = (BufferedImage) m.loadImage("ICO_DOT", null, true, null);
        assertEquals(2, ico.getWidth());
        assertEquals(2, ico.getHeight());
        assertEquals(0, ico.getRGB(0, 0) >>> 24);            // masked: transparent
        assertEquals(0xffff0000, ico.getRGB(1, 0));          // top row red
        assertEquals(0xff0000ff, ico.getRGB(0, 1));          // bottom row blue
        assertNull(m.getImage2("BMP_NONE", null));
    }

    /** A 2x2, 24-bit .ico: top row red, bottom row blue, top-left pixel masked out. */
    private static byte[] icon() {
        ByteBuffer b = ByteBuffer.allocate(6 + 16 + 40 + 16 + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0).putShort((short) 1).putShort((short) 1);
        b.put((byte) 2).put((byte) 2).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 24);
        b.putInt(40 + 16 + 8).putInt(6 + 16);
        b.putInt(40).putInt(2).putInt(4).putShort((short) 1).putShort((short) 24);
        b.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        // colour rows bottom-up, blue-green-red, each padded to 4 bytes
        b.put(new byte[] { (byte) 0xff, 0, 0, (byte) 0xff, 0, 0, 0, 0 });
        b.put(new byte[] { 0, 0, (byte) 0xff, 0, 0, (byte) 0xff, 0, 0 });
        // AND mask rows bottom-up, 1 bit a pixel, padded to 4 bytes; set bit = transparent
        b.put(new byte[] { 0, 0, 0, 0 });
        b.put(new byte[] { (byte) 0x80, 0, 0, 0 });
        return b.array();
    }
}
