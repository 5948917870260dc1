/*
 * Parses a MIB description file into numbered objects and menu entries, then serves simulated
 * values for those objects and writes them back. The constructor reads the "mio" file once.
 * loadScopes walks the device scopes from MainMvConf.context.settings up through each parent and
 * calls loadSimFile, which attaches per-scope value strings to objects and collects tables; it
 * switches context.settings to each scope while reading and restores it afterward. simulate
 * answers a request from a matching table row first and otherwise from the object's simulation
 * string, and save writes the current strings out. The objects and entries lists keep slot 0
 * empty, so index 0 stands for "none".
 */
package com.telvavex.mv.kernel.mib;

import com.text.format.Formatter;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.SimulationCommands;
import com.telvavex.mv.kernel.SnmpUtil;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.util.AddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * Fields are public and read or written directly by other classes; object and entry indexes are
 * both 1-based positions in the private vectors.
 */
public final class MibFile
{
    /**
     * Base name of the source file, used to find "sio" files along the scopes and in error
     * messages.
     */
    public String name;
    /**
     * Set when the free-objects line parses to zero.
     */
    public boolean hasFreeObjects;
    /**
     * Number of leading values held in paramValues; it is 0 when the parameter line is a single
     * zero.
     */
    public int paramCount;
    /**
     * Up to 30 values from the parameter line, copied ahead of each object's index values in
     * readValueFull.
     */
    public long paramValues[];
    /**
     * Parsed MibObject instances; element 0 is a null placeholder.
     */
    private Vector objects;
    /**
     * One past the highest object index, so getObject accepts 1 to objectCount-1. The free-objects
     * line raises it without adding an element, so getObject also checks objects.size().
     */
    public int objectCount;
    /**
     * Menu entries; element 0 is a null placeholder, and each entry sits at the entryCount value
     * it was added at.
     */
    private Vector entries;
    public int entryCount;
    /**
     * File path, '@'-prefixed when resolved against a scope's config path or the mibs directory;
     * save and loadScopes use it as well.
     */
    public String path;
    /**
     * Set after the first full scope walk; before that, a path starting with '@' makes loadScopes
     * read only that path on its first pass.
     */
    public boolean tablesLoaded;
    /**
     * Set to 1 by the constructor, reset to 0 for each "sio" file read and overwritten by a "#:"
     * line in it.
     */
    public int version;
    /**
     * Scopes whose "sio" files were already read; checked only when loadScopes is called with
     * noLoad false.
     */
    private Vector visitedScopes;
    /**
     * 1 when the first counted line of the file starts with '#', 0 otherwise.
     */
    public int headerFlag;
    /**
     * One ContextList per TABLEBEGIN block found in the "sio" files, each bound to the scope being
     * read; simulate searches them before the per-object strings.
     */
    public Vector tables;
    /** SET requests simulated on this MIB */
    public int setCount;

    /**
     * Returns the object's value type and fills params and values; an undefined index is logged
     * because searchParent is passed as true, and no wildcard count is requested.
     */
    public final int readValue(int objIndex, int params[], long values[])
    {
        return readValueFull(objIndex, params, values, null, true);
    }

