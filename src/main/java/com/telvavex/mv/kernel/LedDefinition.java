/*
 * Parses one space-separated definition line into an indicator entry, then turns a variable's
 * current value into a color code or state and draws the entry at posX, posY. The constructor
 * fills position, type, value list, variable reference, offset and default or colors, and names,
 * and on any bad field clears MainMvConf.spareP and logs the line. evaluateColor and evaluateState
 * read either a whole variable or one of its bytes and map it through the list, offset and colors,
 * returning -1000 with a message in the StringBuffer on failure. The owner's lastEntry and
 * lineCount are shared across entries: a type 8 entry stored there lends its list and colors to
 * later type 1 entries, so evaluation order matters. The colors or values array also caches image
 * width and height for the image, matrix and repaint code.
 */
package com.telvavex.mv.kernel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import org.apache.log4j.Logger;

import com.telvavex.mv.gui.ButtonImage;
import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.util.AddressUtils;

public class LedDefinition {

    private static final Logger log = Logger.getLogger(LedDefinition.class.getName());
    public int                  posX, posY;
    public int                  index;
    public int                  colorCount;
    public int                  type;
    public int                  listLength;
    /**
     * Page number, variable number and byte index from field five; byte index -1 means the whole
     * value is read as a long. setupFont reads slot 0 as a font size and slot 2 as a color index,
     * and updateMatrix overwrites slots 1 and 2 with column and row counts.
     */
    public int[]                varRef       = new int[3];
    /**
     * Color codes from a list field; for types 4 and 10 a zeroed array whose first two slots hold
     * a cached image width and height.
     */
    public char[]               colors;
    /**
     * List values stored as chars; for type 7 consecutive x,y offsets.
     */
    public char[]               values;
    public int                  offset;
    public int                  defaultValue;
    /**
     * Raw seventh field, a comma-separated list of image names or words.
     */
    public String               listNames;
    private KernelTable         owner        = null;
    /**
     * Minimum field count per type, checked only for static entries; type 0 and types past the end
     * are rejected, so valid types run from 1 to 11. For example type 2 needs seven fields.
     */
    private static byte[]       typeParamCounts =
                                                    new byte[]{
            0, 5, 7, 3, 7, 6, 5, 5, 6, 4, 7, 5
                                                    };

