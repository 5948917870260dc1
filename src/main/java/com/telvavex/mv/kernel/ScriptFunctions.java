/*
 * Static command handlers for a script interpreter. Each one takes a CtrlWindow, which holds the
 * script's variables, tables and view, and a Command with its raw params, target variable and
 * result index. Most handlers split params on spaces with AddressUtils.splitFields and resolve '^'
 * variable references through the window. They answer with reportError on bad syntax, 1 on success
 * and 0 when nothing matched; several return -1 when a variable cannot be resolved or the work has
 * moved elsewhere. changeDevice2 and findDeviceIP read and replace the shared MainMvConf.context
 * device state, and the trap functions work on an AlarmRecord found by walking up the window's
 * parent chain.
 */
package com.telvavex.mv.kernel;

import com.telvavex.mv.kernel.alarm.AlarmRecord;
import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;
import java.io.File;

public class ScriptFunctions
{


    /**
     * Expects "table order [startKeyOffset [keyChars]]". The table in the first field must already
     * exist, since lookup is done without creation. The order is 1 unless the second field is
     * exactly "DECR", which gives 0; both numeric options default to 0 when omitted.
     */
    static int sortVarArray(CtrlWindow ctrlWindow, Command command)
    {
        long number[] = new long[1];
        int keyChars = 0;
        int startKeyOffset = 0;
        String fields[];
        VariableTable table;
        if(command.params != null && (fields = AddressUtils.splitFields(' ', command.params, 4)) != null && fields.length >= 2 && (table = ctrlWindow.getVarTable(fields[0], false)) != null)
        {
            int order = 1;
            if(fields[1].equals("DECR"))
                order = 0;
            if(fields.length >= 3)
            {
                // number is a one-element out parameter for parseNumber; zero or negative values
                // are rejected, so "sortVarArray ^3 INCR 0" reports an error.
                if(!ctrlWindow.parseNumber(fields[2], number) || number[0] <= 0L)
                    return command.reportError(ctrlWindow, "error in: sortVarArray: startkeyoffset");
                startKeyOffset = (int)number[0];
            }
            if(fields.length >= 4)
            {
                if(!ctrlWindow.parseNumber(fields[3], number) || number[0] <= 0L)
                    return command.reportError(ctrlWindow, "error in: sortVarArray: n_keychars");
                keyChars = (int)number[0];
            }
            // The offset, key length and table travel inside the ScriptState, and counter is
            // reused to carry the order flag.
            ScriptState state = new ScriptState(command, ctrlWindow, null, null, null, startKeyOffset, keyChars, table);
            state.counter = order;
            // the sort itself is done by the task
            new SortTask(state);
            // Returns -1 once the task holds the state, rather than the 1/0 results the other
            // handlers give.
            return -1;
        } else
        {
            return command.reportError(ctrlWindow, "error in: sortVarArray");
        }
    }