    /**
     * Create a MibFile object from a physical MIB file.
     * @param sourceFilename
     */
    public MibFile(String sourceFilename)
    {
        objects = null;
        path = null;
        tablesLoaded = false;
        visitedScopes = null;
        tables = null;
        paramValues = new long[30];

        Vector tokens = new Vector();
        BufferedReader reader[] = new BufferedReader[1];
        int sectionState = 0;
        long paramVals_local[] = new long[30];
        MibEntry currentEntryRef = null;
        name = AddressUtils.baseName(sourceFilename);

        // A name without a leading '@' is resolved under the current scope's config path; with no
        // current scope it is used as given.
        if (sourceFilename.charAt(0) != '@' && MainMvConf.context.settings != null)
        {
            path = "@" + MainMvConf.context.settings.config.path + "\\" + sourceFilename;
        }
        else
        {
            path = sourceFilename;
        }

        tablesLoaded = false;
        version = 1;
        headerFlag = 0;
        visitedScopes = null;
        hasFreeObjects = false;
        int lineNum = 0;
        // Stays false when both opens fail and the constructor returns with objects still null; it
        // is set true once a reader is open.
        MainMvConf.spareP = false;
        boolean isInternal = sourceFilename.indexOf("@mibs") != -1;
        reader[0] = FileUtil.openReader(path, "mio", "r", isInternal);

        // A file named under "@mibs" gets no second try; any other name is looked up again by its
        // last path part in the mibs directory.
        if (reader[0] == null)
        {
            if (isInternal)
            {
                return;
            }

            // 47 is '/'. With no '/', the original name is used; otherwise the text from the last
            // '/' on is kept, and a leading '\\' or '@' is dropped before "@mibs\\" is prefixed.
            int sep = path.lastIndexOf(47);
            String subPath;
            if (sep == -1)
            {
                subPath = sourceFilename;
            }
            else
            {
                subPath = path.substring(sep);
            }

            if (subPath.charAt(0) == '\\' || subPath.charAt(0) == '@')
            {
                subPath = subPath.substring(1);
            }

            path = "@mibs\\" + subPath;
            String logPath = path;
            reader[0] = FileUtil.openReader(path, "mio", "r", false);

            if (reader[0] == null)
            {
                return;
            }
        }

        MainMvConf.spareP = true;
        String resolvedPath = FileUtil.resolvePath(path, "mio", "r");
        // Both lists start with a null at index 0 and a count of 1, so the first real object or
        // entry gets index 1 and 0 can mean "none" to getObject and getEntry.
        objects = new Vector(50, 10);
        objectCount = 1;
        objects.add(null);
        entries = new Vector(20, 10);
        entryCount = 1;
        entries.add(null);

        try
        {
            String content;
            while ((content = FileUtil.readContinuedLine(reader, resolvedPath)) != null)
            {
                String trimmedLine = content;
                lineNum++;

                // Blank lines and lines with "***TRAP***" at offset 10 are skipped before
                // sectionState advances, so they never count as the header or parameter line.
                if (content.equals("") || content.startsWith("***TRAP***", 10))
                {
                    continue;
                }

                // sectionState counts the lines taken: 0 is the header or free-objects line, 1 the
                // parameter line, and every later line is an entry marker or an object definition.
                switch (sectionState)
                {
                    case 0: // '\0'
                        // A '#' first line only sets headerFlag; no free-objects entry is created,
                        // and the next line is still read as the parameter line.
                        if (trimmedLine.charAt(0) == '#')
                        {
                            headerFlag = 1;
                            break;
                        }

                        // The first entry is "FreeObjects..." and points at object 1.
                        currentEntryRef = addEntry("FreeObjects...", 1, 0);
                        objectCount++;
                        long freeCount = AddressUtils.parseNumberDefault(trimmedLine);

                        // A zero result whose first character is not '0' is taken as a resource
                        // module name, and parsing stops either way: silently when the module
                        // cannot be loaded, or with a warning when it can.
                        if (freeCount == 0L)
                        {
                            hasFreeObjects = true;

                            if (trimmedLine.charAt(0) != '0')
                            {
                                if (ResourceModule.load(trimmedLine) == null)
                                {
                                    FileUtil.closeQuietly(reader[0]);
                                    reader[0] = null;
                                    return;
                                }

                                FileUtil.closeQuietly(reader[0]);
                                reader[0] = null;
                                String errMsg = "file " + trimmedLine + ".dll does not have an \"agentHeader()\" procedure\n";
                                MibLog.log.warn(errMsg);
                                return;
                            }
                        }
                        break;

                    case 1: // '\001'
                        // Slots past paramCount are left at zero.
                        for (int k = 0; k < paramValues.length; k++)
                        {
                            paramValues[k] = 0L;
                        }

                        // At most 30 space-separated numbers are taken; paramCount is how many
                        // were parsed.
                        paramCount = AddressUtils.parseTokens(' ', trimmedLine, paramVals_local, 30);

                        for (int k = 0; k < paramCount; k++)
                        {
                            paramValues[k] = paramVals_local[k];
                        }

                        // A line holding only "0" means no parameters: it parses to one zero value
                        // and paramCount becomes 0.
                        if (paramCount == 1 && paramValues[0] == 0L)
                        {
                            paramCount = 0;
                        }

                        break;

                    default:
                        // Lines starting '}' are ignored; a '-' line starts a menu entry named by
                        // the rest of the line that points at the next object index to be added.
                        if (trimmedLine.charAt(0) != '}')
                        {
                            if (trimmedLine.charAt(0) == '-')
                            {
                                currentEntryRef = addEntry(trimmedLine.substring(1), objectCount, 0);
                            }
                            else if (trimmedLine.charAt(0) == '>')
                            {
                                // A '>' line closes a submenu, and only once a real entry exists.
                                // For "> name 3", entry 3's entryCount is set to the index the
                                // following ".." entry will take, then that ".." entry is added
                                // with 3 as its subMenuRef, so the parent records where its back
                                // link sits.
                                if (entryCount >= 2)
                                {
                                    tokens.setSize(0);

                                    if (Formatter.scanf(trimmedLine, "> %s %d", tokens) != 0)
                                    {
                                        Object nameToken = tokens.elementAt(0);
                                        int parentIndex = ((Integer)tokens.elementAt(1)).intValue();
                                        currentEntryRef = getEntry(parentIndex);

                                        if (currentEntryRef != null)
                                        {
                                            currentEntryRef.entryCount = entryCount;
                                        }

                                        addEntry("..", objectCount, parentIndex);
                                    }
                                }
                            }
                            else if (trimmedLine.charAt(0) == '*')
                            {
                                tokens.setSize(0);

                                if (Formatter.scanf(trimmedLine, "*%s ", tokens) != 0)
                                {
                                    String entryName = (String)tokens.elementAt(0);

                                    // Before any object is stored, a '*' line renames the current
                                    // entry instead of adding one, e.g. the "FreeObjects..."
                                    // entry.
                                    if (objects.size() == 1 && currentEntryRef != null)
                                    {
                                        currentEntryRef.name = entryName;
                                    }
                                    else
                                    {
                                        addEntry(entryName, objectCount, 0);
                                    }
                                }
                            }
                            else
                            {
                                // the object constructor clears the flag to reject the line
                                MainMvConf.spareP = true;
                                MibObject newObject = new MibObject(trimmedLine, paramCount, lineNum, this);

                                // Only lines the MibObject constructor accepted are stored; a
                                // rejected line uses no object index.
                                if (MainMvConf.spareP)
                                {
                                    objects.add(newObject);
                                    objectCount++;
                                }
                            }
                        }
                        break;
                }

                // Counts every non-skipped line, including '#' and '}' lines, so states 0 and 1
                // each occur exactly once.
                sectionState++;
            }
        }
        catch (IOException e)
        {
        }

        // Closes the reader when the loop ends or an IOException stops it; the flag is then set
        // true whatever happened while reading.
        if (reader[0] != null)
        {
            FileUtil.closeQuietly(reader[0]);
            reader[0] = null;
        }

        MainMvConf.spareP = true;
    }