    // Parses one led definition line; on error the line is logged and the entry stays incomplete.
    public LedDefinition(String line, String fileName, int sourceLine,
            byte staticLeds, KernelTable owner) {
        this.owner = owner;

        // Every failure path logs this text, so it is set before each return.
        String errorText = "";
        // Scratch buffer for number tokens, reused by each list field; 30 is the largest list
        // read.
        long[] data = new long[30];
        String[] params = null;
        index = 0;
        posX = 0;
        posY = 0;
        colorCount = 0;
        type = 0;
        listLength = 0;
        offset = 0;
        defaultValue = -1;
        colors = null;
        values = null;
        listNames = null;

        // Fields in order: index, "x,y", type, list, variable, offset/default or colors, colors or
        // names.
        params = AddressUtils.splitFields(' ', line, 7);
        if (params.length < 3) {
            errorText = "not enough parameters";
            MainMvConf.spareP = false;
            log.warn("led error in : " + fileName + " : " + "line " + sourceLine
                    + "\n" + line + "\n" + errorText);
            return;
        }
        // Index must be positive; zero or a negative value ends parsing.
        index = (int) AddressUtils.parseNumberDefault(params[0]);
        if (index <= 0) {
            errorText = "invalid index#";
            MainMvConf.spareP = false;
            log.warn("led error in : " + fileName + " : " + "line " + sourceLine
                    + "\n" + line + "\n" + errorText);
            return;
        }

        // The position needs both x and y.
        if (AddressUtils.parseTokens(',', params[1], data, 2) < 2) {
            MainMvConf.spareP = false;
            log.warn("led error in : " + fileName + " : " + "line " + sourceLine
                    + "\n" + line + "\n" + errorText);
            return;
        }

        posX = (int) data[0];
        posY = (int) data[1];

        type = (int) AddressUtils.parseNumberDefault(params[2]);

        // Type range and field count are enforced only for static entries; other entries accept
        // any type number.
        if (staticLeds > 0) {
            if (type == 0 || type >= LedDefinition.typeParamCounts.length) {
                errorText = "invalid type";
                MainMvConf.spareP = false;
                log.warn("led error in : " + fileName + " : " + "line "
                        + sourceLine + "\n" + line + "\n" + errorText);
                return;
            }

            if (params.length < LedDefinition.typeParamCounts[type]) {
                errorText = "not enough parameters";
                MainMvConf.spareP = false;
                log.warn("led error in : " + fileName + " : " + "line "
                        + sourceLine + "\n" + line + "\n" + errorText);
                return;
            }
        }

        // Three fields make a complete entry that keeps the defaults set above.
        if (params.length == 3) {
            return;
        }

        int listRead = 1;
        // A leading '-' leaves the list empty.
        if (params[3].charAt(0) != '-') {
            String listValues;
            // Quoted form: each character becomes one value and the closing quote is optional, so
            // "\"ab\"" gives listLength 2.
            if (params[3].charAt(0) == '"') {
                int i = params[3].indexOf('"', 1);
                if (i != -1) {
                    listValues = params[3].substring(1, i);
                } else {
                    listValues = params[3].substring(1);
                }
                listLength = listValues.length();
                values = new char[listLength];

                for (i = 0; i < listLength; i++) {
                    values[i] = listValues.charAt(i);
                }
            } else {

                // Comma form: up to 30 numbers, and an empty result is an error.
                if ((listLength = AddressUtils.parseTokens(',', params[3]
                        .substring(0), data, 30)) == 0) {
                    errorText = "invalid list";
                    MainMvConf.spareP = false;
                    log.warn("led error in : " + fileName + " : " + "line "
                            + sourceLine + "\n" + line + "\n" + errorText);
                    return;
                }
                if (type == 7) {
                    // the list holds x,y pairs
                    values = new char[listLength];
                    for (int i = 0; i < listLength; i++) {
                        values[i] = (char) data[i];
                    }
                    // Type 7 stores x,y pairs, so "5,0,0,5" keeps four values but listLength
                    // becomes 2, the number of segments drawLines draws.
                    listLength /= 2;
                } else {
                    values = new char[listLength];
                    for (int i = 0; i < listLength; i++) {
                        values[i] = (char) data[i];
                    }
                }
            }
        }

        // Type 9 needs at least two list values.
        if (type == 9 && listLength < 2) {
            errorText = "inavlid hot-spot area";
            MainMvConf.spareP = false;
            log.warn("led error in : " + fileName + " : " + "line " + sourceLine
                    + "\n" + line + "\n" + errorText);
            return;
        }
        if (params.length == 4) {
            return;
        }

        // Type 0 has no variable; other types start with page 0, variable 0 and byte -1 before
        // field five is read.
        if (type != 0) {
            int tokenCount;
            varRef[0] = varRef[1] = 0;
            varRef[2] = -1;
            if (params[4].charAt(0) != '-') {

                // Up to three '.'-separated numbers; "3.12" gives page 3, variable 12 and keeps
                // byte index -1, while "3.12.4" selects byte 4.
                if ((tokenCount = AddressUtils.parseTokens('.', params[4],
                        data, 3)) == 0) {
                    errorText = "invalid var";
                    MainMvConf.spareP = false;
                    log.warn("led error in : " + fileName + " : " + "line "
                            + sourceLine + "\n" + line + "\n" + errorText);
                    return;
                }
                for (int i = 0; i < tokenCount; i++) {
                    varRef[i] = (int) data[i];
                }
            }

        }

        if (params.length == 5) {
            return;
        }

        // Static entries read "offset,default" here; counter carries the read position so the
        // default after the comma can be found. With "-,3" the dash is skipped, offset stays 0 and
        // defaultValue becomes 3.
        if (staticLeds != 0) {
            int counter[] = new int[1];
            if (params[5].charAt(0) != '-') {
                offset = (int) AddressUtils.parseNumberAt(params[5], counter, 0);
            } else {
                counter[0]++;
            }
            if (counter[0] < params[5].length()
                    && params[5].charAt(counter[0]) == ',') {
                defaultValue = (int) AddressUtils.parseNumberAt(params[5], null,
                        counter[0] + 1);
            }
        } else {
            // Non-static entries read up to ten colors here instead.
            if (params[5].charAt(0) != '-') {
                if ((colorCount = AddressUtils.parseTokens(',', params[5],
                        data, 10)) == 0) {
                    errorText = "invalid colors";
                    MainMvConf.spareP = false;
                    log.warn("led error in : " + fileName + " : " + "line "
                            + sourceLine + "\n" + line + "\n" + errorText);
                    return;
                }
                colors = new char[colorCount];
                for (int i = 0; i < colorCount; i++) {
                    colors[i] = (char) data[i];
                }
            }
        }

        // single pass: the seventh field is either a color list or a list of names
        while (listRead != 0) {
            listRead = 0;
            if (true) {
                // Without a seventh field the continue ends the loop, since listRead is already 0,
                // and parsing goes on to the type checks below.
                if (params.length != 7) {
                    continue;
                }
                // Type 8, and static type 1 entries that have a list, read the seventh field as
                // colors; all other types keep it as names.
                if (type == 8 || (type == 1 && staticLeds > 0 && listLength != 0)) {
                    if (params[6].charAt(0) != '-') {
                        if ((colorCount = AddressUtils.parseTokens(',',
                                params[6], data, 10)) == 0) {
                            errorText = "invalid colors";
                            MainMvConf.spareP = false;
                            log.warn("led error in : " + fileName + " : "
                                    + "line " + sourceLine + "\n" + line + "\n"
                                    + errorText);
                            return;
                        }
                        colors = new char[colorCount];
                        for (int i = 0; i < colorCount; i++) {
                            colors[i] = (char) data[i];
                        }

                        // Colors must match the list one to one, unless there is no list; a
                        // mismatch falls through to the error log below the if.
                        if (listLength == 0 || colorCount == listLength) {
                            return;
                        }
                        errorText = "number of colors must be equel to number"
                                + " of values in list";
                    } else {
                        return;
                    }
                } else {
                    // The continue leaves the loop with the names kept and no error.
                    listNames = params[6];
                    continue;
                }
            }
            MainMvConf.spareP = false;
            log.warn("led error in : " + fileName + " : " + "line " + sourceLine
                    + "\n" + line + "\n" + errorText);
            return;
        }

        // These types need names; colorCount is then the number of names rather than the count of
        // any color list read earlier.
        if (type == 4 || type == 10 || type == 2 || type == 11) {
            if (params.length < 7) {
                errorText = "led type must have a list of names/words";
                MainMvConf.spareP = false;
                log.warn("led error in : " + fileName + " : " + "line " + sourceLine
                        + "\n" + line + "\n" + errorText);
                return;
            }
            colorCount = AddressUtils.countFields(listNames, ',');
        }
        if (type == 4 || type == 10) {
            int ncol = colorCount;

            if (ncol < 8) {
                ncol = 8;
            }

            // At least eight zeroed slots, so slots 0 and 1 exist for the image size cache even
            // with fewer names.
            colors = new char[ncol];
            for (int i = 0; i < ncol; i++) {
                colors[i] = 0;
            }

            // A matrix needs at least two list values.
            if (type == 10 && listLength < 2) {
                errorText = "MATRIX must have a list of 2 numbers : max1,max2";
                MainMvConf.spareP = false;
                log.warn("led error in : " + fileName + " : " + "line " + sourceLine
                        + "\n" + line + "\n" + errorText);
                return;
            }
        }
    }