    /**
     * Expects "^nameVar [^typeVar [REOPEN]]". A type whose id differs from the current settings
     * replaces the global listener device with a new one, and afterwards the listener is renamed
     * to the first variable's text. It returns 1 if the type or name changed and 0 if neither did.
     * It returns -1 when a variable cannot be resolved, after a REOPEN, or when the window is
     * gone.
     */
    static int changeDevice2(CtrlWindow ctrlWindow, Command command)
    {
        int changed = 0;
        if(command.params == null || command.params.charAt(0) != '^')
            return command.reportError(ctrlWindow, "should be : changeDevice(name [type [REOPEN]]);");
        // Captured before any replacement so the old type can be compared and its icon renamed.
        int oldTypeId = MainMvConf.context.settings.config.typeId;
        String fields[];
        int count;
        if((count = (fields = AddressUtils.splitFields(' ', command.params, 3)).length) >= 2)
        {
            Variable variable;
            if((variable = ctrlWindow.resolveValue(fields[1], false, null)) == null)
                return -1;
            String typeName = variable.data.getBuffer().toString();
            Device device;
            DeviceDesc devicedesc;
            // The type name must resolve both to a device line and to a description under that
            // line's type id; either miss reports "type X not found".
            if((device = MainMvConf.context.config.findLine(typeName)) == null || (devicedesc = MainMvConf.context.config.findDesc(device.typeId, typeName)) == null)
                return command.reportError(ctrlWindow, (new StringBuilder("type ")).append(typeName).append(" not found").toString());
            int newTypeId = device.typeId;
            // a new type replaces the current device by one of that type
            if(oldTypeId != newTypeId)
            {
                // The old device and the window's linked web client are taken before the swap,
                // because the old device is released below and the client is needed to reopen the
                // new one.
                Device2 oldDevice = MainMvConf.context.listener;
                WebClient webclient = ctrlWindow.linked;
                boolean reopen = false;
                if(count >= 3 && fields[2].equalsIgnoreCase("REOPEN"))
                    reopen = true;
                int index = MainMvConf.context.devices.indexOf(oldDevice);
                // The new Device2 keeps the old device's name. It then becomes the listener and
                // its description becomes the active settings, the list entry is swapped, and the
                // icon is moved from the old type id to the new one.
                MainMvConf.context.listener = new Device2(devicedesc, oldDevice.name, oldDevice.name, null);
                MainMvConf.context.settings = devicedesc;
                MainMvConf.context.devices.removeAt(index - 1);
                MainMvConf.context.devices.appendDevice(MainMvConf.context.listener);
                MainMvConf.mainWindow.renameIcon(oldTypeId, MainMvConf.context.listener.name, newTypeId, MainMvConf.context.listener.name, MainMvConf.context.listener);
                MainMvConf.eventsEnabled = false;
                oldDevice.release();
                MainMvConf.eventsEnabled = true;
                // If the window manager no longer holds this window after the release, ctrlWindow
                // is nulled so the rename step below is skipped and -1 is returned.
                if(!MainMvConf.manager.contains(ctrlWindow))
                {
                    ctrlWindow = null;
                } else
                {
                    ctrlWindow.selectedDevice = MainMvConf.context.listener;
                }
                changed = 1;
                // REOPEN opens the new device right away and returns -1, skipping the rename.
                if(reopen)
                {
                    MainMvConf.context.listener.open(MainMvConf.context.owner, webclient);
                    return -1;
                }
            }
        }
        if(ctrlWindow == null)
            return -1;
        Variable variable;
        // Re-splits params with a limit of 1 to get the first field, the variable holding the
        // wanted device name.
        if((variable = ctrlWindow.resolveValue(AddressUtils.splitFields(' ', command.params, 1)[0], false, null)) == null)
            return -1;
        String name = variable.data.getBuffer().toString();
        // On a rename the session name is set first and the device name is copied from it, then
        // the icon is renamed under an unchanged type id.
        if(!MainMvConf.context.listener.name.equals(name))
        {
            changed = 1;
            String oldName = MainMvConf.context.listener.name;
            MainMvConf.context.listener.session.sessionName = name;
            MainMvConf.context.listener.name = MainMvConf.context.listener.session.sessionName;
            int typeId = MainMvConf.context.listener.model.config.typeId;
            MainMvConf.mainWindow.renameIcon(typeId, oldName, typeId, name, MainMvConf.context.listener);
        }
        return changed;
    }

    /**
     * Appends one " ^N.i = text,  " entry per element of table N to out, using text as scratch
     * space. It returns 1 after writing, 0 when an element suffix cannot be parsed, and the
     * handler's reportError result for index 0.
     */
    static int describeUninitVar(CtrlWindow ctrlWindow, StringBuffer out, String varName, StringBuffer text)
    {
        int end = 0;
        int start = 0;
        int position[] = new int[1];
        long number[] = new long[1];
        boolean missing = false;
        text.setLength(0);
        // Parsing starts at offset 1, skipping the name's prefix character; position[0] receives
        // the index just past the digits.
        int varIndex = (int)AddressUtils.parseNumberAt(varName, position, 1);
        int next = position[0];
        if(varIndex == 0)
            return MainMvConf.context.handler.reportError(ctrlWindow, "invalid var name");
        VariableTable table;
        // A table that is absent or empty counts as missing; end stays 0 in either case.
        if((table = ctrlWindow.variableTable.getTable(varIndex)) == null || (end = table.size()) == 0)
            missing = true;
        // A ".k" suffix narrows the range to element k alone, e.g. "^3.5" gives start 5 and end 6.
        if(!missing && next < varName.length() && varName.charAt(next) == '.')
            if(!ctrlWindow.parseNumber(varName.substring(next + 1), number))
                return 0;
            else
                end = (start = (int)number[0]) + 1;
        // When missing, the loop runs anyway. The first pass resets i to 0 and clears missing, so
        // exactly one ".0 = var is not initialized" entry is written, then i becomes 1, which
        // fails i < 0.
        for(int i = start; i < end || missing; i++)
        {
            Variable variable;
            // An existing element is described as " undefined type " plus its value appended by
            // its own type; a null slot gets the not-initialized text.
            if(!missing && (variable = table.getVariable(i)) != null)
            {
                text.setLength(0);
                text.append(" undefined type ");
                variable.data.appendTo(text, variable.data.getType());
            } else
            {
                if(missing)
                {
                    i = 0;
                    missing = false;
                }
                text.setLength(0);
                text.append("var is not initialized");
            }
            out.append((new StringBuilder(" ")).append(ctrlWindow.formatVarName(varIndex, '^')).append(".").append(i).append(" = ").append(text.toString()).append(",  ").toString());
        }

        return 1;
    }

