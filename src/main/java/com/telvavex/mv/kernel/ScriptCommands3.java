package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.kernel.alarm.AlarmInstance;
import com.telvavex.mv.kernel.alarm.AlarmStore;
import com.telvavex.mv.kernel.snmp.TrapSender;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.util.NumRange;
import com.telvavex.mv.session.WebClient;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.logging.ServerManager;
import com.telvavex.mv.logging.TrapLogReader;
import com.telvavex.mv.kernel.alarm.AlarmRule;
import com.telvavex.mv.kernel.mib.MibFile;
import com.telvavex.mv.kernel.mib.MibObject;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.logging.EmailSender;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;
import com.telvavex.mv.logging.UdpServerManager;
import java.io.BufferedReader;
import java.io.FileInputStream;
import com.telvavex.mv.gui.ConnectionOpener;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.SqlType;
import com.telvavex.mv.gui.StatementCloser;
import com.telvavex.mv.gui.StatementOpener;
import com.telvavex.mv.logging.UdpListener;
import com.text.format.Formatter;
import com.telvavex.mv.logging.TL1Session;
import java.io.FileOutputStream;
import com.telvavex.mv.gui.ExtensionFileFilter;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import com.telvavex.util.Operand;
import java.math.BigDecimal;
import java.math.BigInteger;
import javax.swing.JOptionPane;

public class ScriptCommands3
{
    private static final String ALARM_LEVELS = "OPEN,LOAD,POLL,MONI,CLICK";

    public CardSpec config = null;
    Describer bitmapCache = null;
    KernelTable config2 = null;

    
    public ScriptCommands3 (CardSpec data, String hostName, DeviceDesc desc)
    {
        this.config = data;
        String mapName = this.config.baseName;
        if (this.config.nameOne != null)
            this.bitmapCache = desc.getDataFor(this.config.nameOne, hostName);
        if (this.config.nameThree != null)
        {
            this.config2 = desc.getCache(this.config.nameThree, true);
            if (this.config2 == null)
            {
                EntryRegistry.log.warn("cannot find leds file " +
                                 FileUtil.resolvePath(this.config.nameThree, "led"));
            }
        }
    }

    static long getGlobalNumber (CtrlWindow win, int varId, int forIndex)
    {
        DeviceDesc desc = null;
        Device2 dobj = win.context;
        long result = 0L;

        com.telvavex.mv.gui.MapPage aFrame = null;
        if (win.linked != null)
            aFrame = win.linked.map;
        else
            aFrame = MainMvConf.findMap(MainMvConf.getDefaultMap());
        
        if (dobj != null)
            desc = dobj.model;
        
        switch (varId)
        {
            case 1: // host count
            {
                result = MainMvConf.context.config.lines.size();
                break;
            }
            case 2: // map count
            {
                // The map count comes from the frame only when a frame exists and the product is
                // unlicensed. In every other case it comes from the device table.
                if (aFrame != null && !MainMvConf.licensed)
                    result = MainMvConf.mapList.size();
                else
                    result = MainMvConf.context.devices.count();
                
                break;
            }
            case 3: // total indexes for the current host
            {
                if (desc != null)
                    result = desc.indexCount;
                break;
            }
            case 4: // status total for the current host
            {
                if (desc != null)
                    result = 0;
                break;
            }
            case 5: // param total for the current host
            {
                if (desc != null)
                    result = 0;
                break;
            }
            case 6:
            {
                result = dobj != null ? dobj.hitCount : 0;
                break;
            }
            case 7:
            {
                Alarm anEntry;
                if ((anEntry = win.getPageAt(forIndex)) != null)
                    result = anEntry.index;
                break;
            }
            case 8:
            {
                Alarm anEntry;
                if ((anEntry = win.getPageAt(forIndex)) != null)
                    result = anEntry.descriptor.config.slotLevel;
                break;
            }
            case 9:
            {
                result = win.count;
                break;
            }
            case 10:
            {
                if (UserAuthManager.resolveUser(win) != null)
                    result = UserAuthManager.resolveUser(win).level;
                break;
            }
            case 11: // level of the logged in user
            {
                result = UserAuthManager.getUserLevel(win);
                break;
            }
            case 12:
            {
                result = MainMvConf.spareS;
                break;
            }
            case 13: // total ports for the current host
            {
                if (desc != null)
                    result = desc.channels;
                break;
            }
            case 14:
            {
                // 1 only when there is a device and it has equipment attached. Otherwise 0.
                result = dobj != null ? dobj.cardIndices != null ? 1 : 0 : 0;
                break;
            }
            case 15: // index of the entry at the cursor
            {
                LedDefinition anEntry;
                if ((anEntry = KernelTable.findEntryAtCursor(win))
                    != null)
                {
                    result = anEntry.index;
                }
                else
                    result = -1;

                break;
            }
            case 16:
            {
                result = win.retries;
                break;
            }
            case 17:
            {
                result = win.lastStatus;
                break;
            }
            case 18:
            {
                result = win.blockVars.size();
                break;
            }
            case 19: // position of the host in the host table
            {
                result = MainMvConf.context.devices.indexOf(dobj);
                break;
            }
            case 20:
            {
                result = win.flags;
                break;
            }
            case 21:
            {
                Device2 target = win.context;
                if (dobj != null) {
                    if (dobj.parent != null) {
                        // Uses the parent device when there is one, so a child reads the parent's
                        // SNMP table.
                        target = dobj.parent;
                    }
                }
                if (target != null && target.session != null)
                    result =
                        target.session.findInterface(0, 0, true);
                else result = 0;
                break;
            }
            case 22:
            {
                result = win.descSize;
                // A stored descSize of 0 means unset. Only then is the device port used, and only
                // when the user state is 0. This path needs win.userInfo to be non-null.
                if (result == 0) {
                    if (UserAuthManager.resolveUser(win).slot == 0) {
                        if (dobj != null && dobj.session != null) {
                            result = dobj.getPort();
                        }
                    }
                }
                break;
            }
            case 23:
            {
                if (dobj != null && dobj.session != null) {
                    result = dobj.getPort();
                }
                else result = 0;
                break;
            }
            case 24:
            {
                if (dobj != null && dobj.session != null) {
                    result = dobj.session.interfaceCount;
                }
                else result = 0;
                break;
            }
            case 25: // own IP address packed into a number
            {
                StringBuffer buf = new StringBuffer();
                AddressUtils.parseAddress(buf, MainMvConf.nmsAddress);
                result = 0;
                // Weights for packing four address bytes, most significant first: 256^3, 256^2,
                // 256, 1. For example, bytes 10, 0, 0, 1 give 10*16777216 + 0 + 0 + 1 = 167772161.
                long divider = 1L * 256 * 256 * 256;
                for (int i = 0; i < 4; i++) {
                    // Each char of buf holds one address byte. The sum is kept in a long, so a
                    // first byte above 127 gives a positive value rather than a negative int.
                    result += buf.charAt(i) * divider;
                    // Stops once the last byte has been added, so divider never reaches 0.
                    if (divider == 1) break;
                    divider /= 256;
                }
                break;
            }
            case 26: // current time in seconds since 1970 GMT
            {
                // Milliseconds since the epoch, cut down to whole seconds by integer division.
                result = System.currentTimeMillis();
                result /= 1000;
                break;
            }
            case 27:
            {
                if (dobj != null)
                    result = dobj.getRate();
                else result = 0;
                break;
            }
            case 28:
            {
                if (dobj != null)
                    result = dobj.getCardType();
                else result = 3;
                break;
            }
            case 29:
            {
                result = MainMvConf.runMode.ordinal();
                break;
            }
            case 30:
            {
                result = win.linked != null ? 1 : 0;
                break;
            }
            case 31:
            {
                result = 1;
                break;
            }
            case 32:
            {
                result = MainMvConf.licensed ? 1 : 0;
                break;
            }
            case 33:
            {
                result = win.pending;
                break;
            }
            case 34:
            {
            	result = win.scrollPos;
                break;
            }
            case 35:
            {
                result = win.startRow;
                break;
            }
            case 36:
            {
                result = 1;
                break;
            }
            case 37:
            {
                result = win.lastAccess;
                break;
            }
            case 38:
            {
                result = MainMvConf.spareZ ? 1 : 0;
                break;
            }
            case 39:
            {
                result = dobj != null ? dobj.tally : 0;
                break;
            }
            case 40:
            {
                result = MainMvConf.embedded ? 1 : 0;
                break;
            }
            case 41:
            {
                result = dobj != null ? dobj.lastAlarm : 0;
                break;
            }
            case 42:
            {
            	result = win.inheritLevel;
                break;
            }
            case 43:
            {
            	if (dobj != null && dobj.parent != null)
            		result = 1;
            	else result = 0;
                break;
            }
            case 44:
            {
            	if (win.dialogModel != null)
            		result = 1;
            	else result = 0;
                break;
            }
            case 45:
            {
                result = MainMvConf.sqlMode.ordinal();
                break;
            }
            case 46:
            {
            	if (dobj != null)
            	{
            		if (dobj.cloneSource == null)
                        result = -1;
            		else
            			result = MainMvConf.context.devices.indexOf(dobj.cloneSource);
            	}
            	else result = -1;
                break;
            }
            case 47:
            {
                result = 0;
                break;
            }
            case 48:
            {
                result = MainMvConf.serverMode ? 1 : 0;
                break;
            }
            case 49: // current time in seconds, shifted by the local zone and DST offsets
            {
                Calendar c = Calendar.getInstance();
                // Subtracts the zone and daylight offsets from the current instant. In a zone one
                // hour ahead with DST active, this moves the value back two hours.
                c.add(Calendar.MILLISECOND,
                      -c.get(Calendar.DST_OFFSET) -
                      c.get(Calendar.ZONE_OFFSET));
                result = c.getTimeInMillis() / 1000;
                break;
            }
            case 50:
            {
                result = MainMvConf.webMode ? 1 : 0;
                break;
            }
            default:
            {
                String errorMsg =
                    "undefined global number : " + varId + "\n";

                MainMvConf.context.handler.reportError(win, errorMsg);

                // An unknown id is logged, and 0 is returned in place of a value.
                return 0L;
            }
        }
        // Returns a long so that values such as the packed address and the seconds count are not
        // truncated.
        return result;
    }

    /**
     * Writes one numbered global value. Returns false only for ids that cannot be set. A matching
     * id whose target is missing is silently ignored.
     */
    static boolean setGlobalNumber (CtrlWindow win, int varId, int value)
    {
        Device2 dobj = win.context;

        switch (varId)
        {
            case 6:
            {
                if (dobj != null)
                {
                    dobj.hitCount = value;
                }
                break;
            }
            case 9:
            {
                win.count = value;
                break;
            }
            case 10:
            {
                if (UserAuthManager.resolveUser(win) != null)
                    UserAuthManager.resolveUser(win).level = value;
                break;
            }
            case 11:
            {
                UserAuthManager.setUserLevel(win, value);
                break;
            }
            case 12:
            {
            	MainMvConf.spareS = value;
            	break;
            }
            case 20:
            {
                win.flags = value;
                break;
            }
            case 21:
            {
                Device2 target = win.context;
                if (dobj != null) {
                    if (dobj.parent != null) {
                        target = dobj.parent;
                    }
                }
                // Only acts when the table has at least one entry.
                if (target != null && target.session != null && target.session.interfaceCount != 0) {
                    // A positive value is a 1-based entry number: 1 selects entries[0]. The value
                    // is not checked against entryCount.
                    if (value > 0) {
                        target.session.interfaces[value - 1].offset = 0;
                    } else {
                        // Zero or a negative value sets state 1 on every entry up to entryCount.
                        int position = 0;
                        while (position < target.session.interfaceCount) {
                            target.session.interfaces[position].offset = 1;
                            position++;
                        }
                    }
                }
                break;
            }
            case 22:
            {
                win.descSize = value;
                break;
            }
            case 23:
            {
                if (dobj != null && dobj.session != null) {
                    // findEntry returns a 1-based position, or 0 or less when nothing is found. In
                    // that case the first entry is written, if there is one.
                    int sipIndex = dobj.session.findInterface(0, 0, true);
                    if (sipIndex > 0) {
                        // Ports are stored as short, so values above 32767 wrap around.
                        dobj.session.interfaces[sipIndex - 1].port = (short) value;
                    } else {
                        if (dobj.session.interfaceCount > 0) {
                            dobj.session.interfaces[0].port = (short) value;
                        }
                    }
                }
                break;
            }
            case 24:
            {
                if (dobj != null && dobj.session != null) {
                    // Only the count changes. The entries array is neither resized nor filled.
                    dobj.session.interfaceCount = value;
                }
                break;
            }
            case 27:
            {
                if (dobj != null && dobj.session != null) {
                    int sipIndex = dobj.session.findInterface(0, 0, true);
                    if (sipIndex > 0) {
                        dobj.session.interfaces[sipIndex - 1].flags = (short) value;
                    } else {
                        if (dobj.session.interfaceCount > 0) {
                            dobj.session.interfaces[0].flags = (short) value;
                        }
                    }
                }
                break;
            }
            case 28:
            {
                if (dobj != null && dobj.session != null) {
                    int sipIndex = dobj.session.findInterface(0, 0, true);
                    if (sipIndex > 0) {
                        dobj.session.interfaces[sipIndex - 1].kind = (short) value;
                    } else {
                        if (dobj.session.interfaceCount > 0) {
                            dobj.session.interfaces[0].kind = (short) value;
                        }
                    }
                }
                break;
            }
            case 39:
            {
                if (dobj != null)
                    dobj.tally = value;
                break;
            }
            case 41:
            {
            	if (dobj != null)
            		dobj.lastAlarm = value;
                break;
            }
            case 42:
            {
            	// The main window keeps its inherit level. Only other windows take the new value.
            	if (win != MainMvConf.context.owner)
            		win.inheritLevel = value;
            	
                break;
            }
            case 47: // mouse cursor
            {
            	// Values other than 0, 1 and 2 leave the cursor as it is.
            	if (value == 0) 
            	{	com.telvavex.mv.gui.MouseCursor.resetCursor();
            	}
            	else if (value == 1)
            	{	com.telvavex.mv.gui.MouseCursor.setWaitCursor();
            	}
            	else if (value == 2)
            	{	com.telvavex.mv.gui.MouseCursor.setAltCursor();
            	}
            	break;
            }

            default:
            {
                String errorMsg =
                    "cannot set global number : " + varId + "\n";

                MainMvConf.context.handler.reportError(win, errorMsg);

                return false;
            }
        }

        return true;
    }

    /**
     * Fills textOut with a numbered global string. The int argument acts as a selector index for
     * some ids. Returns false for unknown ids, or when the chosen case leaves the text null.
     * textOut is then left unchanged.
     */
    static boolean getGlobalString (CtrlWindow win, int param, StringBuffer textOut,                 int intError)
    {
        DeviceDesc rs232 = null;
        Device2 dobj = win.context;

        String outputText = null;

        if (dobj != null)
        {
            rs232 = dobj.model;
        }
        switch (param)
        {
            case 1:
            {
                // Zero or less picks the current device's model name. A positive value, or a
                // missing model, picks a host from the host list by that index. Negative values
                // are clamped to 0.
                if ((intError <= 0) && (rs232 != null))
                {
                    outputText = rs232.name;
                }
                else
                {
                    if (intError < 0)
                    {
                        intError = 0;
                    }
                    Device aDev;
                    aDev = MainMvConf.context.config.typeAt(intError);
                    if (aDev == null)
                    {
                        outputText = "";
                    } else
                    {
                        outputText = aDev.title;
                    }
                }
                break;
            }

            case 2:
            case 10:
            {
                Device2 aDev;
                // Zero or less means the current device. A positive value is a 1-based position in
                // the device table.
                if (intError <= 0)
                {
                    aDev = dobj;
                }
                else if ((aDev = MainMvConf.context.devices.get(intError - 1)) == null)
                {
                    outputText = "";
                    break;
                }
                // The text is read only when a current device exists, even if another device was
                // chosen by index.
                if (dobj != null)
                {
                    if (param == 2)
                        outputText = aDev.name;
                    else
                        outputText = aDev.model.config.title;
                }
                else
                {
                    outputText = "";
                }
                break;
            }

            case 3:
            {
                outputText = win.title;
                break;
            }

            case 4:
            {
                Alarm anEntry;
                // A missing alarm leaves outputText null, so the method returns false.
                if ((anEntry = win.getPageAt(intError)) != null)
                    outputText = anEntry.descriptor.config.nameFive;
                break;
            }

            case 5:
            {
                if (UserAuthManager.resolveUser(win) != null)
                    outputText = UserAuthManager.resolveUser(win).userName;
                break;
            }
            case 6:
            {
                LedDefinition anEntry;
                if ((anEntry = KernelTable.findEntryAtCursor(win))
                    != null)
                {
                	outputText = anEntry.listNames;
                }
                else
                    outputText = "";
                break;
            }
            case 7:
            {
                if (dobj != null && dobj.session != null)
  	                outputText = win.context.getIp();
	              else
	                  outputText = "0.0.0.0";

                break;
            }
            case 8:
            {
                outputText = MainMvConf.getProductType();
                break;
            }
            case 9:
            {
                // Falls back to the global settings device when no device is bound.
                if (dobj == null)
                    dobj = MainMvConf.settings;
                outputText = String.valueOf(dobj.session.snmpVersion);
                break;
            }
            case 11:
            {
                // Keeps the first 19 characters of Date.toString(), which cuts off the zone and
                // year. For example, "Mon Jan 01 10:00:00".
                outputText = (new Date()).toString().substring(0, 19);
                break;
            }
            case 12:
            {
                outputText = MainMvConf.versionName;
                break;
            }
            case 13:
            {
                outputText = MainMvConf.getMapNameFor(win);
                break;
            }
            case 14:
            {
            	outputText = MainMvConf.nmsAddress;
                break;
            }
            case 15: // SNMP read community
            case 16: // SNMP write community
            {
            	if (dobj == null)
            		dobj = MainMvConf.settings;
            	// Both communities must be present to use either one. Otherwise both fall back to
            	// "public" and "private".
            	if (dobj.session != null && dobj.session.getCommand != null && dobj.session.setCommand != null)
            		if (param == 15)
            			outputText = dobj.session.getCommand;
            		else outputText = dobj.session.setCommand;
            	else
                    if (param == 15)
                        outputText = "public";
                    else outputText = "private";
            	
            	break;
            }
            case 17:
            {
            	if (dobj == null || dobj.name == null)
            		outputText = "main";
            	else
            		outputText = dobj.name;
                break;
            }
            case 18:
            {
            	int offset = MainMvConf.statusV;
            	// When the vector is at AlarmStore.maxCount, the offset is shifted back by
            	// statusW.
            	if (MainMvConf.spareVector.size() == AlarmStore.maxCount)
            		offset -= MainMvConf.statusW;
            	// An offset outside the vector gives an empty string, not an exception.
            	if (offset >= MainMvConf.spareVector.size() || offset < 0)
            		outputText = "";
            	else
            		outputText = ((AlarmInstance) MainMvConf.spareVector.elementAt(offset)).content;
            	break;
            }
            case 19:
            {
                outputText = UserAuthManager.resolveUser(win).userName;
                break;
            }
            case 20:
            	outputText = "PCINFO";
            	break;
            case 21:
            	outputText = MainMvConf.macAddress;
            	break;
            case 22:
            	outputText = MainMvConf.versionName;
            	break;
            case 23:
            	outputText = MainMvConf.buildDate;
            	break;
            case 24:
            {
                if (dobj != null)
                {
                    if (dobj.session != null)
                    {
                        if (dobj.session.handle != null)
                        {
                            // The break here skips the default text below.
                            outputText = dobj.session.handle;
                            break;
                        }
                    }

                }
            	outputText = "No SNMP engineId";
                break;
            }
            case 25:
            {
                outputText = UserAuthManager.resolveUser(win).getGroupNames();
            	break;
            }
            case 26:
            {
            	outputText = win.linked != null ?
            		win.linked.encoding : MainMvConf.spareText;
            	break;
            }
            case 27:
            {
                if (MainMvConf.licensed)
                	outputText = "Configurator";
                else
                	outputText = "Pro";
                break;
            }
            case 28:
            {
            	if (win.noParentName == null)
                	outputText = "";
            	else
            		outputText = win.noParentName;
                break;
            }
            case 29:
            {
            	outputText = File.separator;
                break;
            }
            case 30:
            {
            	outputText = MainMvConf.hostName;
                break;
            }
            case 31: // parent name, or own name when there is no parent
            {
                Device2 aParent = null;
                if (dobj != null)
                    aParent = dobj.parent;

                if (aParent != null && aParent.name != null)
                    outputText = aParent.name;
                else if (dobj != null && dobj.name != null)
                	outputText = dobj.name;
                else
                    outputText = "???";
                
                break;
            }
            case 32:
            {
            	outputText = "";
            	if (rs232 != null)
            		if (rs232.config.iconPath != null)
            			outputText = rs232.config.iconPath;

                break;
            }
            case 33:
            {
            	outputText = "";
            	if (dobj != null && dobj.profile != null)
           			outputText = dobj.profile.name;
                break;
            }

            default:
            {
                String errorMsg = "undefined global string : " +
                    param + "\n";

                MainMvConf.context.handler.reportError(win, errorMsg);

                return false;
            }
        }

        // A null result means there was nothing to report, and textOut is not touched.
        if (outputText != null)
        {
            if (textOut != null)
            {
                // Clears textOut before appending, so the buffer holds only the new value.
                textOut.setLength(0);
                textOut.append(outputText);
            }

            return true;
        }
        return false;
    }

    /**
     * check & set in Globals threshold for DISPLAY alarms
     */
    static void loadTrapSettings (CtrlWindow win)
    {
    	// The numbers passed to isSet and getText identify view fields. The same buffer is reused
    	// for each read.
    	StringBuffer textOut = new StringBuffer("");

        if (win.view.isChecked(30))
        {
        	if (MainMvConf.resources.text != null)
        		MainMvConf.resources.text = null;
        	win.view.readField(31, textOut);
        	if (textOut.length() != 0)
        		MainMvConf.resources.text = textOut.toString();
            else MainMvConf.resources.text = null;
        }
        else MainMvConf.resources.text = null;

        if (win.view.isChecked(33))
        {
        	win.view.readField(34, textOut);
        	// The mode is matched against ALARM_LEVELS. The trailing 1 is a further argument to
        	// the match.
        	MainMvConf.resources.offset = AddressUtils.matchTemplate(textOut.toString(),
        			ALARM_LEVELS, 1);

        	// Only mode 5 reads the repeat interval. Other modes keep the earlier displayEvery.
        	if (MainMvConf.resources.offset == 5)
        	{
        		win.view.readField(35, textOut);
        		MainMvConf.resources.width = (int) AddressUtils.parseNumberDefault(textOut.toString());
        	}
        }
        else MainMvConf.resources.offset = 0;

        // Two password slots, read from fields 37 and 38. Both are set to 0 when flag 36 is not
        // set.
        for (int i = 0; i < 2; i++)
        {
        	int pass = 0;
        	if (win.view.isChecked(36))
        	{
        		win.view.readField(37 + i, textOut);
        		pass = (int) AddressUtils.parseNumberDefault(textOut.toString());
        	}
        	MainMvConf.resources.range[i] = pass;
        }
        
        if (win.view.isChecked(39))
        {
    		win.view.readField(40, textOut);
            // the history length counts from 0 up to the entered maximum
            MainMvConf.resources.count =
            	(int) AddressUtils.parseNumberDefault(textOut.toString()) + 1;
        }
        else
        {
        	MainMvConf.resources.count = 0;
        }
    }

    static int getVarLength2 (CtrlWindow win, Command cmd)
    {
        // resultIndex 0 is refused, so a target variable is required. The parameter must start
        // with '^', which marks a variable reference.
        if (cmd.resultIndex == 0 || cmd.params == null ||
            cmd.params.charAt(0) != '^')
        {
            return cmd.reportError
                (win, "getVarLength(^var2) problem in parameters;");
        }
        String[] items = AddressUtils.splitFields(' ', cmd.params, 1);
        if (items.length > 0)
        {
            Variable v = win.resolveValue(items[0], false, null);
            if (v != null)
            {
                // Stores the length in the script variable slot given by resultIndex.
                win.variables[cmd.resultIndex] = v.data.getLength();
                return 1;
            }
        }
        // This is also reached when the variable cannot be resolved.
        return cmd.reportError
            (win, "syntax should be : $1=getVarLength(^var2);");
    }
    
    static int getVarType2 (CtrlWindow win, Command cmd)
    {
        if (cmd.resultIndex == 0 || cmd.params == null ||
            cmd.params.charAt(0) != '^')
        {
            return cmd.reportError
                (win, "getVarType(^var2) problem in parameters;");
        }
        String[] items = AddressUtils.splitFields(' ', cmd.params, 1);
        if (items.length > 0)
        {
            Variable v = win.resolveValue(items[0], false, null);
            if (v != null)
            {
                win.variables[cmd.resultIndex] = v.data.getType();
                return 1;
            }
        }
        return cmd.reportError
            (win, "syntax should be : $1=getVarType(^var2);");
    }
    
    static int snmpSetErrorVar2 (CtrlWindow win, Command cmd)
    {
        long[] errStatus = new long[1];

    	// charAt(0) would throw on an empty params string.
    	if (cmd.params == null || cmd.params.charAt(0) != '^')
    	{
    		return cmd.reportError
    		(win, "syntax should be : snmpSetErrorVar(^var error_code);");
    	}

    	String[] errorVar;
    	// 1. ^error_var - the variable to update
    	// 2. error_code - should be valid number
    	// 3. error_text - optional
    	errorVar = AddressUtils.splitFields(' ', cmd.params, 3);
    	Variable v;
    	// At least two fields are required: the variable and a number that parses. The optional
    	// third field is the text.
    	if (errorVar == null || errorVar.length < 2 ||
            (v = win.resolveValue(errorVar[0], false, null)) == null ||
    		!win.parseNumber(errorVar[1], errStatus))
    	{
    		return cmd.reportError
    		(win, "syntax should be : snmpSetErrorVar(^var error_code);");
    	}

    	// everything is ok. - update error var
        int x;
    	x=(int) errStatus[0];
        // Row and column are set to -1, so only status carries the error code. The code is
        // narrowed to an int.
        v.row = -1;
        v.col = -1;
        v.status = x;
    	
    	if (errorVar.length >= 3)
    	{
    		StringBuffer quoted = new StringBuffer();
    		// The error text is stored only when quoting succeeds. Otherwise the previous text
    		// remains.
    		if (win.quoteInto(errorVar[2], quoted))
    			TrapSender.lastError = quoted.toString();
    	}
    	return 1;
    }
    
    static int setWindowHeight (CtrlWindow win, Command cmd)
    {
        long[] x = new long[1];

    	// Returns 0 without an error when the window has no frame.
    	if (win.frame == null)
    		return 0;
    	
    	if (!win.parseNumber(cmd.params, x))
    	{
    		return cmd.reportError
    		(win, "syntax should be : setWindowHeight(koef);");
    	}
    	int k = (int) x[0];

    	win.view.setWindowHeight(k);
    	
    	return 1;
    }
    
    static int refreshLinkedFrames (CtrlWindow win)
    {
        CtrlWindow win2;
        // lastIndex is inclusive, hence <=.
        for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++)
        {
            win2 = (CtrlWindow) MainMvConf.manager.elementAt(i);
            // Only child windows of this window that share its device context and have user info
            // receive the refresh event.
            if (win2 != null && win2.context == win.context &&
                UserAuthManager.resolveUser(win2) != null &&
                win2.parent == win)
            {
                win2.view.sendCommand(2, 1);
            }
        }
        return 1;
    }

/**
 * Script command handlers; each returns 1 for success or true, 0 for failure or false, and -1 when
 * a variable cannot be resolved or a result arrives later.
 */
  /**
   * Runs an external command line given as the first parameter, with an optional mode THREAD, WAIT
   * or SHELL; a third field is split off but not read.
   */
  static int runApp2(CtrlWindow paramContext, Command paramCommand)
  {
    String[] arrayOfString1;
    int j;
    // The params must begin with '^'; an empty string is rejected before charAt so it cannot
    // throw.
    if ((paramCommand.params != null) && (!paramCommand.params.equals("")) && (paramCommand.params.charAt(0) == '^')
        && ((arrayOfString1 = AddressUtils.splitFields(' ', paramCommand.params, 3)) != null) && ((j = arrayOfString1.length) > 0))
    {
      StringBuffer localStringBuffer = new StringBuffer();
      if (!paramContext.quoteInto(arrayOfString1[0], localStringBuffer))
        return paramCommand.reportError(paramContext, "runApp: problem with 1st parameter");
      String str1 = localStringBuffer.toString();
      // under the scheduler a .dso script is run in place instead of starting a process
      if ((paramContext.description != null) && (paramContext.description.getName().equalsIgnoreCase("shedrun"))) {
        int i;
        // Only the exact lowercase or uppercase extension is matched, so a mixed-case ".Dso" falls
        // through to a normal launch.
        if ((i = str1.indexOf(".dso")) == -1)
          i = str1.indexOf(".DSO");
        if (i != -1) {
          // The script name passed on is everything before the extension, e.g. "poll.dso -x" gives
          // "poll".
          String str2 = str1.substring(0, i);
          boolean bool1 = MainMvConf.lanjData;
          boolean bool2 = MainMvConf.spareZ;
          MainMvConf.lanjData = true;
          // The two global flags are saved, forced true for the nested Context run, then restored;
          // an exception in the constructor would leave them set.
          MainMvConf.spareZ = true;
          new CtrlWindow(null, str2, paramContext, paramContext.context, null, 0, null, null, 0, null, null);
          MainMvConf.lanjData = bool1;
          MainMvConf.spareZ = bool2;
          return 1;
        }
      }
      if (j > 1) {
        if (arrayOfString1[1].equals("THREAD")) {
          paramContext.view.runCommand(str1, " ", true);
        } else if (arrayOfString1[1].equals("WAIT")) {
          // A leading '@' stands for the data directory, e.g. "@tool.exe" becomes dataDir +
          // separator + "tool.exe"; only the WAIT form does this.
          if (str1.charAt(0) == '@')
            str1 = MainMvConf.dataDir + File.separator + str1.substring(1);
          paramContext.view.runCommand(str1, " ", true);
        } else {
          if (!arrayOfString1[1].equals("SHELL"))
            return paramCommand.reportError(paramContext, "runApp: problem with 2nd parameter");
          // SHELL is honoured only on Windows; elsewhere the command returns 0 without launching
          // anything.
          if (MainMvConf.platform != OsType.Windows)
            return 0;
          paramContext.view.runCommand("explorer", str1, false);
        }
      }
      else {
        paramContext.view.runCommand(str1, " ", false);
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "syntax should be : runApp(commandlineVAR [THREAD|WAIT|SHELL [SHOW|HIDE|MINIMIZED]]);");
  }

  /**
   * Checks that a variable holds only hex digits and that its length lies within minlen..maxlen
   * inclusive; an empty value always gives 0.
   */
  static int isOctStrCorrect2(CtrlWindow paramContext, Command paramCommand) {
    String str1 = "0123456789ABCDEF";
    String str2 = "0123456789ABCDEFabcdef";
    long[] arrayOfLong = new long[1];
    String[] arrayOfString;
    int j;
    // Unlike runApp, an empty params string reaches charAt(0) and throws.
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '^')
        && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 4)) != null) && ((j = arrayOfString.length) >= 3))
    {
      Variable localVariable;
      if ((localVariable = paramContext.resolveValue(arrayOfString[0], false, null)) == null)
        return -1;
      if (!paramContext.parseNumber(arrayOfString[1], arrayOfLong))
        return paramCommand.reportError(paramContext, "isOctStrCorrect:Error in minlen");
      // The longs are narrowed to int, so values beyond the int range wrap.
      int k = (int)arrayOfLong[0];
      if (!paramContext.parseNumber(arrayOfString[2], arrayOfLong))
        return paramCommand.reportError(paramContext, "isOctStrCorrect:Error in maxlen");
      int m = (int)arrayOfLong[0];
      int n;
      if (((n = localVariable.data.getBuffer().toString().length()) != 0) && (n <= m) && (n >= k)) {
        for (int i1 = 0; i1 < n; i1++) {
          // a fourth parameter also allows lowercase hex digits
          if (j == 3) {
            if (str1.indexOf(localVariable.data.charAt(i1)) == -1)
              return 0;
          }
          else if (str2.indexOf(localVariable.data.charAt(i1)) == -1)
            return 0;
        }
        return 1;
      }
      return 0;
    }
    return paramCommand.reportError(paramContext, "syntax should be : isOctStrCorrect(^var1 minlen maxlen);");
  }

  /**
   * Makes the device whose name matches the variable current, optionally limited to one map; a
   * device with no map name matches any map.
   */
  static int setCurDev2(CtrlWindow paramContext, Command paramCommand) {
    Device2 localDeviceRecord = null;
    String str = null;
    StringBuffer localStringBuffer = new StringBuffer("");
    String[] arrayOfString;
    int i;
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '^')
        && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null) && ((i = arrayOfString.length) > 0))
    {
      if (i >= 2)
      {
        if (!paramContext.quoteInto(arrayOfString[1], localStringBuffer))
          return paramCommand.reportError(paramContext, "setCurDev: error in MAP_NAME");
        str = localStringBuffer.toString();
      }
      Variable localVariable;
      if ((localVariable = paramContext.resolveValue(arrayOfString[0], false, null)) == null)
        return -1;
      int k = 0;
      // Indexes run from 1 to count, and get takes the zero-based position i2 - 1.
      for (int i2 = 1; i2 <= MainMvConf.context.devices.count(); i2++)
      {
        localDeviceRecord = MainMvConf.context.devices.get(i2 - 1);
        if (((str == null) || (localDeviceRecord.name == null) || (str.equalsIgnoreCase(localDeviceRecord.name)))
            && (localDeviceRecord.session.sessionName.equalsIgnoreCase(localVariable.data.getStringBuffer().toString())))
        {
          k = 1;
          break;
        }
      }
      // When nothing matches, the current device is left unchanged and the result is 0.
      if (k == 0) return 0;

      paramContext.context = localDeviceRecord;
      MainMvConf.context.listener = localDeviceRecord;
      MainMvConf.context.currentNode = localDeviceRecord.view;
      int m = localDeviceRecord.view.slot;
      AlarmManager.clearAlarm(localDeviceRecord.session.sessionName, paramContext.linked, localDeviceRecord);
      return 1;
    }
    return paramCommand.reportError(paramContext, "should be : setCurDev(^var1 [MAP_NAME])");
  }

  /**
   * Selects a device by its 1-based number, e.g. 1 is devices.get(0); NOSELECT only sets the
   * script's own device without changing the global selection.
   */
  static int setCurrDevNumb2(CtrlWindow paramContext, Command paramCommand)
  {
    long[] arrayOfLong = new long[1];
    String[] arrayOfString1;
    int m;
    if ((paramCommand.params != null) && ((arrayOfString1 = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null)
        && ((m = arrayOfString1.length) > 0) && (paramContext.parseNumber(arrayOfString1[0], arrayOfLong)))
    {
      long l = arrayOfLong[0];
      Device2 localDeviceRecord;
      // The 1-based number is narrowed to int before the subtraction, so a number of 0 asks for
      // index -1.
      if ((localDeviceRecord = MainMvConf.context.devices.get((int)(l - 1L))) == null)
        return 0;
      paramContext.context = localDeviceRecord;
      if ((m >= 2) && (arrayOfString1[1].equalsIgnoreCase("NOSELECT"))) {
        return 1;
      }
      MainMvConf.context.listener = localDeviceRecord;
      MainMvConf.context.currentNode = localDeviceRecord.view;
      int n = localDeviceRecord.view.slot;
      AlarmManager.clearAlarm(localDeviceRecord.session.sessionName, paramContext.linked, null);
      if ((m >= 2) && (arrayOfString1[1].equalsIgnoreCase("GOTHERE")))
      {
        MapPage localMapPage = MainMvConf.findMap(paramContext.context.name);
        if (paramContext.context.view != null)
        {
          localMapPage.selected = paramContext.context.view;
        }
        // With GOTHERE the result is the schema version rather than 1.
        return MainMvConf.getSchemaVersion();
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "should be : setCurrDevNumb(number [NOSELECT|GOTHERE])");
  }

  /**
   * Parses the quoted params as an address into at most 16 bytes and stores them in the target
   * variable as type 64 with that byte count.
   */
  static int setRawBytes(CtrlWindow paramContext, Command paramCommand) {
    char[] arrayOfChar = new char[16];
    StringBuffer localStringBuffer = new StringBuffer("");
    if (!paramContext.quoteInto(paramCommand.params, localStringBuffer))
      return 0;
    int i;
    if ((i = AddressUtils.parseAddressBytes(arrayOfChar, localStringBuffer.toString())) == 0)
      return 0;
    Variable localVariable = paramContext.resolveValue(paramCommand.targetVar, true, null);
    localVariable.data.setChars(arrayOfChar, i);
    localVariable.data.setType((short)64);
    localVariable.data.setLength(i);
    return 1;
  }

  /**
   * Accepts a string variable (type 4) that either parses as an address or has 1 to 16 characters,
   * each a letter, digit, '_' or '-'.
   */
  static int isFileNameCorrect2(CtrlWindow paramContext, Command paramCommand) {
    String[] arrayOfString;
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '^')
        && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 1)) != null) && (arrayOfString.length > 0))
    {
      Variable localVariable;
      if ((localVariable = paramContext.resolveValue(arrayOfString[0], false, null)) == null)
        return -1;
      if (localVariable.data.getType() != 4) return 0;
      short s = localVariable.data.getLength();
      char[] arrayOfChar = new char[16];
      // an address is accepted as a name as well
      if ((s != 0) && (AddressUtils.parseAddressBytes(arrayOfChar, localVariable.data.getBuffer().toString()) != 0)) {
        return 1;
      }
      if ((s <= 16) && (s != 0)) {
        for (int i = 0; i < s; i++) {
          if ((!Character.isLetterOrDigit(localVariable.data.charAt(i))) && (localVariable.data.charAt(i) != '_') && (localVariable.data.charAt(i) != '-'))
            return 0;
        }
        return 1;
      }
      return 0;
    }
    return paramCommand.reportError(paramContext, "syntax should be : isFileNameCorrect(^var1);");
  }

  /**
   * Same character rule as isFileNameCorrect but with no length limit; the optional maxlength
   * field is split off and not read.
   */
  static int isAlNumString2(CtrlWindow paramContext, Command paramCommand) {
    String[] arrayOfString;
    Variable localVariable;
    if ((paramCommand.params != null) && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null) && (arrayOfString.length > 0)
        && ((localVariable = paramContext.resolveValue(arrayOfString[0], false, null)) != null))
    {
      if (localVariable.data.getType() != 4) return 0;
      short s;
      if ((s = localVariable.data.getLength()) == 0) return 0;
      for (int j = 0; j < s; j++) {
        if ((!Character.isLetterOrDigit(localVariable.data.charAt(j))) && (localVariable.data.charAt(j) != '_') && (localVariable.data.charAt(j) != '-'))
          return 0;
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "syntax should be : isAlNumString(^var1 [maxlength])");
  }

  /**
   * Creates or updates a device from the fields of a record variable: 0 number, 1 name, 2 address,
   * 3 and 4 read/write communities, 5 HIDE, 6 IPUNIQUE, 7 INITASREADY, 8 comment, 9 map name, 10
   * register flag.
   */
  static int addParDevice(CtrlWindow paramContext, Command paramCommand)
  {
    int i = (int)AddressUtils.parseNumberAt(paramCommand.params, (int[])null, 1);
    Device2 localDeviceRecord = null;
    char[] arrayOfChar = new char[16];
    int k = 0;
    int m = 0;
    int n = 0;
    Variable localVariable1 = paramContext.variableTable.setFieldValue(i, 0);
    Variable localVariable2 = paramContext.variableTable.setFieldValue(i, 1);
    Variable localVariable3 = paramContext.variableTable.setFieldValue(i, 2);
    Variable localVariable4 = paramContext.variableTable.setFieldValue(i, 3);
    Variable localVariable5 = paramContext.variableTable.setFieldValue(i, 4);
    Variable localVariable6 = paramContext.variableTable.setFieldValue(i, 5);
    Variable localVariable7 = paramContext.variableTable.setFieldValue(i, 6);
    Variable localVariable8 = paramContext.variableTable.setFieldValue(i, 7);
    Variable localVariable9 = paramContext.variableTable.setFieldValue(i, 8);
    Variable localVariable10 = paramContext.variableTable.setFieldValue(i, 9);
    // Registration is on unless field 10 exists and is 0.
    int i1 = 1;
    Variable localVariable11;
    if (((localVariable11 = paramContext.variableTable.setFieldValue(i, 10)) != null) &&
      (localVariable11.getLong() == 0L)) {
      i1 = 0;
    }
    String str = MainMvConf.getMapNameFor(paramContext);
    MapPage localMapPage;
    // A map name in field 9 replaces the script's map only when that map exists.
    if ((localVariable10 != null) && (localVariable10.data.getType() == 4) && ((localMapPage = MainMvConf.findMap(localVariable10.data.getString())) != null))
    {
      str = localMapPage.name;
    }
    if ((localVariable1 != null) && (localVariable2 != null) && (localVariable3 != null) && (localVariable4 != null) && (localVariable5 != null))
    {
      if ((localVariable6 != null) && (localVariable6.data.getBuffer().toString().equals("HIDE"))) {
        k = 1;
        // A hidden device is not placed on any map.
        str = null;
      }
      if ((localVariable7 != null) && (localVariable7.data.getBuffer().toString().equals("IPUNIQUE"))) {
        m = 1;
      }
      if ((localVariable8 != null) && (localVariable8.data.getBuffer().toString().equals("INITASREADY"))) {
        n = 1;
      }
      String str2;
      if ((str2 = localVariable2.data.getString()).length() == 0)
      {
        return 0;
      }
      // A name that already exists on the target map makes the command fail rather than update.
      if ((MainMvConf.context != null) && (MainMvConf.context.devices != null) && (MainMvConf.context.devices.find(-1, str2, str) != null))
      {
        return 0;
      }
      int i2 = AddressUtils.parseAddressBytes(arrayOfChar, localVariable3.data.getString());
      if ((MainMvConf.context != null) && (MainMvConf.context.devices != null))
      {
        int[] arrayOfInt = new int[1];
        // With IPUNIQUE, any existing device on the same address makes the command fail.
        if ((m != 0) && (MainMvConf.context.devices.findByAddress(arrayOfChar, arrayOfInt, -1, i2) != null))
        {
          return 0;
        }
        localDeviceRecord = MainMvConf.context.devices.find((int)localVariable1.data.getNumber(), str2, str);
      }
      if (localDeviceRecord == null) {
        // This add is reached even when the device list is absent, in which case
        // MainMvConf.context.devices is dereferenced here.
        if ((localDeviceRecord = MainMvConf.context.devices.add((int)localVariable1.data.getNumber(), str2, str, null)) == null)
          return 0;
        if ((paramContext.description != null) && (paramContext.description.getName() != null) && (paramContext.description.getName().equalsIgnoreCase("discnew")))
        {
          // A device created by the "discnew" script records how many devices preceded it.
          localDeviceRecord.pendingCount = (MainMvConf.context.devices.count() - 1);
        }
        MenuRegistry.getInstance();
        MenuRegistry.getMenu("main", true);
        localDeviceRecord.session.dirty = true;
        if (k != 0) {
          localDeviceRecord.status = 1;
        }
        if ((MainMvConf.runMode == PlatformMode.NONE) && (k == 0))
        {
          MainMvConf.context.owner.view.showWindowIconWithImages(localDeviceRecord, str2, (int)localVariable1.data.getNumber(), null);
        }
        // The first interface starts pending unless INITASREADY was given.
        localDeviceRecord.session.interfaces[0].offset = (n != 0 ? 0 : 1);
      }
      MainMvConf.context.currentNode = localDeviceRecord.view;
      MainMvConf.context.listener = localDeviceRecord;

      for (int i3 = 0; i3 < i2; i3++) {
        localDeviceRecord.session.interfaces[0].name.chars[i3] = arrayOfChar[i3];
      }
      // A 16-byte address gets format 0, any other length format 1.
      if (i2 == 16)
        localDeviceRecord.session.interfaces[0].name.length = 0;
      else
        localDeviceRecord.session.interfaces[0].name.length = 1;
      localDeviceRecord.session.getCommand = localVariable4.data.getStringBuffer().toString();
      localDeviceRecord.session.setCommand = localVariable5.data.getStringBuffer().toString();
      if (localVariable9 != null) {
        localDeviceRecord.session.label = localVariable9.data.getStringBuffer().toString();
      }
      if (i1 != 0) {
        localDeviceRecord.session.save(localDeviceRecord.session.sessionName, true);
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "Error in addParDevice");
  }

  static int setComboNumber2(CtrlWindow paramContext, Command paramCommand) {
    int i = 0;
    int j = 0;
    int k = 0;
    long[] arrayOfLong = new long[1];
    String[] arrayOfString;
    int m;
    if ((paramCommand.params != null) && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 3)) != null) && ((m = arrayOfString.length) >= 2)
        && ((arrayOfString[0].charAt(0) == '@') || (arrayOfString[0].charAt(0) == '/')))
    {
      int n;
      if (arrayOfString[0].charAt(0) == '@') {
        int i1 = (int)AddressUtils.parseNumberAt(arrayOfString[0], (int[])null, 1);
        n = paramContext.description.findEntry(i1, paramContext).itemId;
      } else {
        if (!paramContext.parseNumber(arrayOfString[0].substring(1), arrayOfLong)) {
          return paramCommand.reportError(paramContext, "setComboNumber: problem with conrtol id");
        }
        n = (int)arrayOfLong[0];
      }
      // STRING is only honoured as the third field.
      if ((m == 3) && (arrayOfString[2].equalsIgnoreCase("STRING"))) k = 1;

      if (k != 0) {
        StringBuffer localStringBuffer = new StringBuffer("");
        if (!paramContext.quoteInto(arrayOfString[1], localStringBuffer)) {
          return paramCommand.reportError(paramContext, "setComboNumber: problem with string");
        }
        paramContext.view.selectComboItemEx(n, localStringBuffer.toString(), true);
      } else {
        if (!paramContext.parseNumber(arrayOfString[1], arrayOfLong)) {
          return paramCommand.reportError(paramContext, "setComboNumber: problem with number");
        }
        int i2 = (int)arrayOfLong[0];
        paramContext.view.setInt(n, i2);
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "should be : setComboNumber(item|/id var/numb/reg [STRING])");
  }

  /**
   * Reads a control's item number into a $ register or a ^ variable; -1 from the view means no
   * selection and gives 0.
   */
  static int getComboNumber2(CtrlWindow paramContext, Command paramCommand) {
    long[] arrayOfLong = new long[1];
    String[] arrayOfString;
    if ((paramCommand.params != null) && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null) && (arrayOfString.length >= 2)
        && ((arrayOfString[0].charAt(0) == '@') || (arrayOfString[0].charAt(0) == '/')))
    {
      int i;
      if (arrayOfString[0].charAt(0) == '@') {
        int j = (int)AddressUtils.parseNumberAt(arrayOfString[0], (int[])null, 1);
        i = paramContext.description.findEntry(j, paramContext).itemId;
      } else {
        if (!paramContext.parseNumber(arrayOfString[0].substring(1), arrayOfLong)) {
          return paramCommand.reportError(paramContext, "getComboNumber: problem with conrtol id");
        }
        i = (int)arrayOfLong[0];
      }
      int k;
      if ((k = paramContext.view.getInt(i)) == -1) {
        return 0;
      }
      switch (arrayOfString[1].charAt(0)) {
      case '$':
        {
          int m = (int)AddressUtils.parseNumberAt(arrayOfString[1], (int[])null, 1);
          paramContext.variables[m] = k;
          break;
        }
      case '^':
        {
          Variable localVariable = paramContext.resolveValue(arrayOfString[1], true, null);
          localVariable.data.setLong((long)k);
          break;
        }
      default:
        return paramCommand.reportError(paramContext, "should be : getComboNumber(item|/id var/reg");
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "should be : getComboNumber(item|/id var/reg)");
  }

  /**
   * Opens the current device's map, or the submap dialog for SUBMAP nodes; a user with a component
   * list may only enter maps named in it.
   */
  static int openCurrentMap(CtrlWindow paramContext) {
    if ((paramContext.context != null) && (paramContext.context.view != null)) {
      UserAccount localUserAccount;
      if (((localUserAccount = UserAuthManager.resolveUser(paramContext)).components != null) && (localUserAccount.components.size() > 0)
          && (paramContext.context.name != null) && (localUserAccount.findComponent(paramContext.context.name) == null))
      {
        paramContext.view.showMessage("Access Error: " + localUserAccount.userName + " is not allowed to enter map:" + paramContext.context.name + "!");
        // A denied access still returns 1, so the script carries on.
        return 1;
      }
      if (paramContext.context.view.type.equalsIgnoreCase("SUBMAP"))
        MainMvConf.context.owner.openChild("DLG_SUBMAP", "@extdir\\submap", null);
      else
        paramContext.context.open(MainMvConf.context.owner, paramContext.linked);
    }
    return 1;
  }

  /**
   * Formats a time in seconds into the target variable; seconds are multiplied by 1000 for Date.
   */
  static int convertTime2(CtrlWindow paramContext, Command paramCommand) {
    long[] arrayOfLong = new long[1];
    String[] arrayOfString;
    int i;
    if ((paramCommand.params != null) && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null) && ((i = arrayOfString.length) > 0))
    {
      if (!paramContext.parseNumber(arrayOfString[0], arrayOfLong)) {
        return paramCommand.reportError(paramContext, "convertTime: error in time");
      }
      long l = arrayOfLong[0];
      if ((i > 1) &&
        (!arrayOfString[1].equalsIgnoreCase("FULL"))) {
        return paramCommand.reportError(paramContext, "convertTime: The second parameter should be FULL");
      }
      String str = MainMvConf.formatDate(new Date(l * 1000L));
      // without FULL only the middle part of the formatted date is kept
      if (i == 1) {
        int j;
        if ((j = str.lastIndexOf(' ')) != -1) {
          str = str.substring(0, j);
        }
        int k;
        if ((k = str.indexOf(' ')) != -1) {
          str = str.substring(k + 1);
        }
      }
      Variable localVariable = paramContext.resolveValue(paramCommand.targetVar, true, null);
      localVariable.setString(str);
      return 1;
    }
    return paramCommand.reportError(paramContext, "syntax should be :var=convertTime(TimeInSec [FULL])");
  }

  /**
   * Sets the dialog name used for the device window, and with REOPEN refreshes and reopens it.
   */
  static int setDevWinDialog2(CtrlWindow paramContext, Command paramCommand) {
    StringBuffer localStringBuffer = new StringBuffer("");
    String[] arrayOfString;
    int i;
    if ((paramCommand.params != null) && (paramContext.context != null) && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null)
        && ((i = arrayOfString.length) > 0) && (paramContext.quoteInto(arrayOfString[0], localStringBuffer)))
    {
      paramContext.context.overrideName = localStringBuffer.toString();
      if ((i >= 2) && (arrayOfString[1].equalsIgnoreCase("REOPEN"))) {
        if (paramContext.context.window != null)
          paramContext.context.window.view.closeWindow();
        paramContext.context.open(MainMvConf.context.owner, paramContext.linked);
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "syntax should be : setDevWinDialog(dialogresname [REOPEN]);");
  }

  static int closeDevice(CtrlWindow paramContext) {
    if (paramContext != null) com.telvavex.mv.logging.EntryRegistry.getInstance().unlinkServer(paramContext);
    return 1; }

  /**
   * Queues an asynchronous lookup for an address held in the variable; -1 tells the caller the
   * result is delivered later.
   */
  static int resolveIP2(CtrlWindow paramContext, Command paramCommand) {
    char[] arrayOfChar = new char[16];
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '^'))
    {
      String[] arrayOfString;
      // The array is not null-checked here, unlike the other handlers.
      if ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 1)).length <= 0) {
        return paramCommand.reportError(paramContext, "syntax should be : resolveIP(^var1);");
      }
      Variable localVariable;
      if ((localVariable = paramContext.resolveValue(arrayOfString[0], false, null)) == null)
        return -1;
      if (AddressUtils.parseAddressBytes(arrayOfChar, localVariable.data.getBuffer().toString()) == 0) {
        return 0;
      }
      ServiceRouter.enqueueQuery(paramCommand, paramContext, localVariable, 1);
      return -1;
    }
    return paramCommand.reportError(paramContext, "syntax should be : resolveIP(^var1);");
  }

  /**
   * Queues a name lookup; mode 0 here versus 1 for resolveIP, and no address check is made.
   */
  static int resolveIPname2(CtrlWindow paramContext, Command paramCommand) {
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '^'))
    {
      String[] arrayOfString;
      if ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 1)).length <= 0)
        return paramCommand.reportError(paramContext, "syntax should be : resolveIPname(^var1);");
      Variable localVariable;
      if ((localVariable = paramContext.resolveValue(arrayOfString[0], false, null)) == null) {
        return -1;
      }
      ServiceRouter.enqueueQuery(paramCommand, paramContext, localVariable, 0);
      return -1;
    }
    return paramCommand.reportError(paramContext, "syntax should be : resolveIPname(^var1);");
  }

  /**
   * Sets field 0 of the given record to "No" and returns 0.
   */
  static int arpGetMac(CtrlWindow paramContext, Command paramCommand) {
    Variable localVariable;
    if ((localVariable = paramContext.variableTable.setFieldValue((int)AddressUtils.parseNumberAt(paramCommand.params, (int[])null, 1), 0)) == null) {
      return paramCommand.reportError(paramContext, "Error in arpGetMac");
    }
    localVariable.data.setString("No", (short)4);
    return 0;
  }

  /**
   * Pings the host in the variable and stores the result in the requested register; the result is
   * 1 only when the ping returns 1.
   */
  static int checkTCPIPdev2(CtrlWindow paramContext, Command paramCommand) {
    Variable localVariable1 = null;
    String[] arrayOfString;
    if ((paramCommand.resultIndex != '\0') && (paramCommand.params != null) && (paramCommand.params.charAt(0) == '^')
        && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 1)) != null) && (arrayOfString.length > 0))
    {
      // The outer check already requires resultIndex to be nonzero, so this branch and the setLong
      // below are never reached.
      if ((paramCommand.resultIndex == '\0') &&
        ((localVariable1 = paramContext.resolveValue(paramCommand.resultIndex, 0, true)) == null))
      {
        return -1;
      }
      Variable localVariable2;
      if ((localVariable2 = paramContext.resolveValue(arrayOfString[0], false, null)) == null) {
        return -1;
      }
      int j = ServiceRouter.pingHost(localVariable2.data.getString());

      if (paramCommand.resultIndex != '\0') {
        paramContext.variables[paramCommand.resultIndex] = j;
      }
      else {
        localVariable1.setLong(j);
      }
      if (j == 1) {
        return 1;
      }
      return 0;
    }
    return paramCommand.reportError(paramContext, "syntax should be : ^var1=checkTCPIPdev(^var2);");
  }

    // checkTcpIp
    //    ^var1=checkTCPIP(^var2);
    //
    static int checkTcpIp(CtrlWindow ctx, Command cmd) {
        String[] args;
        int retVal;
    
        // Accepted only when the command assigns its result, the argument list starts with '^' and
        // splits into at least one field.
        if ((cmd.resultIndex != '\0')
            && (cmd.params != null)
            && (cmd.params.charAt(0) == '^')
            && ((args = AddressUtils.splitFields(' ' , cmd.params, 1)) != null)
            && (args.length > 0)) {
        
            if (ctx.context == null) {
                return -1;
            }
    
            // Simulation flag bit 2 forces the mode to 1, so the check reports success however the
            // device was set up.
            if ((MainMvConf.simFlags & 2) != 0) {
                ctx.context.mode = 1;
            }
            
            retVal = ctx.context.mode;
                
            // The mode is stored as a byte in the result slot. The return value is 1 only for mode
            // 1 and 0 for any other mode.
            ctx.variables[cmd.resultIndex] = (byte) retVal;
                
            if (retVal == 1) {
                return 1;
            } else {
                return 0;
            }
        }
    
        // Reached for every malformed call, including a call whose result is not assigned.
        return cmd.reportError(ctx,
        
            "syntax should be : ^var1=checkTCPIP(^var2);");
    }

    // resetState
    //	resetState()
    //
    static int resetState() {

        // Reinitialises the service router. This command takes no arguments and cannot fail.
        ServiceRouter.init();

        return 1;
    }

    
    // changeDeviceType
    //  changeDeviceType (devtype);
    //
    static int changeDeviceType(CtrlWindow ctx, Command cmd) {
        int newdevid, comdevid = 0;
        Device2 record;
        int x = 0, y = 0;
        int[] xp = new int[1];
        int[] yp = new int[1];
        xp[0] = 0;
        yp[0] = 0;
	
        Variable var;
    	
        int index = (int) (AddressUtils.parseNumberAt(cmd.params,
            (int[]) null, 1));

        String devicetypestr;

        String objectName;

        // Slot 0 of the variable group holds the new type name. Without it nothing is changed.
        if ((var=ctx.variableTable.lookup(index, 0)) == null) {
	        return cmd.reportError(ctx,
    	        "error in changeDeviceType");
        }
        // An unlicensed run leaves a device with status 1 unchanged.
        if ((ctx.context != null)   
            && (ctx.context.status == 1)
            && (!MainMvConf.licensed)) {
	   
            return 0;
        }

        devicetypestr = var.data.getBuffer().toString();

        if ((ctx.context == null) || (ctx.context.baseName == null)
            || (ctx.context.model == null)
            || (ctx.context.model.data == null)) {

            return 0;
        }

        objectName = ctx.context.baseName;

        // The icon position is saved before the device is removed, so the new icon can go back to
        // the same place. This only applies when there is a GUI, that is, when runMode is NONE.
        if (MainMvConf.runMode == PlatformMode.NONE) {
            MainMvConf.mainWindow.getIconPosition(xp, yp,
            ctx.context.baseName, ctx.context.name);

            x = xp[0];
            y = yp[0];
        }
	
        // Marks the old device for teardown and bumps the pending counter before it is removed
        // from the map.
        ctx.context.phase = 1;
        MainMvConf.spareT++;
 
        MapFrame.removeDevice(ctx.context);

        //  getting id
        for (int i = 1; i <= MainMvConf.context.config.lines.
            size(); i++) {
            Device dtype;   

            dtype = MainMvConf.context.config.typeAt(i);
            if ((dtype != null) && (dtype.title.
                equalsIgnoreCase(devicetypestr))) {
   
                comdevid = dtype.typeId;  
            }
        }
    
        // By this point the old device has already been removed from the map, so an unknown type
        // leaves it gone.
        if (comdevid == 0) {
            return cmd.reportError(ctx,
        	    "changeDeviceType::no such type");
        }

        record = MainMvConf.context.devices.createDevice(comdevid,
            objectName, ctx.context.name, null);
        if (record == null) {
            return (0);
        }

        // Fetches the main menu again after a device is created.
        MenuRegistry.getInstance();
        MenuRegistry.getMenu("main",true);

        newdevid = comdevid;
    
        if (MainMvConf.runMode == PlatformMode.NONE) {
            MainMvConf.context.owner.view.showWindowIconWithImages(
            record, objectName, newdevid, null);


            xp[0] = x;
            yp[0] = y;
            MainMvConf.mainWindow.setIconPosition(xp,
                yp, objectName, ctx.context.name);
            



            String _owner = record.session.sessionName;
            int _devid = record.model.config.typeId;
                        
            com.telvavex.mv.logging.AlarmManager.raiseAlarm(
                _owner,
                null,
                2,
                2,
                false,
                record,
                null,
                0,
                null,
                null);
        }

        // Every interface of the new session starts with status 1, except the first, which is set
        // to 0 below.
        for (int i = 0; i < record.session.interfaceCount; i++) {

            record.session.interfaces[i].offset = 1;
        }

        record.session.interfaces[0].offset = 0;

        record.session.state = 1;  
    
        if (MainMvConf.licensed) {
            record.open(MainMvConf.context.owner, null);
        }
    
        return (1);

    }


    // getDeviceData
    //    getDeviceData(name rawConfig userName password activeFlag interfaceCount networkType tcpMode format mapName);
    static int getDeviceData(CtrlWindow ctx,
        Command cmd) {
    
        // Variable group slots: 0 name, 1 rawConfig, 2 userName, 3 password, 4 active flag, 5
        // interfaceCount, 6 networkType, 7 tcpMode, 8 format, 9 mapName. Any slot may be absent
        // and is then skipped.
        int index;
        Variable session, devicewicked, activeHand, mode, format, mapname,community1, versions, rwground, pwd;
    
        index = (int) (AddressUtils.parseNumberAt(cmd.params,
            (int[]) null, 1));

        session =  ctx.variableTable.lookup(index, 0);
        devicewicked = ctx.variableTable.lookup(index, 1);
        community1 = ctx.variableTable.lookup(index, 2);
        pwd =   ctx.variableTable.lookup(index, 3);
        activeHand = ctx.variableTable.lookup(index, 4);
        versions = ctx.variableTable.lookup(index, 5);
        mode = ctx.variableTable.lookup(index, 6);
        rwground =   ctx.variableTable.lookup(index, 7);
        format  = ctx.variableTable.lookup(index, 8);
        mapname =  ctx.variableTable.lookup(index, 9);

        Device2 record;
        if ((record = ctx.context) == null|| record.session == null) {

            return 0;
        }
    
        // name
        if (session != null) {
            session.data.set(record.session.sessionName);
        }

        // rawConfig

        if (devicewicked != null) {
            devicewicked.data.set(record.session.rawConfig);
        }
			



        if (community1 != null) {
            community1.data.set(record.session.userName);
        }

        if (pwd!= null) {
            pwd.data.set(record.session.authPassword);
        }

				
			
        // Reports 1 only when activeIndex is -1, and 0 for any other index.
        if (activeHand != null) {  // activeIndex

            activeHand.data.set((long) 0);

            if (record.session.activeIndex == -1) {
                activeHand.data.set((long) 1);
            }
        }

        if (versions != null) {
            versions.data.set((long) record.session.interfaceCount);
        }

        if (mode != null) {
            mode.data.set((long) record.networkType);
        }

        if (rwground != null) {
            rwground.data.set((long) record.tcpMode);
        }

        if (format != null) {
            format.data.set((long) record.format);
        }

        String _mapName;

        // The map name is written only when one can be resolved. Otherwise the variable keeps its
        // old value.
        if (mapname != null) {
            if ((_mapName = MainMvConf.
                getMapNameFor(ctx)) != null) {
                mapname.data.set(_mapName);
            }
        }

        return 1;
    }
    
    
    // setDeviceData
    //    setDeviceData(name rawConfig userName password isAdd interfaceCount networkType tcpMode format mapName);
    
    static int setDeviceData(CtrlWindow ctx,
        Command cmd) {
    
        int index;
        // This placeholder counts as a rename when no name slot is given, but the rename check
        // below only runs when a name slot is present.
        String oldName = "oldname";
        Variable session, devicewicked, activeHand, mode, format, mapname,community1, versions, rwground, pwd;
        String _mapName;  

 
        index = (int) (AddressUtils.parseNumberAt(cmd.params,
            (int[]) null, 1));

        session =  ctx.variableTable.lookup(index, 0);
        devicewicked = ctx.variableTable.lookup(index, 1);
        community1 = ctx.variableTable.lookup(index, 2);
        pwd =   ctx.variableTable.lookup(index, 3);
        activeHand = ctx.variableTable.lookup(index, 4);
        versions = ctx.variableTable.lookup(index, 5);
        mode = ctx.variableTable.lookup(index, 6);
        rwground =   ctx.variableTable.lookup(index, 7);
        format  = ctx.variableTable.lookup(index, 8);
        mapname =  ctx.variableTable.lookup(index, 9);

        _mapName = MainMvConf.getMapNameFor(ctx);

        // A string in slot 9 (type 4) overrides the map of the current context for the
        // duplicate-name lookup.
        if ((mapname != null) && (mapname.data.getType()
            == 4)) {

            _mapName = mapname.data.getString();
        }

        Device2 record;
        if ((record = ctx.context) == null|| record.session == null) {

            return 0;
        }

        // Slot 4 is read here as an add flag, not as the active index that getDeviceData reports.
        // A non-zero value turns on the duplicate-name check.
        int _isAdd = 0;

        if (activeHand != null) {
            _isAdd = (int) activeHand.data.getLong();
        }
    
    
        //  check that no dev with the same name exist
        if ((session != null) && (_isAdd!= 0)) {
            Device2 tmpdev;

            if ((tmpdev =  MainMvConf.context.
                devices.findDevice(-1, session.data.getBuffer().toString(),
                _mapName)) != null) {
 
                MainMvConf.context.owner.view
                .showMessage("name already exist");

                return 0;
            }
        }
 
        // Both credential slots are checked before anything is written, so a null buffer leaves
        // the record untouched.
        if ((community1 != null) &&
            (community1.data.getBuffer() == null)) {

            MainMvConf.context.owner.view
                .showMessage("error in get community name");

            return 0;
        }

        if ((pwd!= null) &&
            (pwd.data.getBuffer() == null)) {

            MainMvConf.context.owner.view
                .showMessage("error in set community name");

            return 0;
        }
	
        // The old name is kept so the map is refreshed only when the name really changes.
        if (session!= null) {
            oldName = record.session.sessionName;
 
            record.session.sessionName = session.data.getBuffer().toString();
        }
	




        if (devicewicked!= null) { 
            record.session.rawConfig = devicewicked.data.getBuffer().toString();
        }
				
			
	
        if (community1!= null) { 
            record.session.userName = community1.data.getBuffer().toString();
        }

        if (pwd!= null) { 
            record.session.authPassword = pwd.data.getBuffer().toString();
        }	

	
	


        if (versions!= null) { 
            // Numeric fields are narrowed to a byte, so a value of 256 is stored as 0.
            record.session.interfaceCount = (byte) (int) versions.data.
            getLong();
        }

        if (mode!= null) { 
            record.networkType = (byte) (int) mode.data.
            getLong();
        }
		

        if (rwground!= null) { 
            record.tcpMode = (byte) (int) rwground.data.
            getLong();
        }

        if (format!= null) { 
            record.format = (byte) (int) format.data.getLong();
        }

        if (session!= null) {
            record.session.save(
                record.session.sessionName, false);

            if (!record.session.sessionName.
                equals(oldName)) {
                MapFrame.refreshDevice(record, true);

            }
        }

        return 1;
    }
  
    // getInterfaceData
    //    getInterfaceData(hwaddr ip subnetmask gateway flags interfaceNumber);
    //
    static int getInterfaceData(CtrlWindow ctx, Command cmd) {

        int index;

        Variable hwaddr,ip,subnetmask,gateway,instanceNumber,interfaceFlags;

        int intnumber;
	
        index = (int) (AddressUtils.parseNumberAt(cmd.params,
	        (int[]) null, 1));
	

        hwaddr =  ctx.variableTable.lookup(index, 0);
        ip =  ctx.variableTable.lookup(index, 1);
        subnetmask  = ctx.variableTable.lookup(index, 2);
        gateway  = ctx.variableTable.lookup(index, 3);
        interfaceFlags = ctx.variableTable.lookup(index, 4);
        instanceNumber = ctx.variableTable.lookup(index, 5);


        if ((hwaddr == null)
            || (ip == null)
            || (subnetmask  == null)
            || (gateway == null)
            || (instanceNumber == null)
            || (interfaceFlags == null)) {

	        return cmd.reportError(ctx,
	            "Error in getInterfaceData");
        }

        Device2 record;

        if ((record = ctx.context) == null || record.session == null) {

            return 0;
        }

        intnumber = (int) (instanceNumber.data.getLong());

        // Only the upper bound is checked. An interface number of 0 or less would index below the
        // array.
        if (intnumber > record.session.interfaceCount) {
            return 0;
        }

        // Mac Address
        AddressUtils.formatBinaryAddress(
            record.session.interfaces[intnumber - 1].name.chars,
            hwaddr.data.getBuffer(),
	        Session2.addrLengths[
	            record.session.interfaces[intnumber - 1].name.length]);
      
        ip.data.set((long) record.
            session.interfaces[intnumber - 1].ip);

        subnetmask.data.set((long) record.
            session.interfaces[intnumber - 1].subnetMask);

        gateway.data.set((long) record.
            session.interfaces[intnumber - 1].gateway);


        interfaceFlags.data.set((long) record.
            session.interfaces[intnumber - 1].flags);

        return 1;
    }


    // setInterfaceData 
    //    setInterfaceData(hwaddr ip subnetmask gateway flags interfaceNumber [INITASREADY|DONOTCHANGESTATUS]);
    //
    // hwaddr is variable or string
    static int setInterfaceData(CtrlWindow ctx, Command cmd) {
        int index;

        int initStatus = 1;
        boolean setFlags = true;
        Variable hwaddr,ip, subnetmask, gateway,  instanceNumber, interfaceFlags, update;
        int intnumber;
        int addrType;

        index = (int) (AddressUtils.parseNumberAt(cmd.params,
            (int[]) null, 1));


        hwaddr =  ctx.variableTable.lookup(index, 0);
        ip =  ctx.variableTable.lookup(index, 1);
        subnetmask  = ctx.variableTable.lookup(index, 2);
        gateway  = ctx.variableTable.lookup(index, 3);
        interfaceFlags = ctx.variableTable.lookup(index, 4);
        instanceNumber = ctx.variableTable.lookup(index, 5);
        update =  ctx.variableTable.lookup(index, 6);

        if ((update != null)
            && (update.data.getType() == 4)) {
            if (update.data.getString().
                equals("INITASREADY")) {
                initStatus = 0;
            } else if (update.data.getString().
                equals("DONOTCHANGESTATUS")) {
                setFlags = false;
            }
        }

        if ((hwaddr == null)
            || (ip == null)
            || (subnetmask  == null)
            || (gateway == null)
            || (instanceNumber == null)
            || (interfaceFlags == null)) {

	        return cmd.reportError(ctx,
                "Error in setInterfaceData");
        }

        Device2 record;
        if ((record = ctx.context) == null || record.session == null) {

            return 0;
        }

        // Holds up to 16 address bytes. A length of exactly 16 selects address type 0, and any
        // other length selects type 1.
        char[] address = new char[16];
        int length;

        addrType = 1;

        if (hwaddr.data.getType() == 4) {

            length = AddressUtils.
                parseAddressBytes(address,
                hwaddr.data.getBuffer().toString());

        } else {
            length = hwaddr.data.length();

            for (int i = 0; i < length; i++) {

                address[i] = hwaddr.data.
                    charAt(i);
            }
        }

        if (length == 16) {
            addrType = 0;
        }
  
        intnumber = (int) (instanceNumber.data.getLong());

        // When adding a type 1 address whose first byte is 0x7F, the command is ignored as
        // loopback.
        if ((addrType == 1)
            && (intnumber == 0)
            && (address[0] == 0x7F)) {

            return 0; // loopback..
        }

        // Interface number 0 means add. The command is declined if an interface already has the
        // same address bytes.
        if (intnumber == 0) {

            for (int i = 0; i < record.session.
                interfaceCount; i++) {

                boolean bResult;

                bResult = true;

                for (int k = 0; k < Session2.
                    addrLengths[addrType]; k++) {

                    if (address[k] != record.
                        session.interfaces[i].name.chars[k]) {
                   
                        bResult = false;

                        break;
                    }
                }

                if (bResult) {

                    return 0; // already exist
                }
            }
        }

        // Number 0 or a number past the end appends a new interface after the last one. For
        // example, with 3 interfaces a request for 7 becomes interface 4. At most 10 interfaces
        // are allowed.
        if ((intnumber == 0)
            || (intnumber > record.
                session.interfaceCount)) {

            intnumber = record.
                session.interfaceCount+1;

            // at most 10 interfaces
            if (intnumber > 10) {
                return 0;
            }
       
            record.session.
                interfaceCount++;
        }
	
        for (int i = 0; i < length; i++) {

            record.session.interfaces[
                intnumber-1].name.chars[i] = 
                address[i];
        }

        record.session.interfaces[intnumber-1].name.length =
            addrType;

        // Each value is narrowed to a short, so only its low 16 bits are kept.
        record.session.interfaces[intnumber-1].ip =
            (short)(int) ip.data.getLong();

        record.session.interfaces[intnumber-1].subnetMask =
            (short)(int) subnetmask.data.getLong();

        record.session.interfaces[intnumber-1].gateway =
            (short)(int) gateway.data.getLong();
 	
        record.session.interfaces[intnumber-1].flags =
            (short)(int) interfaceFlags.data.getLong();

        if (setFlags) {
            record.session.
                interfaces[intnumber-1].offset
                = initStatus;
        }

        // Marks the session as changed once all fields have been written.
        record.session.markDirty();
	
        return 1;
    }
    /**
     * Cancels the describe dialog. A non-zero first-time flag drops the device that was just
     * created, and the alarms are cleared in every case.
     */
    static int describeCancel(CtrlWindow ctx,
        Command cmd) {

        long[] tmp = new long[1];

        if (!ctx.evalNumber(cmd.params, tmp)) {
	        return cmd.reportError(ctx,
	            "describeCancel: problem with number");
        }
	
        int bFirstTime = (int) tmp[0];
	
        Device2 record;
 
        record = ctx.context;

        if (bFirstTime != 0) {
	
            // The worker index is 1-based, with 0 meaning not found. removeAt takes a 0-based
            // position, and the entry before the removed one is then selected.
            int index = MainMvConf.context.devices.indexOf(
                record);

            if (index > 0) {
	
                MainMvConf.context.devices.removeAt(
                    index -1);
	
                record.release();
	
                MainMvConf.context.devices.selectDevice(
                    index -2);

            } else {
	
                MainMvConf.context.listener =
                    MainMvConf.settings;

            }
        }
	
        com.telvavex.mv.logging.AlarmManager.clearAlarms();
 
        return 1;
    }

    /**
     * Confirms the describe dialog, with an optional rename. A rename to a name that is already
     * taken reverts the name and returns 0.
     */
    static int describeOk(CtrlWindow ctx, Command cmd) {
        long[] tmp = new long[1];
        String[] args;

        if ((cmd.params == null)
            || ((args = AddressUtils.splitFields(' ' , cmd.params, 2)) == null)
            || (args.length <= 0)
            || (!ctx.evalNumber(args[0], tmp))) {
            return cmd.reportError(ctx,
                "should be : describeOK(defaultFlag [changedname])");
        }

        int bFirstTime = (int) tmp[0];
        Device2 record = ctx.context;

        if (args.length >= 2) {
            StringBuffer strbuf = new StringBuffer("");
	
            if (!ctx.evalString(args[1], strbuf)) {
                return cmd.reportError(ctx,
                    "describeOK: error in Dev Name");
            }

            String newDevName = strbuf.toString();

            if (!record.baseName.equals(newDevName)) {

                // already exists
                if (MainMvConf.context.devices.findDevice(-1, newDevName, null)
		    != null) {
                    record.revertName();
                    return 0;
                }
			
                String oldDevName = record.baseName;
                record.session.sessionName = newDevName;
                record.baseName = record
                    .session.sessionName;
		
                // Only unlicensed runs rename the map icon here.
                if (!MainMvConf.licensed) {
                    MainMvConf.mainWindow.renameIcon(
                        record.model.config.typeId,
                        oldDevName,
                        record.model.config.typeId,
                        newDevName,
                        ctx.context);
	
                }
	
            }
        }

        // On the first confirmation the title is set once with activeIndex set to 0 and an empty
        // title, and then the active index is restored.
        if (bFirstTime != 0) {

            int tmpAct = record.session.activeIndex;

            record.session.activeIndex = 0;

            record.session.save("", false);

            record.session.activeIndex = tmpAct;
        }
	
        record.session.save(
            record.session.sessionName, true);
	
        record.editState = 0;

        record.startOffset = 0;
		
        ServiceRouter.loadServices(record); 


        return 1;
    }
   
    /**
     * Fills combo items with the session names of devices. An optional map name limits the list to
     * devices on that map whose status is 0.
     */
    static int initDevicesCombo2(CtrlWindow ctx,
        Command cmd) {
	
        MibItem entry = null;
        String baseName = null;
    
        if (MainMvConf.context.devices.size() == 0) {
            return 0;
        }

        int si = 0, ei = 0, i, j, k;
        final int MAX_CNT = 30;
        NumRange[] vars = new NumRange[MAX_CNT];

        for (i = 0; i < MAX_CNT; i++) {
            vars[i] = new NumRange();
        }

        String[] args;
        char delim;
        String varName;
        StringBuffer strbuf = new StringBuffer("");
        int nVars;
    
        if ((cmd.params == null)
            || (cmd.params.charAt(0) != '@')
            || ((args = AddressUtils.
                splitFields(' ', cmd.params, 2)) == null)
            || ((nVars = args.length) <= 0)) {
            return cmd.reportError(ctx,
                "should be : initDevicesCombo(items [MAP_NAME])");
        }
	
        if (nVars >= 2) {

            if (!ctx.evalString(args[1], strbuf)) {
                return cmd.reportError(ctx,
                    "initDevicesCombo: error in MAP_NAME");
            }

            baseName = strbuf.toString();

        }
	
        String[] argsTmp = new String[5];
        
        // Pads args to five entries so that args[1] can be assigned below without going out of
        // bounds.
        if (nVars < 5) {

            for (i = 0; i < nVars; i++) {

                argsTmp[i] = args[i];

            }

            args = argsTmp;

        }
        
        Describer del;
        del = ctx.description;
               
        if ((cmd.targetVar != null)
            && ((cmd.methodName == null)
            || (cmd.methodName.equals("")))) {
	    
            if (cmd.targetVar.charAt(0) == '@') {

                args[0] = cmd.targetVar;
                args[1] = cmd.params;

            } else if ((cmd.targetVar.charAt(0) == '^')
                && (cmd.params.charAt(0) == '@')) {

                args[0] = cmd.params;
                args[1] = cmd.targetVar;

            } else {
                return cmd.reportError(ctx,
                    "syntax error");
            }

        } else {
            args = AddressUtils
                .splitFields(' ',
                cmd.params, 5);

            if ((args != null) && (args.length <= 0)) {
                return cmd.reportError(ctx,
                    "syntax error");
            }

        }

        // The first character of the item list picks the syntax. The '[' form keeps the text
        // before the first ']'.
        delim = args[0].charAt(0);
        if (delim == '['){
            if ((k = args[0].indexOf(']')) != -1){
                varName = args[0].substring(0, k);
            }
            else{
                varName = args[0];
            }
        }
        else {
            varName = args[0];
        }	    
        if ((nVars = ctx.parseVarList(
            varName.substring(1),
            vars, MAX_CNT, delim)) < 0) {

            return -1;
        }

        for (i = 0; i < nVars; i++) {
            
            if (delim == '['){
                si = ei = 0;
            }
            else{
                si = vars[i].start;

                // an open range stands for a single item
                if ((ei = vars[i].end) == 0) {
                    ei = si;
                }

                if (si > ei) {
                    return 0;
                }
            }

            for (j = si; j <= ei; j++) {
    
                // An entry is looked up only for the '@' syntax. Under any other syntax, entry is
                // still null when it is read below.
                if (delim == '@') {
    
                    if ((entry = del.entryAt(j,
                        ctx)) == null) {
    
                        return cmd.reportError(ctx,
                            "item " + j + "+ is undefined");
    
                    }
    
                }

                if (entry.itemId == 0) {
                    return cmd.reportError(ctx,
		    		"item must have an id");
                }
    
                // The array has room for every device plus 10, so ses_cnt can never run past its
                // end.
                String[] sessions =
                new String[MainMvConf.
                    context.devices.size() + 10];
    
                int ses_cnt = 0;
                Device2 dev;
    
                for (k = 0; k < MainMvConf.
                    context.devices.size(); k++) {
    
                    dev = MainMvConf.context
                        .devices.deviceAt(k);
    
                    if ((dev != null)
                        && (dev.session != null)
                        && (dev.session.sessionName != null)
		        ) {
    
                        if ((baseName != null)
                            && (!baseName.equalsIgnoreCase(dev.name))) {
                            continue;
                        }
    
                        if ((baseName != null)
                            && (dev.status != 0)) {
                            continue;
                        }
    
                        sessions[ses_cnt] = dev.session.sessionName;
                        ses_cnt++;
                    }
                }
                
                ctx.view.fillCombo(entry.itemId, sessions,
                    ses_cnt, true);
            }
        }

        return 1;
    }

    static int deleteDevice2(CtrlWindow ctx, Command cmd) {
        Variable resolvedVar;
        Device2 record = null;
        String mapName;
        WebClient linked = ctx.linked;
        boolean bFast = false;
        boolean bFound = false;

        // Only a supervisor may delete a device.
        if (!UserAuthManager.requireSupervisor(ctx)) {
            return -1;
        }

        String[] args;
                
        if ((cmd.params == null)
            || (cmd.params.charAt(0) != '^')
            || ((args = AddressUtils.
                splitFields(' ', cmd.params, 2)) == null)
            || ((args.length) <= 0)) {
            return cmd.reportError(ctx,
                "syntax should be : deleteDevice(name [FAST]);");
        }

        // The FAST option is detected with startsWith(..., 4), which checks for "FAST" starting at
        // index 4 of the second argument.
        if ((args.length > 1)
            && (args[1].startsWith("FAST", 4))) {

            bFast = true;

        }

        if ((resolvedVar = ctx.resolveValue(
            args[0], false, null)) == null) {

            return -1;
        }

        mapName = MainMvConf
            .getMapNameFor(ctx);

        // The first pass looks for a match on the current map. The map name is compared by
        // reference. The second pass then accepts a match by name on any map.
        for (int k = 1; k <= MainMvConf.context.devices.size(); k++) {

            record = MainMvConf.context.
                devices.deviceAt(k - 1);

            if ((record != null)
                && (record.baseName != null)
                && (record.name == mapName)
                && (record.baseName.
                equalsIgnoreCase(resolvedVar.data.getString()))) {

                bFound = true;
                break;
            }
        }
	
        if (!bFound) {

            for (int k = 1; k <= MainMvConf.context.devices.size(); k++) {
	
                record = MainMvConf.context.
                    devices.deviceAt(k - 1);
	
                if ((record != null)
                    && (record.baseName != null)
                    && (record.baseName.equalsIgnoreCase(resolvedVar.data.getString()))) {
	
                    bFound = true;
                    break;
                }
            }
        }

        if (!bFound) {

            return 0;

        }

        com.telvavex.mv.gui.MapFrame.removeDevice(record);
	
        // Outside web mode, the device data file on disk is removed as well.
        if (!MainMvConf.webMode) {
            File f;

            f = new File(FileUtil.resolvePath(
                record.baseName, "dev",
                "@data"));

            if (f.exists()) {
                f.delete();
            }
        }

        // Without FAST the device is only marked for teardown. FAST removes it at once, but never
        // the root frame.
        if (!bFast) {

            record.phase = 1;

            MainMvConf.spareT++;
        } else {
            if (record == MainMvConf.settings) {

                return 0;

            }

            MainMvConf.context.listener = record;
            MainMvConf.context.settings = record.model;

            int _devid = record.model.config.typeId;
            String _owner = record.baseName;

            com.telvavex.mv.logging.AlarmManager.clearAlarm(
                _owner,
                linked,
                null);


            int index = MainMvConf.context.
                devices.indexOf(record);

            if (index > 0) {

                MainMvConf.context.devices
                    .removeAt(index -1);

                record.release();

                MainMvConf.context.devices
                    .selectDevice(index -2);

            } else {

                MainMvConf.context
                    .listener = MainMvConf.settings;

            }
        }
	
        return 1;
    }

    // sub string search command
    // $var=isSubStr(scanstr searchstr [startoffset])
    // stores -1 in the target variable if the string is not found
    static int isSubStr2(CtrlWindow ctx, Command cmd) {

        String[] args;
        StringBuffer strbuf = new StringBuffer("");
        Variable resolvedVar;

        long[] tmp = new long[1];

        int startoffset = 0;

        if ((cmd.params == null)
            || ((args = AddressUtils
                .splitFields
                (' ',
                cmd.params, 4)) == null)
            || (args.length < 2)) {

            return cmd.reportError(ctx,
                "syntax should be : isSubStr(scanstr searchstr [startoffset]);");
        }

        if ((resolvedVar = ctx.resolveValue(args[0], false, null)) == null) {
            return 0;
        }

        if (!ctx.evalString(args[1], strbuf)) {
            return cmd.reportError(ctx,
                "isSubStr: error in searchstr");
        }

        if (args.length >= 3) {
            if (!ctx.evalNumber(args[2], tmp)) {
                return cmd.reportError(ctx,
                    "isSubStr: error in startoffset");
            }
            startoffset = (int) tmp[0];
        }

        String varString, searchString;
        int retVal;

        searchString = strbuf.toString();
        varString = resolvedVar.data.getBuffer().toString();

        retVal = varString.indexOf(searchString, startoffset);

        if (retVal != -1) {

            if ((cmd.targetVar != null)
                && (cmd.targetVar.charAt(0) == '$')) {

                ctx.variables[cmd.resultIndex] = retVal;
            }

            return 1;
        } else {

            if ((cmd.targetVar != null)
                && (cmd.targetVar.charAt(0) == '$')) {

                ctx.variables[cmd.resultIndex] = -1;
            }

            return 0;
        }
    }

    // ---------------------------------------------------------------
    //^var=getSlotPos(control [WEBEXACT]);
    // ---------------------------------------------------------------
    static int getSlotPos(CtrlWindow w, Command cmd) {

        // The target must be a '^' table variable. Slots 0 to 3 receive bridge, slot, port and
        // control id.
        if (cmd.params == null || cmd.resultIndex == '\0' ||
                cmd.targetVar == null || cmd.targetVar.charAt(0) != '^') {
            return cmd.reportError(w, "error in getSlotPos");
        }
        VariableTable vtable = w.getVarTable(cmd.targetVar, true);
        if (vtable == null) {
            return cmd.reportError(w, "error in getSlotPos");
        }
        String[] split = AddressUtils.splitFields(' ', cmd.params, 2);
        if (split == null) {
            return cmd.reportError(w, "error in getSlotPos");
        }
        if (split.length > 0) {
            long[] ll=new long[1];
            boolean exactMatch = false;
            if (split.length >= 2 && split[1].equalsIgnoreCase("WEBEXACT")) {
                exactMatch = true;
            }
            String str = split[0];
            // A single leading '\' or '/' on the control id is dropped so both "/12" and "12" are
            // accepted.
            if (str.charAt(0) == '\\' || str.charAt(0) == '/') {
                str = str.substring(1);
            }
            int[] bridge = new int[1];
            int[] slot = new int[1];
            int[] port = new int[1];
            int[] controlid = new int[1];
            // Control id 0 is treated as no control. WEBEXACT in the second field, matched
            // case-insensitively, requests an exact position match.
            if (w.parseNumber(str, ll) && (int)ll[0] != 0 && w.view.getSlotPos((int)ll[0],
            bridge, slot, port, controlid, exactMatch)) {
                // Missing table slots are created on demand, so a fresh table ends up with exactly
                // the four entries.
                Variable _Var = vtable.getVariable(0);
                if (_Var == null) {
                    _Var = vtable.createVariableAt(0);
                }
                _Var.data.setLong(bridge[0]);
                _Var = vtable.getVariable(1);
                if (_Var == null) {
                    _Var = vtable.createVariableAt(1);
                }
                _Var.data.setLong(slot[0]);
                _Var = vtable.getVariable(2);
                if (_Var == null) {
                    _Var = vtable.createVariableAt(2);
                }
                _Var.data.setLong(port[0]);
                _Var = vtable.getVariable(3);
                if (_Var == null) {
                    _Var = vtable.createVariableAt(3);
                }
                _Var.data.setLong(controlid[0]);
                return 1;
            }
            return cmd.reportError(w, "getSlotPos: - no control");
        }
        return cmd.reportError(w, "error in getSlotPos");
    }

    // ---------------------------------------------------------------
    //changeSlotPos(control x y width height);
    // ---------------------------------------------------------------
    static int changeSlotPos2(CtrlWindow w, Command cmd) {

        if (cmd.params == null) {
            return cmd.reportError(w, "syntax should be: changeSlotPos(control x y width height);");
        }
        // All five fields must parse as numbers. Each value is narrowed to int, so values beyond
        // int range wrap.
        String[] sid = AddressUtils.splitFields(' ', cmd.params, 5);
        if (sid == null || sid.length < 5) {
            return cmd.reportError(w, "syntax should be: changeSlotPos(control x y width height);");
        }
        if (sid[0].charAt(0) == '\\' || sid[0].charAt(0) == '/') {
            sid[0] = sid[0].substring(1);
        }
        long[] ll = new long[1];
        if (!w.parseNumber(sid[0], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in control");
        }
        int controlid = (int)ll[0];
        if (!w.parseNumber(sid[1], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in x");
        }
        int x = (int)ll[0];
        if (!w.parseNumber(sid[2], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in y");
        }
        int y = (int)ll[0];
        if (!w.parseNumber(sid[3], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in width");
        }
        int width = (int)ll[0];
        if (!w.parseNumber(sid[4], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in height");
        }
        int height = (int)ll[0];
        w.view.changeSlotPos(controlid, x, y, width, height);
        return 1;
    }

    // ---------------------------------------------------------------
    //getComboString(item|/id var);
    // ---------------------------------------------------------------
    static int getComboString2(CtrlWindow w, Command cmd) {

        if (cmd.params == null) {
            return cmd.reportError(w, "should be : getComboString(item|/id var)");
        }
        String[] sid = AddressUtils.splitFields(' ', cmd.params, 2);
        if (sid == null || sid.length < 2) {
            return cmd.reportError(w, "should be : getComboString(item|/id var)");
        }
        // The control is given either as '@' followed by a MIB item index, which resolves to that
        // item's id, or as '/' followed by a numeric control id.
        if (sid[0].charAt(0) != '@' && sid[0].charAt(0) != '/') {
            return cmd.reportError(w, "should be : getComboString(item|/id var)");
        }
        int controlid;
        if (sid[0].charAt(0) == '@') {
            int index;
            index = (int)AddressUtils.parseNumberAt(sid[0], null, 1);

            MibItem mItem = w.description.findEntry(index, w);
            controlid = mItem.itemId;
        } else {
            long[] ll = new long[1];
            if (!w.parseNumber(sid[0].substring(1), ll)) {
                return cmd.reportError(w, "getComboString: problem with conrtol id");
            }
            controlid = (int)ll[0];
        }
        if (sid[1].charAt(0) != '^') {
            return cmd.reportError(w, "hould be : getComboString(item|/id var)");
        }
        Variable _VarS;
        if ((_VarS = w.resolveValue(sid[1], true, null)) == null) {
            return cmd.reportError(w, "Error in getComboString");
        }
        w.view.getComboText(controlid, _VarS.data.getStringBuffer());
        // The target is marked as type 4, which is TEXT as typeCast uses it, after the combo text
        // is written into its buffer.
        _VarS.data.setType((short) 4);
        return 1;
    }

    // ---------------------------------------------------------------
    //addComboString(item|/id var|string [n_strings]);
    // ---------------------------------------------------------------
    static int addComboString2(CtrlWindow w, Command cmd) {

        int controlid;

        if (cmd.params == null) {
            return cmd.reportError(w, "should be : addComboString(item|/id var|string [n_strings]) ");
        }
        String[] sid = AddressUtils.splitFields(' ', cmd.params, 3);
        if (sid == null || sid.length < 2) {
            return cmd.reportError(w, "should be : addComboString(item|/id var|string [n_strings]) ");
        }
        if (sid[0].charAt(0) != '@' && sid[0].charAt(0) != '/') {
            return cmd.reportError(w, "should be : addComboString(item|/id var|string [n_strings]) ");
        }
        MibItem mItem = null;
        if (sid[0].charAt(0) == '@') {
            int index;
            index = (int)AddressUtils.parseNumberAt(sid[0], null, 1);

            mItem = w.description.findEntry(index, w);
            controlid = mItem.itemId;
        } else {
            long[] ll = new long[1];
            if (!w.parseNumber(sid[0].substring(1), ll)) {
                return cmd.reportError(w, "addComboString: problem with conrtol id");
            }
            controlid = (int)ll[0];
        }
        VariableTable vTable;
        // With two fields the second is a single quoted string. With three, the second names a
        // table, and up to n_strings entries are read from it, stopping at the first missing one.
        if (sid.length == 2) {
            StringBuffer buf = new StringBuffer("");
            if (!w.quoteInto(sid[1], buf)) {
                return cmd.reportError(w, "addComboString: problem with string");
            }
            w.view.addComboItem(controlid, buf.toString());
        } else {
            long[] ll = new long[1];
            if (!w.parseNumber(sid[2], ll)) {
                return cmd.reportError(w, "addComboString: problem with n_strings");
            }
            int max = (int)ll[0];
            // max comes straight from the script, so a negative value fails when the array is
            // allocated.
            String[] textArray = new String[max];
            Variable _Var;
            if ((vTable = w.getVarTable(sid[1], false)) == null) {
                return cmd.reportError(w, "addComboString: problem with strings varbind");
            }
            int i;
            for (i = 0; i < max && (_Var = vTable.getVariable(i)) != null; i++) {
                textArray[i] = _Var.data.getStringBuffer().toString();
            }
            // the join loop reuses i, so the count passed on below becomes its final value
            if (mItem != null && mItem.type.charAt(1) == 'j') {
                String format = textArray[0];
                for (i = 1; i < max; i++) {
                    format += "," + textArray[i];
                }
                mItem.format = format;
            }
            w.view.fillCombo(controlid, textArray, i, true);
        }
        return 1;

    }

    static int setWindowSize2(CtrlWindow w, Command cmd) {


        // Returns 0 silently when the window has no frame, so headless windows ignore the command.
        if (w.frame == null) {
            return 0;
        }
        if (cmd.params == null) {
            return cmd.reportError(w, "syntax should be : setWindowSize(control_height control_width);");
        }
        String[] sid = AddressUtils.splitFields(' ', cmd.params, 2);
        if (sid == null || sid.length < 2) {
            return cmd.reportError(w, "syntax should be : setWindowSize(control_height control_width);");
        }
        long[] ll = new long[1];
        if (!w.parseNumber(sid[0], ll)) {
            return cmd.reportError(w, "setWindowSize:Error in bottom control");
        }
        int from = (int)ll[0];
        if (!w.parseNumber(sid[1], ll)) {
            return cmd.reportError(w, "setWindowSize:Error in right control");
        }
        // The first value is passed as the height and the second as the width, matching the syntax
        // text.
        w.view.setWindowSize(from, (int)ll[0]);
        return 1;
    }

    // ---------------------------------------------------------------
    //$reg=ftpOperation(p0 p1 p2 p3 p4 G...|P...|D... [portNumber [SECURE]]);
    // ---------------------------------------------------------------
    static int ftpOperation2(CtrlWindow w, Command cmd) {

        // The first six fields are quoted strings. Field 5 selects the operation by its first
        // letter only, so "GET" and "Get" both mean get.
        StringBuffer[] params = new StringBuffer[6];
        int i;

        if (cmd.resultIndex == '\0' || cmd.params == null ||
                cmd.targetVar == null || cmd.targetVar == "" ||
                cmd.targetVar.charAt(0) != '$') {
            return cmd.reportError(w, "syntax should be : reg=ftpOperation(...);");
        }
        String[] split = AddressUtils.splitFields(' ', cmd.params, 8);
        if (split == null || split.length < 6) {
            return cmd.reportError(w, "syntax should be : reg=ftpOperation(...);");
        }
        for (i = 0; i < 6; i++) {
            params[i] = new StringBuffer("");
            if (!w.quoteInto(split[i], params[i])) {
                return cmd.reportError(w, "ftpOperation error in param " + i);
            }
        }
        // operation code: 0 = get, 1 = put, 2 = delete
        int oper;
        if (params[5].charAt(0) == 'G') {
            oper = 0;
        } else if (params[5].charAt(0) == 'P') {
            oper = 1;
        } else if (params[5].charAt(0) == 'D') {
            oper = 2;
        } else {
            return cmd.reportError(w, "ftpOperation: error in operation");
        }
        // The port defaults to 21 when only six fields are given. SECURE is honoured only when a
        // port is also present, and it must match exactly after unquoting.
        int port = 21;
        boolean secure = false;
        if (split.length > 6) {
            long[] ll = new long[1];
            if (!w.parseNumber(split[6],ll)) {
                return cmd.reportError(w, "ftpOperation: error in port number");
            }
            port = (int)ll[0];
            if (split.length > 7) {
                StringBuffer prtos = new StringBuffer("");
                if (w.quoteInto(split[7], prtos)) {
                    if (prtos.toString().equals("SECURE")) {
                        secure = true;
                    }
                } else {
                    return cmd.reportError(w, "ftpOperation error in SECURE param");
                }
            }
        }
        new com.telvavex.mv.logging.FileTransferThread(w, cmd, params[0].toString(), params[1].toString(),
                params[2].toString(), oper,
                params[3].toString(), params[4].toString(), port, secure);
        // Returns -1 because the transfer runs on FileTransferThread, which is expected to
        // complete the command later instead of the script continuing at once.
        return -1;
    }

    // ---------------------------------------------------------------
    //compileMib(MibFilePath [spec [ADDMIB]]);
    // ---------------------------------------------------------------
    static int compileMib2(CtrlWindow w, Command cmd) {
        StringBuffer fName = new StringBuffer("");

        if (cmd.params == null) {
            return cmd.reportError(w, "syntax should be :compileMib(MibFilePath [spec [ADDMIB]])");
        }

        String[] split = AddressUtils.splitFields(' ', cmd.params, 3);
        if (split == null || split.length <= 0
                || (!w.quoteInto(split[0], fName))) {
            return cmd.reportError(w, "syntax should be :compileMib(MibFilePath [spec [ADDMIB]])");
        }

        // The trap count is written to the register only when the target starts with '$'.
        // Otherwise resultIndex is ignored.
        int returnIndex = -1;
        if (cmd.targetVar != null && cmd.targetVar.charAt(0) == '$') {
            returnIndex = cmd.resultIndex;
        }
        AlarmTable spec = null;
        if (split.length >= 2) {
            long[] ll = new long[1];
            if (! w.parseNumber(split[1],ll) ) {
                return cmd.reportError(w, "compileMib: error in spec parameter");
            }
            int model = (int)ll[0];
            // The spec value only acts as a switch: any non-zero number takes the first
            // sharedState found walking up the device model's parent chain. Zero, or no device
            // context, leaves spec null.
            if (model != 0 && w.context != null) {
                DeviceDesc mDesc = w.context.model;
                while (mDesc != null) {
                    spec = mDesc.sharedState;
                    if (spec != null) {
                        break;
                    }
                    mDesc = mDesc.parent;
                }

            }
        }

        int[] result = new int[1]; result[0] = 0;
        int rc = TrapLogReader.readTraps(fName.toString(), spec, result);

        // The count in result[0] is stored whether reading succeeded or not, so a partial count is
        // still visible after failure.
        if (rc == 0) {
            if (returnIndex >= 0) {
                w.variables[returnIndex] = result[0];
            }
            return 1;
        } else {
            if (returnIndex >= 0) {
                w.variables[returnIndex] = result[0];
            }
            return 0;
        }

    }

    // ---------------------------------------------------------------
    //^var1=typeCast(^var2 TEXT|NUMBER|NUMBER64|FLOAT|IPADDR|OCTETSTR|MACADDR);
    // ---------------------------------------------------------------
    static int typeCast2(CtrlWindow w, Command cmd) {
        // Returns 1 on success and 0 when a TEXT parse fails. Other failures go through
        // reportError.
        String[] split;
        Variable _VarResult = null;
        int toType = 0;
        if (cmd.resultIndex == '\0' ||
                cmd.targetVar == null || cmd.params == null ||
                cmd.params.charAt(0) != '^') {
            return cmd.reportError(w, "syntax should be : ^var1=typeCast(^var2 TEXT|NUMBER|NUMBER64|FLOAT|IPADDR|OCTETSTR|MACADDR);");
        }
        split = AddressUtils.splitFields(' ', cmd.params, 2);
        if (split == null || split.length < 2) {
            return cmd.reportError(w, "syntax should be : ^var1=typeCast(^var2 TEXT|NUMBER|NUMBER64|FLOAT|IPADDR|OCTETSTR|MACADDR);");
        }
        if (cmd.targetVar.charAt(0) == '^') {
            if ((_VarResult = w.resolveValue(cmd.targetVar, true, null)) == null) {
                return cmd.reportError(w, "typeCast: error in result var");
            }
        } else if (cmd.targetVar.charAt(0) == '$' &&
                split[1].equals("NUMBER")) {
            // A register can only hold a number, so a '$' target is allowed only for NUMBER and
            // gets a scratch Variable that is never stored in a table.
            _VarResult = new Variable(0, 0, 0, null);
        } else {
            return cmd.reportError(w, "typeCast: error in result type reg?/var?");
        }
        Variable _VarSource;
        if ((_VarSource = w.resolveValue(split[0], false, null)) == null) {
            return cmd.reportError(w, "typeCast: error in source var");
        }
        // The cast name maps to an internal type code: TEXT 4, NUMBER 2, NUMBER64 74, FLOAT 73,
        // IPADDR 64, OCTETSTR 5, MACADDR 7. Only names matching exactly and case-sensitively are
        // accepted.
        if (split[1].equals("TEXT")) {
            toType = 4;
        } else if (split[1].equals("NUMBER")) {
            toType = 2;
        } else if (split[1].equals("NUMBER64")) {
            toType = 74;
        } else if (split[1].equals("FLOAT")) {
            toType = 73;
        } else if (split[1].equals("IPADDR")) {
            toType = 64;
        } else if (split[1].equals("OCTETSTR")) {
            toType = 5;
        } else if (split[1].equals("MACADDR")) {
            toType = 7;
        } else {
            return cmd.reportError(w, "typeCast: error in casting type");
        }

        // A TEXT source is always parsed into the requested type, whatever that type is, and the
        // switch below is skipped. Parse failure returns 0 rather than reporting an error.
        if (_VarSource.data.getType() == 4) {
            boolean rc = _VarResult.data.parse(_VarSource.data.getStringBuffer().toString(), toType);
            // A '$' target is a register and was given a scratch Variable, so the parsed number is
            // copied into w.variables at the result slot.
            if (cmd.targetVar.charAt(0) == '$') {
                w.variables[cmd.resultIndex] = _VarResult.data.getLong();
            }
            return rc ? 1 : 0;
        }

        switch (toType) {
            // Formatting writes into the result's own buffer, then the stored length is synced to
            // the text produced.
            case 4:
                _VarSource.data.formatValue(_VarResult.data.getStringBuffer(), _VarSource.data.getType());
                _VarResult.data.setLength2(_VarResult.data.getStringBuffer().toString().length());

                return 1;

            case 3:
            case 5:
            case 68:
                switch (_VarSource.data.getType()) {
                    case 1:
                    case 2:
                    case 65:
                    case 66:
                    case 67:
                        // This group of integer source types is encoded through
                        // ServerManager.encodeTime, while the 64-bit group below goes through
                        // TypedValue.encodeLong. The result keeps the requested octet-string type
                        // code.
                        _VarResult.data.setString(ServerManager.encodeTime(_VarSource.data.getLong()), (short) toType);
                        return 1;
                    case 70:
                    case 74:
                    case 75:
                        _VarResult.data.setString(TypedValue.encodeLong(_VarSource.data.getLong()), (short) toType);
                        return 1;
                    default:
                        return cmd.reportError(w, "typeCast: cannot convert the source var type to OCTETSTR");
                }
            case 2:
            case 74:
                switch (_VarSource.data.getType()) {
                    case 72:
                    case 73:
                        // Floating sources are truncated toward zero by the long cast, so 3.9
                        // becomes 3 and -3.9 becomes -3.
                        _VarResult.data.setLong((long) _VarSource.data.getDouble(), (short) toType);
                        if (cmd.targetVar.charAt(0) == '$') {
                            w.variables[cmd.resultIndex] = _VarResult.data.getLong();
                        }
                        return 1;
                    case 1:
                    case 2:
                    case 65:
                    case 66:
                    case 67:
                    case 70:
                    case 74:
                    case 75:
                        _VarResult.data.setLong(_VarSource.data.getLong(), (short) toType);
                        if (cmd.targetVar.charAt(0) == '$') {
                            w.variables[cmd.resultIndex] = _VarResult.data.getLong();
                        }
                        return 1;
                    case 3:
                    case 5:
                    case 68:
                        char[] val;
                        val = _VarSource.data.getChars();
                        // Only lengths 1, 2, 3, 4 and 8 are accepted. Any other length is reported
                        // as an error and the result is left unchanged.
                        if (_VarSource.data.getLength() == 8) {

                            // Eight octets are packed big-endian into one long, so octets 01 02 00
                            // 00 00 00 00 03 give 0x0102000000000003. The top five octets are
                            // widened to long before shifting because an int shift of 24 or more
                            // would overflow or wrap.
                            _VarResult.data.setLong((((long) val[0]) << 56) + (((long) val[1]) << 48) + (((long) val[2]) << 40) + (((long) val[3]) << 32)
                                    + (((long) val[4]) << 24) + (val[5] << 16) + (val[6] << 8) + val[7]);
                        } else if (_VarSource.data.getLength() == 4) {
                            // Four octets fit in an int before widening, so 0A 00 00 01 becomes
                            // 0x0A000001 = 167772161.
                            _VarResult.data.setLong((long) ((val[0] << 24) + (val[1] << 16) + (val[2] << 8) + val[3]));
                        } else if (_VarSource.data.getLength() == 3) {
                            _VarResult.data.setLong((long) ((val[0] << 16) + (val[1] << 8) + val[2]));
                        } else if (_VarSource.data.getLength() == 2) {
                            _VarResult.data.setLong((long) ((val[0] << 8) + val[1]));
                        } else if (_VarSource.data.getLength() == 1) {
                            _VarResult.data.setLong((long) val[0]);
                        } else {
                            return cmd.reportError(w, "typeCast: convert from OCTETSTR to NUMBER/NUMBER64 - wrong OCTETSTR length");
                        }

                        if (cmd.targetVar.charAt(0) == '$') {
                            w.variables[cmd.resultIndex] = _VarResult.data.getLong();
                        }
                        return 1;
                    default:
                        return cmd.reportError(w, "typeCast: error in source var type");

                }
            case 73:
                switch (_VarSource.data.getType()) {
                    case 72:
                    case 73:
                        _VarResult.data.setDouble(_VarSource.data.getDouble());
                        return 1;
                    case 1:
                    case 2:
                    case 65:
                    case 66:
                    case 67:
                    case 70:
                    case 74:
                    case 75:
                        _VarResult.data.setDouble((double) _VarSource.data.getLong());
                        return 1;
                    default:
                        return cmd.reportError(w, "typeCast: error in source var type");

                }
            default:
                return cmd.reportError(w, "typeCast: not casting types");
        }
    }

    // ---------------------------------------------------------------
    // set the window for polling device parameters
    // ---------------------------------------------------------------
    static int setPollingDesc(
            CtrlWindow w,
            Command cmd) {
        StringBuffer params = new StringBuffer("");
        String name;

        if (w.context == null)
            return cmd.reportError(w, "setPollingDesc: No Device!");

        // Any existing policy window is closed only if the manager still has it registered, and
        // the reference is cleared in either case before a new one is built.
        if (w.context.policyWindow != null && (MainMvConf.manager != null) && (MainMvConf.manager.isRegistered(w.context.policyWindow))) {
            w.context.policyWindow.view.closeWindow();
        }
        w.context.policyWindow = null;

        String[] split;
        if (cmd.params != null && (split = AddressUtils.splitFields(' ', cmd.params, 1)) != null && split.length > 0) {
            if (!w.quoteInto(split[0], params)) {
                return cmd.reportError(w, "setPollingDesc: error in Descriptor Name");
            }
            name = params.toString();
        } else {
            //no descriptor name --> sets the session policy to default (the system one)
            if (w.context.session != null)
                w.context.session.setParam("SYSPOL", "NO", true);
            return 1;
        }
        // The new polling window is owned by the device context and its name is also saved in the
        // session so the choice persists.
        w.context.policyWindow = new CtrlWindow(null, name, MainMvConf.context.owner, w.context, null, 0, null, null, 0, null, null);

        if (w.context.session != null)
            w.context.session.setParam("SYSPOL", name, true);
        return 1;
    }

    // ---------------------------------------------------------------
    //^var=getHTTPport();
    // ---------------------------------------------------------------
    static int getHTTPport2(CtrlWindow w, Command cmd) {
        VariableTable vTable;

        if (cmd.resultIndex == '\0' ||
                cmd.targetVar == null || cmd.targetVar.charAt(0) != '^' ||
                (vTable = w.getVarTable(cmd.targetVar, true)) == null) {
            return cmd.reportError(w, "syntax should be:^var=getHTTPport()");
        }

        Variable _Var;
        // Slot 0 gets the listen port. Slots 1 to 4 are always set to zero so the table shape
        // stays fixed at five entries.
        if ((_Var = vTable.getVariable(0)) == null) {
            _Var = vTable.createVariableAt(0);
        }
        _Var.setLong(MainMvConf.listenPort);

        if ((_Var = vTable.getVariable(1)) == null) {
            _Var = vTable.createVariableAt(1);
        }
        _Var.setLong(0L);
        if ((_Var = vTable.getVariable(2)) == null) {
            _Var = vTable.createVariableAt(2);
        }
        _Var.setLong(0L);
        if ((_Var = vTable.getVariable(3)) == null) {
            _Var = vTable.createVariableAt(3);
        }
        _Var.setLong(0L);
        if ((_Var = vTable.getVariable(4)) == null) {
            _Var = vTable.createVariableAt(4);
        }
        _Var.setLong(0L);
        return 1;
    }

    // ---------------------------------------------------------------
    //setHTTPport(^var);
    // ---------------------------------------------------------------
    static int setHTTPport2(CtrlWindow w, Command cmd) {
        VariableTable vTable;
        Variable _Var;
        if (cmd.params == null || cmd.params.charAt(0) != '^' ||
                (vTable = w.getVarTable(cmd.params, false)) == null ||
                (_Var = vTable.getVariable(0)) == null) {
            return cmd.reportError(w, "syntax should be:setHTTPport(var);");
        }
        int port = (int)_Var.getLong();
        // The port is saved only when the instance is not licensed. Otherwise the value is read
        // and discarded, and the command still returns 1.
        if (!MainMvConf.licensed) {
            MainMvConf.saveBridgeSettings(MainMvConf.serialNumber, port);
        }
        return 1;
    }

    // ---------------------------------------------------------------
    //getSMTPconfig(var);
    // ---------------------------------------------------------------
    static int getSMTPconfig(CtrlWindow w, Command cmd) {
        Variable _Var;
        VariableTable vTable = null;

        if (cmd.params != null) {
            vTable = w.getVarTable(cmd.params, true);
        }
        if (vTable == null) {
            return cmd.reportError(w, "Error in getSMTPconfig");
        }
        // Fills a fixed nine-slot layout: trap address, from address, admin email, owner flags,
        // SMTP auth, user, password, port and security. Scripts rely on these indexes.
        if ((_Var = vTable.getVariable(0)) == null) {
            _Var = vTable.createVariableAt(0);
        }
        // Slot 0 is set explicitly as type 4, which is TEXT.
        _Var.data.setString(MainMvConf.trapAddress, (short) 4);

        if ((_Var = vTable.getVariable(1)) == null) {
            _Var = vTable.createVariableAt(1);
        }
        _Var.data.setString(MainMvConf.fromAddress);

        if ((_Var = vTable.getVariable(2)) == null) {
            _Var = vTable.createVariableAt(2);
        }
        _Var.data.setString(MainMvConf.adminEmail);

        if ((_Var = vTable.getVariable(3)) == null) {
            _Var = vTable.createVariableAt(3);
        }
        _Var.setLong(MainMvConf.ownerFlags);

        if ((_Var = vTable.getVariable(4)) == null) {
            _Var = vTable.createVariableAt(4);
        }
        _Var.setLong(MainMvConf.smtpAuth);

        if ((_Var = vTable.getVariable(5)) == null) {
            _Var = vTable.createVariableAt(5);
        }
        _Var.data.setString(MainMvConf.smtpUser);

        if ((_Var = vTable.getVariable(6)) == null) {
            _Var = vTable.createVariableAt(6);
        }
        _Var.data.setString(MainMvConf.smtpPassword);

        if ((_Var = vTable.getVariable(7)) == null) {
            _Var = vTable.createVariableAt(7);
        }
        _Var.setLong(MainMvConf.smtpPort);

        if ((_Var = vTable.getVariable(8)) == null) {
            _Var = vTable.createVariableAt(8);
        }
        _Var.setLong(MainMvConf.smtpSecurity);
        return 1;
    }

	static int setSmtpConfig(CtrlWindow originator, Command command)
	{
		Variable[] vars    = new Variable[9];
		VariableTable      params  = null;
		
		if (command.params != null)
			params = originator.getVarTable(command.params, false);
		
		if (params == null)
		{
			return command.reportError(originator, "Error in setSMTPconfig varBind");
		}
			
		for (int i=0; i<9; i++)
		{
			vars[i] = params.getVariable(i);
			if (vars[i] == null)
			{
				originator.view.showMessage("Error in setSMTPconfig");
				return 0;
			}
			// parameters 0-2, 5 and 6 must be text without blanks
			if (i<=2 || i==5 || i==6)
			{
				if ((vars[i].data.getType() != 4) || 
					(vars[i].data.getBuffer().toString().indexOf((int)' ') != -1))
				{
					originator.view.showMessage("setSMTPconfig: error in text parameters!");
					return 0;
				}
			}
		}

		MainMvConf.trapAddress   = vars[0].data.getStringBuffer().toString();
		MainMvConf.fromAddress  = vars[1].data.getStringBuffer().toString();
		MainMvConf.adminEmail    = vars[2].data.getStringBuffer().toString();
		MainMvConf.smtpTimeout   = (int)vars[3].getLong();

		MainMvConf.smtpAuth    = (int)vars[4].getLong();
		MainMvConf.settings.session.setParam("SYSSMTPAUTH", ""+MainMvConf.smtpAuth, false);
		
		MainMvConf.smtpUser    = vars[5].data.getStringBuffer().toString();
		MainMvConf.settings.session.setParam("SYSSMTPUSERNAME", MainMvConf.smtpUser, false);
		
		MainMvConf.smtpPassword    = vars[6].data.getBuffer().toString();
		MainMvConf.settings.session.setParam("SYSSMTPPASSWORD", MainMvConf.smtpPassword, false);
		
		MainMvConf.smtpPort   = (int)vars[7].getLong();
		MainMvConf.settings.session.setParam("SYSSMTPPORT", ""+MainMvConf.smtpPort, false);
		
		MainMvConf.smtpSecurity     = (int)vars[8].getLong();
		MainMvConf.settings.session.setParam("SYSSMTPSECURITY", ""+MainMvConf.smtpSecurity, true);
		
		
		return 1;
	}
	
	static int sendUdpRequest(CtrlWindow originator, Command command)
	{
		String[]      params=null, serviceParams;
		Variable responseVar = null, requestVar=null;
		int           timeout, i, port, sourcePort=-1;
		long[]        lParams   = new long[1];
		StringBuffer  strParams = new StringBuffer("");
		char[]        strIp     = new char[16];
		String        strIpLong = null;
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 4)) == null) || 
			((i = params.length) < 2))
			return command.reportError(originator,"error in sendUDPRequest");
		
		if ((command.resultIndex != 0) &&
			((responseVar=originator.resolveValue(command.resultIndex,0,true)) == null))
			return command.reportError(originator,"sendUDPRequest: problem with response variable");
		
		if ((originator.context == null) || 
				(originator.context.session == null) ||
				(originator.context.session.interfaceCount <= 0))
			timeout = 3;
		else
			timeout = originator.context.model.config.timeout;
	
			serviceParams = AddressUtils.split(',', params[0], 2);
			if (originator.evalNumber(serviceParams[0], lParams) == false)
				return command.reportError(originator,"sendUDPRequest:Error in PortNumber");

			port = (int)lParams[0];
			if (serviceParams.length >= 2)
			{
				if (originator.evalNumber(serviceParams[1], lParams) == false)
					return command.reportError(originator,"sendUDPRequest:Error in Source Port");
				else
					sourcePort = (int)lParams[0];
			}

			if (((requestVar=originator.findVariable(params[1],false,null)) == null) ||
				((requestVar.data.getType() != 4) && 
				 (requestVar.data.getType() != 5)))
				return command.reportError(originator,"sendUDPRequest:error in requestVar!");
			
			if (i > 2)
			{
				if ((originator.evalNumber(params[2], lParams) == false) ||
						(lParams[0] < 0) || (lParams[0] > 10))
					return command.reportError(originator,"sendUDPRequest:Error in timeout");
				else
					timeout = (int)lParams[0];
			}
			
			if (responseVar == null)
				timeout = 0;
			
			if (i > 3)
			{
				if (originator.evalString(params[3], strParams) == false ||
                    AddressUtils.parseIp(strIp, strParams.toString()) == 0)
					return command.reportError(originator,"sendUDPRequest:Error in IP Address");
				else
					strIpLong = strParams.toString();
			}
			if ((MainMvConf.simFlags & 2) != 0)
			{
				responseVar.data.setValue("Simulation UDP response", (short)4);
				return 1;
			} 
			else
			{
				return ServiceRouter.startQuery(port, command, originator, responseVar, requestVar, timeout, 0, strIpLong, sourcePort);
			}
	}
	
	static int getService3(CtrlWindow originator, Command command)
	{
		int resultId=0, resultIp=0, resultSpan=0, serviceIndex, resultMode=0, resultType=0;
		long[] lParams   = new long[1];
		if (originator.context == null)
			return 0;
		
		int i, serviceSubIndex;
		String[] serviceParams;
		Variable resVarName, resVarIndex, resVarLevel, resVarMode, resVarType;
		
		serviceParams = AddressUtils.split(' ', command.params, 3);
		if ((serviceParams.length >= 2) && (originator.evalNumber(serviceParams[0], lParams) == true))
		{
			serviceIndex    = (int)lParams[0];
			if (serviceParams.length==2 && serviceIndex >= originator.context.pendingFlag)
				return 0;
		}
		else
			return command.reportError(originator,"syntax should be :getService(ServiceIndex ServiceVar)");
		
		i = (int)AddressUtils.parseIndex(serviceParams[1], (int[])null ,1);
		
		if ((resVarName = originator.variableTable.get(i,0)) == null)
			resVarName=originator.variableTable.getPage(i).createVariableAt(0);
		if ((resVarIndex = originator.variableTable.get(i,1)) == null)
			resVarIndex=originator.variableTable.getPage(i).createVariableAt(1);
		if ((resVarLevel = originator.variableTable.get(i,2)) == null)
			resVarLevel=originator.variableTable.getPage(i).createVariableAt(2);
		if ((resVarMode = originator.variableTable.get(i,3)) == null)
			resVarMode=originator.variableTable.getPage(i).createVariableAt(3);
		if ((resVarType = originator.variableTable.get(i,4)) == null)
			resVarType=originator.variableTable.getPage(i).createVariableAt(4);
		
		if (resVarName != null && resVarIndex != null && resVarLevel != null &&
			resVarMode!=null && resVarType!=null)
		{
			if (serviceParams.length > 2)
			{
				if (serviceParams[2].equals("GLOBAL"))
				{
					serviceSubIndex = serviceIndex;
					if (serviceIndex < ServiceRouter.serviceCount)
					{
						resultId    = serviceIndex;
						resultIp    =ServiceRouter.ports[serviceIndex];
					}
					else
						return 0;
				}
				else
				{
					serviceSubIndex = originator.context.cardLevels[serviceIndex];
					resultId    = serviceSubIndex;
					resultIp    = originator.context.cardStates[serviceIndex];
					resultSpan  = originator.context.cardValues[serviceIndex];
				}
			}
			else
			{
				serviceSubIndex = originator.context.cardLevels[serviceIndex];
				resultId    = serviceSubIndex;
				resultIp    = originator.context.cardStates[serviceIndex];
				resultSpan  = originator.context.cardValues[serviceIndex];
			}
		
			resultMode = ServiceRouter.ports[serviceSubIndex];
			resultType=ServiceRouter.serviceNames[serviceSubIndex].indexOf("UDP") != -1 ? 1 : 0;

		 	resVarName.data.setValue(ServiceRouter.serviceNames[resultId], (short)4);
		 	resVarIndex.setNumber(resultIp);
		 	resVarLevel.setNumber(resultSpan);
			resVarMode.setNumber(resultMode);
			resVarType.setNumber(resultType);
		}
		else
			return command.reportError(originator,"Error in getService");
		
		return 1;
	}
	
	static int sendTcpIpBlocking(CtrlWindow originator, Command command)
	{
		int resultId=0, i, serviceIndex;
		byte serviceSubIndex;
		String[] serviceParams;
		Variable resVarName, resVarIndex, resVarLevel;
		long[] lParams   = new long[1];

		if (originator.context == null)
			return 0;
		
		serviceParams = AddressUtils.split(' ', command.params, 2);
		if ((serviceParams.length >= 2) && (originator.evalNumber(serviceParams[0], lParams) == true))
		{
			serviceIndex    = (int)lParams[0];
			if (serviceIndex >= originator.context.pendingFlag)
				return 0;
			
			serviceSubIndex = originator.context.cardLevels[serviceIndex];
		}
		else
			return command.reportError(originator,"syntax should be :sendTCPIPBlocking(ServiceIndex ServiceVar)"); 

		resultId=serviceSubIndex;
		i = (int)AddressUtils.parseIndex(serviceParams[1], (int[])null,1);
		if ((resVarName   = originator.variableTable.get(i,0)) == null ||
			(resVarIndex  = originator.variableTable.get(i,1)) == null ||
			(resVarLevel  = originator.variableTable.get(i,2)) == null)
			return command.reportError(originator,"Error in sendTCPIPBlocking");
		else
		{
			ServiceRouter.sendBlocking(originator.context, serviceSubIndex);
		 	resVarName.data.setValue(ServiceRouter.serviceNames[resultId], (short)4);
		 	resVarIndex.setLong(originator.context.cardStates[serviceIndex]);
		 	resVarLevel.setLong(originator.context.cardValues[serviceIndex]); 
		}
		return 1;
	}

	static int checkTcpIpPort(CtrlWindow originator, Command command)
	{
		String[]      serviceParams;
		int           port=0;
		long[]        lParams   = new long[1];
		StringBuffer  strParams = new StringBuffer("");
		
		if (command.resultIndex == 0 || command.params == null ||
			((serviceParams=AddressUtils.split(' ', command.params, 1)) == null) || 
			(serviceParams.length <= 0))
			return command.reportError(originator,"syntax should be : reg=checkTCPIPport(^var2);");
	
		if (originator.evalNumber(command.params, lParams) == false)
			return command.reportError(originator,"syntax should be : reg=checkTCPIPport(port);");
		
		port = (int)lParams[0];
		
		if ((originator.context == null) 				|| 
			(originator.context.session == null)			||
			(originator.context.session.interfaceCount == 0))
			return -1;
		
		AddressUtils.formatBinaryAddress(originator.context.session.interfaces[0].name.chars, strParams, 
				com.telvavex.mv.gui.CharsetTable.formats[originator.context.session.interfaces[0].name.length]);
		
		port = ServiceRouter.checkPort(port, strParams.toString());    	
		originator.variables[command.resultIndex] = port;
		if (port == 1)
			return 1;
		else
			return 0;
	}

	static int setVarLength2(CtrlWindow originator, Command command)
	{
		String[]      params=null;
		long[]        lParams   = new long[1];
		int           length;
		Variable var;
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 2)) == null) || 
			(params.length < 2))
			return command.reportError(originator,"syntax should be : setVarLength(length ^var)");
		
		if (originator.evalNumber(params[0], lParams) == false)
			return command.reportError(originator,"setVarLength:Error in length");
		
		length = (int)lParams[0];

		if (((var=originator.findVariable(params[1],false,null)) == null) ||
			((var.data.getType() != 4) && 
			 (var.data.getType() != 5) && 
			 (var.data.getType() != 68)))
			return command.reportError(originator,"setVarLength:error in Var!");	

		if (length<0)
			return 0;
		
		short oldlen = var.data.getLength();
		
		//Check what it is shorter or longer strings
		if (length < var.data.getLength())
			var.data.setLength(length);
		
		if (length > oldlen)
		{
			if (var.data.getType() == 4)
			{
				int x = var.data.getString().length();
				String t_str = var.data.getString().substring(0, x);
				t_str += AddressUtils.repeat(' ', length-x);
				var.data.setValue(t_str, (short)4);
			}
			else
			{
				StringBuffer varBuffer = var.data.getBuffer();
				if ( varBuffer.length() < length)
					varBuffer.setLength(length);
					
				for (int a=oldlen; a<length; a++)
					varBuffer.setCharAt(a, (char)'\0');
			}
		}
		return 1;
	}	

	static int setVarType2(CtrlWindow originator, Command command)
	{
		String[]      params=null;
		long[]        lParams   = new long[1];
		int           type;
		Variable var;
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 2)) == null) || 
			(params.length < 2))
			return command.reportError(originator,"syntax should be : setVarType(type ^var)");
		
		if (originator.evalNumber(params[0], lParams) == false)
			return command.reportError(originator,"setVarLength:Error in length");
		
		type = (int)lParams[0];

		var=originator.findVariable(params[1],false,null);	
		var.data.setType((short)type);
		return 1;
	}
	
	static int ping2(CtrlWindow originator, Command command)
	{
		String[] params=null;
		Variable var;
		int timeout;
		
		if ((command.params == null) ||
			(command.params == "") ||
			((params=AddressUtils.split(' ', command.params, 2)) == null) || 
			(params.length <= 0))
			return command.reportError(originator,"syntax should be : ping(HostVar [timeout]) ");
		
		if ((var=originator.findVariable(params[0],false,null)) == null)
			return command.reportError(originator,"ping: error in HostVar");
		
		if (params.length > 1)
		{
			long[] timer= new long[1];
			
			if (originator.evalNumber(params[1], timer) == false)
				return command.reportError(originator,"ping:Error in timeout");
			else
				timeout = (int)timer[0];
		}
		else
			timeout = 1;
	
		ServiceRouter.ping(command, originator, var, timeout);
		return -1;
	}

	static int runScript2(CtrlWindow originator, Command command)
	{
		int j, i;
		String[] params=null;
		String  name; 
		boolean isThread=false;
	
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 3)) == null) || 
			((j = params.length) <= 0))
			return command.reportError(originator,"syntax should be : runScript(var [THREAD] [LOCAL])");
		
		// 'L' (LOCAL) is accepted but has no effect
		if (j > 1)
		{
			if (params[1].charAt(0) == 'T')
				isThread = true;
			if (params[1].charAt(0) == 'L')
				;
			if (j > 2)
			{
				if (params[2].charAt(0) == 'T')
					isThread = true;
				if (params[2].charAt(0) == 'L')
					;
			}
		}
		
		VariableTable table;
	
		if ((table = originator.getVarTable(params[0], false)) == null)
			return command.reportError(originator, "Error in runScript");
			
		Writer writer;
		if ((writer=FileUtil.openWriter("@data\\script", "bat", "w", true)) == null)
			return command.reportError(originator, "Cannot create script commands file");

		Variable var;
		
		Vector v;
		for(i=0; i<table.size(); i++) 
		{
			if (((var=table.getVariable(i)) == null) || (var.data.getLength() <= 0))
				break;
			v = new Vector();
			v.addElement(var.data.getText());
			try 
			{
				com.text.format.Formatter.print(writer, "%s\r\n", v);
			} catch (IOException e) {}
		}
		FileUtil.closeQuietly(writer);
		name = FileUtil.resolvePath("script", "bat", "@data");
		originator.view.runCommand(name, " ", isThread);
		return 1; 
	}
	
	static int getVarMibObject(CtrlWindow originator, Command command)
	{
		String[] params=null;
		Variable var;
		int resultMib, resultObject;

		if ((command.params == null) ||
			((params=AddressUtils.split(' ', command.params, 3)) == null) || 
			(params.length < 3) ||	((var=originator.findVariable(params[0],false,null)) == null)||
			(params[1].charAt(0) != '$') || (params[2].charAt(0) != '$') )
			return command.reportError(originator,"getMIBobject syntax: getVarMIBobject(var i_mibreg i_objreg)");

		resultMib = (int)AddressUtils.parseIndex(params[1], (int[])null, 1);
		resultObject = (int)AddressUtils.parseIndex(params[2], (int[])null, 1);

		if (resultMib >= 0)
			originator.variables[resultMib] = var.row;
		if (resultObject >= 0)
			originator.variables[resultObject] = var.col;
		
		return 1; 
	}
	
	static int getMibObject(CtrlWindow originator, Command command)
	{
		if ((originator == null) || (originator.description == null))
			return command.reportError(originator, "Error in getMIBobject");
		
		int resultObject=0, mibId=0, objId=0, i, j;
		MibFile mib=null;
		String mibName, obName;
		String[] params=null;
		Variable var;
		int             m;
		
		if (((command.params == null)) ||
			((params=AddressUtils.split(' ', command.params, 3)) == null) || 
			((m = params.length) <= 0))
			return command.reportError(originator,"getMIBobject syntax is var=getMIBobject(object [mib] [regtype])");
			
		if ((m > 2) && (params[2].charAt(0) == '$'))
			resultObject = (int)AddressUtils.parseNumberDefault(params[2].substring(1));
	
		StringBuffer buf = new StringBuffer(""); 

		if ((command.targetVar==null) || (command.targetVar.charAt(0) != '^') ||
			(originator.evalString(params[0], buf) == false))
			return command.reportError(originator,"getMIBobject syntax is var=getMIBobject(object [mib] [regtype])");
		
		obName = buf.toString();

		var=originator.findVariable(command.targetVar, true,null);	
		
		i=0;
		
		if (m > 1)
		{
			// limit search to mib given as paramter-1
			StringBuffer mbHolder = new StringBuffer("");
			if (originator.evalString(params[1], mbHolder) == false)
				return 0;

			mibName = mbHolder.toString();

			boolean found = false;
			for (i = 0, j = originator.description.getTargetCount(); i < j; ++i)
			{
				mibId = originator.description.getTarget(i);
				mib = MibRegistry.getInstance().getMib(mibId);
				if (mib != null)
					if (mib.name.equalsIgnoreCase(mibName))
					{
						found = true;
						objId = mib.findObjectIndex(obName.toString(), 0);
						break;
					}
			}
			if (!found)
			{
				// no mib found ...
				mibId = MibRegistry.getInstance().addMib(mibName, true);
				if (mibId == 0)
					return 0;
				originator.description.addTarget(mibId);
				mib = MibRegistry.getInstance().getMib(mibId);
				if (mib != null)
					objId = mib.findObjectIndex(obName, 0);
			}
			if (objId == 0)
				return 0;
		}
		else
		{
			// search all mibs in the resource...
			j = originator.description.getTargetCount();
			for (i=0; i<j; i++)
			{
				mibId = originator.description.getTarget(i);
				mib = MibRegistry.getInstance().getMib(mibId);
				if (mib != null)
					objId = mib.findObjectIndex(obName, 0);
				if (objId != 0)
					break;
			}
		}
		
		if (objId == 0)
			return command.reportError(originator, "getMIBobject: cannot find ["+obName+"] in any mib");
		
		var.data.setValue(""+mibId+"."+objId, (short)4);
		if ((mib != null) && (resultObject != 0))
		{
			MibObject obj;
			if ((obj = mib.getObject(objId)) != null )
				originator.variables[resultObject] = obj.type;
		}
		return 1; 
	}
	
	static int sendEmail2(CtrlWindow originator, Command command)
	{
		String[]      params=null, subParams;
		int           i, m;
		
		StringBuffer  strParams = new StringBuffer();
		StringBuffer  strMail   = new StringBuffer();
		StringBuffer  strTitle  = new StringBuffer();
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 2)) == null) || 
			(params.length <= 0) || ((subParams = AddressUtils.split(',', params[0], 2)) == null) ||
			(subParams.length <= 0))
			return command.reportError(originator,"syntax should be : sendEmail(message[,subject] [e-mail address]);");
		
		// a quoted subject keeps the blank after the comma from splitting, so the address is still in it
		if ((params.length == 1) && (subParams.length > 1) &&
			((params = AddressUtils.split(' ', subParams[1], 2)).length > 1))
			subParams[1] = params[0];
		
		if (originator.evalString(subParams[0], strParams) == false)
			return command.reportError(originator,"sendEmail: error in message");
		
		if ((subParams.length > 1) && 
			(originator.evalString(subParams[1], strTitle) == false))
			return command.reportError(originator,"sendEmail: error in subject");
		
		if ((params.length > 1) && 
			(originator.evalString(params[1], strMail) == false))
			return command.reportError(originator,"sendEmail: error in e-mail address");
		
		String message;
		message = strParams.toString();
		
		// a message ending in "\n&" is only written to the file, not sent
		m = 1;
		i = message.length();
		if ((i >= 2) && (message.charAt(i-2) == '\n') &&
			(message.charAt(i-1) == '&'))
		{
			m = 0;
			message = message.substring(0, i-2);
		}

		String l_data = "@data\\" + 
	    (UserAuthManager.resolveUser(originator)).userName+ "\\" + 
	    originator.description.getName() +
	    "_email.txt";
		FileUtil.writeLine(l_data, message);
	
		if (m == 0)
			return 1;
		
		String strMailAdd = MainMvConf.adminEmail;
		
		if (params.length > 1)
		strMailAdd = strMail.toString();
		
		String l_file=FileUtil.resolvePath(l_data);

		String sendThis;
		sendThis = strTitle.toString();
		new EmailSender(l_file, strMailAdd, sendThis, originator, command);     
			
		return -1; 
	}

	static int sendAlarm(CtrlWindow originator, Command command)
	{
		String[]      params;
		int           i, j, n, type, spec;
		long[]        lParams           = new long[1];
		VariableTable   varTable = null;
		AlarmTable    alarmTable2 = null;
		boolean       isAlarmP = true;
		
		if (MainMvConf.alarmsDisabled == true)
			return 0;
		
		// store the command and start an AlarmSender for it
		if (originator.dataSource == null)
		{
			originator.dataSource = command;
			new AlarmSender(originator);
			return -1; 
		}
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 30)) == null) || 
			((i = params.length) < 2))
			return command.reportError(originator,"Error in sendAlarm");
	
		if (params[0].startsWith("ALARM#="))
		{
			isAlarmP = false;
			n = 7;
		}
		else
			n = 0;
		
		if (originator.evalNumber(params[0].substring(n), lParams) == false)
			return command.reportError(originator,"sendAlarm:Error in AlarmNumber");

		type = (int)lParams[0];
		
		if (originator.evalNumber(params[1], lParams) == false)
			return command.reportError(originator,"sendAlarm:Error in SpecFlag");

		spec = (int)lParams[0];
		
		varTable = new VariableTable();
		Variable varTmp;
		
		if (i == 2)
		{
			varTmp = varTable.createVariableAt(0);
			varTmp.data.setValue("some", (short)4);
		}
		else
		{
			for (j=2; j<i; j++)
			{
				varTmp=originator.findVariable(params[j],false,null);
				
				if (varTmp == null)
					return command.reportError(originator,"sendAlarm:Error in var");
				
				varTable.setVariable(varTmp, j-2);
			}
		}

		if ((originator.context != null) && (originator.context.model.sharedState != null))
		{
			AlarmRule alarm;
			
			alarmTable2 = null;
			
			if (spec == 0)
			{
				if (originator.context.model.genericState != null)
					alarmTable2 = originator.context.model.genericState;
				else
					alarmTable2 = MainMvConf.context.store;
			}
			else
			{
				if (originator.context.model.sharedState != null)
					alarmTable2 = originator.context.model.sharedState;
			}
			
			if (alarmTable2 != null)
			{
				if (isAlarmP)
				{
					alarmTable2.raiseAlarm(originator.context, varTable, 0, spec, type);
				}
				else
				{
					if ((alarm = alarmTable2.findAlarm(type)) != null)
					{
						alarmTable2.raiseAlarmFull(originator.context, varTable, 0, spec, -999,
							null,alarm,null, null,false,false,null,null,null);
					}
				}
			}
		}

		varTable.dispose();
		return 1;
	}

// Static handlers that run script commands such as sending traps, reading files,
// and packing or unpacking variables.
	/**
	 * Parameters are the trap number, the quoted address, and up to 30 variables that are placed
	 * at indexes 0 and upward in a temporary table.
	 */
	static int sendTrap( CtrlWindow c, Command k )
	{
		StringBuffer sb = new StringBuffer("");
		String varDesc[]; 
		VariableTable varTable;
		Variable v;
		long TrapNumber[] = new long[1];
		int ind, count, TrpId, varStart;
		
		if ( k.params != null &&
		     (varDesc = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 32 )) != null &&
		     (count = varDesc.length) >= 2 ) {}
		else
		    return k.reportError( c, "Error in sendTrap" );
		
		if( !c.parseNumber( varDesc[0], TrapNumber ) )
			return k.reportError( c, "sendTrap:Error in TrapNumber" );
		TrpId = (int)(TrapNumber[0]);
		if( !c.quoteInto(  varDesc[1], sb) )
			return k.reportError( c, "sendTrap:Error in IP_Address" );
		
		v = null;
		varTable = new VariableTable();
		for( ind = 2, varStart=0; ind < count; ind++, varStart++ ) {
			// The temporary table is disposed on every exit after it is created, including when a
			// variable fails to resolve.
			if( (v = c.resolveValue( varDesc[ind], false, null)) == null ) {
				varTable.dispose();
				return k.reportError( c, "sendTrap:Error in var" );
			}
			varTable.setVariable (v, varStart);
        }
		TrapSender.sendTrap( varTable, sb.toString(), TrpId, TrapSender.readCommunity);
		varTable.dispose();
		return 1;
	}
	
	/**
	 * The script variable may hold a type name (type 4), which is looked up and loaded if needed,
	 * or an OID matched by findDevice. The result is the device linkId, or 0 when the type is not
	 * found.
	 */
	static int findDeviceType2( CtrlWindow c , Command k)
	{
		Device device;
		String pars[];
		VariableTable vt;
		Variable v, devType;
		DeviceDesc session;
		int retVal;
		
		if(k.resultIndex == '\0' ||
		   k.params == null || k.params.charAt(0) != '^' ||
		   (pars = com.telvavex.util.AddressUtils.splitFields(' ', k.params, 1)) == null || pars.length <= 0) // 'var' or register required
			return k.reportError( c, "syntax should be : $1=findDeviceType(^varOID | ^varDevTypeName);");
		
		// A missing variable returns 0 without reporting an error.
		v = c.resolveValue( pars[0], false, null ); // ask for a local var and don't create it if not found
		if( v == null )
			return 0;
			
		device = null;
		if( v.data.getType() == 4 ) {
			String devTypeName;
			
			devTypeName = v.data.getString();
				    
			session = MainMvConf.context.config.findDesc(-1, devTypeName);
			if (session == null) {
				session = MainMvConf.context.config.loadDesc(-1, devTypeName);
			}
			if( session != null) {
				device = session.config;
			}

		} else {
			device = SimulationCommands.findDevice(v.data.getLength(), v.data.getCharValues());
		}
		if( device == null )
			retVal = 0;
		else
			retVal = device.typeId;
		
		// Assign result: either a var table ('^') or a register
		if( k.targetVar != null && k.targetVar.charAt(0) == '^' )
		{
			// For a table target, entry 0 receives the id and entry 1 the title, or "UNKNOWN" when
			// no device was found.
			vt = c.getVarTable( k.targetVar, true );
			if( (devType = vt.getVariable( 0 )) == null ) // id
				devType = vt.createVariableAt( 0 );
			devType.data.setLong((long)retVal);
			if( (devType = vt.getVariable( 1 )) == null ) // name
				devType = vt.createVariableAt( 1 );
				if (device != null) {
					devType.data.setString(device.title);
				} else {
					devType.data.setString("UNKNOWN");
				}
		} else {
			c.variables[ k.resultIndex ] = (long)retVal;
		}
		
		// The return value is 1 only when a device with a nonzero linkId was found.
		return retVal==0?0:1;
	}
	
	static int getFileLine(CtrlWindow c, Command k) {
		int ind;
	    String pars[];
	    long length[] = new long[1];
	    StringBuffer fileName;
	    String inputLine;
	    Object fdesc = null;
		Variable varBuff = null;
		boolean binFile = false;
		String strBuff;
	    int hndl = -1, len=0;
	
	    fileName = new StringBuffer("");
	
	    if (null == k.params
	        || null == (pars = com.telvavex.util.AddressUtils.splitFields(' ', k.params, 3))
	        || 0 >= pars.length
	        || !c.quoteInto(  pars[0], fileName) )
	        return k.reportError( c, "syntax error in getFileLine, see commands.h" );
	
	    if( k.targetVar != null && (varBuff = c.resolveValue( k.targetVar, true, null )) == null )
	        return k.reportError( c, "getFileLine: error in 'into' var" );
	
	    if( pars.length >= 3 )
	    {
	        // The handle must be a register reference '$n' with n in the range 1 to registerCount
	        // minus 1; register 0 is rejected.
	        if( pars[2].charAt( 0 ) != '$' ||  // who has used not a variable?
	            (hndl = (int)com.telvavex.util.AddressUtils.parseNumberDefault( pars[2].substring(1) )) <= 0 ||  // not registerNum?
	            hndl >= c.description.getLimit() ) // register not exist?
	            return k.reportError( c, "getFileLine: 3rd param must be handle register" );
	
	        // The register holds a handle index, not the stream itself; the stream is looked up
	        // from the handle table.
	        ind = (int)c.variables[hndl];
	        fdesc = MainMvConf.getHandle ( ind );
	    }
	    else
	        fdesc = c.input;
	
	    if( pars.length >= 2 )
	        if( pars[1].equals( "CLOSE" ) )
	        {
	            if( fdesc != null )
	              if( fdesc instanceof BufferedReader )
	                FileUtil.closeQuietly((BufferedReader)fdesc);
	              else if( fdesc instanceof FileInputStream )
	                try{
	                  ((FileInputStream)fdesc).close();
	                } catch( IOException e ){}
	            // A handle value of 0 or less means the context input is in use, so closing clears
	            // that input instead of releasing a handle.
	            if( hndl <= 0 )
	                c.input = null;
	            else
	            {
	              MainMvConf.releaseHandle ((int)c.variables[hndl]);
	              c.variables[hndl] = 0;
	            }
	            return 1;
	        }
	        else
	        {
	            String oper[] = com.telvavex.util.AddressUtils.splitFields( ',', pars[1], 2 );
	            if( oper[0].equals( "READBIN" ) )
	            {
	                binFile = true;
	                if( oper.length < 2 )
	                    return k.reportError( c, "getFileLine READBIN without length" );
	                // Binary reads are limited to between 1 and 512 bytes.
	                if( !c.parseNumber( oper[1], length ) ||
	                    length[0] <= 0 ||
	                    length[0] > 512 )
	                    return k.reportError( c, "getFileLine READBIN - length" );
	                len = (int)length[0];
	            }
	        }
	
	    // The file is opened only when there is no open stream, so repeated calls continue reading
	    // where the last call stopped.
	    if( null == fdesc ) {
	        // A name that contains '@' is expanded through resolvePath before it is opened.
	        if( -1 != fileName.toString().indexOf('@') ) {
	            strBuff = FileUtil.resolvePath( fileName.toString() );
	        } else
	            strBuff = fileName.toString();
	
	        if( binFile ) {
	            try {
	                fdesc = new FileInputStream(new File(strBuff));
	            } catch( Exception e ) {
	                fdesc = null;
	            }
	        } else {
	            fdesc = FileUtil.openReader(strBuff, null, "r", false);
	        }
	
	        // The stream is stored before the null check, so a failed open leaves the context
	        // input null.
	        if( hndl <= 0 )
	            c.input = fdesc;
	        else if( null != fdesc )
	        {
	            c.variables[hndl] = MainMvConf.addHandle(fdesc);
	        }
	
	        if( fdesc == null ) {
	            return 0;
	        }
	    }
	    
	    if (binFile) {
	        int cnt;
	        byte[] bBuf = new byte[len];
	
	        try {
	          cnt = ((FileInputStream)fdesc).read( bBuf );
	        } catch( IOException e ) {
	          cnt = 0;
	        }
	        if( cnt > 0 ) {
	          varBuff.data.setBytes( bBuf, 0, cnt, (short) 5 );
	          // A short read stores the bytes it got, but it falls through to close the stream and
	          // returns 0, which marks the end of the file.
	          if( cnt == len )
	            return 1;
	        }
	    } else {
	        try {
	          inputLine = ((BufferedReader)fdesc).readLine();
	        } catch( IOException e ) {
	            inputLine = null;
	        }
	        if( inputLine != null ) {
	          // the line without its ending, as the other line readers give it (writeFileLine adds its own)
	          varBuff.data.setTypedString(inputLine, (short) 4);
	          return 1;
	        }
	    }
	
	    // At end of file or on a read error, the stream is closed and its handle or context input
	    // is cleared, so the next call opens the file again.
	    if( fdesc != null )
	        if( fdesc instanceof BufferedReader )
	            FileUtil.closeQuietly((BufferedReader)fdesc);
	        else if( fdesc instanceof FileInputStream )
	            try{
	                ((FileInputStream)fdesc).close();
	            }
	            catch( IOException e ){}
	
	    if( hndl <= 0 )
	        c.input = null;
	    else {
	        MainMvConf.releaseHandle ((int)c.variables[hndl]);
	        c.variables[hndl] = 0;
	    }
	
	    return 0;
	}

	/** writeToDeviceLog( String ) - write to proper device log the string
	 * performs evaluting of input parameter;
	 * performs writing to log;
	 * return 1 if ok, or 0 otherwise
	 * @param c - running context
	 * @param k - running command
	 */
	static int writeToDeviceLog2(CtrlWindow c, Command k) {
		StringBuffer sb;
		Device2 dev;
		
		sb = new StringBuffer("");
		
		if( (dev = c.context) == null) 
			return 0;
		
		
		if( !c.quoteInto( k.params, sb )
		  )
			return k.reportError( c, "syntax should be :var=writeToDeviceLog(String)");

		String devLogFileName = "@data\\"+dev.session.sessionName + ".log";
	    dev.errorCount++;
	    // After 12000 writes, the log is moved to a ".old" file, replacing any earlier one, and
	    // the count starts again at 1.
	    if( dev.errorCount > 12000 ) {
	      dev.errorCount = 1;
	      // error log is too long - start again
	      File fl1, fl;
	      String str1;
	                  
	      str1 = FileUtil.resolvePath(devLogFileName);
	      fl = new File( str1 );
	      str1 += ".old";
	      fl1 = new File( str1 );
	      fl1.delete();
	      fl.renameTo(fl1);
	    }
	    // Only the first 19 characters of the formatted date are kept as the line prefix.
	    String outStr = MainMvConf.formatDate(new java.util.Date()).substring(0, 19) + ": " + sb.toString();
	    FileUtil.writeLine(devLogFileName, outStr);
		return 1;
	}

	/**
	* assigns variables according to the device type (slots names etc)
	* usage:
	* 	$2 = getCardTypeInfo( $3 );
	* 	where $3 holds the card type. 
	* 	command returns 1 if ok and 0 otherwise (no device, wrong cardtype etc...)
	* 	$2 holds 
	* 		0 base card name
	* 		1 card slot level
	* 		2 nameone,
	* 		3 nametwo,
	* 		4 namethree,
	* 		5 nameFour,
	* 		6 descr
	*/
	
	static int getCardTypeInfo2( CtrlWindow c, Command k)
	{
		Device2 dev;
		EntryRegistry table;
		DeviceDesc spec;
		ScriptCommands3 cardSpec = null;
		int cardType;
		Variable v[];
		long tmpLong[];
		
		v = new Variable[7];
		tmpLong = new long[1];
		// All seven result slots are created before any input is checked, so they exist even when
		// the command later fails.
		for( int i=0; i<7; i++ ) {
			v[i] = c.resolveValue( k.resultIndex, i, true);
			if( v[i] == null )
				return k.reportError( c, "getCardTypeInfo: no var!");
		}
		
		// get the card Type 
		if( !c.parseNumber( k.params, tmpLong ) )
			return k.reportError( c, "syntax should be :var=getCardTypeInfo(CardType)");
		 
		cardType = (int)tmpLong[0];
		
		dev = c.context;
		if (dev == null || dev.model == null || dev.session.sessionName == null || dev.model.config == null) {
			if (dev != null)
				AlarmManager.raiseAlarm(dev.session.sessionName, "getCardTypeInfo:bad device",
						2, 2, false, dev, null, 0, null, null);
			return 0;
		}
		
		spec = dev.model;
		// The search walks up the parent chain to the first description that has an index; spec is
		// left pointing at that description.
		while( (table = spec.index) == null )
		{
			if( (spec = spec.parent) == null )
				break;
		}
		// find to get first card type that match't this cardType
		if( table == null )
		{
			int linkId = dev.model.config.typeId;
			AlarmManager.raiseAlarm(dev.session.sessionName, "getCardTypeInfo:no cards",
					2, 2, false, dev, null, 0, null, null);
			return 0;
		}
		
		// The index is tried first, then the description's own entries.
		if( (cardSpec = table.findByIndex( cardType )) == null &&
			(cardSpec = spec.findEntry( cardType )) == null ) {
			int linkId = dev.model.config.typeId;
			AlarmManager.raiseAlarm(dev.session.sessionName, "getCardTypeInfo:wrong cards type",
					2, 2, false, dev, null, 0, null, null);
			return 0;
		}
		
		v[0].data.setTypedString( cardSpec.config.baseName, (short) 4);
		v[1].data.setLong(  cardSpec.config.slotLevel, (short) 2);
		v[2].data.setTypedString( cardSpec.config.nameOne, (short) 4);
		v[3].data.setTypedString( cardSpec.config.nameTwo, (short) 4);
		v[4].data.setTypedString( cardSpec.config.nameThree, (short) 4);
		v[5].data.setTypedString( cardSpec.config.nameFour, (short) 4);
		// A null fifth name is replaced by the text "no description".
		v[6].data.setTypedString((cardSpec.config.nameFive==null)?"no description" : cardSpec.config.nameFive, (short) 4); // description
		return 1;
	}

	/** arg = makeDateTime( Month Day Year Hour Min Sec )
	 *        all args are integers !!!
	 * @param c - current context
	 * @param k - current command
	 */
	static int makeDateTime2( CtrlWindow c, Command k)
	{
		int Month, Day, Year, Hour, Min, Sec;
		Variable resultVar;
		String args[];
		long res[], resVal;
		Date date;
		
		res= new long[1];
		resultVar = null;
		
		if( k.resultIndex == '\0' ||
			k.targetVar == null ||
			k.params == null ||
			(args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 6 )) == null ||
			args.length < 6 )
			return k.reportError( c, "syntax should be : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)" );
		
		// A '^' target receives the value in a variable; any other target is written to the
		// register at resultIndex.
		if( k.targetVar.charAt( 0 ) == '^' &&
			(resultVar =c.resolveValue( k.targetVar, true, null)) == null )
			return k.reportError( c, "makeDateTime: error in result var");
		
		// Month   
		if( !c.parseNumber( args[0], res) )
			return k.reportError( c, "month error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Month = (int)res[0];
		
		// Day   
		if( !c.parseNumber( args[1], res) )
			return k.reportError( c, "day   error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Day = (int)res[0];
				
		// Year  
		if( !c.parseNumber( args[2], res) )
			return k.reportError( c, "year  error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Year = (int)res[0];
		
		// Hour  
		if( !c.parseNumber( args[3], res) )
			return k.reportError( c, "hour  error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Hour = (int)res[0];
		
		// Min   
		if( !c.parseNumber( args[4], res) )
			return k.reportError( c, "min   error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Min = (int)res[0];
		
		// Sec   
		if( !c.parseNumber( args[5], res) )
			return k.reportError( c, "sec   error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Sec = (int)res[0];
		
		
		date = new Date();
		// Date.UTC treats Month as zero-based and Year as an offset from 1900, so the script must
		// pass values in that form; they are not adjusted here.
		resVal = Date.UTC(Year, Month, Day, Hour, Min, Sec);
		// adjust by the default time zone offset and convert to seconds
		resVal = (resVal) + date.getTimezoneOffset()*60*1000;
		resVal = resVal/1000;
			
		if( resultVar == null )
			c.variables[ k.resultIndex ] = resVal;
		else
		  resultVar.data.setLong( resVal, (short) 2 );
		return 1;
	}
	
	static int packIntoVar2( CtrlWindow c, Command k )
	{
		String args[]; 
		TypedValue fromVal = new TypedValue();
		Variable v;
		String st1;
		long numbers[] = new long[1];
		long offset;
		int length, ind;

		if( k.params == null ||
			(args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 4 )) == null ||
			(ind = args.length) < 3 )
			return k.reportError( c, "syntax should be : packIntoVar(toVar offset from [len /TEXT or OstetStr only/]);");
		
		if( (v =c.resolveValue( args[0], true, null)) == null )
			return k.reportError( c, "packIntoVar: error in toVar");
			
		if( !c.parseNumber( args[1], numbers) )
			return k.reportError( c, "packIntoVar: Error in OFFSET parameter");
		offset = numbers[0];
		
		if( evaluateOperand( c, fromVal, args[2] ) != 1 )
			return k.reportError( c, "packIntoVar: Error in FROM parameter");
		
		if( ind > 3 )
		{ // user pointed length parameter 
			if( fromVal.getType() != 4 &&
				fromVal.getType() != 5 )
				return k.reportError( c, "packIntoVar: LEN parameter may be indicated only for TEXT or OctetString");
			
			if( !c.parseNumber( args[3], numbers) )
				return k.reportError( c, "packIntoVar: error in LENGTH parameter");
			length = (int)numbers[0];
			
			fromVal.setLength2( length);
		}
		
		// The target is always turned into an OctetString, whatever type it held before.
		v.data.setType( (short) 5 );
		// The required size is offset plus the source length; for example, offset 10 with a 4-byte
		// value needs 14 bytes, and a variable shorter than that is grown.
		length = (int)offset + fromVal.getLength();
		if( length > v.data.getLength() )
		{
			// The target is grown only when it is too short, and never beyond 512 characters,
			// which is the same cap used for binary reads.
			if( length > 512 )
				return k.reportError( c, "packIntoVar: the result LENGTH is to big");
			v.data.setLength2( length);
		}
		
		st1 = "";
		if( fromVal.isString() )
		{
			// Only the first getLength characters are copied, so a LEN argument given earlier
			// truncates the text before it is packed.
			st1 = fromVal.getStringBuffer().toString().substring(0, fromVal.getLength());
		} else
			if( fromVal.isInteger() )
		{
			long tmpLong;

			tmpLong = fromVal.getLong();
			// These numeric types are encoded with longToBytes, while other integers keep only the
			// part of encodeLong after its first four characters.
			if( (fromVal.getType() == 70)  || 
				(fromVal.getType() == 74) ||
				(fromVal.getType() == 75 ) )
				st1 = TypedValue.longToBytes( tmpLong);
			else
				st1 = TypedValue.encodeLong( tmpLong).substring(4);

		} else if( fromVal.isDouble() )
			st1 = TypedValue.encodeLong( Double.doubleToLongBits(fromVal.getDouble()) );

		v.data.setStringAt(st1, (int)offset);

		return 1;		
	}
	
	static int unpackFromVar2( CtrlWindow c, Command k)
	{
		String args[];
		Variable from, to;
		long numbers[] = new long[1];
		String proc;
		long offset;
		int length, ind;

		if( k.resultIndex == '\0' ||
			k.targetVar == null ||
			k.targetVar.charAt( 0 ) != '^' ||  // var required, may be string or OctetString
			k.params == null ||
			k.params.charAt( 0 ) != '^' ||  // var required
			(args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 4 )) == null ||
			(ind = args.length) < 3 )
			return k.reportError( c, "syntax should be:toVar=unpackFromVar(fromVar offset TEXT|OctetStr|NUMBER|NUMBER64|FLOAT [len /TEXT or OstetStr only/]);");
		
		if( (to =c.resolveValue( k.targetVar, true, null)) == null )
			return k.reportError( c, "unpackFromVar: error in toVar");
			
		if( (from =c.resolveValue( args[0], false, null )) == null )
			return k.reportError( c, "unpackFromVar: error in fromVar");
		
		if( !c.parseNumber( args[1], numbers) )
			return k.reportError( c, "unpackFromVar: Error in OFFSET parameter");
		offset = numbers[0];
		
		
		// getting type
		if( args[2].equalsIgnoreCase("TEXT") )
			to.data.setType((short) 4 );
		else if( args[2].equalsIgnoreCase("OctetStr") )
			to.data.setType((short) 5 );
		else if( args[2].equalsIgnoreCase("NUMBER") )
		{
			// NUMBER takes 4 characters and NUMBER64 and FLOAT take 8; text types keep their
			// current length unless LEN is given.
			to.data.setType((short) 2 );
			to.data.setLength2(4);
		} else if( args[2].equalsIgnoreCase("NUMBER64") )
		{
			to.data.setType((short) 74 );
			to.data.setLength2(8);
		} else if( args[2].equalsIgnoreCase("FLOAT") )
		{
			to.data.setType((short) 73 );
			to.data.setLength2(8);
		} else
			return k.reportError( c, "unpackFromVar: Error in TYPE parameter");
		
		if( ind > 3 )
		{ // user pointed length parameter 
			if( to.data.getType() != 4 &&
				to.data.getType() != 5)
				return k.reportError( c, "unpackFromVar: LENGTH parameter may be indicated only for TEXT or OctetString");
			
			if( !c.parseNumber( args[3], numbers) )
				return k.reportError( c, "unpackFromVar: error in LENGTH parameter");
			length = (int)numbers[0];
		
			to.data.setLength2( length);
		}
		
		// The bounds check must come after the type and the optional length are set, because both
		// change the target length it compares against.
		if( offset + to.data.getLength() > from.data.getLength() )
			return k.reportError( c, "unpackFromVar: offset="+offset+" is too big: toVar_len="+to.data.getLength()+" fromVar_len="+from.data.getLength());
		
		// The extracted slice runs from offset up to offset plus the target length, so a NUMBER
		// read at offset 4 takes characters 4 to 7 of the source buffer.
		proc = from.data.getStringBuffer().substring((int)offset, (int)offset + to.data.getLength() );
		switch( to.data.getType() )
		{
		case 2: 
		case 74: to.data.setLong( TypedValue.stringToLong( proc)); break;
		case 4:
		case 5: to.data.setString(proc ); break;
		// A FLOAT is rebuilt from the raw long bits, which mirrors the doubleToLongBits encoding
		// used when packing.
		case 73: to.data.setDouble(Double.longBitsToDouble( TypedValue.stringToLong( proc) ) ); break;
		default: break;
		}
		return 1;
	}
	
	static int  startUDPServer2(  CtrlWindow c, Command k)
	{
		String args[]; 
		String prgPath, serviceName;
		StringBuffer sb = new StringBuffer(""), serv;
		long port[] = new long[1];
		int udp;
		
		serviceName = null;
		serv = new StringBuffer("");
		
		if( k.params == null ||
		    (args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 3 )) == null ||
		    args.length < 2 ||
		    !c.parseNumber( args[0], port ) ||
		    !c.quoteInto(  args[1], sb) )
			return k.reportError( c, "syntax should be : startUDPServer(port descriptor_path)" );
		
		// The third argument, the service name, is optional and stays null when it is not given.
		if( args.length >= 3)
		{
			if( !c.quoteInto(  args[2], serv) )
				return k.reportError( c, "startUDPServer: error in service_name" );
			serviceName = serv.toString();
		}
		prgPath = sb.toString();
		udp = (int)port[0];

		// A nonzero result from startServer counts as success.
		if( UdpServerManager.startServer(udp, prgPath, serviceName) != 0 )
			return 1;
		return 0;
	}
	
	static int getUDPRequest2(  CtrlWindow c, Command k)
	{
		VariableTable vTab;
		Variable v;
		String args[];
		int reqLen, len, offs, ind;
		
		if( c.udpListener == null )
			return 0;
		
		reqLen = c.udpListener.length;
		ind = offs = 0;
		if( k.targetVar == null ||             
		    k.targetVar.equals("") ||          
		    (vTab = c.getVarTable( k.targetVar, true )) == null )
			return k.reportError( c, "error in getUDPRequest");
		
		// parameters look as: $handleRegister sourceHostVar
		if( k.params != null )
		{
			// The first parameter is read as a register only when it starts with '$'; otherwise it
			// is skipped and only the host variable is set.
			if( (args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 2 )).length > 0 &&
			    args[0].charAt( 0 ) == '$' )
			{
				ind = (int)com.telvavex.util.AddressUtils.parseNumberAt( args[0], null, 1);
				// The register receives the request id, so a later command can refer to this
				// request.
				c.variables[ ind ] = c.udpListener.id;
			}
			if(args.length >= 2 && (v =c.resolveValue( args[1], true, null)) != null)
				
				v.data.setString(c.udpListener.address.getHostAddress(), (short) 4);
		} 

		// split the request into chunks of at most 512 characters
		ind = 0;
		// Each 512-character chunk goes into the next index of the table; for example, a
		// 1100-character request fills entries 0, 1 and 2 with 512, 512 and 76 characters.
		while( reqLen > 0 )
		{
			if( (v = vTab.getVariable( ind)) == null )
				v = vTab.createVariableAt( ind );
            ind++;
			len = 512;
			if( len > reqLen )
				len = reqLen;
			v.data.setString(c.udpListener.payload.substring( offs, offs + len ), (short) 5);
			reqLen -= len;
			offs += len;
		}
		
		// Entries left over from an earlier, longer request are removed, so the table holds only
		// the chunks of this request.
		vTab.truncateFrom( ind );
		return 1;
	}

  /**
   * Sends the bytes of a script variable as a UDP response through an existing listener. Returns 1
   * when posted, 0 when no listener could be found, or the reportError result on bad syntax.
   */
  static int setUDPResponse2( CtrlWindow currentWindow, Command currentCommand )
  {
    UdpListener udpL = null;
    long[] longData = new long[ 1 ];
    String[] s = null;
    // Params are split on spaces into at most three fields: the "var,port" pair, then the optional
    // alternate host and alternate port.
    if ( ( currentCommand.params != null ) && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 3 ) ) != null ) && ( s.length > 0 ) )
    {
      String[] sarr;
      if ( ( ( sarr = AddressUtils.splitFields( ( char ) ',', s[ 0 ], ( int ) 2 ) ) != null ) && ( sarr.length > 0 ) )
      {
        Variable v;
        if ( ( v = currentWindow.resolveValue( sarr[ 0 ], false, null ) ) != null )
        {
          // A non-null aObject means an earlier step already prepared the listener, so the port
          // lookup is skipped and only the payload and optional host are set on it.
          if ( currentWindow.udpListener == null )
          {
            // The port is required only when no listener is prepared yet; without it the command
            // returns 0 rather than reporting a syntax error.
            if ( ( sarr.length < 2 ) || ( !currentWindow.parseNumber( sarr[ 1 ], longData ) ) )
            {
              return ( 0 );
            }


            int port = ( int ) longData[ 0 ];

            if ( UdpServerManager.servers != null )
            {
              for ( int i = 0; i < UdpServerManager.servers.size(); i++ )
              {
                // Only entries with an open socket and the same port qualify; the first match
                // wins.
                if ( ( ( udpL = ( UdpListener ) UdpServerManager.servers.elementAt( i ) ) != null ) && ( udpL.socket != null ) && ( udpL.port == port ) )
                {
                  currentWindow.udpListener = udpL;
                  break;
                }
              }
            }

            // No open listener on that port: return 0 quietly instead of reporting an error.
            if ( currentWindow.udpListener == null )
            {
              return ( 0 );
            }

            // The listener found in UdpServers is only used as a template; a fresh UdpListener
            // sharing its socket and addresses carries this response, so the shared entry's data,
            // length and host fields are never overwritten.
            currentWindow.udpListener = new UdpListener( currentWindow.udpListener.port, currentWindow.udpListener.queueSize, 0, currentWindow.udpListener.fileName, currentWindow.udpListener.owner, currentWindow.udpListener.socket, null, currentWindow.udpListener.address, currentWindow.udpListener.remotePort ); // Make sure we won't use the active udpListener !!
          }
          currentWindow.udpListener.length = v.data.getLength();
          currentWindow.udpListener.data = v.data.getBytes();

          // An alternate host needs both a quoted host and a numeric port; giving only one of them
          // is an error rather than a partial override.
          if ( s.length > 1 )
          {
            StringBuffer alternateHost = new StringBuffer( "" );
            if ( ( s.length < 3 ) || ( ( !currentWindow.quoteInto( s[ 1 ], alternateHost ) || ( !currentWindow.parseNumber( s[ 2 ], longData ) ) ) ) )
            {
              return ( currentCommand.reportError( currentWindow, "setUDPResponse: error in alternative ipaddress or altport" ) );
            }
            currentWindow.udpListener.hostName = alternateHost.toString();
            currentWindow.udpListener.alternatePort = ( int ) longData[ 0 ];
          }
          // aObject is cleared after posting so the next setUDPResponse call starts a fresh port
          // lookup.
          ServiceRouter.postResult( currentWindow.udpListener );
          currentWindow.udpListener = null;
          return ( 1 );
        }
      }
    }
    return ( currentCommand.reportError( currentWindow, "syntax should be : setUDPResponse(varresp)" ) );
  }

  static int trimVarArray2( CtrlWindow currentWindow, Command currentCommand )
  {
    long[] longData = new long[ 1 ];
    String[] s = null;
    // The first field must name a table variable, marked by a leading '^'; the second is the new
    // element count.
    if ( ( currentCommand.params != null ) && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null ) && ( s.length >= 2 ) && ( s[ 0 ].charAt( 0 ) == '^' ) )
    {
      VariableTable vTable;
      if ( ( vTable = currentWindow.getVarTable( s[ 0 ], true ) ) != null )
      {
        if ( currentWindow.parseNumber( s[ 1 ], longData ) )
        {
          // Check if we are growing
          int newSize = ( int ) longData[ 0 ];
          // trimVarArray only shrinks: for a table of 5 and newSize 8 nothing changes, while
          // newSize 3 keeps elements 0 to 2.
          if ( vTable.size() <= newSize )
          {
            // Do nothing, array is not larger than newSize
            return ( 1 );
          }
          // Truncate
          vTable.truncateFrom( newSize );

          return ( 1 );
        }
      }
    }
    return ( currentCommand.reportError( currentWindow, "Syntax: trimVarArray(vararray NewNumberOfElements)" ) );
  }

  /**
   * Copies the SNMP agent settings into slots 0 to 16 of the table variable, creating any missing
   * slot. Slot order is the contract read by scripts: ports, communities, four trap hosts,
   * version, auth protocol, contact, location, name, description, security level, enabled flag,
   * password. The short argument picks the stored type, 2 for numbers and 4 for strings.
   */
  static int getSNMPAgentConfig2( CtrlWindow currentWindow, Command currentCommand )
  {
    VariableTable vTable = null;
    Variable v = null;

    if ( ( vTable = currentWindow.getVarTable( currentCommand.params, true ) ) == null )
    {
      return ( currentCommand.reportError( currentWindow, "getSNMPAgentConfig(var): error in var" ) );
    }

    v = vTable.getVariable( 0 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 0 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.agentPort, ( short ) 2 );

    v = vTable.getVariable( 1 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 1 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.trapPort, ( short ) 2 );

    v = vTable.getVariable( 2 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 2 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.readCommunity, ( short ) 4 );

    v = vTable.getVariable( 3 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 3 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.writeCommunity, ( short ) 4 );

    v = vTable.getVariable( 4 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 4 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[0],( short )4 );

    v = vTable.getVariable( 5 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 5 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[1],( short )4 );

    v = vTable.getVariable( 6 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 6 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[2],( short )4 );

    v = vTable.getVariable( 7 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 7 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[3],( short )4 );

    v = vTable.getVariable( 8 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 8 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.snmpVersion, ( short ) 2 );

    v = vTable.getVariable( 9 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 9 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.authProtocol, ( short ) 2 );

    v = vTable.getVariable( 10 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 10 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.contact, ( short ) 4 );

    v = vTable.getVariable( 11 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 11 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.location, ( short ) 4 );

    v = vTable.getVariable( 12 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 12 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.sysName, ( short ) 4 );

    v = vTable.getVariable( 13 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 13 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.sysDescr, ( short ) 4 );

    v = vTable.getVariable( 14 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 14 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.securityLevel, ( short ) 2 );

    v = vTable.getVariable( 15 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 15 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.agentEnabled, ( short ) 2 );

    v = vTable.getVariable( 16 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 16 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.authPassword, ( short ) 4 );

    return ( 1 );
  }

  /**
   * Writes back only the first eight slots in the getSNMPAgentConfig layout (ports, communities,
   * trap hosts); slots missing in the table leave the current setting unchanged.
   */
  static int setSNMPAgentConfig( CtrlWindow currentWindow, Command currentCommand )
  {
    // params is expected as one marker character followed by a decimal table index, such as "^12";
    // any other form throws NumberFormatException.
    int vIndex = Integer.parseInt( currentCommand.params.substring( 1 ) );

    Variable v0 = currentWindow.variableTable.setFieldValue( vIndex, 0 );
    Variable v1 = currentWindow.variableTable.setFieldValue( vIndex, 1 );
    Variable v2 = currentWindow.variableTable.setFieldValue( vIndex, 2 );
    Variable v3 = currentWindow.variableTable.setFieldValue( vIndex, 3 );
    Variable v4 = currentWindow.variableTable.setFieldValue( vIndex, 4 );
    Variable v5 = currentWindow.variableTable.setFieldValue( vIndex, 5 );
    Variable v6 = currentWindow.variableTable.setFieldValue( vIndex, 6 );
    Variable v7 = currentWindow.variableTable.setFieldValue( vIndex, 7 );

    if ( !MainMvConf.licensed )
    {
      int flags = MainMvConf.simFlags;
    }
    if ( v0 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.agentPort = ( int ) v0.data.getLong();
    }
    if ( v1 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapPort = ( int ) v1.data.getLong();
    }
    if ( v2 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.readCommunity = v2.data.getString();
    }
    if ( v3 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.writeCommunity = v3.data.getString();
    }
    if ( v4 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[0] = v4.data.getString();
    }
    if ( v5 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[1] = v5.data.getString();
    }
    if ( v6 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[2] = v6.data.getString();
    }
    if ( v7 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[3] = v7.data.getString();
    }
    // Settings are persisted only when unlicensed and bit 2 of simFlags is clear.
    if ( !MainMvConf.licensed && ( ( MainMvConf.simFlags & ( int ) 2 ) == ( int ) 0 ) )
    {
      MainMvConf.saveBridgeSettings( MainMvConf.serialNumber, MainMvConf.listenPort );
    }
    return ( 1 );
  }

  /**
   * Builds a "SYSSCHED<name>" session parameter from slots 0 to 9 of a table variable. Only
   * supervisors may call it; others get -1.
   */
  static int addScheduler2( CtrlWindow currentWindow, Command currentCommand )
  {
    String params = "";

    Variable[] sched = new Variable[ 10 ];
    String name = null;
    String grp = null;

    String saddr = "";
    long lstart = 0;
    int month = 0;
    int dayOfMonth = 0;
    int dayOfWeek = 0;
    int hour = 0;
    int minute = -1;
    long timeout = 0;
    if ( !UserAuthManager.requireSupervisor( currentWindow ) )
    {
      return ( -1 );
    }
    String[] ss = null;
    if ( ( currentCommand.params != null ) && ( currentCommand.params.charAt( 0 ) == '^' ) && ( ( ss = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null ) && ( ss.length > 0 ) )
    {
      VariableTable vTable;
      if ( ( vTable = currentWindow.getVarTable( ss[ 0 ], false ) ) == null )
      {
        return ( currentCommand.reportError( currentWindow, "addScheduler: error in var" ) );
      }

      // Slots 0 to 2 (name, group, start) are mandatory; missing later slots keep their defaults,
      // such as minute -1 and an empty command.
      for ( int j = 0; j < 10; j++ )
      {
        sched[ j ] = vTable.getVariable( j );
        String s = "addScheduler: error in parameter " + j;
        if ( sched[ j ] == null )
        {
          if ( j < 3 )
          {
            return ( currentCommand.reportError( currentWindow, s ) );
          }
        }
        else // sched[j] not null
        {
          switch ( j )
          {
            case 0:
              name = sched[ j ].data.getString();
              break;
            case 1:
              grp = sched[ j ].data.getString();
              break;
            case 2:
              if ( ( lstart = sched[ j ].data.getLong() ) < 0 )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 3:
              if ( ( ( month = ( int ) sched[ j ].data.getLong() ) < 0 ) || ( month > 12 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 4:
              if ( ( ( dayOfMonth = ( int ) sched[ j ].data.getLong() ) < 0 ) || ( dayOfMonth > 31 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 5:
              if ( ( ( dayOfWeek = ( int ) sched[ j ].data.getLong() ) < 0 ) || ( dayOfWeek > 7 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 6:
              if ( ( ( hour = ( int ) sched[ j ].data.getLong() ) < 0 ) || ( hour > 24 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 7:
              // Minute allows -1, the default when slot 7 is absent.
              if ( ( ( minute = ( int ) sched[ j ].data.getLong() ) < -1 ) || ( minute > 59 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 8:
              timeout = sched[ j ].data.getLong();
              break;
            case 9:
              saddr = sched[ j ].data.getString();
              break;
          }
        }
      }

      // Fields are joined with ':' in a fixed order that a reader of the parameter depends on, for
      // example "grp:60:0:0:0:8:30:0:cmd". The name goes into the key, not the value.
      params = grp + ":" + lstart + ":" + month + ":" + dayOfMonth + ":" + dayOfWeek + ":" + hour + ":" + minute + ":" + timeout + ":" + saddr;

      Device2 ed;
      // The optional "GLOBAL" field targets the global settings device instead of the window's
      // device; this rule is shared by the other scheduler commands.
      if ( ( ss.length > 1 ) && ( ss[ 1 ].equals( "GLOBAL" ) ) )
      {
        ed = MainMvConf.settings;
      }
      else
      {
        ed = currentWindow.context;
      }

      if ( ( ed != null ) && ( ed.session != null ) )
      {
        String s = "SYSSCHED" + name;
        return ( ed.session.setParam( s, params, true ) );
      }
      return ( 0 );
    }
    return ( currentCommand.reportError( currentWindow, "syntax should be:addScheduler(var [GLOBAL]);" ) );
  }

  /**
   * Finds a schedule by exact title and copies its fields into the target table; returns 0 when
   * there are no schedules or the title is not found.
   */
  static int getSchedulerByName2( CtrlWindow currentWindow, Command currentCommand )
  {
    int currschindex = -1;
    StringBuffer schedName = new StringBuffer( "" );
    String[] s = null;
    if ( ( currentCommand.resultIndex != '\0' ) && ( currentCommand.targetVar != null ) && ( currentCommand.targetVar.charAt( 0 ) == '^' ) && ( currentCommand.params != null ) && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null ) && ( s.length > 0 ) )
    {
      Device2 ed;
      if ( ( s.length > 1 ) && ( s[ 1 ].equals( "GLOBAL" ) ) )
      {
        ed = MainMvConf.settings;
      }
      else
      {
        ed = currentWindow.context;
      }

      if ( ( ed != null ) && ( currentWindow.quoteInto( s[ 0 ], schedName ) ) )
      {
        if ( ed.schedules == null )
        {
          return ( 0 );
        }
        String Name2LocateSchedule = schedName.toString();
        for ( int j = 0; j < ed.schedules.size(); j++ )
        {
          Schedule sched = ( Schedule ) ed.schedules.elementAt( j );
          if ( sched.title.equals( Name2LocateSchedule ) )
          {
            currschindex = j;
            break;
          }
        }
        if ( currschindex == -1 )
        {
          return ( 0 ); 
        }
        return ( getSchedulerVars( currentWindow, currentCommand, currschindex, ed ) );
      }
      else
      {
        return ( currentCommand.reportError( currentWindow, "getSchedulerByName: error in name " ) );
      }
    }
    return ( currentCommand.reportError( currentWindow, "error in: toVar=getSchedulerByName(name [GLOBAL]);" ) );
  }

  static int getSchedulerByIndex2( CtrlWindow currentWindow, Command currentCommand )
  {
    return ( getSchedulerVars( currentWindow, currentCommand, -1, null ) );
  }

  /**
   * Shared by the name and index lookups. An index of -1 means the command params still hold the
   * index; a caller that has already looked up the schedule passes its index and device.
   */
  static int getSchedulerVars( CtrlWindow currentWindow, Command currentCommand, int currschindex, Device2 ed )
  {
    long[] longData = new long[ 1 ];
    VariableTable vTable = null;
    String[] s = null;

    if ( currschindex == -1 )
    {
      if ( ( currentCommand.resultIndex != '\0' ) && ( currentCommand.targetVar != null ) && ( currentCommand.targetVar.charAt( 0 ) == '^' ) && ( currentCommand.params != null ) && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null ) && ( s.length > 0 ) )
      {
        if ( ( s.length > 1 ) && ( s[ 1 ].equals( "GLOBAL" ) ) )
        {
          ed = MainMvConf.settings;
        }
        else
        {
          ed = currentWindow.context;
        }

        if ( ( ed == null ) || ( ed.schedules == null ) )
        {
          return ( 0 );
        }

        if ( currentWindow.parseNumber( s[ 0 ], longData ) )
        {
          currschindex = ( int ) longData[ 0 ];
          // If INDEX = -1: just get the current Scheduler, if exists 
          if ( currschindex == -1 )
          {
            currschindex = ed.scheduleIndex;
          }

          // Only the upper bound is checked here.
          if ( currschindex >= ed.schedules.size() )
          {
            return ( 0 );
          }
        }
        else
        {
          return ( currentCommand.reportError( currentWindow, "getSchedulerByIndex: Error in INDEX parameter" ) );
        }
      }
      else
      {
        return ( ( currentCommand.reportError( currentWindow, "error in: toVar=getSchedulerByIndex(index [GLOBAL]);" ) ) );
      }
    }

    if ( ( vTable = currentWindow.getVarTable( currentCommand.targetVar, true ) ) == null )
    {
      return currentCommand.reportError( currentWindow, "getScheduler...: error in toVar" );
    }

    if ( currschindex == -1 )
    {
      return 0;
    }


    // Slot layout: 0 title, 1 group, 2 repeat seconds, 3 month, 4 day of month, 5 day of week, 6
    // hour, 7 minute, 8 start time, 9 command, 10 next time, 11 timeout. It differs from the
    // addScheduler input layout, where slot 2 is the start time.
    Schedule sched = ( Schedule ) ed.schedules.elementAt( currschindex );

    Variable v = vTable.getVariable( 0 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 0 );
    }
    v.data.setString( sched.title, ( short ) 4 /* VTYPE_STR */ );

    v = vTable.getVariable( 1 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 1 );
    }
    v.data.setString( sched.group, ( short ) 4 /* VTYPE_STR */ );

    v = vTable.getVariable( 2 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 2 );
    }
    v.data.setLong( sched.repeatSeconds, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 3 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 3 );
    }
    v.data.setLong( ( long ) sched.month );

    v = vTable.getVariable( 4 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 4 );
    }
    v.data.setLong( sched.dayOfMonth, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 5 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 5 );
    }
    v.data.setLong( sched.dayOfWeek, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 6 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 6 );
    }
    v.data.setLong( sched.hour, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 7 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 7 );
    }
    v.data.setLong( sched.minute, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 8 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 8 );
    }
    v.data.setLong( sched.startTime, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 9 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 9 );
    }
    // A null command is stored as an empty string so slot 9 always holds a string.
    String saddr = "";
    if ( sched.command != null )
    {
      saddr = sched.command;
    }
    v.data.setString( saddr, ( short ) 4 /* VTYPE_STR */ );

    v = vTable.getVariable( 10 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 10 );
    }
    v.data.setLong( sched.nextTime, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 11 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 11 );
    }
    v.data.setLong( sched.timeout, ( short ) 2 /* VTYPE_INT */ );

    return ( 1 );
  }

  static int delSchedulerByName2( CtrlWindow currentWindow, Command currentCommand )
  {
    String[] s = null;
    Device2 ed;
    StringBuffer schedName = new StringBuffer( "" );
    if ( !(
            ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null )
            && ( s.length > 0 ) ) )
    {
      return ( currentCommand.reportError( currentWindow, "error in: delSchedulerByName(name);" ) );
    }
    if ( ( s.length > 1 ) && ( s[ 1 ].equals( "GLOBAL" ) ) )
    {
      ed = MainMvConf.settings;
    }
    else
    {
      ed = currentWindow.context;
    }

    if ( ( ed != null ) && ( ed.schedules != null ) )
    {
      if ( currentWindow.quoteInto( s[ 0 ], schedName ) )
      {
        Session2 session = ed.session;
        if ( session == null )
        {
          return ( 0 );
        }
        String Name2LocateSchedule = schedName.toString();
        String s2 = "SYSSCHED" + Name2LocateSchedule;
        // Deletion goes through the session parameter, not ed.schedules directly, keeping the same
        // "SYSSCHED" key form as addScheduler.
        return ( session.removeParam( s2, true ) );
      }
      else
      {
        return ( currentCommand.reportError( currentWindow, "delSchedulerByName: error in name" ) );
      }
    }
    else
    {
      return ( 0 );
    }
  }

  static int closeSqlResult( CtrlWindow currentWindow )
  {
    if ( MainMvConf.sqlMode == SqlType.SQL_NONE )
    {
      return 0;
    }
    if ( currentWindow.statement != null )
    {
      SqlManager.closeStatement( currentWindow.statement );
      currentWindow.statement = null;
    }
    return ( 1 );
  }

  static int sqlExec2( CtrlWindow currentWindow, Command currentCommand )
  {
    StringBuffer squery = new StringBuffer( "" );
    if ( MainMvConf.sqlMode == SqlType.SQL_NONE )
    {
      return 0;
    }
    boolean leave = false;
    String s = currentCommand.params;
    int n;
    // The flag must follow a space and cannot start params; it is stripped before the query is
    // unquoted.
    if ( ( n = currentCommand.params.indexOf( " LETOTHERSWORK" ) ) > 0 )
    {
      s = currentCommand.params.substring( 0, n );
      leave = true;
    }

    if ( !currentWindow.quoteInto( s, squery ) )
    {
      return ( currentCommand.reportError( currentWindow, "syntax should be :var=sqlExec(RequestString [LETOTHERSWORK])" ) );
    }
    String query = squery.toString();
    String nextQuery = null;
    if ( currentWindow.lastQuery == null )
    {
      currentWindow.lastQuery = "";
    }
    int len;
    // A query ending in "\n&" is continued by the next sqlExec call
    if ( ( ( len = query.length() ) >= 2 ) && ( query.charAt( len - 2 ) == '\n' ) && ( query.charAt( len - 1 ) == '&' ) )
    {
      nextQuery = query.substring( 0, len - 2 );
      currentWindow.lastQuery += nextQuery;
      return ( 1 );
    }
    currentWindow.lastQuery += query;
    // Any previous statement is closed before a new query runs, so a window holds at most one open
    // statement.
    if ( currentWindow.statement != null )
    {
      SqlManager.closeStatement( currentWindow.statement );
      currentWindow.statement = null;
    }
    // With LETOTHERSWORK the query runs through StatementOpener and -1 is returned, meaning the
    // result comes later; lastQuery is cleared in both paths so the next call starts empty.
    if ( leave )
    {
      ScriptState oldState = new ScriptState( currentCommand, currentWindow, currentWindow.lastQuery, null, null, 0, 0, currentWindow.panel );
      new StatementOpener( oldState );
      currentWindow.lastQuery = null;
      return ( -1 );
    }
    currentWindow.statement = SqlManager.execute2( currentWindow.lastQuery, false, currentWindow.panel, currentWindow );
    currentWindow.lastQuery = null;
    if ( currentWindow.statement == null )
    {
      return ( 0 );
    }
    return ( 1 );
  }

  static int sqlResults2( CtrlWindow currentWindow, Command currentCommand )
  {
    if ( MainMvConf.sqlMode == SqlType.SQL_NONE )
    {
      return 0;
    }

    if ( ( currentCommand.targetVar == null ) || ( currentCommand.targetVar.charAt( 0 ) != '^' ) )
    {
      return ( currentCommand.reportError( currentWindow, "should be : var=sqlResults()" ) );
    }

    VariableTable vt = currentWindow.getVarTable( currentCommand.targetVar, true );
    if ( vt == null )
    {
      return ( 0 );
    }

    if ( currentWindow.statement == null )
    {
      return ( 0 );
    }

    // With LETOTHERSWORK the result rows are read through StatementCloser, and -1 is returned.
    if ( ( currentCommand.params != null ) && ( currentCommand.params.indexOf( "LETOTHERSWORK" ) != -1 ) )
    {
      ScriptState oldState = new ScriptState( currentCommand, currentWindow, null, null, null, 0, 0, vt );
      new StatementCloser( oldState );
      return ( -1 );
    }

    // A fill result of 0 closes the statement, so a later sqlResults call returns 0 until sqlExec
    // runs again.
    if ( SqlManager.fillResults( currentWindow.statement, vt, true ) == 0 )
    {
      if ( currentWindow.statement != null )
      {
        SqlManager.closeStatement( currentWindow.statement );
        currentWindow.statement = null;
      }
      return ( 0 );
    }
    return ( 1 );
  }

  static int setLedImage2( CtrlWindow currentWindow, Command currentCommand )
  {
    StringBuffer strBuffer = new StringBuffer( "" );
    int controlId;
    int ledNumber;

    String[] s = null;
    long[] controlIdLong = new long[ 1 ];
    long[] ledNumberLong = new long[ 1 ];
    if ( !(
            ( currentCommand.params != null )
            && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 3 ) ) != null )
            && ( s.length >= 3 ) ) )
    {
      return ( currentCommand.reportError( currentWindow, "error in: setLedImage(/controlId ledNumber BitmapName);" ) );
    }

    // Remove possible '/' prefixed to ControlId
    if ( s[ 0 ].charAt( 0 ) == '/' )
    {
      s[ 0 ] = s[ 0 ].substring( 1 );
    }

    if ( !currentWindow.parseNumber( s[ 0 ], controlIdLong ) )
    {
      return ( currentCommand.reportError( currentWindow, "setLedImage: Error in ControlId" ) );
    }
    controlId = ( int ) controlIdLong[ 0 ];

    if ( !currentWindow.parseNumber( s[ 1 ], ledNumberLong ) )
    {
      return ( currentCommand.reportError( currentWindow, "setLedImage: Error in LedNumber" ) );
    }

    ledNumber = ( int ) ledNumberLong[ 0 ];

    if ( !currentWindow.quoteInto( s[ 2 ], strBuffer ) )
    {
      return ( currentCommand.reportError( currentWindow, "setLedImage: error in bmp name" ) );
    }

    if ( currentWindow.view.setLedImage( controlId, ledNumber, strBuffer.toString() ) )
    {
      return ( 1 );
    }
    return ( currentCommand.reportError( currentWindow, "problems with setLedImage: cid=" + controlId + " ledn=" + ledNumber + " bmp=" + strBuffer.toString() ) );
  }

  static int sqlConnect( CtrlWindow currentWindow, Command currentCommand )
  {
    if ( MainMvConf.sqlMode == SqlType.SQL_NONE )
    {
      return 0;
    }
    // A connection already held by the window is reused; otherwise a free pooled one is tried
    // before opening one through ConnectionOpener, which returns -1.
    if ( currentWindow.panel != null )
    {
      return ( 1 );
    }
    currentWindow.panel = SqlManager.acquireFreeConnection();
    if ( currentWindow.panel != null )
    {
      return ( 1 );
    }
    ScriptState oldState = new ScriptState( currentCommand, currentWindow, null, null, null, 0, 0, null );
    new ConnectionOpener( oldState );
    return ( -1 );
  }

  /**
   * Saves the map under the name for this window; nothing is shown here despite the method name.
   */
  static int showWindow( CtrlWindow currentWindow )
  {
    String mapName = MainMvConf.getMapNameFor( currentWindow );
    MapFrame.saveMapByName( mapName );
    return ( 1 );
  }

/**
 * Script commands for TL1 settings, file output, user accounts, startup descriptors, list
 * selection and card selection. Each static command returns 1 on success and 0 for a negative
 * answer. Some return -1 or cmd.error(...) on failure.
 */
    /**
     * getTL1Config(var): fills var with {TL1TrapPort;TL1AlarmPort;TL1TrapInET;TL1SerialPort}
     */
    static int getTl1Config(CtrlWindow st, Command cmd) {
        VariableTable vt;
        if ((vt = st.getVarTable(cmd.params, true)) == null)
            return cmd.error(st, "getTL1Config(var): error in var");
        Variable v;
        if ((v = vt.get(0)) == null)
            v = vt.create(0);
        // The table gets the trap port at index 0, the alarm port at 1 and the trap-in-ET text at
        // 2. Missing entries are created first.
        v.setLong(MainMvConf.trapPort);
        if ((v = vt.get(1)) == null)
            v = vt.create(1);
        v.setLong(MainMvConf.alarmPort);
        if ((v = vt.get(2)) == null)
            v = vt.create(2);
        v.value.setText(MainMvConf.listenAddress);
        if ((v = vt.get(3)) == null)
            v = vt.create(3);
        // the serial port is always reported as 0
        v.setLong(0L);
        return 1;
    } // getTl1Config(..)

    /**
     * setTL1Config({TL1TrapPort;TL1AlarmPort;TL1TrapInET;TL1SerialPort})
     */
    static int setTl1Config(CtrlWindow st, Command cmd) {
        // The argument names a variable table. Entries 0..3 must all exist, otherwise nothing is
        // changed and an error is returned.
        int dnum = (int) AddressUtils.parseNumberAt(cmd.params, (int[]) null, 1);
        Variable v1 = st.variableTable.getVariable(dnum, 0);
        Variable v2 = st.variableTable.getVariable(dnum, 1);
        Variable v3 = st.variableTable.getVariable(dnum, 2);
        Variable v4 = st.variableTable.getVariable(dnum, 3);
        if (v1 != null && v2 != null && v3 != null && v4 != null) {
            MainMvConf.trapPort = (int) v1.getLong();
            MainMvConf.alarmPort = (int) v2.getLong();
            MainMvConf.listenAddress = v3.value.getString();
            // A serial value of 0 means "Disabled". ServerManager.init() runs only when the port
            // was not already disabled, so repeating the call does not restart it.
            if (v4.getLong() == 0) {
                if (!MainMvConf.serialPort.equalsIgnoreCase("Disabled")) {
                    MainMvConf.serialPort = "Disabled";
                    ServerManager.init();
                }
            }
            else
                MainMvConf.serialPort = "COM" + v4.getLong();
            // The new values stay in MainMvConf either way, but they are written to the
            // configuration file only while it is not locked.
            if (!MainMvConf.licensed) {
                MainMvConf.saveBridgeSettings(MainMvConf.serialNumber, MainMvConf.listenPort);
            }
            return 1;
        }
        return cmd.error(st, "Error in setTL1Config");
    } // setTl1Config(..)

    /**
     * tl1Answer("tid" "ctag" "result" handle);
     */
    static int tl1Answer2(CtrlWindow ctx, Command cmd) {
        StringBuffer tid = new StringBuffer();
        StringBuffer ctag = new StringBuffer();
        StringBuffer result = new StringBuffer();
        String pars[];
        Variable vh;
        if (cmd.params == null || (pars = AddressUtils.splitFields(' ', cmd.params, 4)) == null || pars.length < 4)
            return cmd.error(ctx, "error in: tl1Answer(tid ctag payload handle);");
        if (
            !ctx.quoteInto(pars[0], tid) || !ctx.quoteInto(pars[1], ctag)
                || !ctx.quoteInto(pars[2], result)
                || (vh = ctx.resolveValue(pars[3], false, null)) == null
        )
            return cmd.error(ctx, "tl1Answer: error in parameters");
        int h = (int) vh.getLong();
        // The handle must refer to a TL1Session object, or this cast fails.
        TL1Session session = (TL1Session) MainMvConf.getHandle(h);
        ServerManager.sendResponse(tid.toString(), ctag.toString(), result.toString(), session);
        // The handle is released after the response is sent, so each handle can answer only once.
        MainMvConf.releaseHandle(h);
        return 1;
    } // tl1Answer2(..)

    /**
     * writeFileLine(Operation Param {handle})
     */
    static int writeFileLine(CtrlWindow ctx, Command cmd) {
        String fname = "";
        Object oFile = null;
        boolean isBin = false;
        Variable vBin = null;
        int hVar = -1;
        StringBuffer sb = new StringBuffer("");
        String pars[];
        if (cmd.params == null || (pars = AddressUtils.splitFields(' ', cmd.params, 3)) == null || pars.length < 2)
            return cmd.error(ctx, "writeFileLine error 1");
        // OPENBIN and WRITEBIN use a binary stream. With OPENBIN the second parameter is the file
        // name. With WRITEBIN it must be a non-empty octet string.
        if (pars[0].equals("OPENBIN") || pars[0].equals("WRITEBIN")) {
            isBin = true;
            if (pars[0].equals("OPENBIN")) {
                if (!ctx.quoteInto(pars[1], sb))
                    return cmd.error(ctx, "writeFileLine: error in file name");
                fname = sb.toString();
            }
            else if (
                (vBin = ctx.resolveValue(pars[1], false, null)) == null || !vBin.data.isBytes()
                    || vBin.value.length() <= 0
            )
                return cmd.error(ctx, "writeFileLine: error in octestring");
        }
        else if (!ctx.quoteInto(pars[1], sb))
            return cmd.error(ctx, "writeFileLine: error in 2nd param");
        else
            fname = sb.toString();
        if (pars.length >= 3) {
            // The optional third parameter must be a register written as "$n", with 0 < n <
            // register count. Without it, the context's default output ctx.output is used.
            if (
                pars[2].charAt(0) != '$'
                    || (hVar = (int) AddressUtils.parseLong(pars[2].substring(1))) <= 0
                    || hVar >= ctx.description.getLimit()
            )
                return cmd.error(ctx, "writeFileLine: 3rd param must be handle register");
            oFile = MainMvConf.getHandle((int) ctx.variables[hVar]);
        }
        else
            oFile = ctx.output;
        boolean noNewLine = false;
        try {
            switch (pars[0].charAt(0)) {
                // 'N' falls through into 'W' on purpose. It writes the same way but leaves out the
                // trailing "\r\n".
                case 'N':
                    noNewLine = true;
                case 'W':
                    if (oFile != null) {
                        if (isBin) {
                            byte[] ab;
                            ab = vBin.value.getBytes();
                            ((FileOutputStream) oFile).write(ab);
                        }
                        else {
                            if (ctx.tag == null)
                                ctx.tag = "";
                            int last = fname.length();
                            // a line ending in "\n&" is kept and joined with the next one
                            if (
                                last >= 2 && fname.charAt(last - 2) == '\n'
                                    && fname.charAt(last - 1) == '&'
                            ) {
                                fname = fname.substring(0, last - 2);
                                ctx.tag += fname;
                                return 1;
                            }
                            ctx.tag += fname;
                            Vector data = new Vector();
                            data.addElement(ctx.tag);
                            if (noNewLine)
                                Formatter.write((Writer) oFile, "%s", data);
                            else
                                Formatter.write((Writer) oFile, "%s\r\n", data);
                            // The buffer is cleared only after a real write, so continued pieces
                            // build up until a line without "&" arrives.
                            ctx.tag = null;
                        }
                    }
                    else
                        return 0;
                    break;
                case 'O':
                    // Opening without a handle register first closes any previous default output,
                    // so only one default file is open at a time.
                    if (hVar <= 0 && ctx.output != null) {
                        if (ctx.output instanceof Writer)
                            FileUtil.closeQuietly((Writer) ctx.output);
                        else if (ctx.output instanceof FileOutputStream) {
                            try {
                                ((FileOutputStream) ctx.output).close();
                            }
                            catch (IOException ioEx) {
                            }
                        }
                        ctx.output = null;
                    }
                    if (isBin)
                        oFile = FileUtil.openOutputStream(fname, null, "wb", true, null);
                    else
                        oFile = FileUtil.openWriter(fname, null, "w", true);
                    // With a handle register, the new file is stored as a handle in that register,
                    // and ctx.output is left alone.
                    if (hVar <= 0)
                        ctx.output = oFile;
                    else if (oFile != null)
                        ctx.variables[hVar] = MainMvConf.addHandle(oFile);
                    // A failed open shows a message and returns 0. The register keeps its old
                    // value in that case.
                    if (oFile == null) {
                        ctx.view.showMessage(
                            "Cannot write to file '" + fname + "'\n" + "No write access?"
                        );
                        return 0;
                    }
                    break;
                case 'C':
                    if (oFile != null) {
                        if (oFile instanceof Writer)
                            FileUtil.closeQuietly((Writer) oFile);
                        else if (oFile instanceof FileOutputStream) {
                            try {
                                ((FileOutputStream) oFile).close();
                            }
                            catch (IOException ioEx) {
                            }
                        }
                    }
                    // The handle is released and the register set to 0, so a later close does not
                    // reuse a stale handle.
                    if (hVar <= 0)
                        ctx.output = null;
                    else {
                        MainMvConf.releaseHandle((int) ctx.variables[hVar]);
                        ctx.variables[hVar] = 0;
                    }
                    break;
                default:
                    return cmd.error(ctx, "writeFileLine: wrong operation");
            }
        }
        catch (IOException ioEx) {
            return 0;
        }
        return 1;
    } // writeFileLine(..)

    /**
     * smoothData(xVar yVar time xTable yTable count [ymin ymax])
     */
    static int smoothData(CtrlWindow ctx, Command cmd) {
        String par[];
        Variable x = null, y = null, num, ymax = null, ymin = null;
        long l[] = new long[]{0};
        VariableTable xT, yT;
        if (
            cmd.params == null || (par = AddressUtils.splitFields(' ', cmd.params, 8)) == null || par.length < 6
                || (x = ctx.resolveValue(par[0], true, null)) == null
                || (y = ctx.resolveValue(par[1], true, null)) == null
                || !ctx.parseNumber(par[2], l)
                || (xT = ctx.getVarTable(par[3], false)) == null
                || (yT = ctx.getVarTable(par[4], false)) == null
                || (num = ctx.resolveValue(par[5], false, null)) == null
        )
            return cmd.error(ctx, "error in: smoothData");
        // ymin and ymax are read only when both are given (8 parameters). With 6 or 7 parameters
        // they stay null.
        if (
            par.length >= 8
                && (
                (ymin = ctx.resolveValue(par[6], true, null)) == null
                    || (ymax = ctx.resolveValue(par[7], true, null)) == null
        )
        )
            return cmd.error(ctx, "error in: smoothData : ymin, ymax");
        // Both output variables are set to 0.0 before the smoother starts.
        x.value.setDouble(0.0);
        y.value.setDouble(0.0);
        ScriptState st =
            new ScriptState(cmd, ctx, null, null, null, l[0], 0L, x);
        st.resultA = y;
        st.resultB = xT;
        st.resultC = yT;
        st.resultD = num;
        st.resultE = ymax;
        st.resultF = ymin;
        new SeriesSmoother(st);
        // -1 is returned while SeriesSmoother runs on the ScriptState built above, using l[0] as
        // the time value.
        return -1;
    } // smoothData(..)

    /**
     * Fills a table with user data. Index 0 holds the name, 1 the type, 2 the password, 4 the
     * group, 5 the permission value and 6 the text that getPermissions writes into sb. Index 3 is
     * left untouched.
     */
    static void fillUserVars(VariableTable vt, UserAccount user) {
        Variable v;
        if ((v = vt.get(0)) == null)
            v = vt.create(0);
        v.data.setString(user.userName, (short) 4);
        if ((v = vt.get(1)) == null)
            v = vt.create(1);
        v.setLong(user.level);
        if ((v = vt.get(2)) == null)
            v = vt.create(2);
        v.value.setString(user.password, (short) 4);
        if ((v = vt.get(4)) == null)
            v = vt.create(4);
        v.data.setString(user.getGroupNames(), (short) 4);
        StringBuffer sb = new StringBuffer("");
        if ((v = vt.get(5)) == null)
            v = vt.create(5);
        v.setLong(WebClient.listUsers(user, sb));
        if ((v = vt.get(6)) == null)
            v = vt.create(6);
        v.value.setText(sb.toString());
    } // fillUserVars(..)

    /**
     * var=getUserByIndex(index)
     */
    static int getUserByIndex2(CtrlWindow ctx, Command cmd) {
        long[] l = new long[1];
        String pars[] = new String[1];
        VariableTable toVT;
        // A caller without access gets -1 before any argument is checked.
        if (!UserAuthManager.requireSupervisor(ctx))
            return -1;
        // The result must be a table variable, so the target has to start with '^'.
        if (
            cmd.resultIndex == 0 || cmd.targetVar == null || cmd.targetVar.charAt(0) != '^'
                || cmd.params == null
        )
            return cmd.error(ctx, "syntax should be:var=getUserByIndex(Index);");
        pars[0] = cmd.params.trim();
        if ((toVT = ctx.getVarTable(cmd.targetVar, true)) == null)
            return cmd.error(ctx, "getUserByIndex: error in toVar");
        if (!ctx.parseNumber(pars[0], l))
            return cmd.error(ctx, "getUserByIndex: Error in INDEX parameter");
        int index = (int) l[0];
        // An index past the end of the list returns 0, not an error.
        if (index >= UserAuthManager.accounts.size())
            return 0;
        UserAccount user = (UserAccount) UserAuthManager.accounts.elementAt(index);
        if (user == null)
            return 0;
        fillUserVars(toVT, user);
        return 1;
    } // getUserByIndex2(..)

    /**
     * var=getUserByName(name)
     */
    static int getUserByName2(CtrlWindow ctx, Command cmd) {
        String pars[] = new String[1];
        StringBuffer par1 = new StringBuffer("");
        VariableTable toVT;
        if (!UserAuthManager.requireSupervisor(ctx))
            return -1;
        if (
            cmd.resultIndex == 0 || cmd.targetVar == null || cmd.targetVar.charAt(0) != '^'
                || cmd.params == null
        )
            return cmd.error(ctx, "syntax should be:var=getUserByName(NameString);");
        pars[0] = cmd.params.trim();
        if ((toVT = ctx.getVarTable(cmd.targetVar, true)) == null)
            return cmd.error(ctx, "getUserByName: error in toVar");
        if (!ctx.quoteInto(pars[0], par1))
            return cmd.error(ctx, "getUserByName: Error in name string");
        UserAccount user;
        if ((user = UserAuthManager.findAccount(par1.toString())) == null)
            return 0;
        fillUserVars(toVT, user);
        return 1;
    } // getUserByName2(..)

    /**
     * addNewUser(Table)
     */
    static int addNewUser2(CtrlWindow ctx, Command cmd) {
        String pars[] = new String[1];
        VariableTable toVT;
        if (!UserAuthManager.requireSupervisor(ctx))
            return -1;
        if (cmd.params == null || cmd.params.charAt(0) != '^')
            return cmd.error(ctx, "syntax should be:addNewUser(var);");
        pars[0] = cmd.params.trim();
        if ((toVT = ctx.getVarTable(pars[0], false)) == null)
            return cmd.error(ctx, "addNewUser: error in var");
        Variable v;
        // Entries 0, 1 and 2 are required. Entry 4 is optional and defaults to "None".
        if ((v = toVT.get(0)) == null)
            return cmd.error(ctx, "addNewUser: error in User Name");
        String name = v.value.getString();
        if ((v = toVT.get(1)) == null)
            return cmd.error(ctx, "addNewUser: error in User Type");
        int type = (int) v.getLong();
        if ((v = toVT.get(2)) == null)
            return cmd.error(ctx, "addNewUser: adding user :error in Password");
        String password = v.value.getString();
        String group;
        if ((v = toVT.get(4)) == null)
            group = "None";
        else
            group = v.value.getString();
        UserAuthManager.addAccount(type, name, password, group, true);
        ServiceRouter.postMessageMode("User '" + name + "' added", 2, 8);
        return 1;
    } // addNewUser2(..)

    /**
     * deleteUserByIndex(index)
     */
    static int deleteUserByIndex2(CtrlWindow ctx, Command cmd) {
        long[] l = new long[1];
        String pars[] = new String[1];
        if (!UserAuthManager.requireSupervisor(ctx))
            return -1;
        if (cmd.params == null)
            return cmd.error(ctx, "syntax should be:deleteUserByIndex(Index);");
        pars[0] = cmd.params.trim();
        if (!ctx.parseNumber(pars[0], l))
            return cmd.error(ctx, "deleteUserByIndexUserByIndex: Error in INDEX parameter");
        int index = (int) l[0];
        // Here, unlike getUserByIndex, an out-of-range index is an error.
        if (index >= UserAuthManager.accounts.size() || index < 0)
            return cmd.error(ctx, "deleteUserByIndexUserByIndex: Error in INDEX parameter");
        UserAccount user = (UserAccount) UserAuthManager.accounts.elementAt(index);
        // The name is logged before removal, while the user object is still intact. The list is
        // saved only after the user is destroyed.
        ServiceRouter.postMessageMode("User '" + user.userName + "' is deleted", 2, 8);
        UserAuthManager.accounts.remove(index);
        user.dispose();
        UserAuthManager.savePasswordFile();
        return 1;
    } // deleteUserByIndex2(..)

    /**
     * var=concatString(str1 str2 ...)
     */
    static int concatString2(CtrlWindow ctx, Command cmd) {
        String pars[];
        Variable vRes;
        if (
            cmd.resultIndex == 0 || cmd.targetVar == null || cmd.targetVar.charAt(0) != '^'
                || cmd.params == null
                || (vRes = ctx.resolveValue(cmd.targetVar, true, null)) == null
        )
            return cmd.error(ctx, "varres=concatString(string1 string2 string3 .......)");
        cmd.params = cmd.params.trim();
        pars = AddressUtils.splitFields(' ', cmd.params, 25);
        int tot = 0;
        StringBuffer tmp = new StringBuffer("");
        StringBuffer sfin = new StringBuffer("");
        // At most 25 parameters are read. Each one is resolved through quoteInto into tmp.
        for (int i = 0; i < pars.length; i++) {
            if (!ctx.quoteInto(pars[i], tmp))
                return cmd.error(ctx, "concatString: bad parameter");
            // The running total counts the piece being checked. Once it exceeds 512 that piece is
            // dropped and the loop stops. For example, 300 + 300 keeps only the first 300
            // characters.
            if ((tot += tmp.length()) <= 0x200)
                sfin.append(tmp);
            else {
                MainMvConf.debugLine(
                    ctx.description.getName()
                        + ".dsc : line "
                        + (int) cmd.lineNo
                        + " : concatString: the result is longer than 512"
                );
                break;
            }
        }
        // The joined text is stored even when it was cut short, so an overlong request still
        // returns 1.
        vRes.value.setString(sfin.toString(), (short) 4);
        return 1;
    } // concatString2(..)

    /**
     * appendFile(filePath string)
     */
    static int appendFile2(CtrlWindow ctx, Command cmd) {
        StringBuffer path = new StringBuffer("");
        StringBuffer line = new StringBuffer("");
        String pars[];
        if (cmd.params == null || (pars = AddressUtils.splitFields(' ', cmd.params, 2)) == null || pars.length < 2)
            return cmd.error(ctx, "appendFile(filepath string)");
        if (!ctx.quoteInto(pars[0], path) || !ctx.quoteInto(pars[1], line))
            return cmd.error(ctx, "appendFile(filepath string)");
        FileUtil.writeLine(path.toString(), line.toString());
        return 1;
    } // appendFile2(..)

    /**
     * setStartupDesc("path [DELETE]") NOTE: it does not return the handle of the dialog !!!
     */
    static int setStartupDesc2(CtrlWindow ctx, Command cmd) {
        StringBuffer path = new StringBuffer("");
        String pars[];
        if (cmd.params == null || (pars = AddressUtils.splitFields(' ', cmd.params, 2)) == null || pars.length <= 0)
            return cmd.error(ctx, "syntax is setStartupDesc(desc_path[:DIALOGNAME] [DELETE]);");
        if (!ctx.quoteInto(pars[0], path))
            return cmd.error(ctx, "syntax is setStartupDesc(desc_path[:DIALOGNAME] [DELETE]);");
        boolean del = false;
        if (pars.length >= 2 && pars[1].equalsIgnoreCase("DELETE"))
            del = true;
        int num = 0;
        int free = -1;
        int i;
        String find = path.toString();
        String k;
        // Startup entries live in slots SYSSTARTUP0 .. SYSSTARTUP(n-1), and the count n is kept in
        // SYSN_STARTUPS.
        if ((k = MainMvConf.settings.session.getParam("SYSN_STARTUPS")) != null) {
            if (!k.equals("0"))
                num = Integer.parseInt(k);
        }
        for (i = 0; i < num; i++) {
            k = "SYSSTARTUP" + i;
            String val;
            // The last empty slot found is remembered, so a deleted slot can be reused.
            if ((val = MainMvConf.settings.session.getParam(k)) == null) {
                free = i;
                continue;
            }
            // A slot matches when its value contains the path anywhere, not only when it is equal.
            if (AddressUtils.indexOfIgnoreCase(val, find, 0) == -1)
                continue;
            if (del)
                MainMvConf.settings.session.removeParam(k, true);
            else
                return 0;
            return 1;
        }
        // Deleting a path that is not found returns 0.
        if (del)
            return 0;
        // With no empty slot, the list grows by one. For example, n=3 writes SYSSTARTUP3 and sets
        // the count to 4.
        if (free == -1) {
            free = num;
            k = String.valueOf(++num);
            MainMvConf.settings.session.setParam("SYSN_STARTUPS", k, false);
        }
        k = "SYSSTARTUP" + free;
        MainMvConf.settings.session.setParam(k, find, true);
        return 1;
    } // setStartupDesc2(..)

    /**
     * var=getMainPath([NO]): the main path, with a trailing separator unless NO is given
     */
    static int getMainPath(CtrlWindow ctx, Command cmd) {
        Variable vRes = ctx.variableTable.createVariable(cmd.resultIndex);
        // "NO", with or without one leading space, leaves out the trailing separator.
        if (cmd.params != null && (cmd.params.startsWith("NO") || cmd.params.startsWith(" NO")))
            vRes.value.setString(MainMvConf.dataDir, (short) 4);
        else
            vRes.value.setString(MainMvConf.dataDir + File.separator, (short) 4);
        return 1;
    } // getMainPath(..)

    /**
     * isLineSelected(/list index[ multi])
     */
    static int isLineSelected2(CtrlWindow ctx, Command cmd) {
        String pars[];
        long l[] = new long[1];
        int sel[] = null, nSel[], idx, list, n;
        boolean b;
        // The list id starts with '/', and the number after it is the list id.
        if (cmd.params == null || cmd.params.charAt(0) != '/')
            return cmd.error(ctx, "should be : isLineSelected(/list-box-id index [Multi])");
        if ((n = (pars = AddressUtils.splitFields(' ', cmd.params, 3)).length) < 2)
            return cmd.error(ctx, "isLineSelected: not enough parameters");
        if (!ctx.parseNumber(pars[0].substring(1), l))
            return -1;
        list = (int) l[0];
        if (!ctx.parseNumber(pars[1], l))
            return -1;
        idx = (int) l[0];
        // A third parameter starting with 'M' checks the full selection of a multi-select list.
        // Only the first 500 selected lines are examined.
        if (n >= 3 && pars[2].charAt(0) == 'M') {
            sel = new int[500];
            nSel = new int[1];
            nSel[0] = n;
            ctx.view.getSelectedLines(list, 500, sel, nSel);
            n = nSel[0];
            for (int i = 0; i < n; i++) {
                if (sel[i] == idx)
                    return 1;
            }
            return 0;
        }
        if (b = ctx.view.isLineSelected(list, idx))
            return 1;
        return 0;
    } // isLineSelected2(..)

    /**
     * selectLineMLB(1/0 /list index)
     */
    static int selectLineMLB2(CtrlWindow ctx, Command cmd) {
        String pars[];
        long l[] = new long[1];
        int idx, list, n;
        boolean sel;
        if (cmd.params == null)
            return cmd.error(ctx, "should be : selectLineMLB(0/1 /id index)");
        // The first parameter is '+', '-' or a number, where nonzero means select. The second
        // parameter is "/id".
        if ((n = (pars = AddressUtils.splitFields(' ', cmd.params, 3)).length) < 3 || pars[1].charAt(0) != '/')
            return cmd.error(ctx, "should be : selectLineMLB(0/1 /id index)");
        // '+' selects the line and '-' deselects it.
        if (pars[0].charAt(0) == '+' || pars[0].charAt(0) == '-') {
            sel = pars[0].charAt(0) == '+';
        }
        else {
            if (!ctx.parseNumber(pars[0], l))
                return -1;
            sel = (int) l[0] != 0;
        }
        if (!ctx.parseNumber(pars[1].substring(1), l))
            return -1;
        list = (int) l[0];
        if (!ctx.parseNumber(pars[2], l))
            return -1;
        idx = (int) l[0];
        ctx.view.selectLine(list, sel, idx);
        return 1;
    } // selectLineMLB2(..)

    /**
     * selectCard(N)
     */
    static int selectCard2(CtrlWindow ctx, Command cmd) {
        long[] l = new long[1];
        Alarm alm;
        ScriptCommands3 desc;
        int nSlot;
        if (cmd.params == null)
            return cmd.error(ctx, "should be : selectCard(slot#)");
        if (!ctx.parseNumber(cmd.params, l))
            return -1;
        nSlot = (int) l[0];
        // Slots are numbered from 1. Slot 0 clears the current owner and returns 0.
        if (nSlot == 0) {
            ctx.owner = null;
            return 0;
        }
        if ((alm = ctx.context.getSlot(nSlot - 1)) == null)
            return 0;
        // A card is selected only when its descriptor, bitmap cache and config name are all
        // present. Otherwise the owner is left unchanged.
        if (
            (desc = alm.descriptor) == null || desc.bitmapCache == null
                || desc.config.nameOne == null
        )
            return 0;
        ctx.owner = alm;
        return 1;
    } // selectCard2(..)

// Script commands that open a file chooser, edit a file, find a device by
// parameter and send SNMP requests.
    static int getOpenFileName2(CtrlWindow ctx, Command cmd) {
        Variable var;
        StringBuffer deflt, currentDir;
        String filter[] = null;
        int filterCount = 0;
        String currentSubDir = null;
        int i, len, dir;
        int j;

        deflt = new StringBuffer("");
        dir = 0;
        if (cmd.targetVar != null && cmd.targetVar.charAt(0) == '^'
                && (var = ctx.resolveValue(cmd.targetVar, true, null)) != null) {
            if (cmd.params == null) {
                len = 0;
            } else {
                filter = AddressUtils.splitFields(' ', cmd.params, 3);
                len = filter.length;
            }

            // starting directory
            if (len > 0) {
                currentDir = new StringBuffer("");
                if (filter[0].charAt(0) != '^' && filter[0].charAt(0) != '\"') filter[0] = "\"" + filter[0] + "\"";
                ctx.quoteInto(filter[0], currentDir);
                currentSubDir = FileUtil.resolvePath(currentDir.toString());
            }
            // the filter list is only replaced when its variable resolves
            if (len > 1 && filter[1].charAt(0) == '^') {
                if (ctx.quoteInto(filter[1], deflt)) filter[1] = deflt.toString();
            }
            // choose a directory instead of a file
            if (len > 2 && filter[2].equals("DIRECTORY")) dir = 1;
            else dir = 0;

            String dialogPath;
            JFrame jf = ctx.frame;
            if (jf == null) jf = MainMvConf.mainWindow;
            if (MainMvConf.embedded && (currentSubDir == null || currentSubDir.equals("")))
                currentSubDir = System.getProperty("user.dir");

            JFileChooser fc = new JFileChooser(currentSubDir);
            int retval;
            if (dir != 0) {
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setDialogTitle("Choose Directory");
                fc.setApproveButtonText("Set Directory");
            } else {
                fc.setApproveButtonText("Set File");
                if (len > 1) {
                    String parts[];
                    ExtensionFileFilter current = new ExtensionFileFilter();
                    parts = AddressUtils.splitFields(',', filter[1], 20);
                    filterCount = parts.length / 2;
                    current.setDescription("Files");
                    // entries alternate between a name and a pattern; only the patterns are used
                    for (i = 0, j = 1, len = 0; i < parts.length; i++) {
                        if ((j = j == 0 ? 1 : 0) == 0) continue;
                        if (parts[i].equals("*.*")) continue;
                        if (parts[i].equals("*.mib")) parts[i] = "*.mio";
                        if ((dir = parts[i].indexOf('.')) != -1) current.addExtension(parts[i].substring(dir + 1));
                        len++;
                    }
                    if (len != 0) fc.setFileFilter(current);
                }
            }
            if ((retval = fc.showOpenDialog(jf)) == JFileChooser.APPROVE_OPTION) {
                dialogPath = fc.getSelectedFile().getAbsolutePath();
                // files below the default data directory are stored in their @ form
                String defaultPath = FileUtil.resolvePath("@web\\fict", "ext");
                int idx = defaultPath.indexOf("web\\fict");
                // try the other directory separator
                if (idx == -1) idx = defaultPath.indexOf("web/fict");
                defaultPath = defaultPath.substring(0, idx);
                String dpath = dialogPath.toLowerCase();
                if (dpath.startsWith(defaultPath) && !MainMvConf.embedded)
                    var.data.setString("@" + dpath.substring(defaultPath.length()), (short) 4);
                else
                    var.data.setString(dialogPath, (short) 4);
                var.values[0] = filterCount;
                return 1;
            }
            return 0;
        }
        return cmd.reportError(ctx, "should be : var=getOpenFileName([subpath] [filterName,filter, ...] [DIRECTORY])");
    }

    static int editFile2(CtrlWindow ctx, Command cmd) {
        StringBuffer buf = new StringBuffer("");
        String file;

        if (cmd.params != null) {
            if (ctx.quoteInto(cmd.params, buf)) {
                file = buf.toString();
                if (file.charAt(0) == '@') {
                    if (ctx.linked != null) {
                        ctx.view.openFile(file.substring(1));
                        return 1;
                    } else {
                        file = FileUtil.resolvePath(file);
                    }
                } else {
                    if (ctx.linked != null) {
                        if (file.startsWith(MainMvConf.dataDir))
                            ctx.view.openFile(file.substring(MainMvConf.dataDir.length() + 1));
                        return 1;
                    }
                }
                com.telvavex.mv.gui.widgets.WindowCommands.runProgram(MainMvConf.editorCommand + " " + file);
                return 1;
            }
        }
        return cmd.reportError(ctx, "should be : editFile(filepath)");
    }

    // [var=]$$findDeviceByParam DeviceParam[,RUNTIME] ParamValue [SELECT]
    // A trailing '*' in the parameter name or value matches any rest.
    // When SELECT is specified then the context is set to the first matching device.
    // Otherwise the session names of all matches are placed in [var] from index 0.
    // Returns 1 when at least one device matched, else 0.
    static int findDeviceByParam(CtrlWindow ctx, Command cmd) {
        int select = 0;
        int runtime = 0;
        StringBuffer pNameBuf = new StringBuffer("");
        StringBuffer pValueBuf = new StringBuffer("");
        String pNameStr, pValueStr;
        VariableTable vt = null;
        String[] fields, subfields;
        int i, idx, nameLen, valueLen;
        boolean pNameWc, pValueWc;
        Device2 device;
        Vector v;
        KeyValue kv;

        if (cmd.targetVar != null && (vt = ctx.getVarTable(cmd.targetVar, true)) == null ||
                (fields = AddressUtils.splitFields(' ', cmd.params, 6)) == null || fields.length < 2 ||
                !ctx.quoteInto(fields[1], pValueBuf) ||
                (fields.length >= 3 && !fields[2].equals("SELECT")) ||
                (subfields = AddressUtils.splitFields(',', fields[0], 2)) == null ||
                subfields.length <= 0 ||
                (subfields.length >= 2 && !subfields[1].equals("RUNTIME")) ||
                !ctx.quoteInto(subfields[0], pNameBuf)) {
            return cmd.reportError(ctx, "syntax error in findDeviceByParam");
        }
        pNameStr = pNameBuf.toString();
        pValueStr = pValueBuf.toString();
        if (fields.length >= 3) select = 1;
        if (subfields.length >= 2) runtime = 1; // check runtime device params

        if (vt != null) vt.truncateFrom(0);

        pNameWc = false;
        nameLen = pNameStr.length() - 1;
        if (pNameStr.charAt(nameLen) == '*') pNameWc = true;
        pValueWc = false;
        valueLen = pValueStr.length() - 1;
        if (pValueStr.charAt(valueLen) == '*') pValueWc = true;

        // look through devices managed by snmp manager:
        for (idx = 0, i = 0; i < MainMvConf.context.devices.count(); i++) {
            if ((device = MainMvConf.context.devices.get(i)) == null) continue;
            if (device.session == null || device.session.sessionName == null) continue;
            if (runtime != 0)
                v = device.session.extraParams;
            else
                v = device.session.params;

            if (v != null) {
                for (int j = 0; j < v.size(); j++) {
                    if ((kv = (KeyValue) v.elementAt(j)) == null) continue;
                    if (kv.key == null || kv.value == null) continue;
                    if (((pNameWc == false && kv.key.equalsIgnoreCase(pNameStr)) ||
                            (pNameWc == true && kv.key.regionMatches(true, 0, pNameStr, 0, nameLen))) &&
                            ((pValueWc == false && kv.value.equalsIgnoreCase(pValueStr)) ||
                                    (pValueWc == true && kv.value.regionMatches(true, 0, pValueStr, 0, valueLen)))) {
                        if (vt != null) {
                            Variable var = vt.createVariableAt(idx);
                            var.data.setString(device.session.sessionName, (short) 4);
                        }
                        idx++;
                        if (select != 0) {
                            ctx.context = device;
                            break;
                        }
                    }
                }
                if (select != 0 && idx != 0) break;
            }
        }

        if (idx != 0) return 1;
        return 0;
    }

    // [var=]send(OPERATOR object-list [indexes] [value])
    // OPERATOR starts with G (get), N (none) or S (set). A second letter Q adds the
    // objects to the context's queues instead of sending them (a third letter N relaxes
    // that), a fourth letter A gets all instances, P uses the parent context's queues
    // and L skips the communication check and leaves the request running.
    // The object list is either @items of the current context or [oid, ...].
    static int send2(CtrlWindow ctx, Command cmd) {
        VariableTable vt = null;
        int usingProxy = 0;
        long value = 0;
        int itemEnd = 0;
        Variable retvar = null;
        int[] indices = new int[50];
        int hasIndexes = 1;
        boolean all = false;
        int setQuery = 0;
        int query = 0;
        int pending = 0;
        boolean strict = true;
        Variable var = null;
        long[] num = new long[1];
        StringBuffer oidBuf = new StringBuffer("");
        Vector vp = new Vector();
        int[] lastPos = new int[1];
        int[] endPos = new int[1];
        MibItem item = null;
        String tokens[] = new String[5];
        NumRange[] linkedRanges = new NumRange[30];
        for (int i = 0; i < 30; i++) linkedRanges[i] = new NumRange();
        int useParent = 0;
        int valueSet = 0;
        int valueIdx = 0;

        if (cmd.params == null) return cmd.reportError(ctx, "send: error in parameters");

        if (ctx != null) ctx.updateAccessTime();

        // if not an 'L' command check the communication first
        if (cmd.flag == '\u0002' && cmd.params.charAt(3) != 'L') {
            if (checkCommunication(ctx, true) == 0)
                return -1;
        }

        if (ctx == null || ctx.context == null) return -1;
        Session2 session = ctx.context.session;

        Describer description;
        if (ctx.nestLevel != 0 && ctx.savedDescription != null)
            description = ctx.parent.description;
        else
            description = ctx.description;
        int listIdx = 1;
        Describer descr = ctx.description;
        int len;

        if (cmd.targetVar != null && cmd.methodName != null && cmd.methodName.equals("")) {
            if (cmd.targetVar.charAt(0) == '@') {
                tokens[0] = cmd.targetVar;
                tokens[1] = cmd.params;
            } else {
                if (cmd.targetVar.charAt(0) != '^' || cmd.params.charAt(0) != '@')
                    return cmd.reportError(ctx, "syntax error");
                tokens[0] = cmd.params;
                tokens[1] = cmd.targetVar;
            }
            len = 2;
            listIdx = 0;
        } else {
            tokens = AddressUtils.splitFields(' ', cmd.params, 5);
            len = tokens.length;
            if (len < 2) return cmd.reportError(ctx, "syntax error");
        }
        char listType;
        int i;
        if ((listType = tokens[listIdx].charAt(0)) == '[' && (i = tokens[listIdx].indexOf(']')) != -1)
            tokens[listIdx] = tokens[listIdx].substring(0, i);
        int nm;
        if ((nm = ctx.parseVarList(tokens[listIdx].substring(1), linkedRanges, 30, listType)) < 0) return -1;

        StringBuffer cbuf1 = new StringBuffer("");
        StringBuffer cbuf2 = new StringBuffer("");

        if (tokens[0].charAt(0) == '^') {
            if (ctx.quoteInto(tokens[0], cbuf1))
                tokens[0] = cbuf1.toString();
        }
        if (len >= 3 && tokens[2].charAt(0) == '\"') {
            if (ctx.quoteInto(tokens[2], cbuf2))
                tokens[2] = cbuf2.toString();
        }

        char op = tokens[0].charAt(0);
        char opMod = '\0';
        if (tokens[0].length() >= 4) opMod = tokens[0].charAt(3);
        if (opMod == 'P') useParent = 1;
        else if (opMod == 'L') usingProxy = 1;

        int sendOperation;
        switch (op) {
            case 'G':
                sendOperation = 1;
                if (opMod == 'A') {
                    all = true;
                }
                if (tokens[0].charAt(1) == 'Q') {
                    query = 1;
                    if (tokens[0].charAt(2) == 'N') strict = false;
                }
                break;
            case 'N':
                sendOperation = 2;
                break;
            case 'S':
                if (opMod != 'F' && !UserAuthManager.requireSupervisor(ctx)) return -1;
                if (tokens[0].charAt(1) == 'Q' || opMod == 'P' || opMod == 'Q') {
                    setQuery = 1;
                    if (tokens[0].charAt(2) == 'N') strict = false;
                }
                sendOperation = 4;
                break;
            default:
                return cmd.reportError(ctx, "invalid send operator");
        }
        if (len >= 4) {
            if (tokens[3].charAt(0) == ':') {
                len = 3;
            } else {
                if (tokens[3].charAt(0) != '^') {
                    if (ctx.parseNumber(tokens[3], num) == false) return -1;
                    value = num[0];
                } else {
                    var = ctx.resolveValue(tokens[3], false, null);
                    if (var == null) return -1;
                }
                valueSet = ctx.lastDescIndex;
                valueIdx = ctx.lastPartIndex;
                ctx.hidden = true;
            }
        } else {
            ctx.hidden = false;
            if (sendOperation == 4 && listType != '@')
                return cmd.reportError(ctx, "should be : send(SET [object-list] indexes value)");
        }

        // after the object list, there is an indexes field
        int instance = 0;
        int lastIndexPosition = -1;
        int startValue = 0;
        int endSlot = 0;
        int rem;
        if (len != 2 && (tokens[2].charAt(0) != '-' || tokens[2].length() != 1) &&
                !tokens[2].startsWith("goto:")) {
            lastPos[0] = -1;
            endPos[0] = 0;
            rem = ctx.parseIndices(tokens[2], indices, lastPos, endPos);
            lastIndexPosition = lastPos[0];
            endSlot = endPos[0];
        } else {
            rem = 0;
            hasIndexes = 0;
        }
        if (rem == -1) return -1;
        if (lastIndexPosition >= 0)
            startValue = indices[lastIndexPosition];

        if (setQuery == 0 && query == 0) vt = new VariableTable();

        // lookup the list of oids:
        int n = 0;
        int[] oidList1 = new int[30];
        int[] oidList2 = new int[30];
        String ostr = tokens[1];
        int ostrLen = ostr.length();
        if (len >= 2 && ostr.charAt(0) == '[' && ostrLen > 2) {
            ostrLen--;
            String[] oids = AddressUtils.splitFields(',', ostr.substring(1, ostrLen + 1), 30);
            n = oids.length;
            for (int k = 0; k < n; k++) {
                oidList1[k] = -1;
                oidList2[k] = -1;
                int oid1 = 0;
                int oid2;
                if (oids[k].charAt(0) == '^') {
                    boolean resolved = ctx.quoteInto(oids[k], oidBuf);
                    String name = oidBuf.toString();
                    if (resolved) {
                        if (name.indexOf('.') == -1) {
                            // a plain name is looked up in the mibs of the context's targets
                            oid2 = 0;
                            int targetCount = description.getTargetCount();
                            for (int t = 0; t < targetCount; t++) {
                                oid1 = description.getTarget(t);
                                MibFile mf = MibRegistry.getInstance().getMib(oid1);
                                if ((oid2 = mf.findObjectIndex(name, 0)) != 0) {
                                    break;
                                }
                            }
                            if (oid2 == 0) {
                                return cmd.reportError(ctx, "Runtime: cannot find [" + name + "] in any mib");
                            }
                        } else {
                            vp.setSize(0);
                            try {
                                Formatter.scan(name, "%d.%d", vp);
                            } catch (IOException e) {
                            }
                            if (vp.size() < 2)
                                return cmd.reportError(ctx, "Runtime: error in oid [" + name + "]");
                            oid1 = (Integer) vp.elementAt(0);
                            oid2 = (Integer) vp.elementAt(1);
                        }
                        oidList1[k] = oid1;
                        oidList2[k] = oid2;
                    }
                }
            }
        }

        int target = 0;
        for (int pass = startValue; pass <= endSlot; pass++) {
            int objIndex = 0;
            for (int k = 0; k < nm; k++) {
                int from;
                int to;
                if (listType == '[') {
                    from = 0;
                    to = 0;
                } else {
                    from = linkedRanges[k].start;
                    if ((to = linkedRanges[k].end) == 0) to = from;
                    if (from > to) return 0;
                }
                int ic = from;
                while (ic <= to) {
                    if (listType == '@' && (item = descr.entryAt(ic, ctx)) == null) {
                        return cmd.reportError(ctx, "item " + ic + " is undefined");
                    }
                    if (lastIndexPosition >= 0) {
                        indices[lastIndexPosition] = pass;
                    }
                    int loopPos = -1;
                    lastPos[0] = -1;
                    oneObject: {
                        int oid1;
                        if (listType == '@') {
                            if (item.kind.charAt(0) == 'i' || item.kind.charAt(0) == 'k') {
                                if (rem != 0) {
                                    instance = indices[rem - 1];
                                }
                                vt.addNewVariable(instance);
                                break oneObject;
                            }
                            oid1 = item.objectId;
                            IntPair binding = null;
                            if (ctx.items != null && item.itemNumber < ctx.items.size()) {
                                if ((binding = (IntPair) ctx.items.elementAt(item.itemNumber)) != null) {
                                    oid1 = binding.first;
                                    target = binding.second;
                                }
                            }
                            if (oid1 == 0) {
                                return cmd.reportError(ctx, "item " + item.getName() + " has no MIB object");
                            }
                            if (oid1 == -1) {
                                Variable result;
                                if ((result = ctx.variableTable.getVariable(cmd.resultIndex, objIndex)) != null) {
                                    retvar = vt.setVariable(result, objIndex);
                                } else {
                                    retvar = vt.createVariableAt(objIndex);
                                }
                                retvar.status = 1;
                                break oneObject;
                            }
                            if (binding == null) {
                                target = description.getTarget(item.tableIndex);
                            }
                            // without an indexes field the item's own indexes are used
                            if (hasIndexes == 0 && item.indexExpr != null) {
                                lastPos[0] = -1;
                                endPos[0] = itemEnd;
                                rem = ctx.parseIndices(item.indexExpr, indices, lastPos, endPos);
                                loopPos = lastPos[0];
                                itemEnd = endPos[0];
                                if (rem == -1) {
                                    return -1;
                                }
                            }
                        } else if (k < n && oidList1[k] != -1 && oidList2[k] != -1) {
                            target = oidList1[k];
                            oid1 = oidList2[k];
                        } else if (linkedRanges[k].end != 0) {
                            target = description.getTarget(linkedRanges[k].start);
                            oid1 = linkedRanges[k].end;
                        } else {
                            target = description.getTarget(0);
                            oid1 = linkedRanges[k].start;
                        }
                        VariableTable setVars;
                        VariableTable getVars;
                        if (useParent != 0) {
                            setVars = ctx.parent.blockVars;
                            getVars = ctx.parent.backupVars;
                        } else {
                            setVars = ctx.blockVars;
                            getVars = ctx.backupVars;
                        }
                        do {
                            if (setQuery == 0 && query == 0) {
                                if ((retvar = vt.addLinkedVariable(target, oid1, rem, indices, setVars, all)).status == 0) {
                                    pending = 1;
                                }
                            } else if (setQuery != 0) {
                                pending = 1;
                                retvar = setVars.addVariable(target, oid1, rem, indices, strict);
                                Binding slot;
                                if (listType == '@' && ctx.slots != null
                                        && (slot = ctx.slots.find(item.bindingId)) != null && slot.changed) {
                                    slot.changed = false;
                                }
                            } else if (query != 0) {
                                pending = 1;
                                retvar = getVars.addVariable(target, oid1, rem, indices, strict);
                            }
                            if (sendOperation != 2 && len >= 4) {
                                if (var != null) {
                                    retvar.setValue(var.data);
                                    Variable next;
                                    if ((next = ctx.variableTable.getVariable(valueSet, ++valueIdx)) != null) {
                                        var = next;
                                    }
                                } else {
                                    retvar.value.setNumber(value);
                                }
                            } else if (sendOperation == 4 && listType == '@' && item.parseValue(ctx, retvar.data, true, null, null) == 0) {
                                return -1;
                            }
                            if (setQuery != 0 && (MainMvConf.simFlags & 1) != 0 && cmd.logCommand(ctx) != 0) {
                                SnmpUtil.writeLog(cmd.trace.toString());
                            }
                        } while (loopPos >= 0 && indices[loopPos]++ < itemEnd);
                    }
                    ic++;
                    objIndex++;
                }
            }
        }

        if (setQuery == 0 && query == 0) {
            if (pending == 0) {
                cmd.dispatch(ctx, vt);
                return -1;
            }
            if (vt == null) {
                return cmd.reportError(ctx, "no objects to send");
            }
            if (vt.size() > 0) {
                if (cmd.flag == '\0') {
                    Variable first = vt.getVariable(0);
                    if (!MibRegistry.getInstance().isEnabled(first.row)) {
                        cmd.flag = '\u0002';
                        if (cmd.params.charAt(3) != 'L' && checkCommunication(ctx, true) == 0) {
                            vt.dispose();
                            return -1;
                        }
                    } else {
                        cmd.flag = '\u0001';
                    }
                }
                if (usingProxy != 0) cmd.branchChar = '\uffff';
                ctx.refCount++;
                RequestProcessor.processRequest(cmd, ctx, sendOperation, vt, session);
                if (usingProxy != 0) return 1;
            }
            return -1;
        }
        return 1;
    }

    static int checkCommunication(CtrlWindow ctx, boolean showLicense) {
        Device2 rec = ctx.context;
        if (rec == null) {
            AlarmManager.raiseSimpleAlarm(null, 0, "no device for this window", 1, 1);
            ctx.view.closeWindow();
            return 0;
        }

        Session2 session = rec.session;
        if (session.activeIndex != -1)
            session.activeIndex = ctx.description.getInterfaceIndex();

        if ((MainMvConf.simFlags & 2) == 0 &&
                session.findInterface(0, session.activeIndex, true) == 0) {
            if(ctx != rec.window || ctx.flags != 0)
                ctx.onClose(true);

            if(ctx != MainMvConf.auxWindow) {
                if (ctx.flags < 0)
                    return 0;

                if ((ctx.description != null && ctx.description.getRowCount() == 0)
                        || ctx.flags == 0)
                    ;
                else
                    return 0;

                if (ctx == MainMvConf.context.listener.window
                        && MainMvConf.context.listener.model.name.substring(0, 3)
                        .equals("DIP"))
                    return 0;

                boolean noise = ctx.description.getRowCount() == 0 || ctx.frame != null;
                if (ctx.linked != null && ctx.parent != null
                        && ctx.parent.linked != null)
                    MainMvConf.context.focusWindow = ctx.parent;

                if (showLicense)
                    ctx.view.closeWindow();

                if (session.sessionName != null && noise)
                    MainMvConf.context.owner.view.showMessage("communication error\nno SNMP communication with "
                            + session.sessionName);
                return 0;
            }
            return 0;
        }
        return 1;
    }

    static int checkWindowMatch(CtrlWindow ctx, Command descr) {
        Alarm ao = null;
        boolean gui = false;
        char[] colors;
        KernelTable tab;
        Device2 rec = ctx.context;
        if (rec.primaryWindow == ctx || rec.window == ctx) {
            colors = rec.markers;
            tab = rec.model.store;
            if (tab == null)
                return 0;
        } else {
            ao = ctx.owner;
            if (ao == null)
                return 0;
            colors = ao.buffer;
            if (colors == null)
                return 0;
            tab = ao.descriptor.config2;
            if (tab == null)
                return 0;
            gui = true;
        }

        StringBuffer err = new StringBuffer("");
        int result = tab.evaluateEntries(ctx, descr.params, colors, err);
        if (result == 0)
            return 1;

        CtrlWindow win = rec.window;
        if (win == null)
            return 0;
        if (gui) {
            win.view.refreshSlot(ao.last);
            ChildSession xs = ao.execution;
            if (xs != null)
                xs.view.refreshSlot(xs.index2);
        } else {
            win.view.refreshSlot(win.baseIndex);
        }

        return 1;
    }

    static int setBitmap(CtrlWindow ctx, Command descr) {
        char[] colors = null;
        KernelTable tab = null;
        boolean isCard = false;
        boolean isLed = false;
        int ind2 = 0;
        long[] num = new long[1];
        StringBuffer err = new StringBuffer("");

        if (ctx.frame == MainMvConf.context.owner.frame)
            return 1;

        if (descr.params != null && descr.params.charAt(0) == '/') {
            String[] ps = AddressUtils.splitFields(' ', descr.params, 5);

            int count = ps.length;
            if (count < 2)
                return descr.reportError(ctx, "not enough setBitmap parameters");

            int mode = -1;

            String[] xt = AddressUtils.splitFields(',', ps[0], 2);
            if (xt.length >= 2) {
                if (xt[1].equalsIgnoreCase("BUTTON_CELL"))
                    mode = 0;
            }
            if (!ctx.parseNumber(xt[0].substring(1), num))
                return -1;
            int slotId = (int) num[0];

            if (count > 3 && ps[3].charAt(0) == 'F') {
                if (count > 4) {
                    if (!ctx.parseNumber(ps[4], num))
                        return descr.reportError(ctx, "setBitmap,ledNo is bad");
                    ind2 = (int) num[0];
                    isLed = true;
                }
            } else {
                isCard = true;
            }
            String imageName = ps[1];
            if (imageName.charAt(0) == '^') {
                Variable idx2 = ctx.resolveValue(imageName, false, null);
                if (idx2 == null)
                    return -1;
                imageName = idx2.data.getText().toString();
            }

            if (count > 2) {
                String name2 = ps[2];
                if (name2.charAt(0) == '^') {
                    Variable idx2 = ctx.resolveValue(name2, false, null);
                    if (idx2 == null)
                        return -1;
                    name2 = idx2.data.getText().toString();
                }

                tab = ctx.view.getLedItem(slotId);
                if (tab == null
                        || (!name2.equalsIgnoreCase(tab.sourceName)
                        && !name2
                        .equalsIgnoreCase(AddressUtils.baseName(tab.sourceName)))) {
                    tab = null;
                    if (ctx.context != null)
                        tab = ctx.context.model.getCache(name2, true);
                    else if (MainMvConf.context.settings != null)
                        tab = MainMvConf.context.settings.getCache(name2, true);

                    if (tab == null)
                        return descr.reportError(ctx, "leds file : " + name2
                                + ".led not found");
                }
                if (isLed) {
                    colors = ctx.view.getChars(slotId);
                    if (colors == null)
                        return 0;
                    LedDefinition cmp = tab.getEntry(ind2);
                    if (cmp == null)
                        return 0;
                    int color = cmp.evaluateState(ctx.variableTable, err, ctx);
                    if (colors[ind2] == color)
                        return 0;
                    colors[ind2] = (char) color;
                    cmp.repaint(ctx, slotId);
                    return 1;
                } else {
                    colors = ctx.view.getChars(slotId);
                    if (colors == null) {
                        LedDefinition cmp = tab.getEntry(tab.size() - 1);
                        if (cmp != null && cmp.type == 10) {
                            int val = cmp.values[0] * cmp.values[1];
                            tab.setSize(tab.size() + val);
                        }
                        isCard = true;
                        colors = new char[tab.size() + 1];

                        for (int j = 0; j < tab.size() + 1; j++) {
                            colors[j] = (char) 0xffff;
                        }
                        colors[tab.size() - 1] = 1;
                    }
                    int result = tab.evaluateEntries(ctx, null, colors, err);
                    if (result != 0) {
                        if (!isCard) {
                            ctx.view.refreshSlot(slotId);
                            return 1;
                        }
                    } else {
                        if (!isCard)
                            return 0;
                    }
                }
            }

            ctx.view.showLed(slotId, imageName, tab, colors, imageName, mode);
            return 1;
        }
        return descr.reportError(ctx, "setBitmap: syntax error");
    }

    static int setGlobalVariable(CtrlWindow ctx, Command descr) {
        boolean noSuccess = false;
        long[] num = new long[1];
        StringBuffer err = new StringBuffer("");

        if (descr.params == null || descr.targetVar == null)
            return descr.reportError(ctx, "invalid method");

        char argType = descr.resultIndex;
        switch (descr.targetVar.charAt(0)) {
            case '@':
                int res = descr.ops.copyVarsToControls(ctx);
                if (res == -1)
                    res = 0;
                return res;
            case '&':
                if (!ctx.parseNumber(descr.params, num))
                    return 0;
                int val = (int) num[0];
                noSuccess = !setGlobalNumber(ctx, argType, val);
                break;
            case '$':
                if (!ctx.parseNumber(descr.params, num))
                    return 0;
                ctx.variables[descr.resultIndex] = num[0];
                if ((MainMvConf.simFlags & 8) != 0)
                    SnmpUtil.writeLog(ctx.formatVarName(descr.resultIndex, '$')
                            + '=' + num[0] + ' ');
                break;
            case '%':
                if (!ctx.quoteInto(descr.params, err))
                    return 0;
                String text = err.toString();
                switch (argType) {
                    case '\u0002':
                        if (ctx.context != null && ctx.context.session != null) {
                            String oldName = ctx.context.name;
                            ctx.context.session.sessionName = text;
                            ctx.context.name = ctx.context.session.sessionName;
                            if (!MainMvConf.licensed) {
                                int typeId = MainMvConf.context.listener.model.config.typeId;
                                MainMvConf.mainWindow.renameIcon(typeId, oldName, typeId, text, ctx.context);
                            }
                            ctx.context.session.save(ctx.context.session.sessionName, true);
                            ctx.context.status = 0;
                            ServiceRouter.notifyRenamed(ctx.context);
                        }
                        break;
                    case '\u001a':
                        if (ctx.linked != null)
                            ctx.linked.title = text;
                        else
                            MainMvConf.title = text;
                        break;
                    case '\u001c':
                        ctx.title = text;
                        break;
                    case '!':
                        if (ctx.context != null)
                            ctx.context.profile = MainMvConf.context.config.findDevice(-1, text);
                        break;
                    default:
                        MainMvConf.context.handler.reportError(ctx,
                                "undefined global string for set :" + (int) argType);
                        noSuccess = true;
                        break;
                }
                break;
            case '^':
                int dmem = 0;
                if (descr.params.charAt(0) == '@')
                    dmem = descr.ops.copyControlsToVars(ctx);
                else
                    dmem = assignVariable(ctx, descr, descr.targetVar,
                            descr.params);
                if (dmem == -1)
                    dmem = 0;
                if (ctx == MainMvConf.auxWindow)
                    return -2;
                return dmem;

            default:
                return descr.reportError(ctx, "invalid left parameter");
        }


        return noSuccess ? 0 : 1;

    }

    static int getIndex2(CtrlWindow ctx, Command descr) {
        Variable vr = null;
        int vals[] = null;
        long[] num = new long[1];

        if (descr.params == null)
            return descr.reportError(ctx,
                    "should be : reg=getIndex(index# var");

        String[] ps = AddressUtils.splitFields(' ', descr.params, 2);

        int count = ps.length;
        if (!ctx.parseNumber(ps[0], num))
            return -1;

        int ind2 = (int) num[0], value;
        if (count == 1) {
            if (ctx.context.model.indexCount > 0)
                return descr.reportError(ctx,
                        "should be : reg=getIndex(index# var");
            if (ind2 > 0)
                return descr.reportError(ctx, "only getIndex(0) is allowed");
            value = ctx.baseIndex;
        } else {
            vr = ctx.resolveValue(ps[1], false, null);
            if (vr == null)
                return -1;

            vals = vr.values;
            value = vals[ind2];
        }

        ctx.variables[descr.resultIndex] = value;
        return 1;
    }

    static int assignVariable(CtrlWindow ctx, Command descr, String arg1,
                              String arg2) {
        boolean subChar = false;
        int vr2 = 0, jd = 0;
        Variable vr = null;
        int[] k = new int[1];
        long[] num = new long[1];

        int v1 = (int) AddressUtils.parseNumberAt(arg1, k, 1);
        int pos = k[0];

        int subIndex = -1;
        String s1 = arg1;
        if (pos != -1 && pos < s1.length()) {
            if (s1.charAt(pos) == '.') {
                vr2 = s1.indexOf('.', pos + 1);
                if (vr2 != -1) {
                    if (!ctx.parseNumber(s1.substring(vr2 + 1), num))
                        return descr.reportError(ctx, "wrong left side (cvar)"
                                + s1);
                    subIndex = (int) num[0];
                    subChar = s1.indexOf(".L4", vr2 + 2) != -1;
                    s1 = s1.substring(pos + 1, vr2);
                } else
                    s1 = s1.substring(pos + 1);
                if (!ctx.parseNumber(s1, num))
                    return descr.reportError(ctx,
                            "wrong '=' left side (jvar) " + s1);
                jd = (int) num[0];
            }
        }

        vr = ctx.resolveValue(v1, jd, true);
        if (vr == null)
            return descr.reportError(ctx, "wrong '=' left side var" + s1);

        Operand rg = new Operand(0);
        Operand[] rb = new Operand[1];
        s1 = arg2;
        rb[0] = rg;
        if (!ctx.parseNumber(s1, num, rb))
            descr.reportError(ctx, "wrong '=' right side " + s1);
        if (subIndex != -1) {
            if (subChar) {
                vr.data.getLongValues()[subIndex] = num[0];
            } else
                vr.data.setCharAt(subIndex, (char) (int) num[0]);
        } else {
            vr.fromRecord(rb[0]);
        }

        if ((MainMvConf.simFlags & 8) != 0) {
            StringBuffer sb = new StringBuffer("");
            vr.data.formatValue(sb, vr.data.getType(), 0, 0);

            s1 = ctx.formatVarName(v1, '^') + '.' + jd;
            String val = "";
            if (subIndex != -1)
                val = "." + subIndex + '=' + (int) vr.data.charAt(subIndex);
            else {
                val = '=' + sb.toString() + ", ";
            }

            s1 = s1 + val;
            SnmpUtil.writeLog(s1);
        }

        return 1;
    }

    static int evaluateOperand(CtrlWindow ctx, TypedValue pv, String expr) {
        Vector rv = new Vector();
        long[] num = new long[1];

        Operand r = new Operand(0);
        Operand[] rd = new Operand[1];
        int[] pos = new int[1];
        boolean success = true;
        StringBuffer msg = new StringBuffer("");
        StringBuffer s1 = new StringBuffer("");

        char ch = expr.charAt(0);
        boolean anyExp = ch == '$' || ch == '&' || ch == '%' || ch == '(';
        if (!anyExp) {
            String rest = null;
            // set when the operand has to go through the full expression parser
            boolean flag = false;
            r.type = 4;
            if (ch == '^') {
                Variable vz = ctx.resolveValue(expr, false, pos);
                if (vz == null)
                    return -1;

                if (pos[0] != -1 && pos[0] < expr.length())
                    rest = expr.substring(pos[0]);

                if (rest != null && !rest.equals("") && rest.charAt(0) == '.')
                    flag = true;
                else
                    flag = vz.data.isCharArray();

                if (!flag) {
                    if (vz.data.isString()) {
                        r.type = vz.data.getType();
                        r.stringValue = vz.data.getText().toString();

                        if ((MainMvConf.simFlags & 8) != 0) {
                            StringBuffer sb = new StringBuffer("");

                            vz.data.formatValue(sb, vz.data.getType(), 0, 0);
                            String var = ctx.formatVarName(
                                    ctx.lastDescIndex, '^')
                                    + '.'
                                    + ctx.lastPartIndex
                                    + '='
                                    + sb
                                    + ", ";

                            sb.setLength(0);
                            SnmpUtil.writeLog(var);
                        }
                    } else if (vz.data.isDouble()) {
                        r.type = vz.data.getType();
                        r.doubleValue = vz.data.getDouble();
                    }
                }
            } else if (ch == '@') {
                int where = AddressUtils.indexOfAnyChar(expr, "\"/-*");
                if (where != -1) {
                    char fp = expr.substring(where).charAt(0);
                    flag = fp != '"';
                }
                if (!flag) {
                    int ri = ctx.evaluator.loadTableEntry(
                            expr.substring(1), rd);
                    r = rd[0];
                    if (ri == -1)
                        return -1;
                    if (ri == 1) {
                        pv.fromWire(r);
                        return 1;
                    }
                }
            } else if (ch == '"') {
                if (!ctx.quoteInto(expr, s1))
                    return -1;
                pv.setString(s1.toString());
                return 1;
            } else {
                int ls = AddressUtils.indexOfAnyChar(expr, ".:,");
                if (ls != -1) {
                    rest = expr.substring(ls);
                    ch = rest.charAt(0);
                    switch (ch) {
                        case ',':
                            if (expandRanges(ctx, s1, expr) <= 0)
                                msg.append("syntax error : " + expr);
                            r.type = 5;
                            break;
                        case '.':
                            if (AddressUtils.parseAddress(s1, expr) == 0) {
                                if (rest.indexOf('.', 1) != -1) {
                                    if (AddressUtils.indexOfAnyCharFrom(rest,
                                            "+-*/<>^()", 1) != -1) {
                                        flag = true;
                                        break;
                                    }
                                    msg.append("bad IP addr: " + expr);
                                } else {
                                    rv.setSize(0);
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        Formatter.scan(expr, "%lf", rv);
                                    } catch (IOException e) {
                                    }
                                    if (rv.size() != 0) {
                                        pv.setDouble(((BigDecimal) rv
                                                .elementAt(0)).doubleValue());
                                        r.type = 73;
                                        r.doubleValue = pv.getDouble();
                                        break;
                                    }
                                    msg.setLength(0);
                                    msg.append("bad float/double: "
                                            + expr);
                                }
                            }

                            r.type = 64;
                            r.stringValue = s1.toString();
                            break;
                        case ':':
                            if (!AddressUtils.parseMacInto(s1, expr)) {
                                if (rest.indexOf(':', 1) != -1) {
                                    if (AddressUtils.indexOfAnyCharFrom(rest,
                                            "+-*/<>^()", 1) != -1) {
                                        flag = true;
                                        break;
                                    }
                                    msg.append("bad MAC address: " + expr);
                                } else {
                                    rv.setSize(0);
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        Formatter.scan(rest.substring(1), "%ld", rv);
                                    } catch (IOException e) {
                                    }
                                    if (rv.size() != 0) {
                                        pv.setLong(((BigInteger) rv.elementAt(0))
                                                .longValue());
                                        r.type = 2;
                                        break;
                                    }
                                    msg.append("bad 64-bit constant: "
                                            + expr);
                                }
                            }
                            r.type = 7;
                            r.stringValue = s1.toString();
                            break;
                    }
                } else {
                    flag = true;
                }
            }
            if (!flag) {
                if (!msg.toString().equals("")) {
                    ctx.view.showMessage(msg.toString());
                    return -1;
                }
                pv.fromWire(r);
                return 1;
            }
        }

        r.type = 2;
        success = ctx.parseNumber(expr, num, rd);
        long d = num[0];
        r = rd[0];

        if (success) {
            char firstChar = expr.charAt(0);
            if (firstChar == '%') {
                pv.setString(r.stringValue);
                return 1;
            }
            switch (r.type) {
                case 2:
                case 67:
                case 65:
                case 74:
                case 70:
                case 75:
                    pv.setLong(d, (short) r.type);
                    break;
                case 72:
                case 73:
                    pv.setDouble(r.doubleValue);
                    break;
                default:
                    if (ExpressionEvaluator.isStringType(r.type))
                        pv.setString(r.stringValue, (short) r.type);
                    else
                        pv.setLong(d, (short) r.type);
            }
            return 1;
        }
        return -1;
    }

    static int setCardBitmap(CtrlWindow ctx, Command cmd) {
        String path = cmd.params;
        String imageName;
        long[] x = new long[1];

        if (cmd.params == null)
            return cmd.reportError(ctx, "should be setCardBmp(control_id)");
        if (path.charAt(0) == '/')
            path = path.substring(1);
        if (!ctx.parseNumber(path, x))
            return -1;
        int pcs = (int) x[0];

        if (!(ctx instanceof ChildSession))
            return 0;

        Alarm owner = ((ChildSession) ctx).owner;
        if (owner == null)
            return 0;
        imageName = owner.descriptor.config.nameTwo;
        if (imageName == null)
            return 0;

        ChildSession xs = owner.execution;
        if (xs == null)
            return 0;

        xs.index2 = pcs;
        xs.view.showLed(pcs, imageName, owner.descriptor.config2, owner.buffer,
                owner.descriptor.config.baseName, -1);
        return 1;
    }

    static int getDeviceType(CtrlWindow ctx, Command descr) {
        long[] num = new long[1];
        long value;
        Device dev;

        if (descr.params != null) {
            String[] ps = AddressUtils.splitFields(' ', descr.params, 2);

            if (!ctx.parseNumber(ps[0], num))
                return descr.reportError(ctx, "error in getDeviceType par 1");

            int ind = (int) num[0];
            if (ps.length <= 1) {
                dev = MainMvConf.context.config.typeAt(ind);
                if (dev == null)
                    return 0;
            } else {
                if (!ctx.parseNumber(ps[1], num))
                    return descr.reportError(ctx,
                            "error in getDeviceType par 2");

                int ind2 = (int) num[0];
                if (ind >= Device.registry.size())
                    return 0;
                DeviceType dt = (DeviceType) Device.registry.elementAt(ind);
                if (ind2 >= dt.devices.size())
                    return 0;
                dev = (Device) dt.devices.elementAt(ind2);
            }
            value = dev.typeId;
        } else {
            if (ctx.context != null)
                value = ctx.context.model.config.typeId;
            else
                value = 0;
        }
        ctx.variables[descr.resultIndex] = value;

        return 1;
    }

/**
 * Script command handlers.
 */
    // ------------------------------------------------------------------
    // getDeviceName: writes a device's title, subtitle and type name into variables
    static int getDeviceName(CtrlWindow context, Command command)
    {
        long[] val = new long[1];
        Device device;
        if (command.params != null)
        {
            // At most two space-separated fields: "type[,num]" and an optional WITHPARENTS
            // keyword.
            String[] paramv = AddressUtils.splitFields(' ', command.params, 2);
            if (paramv.length <= 0)
                return command.reportError(context, "error in getDeviceName1");
            String[] subParamv = AddressUtils.splitFields(',', paramv[0], 2);
            if (!context.parseNumber(subParamv[0], val))
                return command.reportError(context, "error in getDeviceName1, subpar1");
            int deviceType = (int)val[0];
            if (subParamv.length >= 2)
            {
                if (!context.parseNumber(subParamv[1], val))
                    return command.reportError(context, "error in getDeviceName1, subpar2");
                int deviceNum = (int)val[0];
                // Out-of-range indices return 0 without reporting an error; a negative index is
                // not checked here.
                if (deviceType >= Device.registry.size()) return 0;
                DeviceType dt = (DeviceType) Device.registry.elementAt(deviceType);
                if (deviceNum >= dt.devices.size()) return 0;
                device = (Device) dt.devices.elementAt(deviceNum);
            }
            else if (paramv.length >= 2 && paramv[1].equalsIgnoreCase("WITHPARENTS"))
            {
                device = MainMvConf.context.config.typeAt(deviceType);
                if (device == null) return 0;
            }
            else
            {
                device = MainMvConf.context.config.typeAt(deviceType);
                if (device == null) return 0;
            }
        }
        else
        {
            // With no params the device of the context's own model is used; that path assumes the
            // model and its device are present.
            device = context.context.model.config;
        }
        // Device title goes to the result variable
        String deviceName = device.title;
        // The title is written before the target table is looked up, so the result variable is
        // already set even when the toVar error below is returned.
        Variable variable = (context.variableTable).createVariable(command.resultIndex);
        variable.setString(deviceName);
        // Subtitle and type name go to entries 1 and 2 of the target table
        VariableTable vt = context.getVarTable(command.targetVar, false);
        if (vt == null) return command.reportError(context, "getDeviceName1: error in toVar");
        Variable v1 = vt.getVariable(1);
        // Entries 1 and 2 are created on demand, and a missing subtitle or type is stored as an
        // empty string, so old values never linger.
        if (v1 == null) v1 = vt.createVariableAt(1);
        if (device.displayName != null)
            v1.data.setText(device.displayName, (short) 4);
        else
            v1.data.setText("", (short) 4);
        Variable v2 = vt.getVariable(2);
        if (v2 == null) v2 = vt.createVariableAt(2);
        if (device.type != null)
            v2.data.setText(device.type.name, (short) 4);
        else
            v2.data.setText("", (short) 4);
        return 1;
    }

    // ------------------------------------------------------------------
    // addNewDevice2: opens the describe dialog for a new device of the given type
    static int addNewDevice2(CtrlWindow context, Command command)
    {
        // Defaults to device type 1 when no title matches the quoted name.
        int index2 = 1;
        // charAt(0) requires non-empty params; a leading '@' selects a numeric index instead of a
        // title.
        if (command.params.charAt(0) != '@')
        {
            StringBuffer tmpbuf = new StringBuffer("");
            if (!context.quoteInto(command.params, tmpbuf))
                return command.reportError(context, "syntax should be :addNewDevice(devtypestring)");
            int i;
            // Loop runs 1..size inclusive, so device indices here are treated as 1-based.
            for (i = 1; i <= MainMvConf.context.config.lines.size(); i++)
            {
                Device dev = MainMvConf.context.config.typeAt(i);
                if (dev != null && dev.title.equalsIgnoreCase(tmpbuf.toString()))
                {
                    index2 = i; break;
                }
            }
        }
        else
        {
            index2 = context.view.getSelectedLine((int)AddressUtils.parseNumberDefault(command.params.substring(1)));
        }
        DeviceDesc deviceDesc = MainMvConf.context.config.getDevice(index2);
        if (deviceDesc == null) return 0;
        // The record is created before currentMap is checked, so a 0 return from the next check
        // still leaves the new record in place.
        Device2 device2 = MainMvConf.context.devices.addDevice(deviceDesc.config.typeId, "",
                MainMvConf.getMapNameFor(context), null);
        if (MainMvConf.context.currentMap == null)
            return 0;
        // The dialog context is built only for its construction side effect; its reference is not
        // kept.
        new CtrlWindow("DLG_DESCRIBE", "@local\\describe", MainMvConf.context.owner, device2, context.linked,
                0, null, null, 0, null, null);
        return 1;
    }

    // ------------------------------------------------------------------
    // expandRanges
    // Expands a range spec into a StringBuffer result.  Returns count or 0 on error.
    static int expandRanges(CtrlWindow context, StringBuffer result, String range)
    {
        int resw = 0;
        int resw2 = 0;
        // Single-element array used as an out-parameter for parseNumber; each successful parse
        // overwrites val[0].
        long[] val = new long[1];
        int[] result3 = new int[1];

        result.setLength(0);

        // We'll work with a remaining string and position indexes
        String remaining = range;

        while (true)
        {
            int commaIdx = remaining.indexOf(',');
            String tok;
            if (commaIdx != -1)
            {
                tok = remaining.substring(0, commaIdx);
                // we consume through the comma later
            }
            else
            {
                tok = remaining;
            }

            // charAt(0) throws on an empty token, so an empty range string or two adjacent commas
            // cannot reach the range logic.
            if (tok.charAt(0) == '^')
            {
                Variable pvar = context.resolveValue(tok, false, result3);
                if (pvar == null) return 0;
                if ((pvar.data.getType() == 4) ||
                    (pvar.data.getType() == 68))
                {
                    // A string variable's characters are copied verbatim into the result, so a
                    // "^n" token contributes its whole text rather than a numeric range.
                    int origSize = pvar.data.getLength();
                    // resw counts characters emitted so far and doubles as the read index into the
                    // variable, so reading starts at pvar offset resw, not at 0, when earlier
                    // tokens already produced output.
                    int endVal = origSize + resw;
                    for (; resw < endVal; )
                    {
                        if (resw2 >= result.length())
                            result.setLength(resw2 + 1);
                        result.setCharAt(resw2++, pvar.data.charAt(resw++));
                    }
                    if (commaIdx != -1)
                    {
                        remaining = remaining.substring(commaIdx + 1);
                        continue;
                    }
                    // When the string variable is the last token, its count is returned here; a
                    // "^" token naming a non-string variable falls through and is parsed as a
                    // number instead.
                    return resw;
                }
            }
            // Within one comma-separated token, "a>b" means the inclusive range a..b; without '>'
            // the token is the single value a.
            int commaIdx2 = tok.indexOf('>');
            String tok2 = commaIdx2 != -1 ? tok.substring(0, commaIdx2) : tok;
            long value;
            if (!context.parseNumber(tok2, val))
                value = 0x12C; // 300
            else
                value = val[0];
            long value2 = value;
            if (commaIdx2 != -1)
            {
                // the upper bound is read from the rest of the remaining text
                String tok3 = remaining.substring(commaIdx2 + 1);
                if (!context.parseNumber(tok3, val))
                    value2 = 0x12C; // 300
                else
                    value2 = val[0];
            }
            // Only byte values 0..255 with low <= high are accepted, e.g. "65>67" yields "ABC" and
            // adds 3 to the count, while "70>65" or "250>300" returns 0 for the whole spec.
            if (value2 > 255 || value2 < 0 || value2 < value || value < 0)
            {
                return 0;
            }
            while (value <= value2)
            {
                if (resw2 >= result.length())
                {
                    result.setLength(resw2 + 1);
                }
                result.setCharAt(resw2++, (char)value++);
                resw++;
            }
            if (commaIdx == -1) break;
            remaining = remaining.substring(commaIdx + 1);
        }
        return resw;
    }

    // ------------------------------------------------------------------
    // resetCounters
    static int resetCounters(CtrlWindow context, Command command)
    {
        int res = 0;
        long[] lval = new long[1];
        if (command.resultIndex != 0)
        {
            // system variable index result
            context.variables[command.resultIndex] = MainMvConf.simFlags;
        }
        if (command.params != null)
        {
            if (context.parseNumber(command.params, lval))
            {
                MainMvConf.simFlags = (int)lval[0];
            }
        }
        Device2 device2 = context.context;
        if (device2 != null)
        {
            device2.pendingCount = 0;
            if (device2.primaryWindow != null)
            {
                // Slot 0 of the window variables is cleared and the session reset only when a
                // primary window exists; pendingCount is cleared regardless.
                device2.primaryWindow.variables[0&0xFFFF] = 0;
                device2.primaryWindow.state = 0;
                device2.session.activate(0);
            }
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // clearDebugLog
    static int clearDebugLog()
    {
        // Opening in "w" mode truncates the log; a single blank line is then written and the line
        // counter reset to match.
        Writer writer = FileUtil.openWriter(SnmpUtil.logFile, null, "w", true);
        if (writer != null)
        {
            try
            {
                Formatter.write(writer, "%s\n", new Object[]{" "});
            }
            catch (IOException ex)
            {}
            FileUtil.closeQuietly(writer);
            SnmpUtil.lineCount = 0;
        }
        CtrlWindow context = MainMvConf.manager.findItem(AddressUtils.baseName("deblog"), null);
        if (context != null)
        {
            // Only an already open "deblog" window is scrolled; none is created.
            context.view.scrollTo(10);
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // showError
    static int showError(CtrlWindow context, Command command)
    {
        StringBuffer tmpbuf = new StringBuffer("");
        boolean ensureIdle = false;
        String name = command.params;
        if (name.startsWith("STOP_ON_LOCAL_SERVER "))
        {
            ensureIdle = true;
            // 21 is the length of "STOP_ON_LOCAL_SERVER " including the trailing space.
            name = name.substring(21);
        }
        if (!context.quoteInto(name, tmpbuf))
            return command.reportError(context, "showError: Cannot get string");
        if (ensureIdle)
        {
            // The idle timer is restarted before the modal dialog blocks, and only when it exists
            // and timers are enabled.
            if (MainMvConf.idleTimer != null && MainMvConf.timerEnabled)
                MainMvConf.idleTimer.restart();
            // Message type 0 is JOptionPane.ERROR_MESSAGE.
            JOptionPane.showMessageDialog(MainMvConf.rootFrame, tmpbuf.toString(), "Error!", 0);
        }
        else
        {
            context.view.addLine(10, tmpbuf.toString());
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // showMessage: params are "text@title"
    static int showMessage(CtrlWindow context, Command command)
    {
        boolean ensureIdle = false;
        String name = command.params;
        String message;
        String title;
        if (name.startsWith("STOP_ON_LOCAL_SERVER "))
        {
            ensureIdle = true;
            name = name.substring(21);
        }
        // Only the first '@' splits text and title, so any later '@' stays in the title; the title
        // is not passed through quoteInto.
        int idx = name.indexOf('@');
        if (idx != -1)
        {
            message = name.substring(0, idx);
            title = name.substring(idx + 1);
        }
        else
        {
            title = "";
            message = name;
        }
        StringBuffer tmpbuf = new StringBuffer();
        if (!context.quoteInto(message, tmpbuf))
            return command.reportError(context, "showMessage: Cannot get string");
        if (ensureIdle)
        {
            if (MainMvConf.idleTimer != null && MainMvConf.timerEnabled)
                MainMvConf.idleTimer.restart();
            // Message type 1 is JOptionPane.INFORMATION_MESSAGE.
            JOptionPane.showMessageDialog(MainMvConf.rootFrame, tmpbuf.toString(), title, 1);
        }
        else
        {
            context.view.showMessage(title, tmpbuf.toString());
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // askConfirm
    static int askConfirm(CtrlWindow context, Command command)
    {
        StringBuffer tmpbuf = new StringBuffer("");
        if (!context.quoteInto(command.params, tmpbuf))
            return command.reportError(context, "getConfirm: Cannot get string");
        boolean result2;
        // Returns 1 when confirmed and 0 otherwise; the assignment to result2 is not otherwise
        // used.
        if ((result2 = context.view.confirm(tmpbuf.toString())))
            return 1;
        return 0;
    }

    // ------------------------------------------------------------------
    // askYesNo
    static int askYesNo(CtrlWindow context, Command command)
    {
        StringBuffer tmpbuf = new StringBuffer("");
        if (!context.quoteInto(command.params, tmpbuf))
            return command.reportError(context, "getYesNo: Cannot get string");
        // The view's answer is returned unchanged as the command result.
        return context.view.askYesNoCode(tmpbuf.toString());
    }

    // ------------------------------------------------------------------
    // checkLine
    static int checkLine(CtrlWindow context, Command command)
    {
        int id, lineNo = -1;
        long[] val = new long[1];
        String[] paramv = AddressUtils.splitFields(' ', command.params, 2);
        int paramc = paramv.length;
        // Params must start with "/id"; the optional line number defaults to -1.
        if (paramc > 0 && paramv[0].charAt(0) == '/')
        {
            if (!context.parseNumber(paramv[0].substring(1), val)) return -1;
            id = (int)val[0];
            if (paramc > 1)
            {
                if (!context.parseNumber(paramv[1], val)) return -1;
                lineNo = (int)val[0];
            }
            // The result is inverted: 1 means the line does not match, 0 means it matches.
            if (!context.view.isLineSelected(id, lineNo))
                return 1;
            else
                return 0;
        }
        return command.reportError(context, "must be : /id [line#]");
    }

    // ------------------------------------------------------------------
    // setDisplayFlag
    static int setDisplayFlag(CtrlWindow context, Command command)
    {
        boolean flag = true;
        // Any params starting with 'N' turn the flag off; empty params would throw on charAt(0).
        if (command.params != null && command.params.charAt(0) == 'N')
            flag = false;
        // The new scope is one level deeper than the command.
        context.enterScope(command.depth + 1, context.parent, flag);
        return 1;
    }

    // ------------------------------------------------------------------
    // initCombo2: fills combo/list items from menus, devices or records
    static int initCombo2(CtrlWindow context, Command command)
    {
        long[] val = new long[1];

        MibItem pitem = null;
        int index2;
        int first = 0;
        int n = 0;
        int result = 0;
        char type = '\0';
        char prefix;

        String[] paramv = new String[5];

        // Fixed capacities: up to 30 item ranges and 20 filter ranges, matching the limits passed
        // to parseVarList.
        NumRange[] ranges = new NumRange[30];
        for (int i = 0; i < 30; i++) ranges[i] = new NumRange();
        int rangeCount;

        NumRange[] rangec = new NumRange[20];
        for (int i = 0; i < 20; i++) rangec[i] = new NumRange();
        int index;

        int result3 = 0;
        int devFlag = 0;
        int paramc;

        if (command.params != null && command.params.charAt(0) == '@')
        {
            Describer description = context.description;
            if (command.params == null)
                return command.reportError(context, "no params");

            // With a target variable and no label, the item spec and params may come in either
            // order; the '@' side always becomes paramv[0].
            if (command.targetVar != null && command.methodName.equals(""))
            {
                if (command.targetVar.charAt(0) == '@')
                {
                    paramv[0] = command.targetVar;
                    paramv[1] = command.params;
                }
                else if (command.targetVar.charAt(0) == '^' && command.params.charAt(0) == '@')
                {
                    paramv[0] = command.params;
                    paramv[1] = command.targetVar;
                }
                else
                    return command.reportError(context, "syntax error");
                paramc = 2;
            }
            else
            {
                paramv = AddressUtils.splitFields(' ', command.params, 5);
                paramc = paramv.length;
                if (paramc <= 0)
                    return command.reportError(context, "syntax error");
            }

            String name2 = paramv[0];
            prefix = paramv[0].charAt(0); // '@', '^', or '['
            if (prefix == '[')
            {
                int index3 = paramv[0].indexOf(']');
                if (index3 != -1)
                    name2 = name2.substring(0, index3);
            }
            rangeCount = context.parseVarList(name2.substring(1), ranges, 30, prefix);
            if (rangeCount < 0)
                return -1;

            if (paramc > 1)
            {
                // A "-" placeholder skips the bits argument; bits then stays 0, which disables the
                // bit filter below.
                if (paramv[1].charAt(0) != '-' && !context.parseNumber(paramv[1], val))
                    return -1;
            }
            long bits = val[0]; // bits
            if (paramc > 2)
            {
                if (paramv[2].charAt(0) != '-')
                {
                    // A third argument other than "-" gives an index filter; once n > 0 it
                    // replaces the bit filter.
                    if ((n = context.parseVarList(paramv[2], rangec, 20, '\0')) == 0)
                        return -1;
                }
                // A fourth argument starting with 'O' keeps only records whose session matches.
                if (paramc > 3 && paramv[3].charAt(0) == 'O')
                {
                    result3 = 1;
                }
            }
            for (int i = 0; i < rangeCount; i++)
            {
                int resw;
                if (prefix == '[')
                {
                    index = resw = 0;
                }
                else
                {
                    index = ranges[i].start;
                    resw = ranges[i].end;
                    // A high of 0 means the single index low.
                    if (resw == 0)
                        resw = index;
                    if (index > resw)
                        return 0;
                }
                for (int j = index; j <= resw; j++)
                {
                    if (prefix == '@')
                    {
                        if ((pitem = description.entryAt(j, context)) == null)
                            return command.reportError(context, "item " + j + " is undefined");
                    }
                    // With a '[' prefix pitem is never assigned here, so the item from an earlier
                    // iteration, or null, is used.
                    type = pitem.type.charAt(1);
                    // Only types 'j', 'd' and 'm' (the second character of the type string) fill
                    // lists; others are skipped.
                    if ((char)type != 'j' && (char)type != 'd' && (char)type != 'm')
                        continue;
                    if (pitem.itemId == 0)
                        return command.reportError(context, "item must have an id");
                    String pdata = pitem.format;

                    String[] items;
                    if ((char)type == 'd')
                    {
                        // Device offsets other than 0 and 3 list device types; offsets 0 and 3
                        // list records.
                        if (pitem.offset != 0 && pitem.offset != 3)
                            devFlag = 1;
                        if (devFlag != 0)
                        {
                            // The +1 and +2 leave room for 1-based indexing and for the extra
                            // format entry added at k == 0.
                            result = MainMvConf.context.config.lines.size() + 1;
                        }
                        else
                        {
                            result = MainMvConf.context.devices.size() + 2;
                        }
                        // result is never 0 here since both counts are at least 1.
                        if (result == 0)
                            continue;
                        items = new String[result];
                    }
                    else
                    {
                        if (pdata == null)
                        {
                            pdata = pitem.lookupMenu(context);
                        }
                        if ((char)type == 'm' || (char)type == 'j')
                        {
                            if (pdata == null)
                                return command.reportError(context, "item must have a menu");
                            items = AddressUtils.splitFields(',', pdata, 100);
                            result = items.length;
                            if (result == 0)
                                return 0;
                        }
                        else
                            return command.reportError(context, "invalid item type");
                    }
                    index2 = 0;
                    index = pitem.offset;
                    // k is the device or record index for 'd' items and the menu position
                    // otherwise; index2 counts accepted entries, so items is compacted in place.
                    for (int k = 0; k < result; k++)
                    {
                        if ((char)type == 'd')
                        {
                            if (devFlag != 0)
                            {
                                Device device2;
                                if (k == 0 || (device2 = MainMvConf.context.config.typeAt(k)) == null)
                                    continue;
                                if ((device2.typeId == 0 && pitem.offset == 2) ||
                                        (device2.typeId <= 0 && pitem.offset == 2))
                                    continue;
                                index = device2.typeId;
                                pdata = device2.title;
                            }
                            else
                            {
                                if (k == 0 && pitem.format != null)
                                {
                                    items[index2++] = pitem.format;
                                }
                                Device2 device2;
                                if ((device2 = MainMvConf.context.devices.getRecord(k)) == null || device2.parent != null)
                                    continue;
                                // Records whose device linkId is 21362 are listed only when the
                                // offset is 3.
                                if ((index = device2.model.config.typeId) == 21362 && pitem.offset != 3)
                                    continue;
                                if (result3 != 0 && device2.session.findInterface(0, 0, true) == 0)
                                    continue;
                                pdata = device2.baseName;
                            }
                            if (paramc > 2 && n > 0)
                            {
                                if (AddressUtils.findRange(rangec, n, index) == 0)
                                    continue;
                            }
                        }
                        else
                        {
                            int index3 = items[k].indexOf('=');
                            if (index3 != -1)
                            {
                                // A menu entry "text=n" gives its value n; otherwise values
                                // continue from pitem.offset, rising by one per entry.
                                index = (int)AddressUtils.parseNumberAt(items[k], (int[])null, index3 + 1);
                                items[k] = items[k].substring(0, index3);
                            }
                            pdata = items[k];
                        }
                        if (n == 0)
                        {
                            // Value 0, zero bits or a set bit passes; bitMasks64 is indexed
                            // value-1, so value 1 tests entry 0 and values above 32 are dropped.
                            if (index == 0 || bits == 0 || (index <= 32 && (bits & MainMvConf.bitMasks64[index - 1]) != 0))
                                items[index2++] = pdata;
                        }
                        else
                        {
                            if (AddressUtils.findRange(rangec, n, index) != 0)
                                items[index2++] = pdata;
                        }
                        index++;
                    }
                    result = index2;

                    context.view.fillCombo(pitem.itemId, items, result, false);
                }
            }

            if (context.linked != null && !context.linked.closing)
            {
                context.view.flushCommands();
            }
            // result holds the count for the last item filled, so an empty last list returns 0.
            if (result == 0)
                return 0;

            if ((char)type == 'd')
            {
                if (MainMvConf.context.currentMap == null)
                {
                    context.view.closeWindow();
                    return -1;
                }
                else
                {
                    String name;
                    if (devFlag != 0)
                        name = MainMvConf.context.currentMap;
                    else
                        name = MainMvConf.context.currentMap;
                    // The current map is preselected: its info name for device types, its own name
                    // for records.
                    context.view.selectComboItemEx(pitem.itemId, name, true);
                }
            }
            return 1;
        }
        return command.reportError(context, "should be : initCombo(items [bits] [range] [ON])");
    }

    // ------------------------------------------------------------------
    // handleVarsFile: loads or saves a vars file on a background thread
    static int handleVarsFile(CtrlWindow context, Command command)
    {
        StringBuffer extraParam = new StringBuffer("");
        String[] paramv;
        if (command.params == null ||
            (paramv = AddressUtils.splitFields(' ', command.params, 3)) == null ||
            paramv.length < 3 ||
            !context.quoteInto(paramv[2], extraParam))
        {
            return command.reportError(context, "error in: varsFile");
        }
        int cmd;
        if (paramv[1].equalsIgnoreCase("LOAD"))
            cmd = 1;
        else if (paramv[1].equalsIgnoreCase("SAVE"))
            cmd = 2;
        else
            return command.reportError(context, "error in: varsFile operation");
        // Operation 1 is LOAD and 2 is SAVE; paramv[0] is the file name and the quoted third field
        // an extra argument.
        ScriptState state = new ScriptState(command, context, paramv[0], extraParam.toString(),
                null, cmd, 0L, null);
        FileTransferThread thread = new FileTransferThread(state);
        // -1 tells the caller the command continues on the thread; the thread object is not
        // otherwise used.
        return -1;
    }

    // ------------------------------------------------------------------
    // findVar: looks up the ^n table named at the start of the command's params
    static VariableTable findVar(CtrlWindow context, Command command, VariablePage variablePage)
    {
        long[] val = new long[1];
        if (command.params != null && command.params.charAt(0) == '^')
        {
            String name = command.params.substring(1);
            int idx = name.indexOf(' ');
            if (idx != -1)
                name = name.substring(0, idx);
            if (!context.parseNumber(name, val))
            {
                return null;
            }
            int i = (int)val[0];
            VariableTable varTable;
            if ((varTable = variablePage.getPage(i)) != null)
            {
                return varTable;
            }
            // An error is reported and null returned; callers return -1 on null.
            command.reportError(context, "undefined ^" + i + " var");
        }
        else
        {
            command.reportError(context, "must have (^var)");
        }
        return null;
    }

    // ------------------------------------------------------------------
    // copyVar
    static int copyVar(CtrlWindow context, Command command)
    {
        VariableTable varTab;
        // The table is looked up in the parent and a copy is installed in this context, so later
        // edits do not touch the parent's table.
        if ((varTab = findVar(context, command, context.parent.variableTable)) == null)
            return -1;
        VariableTable varTabNew = new VariableTable();
        // copyFrom fills a fresh table, so the copy is kept apart from the source.
        varTabNew.copyFrom(varTab);
        context.variableTable.setPage(varTabNew, command.resultIndex);
        return 1;
    }

    // ------------------------------------------------------------------
    // changeVarIndex
    static int changeVarIndex(CtrlWindow context, Command command)
    {
        long[] val = new long[1];
        if (command.params != null && command.params.charAt(0) == '^')
        {
            String[] paramv = AddressUtils.splitFields(' ', command.params, 3);
            if (paramv.length != 3)
                return command.reportError(context, "changeVarIndex: error in parameters");
            VariableTable varTab;
            if ((varTab = findVar(context, command, context.variableTable)) == null)
                return -1;
            if (!context.parseNumber(paramv[1], val))
                return -1;
            int vindex = (int)val[0];
            if (!context.parseNumber(paramv[2], val))
                return -1;
            varTab.setFieldValue(vindex, (int)val[0]);
            return 1;
        }
        return command.reportError(context, "must have (^var index [+|-]value)");
    }

    // ------------------------------------------------------------------
    // copyVars
    static int copyVars(CtrlWindow context, Command command)
    {
        long[] val = new long[1];
        if (command.params != null && command.params.charAt(0) == '^')
        {
            if (!context.parseNumber(command.params.substring(1), val))
                return -1;
            int index2 = (int)val[0];
            VariableTable varTabFrom;
            if ((varTabFrom = context.variableTable.getPage(index2)) == null)
                return command.reportError(context, "undefined Var");
            VariableTable varTabNew = new VariableTable();
            varTabNew.copyFrom(varTabFrom);
            // Copies this context's page into the parent under the same index.
            context.parent.variableTable.setPage(varTabNew, index2);
            return 1;
        }
        else
        {
            VariableTable varTable = context.blockVars;
            VariableTable varTable2 = context.parent.blockVars;
            for (int i = 0; i < varTable.size(); i++)
            {
                Variable vto, vfrom;
                if ((vfrom = varTable.getVariable(i)) != null)
                {
                    vto = varTable2.findEqual(vfrom);
                    // When findEqual returns the source variable itself, a new variable is added
                    // to the parent and receives the copy.
                    if (vto == vfrom)
                        vto = varTable2.addNewVariable(0);
                    vto.copyFrom(vfrom);
                }
            }
            varTable = context.backupVars;
            varTable2 = context.parent.backupVars;
            for (int i = 0; i < varTable.size(); i++)
            {
                Variable vto, vfrom;
                if ((vfrom = varTable.getVariable(i)) != null)
                {
                    vto = varTable2.findEqual(vfrom);
                    if (vto == vfrom)
                        vto = varTable2.addNewVariable(0);
                    vto.copyFrom(vfrom);
                }
            }
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // refreshUpdate
    static int refreshUpdate(CtrlWindow context)
    {
        int id = context.id;
        // The parent view's current index is set to this context's id.
        context.parent.index = id;
        return 1;
    }

    // ------------------------------------------------------------------
    // scrollListBox
    static int scrollListBox(CtrlWindow context, Command command)
    {
        if (command.params != null && command.params.charAt(0) == '/')
        {
            // The list id is read from after the '/'.
            int listId = (int)AddressUtils.parseNumberAt(command.params, (int[])null, 1);
            context.view.scrollTo(listId);
            return 1;
        }
        return command.reportError(context, "params must be : (/list-box-id)");
    }

  static int getListBoxValue(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '/')) {
      long[] arrayOfLong = new long[1];
      if (!paramCtrlWindow.parseNumber(paramCommand.params.substring(1), arrayOfLong)) return -1;
      int i = (int)arrayOfLong[0];
      MibItem localMibItem;
      if (((localMibItem = paramCtrlWindow.description.findEntry(i, paramCtrlWindow)) != null) && ((localMibItem.type.charAt(1) == 'j') || (localMibItem.type.charAt(1) == 'd')) && (localMibItem.type.length() >= 3) && (localMibItem.type.charAt(2) != 'l')) {
        i |= 32768;
      }
      int j = paramCtrlWindow.view.getSelectedLine(i);
      paramCtrlWindow.variables[paramCommand.resultIndex] = j; return 1;
    }
    return paramCommand.reportError(paramCtrlWindow, "params must be : (/list-box-id)");
  }

  static int setProtocolType(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    int i = 0; String[] arrayOfString = null;
    int j;
    if (paramCommand.params != null) { arrayOfString = AddressUtils.split('+', paramCommand.params, 2); i = arrayOfString.length; }
    if (i <= 0) { paramCtrlWindow.variables[paramCommand.resultIndex] = MainMvConf.settings.session.options;
      j = 1; return j; }

    j = 0;
    for (int k = 0; k < i; k++) {
      if (arrayOfString[k].equals("IP")) j |= 1; else {
        if (!arrayOfString[k].equals("IPX"))
        {
          j = paramCommand.reportError(paramCtrlWindow, "undefined type (IPX | IPX)");
          return j; }
        j |= 2;
      }
    }
    paramCtrlWindow.context.session.options = j;
    return 1;
  }

  static int getListBoxCount(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    int i;
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '/')) {
      i = (int)AddressUtils.parseNumberAt(paramCommand.params, null, 1);
      int j = paramCtrlWindow.view.getLineCount(i);
      if (paramCommand.resultIndex != 0) paramCtrlWindow.variables[paramCommand.resultIndex] = j;
      return 1;
    }
    i = paramCommand.reportError(paramCtrlWindow, "must be /list-box-id");
    return i;
  }

  static int checkListBoxItems(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    MibItem localMibItem = null;
    String[] arrayOfString = new String[5];
    NumRange[] arrayOfNumRange = new NumRange[30];
    int i;
    for (i = 0; i < 30; i++) arrayOfNumRange[i] = new NumRange(); int j = 0;
    Describer localDescriber = paramCtrlWindow.description;

    if (paramCommand.params == null) {
      j = paramCommand.reportError(paramCtrlWindow, "no params");
      return j;
    }

    if ((paramCommand.targetVar == null) || (!paramCommand.methodName.equals(""))) {
      if ((arrayOfString = AddressUtils.split(' ', paramCommand.params, 5)).length <= 0) { j = paramCommand.reportError(paramCtrlWindow, "syntax error");
        return j; }

    }
    else if (paramCommand.targetVar.charAt(0) == '@') {
      arrayOfString[0] = paramCommand.targetVar;
      arrayOfString[1] = paramCommand.params;
    }
    else if ((paramCommand.targetVar.charAt(0) == '^') && (paramCommand.params.charAt(0) == '@')) {
      arrayOfString[0] = paramCommand.params;
      arrayOfString[1] = paramCommand.targetVar;
    } else {
      j = paramCommand.reportError(paramCtrlWindow, "syntax error");
      return j;
    }

    String str1 = arrayOfString[0];
    String str2 = str1; char c;
    if ((c = arrayOfString[0].charAt(0)) == '[') {
      i = arrayOfString[0].indexOf(']');
      if (i != -1) str2 = str2.substring(0, i);
    }
    if ((j = paramCtrlWindow.parseVarList(str2.substring(1), arrayOfNumRange, 30, c)) < 0) return -1;
    Variable localVariable;
    if ((localVariable = paramCtrlWindow.resolveValue(0, 0, true)) == null) return -1;
    for (i = 0; i < j; i++)
    {
      int m;
      int k;
      if (c == '[') {
        k = m = 0;
      } else {
        k = arrayOfNumRange[i].start;
        m = arrayOfNumRange[i].end;
        if (m == 0) m = k;
        if (k > m) return 0;
      }
      for (int n = k; n <= m; n++) {
        if (c == '@') {
          localMibItem = localDescriber.entryAt(n, paramCtrlWindow);
          if (localMibItem == null) { j = paramCommand.reportError(paramCtrlWindow, "item " + n + " is undefined");
            return j; }
        }
        if (localMibItem.writeValueChecked(paramCtrlWindow, localVariable.data, true) == 0) return -1;
      }
    }
    return 1;
  }

  static int showHelp(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    int i;
    int j = 3;
    long l1 = 0L;
    long[] arrayOfLong = new long[1];
    String str2 = "";
    String str3 = null; BufferedReader localBufferedReader = null;

    String[] arrayOfString = null;
    if (paramCommand.params == null) { i = paramCommand.reportError(paramCtrlWindow, "showHelp: no parameters");
      return i; }

    if ((arrayOfString = AddressUtils.split(' ', paramCommand.params, 3)).length <= 0) { i = paramCommand.reportError(paramCtrlWindow, "showHelp: syntax error");
      return i; }

    str3 = FileUtil.resolvePath(arrayOfString[0], "h");
    if (arrayOfString.length < 2) j = 3; else
      switch (arrayOfString[1].charAt(0)) {
      case 'C':
        j = 1;
        break;
      case 'Q':
        j = 2;
        break;
      case 'I':
        j = 3;
        break;
      case 'H':
        j = 4;
        break;
      case 'K':
        j = 257;
        break;
      default:
        i = paramCommand.reportError(paramCtrlWindow, "showHelp: wrong parameter!");
        return i;
      }
    if ((j == 1) || (j == 257))
    {
      if (arrayOfString.length < 3) { i = paramCommand.reportError(paramCtrlWindow, "showHelp: wrong number of parameter!");
        return i; }
      if (j == 1) {
        if (!paramCtrlWindow.parseNumber(arrayOfString[2], arrayOfLong)) return -1;
        l1 = (int)arrayOfLong[0]; str2 = arrayOfString[2];
      }
      else {
        l1 = Integer.parseInt(arrayOfString[2]);
      }
    }
    arrayOfString[0] = arrayOfString[0].toLowerCase();
    if ((localBufferedReader = FileUtil.openReader(arrayOfString[0], "h", "r", false)) == null) return 0;
    BufferedReader[] arrayOfBufferedReader = new BufferedReader[1];
    arrayOfBufferedReader[0] = localBufferedReader;
    String str4;
    // look for "#define <name> <context>" and map the name to its web help page
    while ((str4 = FileUtil.readContinuedLine(arrayOfBufferedReader, str3)) != null) {
      if (!str4.equals(""))
      {
        if ((arrayOfString = AddressUtils.split(' ', str4, 4)).length >= 3)
          if ((arrayOfString[0].equals("#define")) && (arrayOfString[2].equalsIgnoreCase(str2)))
          {
            if (arrayOfString[1].startsWith("HELPID_")) arrayOfString[1] = arrayOfString[1].substring(7);
            if ((i = str3.lastIndexOf('\\')) == -1) i = str3.lastIndexOf('/');
            if (i != -1) str3 = str3.substring(0, i) + "\\web\\" + arrayOfString[1] + ".htm";
            else str3 = "web\\" + arrayOfString[1] + ".htm";
            break;
          }
      }
    }
    if ((localBufferedReader = arrayOfBufferedReader[0]) != null) {
      FileUtil.closeQuietly(localBufferedReader);
      arrayOfBufferedReader[0] = null;
    }
    str4 = str3.toLowerCase();
    paramCtrlWindow.view.showHelpFile(str4, j, l1, arrayOfString[0]);
    return 1;
  }

  static int getIndexes2(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    String[] arrayOfString;
    int i;
    if ((paramCommand.resultIndex != 0) && (paramCommand.params != null) && (paramCommand.params.charAt(0) == '^')
        && ((arrayOfString = AddressUtils.split(' ', paramCommand.params, 2)) != null) && ((i = arrayOfString.length) > 0)) {
      Variable localVariable2;
      if ((localVariable2 = paramCtrlWindow.resolveValue(paramCommand.resultIndex, 0, true)) == null) return -1;
      Variable localVariable1;
      if ((localVariable1 = paramCtrlWindow.resolveValue(paramCommand.params, false, null)) == null) return -1;
      int k = localVariable1.length;
      if ((i >= 2) && (arrayOfString[1].equalsIgnoreCase("VARARRAY"))) {
        VariableTable localVariableTable = paramCtrlWindow.getVarTable(paramCommand.targetVar, true);
        for (int m = 0; m < k; m++) {
          Variable localVariable3;
          if ((localVariable3 = localVariableTable.getVariable(m)) == null) {
            localVariable3 = localVariableTable.create(m);
          }
          // values are bytes, stored unsigned
          int n = localVariable1.values[m];
          if (n < 0) n += 256;
          localVariable3.data.setValue(n, (short)2);
        }
      } else {
        localVariable2.data.setLength2(k);
        localVariable2.data.setType((short)5);
        for (int m = 0; m < k; m++) {
          int n = localVariable1.values[m];
          if (n < 0) n += 256;
          localVariable2.data.setCharAt(m, (char)n);
        }
      }
      return 1;
    }
    return paramCommand.reportError(paramCtrlWindow, "syntax should be : ^var1=getIndexes(^var2 [VARARRAY]);");
  }

  static int compare2(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    int i = 0; int k = 0; Variable localVariable2 = null; boolean bool1 = false; boolean bool2 = false;

    if (paramCommand.params == null) { i = paramCommand.reportError(paramCtrlWindow, "compare: no parameters");
      return i; }

    String[] arrayOfString;
    int j;
    if ((j = (arrayOfString = AddressUtils.split(' ', paramCommand.params, 5)).length) >= 3) {
      if (((arrayOfString[1].charAt(0) != '=') && (arrayOfString[1].charAt(0) != '!')) || (arrayOfString[0].charAt(0) != '^')) {
        i = paramCommand.reportError(paramCtrlWindow, "compare(^var1 == ^var2 | \"str\" [Ignor | Case] [Regular]");
        return i; }
      StringBuffer localStringBuffer = new StringBuffer("");
      Variable localVariable1;
      if ((localVariable1 = paramCtrlWindow.resolveValue(arrayOfString[0], false, null)) == null) return -1;
      String str1 = localVariable1.data.getBuffer().toString();
      String str2;
      if ((MainMvConf.simFlags & 0x8) != 0) {
        localStringBuffer.append(paramCtrlWindow.formatVarName(paramCtrlWindow.lastDescIndex, '^') + "." + paramCtrlWindow.lastPartIndex + "=" + str1);
      }
      if (arrayOfString[2].charAt(0) == '^') {
        if ((localVariable2 = paramCtrlWindow.resolveValue(arrayOfString[2], false, null)) == null) return -1;
        str2 = localVariable2.data.getBuffer().toString();
        if ((MainMvConf.simFlags & 0x8) != 0) {
          localStringBuffer.append(", " + paramCtrlWindow.formatVarName(paramCtrlWindow.lastDescIndex, '^') + "." + paramCtrlWindow.lastPartIndex + "=" + str2);
        }
      }
      else if (arrayOfString[2].charAt(0) == '"') {
        int m;
        if ((m = arrayOfString[2].indexOf('"', 1)) != -1) str2 = arrayOfString[2].substring(1, m); else
          str2 = arrayOfString[2].substring(1);
      } else {
        i = paramCommand.reportError(paramCtrlWindow, "compare(^var1 == ^var2 | \"str\" [Ignor | Case] [Regular]");
        return i;
      }
      if ((MainMvConf.simFlags & 0x8) != 0) SnmpUtil.writeLog(localStringBuffer.toString());
      // set once the result is decided or a mismatch is found
      int n = 0;
      if ((j == 3) && (localVariable2 != null))
      {
        if (localVariable1.data.size() != localVariable2.data.size()) {
          n = 1;
        }
        if (n == 0) {
          for (int m = 0; m < localVariable2.data.size(); m++) {
            if (localVariable1.data.charAt(m) != localVariable2.data.charAt(m)) { n = 1;
              break;
            }
          }
          if (n == 0) k = 1;
          n = 1;
        }
      }
      if (n == 0)
      {
        int i1; boolean bool3;
        if ((j > 3) && (arrayOfString[3].charAt(0) == 'I')) i1 = 1; else {
          i1 = 0;
        }
        bool3 = (j > 4) && (arrayOfString[4].charAt(0) == 'R');
        int m = 0; int i2 = 0;
        char c1;
        char c2;
        // with the Regular option '?' matches one character and '*' skips characters on the other side
        while ((m < str1.length()) && (i2 < str2.length()) && ((c1 = str1.charAt(m)) != 0) && ((c2 = str2.charAt(i2)) != 0))
        {
          if ((c1 == c2) || ((i1 != 0) && ((c1 | 0x20) == (c2 | 0x20)))) {
            m++; i2++;
            bool1 = false;
            bool2 = false;
            continue;
          }
          if (bool3) {
            if (bool1) { i2++; continue; }
            if (bool2) { m++; continue; }
            if ((c1 == '?') || (c2 == '?')) {
              m++; i2++;
              bool1 = false;
              bool2 = false;
              continue;
            }
            if (c1 == '*') {
              m++; bool1 = true;
              continue;
            }
            if (c2 == '*') {
              i2++; bool2 = true;
              continue;
            }
          }
          n = 1;
          break;
        }
        if (n == 0)
        {
          char c3 = '\000'; char c4 = '\000';
          if (i2 < str2.length()) c3 = str2.charAt(i2);
          if (m < str1.length()) c4 = str1.charAt(m);
          if ((c4 == '*') && (m + 1 >= str1.length())) c4 = '\000';
          if ((c3 == '*') && (i2 + 1 >= str2.length())) c3 = '\000';
          if ((bool2 || (c4 == 0)) && (bool1 || (c3 == 0))) k = 1;
        }
      }
      if (arrayOfString[1].charAt(0) != '=') {
        if (k == 1) k = 0; else
          k = 1;
      }
      if (paramCommand.resultIndex != 0) paramCtrlWindow.variables[paramCommand.resultIndex] = k;
      return k;
    }
    i = paramCommand.reportError(paramCtrlWindow, "compare(^var1 == ^var2 | \"str\" [Ignor | Case] [Regular]");
    return i;
  }
  static int clearOutput(CtrlWindow paramCtrlWindow) {
    paramCtrlWindow.blockVars.setSize(0);
    return 1;
  }
  static int clearErrors(CtrlWindow paramCtrlWindow) {
    paramCtrlWindow.backupVars.setSize(0);
    return 1;
  }
  static int findFile2(CtrlWindow paramCtrlWindow, Command paramCommand) {
    long[] arrayOfLong = new long[1];
    int i;

    if (paramCommand.params == null) {
      i = paramCommand.reportError(paramCtrlWindow, "findFile: no parameters");
      return i; }

    String str; String[] arrayOfString;
    if (((i = (arrayOfString = AddressUtils.split(' ', paramCommand.params, 2)).length) < 2) || 
      (!paramCtrlWindow.parseNumber(arrayOfString[0], arrayOfLong))) { i = paramCommand.reportError(paramCtrlWindow, "should be : ^var=findFile(index file)");
      return i; }

    str = arrayOfString[1];
    StringBuffer localStringBuffer = new StringBuffer("");
    if (str.charAt(0) == '^') {
      Variable localVariable;
      if ((localVariable = paramCtrlWindow.resolveValue(str, false, null)) == null) return -1;
      str = localVariable.data.getBuffer().toString();
    } else if (str.charAt(0) == '"') {
      if (!paramCtrlWindow.quoteInto(str, localStringBuffer)) return -1;
      str = localStringBuffer.toString();
    }
    if (str.charAt(0) == '@') str = FileUtil.resolvePath(str, null);
    WildcardFileLister localWildcardFileLister = new WildcardFileLister(str);
    if ((str = localWildcardFileLister.nextFile(str)) == null) {
      if (paramCommand.branchChar != 0) {
        return 0;
      }
      return -1;
    }
    if ((paramCommand.targetVar != null) && (paramCommand.targetVar.charAt(0) == '^')) {
      Variable localVariable;
      if ((localVariable = paramCtrlWindow.resolveValue(paramCommand.targetVar, true, null)) == null) return -1;
      localVariable.setString(str);
    }
    return 1;
  }
  static int label(CtrlWindow paramCtrlWindow, Command paramCommand) {
    if (paramCommand.branchChar != 0) {
      return 0;
    }
    int i;
    return i = paramCommand.reportError(paramCtrlWindow, "invalid label");
  }

  static int getLBString2(CtrlWindow paramCtrlWindow, Command paramCommand) {
    int i = 0; long[] arrayOfLong = new long[1];
    int j = 1; String[] arrayOfString;
    if ((paramCommand.params == null) || (paramCommand.resultIndex == 0) || (paramCommand.params.charAt(0) != '/')) {
      j = paramCommand.reportError(paramCtrlWindow, "should be : ^var=getLBString(/list-box-id [i_line])");
      return j; }

    int k = (arrayOfString = AddressUtils.split(' ', paramCommand.params, 2)).length;
    if (!paramCtrlWindow.parseNumber(arrayOfString[0].substring(1), arrayOfLong)) { j = -1;
      return j; }

    int m = (int)arrayOfLong[0];
    if (k < 2) {
      if ((i = paramCtrlWindow.view.getSelectedLine(m)) == -1) { j = paramCommand.reportError(paramCtrlWindow, "no line is selected in list-box");
        return j; }
    } else {
      if (!paramCtrlWindow.parseNumber(arrayOfString[1], arrayOfLong)) { j = -1;
        return j; }
      i = (int)arrayOfLong[0];
    }
    StringBuffer localStringBuffer = new StringBuffer("");
    paramCtrlWindow.view.getLine(m, i, localStringBuffer);
    Variable localVariable;
    (localVariable = paramCtrlWindow.resolveValue(paramCommand.resultIndex, 0, true)).setString(localStringBuffer.toString());
    return 1;
  }

  static int setChars2(CtrlWindow paramCtrlWindow, Command paramCommand) {
    Variable localVariable = null;
    int i = 0; String str = null; String[] arrayOfString; int k = -1;
    long[] arrayOfLong = new long[1];
    if ((paramCommand.params == null) || ((arrayOfString = AddressUtils.split(' ', paramCommand.params, 3)) == null) || (arrayOfString.length < 3) || 
      ((localVariable = paramCtrlWindow.resolveValue(arrayOfString[1], true, null)) == null)) {
      k = paramCommand.reportError(paramCtrlWindow, "setChars({UP|LOW|char_value} ^var {start_index[,end_index]|ALL});");
      return k; }

    if (!localVariable.data.isString()) localVariable.data.setType((short)4);
    k = 0;
    i = localVariable.data.size() - 1;
    if (!arrayOfString[2].equalsIgnoreCase("ALL")) {
      String[] arrayOfString2 = AddressUtils.split(',', arrayOfString[2], 2);
      if ((!paramCtrlWindow.parseNumber(arrayOfString2[0], arrayOfLong)) || (arrayOfLong[0] < 0L)) {
        return paramCommand.reportError(paramCtrlWindow, "setChars: error in start_index");
      }
      k = (int)arrayOfLong[0];
      // without an end index the start index is used as end index
      if ((arrayOfString2.length >= 2) && (!paramCtrlWindow.parseNumber(arrayOfString2[1], arrayOfLong)) || (arrayOfLong[0] < k) || (arrayOfLong[0] >= 512L)) {
        return paramCommand.reportError(paramCtrlWindow, "setChars: error in end_index");
      }

      if ((i = (int)arrayOfLong[0]) > localVariable.data.size() - 1) {
        localVariable.data.setLength2(i + 1);
      }
    }
    StringBuffer localStringBuffer = localVariable.data.getBuffer();
    if (arrayOfString[0].equalsIgnoreCase("UP")) str = localStringBuffer.substring(k, i + 1).toUpperCase(); else
      if (arrayOfString[0].equalsIgnoreCase("LOW")) str = localStringBuffer.substring(k, i + 1).toLowerCase(); else {
      if (!paramCtrlWindow.parseNumber(arrayOfString[0], arrayOfLong)) {
        return paramCommand.reportError(paramCtrlWindow, "setChars: error in char value");
      }
      str = AddressUtils.repeat((char)(int)arrayOfLong[0], i - k + 1);
    }
    localStringBuffer.replace(k, i + 1, str);
    return 1;
  }

  static int findNumber2(CtrlWindow paramCtrlWindow, Command paramCommand) {
    NumRange[] arrayOfNumRange = new NumRange[20];
    int i;
    for (i = 0; i < 20; i++) arrayOfNumRange[i] = new NumRange(); i = 0; int k;
    long[] arrayOfLong = new long[1];
    if (paramCommand.params == null) { i = paramCommand.reportError(paramCtrlWindow, "findNumber: no parameters");
      return i; }

    String[] arrayOfString;
    int j;
    if ((j = (arrayOfString = AddressUtils.split(' ', paramCommand.params, 3)).length) < 2) {
      k = paramCommand.reportError(paramCtrlWindow, "should be : findNumber(number/index range-of-numbers [INDEX])");
      return k; }

    Variable localVariable;
    if ((arrayOfString[1].charAt(0) == '^') && (arrayOfString[1].indexOf(',') == -1) && (
      (localVariable = paramCtrlWindow.resolveValue(arrayOfString[1], false, null)) != null) && (localVariable.data.getType() == 4))
    {
      arrayOfString[1] = localVariable.data.getText();
    }
    if ((k = paramCtrlWindow.parseVarList(arrayOfString[1], arrayOfNumRange, 20)) == -1) { k = paramCommand.reportError(paramCtrlWindow, "findNumber: Problems with range=" + arrayOfString[1]);
      return k; }

    if (!paramCtrlWindow.parseNumber(arrayOfString[0], arrayOfLong)) { i = paramCommand.reportError(paramCtrlWindow, "findNumber: Problems with number=" + arrayOfString[0]);
      return i; }

    int m = (int)arrayOfLong[0];
    if ((j > 2) && (arrayOfString[2].charAt(0) == 'I')) {
      if ((m == 0) || (k < m)) { i = paramCommand.reportError(paramCtrlWindow, "index \"" + m + "\"is out of range");
        return i; }
      i = arrayOfNumRange[(m - 1)].start;
    } else {
      if ((i = AddressUtils.findRange(arrayOfNumRange, k, m)) == 0) {
        return 0;
      }
    }
    paramCtrlWindow.variables[paramCommand.resultIndex] = i;
    return 1;
  }

  static int selectAllLines2(CtrlWindow paramCtrlWindow, Command paramCommand) {
    String[] arrayOfString; if ((paramCommand.params == null) || ((paramCommand.params.charAt(0) != '+') && (paramCommand.params.charAt(0) != '-'))) {
      int j = paramCommand.reportError(paramCtrlWindow, "selectAllLines: no parameters");
      return j;
    }

    if ((arrayOfString = AddressUtils.split(' ', paramCommand.params, 2))[1].charAt(0) != '/') {
      int j = paramCommand.reportError(paramCtrlWindow, "should be : selectAllLines([+ | -] /list-box-id)");
      return j;
    }
    int i = (int)AddressUtils.parseNumberAt(arrayOfString[1], null, 1);
    paramCtrlWindow.view.selectAllLines(i, paramCommand.params.charAt(0) == '+');
    return 1;
  }

  static int getListBoxLines(CtrlWindow paramCtrlWindow, Command paramCommand) {
    VariableTable localVariableTable = null; int n = 0; int i1 = 0; int[] arrayOfInt1 = new int[1];

    if ((paramCommand.params == null) || (paramCommand.params.charAt(0) != '/')) { n = paramCommand.reportError(paramCtrlWindow, "params must be : (/list-box-id)");
      return n; }

    n = (int)AddressUtils.parseNumberAt(paramCommand.params, null, 1);
    int[] arrayOfInt2 = new int[100];
    paramCtrlWindow.view.getSelectedLines(n, 100, arrayOfInt2, arrayOfInt1);
    // first entry holds the count, the rest the 1-based line numbers
    localVariableTable = new VariableTable();
    for (i1 = 0; i1 <= arrayOfInt1[0]; i1++) {
      Variable localVariable;
      (localVariable = new Variable(0, 0, 0, null)).data.setType((short)2);
      if (i1 == 0) localVariable.data.setLong(arrayOfInt1[0]); else
        localVariable.data.setLong(arrayOfInt2[(i1 - 1)] + 1);
      localVariableTable.add(localVariable);
    }
    paramCtrlWindow.variableTable.setPage(localVariableTable, paramCommand.resultIndex);
    return 1;
  }

    static int selectIds(CtrlWindow ctx, Command cmd) {
        long[] num = new long[2];
        int count;

        if (cmd.params == null || cmd.params.charAt(0) != '/') {
            return cmd.reportError(ctx, "should be : (/ids)");
        }
        if ((count = AddressUtils.parseTokens(',', cmd.params.substring(1), num, 2)) == 0) { // no numbers
            return 0;
        }
        if (count < 2) {
            num[1] = 0;
        }
        ctx.context.session.addPending(ctx, (int) num[0], (int) num[1]);

        return 1;
    }

    static int isBit2(CtrlWindow ctx, Command cmd) {
        int bitNo;
        int byteNo;
        char byteVal;
        Variable value;
        String[] params;
        long[] lng_num = new long[1];
        int i;

        if (cmd.params == null || cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "isBit: bad parameters");
        }
        if ((params = AddressUtils.splitFields(' ', cmd.params, 2)).length < 2) {
            return cmd.reportError(ctx, "should be : isBit(^var bitNumber)");
        }
        if ((value = ctx.resolveValue(params[0], false, null)) == null) {
            return cmd.reportError(ctx, "isBit: bad variable");
        }
        if (!ctx.parseNumber(params[1], lng_num)) {
            return cmd.reportError(ctx, "isBit: bad bitNumber");
        }
        bitNo = (int) lng_num[0];
        byteNo = bitNo / 8;

        // Same as bitNo % 8 for non-negative numbers; e.g. 13 gives byte 1, bit 5.
        bitNo = bitNo - (byteNo << 3);
        // bit 0 is the most significant bit of its byte
        byteVal = 1;
        // Loop builds mask 1 << (7 - bitNo); e.g. bit number 10 gives byte 1, bit 2, mask 0x20.
        for (i = 0; i < 7 - bitNo; i++) {
            byteVal <<= 1;
        }
        if ((value.data.byteAt(byteNo) & byteVal) != 0) {
            return 1;
        }
        return 0;
    }

    static int setBit2(CtrlWindow ctx, Command cmd) {
        int bitNo;
        int byteNo;
        char byteVal;
        char current;
        Variable value;
        String[] params;
        long[] lng_num = new long[1];
        int i;

        if (cmd.params == null || cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "setBit: bad parameters");
        }
        if ((params = AddressUtils.splitFields(' ', cmd.params, 3)).length < 3) {
            return cmd.reportError(ctx, "should be : setBit(^var bitNumber 0|1)");
        }
        if ((value = ctx.resolveValue(params[0], false, null)) == null) {
            return cmd.reportError(ctx, "setBit: bad variable");
        }
        if (!ctx.parseNumber(params[1], lng_num)) {
            return cmd.reportError(ctx, "setBit: bad bitNumber");
        }
        bitNo = (int) lng_num[0];
        byteNo = bitNo / 8;

        bitNo = bitNo - (byteNo << 3);
        // bit 0 is the most significant bit of its byte
        byteVal = 1;
        // Mask is 1 << (7 - bitNo); bit number 0 gives 0x80, bit number 7 gives 0x01.
        for (i = 0; i < 7 - bitNo; i++) {
            byteVal <<= 1;
        }
        current = value.data.byteAt(byteNo);
        // Only the first character of the third field is checked, so "1x" counts as 1 and "0abc"
        // as 0.
        if (params[2].charAt(0) == '1') {
            value.data.setCharAt(byteNo, (char) (current | byteVal));
        } else if (params[2].charAt(0) == '0') {
            // The mask is complemented as a char so the cleared value stays within the char range
            // before the cast back.
            value.data.setCharAt(byteNo, (char) (current & (char) ~byteVal));
        } else {
            return cmd.reportError(ctx, "setBit: problem: should be 0|1");
        }
        return 1;
    }

    static int subStr2(CtrlWindow ctx, Command cmd) {
        String[] params;
        int nParams;
        int nBytes = 0;

        Variable result, base;
        long[] ll = new long[1];
        int from;
        int i;

        if (cmd.targetVar == null || cmd.params == null
                || cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "subStr: problem with parameters!");
        }
        if ((nParams = (params = AddressUtils.splitFields(' ', cmd.params, 4)).length) < 2) {
            return cmd.reportError(ctx, "syntax should be : var1=subStr(var2 first [NumberOfBytes] [int]);");
        }
        if (!ctx.parseNumber(params[1], ll)) {
            return cmd.reportError(ctx, "subStr: problem with first!");
        }
        from = (int) ll[0];
        if (nParams > 2) {
            if (!ctx.parseNumber(params[2], ll)) {
                return cmd.reportError(ctx, "subStr: problem with NumberOfBytes");
            }
            nBytes = (int) ll[0];
        }

        if ((result = ctx.resolveValue(cmd.targetVar, true, null)) == null) {
            return cmd.reportError(ctx, "subStr: problem with result var");
        }
        if ((base = ctx.resolveValue(params[0], false, null)) == null) {
            return cmd.reportError(ctx, "subStr: problem with parameters var");
        }
        // When indexing is not zero-based, the script's first byte is 1 and is shifted to the
        // 0-based offset here; 0 or below is rejected.
        {
            if (from <= 0) {
                return cmd.reportError(ctx, "byteNumber starts from 1");
            }
            from--;
        }
        if (nParams > 3) {
            // an "int" flag stores the single byte as an integer
            if ((params[3].charAt(0) | 32) == 'i') {
                result.data.setLong(base.data.byteAt(from), (short) 2);
            }
        } else {
            StringBuffer newStr = new StringBuffer("");

            newStr.append(base.data.text().toString());
            // Pads the copy up to the start offset so substring below cannot run past the end.
            if (from > newStr.length()) {
                newStr.setLength(from);
            }
            String viewStr;
            if (nParams < 3) {
                // Without a length, a start at or past the base size yields an empty string
                // instead of a padded tail.
                if (from >= base.data.size()) {
                    viewStr = "";
                } else {
                    viewStr = newStr.substring(from);
                }
            } else {
                // Extends the buffer so a window reaching past the text end is padded, not
                // rejected; e.g. text "abc", from 2, 4 bytes gives a length 4 view.
                if ((from + nBytes) > newStr.length()) {
                    newStr.setLength(from + nBytes);
                }
                viewStr = newStr.substring(from, from + nBytes);

            }
            i = viewStr.length();
            result.data.setString(viewStr, (short) 4);
        }
        return 1;
    }

    static int convertUpTime2(CtrlWindow ctx, Command cmd) {
        long upTime;
        String timeStr;
        Variable var;
        if (cmd.params == null || cmd.params.charAt(0) != '^' || (var = ctx.resolveValue(cmd.params, false, null)) == null) {
            return cmd.reportError(ctx, "should be : convertUpTime(^var)");
        }
        // The stored count is divided by 100 before formatting, so a value of 360000 becomes 3600.
        upTime = var.data.getLong() / 100;
        timeStr = AddressUtils.formatDuration(upTime,false);
        var.data.setString(timeStr, (short) 4);
        return 1;
    }

    static int isFeatureEnabled() {
        if ((MainMvConf.simFlags & 2) != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    static int pollCard2(CtrlWindow ctx, Command cmd) {
        long[] ll = new long[1];
        int i;
        Device2 device;

        if (cmd.params == null) {
            return cmd.reportError(ctx, "should be : pollCard(slot#)");
        }
        if (!ctx.parseNumber(cmd.params, ll)) {
            return cmd.reportError(ctx, "pollCard: error in slot#");
        }

        i = (int) ll[0];
        device = ctx.context;
        // Slot numbers are 1-based and may equal the chassis slot count.
        if (i > 0 && i <= device.model.config.cardCount) {
            device.markSlot(i);
            return 1;
        }
        return cmd.reportError(ctx, "slot# is out of range");
    }

    static int setVersion(CtrlWindow ctx, Command cmd) {
        long[] ln = new long[1];
        Variable source;
        String MibVersionNew, newBuf;
        int hitCount;
        int iVersion;
        String[] params;
        String[] words;

        if (cmd.params == null || cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "set_version: problem with parameters");
        }
        if ((params = AddressUtils.splitFields(' ', cmd.params, 3)).length < 3) {
            return cmd.reportError(ctx, "should be : set_version(^var word# versions)");
        }
        // The leading '^' is stripped here, unlike in the other commands, which pass it with the
        // name.
        if ((source = ctx.resolveValue(params[0].substring(1), false, null)) == null) {
            return -1;
        }
        if (!ctx.parseNumber(params[1], ln)) {
            return -1;
        }
        iVersion = (int) ln[0];
        MibVersionNew = params[2];
        newBuf = source.data.text().toString();
        // Asks for word# + 1 fields so words[iVersion] exists; a text with fewer words returns 0
        // without touching hitCount.
        if ((words = AddressUtils.splitFields(' ', newBuf, iVersion + 1)).length < iVersion + 1) {
            return 0;
        }
        newBuf = words[iVersion];
        // Only the first 9 characters of the selected word take part in the comparison.
        if (newBuf.length() > 9) {
            newBuf = newBuf.substring(0, 9);
        }
        // At most 20 comma-separated versions are compared.
        String[] mibVersions = AddressUtils.splitFields(',', MibVersionNew, 20);
        // counts the leading versions that equal the selected word
        for (hitCount = 0; hitCount < mibVersions.length && newBuf.equals(mibVersions[hitCount]); hitCount++) {
        }
        ctx.context.hitCount = hitCount;
        return 1;
    }

    static int setSubDevice2(CtrlWindow ctx, Command cmd) {
        String[] params;
        int nParams;
        // Holds at most 16 address bytes; a variable larger than 16 overflows this buffer.
        char[] arBuf = new char[16];
        Variable var;

        long[] ll = new long[1];
        int i, j, num;

        if (cmd.params == null) {
            return cmd.reportError(ctx, "should be : setSubDevice(number [ip])");
        }
        params = AddressUtils.splitFields(' ', cmd.params, 2);
        nParams = params.length;

        if (!ctx.parseNumber(params[0], ll)) {
            return -1;
        }
        num = (int) ll[0];
        ctx.description.setSubDevice(num);

        if (nParams > 1) {
            if (params[1].charAt(0) != '^') {
                return cmd.reportError(ctx, "ip must be a var");
            }
            if ((var = ctx.resolveValue(params[1], false, null)) == null) {
                return -1;
            }
            j = var.data.size();
            for (i = 0; i < j; i++) {
                arBuf[i] = var.data.byteAt(i);
            }
            Session2 sess = ctx.context.session;

            // After the copy loop, i equals the variable's size, and that is what is passed to
            // findInterface.
            if ((num = sess.findInterface(i, 0, false)) == 0) {
                // The interface table holds at most 10 added entries; beyond that the subdevice is
                // not added and -1 is returned.
                if (sess.interfaceCount >= 10) {
                    ctx.view.showMessage("too many interfaces\ncannot add SubDevice");
                    return -1;
                }
                num = ++sess.interfaceCount;
                // entry num is filled with a copy of entry num - 1
                RecordHeader prev = sess.interfaces[num - 1];
                RecordHeader aux = new RecordHeader();
                aux.kind = prev.kind;
                aux.count = prev.count;
                aux.width = prev.width;
                aux.height = prev.height;
                aux.port = prev.port;
                aux.offset = prev.offset;
                aux.flags = prev.flags;
                PackedName prevAddress = prev.name;
                PackedName h = new PackedName();
                h.length = prevAddress.length;
                for (int k = 0; k < 16; k++) {
                    h.chars[k] = prevAddress.chars[k];
                }
                aux.name = h;
                sess.interfaces[num] = aux;
            }
            // Writes into entry num - 1, so with a found index the 1-based result selects the
            // matching 0-based slot.
            for (i = 0; i < j; i++) {
                sess.interfaces[num - 1].name.chars[i] = arBuf[i];
            }
            // A full 16-byte address is stored in long form; any shorter length is marked as short
            // form.
            if (j == 16) {
                sess.interfaces[num - 1].name.length = 0;
            } else {
                sess.interfaces[num - 1].name.length = 1;
            }
        }
        return 1;
    }

    static int getDeviceParam(CtrlWindow ctx, Command cmd) {
        String strVal;
        Variable var;
        String[] params;
        int nParams;
        Session2 sess;

        if (cmd.params == null) {
            return cmd.reportError(ctx, "getDeviceParam: no parameters");
        }
        params = AddressUtils.splitFields(' ', cmd.params, 3);
        nParams = params.length;

        if (nParams < 2) {
            return cmd.reportError(ctx, "should be : (param-name ^var [INTEGER | STR | BYTES | FLOAT | RUNTIME])");
        }
        // The leading character of the variable field is removed before lookup, and the variable
        // is created if missing.
        if ((var = ctx.resolveValue(params[1].substring(1), true, null)) == null) {
            return -1;
        }
        // Without a type field the type defaults to INTEGER.
        if (nParams < 3) {
            String[] padded = new String[3];
            padded[0] = params[0];
            padded[1] = params[1];
            padded[2] = "I";
            params = padded;
        }
        // A name starting with '^' or '"' is replaced by the variable's value or the unquoted
        // text.
        if (params[0].charAt(0) == '^' || params[0].charAt(0) == '"') {
            StringBuffer varName = new StringBuffer("");
            if (!ctx.quoteInto(params[0], varName)) {
                return cmd.reportError(ctx, "getDeviceParam: error in parname variable");
            }
            params[0] = varName.toString();
        }
        // Falls back to the global session when the window has no device context.
        if (ctx.context != null) {
            sess = ctx.context.session;
        } else {
            sess = com.telvavex.mv.kernel.MainMvConf.settings.session;
        }
        // RUNTIME is matched as a whole word, while other types are chosen by their first letter
        // only.
        if (params[2].equals("RUNTIME")) {
            if ((strVal = sess.getExtra(params[0])) == null) {
                var.data.setString("", (short) 4);
                return 0;
            }
        } else {
            // On a missing parameter the variable is reset to an empty value of the requested kind
            // and 0 is returned.
            if ((strVal = sess.getParam(params[0])) == null) {
                if (params[2].charAt(0) == 'I') {
                    var.data.setLong(0L, (short) 2);
                } else if (params[2].charAt(0) == 'F') {
                    var.data.setDouble(0.0);
                } else {
                    var.data.setString("", (short) 4);
                }
                return 0;
            }
        }
        switch (params[2].charAt(0)) {
            case 'F':
                var.data.setParsed(strVal, 72, 0, 0, null);
                break;
            case 'I':
                var.data.setParsed(strVal, 2, 0, 0, null);
                break;
            case 'S':
                var.data.setParsed(strVal, 4, 1, 1, null);
                break;
            case 'R':
                var.data.setParsed(strVal, 4, 1, 1, null);
                break;
            case 'B':
                var.data.setParsed(strVal, 4, 2, 1, null);
                break;
            default:
                return cmd.reportError(ctx, "invalid type");
        }
        return 1;
    }

    static int setDeviceParam(CtrlWindow ctx, Command cmd) {
        int ret;
        String[] params;
        String value;
        Variable var;
        int nParams;
        boolean nosave;
        Session2 sess;
        long[] ll = new long[1];

        if (cmd.params == null) {
            return cmd.reportError(ctx, "setDeviceParam no parameters");
        }
        if ((nParams = (params = AddressUtils.splitFields(' ', cmd.params, 4)).length) < 2) {
            return cmd.reportError(ctx, "should be : (param-name [^var | number | string] [INTEGER | STR | BYTES | FLOAT | RUNTIME] [NoSave])");
        }
        if (ctx.context != null) {
            sess = ctx.context.session;
        } else {
            sess = com.telvavex.mv.kernel.MainMvConf.settings.session;
        }
        if (nParams < 3) {
            String[] padded = new String[3];
            padded[0] = params[0];
            padded[1] = params[1];
            padded[2] = "I";
            params = padded;
        }
        // The flag is true by default and is false only when a fourth field starting with 'N'
        // (NoSave) is given.
        nosave = true;
        if (nParams > 3) {
            if (params[3].charAt(0) == 'N') {
                nosave = false;
            }
        }
        StringBuffer varValue = new StringBuffer("");
        value = params[1];
        // With a '^' value the variable is formatted according to the type letter; an unknown
        // letter fails before anything is stored.
        if (value.charAt(0) == '^') {
            if ((var = ctx.resolveValue(value, false, null)) == null) {
                return -1;
            }
            switch (params[2].charAt(0)) {
                case 'F':
                    var.data.appendFormatted(varValue, 72, 0, 0);
                    break;
                case 'I':
                    var.data.appendFormatted(varValue, 2, 0, 0);
                    break;
                case 'S':
                    var.data.appendFormatted(varValue, 4, 1, 1);
                    break;
                case 'R':
                    var.data.appendFormatted(varValue, 4, 1, 1);
                    break;
                case 'B':
                    var.data.appendFormatted(varValue, 4, 2, 1);
                    break;
                default:
                    return cmd.reportError(ctx, "invalid type");
            }
        } else if (value.charAt(0) == '"') {
            int inx;
            // The text up to a closing quote is kept; without a closing quote everything after the
            // opening quote is used.
            if ((inx = value.indexOf('"', 1)) != -1) {
                value = value.substring(0, inx);
            }
            varValue.setLength(0);
            varValue.append(value.substring(1));
        } else if (params[2].charAt(0) == 'S') {
            varValue.append(value);
        } else if (!params[1].equals("DELETE")) {
            if (!ctx.parseNumber(value, ll)) {
                return -1;
            }
            long lValue = ll[0];
            varValue.append(lValue + "");
        }
        if (params[0].charAt(0) == '^' || params[0].charAt(0) == '"') {
            StringBuffer varName = new StringBuffer("");
            if (!ctx.quoteInto(params[0], varName)) {
                return cmd.reportError(ctx, "setDeviceParam: error in parname variable");
            }
            params[0] = varName.toString();
        }
        // Deleting ignores the value buffer and always returns 1.
        if (params[1].equals("DELETE")) {
            if (params[2].equals("RUNTIME")) {
                sess.removeExtra(params[0]);
            } else {
                sess.removeParam(params[0], nosave);
            }
            return 1;
        }
        if (params[2].equals("RUNTIME")) {
            ret = sess.setExtra(params[0], varValue.toString());
        } else {
            ret = sess.setParam(params[0], varValue.toString(), nosave);
        }
        // A -1 from the session means the parameter table is full.
        if (ret == -1) {
            return cmd.reportError(ctx, "too many device params");
        }
        return 1;
    }

    static int findLBString2(CtrlWindow ctx, Command cmd) {
        int ret;
        String[] params;
        Variable var;
        String findStr;
        int nParams;
        int eid;

        long[] ll = new long[1];
        long inx;
        int i;
        StringBuffer findBuf;
        String str;

        if (cmd.params == null || cmd.targetVar == null || cmd.params.charAt(0) != '/' || cmd.targetVar.charAt(0) != '$') {
            return cmd.reportError(ctx, "findLBString: problems with parameters");
        }
        if ((nParams = (params = AddressUtils.splitFields(' ', cmd.params, 3)).length) < 2) {
            return cmd.reportError(ctx, "should be : reg=findLBString(/list-box-id string [word#])");
        }
        // The '/' prefix is stripped before the list box id is parsed.
        if (!ctx.parseNumber(params[0].substring(1), ll)) {
            return -1;
        }
        eid = (int) ll[0];
        str = params[1];

        if (str.charAt(0) == '^') {
            if ((var = ctx.resolveValue(str, true, null)) == null) {
                return -1;
            }
            findStr = var.data.text().toString();
        } else if (str.charAt(0) == '"') {
            int i1;
            if ((i1 = (findStr = str.substring(1)).indexOf('"')) != -1) {
                findStr = findStr.substring(0, i1);
            }
        } else {
            return cmd.reportError(ctx, "should be : reg=findLBString(/list-box-id string [word#])");
        }
        if (nParams == 2) {
            inx = ctx.view.findLineIndex(eid, findStr);
        } else {
            if (!ctx.parseNumber(params[2], ll)) {
                return -1;
            }
            i = (int) (ll[0]);

            // compare the given tab-separated column of every list box row
            nParams = ctx.view.getLineCount(eid);
            findBuf = new StringBuffer("");
            inx = -1;
            for (ret =  0; ret < nParams; ret++) {
                ctx.view.getLine(eid, ret, findBuf);
                String[] columns;
                // Rows with fewer columns than the word number never match; only the first 20
                // tab-separated columns are considered.
                if (i < (columns = AddressUtils.splitFields('\t', findBuf.toString(), 20)).length
                        && columns[i].equals(findStr)) {
                    inx = ret;
                    break;
                }
            }
        }
        // The found row index, or -1 when no row matches, is stored in the result register; the
        // return value is 1 only on a match.
        ctx.variables[cmd.resultIndex] = (int) inx;
        return (int) inx >= 0 ? 1 : 0;
    }

  static int changeWord2(CtrlWindow window, Command command)
  {
    String newWord, str1, kostil;
    int i, j, j2, start, index_to_change = -1;
    String word_to_change = "";
    char deliminator;
    String deli_str;
    long[] numVal = new long[1];
    char[] str3;
    char ch;
    String arr[];
    boolean isWord = false;
    StringBuffer strBuff = new StringBuffer();


    if (command.params == null || command.params.charAt(0) != '^')
    {
      return command.reportError(window, "changeWord: no parameters");
    }

    arr = AddressUtils.splitFields(' ', command.params, 4);
    int size = arr.length;


    if (arr.length < 3)
    {
      return command.reportError(window, "should be : changeWord(^var [old_word | index]  [new_word | ^var] [deleimeter])");
    }

    Variable str1Var = window.resolveValue(arr[0].substring(1), false, null);
    if (str1Var == null) return -1;


    if (arr[1].charAt(0) == '"')
    {
      j = arr[1].indexOf('"', 1);
      if (j != -1) arr[1] = arr[1].substring(0, j);
      word_to_change = arr[1].substring(1);
    }
    else if (arr[1].charAt(0) == '^')
    {
      Variable var = window.resolveValue(arr[1], false, null);
      if (var == null) return -1;
      if (var.data.getType() == 4) word_to_change = var.data.getText();
      else index_to_change = (int) var.data.getLong();
    }
    else
    {
      if (window.parseNumber(arr[1], numVal) == false) return -1;
      index_to_change = (int) numVal[0];
    }


    if (arr[2].charAt(0) == '"')
    {
      j = arr[2].indexOf('"', 1);
      if (j != -1) arr[2] = arr[2].substring(0, j);
      newWord = (arr[2].substring(1));
    }
    else
    {
      Variable var2 = window.resolveValue(arr[2], false, null);
      if (var2 == null) return -1;
      newWord = var2.data.getText();
    }

    if (size < 4) deli_str = " ";
    else deli_str = arr[3];


    if ((ch = deli_str.charAt(0)) == '\\' && deli_str.charAt(1) == 't') deliminator = '\t';
    else deliminator = ch;

    str1 = str1Var.data.getText();

    String[] old_words = AddressUtils.splitFields(deliminator, str1, 30);

    int word_count = old_words.length;
    strBuff = new StringBuffer(str1);
    int[] words_index = new int[word_count];


    // record where each word starts; delimiters are blanked to '\0'
    isWord = true;
    for (i = 0, j = 0; i < strBuff.length(); i++)
    {
      if ((str3 = strBuff.toString().toCharArray())[i] == deliminator)
      {
        str3[i] = 0;
        strBuff = new StringBuffer(new String(str3));
        isWord = true;
        continue;
      }
      else if (isWord && j < word_count)
      {
        words_index[j] = i;
        j++;
      }
      isWord = false;
    }

    if (index_to_change >= 0)
    {
      if (index_to_change >= word_count)
      {
        if (newWord.equals("")) return 0;
        StringBuffer buf = new StringBuffer(str1);
        int l = buf.length();
        while (l > 0 && buf.charAt(l - 1) == ' ')
        {
          l--;
        }
        if (l > 0)
        {
          if ((buf.charAt(l - 1)) != deliminator)
          {
            buf.setCharAt(l, deliminator);
          }
        }

        new StringBuilder().append(newWord).toString();

        j2 = buf.length();
        if (j2 != 0 && buf.charAt(j2 - 1) == deliminator)
        {
          j2--;
        }

        str1Var.data.setString(buf.toString());
        str1Var.data.setLong(j2);
        return 1;
      }

      for (start = words_index[index_to_change]; start > 0 && strBuff.charAt(start - 1) == ' '; start--);
      if (start > 0 && deliminator == ' ') start++;

      kostil = str1.substring(start);

      size = old_words[index_to_change].length();
    }
    else
    {
      if (word_to_change.equals("")) return 0;

      if ((start = str1.indexOf(word_to_change)) == -1) return 0;
      kostil = str1.substring(start);

      size = word_to_change.length();
    }

    i = newWord.length();
    j = kostil.length() - size + 1;

    str1Var.data.setString(str1);
    strBuff = str1Var.data.getStringBuffer();

    if (start + i + j > strBuff.length())
    {
      strBuff.setLength(start + i + j);
    }

    if (start + size + j > strBuff.length())
    {
      strBuff.setLength(start + size + j);
    }

    strBuff.replace(start + i, start + i + j, strBuff.substring(start + size, start + size + j));
    strBuff.replace(start, start + i, newWord.substring(0, i));

    j2 = strBuff.length();
    if (j2 != 0)
    {
      char c = strBuff.charAt(j2 - 1);

      if (c == deliminator)
      {
        j2--;
        strBuff.setLength(j2);
      }
    }

    str1Var.data.setLong(j2);
    return 1;
  }



  static int replaceLBString2 (CtrlWindow window, Command command)
  {
    int i, k = -1;
    int listbox_ID;
    int index_to_change = -1;
    String str51;
    String arr[];
    boolean reselect = true;
    Variable index_var;
    long numVal[] = new long[1];

    if (command.params == null || command.params.charAt(0) != '/')
    {
      return command.reportError(window, "replaceLBString: problem with parameters");
    }
    arr = AddressUtils.splitFields(' ', command.params, 3);
    if (arr.length < 2)
    {
      return command.reportError(window, "should be : ^var=replaceLBString(/list-box-id [str | ^var] [i_line])");
    }

    if (window.parseNumber(arr[0].substring(1), numVal) == false) return -1;
    listbox_ID = (int) numVal[0];

    k = window.view.getSelectedLine(listbox_ID);

    if (arr.length < 3)
    {
      if (k < 0)
      {
        return command.reportError(window, "no line is selected in list-box");
      }
    }
    else
    {
      if (window.parseNumber(arr[2], numVal) == false) return -1;
      index_to_change = (int) numVal[0];
      if (k != index_to_change)
      {
        k = index_to_change;
        reselect = false;
      }
    }


    if (arr[1].charAt(0) == '"')
    {
      if ((i = arr[1].indexOf('"', 1)) != -1) arr[1] = arr[1].substring(0, i);
      str51 = (arr[1].substring(1));
    }
    else
    {
      index_var = window.resolveValue(arr[1], false, null);
      if (index_var == null) return -1;
      str51 = index_var.data.getText();
    }


    window.view.replaceLine(listbox_ID, str51, k);
    if (reselect)
    {
      window.view.selectLine(listbox_ID, true, k);
    }

    return 1;

  }


  static int toggleEntry(CtrlWindow window, Command command)
  {
    int i = 0;
    long numVal[] = new long[1];
    boolean changed = false;
    Session2 session = window.context.session;

    if (command.params != null)
    {
      if (window.parseNumber(command.params, numVal) == false) return -1;
      i = (int) numVal[0];
      changed = true;
    }
    else
    {
      i = session.findInterface(0, 0, true);
      if (i == 0) return 0;
      i--;
    }

    session.interfaces[i].enabled = 1;
    session.broadcastStatus();
    if (!changed)
    {
      session.interfaces[i].enabled = 0;
    }

    window.context.pendingCount = changed ? 1 : 0;

    window.context.startOffset = 0;
    com.telvavex.mv.logging.EntryRegistry.getInstance().unlinkServer(window);
    return 1;
  }

  static int resetRecord(CtrlWindow window, Command command)
  {
    long numVal[] = new long[1];
    int section;

    if (command.params != null)
    {
      if (window.parseNumber(command.params, numVal) == false) return -1;
      section = (int) numVal[0];
    }
    else
    {
      Device2 context = window.context;
      if (context != null)
      {
        context.session.values[0] = 0;
        context.pendingCount = 0;
        context.session.position = 0;
      }
    }
    return 1;
  }


  static int evaluateInHeader(CtrlWindow window, Command command)
  {
    Device2 remember_context = window.context;
    window.context = MainMvConf.settings;
    int result = setDeviceParam(window, command);
    window.context = remember_context;
    return result;
  }



  static int evaluateInHeaderAlt(CtrlWindow window, Command command)
  {
    Device2 remember_context = window.context;
    window.context = MainMvConf.settings;
    int result = getDeviceParam(window, command);
    window.context = remember_context;
    return result;
  }


  public static int logout(CtrlWindow wnd)
  {
    wnd.ended = true;
    wnd.view.closeWindow();
    MainMvConf.context.runMode = null;
    MainMvConf.context.handler = null;
    UserAuthManager.initLogin();
    return -1;
  }



  public static int forwardCommand(CtrlWindow window, Command command)
  {
    if (MainMvConf.webMode)
    {
      return ScriptCommands.handleCloseTab(window, command);
    }
    else  MainMvConf.exitProgram();

    return -1;
  }



  public static int login (CtrlWindow window, Command command)
  {
    UserAccount account;
    String str, usrname;
    int i;
    int newlevel;
    Variable var;
    boolean found = false;
    StringBuffer encodedPW = new StringBuffer("");


    if (command.params == null)
    {
      if (window.linked != null && window.linked.user != null)
        newlevel = window.linked.user.slot;
      else newlevel = UserAuthManager.currentLevel;
      window.variables[command.resultIndex] = newlevel;
      return 1;
    }

    var = window.resolveValue(1, 0, false);
    if (var == null) return -1;
    newlevel = (int) var.getNumber() - 1;

    var = window.resolveValue(1, 1, false);
    if (var == null) return -1;

    usrname = var.data.getText();
    if (usrname.equals(" ")) usrname = "";


    if (!usrname.equalsIgnoreCase("debugging"))
    {
      if (!UserAuthManager.loadAccounts(command.params)) return 0;
    }


    if (MainMvConf.webMode &&
        usrname.equalsIgnoreCase("debugging") && UserAuthManager.currentLevel == 1)
    {

      CtrlWindow newView = MainMvConf.context.owner.openChild("@debug", null, null, window.linked, null);

      if (newView != null)
      {
        MenuRegistry.getInstance();
        MenuDefinition menu = MenuRegistry.getMenu("@local\\debug", true);

        if (menu != null)
        {
          newView.view.buildMenus(menu);
        }
      }

      window.view.closeWindow();
      return -1;
    }


    if ((var = window.resolveValue(1, 2, false)) == null) return -1;
    str = var.data.getText();


    for (i = 0; i < UserAuthManager.accounts.size(); i++)
    {
      account = (UserAccount) UserAuthManager.accounts.elementAt(i);
      if (!str.equalsIgnoreCase(account.userName))
      {
        continue;
      }
      found = true;
      if (UserAuthManager.passwordSlots[newlevel].level != 0)
      {
        UserAuthManager.scramblePassword(usrname, encodedPW, account.encoding, false);
        if (encodedPW.toString().equals(account.password) == false)
        {
          window.view.showMessage("Invalid password!");
          return -1;
        }
      }
      UserAuthManager.currentUser = account;
      newlevel = (account.slot - 1);
      break;
    }

    if (!found)
    {
      window.view.showMessage("Unknown User Name!");
      return -1;
    }

    UserAuthManager.currentLevel = newlevel + 1;

    if (window.linked == null) MainMvConf.mainWindow.repaint();
    if (window.linked == null) MainMvConf.loginCompleted();
    if (MainMvConf.webMode)
    {
      window.view.closeWindow();
      return -1;
    }
    window.ended = true;

    return 1;
  }







  public static int changePassword(CtrlWindow window, Command command)
  {
    String arr[] = new String[3];
    Variable var;
    int i, newflags = 0;
    StringBuffer encodedPW = new StringBuffer("");


    if (command.params == null)
    {
      if (UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].level == 0)
        window.variables[command.resultIndex] = 0;
      else window.variables[command.resultIndex] = 1;
      return 1;

    }

    for (i = 0; i < 4; i++)
    {
      if ((var = window.resolveValue(1, i, false)) == null)

        return -1;

      if (i < 3)
      {
        arr[i] = var.data.getText();

      }
      else newflags = (int) var.getNumber();

    }


    if (UserAuthManager.scramblePassword(arr[0], encodedPW, UserAuthManager.currentUser.encoding, false) == -1)
    {
      window.view.showMessage("invalid password symbols");
      return -1;
    }
    if (UserAuthManager.currentUser.password.equals(encodedPW.toString()) == false)
    {
      window.view.showMessage("invalid old password");
      return -1;
    }
    UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].level = (byte) newflags;
    if (!arr[1].equals(arr[2]))
    {
      window.view.showMessage("verify not OK");
      return -1;
    }
    UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].salt =
        UserAuthManager.scramblePassword(arr[1], encodedPW, UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].salt, true);

    UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].password = encodedPW.toString();

    UserAuthManager.currentUser.password = UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].password;
    UserAuthManager.currentUser.encoding = UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].salt;
    UserAuthManager.currentUser.addPasswordHistory(UserAuthManager.currentUser.password, UserAuthManager.currentUser.encoding, false);

    String bufferMessage = "User '" + UserAuthManager.currentUser.userName + "' changed his password";

    ServiceRouter.postMessageMode(bufferMessage, 2, 8);
    UserAuthManager.savePasswordFile();
    return 1;
  }


  public static int isMapAllowed (CtrlWindow window, Command command)
  {
    StringBuffer path = new StringBuffer("");

    if (!window.quoteInto(command.params, path))
    {
      return command.reportError(window, "syntax should be :isMapAlowed(map_name)");
    }

    UserAccount current = UserAuthManager.resolveUser(window);
    if (current.components == null || current.components.size() == 0) return 1;
    if (current.findComponent(path.toString()) == null) return 0;

    return 1;
  }



  public static int getUserParam2(CtrlWindow window, Command command)
  {
    Variable var = null;
    boolean search1;
    StringBuffer buffer = new StringBuffer("");
    String parvalue = null;
    UserAccount retrieved;
    String arr[] ;

    if (command.params == null || command.resultIndex == 0)
    {
      return command.reportError(window, "should be : parvalvar=getUserParam(username parnamestring [RUNTIME]);");
    }

    if (command.targetVar == null || command.targetVar.charAt(0) != '^')
    {
      return command.reportError(window, "should be : parvalvar=getUserParam(username parnamestring [RUNTIME]);");
    }

    if ((var = window.resolveValue(command.targetVar, true, null)) == null) return command.reportError(window,
                                                                                                      "should be : parvalvar=getUserParam(username parnamestring [RUNTIME]);");

    if ((arr = AddressUtils.splitFields(' ', command.params, 3)) == null) return command.reportError(window,
                                                                                                    "should be : parvalvar=getUserParam(username parnamestring [RUNTIME]);");

    if (arr.length < 2) return command.reportError(window, "should be : parvalvar=getUserParam(username parnamestring [RUNTIME]);");

    if (!window.quoteInto(arr[0], buffer) || buffer.toString().equals("")) return command.reportError(window,
                                                                                                      "getUserParam: error in username");
    if ((retrieved =
         UserAuthManager.findAccount(buffer.toString())) == null)
      return command.reportError(window,
                                 "getUserParam: error in username");


    if (!window.quoteInto(arr[1], buffer) || buffer.toString().equals("")) return command.reportError(window, "getUserParam: error in parname");
    if (arr.length >= 3 && arr[2].equals("RUNTIME")) search1 = true;
    else search1 = false;

    if ((parvalue = retrieved.getAttribute(buffer.toString(), search1)) == null) return 0;


    var.data.setValue(parvalue, (short) 4);
    return 1;
  }



  public static int setUserParam2(CtrlWindow window, Command command)
  {
    int k;
    StringBuffer buffer = new StringBuffer("");
    String parname, parvalue;
    String arr[];

    if (command.params == null )
    {
      return command.reportError(window,
                                 "should be : setUserParam(username parnamestring  parvaluestring [DELETE|NoSave|RUNTIME] [NoSave|RUNTIME])");
    }

    if ((arr = AddressUtils.splitFields(' ', command.params, 5)) == null) return command.reportError(window,
                                                                                                     "should be : setUserParam(username parnamestring  parvaluestring [DELETE|NoSave|RUNTIME] [NoSave|RUNTIME])");

    if ((k = arr.length) < 3) return command.reportError(window, "should be : setUserParam(username parnamestring  parvaluestring [DELETE|NoSave|RUNTIME] [NoSave|RUNTIME])");

    boolean isDelete = false;
    boolean isRuntime = false;
    boolean save = true;
    if (k > 3)
    {
      if (arr[3].equals("DELETE")) isDelete = true;
      else if (arr[3].equals("NoSave")) save = false;
      else if (arr[3].equals("RUNTIME")) isRuntime = true;
      else return command.reportError(window, "setUserParam: error in 4th param");
    }
    if (k > 4)
    {
      if (arr[4].equals("DELETE")) isDelete = true;
      else if (arr[4].equals("NoSave")) save = false;
      else if (arr[4].equals("RUNTIME")) isRuntime = true;
      else return command.reportError(window, "setUserParam: error in 5th param");

    }

    if (arr[ 2].endsWith("\"\"")) arr[ 2] = arr[2].substring(0, arr[2].length() - 1);


    UserAccount retrieved;

    if (!window.quoteInto(arr[0], buffer) || buffer.toString().equals("")) return command.reportError(window, "setUserParam: error in username");


    if ((retrieved =
         UserAuthManager.findAccount(buffer.toString())) == null)
      return command.reportError(window,
                                 "setUserParam: error in username");

    if (!window.quoteInto(arr[1], buffer) || buffer.toString().equals("")) return command.reportError(window, "setUserParam: error in parname");
    parname = buffer.toString();
    if (!window.quoteInto(arr[2], buffer)) return command.reportError(window, "setUserParam: error in parvalue");
    parvalue = buffer.toString();


    if (isDelete) retrieved.clearSetting(parname, save, isRuntime);
    else retrieved.setAttribute(parname, parvalue, save, isRuntime);

    return 1;
  }
}
