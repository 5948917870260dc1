package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.kernel.alarm.AlarmInstance;
import com.telvavex.mv.kernel.alarm.AlarmStore;
import com.telvavex.mv.kernel.snmp.TrapSender;
import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class ScriptCommands3
{
    private static final String ALARM_LEVELS = "OPEN,LOAD,POLL,MONI,CLICK";

    public MapData config = null;
    WidgetKind bitmapCache = null;
    KernelTable config2 = null;

    
    public ScriptCommands3 (MapData data, String hostName, DeviceDesc desc)
    {
        this.config = data;
        String mapName = this.config.mapName;
        if (this.config.dataFile != null)
            this.bitmapCache = desc.getDataFor(this.config.dataFile, hostName);
        if (this.config.ledsFile != null)
        {
            this.config2 = desc.loadStore(this.config.ledsFile, true);
            if (this.config2 == null)
            {
                EntryRegistry.logger.warn("cannot find leds file " +
                                 FileUtil.resolvePath(this.config.ledsFile, "led"));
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
            aFrame = win.linked.mapPage;
        else
            aFrame = MainMvConf.findMap(MainMvConf.getDefaultMap());
        
        if (dobj != null)
            desc = dobj.model;
        
        switch (varId)
        {
            case 1: // host count
            {
                result = MainMvConf.context.hostList.entries.size();
                break;
            }
            case 2: // map count
            {
                // The map count comes from the frame only when a frame exists and the product is
                // unlicensed. In every other case it comes from the device table.
                if (aFrame != null && !MainMvConf.licensed)
                    result = aFrame.maps.size();
                else
                    result = MainMvConf.context.devices.count();
                
                break;
            }
            case 3: // total indexes for the current host
            {
                if (desc != null)
                    result = desc.info.indexTotal;
                break;
            }
            case 4: // status total for the current host
            {
                if (desc != null)
                    result = desc.statuses.size();
                break;
            }
            case 5: // param total for the current host
            {
                if (desc != null)
                    result = desc.info.paramTotal;
                break;
            }
            case 6:
            {
                result = dobj != null ? dobj.counter : 0;
                break;
            }
            case 7:
            {
                Alarm anEntry;
                if ((anEntry = win.getAlarm(forIndex)) != null)
                    result = anEntry.index;
                break;
            }
            case 8:
            {
                Alarm anEntry;
                if ((anEntry = win.getAlarm(forIndex)) != null)
                    result = anEntry.descriptor.definition.code;
                break;
            }
            case 9:
            {
                result = win.hitCount;
                break;
            }
            case 10:
            {
                if (win.userInfo != null)
                    result = win.userInfo.getLevel();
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
                    result = desc.portTotal;
                break;
            }
            case 14:
            {
                // 1 only when there is a device and it has equipment attached. Otherwise 0.
                result = dobj != null ? dobj.equipment != null ? 1 : 0 : 0;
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
                if (target != null && target.snmp != null)
                    result =
                        target.snmp.findEntry(0, 0, true);
                else result = 0;
                break;
            }
            case 22:
            {
                result = win.descSize;
                // A stored descSize of 0 means unset. Only then is the device port used, and only
                // when the user state is 0. This path needs win.userInfo to be non-null.
                if (result == 0) {
                    if (win.userInfo.getState() == 0) {
                        if (dobj != null && dobj.snmp != null) {
                            result = dobj.getPort();
                        }
                    }
                }
                break;
            }
            case 23:
            {
                if (dobj != null && dobj.snmp != null) {
                    result = dobj.getPort();
                }
                else result = 0;
                break;
            }
            case 24:
            {
                if (dobj != null && dobj.snmp != null) {
                    result = dobj.snmp.entryCount;
                }
                else result = 0;
                break;
            }
            case 25: // own IP address packed into a number
            {
                StringBuffer buf = new StringBuffer();
                AddressUtils.parseAddress(buf, MainMvConf.ipAddress);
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

                MainMvConf.context.errorLog.report(win, errorMsg);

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
                    dobj.counter = value;
                }
                break;
            }
            case 9:
            {
                win.hitCount = value;
                break;
            }
            case 10:
            {
                if (win.userInfo != null)
                    win.userInfo.setLevel((byte) value);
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
                if (target != null && target.snmp != null && target.snmp.entryCount != 0) {
                    // A positive value is a 1-based entry number: 1 selects entries[0]. The value
                    // is not checked against entryCount.
                    if (value > 0) {
                        target.snmp.entries[value - 1].state = 0;
                    } else {
                        // Zero or a negative value sets state 1 on every entry up to entryCount.
                        int position = 0;
                        while (position < target.snmp.entryCount) {
                            target.snmp.entries[position].state = 1;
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
                if (dobj != null && dobj.snmp != null) {
                    // findEntry returns a 1-based position, or 0 or less when nothing is found. In
                    // that case the first entry is written, if there is one.
                    int sipIndex = dobj.snmp.findEntry(0, 0, true);
                    if (sipIndex > 0) {
                        // Ports are stored as short, so values above 32767 wrap around.
                        dobj.snmp.entries[sipIndex - 1].port = (short) value;
                    } else {
                        if (dobj.snmp.entryCount > 0) {
                            dobj.snmp.entries[0].port = (short) value;
                        }
                    }
                }
                break;
            }
            case 24:
            {
                if (dobj != null && dobj.snmp != null) {
                    // Only the count changes. The entries array is neither resized nor filled.
                    dobj.snmp.entryCount = value;
                }
                break;
            }
            case 27:
            {
                if (dobj != null && dobj.snmp != null) {
                    int sipIndex = dobj.snmp.findEntry(0, 0, true);
                    if (sipIndex > 0) {
                        dobj.snmp.entries[sipIndex - 1].rate = (short) value;
                    } else {
                        if (dobj.snmp.entryCount > 0) {
                            dobj.snmp.entries[0].rate = (short) value;
                        }
                    }
                }
                break;
            }
            case 28:
            {
                if (dobj != null && dobj.snmp != null) {
                    int sipIndex = dobj.snmp.findEntry(0, 0, true);
                    if (sipIndex > 0) {
                        dobj.snmp.entries[sipIndex - 1].cardType = (short) value;
                    } else {
                        if (dobj.snmp.entryCount > 0) {
                            dobj.snmp.entries[0].cardType = (short) value;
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
            	if (win != MainMvConf.context.mainWindow)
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

                MainMvConf.context.errorLog.report(win, errorMsg);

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
                    aDev = MainMvConf.context.hostList.getDevice(intError);
                    if (aDev == null)
                    {
                        outputText = "";
                    } else
                    {
                        outputText = aDev.name;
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
                        outputText = aDev.displayName;
                    else
                        outputText = aDev.model.info.productName;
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
                if ((anEntry = win.getAlarm(intError)) != null)
                    outputText = anEntry.descriptor.definition.text;
                break;
            }

            case 5:
            {
                if (win.userInfo != null)
                    outputText = win.userInfo.getName();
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
                if (dobj != null && dobj.snmp != null)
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
                outputText = dobj.snmp.version;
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
                outputText = MainMvConf.productVersion;
                break;
            }
            case 13:
            {
                outputText = MainMvConf.getMapNameFor(win);
                break;
            }
            case 14:
            {
            	outputText = MainMvConf.ipAddress;
                break;
            }
            case 15: // SNMP read community
            case 16: // SNMP write community
            {
            	if (dobj == null)
            		dobj = MainMvConf.settings;
            	// Both communities must be present to use either one. Otherwise both fall back to
            	// "public" and "private".
            	if (dobj.snmp != null && dobj.snmp.readCommunity != null && dobj.snmp.writeCommunity != null)
            		if (param == 15)
            			outputText = dobj.snmp.readCommunity;
            		else outputText = dobj.snmp.writeCommunity;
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
                    if (dobj.snmp != null)
                    {
                        if (dobj.snmp.engineId != null)
                        {
                            // The break here skips the default text below.
                            outputText = dobj.snmp.engineId;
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
            		win.linked.linkedId : MainMvConf.spareText;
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

                if (aParent != null && aParent.displayName != null)
                    outputText = aParent.displayName;
                else if (dobj != null && dobj.displayName != null)
                	outputText = dobj.displayName;
                else
                    outputText = "???";
                
                break;
            }
            case 32:
            {
            	outputText = "";
            	if (rs232 != null)
            		if (rs232.image != null)
            			outputText = rs232.image.name;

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

                MainMvConf.context.errorLog.report(win, errorMsg);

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

        if (win.view.isSet(30))
        {
        	if (MainMvConf.resources.defaultLogName != null)
        		MainMvConf.resources.defaultLogName = null;
        	win.view.getText(31, textOut);
        	if (textOut.length() != 0)
        		MainMvConf.resources.defaultLogName = textOut.toString();
            else MainMvConf.resources.defaultLogName = null;
        }
        else MainMvConf.resources.defaultLogName = null;

        if (win.view.isSet(33))
        {
        	win.view.getText(34, textOut);
        	// The mode is matched against ALARM_LEVELS. The trailing 1 is a further argument to
        	// the match.
        	MainMvConf.resources.displayMode = AddressUtils.matchTemplate(textOut.toString(),
        			ALARM_LEVELS, 1);

        	// Only mode 5 reads the repeat interval. Other modes keep the earlier displayEvery.
        	if (MainMvConf.resources.displayMode == 5)
        	{
        		win.view.getText(35, textOut);
        		MainMvConf.resources.displayEvery = (int) AddressUtils.parseNumberDefault(textOut.toString());
        	}
        }
        else MainMvConf.resources.displayMode = 0;

        // Two password slots, read from fields 37 and 38. Both are set to 0 when flag 36 is not
        // set.
        for (int i = 0; i < 2; i++)
        {
        	int pass = 0;
        	if (win.view.isSet(36))
        	{
        		win.view.getText(37 + i, textOut);
        		pass = (int) AddressUtils.parseNumberDefault(textOut.toString());
        	}
        	MainMvConf.resources.passwords[i] = pass;
        }
        
        if (win.view.isSet(39))
        {
    		win.view.getText(40, textOut);
            // the history length counts from 0 up to the entered maximum
            MainMvConf.resources.historySize =
            	(int) AddressUtils.parseNumberDefault(textOut.toString()) + 1;
        }
        else
        {
        	MainMvConf.resources.historySize = 0;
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
            ScriptVariable v = win.resolveValue(items[0], false, null);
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
            ScriptVariable v = win.resolveValue(items[0], false, null);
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
    	ScriptVariable v;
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
    			TrapSender.errorText = quoted.toString();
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

    	win.view.setHeight(k);
    	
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
                win2.userInfo != null &&
                win2.parent == win)
            {
                win2.view.postEvent(2, 1);
            }
        }
        return 1;
    }
}