    static int addLBString2(CtrlWindow ctrlWindow, Command command)
    {
        long number[] = new long[1];
        String fields[];
        int count;
        String source;
        int line = 0;
        boolean hasLine = false;
        // The first field must be '/' followed by a number the window can parse; fewer than two
        // fields is a syntax error.
        if((fields = AddressUtils.splitFields(' ', command.params, 3)) == null || (count = fields.length) < 2 || fields[0].charAt(0) != '/' || !ctrlWindow.parseNumber(fields[0].substring(1), number))
            return command.reportError(ctrlWindow, "should be : addLBString(/id var/string [i_line])");
        int id = (int)number[0];
        StringBuffer stringbuffer;
        ctrlWindow.quoteInto(source = fields[1], stringbuffer = new StringBuffer(""));
        String text = stringbuffer.toString();
        if(count > 2)
        {
            if(!ctrlWindow.parseNumber(fields[2], number))
                return command.reportError(ctrlWindow, "addLBString problem with 3rd parameter");
            line = (int)number[0];
            line++;
            hasLine = true;
        }
        ctrlWindow.view.addLine(id, text, line, hasLine);
        return 1;
    }

    /**
     * Expects "text [delims]" with delims defaulting to "()". The text before the first open char
     * goes to the target and the enclosed text to the next variable, so "f(a,b)" gives "f" and
     * "a,b". It returns 0 if the text cannot be expanded or the open char or close char is absent,
     * and -1 if a variable cannot be resolved.
     */
    static int getParams2(CtrlWindow ctrlWindow, Command command)
    {
        if(command.params == null || command.targetVar == null || command.targetVar.charAt(0) != '^')
            return command.reportError(ctrlWindow, "should be : var=getParams(string [parenthasis])");
        String parts[];
        if((parts = AddressUtils.splitFields(' ', command.params, 2)).length < 2)
        {
            String first = parts[0];
            parts = new String[2];
            parts[0] = first;
            parts[1] = "()";
        }
        StringBuffer stringbuffer = new StringBuffer();
        Variable variable;
        if((variable = ctrlWindow.resolveValue(command.targetVar, true, null)) == null)
            return -1;
        if(!ctrlWindow.quoteInto(parts[0], stringbuffer))
            return 0;
        // A one-character delimiter field leaves close as '\0', which later means everything after
        // the open char is taken.
        char open = parts[1].charAt(0);
        char close = '\0';
        if(parts[1].length() >= 2)
            close = parts[1].charAt(1);
        String text;
        int openAt;
        if((openAt = (text = stringbuffer.toString()).indexOf(open)) == -1)
            return 0;
        parts[0] = text.substring(0, openAt);
        String rest = text.substring(openAt + 1);
        int closeAt;
        if(close == '\0')
            closeAt = rest.length();
        else
        if((closeAt = rest.lastIndexOf(close)) == -1)
            return 0;
        parts[1] = rest.substring(0, closeAt);
        // the text before the opening char goes to the target, the enclosed text to the next var
        for(int i = 0; i < 2; i++)
        {
            int start;
            // skipBlanks returns -1 for an all-blank part, which is stored as an empty string;
            // otherwise leading blanks are dropped. Type 4 is the string type, as changeChars2's
            // check shows.
            if((start = AddressUtils.skipBlanks(parts[i], 0)) != -1)
                variable.data.setValue(parts[i].substring(start), (short)4);
            else
                variable.data.setValue("", (short)4);
            // After the first part, the second goes to the element after the one the window last
            // resolved, found from lastDescIndex and lastPartIndex + 1.
            if(i == 0 && (variable = ctrlWindow.resolveValue(ctrlWindow.lastDescIndex, ctrlWindow.lastPartIndex + 1, true)) == null)
                return -1;
        }

        return 1;
    }