    /**
     * Paints a colored shape whose color comes from the color table entry at index; a missing
     * entry or color paints nothing. Shape and size come from context.charBuffer: slot 0 selects a
     * small fixed circle, an ellipse, or a rectangle, and every shape gets a gray outline.
     */
    public final void paintShape(Graphics g, int index, CtrlWindow context) {
        ColorEntry entry;
        Color color;
        char[] status = context.charBuffer;
        if ((entry = MainMvConf.spareWindow.colorAt(index)) == null
                || (color = entry.getColor()) == null) {
            return;
        }

        g.setColor(color);
        if (status[0] == 0) {

            // Fixed 5 by 5 circle placed up and left of the position.
            g.fillOval(posX - 4, posY - 4, 5, 5);

            g.setColor(Color.gray);
            g.drawOval(posX - 4, posY - 4, 5, 5);

        } else if (status[0] == 1) {

            // Slots 1 to 4 are the left, top, right and bottom extents around the position;
            // {1,3,2,3,2} gives an oval at posX-3, posY-2, size 6 by 4.
            g.fillOval(posX - status[1], posY - status[2], status[1]
                    + status[3], status[2] + status[4]);

            g.setColor(Color.gray);
            g.drawOval(posX - status[1], posY - status[2], status[1]
                    + status[3], status[2] + status[4]);

        } else {

            // Rectangle with its top-left at the position, width slot 1 and height slot 2.
            g.fillRect(posX, posY, status[1], status[2]);


            g.setColor(Color.gray);
            g.drawRect(posX, posY, status[1], status[2]);

        }
    }