    /**
     * Fills outValues with the file-wide parameters followed by the object's index values and
     * stores their total in outParams[0]. Example: paramValues {1,3} and an object of length 1
     * holding 7 give outParams[0]=3 and outValues {1,3,7}, so outValues needs paramCount+length
     * slots. Types 5 and 7 are reported as 4. An undefined object gives 0 and is logged only when
     * searchParent is true.
     */
    final int readValueFull(int objectIndex, int outParams[], long outValues[], int outTypes[], boolean searchParent)
    {
        MibObject obj = getObject(objectIndex);

        if (obj == null)
        {
            if (searchParent)
            {
                MibRegistry.logMessage("iobj# " + objectIndex + " is not defined");
            }

            return 0;
        }

        char idxLen = obj.length;
        outParams[0] = paramCount + idxLen;

        for (int k = 0; k < paramCount; k++)
        {
            outValues[k] = paramValues[k];
        }

        for (int k = 0; k < idxLen; k++)
        {
            // Each index value is narrowed to int before being stored in the long array.
            outValues[paramCount + k] = (int)obj.values[k];
        }

        char valType = obj.type;

        if (valType == '\005' || valType == '\007')
        {
            valType = '\004';
        }

        // outTypes is optional; when given, its first slot receives the object's wildcard count.
        if (outTypes != null)
        {
            outTypes[0] = obj.wildcardCount;
        }

        return valType;
    }

    /**
     * Appends an entry; its index is the entryCount value before the call.
     */
    private MibEntry addEntry(String entryName, int objectRef, int subMenuRef)
    {
        MibEntry entry = new MibEntry(entryName, objectRef, subMenuRef);
        entries.add(entry);
        entryCount++;
        return entry;
    }

    /**
     * Returns the entry at a 1-based index, or null for 0 and for indexes at or past entryCount.
     */
    public final MibEntry getEntry(int index)
    {
        if (index == 0 || index >= entryCount)
        {
            return null;
        }

        MibEntry entry = (MibEntry)entries.elementAt(index);
        return entry != null ? entry : null;
    }

    /**
     * Writes one line per defined object to the "sim" form of path: name, simulation type name and
     * parameters. Scopes are loaded first so values from "sio" files are included. Each object's
     * session string is used, or a default built from its type when it has none. The first
     * character is a digit indexing MainMvConf.simTypeNames, and the text from index 2 on is the
     * parameters; e.g. "4 10 20" writes the name, simTypeNames[4] and "10 20". IOException is
     * swallowed and the writer is closed.
     */
    public final void save()
    {
        if (!tablesLoaded)
        {
            loadScopes(true);
        }

        Writer writer = null;

        try
        {
            writer = FileUtil.openWriter(path, "sim", "w", true);

            if (writer != null)
            {
                Formatter.fprintf(writer, "#version 1\n#include \"%s.mib\"\n\n", path);

                // The loop starts at 0, but getObject returns null there, so objects from index 1
                // on are written.
                for (int i = 0; i < objectCount; i++)
                {
                    MibObject obj = getObject(i);

                    if (obj == null)
                    {
                        continue;
                    }

                    String val = null;

                    if (obj.sessionValues == null || (val = obj.sessionValues.getValue()) == null)
                    {
                        val = SimulationCommands.buildSimParams(obj.type, obj.valueCount, obj.suffix);
                    }

                    int typeIndex = val.charAt(0) - 48;
                    String simTypeName = (String)MainMvConf.simTypeNames.elementAt(typeIndex);
                    Formatter.fprintf(writer, "%s %s %s\n", obj.name, simTypeName, val.substring(2));
                }
            }
        }
        catch (IOException ioexception) { }

        if (writer != null)
        {
            FileUtil.closeQuietly(writer);
        }
    }

    /**
     * Returns the object at a 1-based index, or null when the index is 0 or below, at or past
     * objectCount, or past the stored list.
     */
    public final MibObject getObject(int index)
    {
        if (index <= 0 || index >= objectCount || index >= objects.size())
        {
            return null;
        }

        MibObject obj = (MibObject)objects.elementAt(index);
        return obj != null ? obj : null;
    }