    /**
     * Replaces every char1 in a string variable with char2 in place and counts the hits. When
     * char2 is omitted, to equals from, so the string is unchanged and only the count is taken.
     * For example "a-b-c" with '-' '_' becomes "a_b_c" with a count of 2.
     */
    static int changeChars2(CtrlWindow ctrlWindow, Command command)
    {
        String s;
        int changed = 0;
        String fields[];
        int count;
        if(command.params == null || command.params.charAt(0) != '^' || (fields = AddressUtils.splitFields(' ', command.params, 3)) == null || (count = fields.length) < 2)
            return command.reportError(ctrlWindow, "should be : reg=changeChars(var char1 [char2])");
        char from = fields[1].charAt(0);
        char to;
        if(count > 2)
            to = fields[2].charAt(0);
        else
            to = from;
        Variable variable;
        if((variable = ctrlWindow.resolveValue(fields[0], false, null)) == null)
            return -1;
        if(variable.data.getType() != 4)
            return command.reportError(ctrlWindow, "var is not a string");
        s = variable.data.getString();
        for(int i = 0; i < s.length(); i++)
        {
            char current = s.charAt(i);
            if(current == from)
            {
                variable.data.setCharAt(i, to);
                changed++;
            }
        }

        // The count is also stored in numeric slot resultIndex, but only when the target is a '$'
        // variable and an index was given.
        if(command.resultIndex != '\0' && command.targetVar.charAt(0) == '$')
            ctrlWindow.variables[command.resultIndex] = changed;
        return changed != 0 ? 1 : 0;
    }

    /**
     * Expands the parameter with quoteInto and resolves it to a path. It returns 0 if expansion or
     * resolution fails, the file does not exist, or an exception is thrown, and 1 otherwise.
     */
    static int deleteFile2(CtrlWindow ctrlWindow, Command command)
    {
        StringBuffer stringbuffer;
        String path;
        if(command.params == null)
            return command.reportError(ctrlWindow, "should be : deleteFile(string)");
        stringbuffer = new StringBuffer("");
        if(!ctrlWindow.quoteInto(command.params, stringbuffer))
            return 0;
        if((path = FileUtil.resolvePath(stringbuffer.toString(), null)) == null)
            return 0;
        File file = new File(path);
        try
        {
            if(!file.exists())
                return 0;
            file.delete();
        }
        catch(Exception exception)
        {
            return 0;
        }
        return 1;
    }

    /**
     * Fills elements 0, 1 and 2 of the target table, created if needed, with name, extension and
     * directory. The directory comes from FileUtil.resolvePath on the whole text, and the name is
     * cut from the last backslash on, keeping that backslash.
     */
    static int getFileName2(CtrlWindow ctrlWindow, Command command)
    {
        int slash;
        int start = 0;
        StringBuffer stringbuffer;
        String name;
        String directory;
        String extension;
        VariableTable variabletable;
        if(command.params == null || command.targetVar == null || command.targetVar.charAt(0) != '^')
            return command.reportError(ctrlWindow, "should be : var=getFileName(string)");
        stringbuffer = new StringBuffer("");
        if((variabletable = ctrlWindow.getVarTable(command.targetVar, true)) == null)
            return -1;
        if(!ctrlWindow.quoteInto(command.params, stringbuffer))
            return 0;
        directory = FileUtil.resolvePath(name = stringbuffer.toString());
        if((slash = name.lastIndexOf('\\')) != -1)
        {
            name = name.substring(slash);
        } else
        {
            slash = 0;
        }
        // A leading '@' or backslash is skipped when looking for the dot, so such a character is
        // never taken as the dot.
        if(name.charAt(0) == '@' || name.charAt(0) == '\\')
            start++;
        int dot;
        // The extension is the text after the last dot at or after start, e.g. "C:\dir\file.txt"
        // gives "txt"; with no such dot it is empty.
        if((dot = name.lastIndexOf('.')) < start)
        {
            extension = "";
        } else
        {
            extension = name.substring(dot + 1);
            stringbuffer.setLength(slash + dot);
        }
        // results: 0 = name, 1 = extension, 2 = directory
        for(int i = 0; i < 3; i++)
        {
            Variable variable;
            if((variable = variabletable.createVariableAt(i)) == null)
                return -1;
            String value;
            if(i == 0)
                value = name;
            else
            if(i == 1)
                value = extension;
            else
                value = directory;
            variable.data.setValue(value, (short)4);
        }

        return 1;
    }