    /**
     * Draws text with the current font and color; the baseline is posY plus the font size minus 2,
     * so the text hangs just below posY. Null or empty text draws nothing.
     */
    public final void drawLabel(Graphics g, String s) {

        if (s == null || s.equals("")) {
            return;
        }
        g.drawString(s, posX, posY + FontSettings.getInstance().fontSize - 2);
    }

    /**
     * Same placement as drawLabel, in the small font and white.
     */
    public final void drawHighlightLabel(Graphics g, String s) {

        if (s == null || s.equals("")) {
            return;
        }
        g.setFont(FontSettings.getInstance().smallFont);
        g.setColor(Color.white);
        g.drawString(s, posX, posY + FontSettings.getInstance().fontSize - 2);
    }

    /**
     * Same placement as drawLabel, in the small font with the current color.
     */
    public final void drawPlainLabel(Graphics g, String s) {

        if (s == null || s.equals("")) {
            return;
        }
        g.setFont(FontSettings.getInstance().smallFont);
        g.drawString(s, posX, posY + FontSettings.getInstance().fontSize - 2);
    }

    /**
     * Returns the color code for the current value, or -1000 with a reason in sb. sb is cleared
     * first, so an empty sb after -1000 means no message was produced.
     */
    public final int evaluateColor(VariablePage varPage, StringBuffer sb) {
        int val = 0;
        Variable var;

        sb.setLength(0);
        // Type 0 always shows its first color and needs no variable.
        if (this.type == 0) {
            return colors[val];
        }

        if ((var = varPage.getVariable(varRef[0], varRef[1])) == null) {
            sb.append("\ninvalid var (" + varRef[0] + "." + varRef[1] + ")");
            return (-1000);
        }

        // Byte index -1 takes the whole value, otherwise the one byte at that index.
        if (varRef[2] == -1) {
            val = (int) var.data.getLong();
        } else {
            short len;

            if (varRef[2] >= (len = var.data.getLength())) {
                // The message is produced only when the low four bits of simFlags are set.
                if ((MainMvConf.simFlags & 0xf) != 0) {
                    sb.append("not enough bytes in reply var (" + len + ")");
                } else {
                    sb.setLength(0);
                }
                return (-1000);
            }
            val = var.data.charAt(varRef[2]);
        }
        // Type 4 returns the raw value for the caller to interpret.
        if (this.type == 4) {
            return val;
        }
        // A single list value is a base: value minus base indexes colors. With base 5 and three
        // colors, 7 gives colors[2] and 8 is too big.
        if (listLength == 1) {
            int value = values[0];
            // Type 2 is two-state: the base gives colors[0] and any other value becomes base+1, so
            // it gives colors[1].
            if (this.type == 2) {
                if (val != value) {
                    val = value + 1;
                }
            } else if (val < value) {
                sb.append("value is too small (" + val + ")");
                return (-1000);
            }
            int pos;
            if ((pos = val - value) >= colorCount) {
                sb.append("value is too big (" + val + ")");
                return (-1000);
            }
            return colors[pos];
        }
        // Otherwise the value's position in the list picks the color. An unmatched value stops at
        // listLength, so a color list one longer than the value list gives unmatched values its
        // last color.
        int i = 0;
        while (i < listLength) {
            if (val == values[i]) {
                break;
            }
            ++i;
        }
        if (i < colorCount) {
            return colors[i];
        }
        sb.append("value is not in list (" + val + ")");
        return (-1000);
    }