    /**
     * Reads "sio" files for this MIB from the current scope up through its parents.
     * context.settings is set to each scope while its file is read, so session values and tables
     * bind to that scope, and the original scope is restored at the end. With noLoad false,
     * reaching a scope already in visitedScopes stops the walk. The only return gives true.
     */
    public final boolean loadScopes(boolean noLoad)
    {
        String logName = name;
        int direct = 0;
        DeviceDesc previousScope = MainMvConf.context.settings;
        DeviceDesc activeScope = previousScope;

        // Each pass of the labeled block handles one scope; break scopes leaves it to finish the
        // walk, and continue moves on to the next scope.
        while (true)
        {
            scopes:
            {
                // direct is 1 only on the retry pass, which skips the end-of-chain test and the
                // scope bookkeeping for one load.
                if (activeScope == null && direct == 0)
                {
                    break scopes;
                }

                if (direct == 0)
                {
                    if (!noLoad)
                    {
                        boolean alreadyVisited = false;

                        if (visitedScopes != null)
                        {
                            for (int k = 0; k < visitedScopes.size(); k++)
                            {
                                DeviceDesc visitedScope;

                                if ((visitedScope = (DeviceDesc)visitedScopes.elementAt(k)) != activeScope)
                                {
                                    continue;
                                }

                                alreadyVisited = true;
                                break;
                            }
                        }
                        else
                        {
                            visitedScopes = new Vector(3, 1);
                        }

                        if (alreadyVisited)
                        {
                            break scopes;
                        }
                    }

                    if (!noLoad)
                    {
                        visitedScopes.add(activeScope);
                    }

                    MainMvConf.context.settings = activeScope;
                    // activeScope advances to the parent before loading, so the fallback path
                    // below is built from the parent scope's config path.
                    activeScope = activeScope.parent;

                    // Before tables are loaded, an '@' path is read directly once and the walk
                    // ends after that pass.
                    if (!tablesLoaded && path.charAt(0) == '@')
                    {
                        logName = path;
                        activeScope = null;
                    }
                }

                direct = 0;
                boolean success;
                // When the name fails to load and holds no '@' (64), it is retried under the
                // parent scope's config path, as "@" + parent path + "\\" + name.
                if (!(success = loadSimFile(logName)) && activeScope != null && logName.indexOf(64) == -1)
                {
                    String logPath = "@" + activeScope.config.path + '\\' + logName;
                    loadSimFile(logPath);
                }

                continue;
            }

            // Marks the walk done and puts back the scope that was current on entry.
            tablesLoaded = true;
            MainMvConf.context.settings = previousScope;

            // After a plain-name walk the method returns. After reading an '@' path, it walks
            // again for the base name: first one direct load under the restored scope, then the
            // parents of the original scope.
            if (logName.charAt(0) != '@')
            {
                return true;
            }

            // retry with the plain file name, starting at the parent scope
            logName = name;
            activeScope = previousScope.parent;
            direct = 1;
        }
    }

    /**
     * Load simulation data from a .sio file.
     * @param filename
     */
    private boolean loadSimFile(String filename)
    {
        boolean inTable = false;
        ContextList contextList = null;
        Object tableEntry = null;
        // Returns false only when the file cannot be opened.
        BufferedReader reader = FileUtil.openReader(filename, "sio", "r", false);

        if (reader == null)
        {
            return false;
        }

        String resolvedPath = FileUtil.resolvePath(filename, "sio");
        version = 0;
        BufferedReader readers[] = new BufferedReader[1];
        readers[0] = reader;
        int lineNum = 0;
        String line;

        while ((line = FileUtil.readContinuedLine(readers, resolvedPath)) != null)
        {
            String content = line;

            if (content.equals(""))
            {
                continue;
            }

            if (content.charAt(0) == '#')
            {
                // Only the single character after "#:" is read as the version, e.g. "#:3" gives 3;
                // other '#' lines are skipped.
                if (content.length() > 2 && content.charAt(1) == ':')
                {
                    version = (byte)AddressUtils.parseNumberDefault(content.substring(2, 3));
                }

                continue;
            }

            // TABLEBEGIN starts a ContextList bound to the scope in context.settings. Each
            // following line up to TABLEEND becomes one ObjectList row of up to 100
            // space-separated fields. simulate treats row 0 as a header of object numbers; later
            // rows start with index values and hold each value at its header column's position.
            if (content.startsWith("TABLEBEGIN"))
            {
                if (tables == null)
                {
                    tables = new Vector(4, 2);
                }

                contextList = new ContextList(MainMvConf.context.settings);
                tables.add(contextList);
                inTable = true;
                continue;
            }

            if (content.startsWith("TABLEEND"))
            {
                inTable = false;
                continue;
            }

            if (inTable)
            {
                tableEntry = new ObjectList();
                contextList.entries.add(tableEntry);
                String fields[] = AddressUtils.splitFields(' ', content, 100);

                for (int k = 0; k < fields.length; k++)
                {
                    String valueStr = fields[k];
                    ((ObjectList) (tableEntry)).entries.add(valueStr);
                }
            }
            else
            {
                int startPos[] = new int[1];
                int objId;
                MibObject obj;

                // Other lines begin with an object number. Lines whose number is 0 or names no
                // object are skipped, and the text after the blanks becomes that object's session
                // value for the current scope, e.g. "12 4 10 20" stores "4 10 20" on object 12.
                if ((objId = (int)AddressUtils.parseNumber(line, startPos)) == 0 ||
                        (obj = getObject(objId)) == null)
                {
                    continue;
                }

                int nextIdx = AddressUtils.skipBlanks(line, startPos[0]);

                if (nextIdx == -1)
                {
                    continue;
                }

                String simValue = line.substring(nextIdx);
                obj.setSessionValue(MainMvConf.context.settings, simValue, false);
            }
        }

        if (readers[0] != null)
        {
            FileUtil.closeQuietly(readers[0]);
            readers[0] = null;
        }

        return true;
    }