    /**
     * Reads part of the current alarm record into the target variable by selector. 1 copies the
     * bindings into table page resultIndex. 2, 4, 5 and 7 give numbers from fixedValue, ranges[0],
     * ranges[1] and alarmIndex. 3, 6 and 8 give message, nameText and extraText, with a fixed
     * placeholder when null.
     */
    static int getTrapVars2(CtrlWindow ctrlWindow, Command command)
    {
        int value = 0;
        int position[] = new int[1];
        AlarmRecord alarmrecord = null;
        // the alarm data may be held by this window or by one of its parents
        for(CtrlWindow ctrlwindow = ctrlWindow; ctrlwindow != null && (alarmrecord = ctrlwindow.nativeHandle) == null; ctrlwindow = ctrlwindow.parent);
        if(alarmrecord == null)
            return command.reportError(ctrlWindow, "No last alarm data!");
        int which;
        // A selector of 0 or above 8 is rejected, as is a target that is not a '^' variable.
        if(command.params == null || (which = (int)AddressUtils.parseNumberDefault(command.params)) == 0 || which > 8 || command.targetVar == null || command.targetVar.charAt(0) != '^')
            return command.reportError(ctrlWindow, "should be : var=getTrapVars(1..8)");
        Variable variable;
        if((variable = ctrlWindow.resolveValue(command.targetVar, true, position)) == null)
            return -1;
        switch(which)
        {
        case 1:
            {
                if(alarmrecord.bindings == null)
                    return command.reportError(ctrlWindow, "trap with no params");
                VariableTable variabletable;
                // The page at resultIndex is created and installed with setPage when absent, and
                // the table it returns receives the copy.
                if((variabletable = ctrlWindow.variableTable.getTable(command.resultIndex)) == null)
                {
                    VariableTable created = new VariableTable();
                    variabletable = ctrlWindow.variableTable.setPage(created, command.resultIndex);
                }
                variabletable.copyFrom(alarmrecord.bindings);
                return 1;
            }

        case 2:
            value = alarmrecord.fixedValue;
            break;

        case 3:
            {
                String text;
                if((text = alarmrecord.message) == null)
                    text = "unknownstring";
                variable.data.setValue(text, (short)4);
                return 1;
            }

        case 4:
        case 5:
            // Selectors 4 and 5 map to range slots 0 and 1.
            value = alarmrecord.ranges[which - 4];
            break;

        case 6:
            {
                String ip;
                if((ip = alarmrecord.nameText) == null)
                    ip = "unknownip";
                variable.data.setValue(ip, (short)4);
                return 1;
            }

        case 7:
            value = alarmrecord.alarmIndex;
            break;

        case 8:
            {
                String ip;
                if((ip = alarmrecord.extraText) == null)
                    ip = "unknownip";
                variable.data.setValue(ip, (short)4);
                return 1;
            }

        default:
            break;
        }
        // Numeric selectors all end here and are stored as type 2.
        variable.data.setNumber(value, (short)2);
        return 1;
    }