    /**
     * Returns a state or color for the current value, -1000 when the value cannot be read, or
     * defaultValue when it is out of range.
     */
    public final int evaluateState(VariablePage varPage, StringBuffer sb, CtrlWindow context) {
        int val;
        Variable var;

        // These types carry no state and always give 0.
        if (this.type == 5 || this.type == 6 || this.type == 3
                || this.type == 9) {
            return 0;
        }

        // Type 8 makes itself the owner's current group head for the type 1 entries that follow,
        // and resets the group counter.
        if (this.type == 8) {
            owner.lastEntry = this;
            owner.lineCount = 0;
            return 0;
        }

        // Without a variable, the group head's default wins over this entry's own default.
        if (varRef[0] == 0) {
            if (owner.lastEntry != null) {
                return owner.lastEntry.defaultValue;
            }
            return defaultValue;
        }

        if ((var = varPage.getVariable(varRef[0], varRef[1])) == null) {
            sb.append("\ninvalid var (" + varRef[0] + "." + varRef[1] + ")");
            val = -1;
        } else if (varRef[2] == -1) {
            val = (int) var.data.getLong();
        } else {
            short len;

            if (varRef[2] >= (len = var.data.getLength())) {
                // With spareZ set, the message names the table, index, window description and
                // device; context and owner may be missing, and the auxiliary window adds no
                // description or device.
                if (MainMvConf.spareZ) {
                    String description = "";
                    String deviceName = "";
                    String ledsName = "";
                    if (context != null && context != MainMvConf.auxWindow) {
                        if (context.description != null
                                && context.description.getLabel() != null) {
                            description = context.description.getLabel();
                        }
                        if (context.context != null
                                && context.context.deviceName != null) {
                            deviceName = context.context.deviceName;
                        }
                    }
                    if (owner != null && owner.sourceName != null) {
                        ledsName = owner.sourceName;
                    }
                    sb.append("leds=" + ledsName + ":ind=" + index + ":dsc="
                            + description + ":dev=" + deviceName
                            + ":not enough bytes in reply var, len=" + len
                            + " <= " + varRef[2]);
                } else {
                    sb.setLength(0);
                }
                val = -1;
            } else {
                val = var.data.charAt(varRef[2]);
            }
        }

        // Both failures above map to -1000; a value read as -1 takes the same path.
        if (val == -1) {
            return -1000;
        }

        LedDefinition currentLed = this;

        // a preceding type 8 entry supplies list and colors for following type 1 entries
        if (owner.lastEntry != null && this.type == 1) {
            // The first type 1 entry after a type 8 head starts the group. currentLed then
            // supplies list, offset, colors and default.
            if (owner.lineCount == 0) {
                owner.lineCount = this.type;
            } else if (owner.lineCount != this.type) {
                owner.lastEntry = null;
            }
            if ((currentLed = owner.lastEntry) == null) {
                currentLed = this;
            }
        }

        // Without a list, and always for type 7, the offset is subtracted; type 7 returns the
        // shifted value as is.
        if (currentLed.listLength == 0 || this.type == 7) {
            val -= currentLed.offset;
            if (this.type == 7) {
                return val;
            }
        }
        // Direct mapping: with offset 1 and colors 2,3,4, a value of 2 becomes 1 and returns
        // colors[1]=3, while 5 becomes 4, exceeds colorCount 3 and returns the default. Only type
        // 1 translates through colors; other types return the number.
        if (currentLed.listLength == 0 || this.type == 4) {
            if (val > currentLed.colorCount) {
                return currentLed.defaultValue;
            }
            if (this.type != 1 || currentLed.colors == null
                    || val < 0 || val >= currentLed.colors.length) {
                return val;
            }
            return currentLed.colors[val];
        }
        // List mapping: the matching position is the result, or the color at it for type 1. An
        // unmatched value gives listLength, and only a position past colorCount falls back to the
        // default.
        int i = 0;
        while (i < currentLed.listLength) {
            if (val == currentLed.values[i]) {
                break;
            }
            ++i;
        }
        if (i > currentLed.colorCount) {
            return currentLed.defaultValue;
        }
        if (this.type != 1 || currentLed.colors == null
                || i >= currentLed.colors.length) {
            return i;
        }
        return currentLed.colors[i];
    }

