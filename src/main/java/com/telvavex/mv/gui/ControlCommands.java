package com.telvavex.mv.gui;

import com.telvavex.mv.gui.widgets.SheetFrame;
import com.telvavex.mv.gui.widgets.SplitControlMouseHandler;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.ScriptState;
import com.telvavex.mv.logging.ServerManager;
import com.telvavex.mv.logging.TL1Session;
import com.telvavex.mv.logging.UdpServerManager;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.SshConnection;
import com.telvavex.mv.session.WebClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;

/**
 * An instance is the style of one dialog control (DialogFrame.lineControls): colour table indexes
 * of its background and foreground and its font. The static part runs web-client requests on the
 * UI thread (remoteOpen, sendCommand, remoteClose, logout through postAction/dispatchAction) and
 * holds image helpers and the script commands that create and drive the controls a describer
 * adds to a dialog: tables (CellTable), pictures (PictureView), trees (TreeView), HTML panes
 * (WebPage), control styles, splitters, drag sources and hover tooltips. Each command takes
 * "/id" of the dialog control first; it returns 1 when done, -1 when the script resumes later
 * (continue event), or the error of Command.reportError.
 */
public final class ControlCommands {
    private static final Logger logger = Logger.getLogger(ControlCommands.class.getName());

    public int controlId;
    public int background;
    public int foreground;
    public Font font;
    public int fontOffset;

    public ControlCommands(int controlId, int background, int foreground) {
        this.controlId = controlId;
        this.background = background;
        this.foreground = foreground;
    }

    /**
     * Opens a window for a web client: the device's own window when no describer is named
     * (" " or "-"), else the dialog dlgName ("-": the describer's own) with describer dlgFile for
     * device dev ("-": none).
     */
    public static void remoteOpen(String dev, String type, String dlgFile, String dlgName,
            WebClient client, HtmlPageWriter source) {
        ActionContext ac = new ActionContext(ActionType.REMOTE_OPEN);
        ac.name = dev;
        ac.host = type;
        ac.label = dlgFile;
        ac.text = dlgName;
        ac.panel = client;
        ac.window = source;
        postAction(ac);
    }

    public static void remoteCommand(String dev, String type, String dlgFile, String dlgName,
            WebClient client, HtmlPageWriter source) {
        remoteOpen(dev, type, dlgFile, dlgName, client, source);
    }

    /**
     * A web client's event on its window number index: CLICK, DCLICK, MENU, RCLICK or TBLED on
     * control id; DELETE_DEVICE deletes device dev; LOG_OUT ends the client's session.
     */
    public static void sendCommand(String dev, String type, String dlgFile, String dlgName,
            WebClient client, String command, int id, int index) {
        ActionType t;
        if (command.equals("DCLICK"))
            t = ActionType.REMOTE_DCLICK;
        else if (command.equals("MENU"))
            t = ActionType.REMOTE_MENU;
        else if (command.equals("RCLICK"))
            t = ActionType.REMOTE_RCLICK;
        else if (command.equals("TBLED"))
            t = ActionType.REMOTE_TBLED;
        else if (command.equals("DELETE_DEVICE"))
            t = ActionType.REMOTE_DELETE;
        else if (command.equals("LOG_OUT"))
            t = ActionType.REMOTE_LOGOUT;
        else
            t = ActionType.REMOTE_CLICK;
        ActionContext ac = new ActionContext(t);
        ac.name = dev;
        ac.host = type;
        ac.label = dlgFile;
        ac.text = dlgName;
        ac.panel = client;
        ac.x = id;
        ac.y = index;
        postAction(ac);
    }

    public static void remoteClick(String dev, String type, String dlgFile, String dlgName,
            WebClient client, String command, int id, int index) {
        sendCommand(dev, type, dlgFile, dlgName, client, command, id, index);
    }

    /** Closes the web client's window number index (dlgFile "CLOSESHEET": its sheet window of that id). */
    public static void remoteClose(String dev, String type, String dlgFile, String dlgName,
            WebClient client, int index) {
        ActionContext ac = new ActionContext(ActionType.REMOTE_CLOSE);
        ac.name = dev;
        ac.label = dlgFile;
        ac.text = dlgName;
        ac.panel = client;
        ac.y = index;
        postAction(ac);
    }