    /**
     * Writes the value of a '^' variable back into the current alarm record. Selectors 1 and 3 to
     * 6 are accepted; 2, 7 and 8 are not. The variable is resolved with creation before the
     * switch, and every accepted selector returns 1 unless case 1 fails.
     */
    static int setTrapVars2(CtrlWindow ctrlWindow, Command command)
    {
        int position[] = new int[1];
        boolean append = false;
        AlarmRecord record = null;
        for(CtrlWindow ctrlwindow = ctrlWindow; ctrlwindow != null && (record = ctrlwindow.nativeHandle) == null; ctrlwindow = ctrlwindow.parent);
        if(record == null)
            return command.reportError(ctrlWindow, "No last alarm data!");
        int which;
        int start;
        // parseNumber leaves the index after the number in position, and the next non-blank
        // character there must be '^'.
        if(command.params == null || !((which = (int)AddressUtils.parseNumber(command.params, position)) >= 3 && which <= 6 || which == 1) || (start = AddressUtils.skipBlanks(command.params, position[0])) == -1 || command.params.charAt(start) != '^')
            return command.reportError(ctrlWindow, "should be : setTrapVars(3..6 var)");
        String varName = command.params.substring(start);
        Variable variable;
        if((variable = ctrlWindow.resolveValue(varName, true, position)) == null)
            return -1;
        switch(which)
        {
        case 3:
            String text;
            // a leading '+' appends to the current text
            if((text = variable.data.getText()).length() > 0 && text.charAt(0) == '+')
            {
                append = true;
                text = text.substring(1);
            }
            // Empty text clears the message to null, even after a stripped '+'. With '+', the rest
            // is joined onto the old message with a space separator.
            if(text.equals(""))
                record.message = null;
            else
            if(append)
                record.message = AddressUtils.joinParts(record.message, text, ' ');
            else
                record.message = text;
            break;

        case 1:
            VariableTable variabletable;
            // Case 1 copies a whole existing table into the record's bindings; it returns 0 if the
            // table is absent and reports an error if the record has no bindings to copy into.
            if((variabletable = ctrlWindow.getVarTable(varName, false)) == null)
                return 0;
            if(record.bindings == null)
                return command.reportError(ctrlWindow, "trap with no params");
            record.bindings.copyFrom(variabletable);
            break;

        case 4:
        case 5:
            // The variable's long value is truncated to int for the range slot.
            record.ranges[which - 4] = (int)variable.data.getLong();
            break;

        case 6:
            record.nameText = variable.data.getText();
            break;

        default:
            break;
        }
        return 1;
    }

    /**
     * Expects "/id text"; the id after '/' must parse, and the expanded text is set on view
     * control id.
     */
    static int setText3(CtrlWindow ctrlWindow, Command command)
    {
        long number[] = new long[1];
        String fields[];
        if(command.params == null || command.params.charAt(0) != '/' || (fields = AddressUtils.splitFields(' ', command.params, 2)) == null || fields.length < 2)
            return command.reportError(ctrlWindow, "should be : setText(/id text)");
        if(!ctrlWindow.parseNumber(fields[0].substring(1), number))
            return command.reportError(ctrlWindow, "setText: error in id");
        int id = (int)number[0];
        StringBuffer stringbuffer;
        if(!ctrlWindow.quoteInto(fields[1], stringbuffer = new StringBuffer("")))
            command.reportError(ctrlWindow, "setText: error in text");
        ctrlWindow.view.setText(id, stringbuffer.toString());
        return 1;
    }