    /**
     * Draws the named image, or listNames when s is null, at the current position. A missing image
     * is loaded through the window's model and dialog module; if that fails an alarm is raised
     * when spareZ is set, and nothing is drawn.
     */
    public final void drawLedImage(Graphics g, String s, ResourceModule resourceLogger,
            CtrlWindow parent, ButtonImage app) {
        Image image;
        String listName = s != null ? s : listNames;

        if ((image = resourceLogger.getImage2(listName, app)) == null
                && parent != null && parent.context != null
                && parent.context.model != null) {
            DialogFrame window;
            // One-element holder for the dialog module, or null when the frame has none.
            ResourceModule[] libraryManager = new ResourceModule[1];

            if ((window = (DialogFrame) parent.frame) != null
                    && window.dialog != null && window.dialog.module != null) {
                libraryManager[0] = window.dialog.module;
            } else {
                libraryManager[0] = null;
            }

            if ((image = ButtonImage.loadImage(listName,
                    parent.context.model, libraryManager, app)) == null) {
                if (MainMvConf.spareZ) {
                    AlarmManager.raiseSimpleAlarm(null, 0, "Device="
                            + parent.context.model.name + ",No Led BMP="
                            + listName, 1, 1);
                }
                return;
            }
        }

        if (image == null) {
            return;
        }

        // On first draw, image width and height are stored in colors[0..1], or values[0..1] when
        // there are no colors. A slot counts as unset when it reads 0 or negative as a signed
        // short, and drawMatrix and repaint read these sizes later.
        if (colors == null) {
            if (values != null && (short) values[0] <= 0) {
                values[0] = (char) image.getWidth(app);
                values[1] = (char) image.getHeight(app);
            }
        } else {
            if ((short) colors[0] <= 0) {
                colors[0] = (char) image.getWidth(app);
                colors[1] = (char) image.getHeight(app);
            }
        }
        g.drawImage(image, posX, posY, app);
    }

    /**
     * Prepares text drawing from varRef, which here holds text settings rather than a variable
     * reference.
     */
    public final void setupFont(Graphics g) {
        int index;
        ColorEntry entry;

        // Slot 2 is a color table index; -1 keeps the current color.
        if ((index = varRef[2]) != -1
                && (entry = MainMvConf.spareWindow.colorAt(index)) != null) {
            g.setColor(entry.getColor());
        }

        Font font;
        // Slot 0 is the font size; when javaVersionCopy is below 1040 a different face is used,
        // one point smaller.
        if (MainMvConf.javaVersionCopy >= 1040) {

            font = new Font("Lucida Sans", Font.PLAIN, varRef[0]);

        } else {

            font = new Font("Dialog", Font.PLAIN, varRef[0] - 1);
        }
        g.setFont(font);
    }

    public static void init() {
    }

    /**
     * Draws a connected line from the position through relative x,y offsets, one segment per pair;
     * at (10,10) with values 5,0,0,5 it draws (10,10)-(15,10)-(15,15).
     */
    public final void drawLines(Graphics g) {
        int i = 0, x1 = posX, y1 = posY;

        for (int k = 0; k < listLength; k++) {
            int x2 = x1 + values[i++];
            int y2 = y1 + values[i++];
            g.drawLine(x1, y1, x2, y2);
            x1 = x2;
            y1 = y2;
        }
    }