    /**
     * Both overloads return findObjectIndex's result: an object index, or 0.
     */
    public final int getObject(String windex, int maxlen) { return findObjectIndex(windex, maxlen); }

    public final int indexOf(String windex, int maxlen) { return findObjectIndex(windex, maxlen); }

    /**
     * Matches the first word of windex, ignoring case, against object names and returns the lowest
     * matching index, or 0 when windex is blank or nothing matches; e.g. "  sysDescr 0" is matched
     * as "sysDescr".
     */
    public final int findObjectIndex(String windex, int maxlen)
    {
        int l;

        if ((l = AddressUtils.skipBlanks(windex, 0)) == -1)
        {
            return 0;
        }

        windex = windex.substring(l);

        if ((l = AddressUtils.indexOfAnyChar(windex, " \t")) != -1)
        {
            windex = windex.substring(0, l);
        }

        l = 0;

        for (int i = 1; i < objectCount; i++)
        {
            // l runs only from 1 to objectCount-1 in this loop, so the reset never triggers and
            // the scan goes in index order.
            if (l >= objectCount)
            {
                l = 0;
            }

            l++;
            MibObject obj = getObject(l);

            if (obj != null && windex.equalsIgnoreCase(obj.name))
            {
                return l;
            }
        }

        return 0;
    }