    /**
     * Searches an expanded string for any character of an expanded set and returns 1 if one is
     * found. A third field picks a replacement char: 'x as x (a lone quote gives '\0'), '-' as
     * space, \t \n \r as escapes, and any other char literally. Only then is the string stored in
     * the target and each match overwritten, e.g. "a,b;c" ",;" - gives "a b c".
     */
    static int findChars2(CtrlWindow ctrlWindow, Command command)
    {
        String text;
        String chars;
        int found = 0;
        int count = 0;
        char replacement = ' ';
        String fields[];
        if(command.params == null || command.targetVar == null || command.targetVar.charAt(0) != '^' || (fields = AddressUtils.splitFields(' ', command.params, 3)) == null || (count = fields.length) < 2)
            return command.reportError(ctrlWindow, "should be : var=findChars(string chars ['replace-char'])");
        if(count > 2)
        {
            if((replacement = fields[2].charAt(0)) == '\'')
            {
                replacement = '\0';
                if(fields[2].length() >= 2)
                    replacement = fields[2].charAt(1);
            } else
            if(replacement == '-')
                replacement = ' ';
            else
            if(replacement == '\\')
            {
                // After a backslash only t, n or r are accepted; anything else, including a
                // missing character, reports "invalid replace char".
                char escaped;
                if((escaped = fields[2].length() > 1 ? fields[2].charAt(1) : '\0') == 't')
                    replacement = '\t';
                else
                if(escaped == 'n')
                    replacement = '\n';
                else
                {
                    if(escaped != 'r')
                        return command.reportError(ctrlWindow, "invalid replace char");
                    replacement = '\r';
                }
            }
        }
        StringBuffer stringbuffer = new StringBuffer("");
        StringBuffer charsBuffer = new StringBuffer("");
        if(!ctrlWindow.quoteInto(fields[0], stringbuffer))
            return -1;
        if(!ctrlWindow.quoteInto(fields[1], charsBuffer))
            return -1;
        StringBuffer target;
        if(count > 2)
        {
            Variable variable;
            if((variable = ctrlWindow.resolveValue(command.targetVar, true, null)) == null)
                return -1;
            variable.data.setValue(stringbuffer.toString(), (short)4);
            target = variable.data.getBuffer();
        } else
        {
            target = stringbuffer;
        }
        text = target.toString();
        chars = charsBuffer.toString();
        // Each search restarts one past the previous match, so every occurrence is visited once.
        for(int i = 0; (i = AddressUtils.indexOfAnyCharFrom(text, chars, i)) != -1;)
        {
            found = 1;
            if(count > 2)
            {
                // Grows the buffer if it is shorter than the matched index before writing.
                if(target.length() < i + 1)
                    target.setLength(i + 1);
                target.setCharAt(i, replacement);
            }
            i++;
        }

        return found;
    }

    /**
     * Looks up a device by the address held in the first variable. A ",TEXT" suffix means the
     * variable holds text that is parsed into address bytes. On a match, the result variable gets
     * the device name and SELECT makes it the window's selected device; otherwise it gets the
     * formatted address and 0 is returned.
     */
    static int findDeviceIP(CtrlWindow ctrlWindow, Command command)
    {
        Variable variable;
        Variable result;
        String fields[];
        StringBuffer stringbuffer;
        Device2 device2;
        int position[] = new int[1];
        // Holds the address parsed from text; for binary addresses the variable's own chars
        // replace it.
        char address[] = new char[16];
        boolean found = true;
        int resultIndex = 0;
        int deviceId = 0;
        int count;
        if(command.params == null || command.params.charAt(0) != '^' || command.targetVar == null || command.targetVar.charAt(0) != '^')
            return command.reportError(ctrlWindow, "findDeviceIP syntax");
        // An optional second field must be a '$' numeric slot.
        if((count = (fields = AddressUtils.splitFields(' ', command.params, 3)).length) > 1 && fields[1].charAt(0) != '$')
            return command.reportError(ctrlWindow, "findDeviceIP problem with 2nd parameter");
        int textAt;
        // ",TEXT" marks an address held as text
        if((textAt = fields[0].indexOf(",TEXT")) != -1)
            fields[0] = fields[0].substring(0, textAt);
        if((variable = ctrlWindow.resolveValue(fields[0], false, position)) == null)
            return command.reportError(ctrlWindow, "findDeviceIP problem with 1st parameter");
        int length;
        if(textAt != -1)
            length = AddressUtils.parseAddressBytes(address, variable.data.getText());
        else
        {
            address = variable.data.getChars();
            length = variable.data.getLength();
        }
        if((result = ctrlWindow.resolveValue(command.targetVar, true, position)) == null)
            return command.reportError(ctrlWindow, "findDeviceIP problem with result var");
        if(count > 1)
            resultIndex = (int)AddressUtils.parseNumberAt(fields[1], position, 1);
        if((device2 = MainMvConf.context.devices.findByAddress(address, position, -1, length)) != null)
        {
            result.data.setValue(device2.name, (short)4);
            deviceId = device2.session.findInterface(0, 0, true);
            if(count >= 3 && fields[2].equals("SELECT"))
                ctrlWindow.selectedDevice = device2;
        } else
        {
            stringbuffer = new StringBuffer(0);
            AddressUtils.formatBinaryAddress(address, stringbuffer, length);
            result.data.setValue(stringbuffer.toString(), (short)4);
            found = false;
        }
        if(resultIndex != 0)
            ctrlWindow.variables[resultIndex] = deviceId;
        return found ? 1 : 0;
    }

}