    /**
     * Asks for the entry to be redrawn. A linked window delegates to its view; otherwise the
     * matching control drops its buffer and repaints the area given by the cached size in
     * colors[0..1].
     */
    public final void repaint(CtrlWindow parent, int index) {
        ButtonImage button;
        char[] buf = this.colors;

        if (parent != null && parent.linked != null) {
            parent.view.showTheLed(index, this);
            return;
        }
        // Nothing is repainted when the size cache is absent.
        if ((button = ((DialogFrame) parent.frame).findControl(index)) != null) {
            if (buf != null) {
                button.buffer = null;
                button.component.repaint(this.posX, this.posY, buf[0], buf[1]);
            }
        }
    }

    /**
     * Copies every variable of the page named by varRef[0] into buf, row by row starting at
     * offset. Returns 1 if any byte changed, 0 if none did, and -1 if the page is missing.
     */
    public final int updateMatrix(VariablePage varPage, char[] buf, int offset, StringBuffer sb) {
        int i, ret;
        Variable var;
        int index, changed;
        VariableTable pa;

        changed = 0;
        if ((pa = varPage.getPage(this.varRef[0])) == null) {
            sb.append("\ninvalid varBind (" + this.varRef[0] + ")");
            return -1;
        }
        // Rows are the page's variable count; the columns stored in varRef[1] come from each
        // variable's length.
        this.varRef[2] = pa.size();
        for (i = 0; i < this.varRef[2];) {
            if ((var = pa.getVariable(i)) != null) {
                this.varRef[1] = var.data.getLength();
                // Row i starts at offset plus i times the column count; with 4 columns, row 2
                // starts at offset+8.
                for (index = offset + i * this.varRef[1], ret = 0; ret < this
                        .varRef[1]; ++ret) {
                    char data;

                    if ((data = var.data.charAt(ret)) != buf[index]) {
                        buf[index] = data;
                        changed = 1;
                    }
                    ++index;
                }
            }
            ++i;
        }
        return changed;
    }

    /**
     * Draws a grid of images, one per cell of buf as filled by updateMatrix, using varRef[2] rows
     * and varRef[1] columns. Each cell value minus offset picks an image from listNames, and
     * values outside the names are skipped.
     */
    public final void drawMatrix(Graphics g, char[] buf, ResourceModule resourceLogger,
            CtrlWindow parent, ButtonImage app) {
        int index;
        char[] buf2;
        String[] files = null;
        int count;
        int base_x = this.posX, base_y = this.posY;
        int row, col;

        buf2 = this.colors;
        // At most twenty image names.
        files = AddressUtils.splitFields(',', listNames, 20);
        count = files.length;
        // The cell size comes from the colors cache; when unset it is taken from list values 3 and
        // 4 if present.
        if ((short) buf2[0] <= 0) {
            if (this.listLength > 3) {
                buf2[0] = this.values[2];
                buf2[1] = this.values[3];
            } else {
                // Otherwise the first image is drawn once at 1000,1000 so that drawLedImage stores
                // its size in colors[0..1].
                this.posX = 1000;
                this.posY = 1000;
                drawLedImage(g, files[0], resourceLogger, parent, app);
            }
        }
        for (row = 0; row < this.varRef[2]; ++row) {
            for (col = 0; col < this.varRef[1]; ++col) {
                if ((index = (int) buf[col + row * this.varRef[1]]
                        - this.offset) >= count) {
                    continue;
                }
                if (index < 0) {
                    continue;
                }
                // drawLedImage draws at posX, posY, so the position is moved to each cell; with
                // cells 16 wide, column 3 sits 48 right of the base.
                this.posX = base_x + col * buf2[0];
                this.posY = base_y + row * buf2[1];
                // List values 5 and 6 pull odd columns left and odd rows up; with width 16 and
                // value 5 set to 8, column 1 lands at x 8.
                if (this.listLength > 4) {
                    if ((col & 1) != 0) {
                        this.posX -= this.values[4];
                    }
                }
                if (this.listLength > 5) {
                    if ((row & 1) != 0) {
                        this.posY -= this.values[5];
                    }
                }
                drawLedImage(g, files[index], resourceLogger, parent, app);
            }
        }
        // The base position is restored for later drawing and repaint.
        this.posX = base_x;
        this.posY = base_y;
    }

}