    public static void logout(WebClient client) {
        ActionContext ac = new ActionContext(ActionType.REMOTE_LOGOUT);
        ac.panel = client;
        postAction(ac);
    }

    public static void postAction(ActionContext ac) {
        MainMvConf.ui.post(new GuiTask("WM_MVPOST", 1234567, null, 0L, ac));
    }

    /** Runs a posted action on the UI thread (MapFrame.handleAppEvent, WM_MVPOST). */
    public static void dispatchAction(ActionContext ac) {
        CtrlWindow w;
        switch (ac.type) {
        case UDP_REQUEST:
            UdpServerManager.handleRequest(ac.listener);
            return;
        case TL1SNMP:
            ServerManager.handleCommand((TL1Session) ac.payload);
            return;
        case XMLSNMP:
            SshConnection.handleXmlRequest(ac.panel, ac.window);
            return;
        case REMOTE_OPEN: {
            Device2 d = null;
            if (ac.name != null && !ac.name.equals("-") && !ac.name.trim().equals(""))
                d = MainMvConf.context.devices.findDeviceByName(null, -1, ac.name, null);
            if (ac.label == null || ac.label.trim().equals("") || ac.label.equals("-")) {
                if (d != null)
                    d.open(null, ac.panel);
                return;
            }
            String dialog = ac.text == null || ac.text.equals("-") || ac.text.trim().equals("") ? null : ac.text;
            new CtrlWindow(dialog, ac.label, MainMvConf.rootWindow, d, ac.panel, 0, null, ac.window, 0, null, null);
            return;
        }
        case REMOTE_CLOSE:
            if ("CLOSESHEET".equals(ac.label)) {
                // a tabbed sheet window: index is its sheet id
                SheetFrame sheet;
                if ((sheet = HtmlPageWriter.findControlWindow(ac.y, ac.panel)) != null)
                    sheet.closeAllSheets();
                return;
            }
            if ((w = HtmlPageWriter.findWindowByIndex(ac.y, ac.panel)) != null)
                w.view.closeWindow();
            return;
        case REMOTE_CLICK:
        case REMOTE_MENU:
        case REMOTE_RCLICK:
            if ((w = HtmlPageWriter.findWindowByIndex(ac.y, ac.panel)) != null)
                w.dispatchEvent(ac.x, 1, 0);
            return;
        case REMOTE_DCLICK:
            if ((w = HtmlPageWriter.findWindowByIndex(ac.y, ac.panel)) != null)
                w.dispatchEvent(ac.x, 2, 0);
            return;
        case REMOTE_TBLED:
            if ((w = HtmlPageWriter.findWindowByIndex(ac.y, ac.panel)) != null)
                w.dispatchEvent(32762, ac.x, 0);
            return;
        case REMOTE_DELETE: {
            Device2 d = MainMvConf.context.devices.findDeviceByName(null, -1, ac.name, null);
            if (d != null)
                MapFrame.removeDevice(d);
            return;
        }
        case REMOTE_LOGOUT:
            if (ac.panel != null)
                ac.panel.close(true, false);
            return;
        default:
            logger.warn("No handler for action " + ac.type);
        }
    }