    /**
     * Serves one simulated access to object var.col, from a table row of the nearest scope first
     * and otherwise from the object's simulation string, whose first token selects a sim code.
     * accType 1 reads, 2 moves to the next instance and reads it, and 4 stores var's value,
     * matching the GET and SET labels in the error messages. Returns 1 when served, 0 when no
     * value applies, and -1 on errors and when a table holds no later row for accType 2.
     */
    public final int simulate(int accType, Variable var, Command cmd, String origin)
    {
        int simIndex = -1;
        String arg1 = null;
        String arg2 = null;
        String obsArg;
        String simStr;
        long val = 0L;
        int vals[] = new int[2];
        // Holds the minimum token count for sim codes 1 to 5, indexed by simCode-1. A sim code of
        // 0 or above 5 skips it and is reported as an undefined sim type further down.
        int minlengths[] = {
                3, 3, 3, 2, 3
            };
        int pos[] = new int[1];

        // A variable with a nonzero status is left untouched unless accType is 4.
        if (accType != 4 && var.status != 0)
        {
            return 1;
        }

        if (accType == 1)
        {
            // accType 1 clears the variable before any lookup.
            var.setLong(0L);
        }

        MibObject obj = getObject(var.col);

        if (obj == null)
        {
            return reportSimError("" + var.col, "is undefined", origin);
        }

        obsArg = obj.name;

        if (MainMvConf.context.settings != null && accType == 4)
        {
            setCount++;
        }

        String inld = new String("");
        StringBuffer outld = new StringBuffer(inld);
        String activeScopeObsName = "" + var.col;
        int scopeObsCount = 0;
        ContextList tableList = null;
        ObjectList columnLists = null;
        DeviceDesc scope = null;
        DeviceDesc scopeList = null;

        if (tables != null)
        {
            scopeObsCount = tables.size();
        }

        // The scope search starts at the listener's model when a listener exists, else at the
        // current scope; a current scope named "NMS" takes precedence over the listener's model.
        if (MainMvConf.context.listener != null)
        {
            scopeList = MainMvConf.context.listener.model;
        }
        else if (MainMvConf.context.settings != null)
        {
            scopeList = MainMvConf.context.settings;
        }

        if (MainMvConf.context.settings != null && scopeList != MainMvConf.context.settings && MainMvConf.context.settings.name.equalsIgnoreCase("NMS"))
        {
            scopeList = MainMvConf.context.settings;
        }

        // Scopes are searched from the start scope through its parents, and the first table whose
        // header lists var.col decides the result, even when no row matches.
        for (scope = scopeList; scope != null; scope = scope.parent)
        {
            for (int scopeIdx = 0; scopeIdx < scopeObsCount; scopeIdx++)
            {
                tableList = (ContextList)tables.elementAt(scopeIdx);

                if (tableList.session != scope)
                {
                    continue;
                }

                columnLists = (ObjectList)tableList.entries.elementAt(0);

                for (int iCol = 0; iCol < columnLists.entries.size(); iCol++)
                {
                    String logVal;

                    if (!(logVal = (String)columnLists.entries.elementAt(iCol)).equals(activeScopeObsName))
                    {
                        continue;
                    }

                    String activeRowVals = "";
                    int col = iCol;

                    // rows are matched on their zero-padded index columns
                    for (int i = 0; i < var.length; i++)
                    {
                        try
                        {
                            // Each index is printed as a 10-digit zero-padded number so a string
                            // compare orders keys like the numbers; e.g. indexes {3,12} give
                            // "0000000003" + "0000000012".
                            activeRowVals = activeRowVals + Formatter.sprintf("%010ld", var.values[i]);
                        }
                        catch (IOException ioexception) { }
                    }

                    for (int iRow = 1; iRow < tableList.entries.size(); iRow++)
                    {
                        ObjectList rowLists = (ObjectList)tableList.entries.elementAt(iRow);
                        String rowVals = "";

                        for (int i = 0; i < var.length; i++)
                        {
                            if (i < rowLists.entries.size())
                            {
                                String sValue = (String)rowLists.entries.elementAt(i);

                                try
                                {
                                    // Row keys use the row's first var.length fields, formatted
                                    // the same way; a row with fewer fields gets a shorter key.
                                    rowVals = rowVals + Formatter.sprintf("%010ld", AddressUtils.parseNumberDefault(sValue));
                                }
                                catch (IOException ioexception) { }
                            }
                        }

                        int cmp = rowVals.compareTo(activeRowVals);

                        // accType 2 takes the first row whose key sorts after the request, e.g.
                        // row {3,15} after request {3,12}; other access types need an equal key.
                        // Rows are checked in file order.
                        if (accType == 2 && cmp > 0 || accType != 2 && cmp == 0)
                        {
                            if (accType == 2)
                            {
                                // On accType 2, the row's index fields are copied into var, moving
                                // the request to that row before its value is read below.
                                for (int i = 0; i < var.length; i++)
                                {
                                    String sValue = (String)rowLists.entries.elementAt(i);
                                    var.values[i] = (int)AddressUtils.parseNumberDefault(sValue);
                                }
                            }
                            else if (accType == 4)
                            {
                                // The new value is formatted by the object's type and written into
                                // the row's column, replacing the table text in memory.
                                var.data.formatValue(outld, obj.type);

                                if (col >= rowLists.entries.size())
                                {
                                    String errMsg = "SET Table simulation of [" + name + "." + obsArg + "\n" + inld + "\n";

                                    if (cmd != null)
                                    {
                                        cmd.reportError(null, errMsg);
                                    }
                                    else
                                    {
                                        MibRegistry.logMessage(errMsg);
                                    }

                                    return -1;
                                }

                                String sValue = outld.toString();
                                rowLists.entries.setElementAt(sValue, col);
                            }

                            if (accType == 1 || accType == 2)
                            {
                                if (col >= rowLists.entries.size())
                                {
                                    String errMsg = "GET Table simulation of [" + name + "." + obsArg + "] " + inld + "\ncol=" + col + "\n";

                                    if (cmd != null)
                                    {
                                        cmd.reportError(null, errMsg);
                                    }
                                    else
                                    {
                                        MibRegistry.logMessage(errMsg);
                                    }

                                    return -1;
                                }

                                String sValue = (String)rowLists.entries.elementAt(col);
                                var.data.parse(sValue, obj.type);
                            }

                            return 1;
                        }
                    }

                    // A matching column with no suitable row ends the search: accType 2 gets -1
                    // and the others get 0.
                    if (accType == 2)
                    {
                        return -1;
                    }

                    return 0;
                }
            }
        }

        // With no session string yet, a default is built from the object's type, flagged when any
        // index value is -1, stored for the current scope and read back.
        if (obj.sessionValues == null || (simStr = obj.sessionValues.getValue()) == null)
        {
            char obsType = obj.type;
            var.data.setType((short)obsType);
            int hasWildcard = 0;

            for (int i = 0; i < obj.valueCount; i++)
            {
                if (obj.values[i] == -1L)
                {
                    hasWildcard = 1;
                    break;
                }
            }

            simStr = SimulationCommands.buildSimParams(obsType, hasWildcard, obj.suffix);

            if (simStr == null)
            {
                return -1;
            }

            obj.setSessionValue(MainMvConf.context.settings, simStr, true);
            simStr = obj.sessionValues.getValue();

            if (simStr == null)
            {
                return -1;
            }
        }

        // simStr is split into at most 10 space-separated tokens with their start positions; token
        // 0 is the numeric sim code.
        String simArgs[] = new String[10];
        int simPos[] = new int[10];
        int argc = SimulationCommands.tokenizeSpaces(simStr, simArgs, 10, simPos);
        int simCode = (int)AddressUtils.parseNumberDefault(simArgs[0]);

        // Codes 1 to 5 need the token counts in minlengths; e.g. "4 10" has 2 tokens where code 4
        // needs 3, so it is rejected.
        if (simCode > 0 && simCode <= minlengths.length && argc < minlengths[simCode - 1])
        {
            return reportSimError(obsArg, "not enough sim parameters", origin);
        }

        int varIndex1 = 0;
        boolean hasVar = false;
        int varSign = 0;
        int off = 0;

        if (simCode == 0)
        {
            return reportUndefinedSim(cmd, obsArg, origin);
        }

        // Every code but 2 reads the last index value; for accType 2 that index is raised by one
        // first, e.g. {4} becomes {5} and val is 5.
        if (simCode != 2)
        {
            varIndex1 = var.length - 1;

            if (varIndex1 >= 0)
            {
                val = var.values[varIndex1];

                if (accType == 2)
                {
                    val++;
                    var.values[varIndex1] = (int)val;
                }
            }
        }

        // Code 1 holds its value in the third token and records where it starts, which the store
        // path uses to rewrite it; a second token not starting with '-' goes into arg2 and sets
        // hasVar.
        if (simCode == 1)
        {
            arg1 = simArgs[2];
            simIndex = simPos[2];

            if (simArgs[1].charAt(0) != '-')
            {
                arg2 = simArgs[1];
                hasVar = true;
            }
        }

        // hasVar is set only by code 1, so code 2 always runs this block. The second token picks
        // the index: '-' means the last one, a leading number names the position, and an optional
        // ",n" gives the base subtracted from the index value (1 by default).
        if (simCode == 2)
        {
            if (!hasVar)
            {
                if (var.length == 0)
                {
                    return reportSimError(obsArg, "none indexed object with INDEX sim type", origin);
                }

                int argAddr = 1;

                if (simArgs[1].charAt(0) == '-')
                {
                    varIndex1 = var.length - 1;
                    arg2 = simArgs[1].substring(1);
                }
                else
                {
                    varIndex1 = (int)AddressUtils.parseNumber(simArgs[1], pos);
                    arg2 = simArgs[1].substring(pos[0]);
                }

                if (arg2.charAt(0) == ',')
                {
                    argAddr = (int)AddressUtils.parseNumberAt(arg2, pos, 1);
                    arg2 = arg2.substring(pos[0]);
                }

                int current = var.values[varIndex1];

                if (accType == 2)
                {
                    current++;
                    var.values[varIndex1] = current;
                }

                int expVal;

                // The index value minus the base selects a field of the comma list in the third
                // token; e.g. index 3 with base 1 selects field 2 as getCsvField counts them. An
                // index below the base gives 0.
                if ((expVal = current - argAddr) < 0)
                {
                    return 0;
                }

                // A missing or empty field is an error; a field starting with ',' means there is
                // nothing to serve, so 0 is returned.
                if ((arg1 = SimulationCommands.getCsvField(expVal, simArgs[2], accType)) == null || arg1.equals(""))
                {
                    return -1;
                }

                if (arg1.charAt(0) == ',')
                {
                    return 0;
                }
            }

            // A remaining ",offset,letter" suffix sets the offset used when formatting and parsing
            // the value, and the letter d, u or x sets varSign to 2, 3 or 4; e.g. ",5,x" gives off
            // 5 and varSign 4.
            if (arg2.charAt(0) == ',')
            {
                if (!hasVar)
                {
                    arg2 = arg2.substring(1);
                }

                off = (int)AddressUtils.parseNumber(arg2, pos);
                char separator = arg2.charAt(pos[0]);
                String fmt = arg2.substring(pos[0] + 1);

                if (separator == ',')
                {
                    switch (fmt.charAt(0))
                    {
                        case 100: // 'd'
                            varSign = 2;
                            break;

                        case 117: // 'u'
                            varSign = 3;
                            break;

                        case 120: // 'x'
                            varSign = 4;
                            break;
                    }
                }
            }
        }
        else if (accType == 2 && var.length > 0)
        {
            varIndex1 = var.length - 1;
            val = var.values[varIndex1];
        }

        // accType 4 accepts only codes 1 and 2: var is formatted by the object type, and when it
        // differs from the stored text the new string is sent to MibRegistry for var.row and
        // var.col.
        if (accType == 4)
        {
            switch (simCode)
            {
                case 1: // '\001'
                case 2: // '\002'
                    if (var.data.formatValue(outld, obj.type, varSign, off) == 0)
                    {
                        String errMsg = "invalid mib-object type (" + obj.type + ")";
                        return reportSimError(obsArg, errMsg, origin);
                    }

                    boolean changed = false;
                    String newSimStr = "";

                    // For code 1, the new string keeps simStr up to where the value starts and
                    // then puts the new value there, dropping any text after the old value.
                    if (simCode == 1)
                    {
                        if (!outld.toString().equals(arg1))
                        {
                            changed = true;
                            newSimStr = simStr.substring(0, simIndex) + outld.toString();
                        }
                    }
                    else
                    {
                        StringBuffer tmpSim = new StringBuffer("");
                        changed = SimulationCommands.replaceCsvField(simStr, outld, arg1, tmpSim);
                        newSimStr = tmpSim.toString();
                    }

                    if (changed)
                    {
                        MibRegistry.getInstance().setObjectValue(var.row, var.col, newSimStr);
                    }

                    break;

                default:
                    return reportUndefinedSim(cmd, obsArg, origin);
            }

            return 1;
        }

        switch (simCode)
        {
            case 1: // '\001'
            case 2: // '\002'
                // On the read path, code 2 keeps its field up to the first comma; code 1 strips
                // the surrounding double quotes, or only the leading one when no closing quote
                // follows.
                if (simCode == 2)
                {
                    int i;

                    if ((i = arg1.indexOf(',')) != -1)
                    {
                        arg1.substring(i);
                        arg1 = arg1.substring(0, i);
                    }
                }
                else if (arg1.charAt(0) == '"')
                {
                    int i;

                    if ((i = arg1.indexOf('"', 1)) != -1)
                    {
                        arg1 = arg1.substring(1, i);
                    }
                    else
                    {
                        arg1 = arg1.substring(1);
                    }
                }

                // This exact value is replaced by the running application's name, version and
                // build date.
                if (arg1.equals("NMS SNMP Agent"))
                {
                    arg1 = MainMvConf.appName + "J SNMP Agent " + MainMvConf.versionName + " " + MainMvConf.buildDate;
                }

                // parseValue fills var from the text according to the object type; on failure,
                // pos[0] indexes SnmpUtil.typeNames for the message.
                if (!var.data.parseValue(arg1, obj.type, varSign, off, pos))
                {
                    int posType;
                    return reportSimError(obsArg, "invalid word : " + arg1 + "\nmib-object type is " + SnmpUtil.typeNames[posType = pos[0]] + " (" + obj.type + "d)", origin);
                }

                return 1;

            // Code 3 draws randomBelow(100) and uses it to pick a field from the comma list in the
            // second token, parsed as a number.
            case 3: // '\003'
                val = AddressUtils.parseNumberDefault(SimulationCommands.getCsvField((int)MainMvConf.randomBelow(100), simArgs[1], 1));
                break;

            // Code 4 adds randomBelow(high-low+1) to the low bound; e.g. "4 10 20" gives 10 plus
            // randomBelow(11).
            case 4: // '\004'
                for (int i = 0; i < 2; i++)
                {
                    vals[i] = (int)AddressUtils.parseNumberDefault(simArgs[i + 1]);
                }

                val = vals[0] + MainMvConf.randomBelow(vals[1] - vals[0] + 1);
                break;

            // Code 5 gives base + cycle * step, plus randomBelow(jitter+1) when jitter is nonzero;
            // step is 1 when absent. Each token is cut at a space and, for indexed objects,
            // replaced by the field chosen by the last index value. For example, "5 100 10 0" at
            // cycle 3 gives 130.
            case 5: // '\005'
                long val1 = 0L;
                long val2 = 1L;
                long val3 = 0L;

                for (int i = 1; i < 4; i++)
                {
                    if (argc <= i)
                    {
                        continue;
                    }

                    String v = simArgs[i];
                    int sp;

                    if ((sp = v.indexOf(' ')) != -1)
                    {
                        v = v.substring(0, sp);
                    }

                    if (varIndex1 >= 0)
                    {
                        v = SimulationCommands.getCsvField(var.values[varIndex1], v, 1);
                    }

                    long parsed = AddressUtils.parseNumberDefault(v);

                    if (i == 1)
                    {
                        val1 = parsed;
                    }
                    else if (i == 2)
                    {
                        val2 = parsed;
                    }
                    else
                    {
                        val3 = parsed;
                    }
                }

                val = val1 + MainMvConf.context.cycle * val2;

                if (val3 != 0L)
                {
                    val += MainMvConf.randomBelow((int)val3 + 1);
                }

                break;

            default:
                return reportUndefinedSim(cmd, obsArg, origin);
        }

        // Numbers are stored with the object's own type when it is J, F or K, and with type 2
        // otherwise.
        if (obj.type != 'J' && obj.type != 'F' && obj.type != 'K')
        {
            var.data.setLong(val, (short)2);
        }
        else
        {
            var.data.setLong(val, (short)obj.type);
        }

        return 1;
    }

    /**
     * Reports the fixed "undefined sim type" text through reportSimError and returns -1.
     */
    private int reportUndefinedSim(Command command, String obsName, String origin)
    {
        String errMsg = "undefined sim type";
        return reportSimError(obsName, errMsg, origin);
    }

    /**
     * Posts the failure only when simulation tracing is on, naming the requester, this MIB and the
     * object; it returns -1 in every case, which simulate passes back as its error result.
     */
    private int reportSimError(String obsName, String errMsg, String logFileName)
    {
        if (MainMvConf.traceSimulation)
        {
            String msg = "requester=[" + logFileName + "] simulation of [" + name + "." + obsName + "]\n" + errMsg + "\n";
            ServiceRouter.postMessage(msg, 2);
        }

        return -1;
    }
}