    /** Copy of the image (loaded completely) over a background of the colour; null: transparent. */
    public static Image tintImage(Image image, Color color) {
        if (image == null)
            return null;
        Image loaded = new ImageIcon(image).getImage();
        int w = loaded.getWidth(null);
        int h = loaded.getHeight(null);
        if (w <= 0 || h <= 0)
            return image;
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        if (color != null) {
            g.setColor(color);
            g.fillRect(0, 0, w, h);
        }
        g.drawImage(loaded, 0, 0, null);
        g.dispose();
        return b;
    }

    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage)
            return (BufferedImage) image;
        Image tinted = tintImage(image, null);
        return tinted instanceof BufferedImage ? (BufferedImage) tinted : null;
    }

    /** Lets the user pick an image file in dir; the chosen path, or null. */
    public static String chooseImage(CtrlWindow window, String dir) {
        JFileChooser fc = new JFileChooser(dir);
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.setDescription("Images");
        filter.addExtension("gif");
        filter.addExtension("jpg");
        filter.addExtension("png");
        filter.addExtension("bmp");
        fc.setFileFilter(filter);
        if (fc.showOpenDialog(window != null ? window.frame : null) == JFileChooser.APPROVE_OPTION)
            return fc.getSelectedFile().getAbsolutePath();
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // script commands
    // ---------------------------------------------------------------------------------------

    /** The fields of the command's parameters (blank separated, quotes kept together). */
    private static String[] fields(Command cmd, int max) {
        if (cmd.params == null)
            return new String[0];
        return AddressUtils.splitFields(' ', cmd.params, max);
    }

    /** A number field; a leading '/' (control id) is skipped. */
    private static boolean number(CtrlWindow w, String[] f, int i, long[] v) {
        if (i >= f.length || f[i] == null)
            return false;
        String s = f[i];
        if (s.length() > 0 && (s.charAt(0) == '/' || s.charAt(0) == '\\'))
            s = s.substring(1);
        return w.parseNumber(s, v);
    }

    /** An optional number field: the default when absent. */
    private static int number(CtrlWindow w, String[] f, int i, int dflt) {
        long[] v = new long[1];
        if (i >= f.length || f[i] == null || !number(w, f, i, v))
            return dflt;
        return (int) v[0];
    }

    /** A string field (quoted text or variable), or null. */
    private static String text(CtrlWindow w, String[] f, int i) {
        StringBuffer sb = new StringBuffer();
        if (i >= f.length || f[i] == null || !w.quoteInto(f[i], sb))
            return null;
        return sb.toString();
    }

    private static boolean hasWord(String[] f, int from, String word) {
        for (int i = from; i < f.length; i++) {
            if (f[i] != null && f[i].equalsIgnoreCase(word))
                return true;
        }
        return false;
    }

    private static void setResult(CtrlWindow w, Command cmd, String s) {
        w.variableTable.createVariable(cmd.resultIndex).data.setString(s, (short) 4);
    }

    private static DialogFrame frameOf(CtrlWindow w) {
        return w.frame instanceof DialogFrame ? (DialogFrame) w.frame : null;
    }

    private static CellTable table(CtrlWindow w, Command cmd, String[] f) {
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v))
            return null;
        return d.findPanel((int) v[0]);
    }

    private static PictureView picture(CtrlWindow w, Command cmd, String[] f) {
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v))
            return null;
        return d.findFrame((int) v[0]);
    }

    private static TreeView tree(CtrlWindow w, Command cmd, String[] f) {
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v))
            return null;
        return d.findItem((int) v[0]);
    }

    private static WebPage page(CtrlWindow w, Command cmd, String[] f) {
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v))
            return null;
        return d.findGroup((int) v[0]);
    }

    // ---- tables -------------------------------------------------------------------------------

    /** tableCreate(/id): draws a table in the button or static control id. */
    public static int tableCreate(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 1);
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v))
            return cmd.reportError(w, "should be: tableCreate(/id);");
        if (d.findPanel((int) v[0]) != null)
            return 1;
        MainMvConf.spareP = true;
        CellTable t = new CellTable(w, (int) v[0]);
        if (!MainMvConf.spareP)
            return 0;
        if (d.panelControls == null)
            d.panelControls = new Vector(12, 10);
        d.panelControls.add(t);
        return 1;
    }

    /**
     * tableAddRow(/id mode row "cells" [border background marker text selection firstCol hold
     * fontStyle fontGrow]): cells are tab separated; mode T/X header row, A/Y data row (X/Y: no
     * horizontal scroll bar), I insert at row, R replace row; colours are 0xRRGGBB (marker: a
     * cell's selection marker, selection: the table's, set by header rows); hold 1 defers the
     * repaint.
     */
    public static int tableAddRow(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 13);
        CellTable t;
        String mode;
        String cells;
        long[] v = new long[1];
        if ((t = table(w, cmd, f)) == null || (mode = text(w, f, 1)) == null || mode.length() == 0
                || !number(w, f, 2, v) || (cells = text(w, f, 3)) == null)
            return cmd.reportError(w, "should be: tableAddRow(/id mode row cells [border background marker text selection firstCol hold fontStyle fontGrow]);");
        t.insertRows(cells, Character.toUpperCase(mode.charAt(0)), (int) v[0],
                number(w, f, 4, 0x808080), number(w, f, 5, 0xFFFFFF), number(w, f, 6, 0x0000FF),
                number(w, f, 7, 0), number(w, f, 8, 0x0000FF), number(w, f, 9, 0),
                number(w, f, 10, 0), number(w, f, 11, 0), number(w, f, 12, 0));
        return 1;
    }

    /** tableClear(/id): removes all rows but the header rows. */
    public static int tableClear(CtrlWindow w, Command cmd) {
        CellTable t;
        if ((t = table(w, cmd, fields(cmd, 1))) == null)
            return cmd.reportError(w, "should be: tableClear(/id);");
        t.clearRows();
        return 1;
    }

    /** tableRefresh(/id): redraws the table after rows were added with hold. */
    public static int tableRefresh(CtrlWindow w, Command cmd) {
        CellTable t;
        if ((t = table(w, cmd, fields(cmd, 1))) == null)
            return cmd.reportError(w, "should be: tableRefresh(/id);");
        if (t.component != null)
            t.refresh();
        else
            w.view.invalidate(t.id);
        return 1;
    }

    /** $r=tableSave(/id file): writes the table file; 1 done, 0 failed. */
    public static int tableSave(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        CellTable t;
        String file;
        if ((t = table(w, cmd, f)) == null || (file = text(w, f, 1)) == null)
            return cmd.reportError(w, "should be: tableSave(/id file);");
        w.variables[cmd.resultIndex] = t.saveTable(file) ? 1 : 0;
        return 1;
    }

    /** $r=tableLoad(/id file): reads a table file written by tableSave; 1 done, 0 failed. */
    public static int tableLoad(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        CellTable t;
        String file;
        if ((t = table(w, cmd, f)) == null || (file = text(w, f, 1)) == null)
            return cmd.reportError(w, "should be: tableLoad(/id file);");
        w.variables[cmd.resultIndex] = t.loadTable(file) ? 1 : 0;
        return 1;
    }

    /** $r=tableSaveText(/id file [HEADER] [CSV]): writes the cell texts as lines. */
    public static int tableSaveText(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 4);
        CellTable t;
        String file;
        if ((t = table(w, cmd, f)) == null || (file = text(w, f, 1)) == null)
            return cmd.reportError(w, "should be: tableSaveText(/id file [HEADER] [CSV]);");
        w.variables[cmd.resultIndex] = t.saveText(file, hasWord(f, 2, "HEADER"), hasWord(f, 2, "CSV")) ? 1 : 0;
        return 1;
    }

    /** tablePrint(/id title): prints the table. */
    public static int tablePrint(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        CellTable t;
        String title;
        if ((t = table(w, cmd, f)) == null || (title = text(w, f, 1)) == null)
            return cmd.reportError(w, "should be: tablePrint(/id title);");
        t.startExport(title);
        return 1;
    }

    /** tableSort(/id column [DESC]): sorts the data rows by a column; the script goes on when done. */
    public static int tableSort(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 3);
        CellTable t;
        long[] v = new long[1];
        if ((t = table(w, cmd, f)) == null || !number(w, f, 1, v))
            return cmd.reportError(w, "should be: tableSort(/id column [DESC]);");
        new SortThread(new ScriptState(cmd, w, null, null, null, v[0], hasWord(f, 2, "DESC") ? 1 : 0, t));
        return -1;
    }

    /** $s=tableGetCell(/id row column): the text of a cell, "" if there is none. */
    public static int tableGetCell(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 3);
        CellTable t;
        long[] r = new long[1];
        long[] c = new long[1];
        if ((t = table(w, cmd, f)) == null || !number(w, f, 1, r) || !number(w, f, 2, c))
            return cmd.reportError(w, "should be: $s=tableGetCell(/id row column);");
        CellGrid row;
        Cell cell;
        String s = "";
        if ((row = t.getRow((int) r[0])) != null && (cell = row.getCell((int) c[0])) != null && cell.text != null)
            s = cell.text;
        setResult(w, cmd, s);
        return 1;
    }

    /** tableSetCell(/id row column text): changes a cell's text (and reports it as an edit). */
    public static int tableSetCell(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 4);
        CellTable t;
        long[] r = new long[1];
        long[] c = new long[1];
        String s;
        if ((t = table(w, cmd, f)) == null || !number(w, f, 1, r) || !number(w, f, 2, c)
                || (s = text(w, f, 3)) == null)
            return cmd.reportError(w, "should be: tableSetCell(/id row column text);");
        CellGrid row;
        Cell cell;
        if ((row = t.getRow((int) r[0])) == null || (cell = row.getCell((int) c[0])) == null)
            return cmd.reportError(w, "tableSetCell: no such cell");
        t.setCellText(cell, s, (int) r[0], (int) c[0]);
        if (t.component != null)
            t.refresh();
        return 1;
    }

    /** $r=tableGetRow(/id): the selected row, -1 if none. */
    public static int tableGetRow(CtrlWindow w, Command cmd) {
        CellTable t;
        if ((t = table(w, cmd, fields(cmd, 1))) == null)
            return cmd.reportError(w, "should be: $r=tableGetRow(/id);");
        w.variables[cmd.resultIndex] = t.selectedRow;
        return 1;
    }

    /** $r=tableGetColumn(/id): the selected column, -1 if none. */
    public static int tableGetColumn(CtrlWindow w, Command cmd) {
        CellTable t;
        if ((t = table(w, cmd, fields(cmd, 1))) == null)
            return cmd.reportError(w, "should be: $r=tableGetColumn(/id);");
        w.variables[cmd.resultIndex] = t.selectedCol;
        return 1;
    }

    /** $r=tableRowCount(/id): the number of rows, header rows included. */
    public static int tableRowCount(CtrlWindow w, Command cmd) {
        CellTable t;
        if ((t = table(w, cmd, fields(cmd, 1))) == null)
            return cmd.reportError(w, "should be: $r=tableRowCount(/id);");
        w.variables[cmd.resultIndex] = t.rows.size();
        return 1;
    }

    /** tableMenu(/id ON|OFF): ON reports every cell edit, even one that keeps the text. */
    public static int tableMenu(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        CellTable t;
        if ((t = table(w, cmd, f)) == null || f.length < 2)
            return cmd.reportError(w, "should be: tableMenu(/id ON|OFF);");
        t.menuEnabled = f[1].equalsIgnoreCase("ON");
        return 1;
    }

    // ---- pictures -----------------------------------------------------------------------------

    /** pictureCreate(/id [background border scroll]): a picture in a button or static control. */
    public static int pictureCreate(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 4);
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v))
            return cmd.reportError(w, "should be: pictureCreate(/id [background border scroll]);");
        if (d.findFrame((int) v[0]) != null)
            return 1;
        MainMvConf.spareP = true;
        PictureView p = new PictureView(w, (int) v[0]);
        if (!MainMvConf.spareP)
            return 0;
        p.background = number(w, f, 1, 0xFFFFFF);
        p.borderColor = number(w, f, 2, 1);
        p.scrollMode = number(w, f, 3, 1);
        p.scrollX = 15;
        p.scrollY = 15;
        if (d.frameControls == null)
            d.frameControls = new Vector(12, 10);
        d.frameControls.add(p);
        return 1;
    }

    private static void addElement(PictureView p, ItemState e) {
        p.elements.add(e);
        if (p.component != null)
            p.component.repaint();
    }

    /** pictureLine(/id x1 y1 x2 y2 [color width style]): style 1 solid, 2 dashed, 3 dotted. */
    public static int pictureLine(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 8);
        PictureView p;
        long[] v = new long[1];
        if ((p = picture(w, cmd, f)) == null || f.length < 5)
            return cmd.reportError(w, "should be: pictureLine(/id x1 y1 x2 y2 [color width style]);");
        ItemState e = new ItemState(p, (byte) 1);
        e.minX = number(w, f, 1, 0);
        e.minY = number(w, f, 2, 0);
        e.maxX = number(w, f, 3, 0);
        e.maxY = number(w, f, 4, 0);
        e.depth = number(w, f, 5, 0);
        e.width = number(w, f, 6, 1);
        e.flags = (byte) number(w, f, 7, 1);
        addElement(p, e);
        w.variables[cmd.resultIndex] = p.elements.size() - 1;
        return 1;
    }

    /**
     * $i=pictureText(/id x y text [color background border style grow tooltip] [BUTTON]): a text
     * box; style 1 bold, 2 small italic, 3 italic; grow enlarges the font; BUTTON draws it as a
     * button. The result is the element index that clicks report.
     */
    public static int pictureText(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 11);
        PictureView p;
        String s;
        if ((p = picture(w, cmd, f)) == null || f.length < 4 || (s = text(w, f, 3)) == null)
            return cmd.reportError(w, "should be: $i=pictureText(/id x y text [color background border style grow tooltip] [BUTTON]);");
        ItemState e = new ItemState(p, (byte) 3);
        e.minX = number(w, f, 1, 0);
        e.minY = number(w, f, 2, 0);
        e.tooltip = s;
        e.depth = number(w, f, 4, 0);
        e.col = number(w, f, 5, 0xFFFFFF);
        e.row = number(w, f, 6, 0);
        e.offsetX = number(w, f, 7, 0);
        e.offsetY = number(w, f, 8, 0);
        if (f.length > 9 && !f[9].equalsIgnoreCase("BUTTON"))
            e.text = text(w, f, 9);
        if (hasWord(f, 4, "BUTTON"))
            e.padding = 99999;
        addElement(p, e);
        w.variables[cmd.resultIndex] = p.elements.size() - 1;
        return 1;
    }

    /** $i=pictureIcon(/id x y image [tooltip] [BUTTON]): an image of the dialog's module ('@': local). */
    public static int pictureIcon(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 6);
        PictureView p;
        String s;
        if ((p = picture(w, cmd, f)) == null || f.length < 4 || (s = text(w, f, 3)) == null || s.length() == 0)
            return cmd.reportError(w, "should be: $i=pictureIcon(/id x y image [tooltip] [BUTTON]);");
        ItemState e = new ItemState(p, (byte) 2);
        e.minX = number(w, f, 1, 0);
        e.minY = number(w, f, 2, 0);
        e.label = s;
        e.icon = DialogFrame.loadImage(w, s, p);
        if (f.length > 4 && !f[4].equalsIgnoreCase("BUTTON"))
            e.text = text(w, f, 4);
        if (hasWord(f, 4, "BUTTON"))
            e.padding = 99999;
        addElement(p, e);
        w.variables[cmd.resultIndex] = p.elements.size() - 1;
        return 1;
    }

    /** pictureImage(/id image): the background image ("" removes it). */
    public static int pictureImage(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        PictureView p;
        String s;
        if ((p = picture(w, cmd, f)) == null || (s = text(w, f, 1)) == null)
            return cmd.reportError(w, "should be: pictureImage(/id image);");
        p.image = s.length() == 0 ? null : DialogFrame.loadImage(w, s, p);
        if (p.component != null)
            p.component.repaint();
        return 1;
    }

    /** pictureClear(/id): removes all lines, texts and icons. */
    public static int pictureClear(CtrlWindow w, Command cmd) {
        PictureView p;
        if ((p = picture(w, cmd, fields(cmd, 1))) == null)
            return cmd.reportError(w, "should be: pictureClear(/id);");
        p.elements.removeAllElements();
        p.hoveredIndex = -1;
        if (p.component != null)
            p.component.repaint();
        return 1;
    }

    /** $i=pictureGetItem(/id): the element last clicked, -1 for none. */
    public static int pictureGetItem(CtrlWindow w, Command cmd) {
        if (picture(w, cmd, fields(cmd, 1)) == null)
            return cmd.reportError(w, "should be: $i=pictureGetItem(/id);");
        w.variables[cmd.resultIndex] = w.pending;
        return 1;
    }

    // ---- trees --------------------------------------------------------------------------------

    /** treeCreate(/id [background]): a tree in place of the control id. */
    public static int treeCreate(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        int index;
        if (d == null || !number(w, f, 0, v) || (index = d.dialog.findControl((int) v[0])) == -1)
            return cmd.reportError(w, "should be: treeCreate(/id [background]);");
        if (d.findItem((int) v[0]) != null)
            return 1;
        TreeView t = new TreeView(w, (int) v[0], number(w, f, 1, 0xFFFFFF));
        if (w.linked == null) {
            // the tree's scroll pane takes the control's place, so the layout sizes it
            d.viewPanel.remove(index);
            d.viewPanel.add(t.scrollPane, index);
            ((Control) d.dialog.controls.get(index)).component = t.scrollPane;
            d.viewPanel.doLayout();
        }
        if (d.listItems == null)
            d.listItems = new Vector(12, 10);
        d.listItems.add(t);
        return 1;
    }

    /**
     * treeSetNode(/id node parent text [image position]): adds node (parent 0: top level) or, if it
     * exists, changes its text and image; position is the place among its siblings (-1 last).
     */
    public static int treeSetNode(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 6);
        TreeView t;
        long[] n = new long[1];
        long[] pa = new long[1];
        String s;
        if ((t = tree(w, cmd, f)) == null || !number(w, f, 1, n) || !number(w, f, 2, pa)
                || (s = text(w, f, 3)) == null)
            return cmd.reportError(w, "should be: treeSetNode(/id node parent text [image position]);");
        String image = f.length > 4 ? text(w, f, 4) : null;
        MvTreeNode node = t.findNode((int) n[0]);
        if (node != null) {
            node.text = s;
            node.setUserObject(s);
            if (image != null && image.length() > 0) {
                node.iconKey = image;
                if (w.linked == null)
                    node.icon = DialogFrame.loadImage(w, image, t);
            }
            if (w.linked == null)
                node.refresh();
            return 1;
        }
        Object parent = t;
        if (pa[0] != 0 && (parent = t.findNode((int) pa[0])) == null)
            return cmd.reportError(w, "treeSetNode: no parent node " + pa[0]);
        new MvTreeNode((int) n[0], t, parent, s, image, number(w, f, 5, -1));
        return 1;
    }

    /** treeSetTooltip(/id node text): the node's tooltip ("" none). */
    public static int treeSetTooltip(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 3);
        TreeView t;
        MvTreeNode node;
        long[] n = new long[1];
        String s;
        if ((t = tree(w, cmd, f)) == null || !number(w, f, 1, n) || (s = text(w, f, 2)) == null
                || (node = t.findNode((int) n[0])) == null)
            return cmd.reportError(w, "should be: treeSetTooltip(/id node text);");
        node.tooltip = s;
        return 1;
    }

    /** treeRemoveNode(/id node): removes the node and its subtree. */
    public static int treeRemoveNode(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        TreeView t;
        MvTreeNode node;
        long[] n = new long[1];
        if ((t = tree(w, cmd, f)) == null || !number(w, f, 1, n) || (node = t.findNode((int) n[0])) == null)
            return cmd.reportError(w, "should be: treeRemoveNode(/id node);");
        node.removeNode();
        if (w.linked == null && node.getParent() != null)
            ((DefaultTreeModel) t.getModel()).removeNodeFromParent(node);
        if (t.selectedId == n[0])
            t.selectedId = -1;
        return 1;
    }

    /** $n=treeGetNode(/id): the node last clicked, -1 for none. */
    public static int treeGetNode(CtrlWindow w, Command cmd) {
        TreeView t;
        if ((t = tree(w, cmd, fields(cmd, 1))) == null)
            return cmd.reportError(w, "should be: $n=treeGetNode(/id);");
        w.variables[cmd.resultIndex] = t.selectedId;
        return 1;
    }

    /** $s=treeGetText(/id node): the node's text. */
    public static int treeGetText(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        TreeView t;
        MvTreeNode node;
        long[] n = new long[1];
        if ((t = tree(w, cmd, f)) == null || !number(w, f, 1, n) || (node = t.findNode((int) n[0])) == null)
            return cmd.reportError(w, "should be: $s=treeGetText(/id node);");
        setResult(w, cmd, node.text);
        return 1;
    }

    // ---- HTML panes ---------------------------------------------------------------------------

    /** htmlCreate(/id): an HTML pane in place of the control id. */
    public static int htmlCreate(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 1);
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v) || d.dialog.findControl((int) v[0]) == -1)
            return cmd.reportError(w, "should be: htmlCreate(/id);");
        if (d.findGroup((int) v[0]) == null)
            new WebPage(d, (int) v[0]);
        return 1;
    }

    /** htmlNavigate(/id url): shows the page ("back": the previous one); the script goes on when done. */
    public static int htmlNavigate(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        WebPage p;
        String url;
        if ((p = page(w, cmd, f)) == null || (url = text(w, f, 1)) == null)
            return cmd.reportError(w, "should be: htmlNavigate(/id url);");
        p.graph = null;
        new PageWriterThread(new ScriptState(cmd, w, url, null, null, 0, 0, p));
        return -1;
    }

    /**
     * htmlGraph(/id type keys data colors): draws a chart with the PHP graph library ("php": keys
     * is the script itself and data its directory); the script goes on when it is shown.
     */
    public static int htmlGraph(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 5);
        WebPage p;
        String type, keys, data, colors;
        if ((p = page(w, cmd, f)) == null || (type = text(w, f, 1)) == null || (keys = text(w, f, 2)) == null
                || (data = text(w, f, 3)) == null)
            return cmd.reportError(w, "should be: htmlGraph(/id type keys data [colors]);");
        if ((colors = text(w, f, 4)) == null)
            colors = "";
        p.createGraph(type, keys, data, colors);
        new PageWriterThread(new ScriptState(cmd, w, null, null, null, 0, 0, p));
        return -1;
    }

    /** $s=htmlGetUrl(/id): the URL shown. */
    public static int htmlGetUrl(CtrlWindow w, Command cmd) {
        WebPage p;
        if ((p = page(w, cmd, fields(cmd, 1))) == null)
            return cmd.reportError(w, "should be: $s=htmlGetUrl(/id);");
        setResult(w, cmd, p.url == null ? "" : p.url);
        return 1;
    }

    // ---- dialog controls ----------------------------------------------------------------------

    /** setControlStyle(/id background foreground): colours of a control as colour table indexes. */
    public static int setControlStyle(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 3);
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v) || f.length < 3)
            return cmd.reportError(w, "should be: setControlStyle(/id background foreground);");
        ControlCommands style = d.findBitmap((int) v[0]);
        if (style == null) {
            style = new ControlCommands((int) v[0], 0, 0);
            if (d.lineControls == null)
                d.lineControls = new Vector(12, 10);
            d.lineControls.add(style);
        }
        style.background = number(w, f, 1, 0);
        style.foreground = number(w, f, 2, 0);
        Component c;
        if (w.linked == null && (c = w.view.findComponent((int) v[0])) != null)
            c.repaint();
        return 1;
    }

    /**
     * setSplitControl(/button H|V A|S /target): the button drags a splitter at control target; H
     * moves it sideways, V up and down; A rescales all other controls, S only those beside it.
     */
    public static int setSplitControl(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 4);
        long[] v = new long[1];
        long[] tg = new long[1];
        DialogFrame d = frameOf(w);
        int index;
        if (d == null || !number(w, f, 0, v) || f.length < 4 || f[1].length() == 0 || f[2].length() == 0
                || !number(w, f, 3, tg) || (index = d.dialog.findControl((int) tg[0])) == -1)
            return cmd.reportError(w, "should be: setSplitControl(/button H|V A|S /target);");
        Control target = (Control) d.dialog.controls.get(index);
        if (w.linked == null && target.component == null)
            target.component = (JComponent) d.viewPanel.getComponent(index);
        SplitControlMouseHandler h = new SplitControlMouseHandler(w, (int) v[0],
                Character.toUpperCase(f[1].charAt(0)), Character.toUpperCase(f[2].charAt(0)), target);
        if (d.imageControls == null)
            d.imageControls = new Vector(12, 10);
        d.imageControls.add(h);
        return 1;
    }

    /** setDragSource(/id): drags may start on the control (the describer's drag level allowing). */
    public static int setDragSource(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 1);
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v))
            return cmd.reportError(w, "should be: setDragSource(/id);");
        if (d.findClickArea((int) v[0]) == null) {
            if (d.clickAreas == null)
                d.clickAreas = new Vector(12, 10);
            d.clickAreas.add(new IndexHolder((int) v[0]));
        }
        return 1;
    }

    /** setHoverTip(/id [text]): the control reports hovering and shows tooltips. */
    public static int setHoverTip(CtrlWindow w, Command cmd) {
        String[] f = fields(cmd, 2);
        long[] v = new long[1];
        DialogFrame d = frameOf(w);
        if (d == null || !number(w, f, 0, v))
            return cmd.reportError(w, "should be: setHoverTip(/id [text]);");
        String s = text(w, f, 1);
        LabelItem item = d.findTooltipArea((int) v[0]);
        if (item == null) {
            if (d.tooltipAreas == null)
                d.tooltipAreas = new Vector(12, 10);
            d.tooltipAreas.add(item = new LabelItem((int) v[0], s));
        } else
            item.label = s;
        Component c;
        if (s != null && w.linked == null && (c = w.view.findComponent((int) v[0])) instanceof JComponent)
            ((JComponent) c).setToolTipText(s.length() == 0 ? null : s);
        return 1;
    }

    /** refreshDisplay: lays the window's controls out again and redraws them. */
    public static int refreshDisplay(CtrlWindow w) {
        DialogFrame d = frameOf(w);
        if (d == null || w.linked != null)
            return 0;
        ViewPanel.layoutAll(d);
        d.repaint();
        return 1;
    }
}
