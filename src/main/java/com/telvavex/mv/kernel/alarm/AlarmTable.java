/*
 * Loads, saves and fires the alarm rules of one device, or of the generic set. The constructor
 * parses a rule file of MIB references, '@' item definitions and rule lines, then overlays
 * per-rule settings from a "trp" data file that save() writes back in the same field layout. Rules
 * sit in the table at their own alarm number, and every walk over them jumps gaps through each
 * rule's flag link; findAlarm also falls back to the parent device's shared table. processAlarm,
 * reached directly or through AsyncAlarmCreator, picks the matching rule, builds its message, runs
 * the configured notification scripts, actions and sounds, and checks suppression. It then hands
 * the result to the server, trap, syslog and alarm-manager outputs; sendTrap and its static
 * MIB-column cache are shared by all tables.
 */
package com.telvavex.mv.kernel.alarm;

import com.text.format.Formatter;
import com.telvavex.mv.kernel.Alarm;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.InterfaceStats;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.MibItem;
import com.telvavex.mv.kernel.RequestProcessor;
import com.telvavex.mv.kernel.RequestSender;
import com.telvavex.mv.kernel.SimulationCommands;
import com.telvavex.mv.kernel.TypedValue;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.mib.MibFile;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.kernel.snmp.SnmpTrapReceiver;
import com.telvavex.mv.kernel.snmp.TrapSender;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServerManager;
import com.telvavex.mv.gui.WavePlayer;
import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The vector itself is the rule store: element i holds the AlarmRule whose index is i, or null,
 * and element 0 is left empty. When a rule is added more than one past maxIndex, the previous last
 * rule's flag is set to the new index. Loops then do "i = flag - 1" so the increment lands on the
 * next defined rule; e.g. with rules 3, 4 and 20 added in that order, rule 4 gets flag 20 and
 * indices 5 to 19 are skipped.
 */
public class AlarmTable extends Vector implements RequestSender {

    static final Logger logger = Logger.getLogger(AlarmTable.class.getName());

    /**
     * Table number handed to each rule; if the constructor receives 0, the first MIB registered by
     * a '#' line replaces it.
     */
    private int tableId;
    /**
     * Base name of the rule and trp files; sendTrap also reports it as the alarm file name.
     */
    public String fileName;
    /**
     * MibItem definitions from '@' lines, stored at their item number and looked up by the '@<n>'
     * references in alarm texts.
     */
    private Vector alarmItems = null;
    /**
     * Set by activateAlarm and addConfTrap; save() writes nothing unless it is true.
     */
    boolean dirty;
    DeviceDesc agent;
    /**
     * Lowest and highest defined rule index; getAlarm returns null outside this range, and every
     * walk over this table's own rules starts and stops at these bounds.
     */
    private int minIndex;
    int maxIndex;
    /**
     * Lazily filled caches for sendTrap: the registry number of the NMS MIB, the MIB itself and
     * the column numbers of its alarm-entry objects, of which the first nine are used. A zero in
     * mibColumns[0] makes the next call resolve them again.
     */
    private static int mibTableIndex = 0;
    private static MibFile mibTable = null;
    private static int mibColumns[] = {0, 0, 0, 0, 0, 0,
	0, 0, 0, 0};

    public AlarmTable(DeviceDesc agent, int index, String filename) {
	// Initial capacity 12, growing by 10; setSize below extends the vector to each rule's index.
	super(12, 10);
	add(null);	// to skip index 0

	AlarmRule oa = null;
	int lineNo = 0;
	// Registry numbers of the MIBs named by '#' lines, in file order, so that an '@' item's table
	// position can be translated into a registry number.
	int tableNumbers[] = new int[50];
	int iTbl = 0;

	// Starts above any index so the first rule read lowers it; if no rule is read it stays above
	// maxIndex and the table is emptied further down.
	minIndex = 32767;

	this.agent = agent;
	if (agent != null) {
	    fileName = agent.name;
	    if (filename != null) {
		// if a file name has been passed in, use that...
		fileName = filename;
	    }
	} else {
	    fileName = "generic";
	}

	alarmItems = new Vector(20, 10);

	this.dirty = false;
	tableId = index;
	// Cleared first so a caller sees false when the rule file cannot be opened; the early return
	// then leaves the table with only its empty slot 0.
	MainMvConf.parseOk = false;
	String alrfilename = fileName;
	// Generic tables read the "@generic" rule file but keep "generic" as fileName for the trp file
	// and messages.
	if (agent == null) {
	    alrfilename = "@generic";
	}
	BufferedReader br = FileUtil.openReader(alrfilename, "alo", "r", false);
	if (br == null) {
	    return;
	}
	MainMvConf.parseOk = true;
	// The reader is passed to readContinuedLine as a one-element array; closing afterwards uses
	// whatever brList[0] holds once reading ends.
	BufferedReader brList[] = new BufferedReader[1];
	brList[0] = br;
	String fileLocation;
	fileLocation = FileUtil.resolvePath(alrfilename, "alo");
	String source;
	while ((source = FileUtil.readContinuedLine(brList, fileLocation)) != null) {
	    lineNo++;
	    if (source.equals("")) {
		/* skip blank line */
		continue;
	    }
	    if (source.charAt(0) == '#') {
		// Text after '#' names a MIB to register; a nonzero result is its registry number.
		int tableNumber = MibRegistry.getInstance().addMib(source.substring(1), true);
		if (tableNumber != 0) {
		    if (this.tableId == 0) {
			this.tableId = tableNumber;
		    }
		    MibRegistry.getInstance().getMib(tableNumber);
		    tableNumbers[iTbl++] = tableNumber;
		}
		continue;
	    }
	    if (source.charAt(0) == '@') {
		// Reset before each parse and tested right after the MibItem constructor to decide whether
		// the item is kept.
		MainMvConf.parseOk = true;
		MibItem mibItem = new MibItem(source, fileName, "alr", lineNo, null);
		if (MainMvConf.parseOk) {
		    // A second definition of an item number is reported and dropped, so the first one
		    // wins.
		    if (getAlarmItem(mibItem.itemNumber) != null) {
			logger.warn("file " + fileName + ".alr : item# " + mibItem.itemNumber + " in line " + lineNo + " is already defined");
		    } else {
			if (mibItem.itemNumber >= alarmItems.size()) {
			    alarmItems.setSize(mibItem.itemNumber + 1);
			}
			alarmItems.setElementAt(mibItem, mibItem.itemNumber);
			// An item's tableIndex below the count of '#' lines is a position in file order and is
			// replaced by that MIB's registry number; e.g. tableIndex 1 after two '#' lines
			// becomes tableNumbers[1].
			if (mibItem.tableIndex < iTbl) {
			    mibItem.tableIndex = tableNumbers[mibItem.tableIndex];
			}
			if (mibItem.mibObject != null) {
			    NumRange tempRanges[] = new NumRange[20];
			    int ii;
			    for (ii = 0; ii < 20; ii++) {
				tempRanges[ii] = new NumRange();
			    }
			    // The object list is parsed into at most 20 prepared ranges. The returned count
			    // sets the size of the item's range array, and any slot past 20 gets an empty
			    // range.
			    int numRanges = MainMvConf.context.owner.parseVarList(mibItem.mibObject, tempRanges, 20);
			    NumRange[] alarmItemRanges = new NumRange[numRanges];
			    for (ii = 0; ii < numRanges; ii++) {
				if (ii < 20) {
				    alarmItemRanges[ii] = tempRanges[ii];
				} else {
				    alarmItemRanges[ii] = new NumRange();
				}
			    }
			    mibItem.items = alarmItemRanges;
			    mibItem.rangeEnd = numRanges;
			}
		    }
		}
		continue;
	    }
	    // Any other non-blank line is a rule definition; parseOk is tested after construction in
	    // the same way as for items.
	    MainMvConf.parseOk = true;
	    oa = new AlarmRule(source, lineNo, fileName, this.tableId, null);
	    if (MainMvConf.parseOk) {
		// Duplicate rule numbers are reported and the first definition is kept.
		if (getAlarm(oa.index) != null) {
		    logger.warn("file " + fileName + ".alr : alarm# " + oa.index + " in line " + lineNo + " is already defined");
		} else {
		    if (oa.index >= this.size()) {
			this.setSize(oa.index + 1);
		    }
		    this.setElementAt(oa, oa.index);
		    oa.owner = this;
		    if (oa.index < minIndex) {
			minIndex = oa.index;
		    }
		    if (oa.index > maxIndex) {
			// link the previous last alarm to this one across the gap
			if (oa.index > maxIndex + 1) {
			    AlarmRule lastAlarm = getAlarm(maxIndex);
			    if (lastAlarm != null) {
				lastAlarm.flag = oa.index;
			    }
			}
			maxIndex = oa.index;
		    }
		}
	    }
	}
	if ((br = brList[0]) != null) {
	    FileUtil.closeReader(br);
	    brList[0] = null;
	}

	/* make sure the min and max indices are up to date */
	if (minIndex > maxIndex) {
	    // With no rules read, minIndex 32767 is above maxIndex 0. Setting 1 and 0 makes every
	    // min-to-max walk empty, and setSize(0) drops all slots, slot 0 included.
	    minIndex = 1;
	    maxIndex = 0;
	    this.setSize(0);
	}
	for (int i = minIndex; i <= maxIndex; i++) {
	    oa = getAlarm(i);
	    if (oa != null) {
		String s;
		// Each rule resolves its variable references only after all rules are loaded; a non-null
		// result is an error text that is logged while the rule stays in place.
		if ((s = oa.resolveVariables()) != null) {
		    logger.warn("error in file " + fileName + ".alr alarm# " + oa.index + "\n" + s);
		}
		// Jump across the gap to the linked rule; the loop increment adds the 1.
		if ((oa.flag != -1) && (getAlarm(oa.flag) != null)) {
		    i = oa.flag - 1;
		}
	    }
	}

	// Second pass: the trp file under "@data" holds the settings written by save(), one rule per
	// line in the same field order, each followed by its condition lines.
	BufferedReader br1 = FileUtil.openReader(fileName, "trp", false, "@data");
	if (br1 != null) {
	    brList[0] = br1;
	    fileLocation = FileUtil.locateFile(fileName, "trp", "@data");
	    Vector v = new Vector();
	    while ((source = FileUtil.readContinuedLine(brList, fileLocation)) != null) {
		// lineNo is not reset, so rules created here get numbers that continue after the rule
		// file's count.
		lineNo++;
		if (source.equals("")) {
		    /* skip blank line */
		    continue;
		}
		v.setSize(0);
		// The fields are index, active, threshold, limit, comment, description, priority, delay,
		// min, max and raw text. A scan failure is ignored; the fields read so far are used and
		// the defaults below fill the rest.
		try { Formatter.scan(source, "%d. %d %d %d %s %s %d %d %d %d %s", v); } catch (IOException e) { }
		int j = v.size();
		int alarmIndex = 0;
		if (j > 0) {
		    alarmIndex = ((Integer)v.elementAt(0)).intValue();
		}
		int alarmActive = 1;
		if (j > 1) {
		    alarmActive = ((Integer)v.elementAt(1)).intValue();
		}
		int alarmThreshold = 1;
		if (j > 2) {
		    alarmThreshold = ((Integer)v.elementAt(2)).intValue();
		}
		int alarmLimit = 0;
		if (j > 3) {
		    alarmLimit = ((Integer)v.elementAt(3)).intValue();
		}
		String alarmComment = "0.0.0.0";
		if (j > 4) {
		    alarmComment = (String)v.elementAt(4);
		}
		String alarmDescription = "NO";
		if (j > 5) {
		    alarmDescription = (String)v.elementAt(5);
		}
		int alarmPriority = 0;
		if (j > 6) {
		    alarmPriority = ((Integer)v.elementAt(6)).intValue();
		}
		// -2 marks delay, min and max as absent; min and max are applied only when a delay is
		// present.
		int delay = -2;
		if (j > 7) {
		    delay = ((Integer)v.elementAt(7)).intValue();
		}
		int minValue = -2;
		if (j > 8) {
		    minValue = ((Integer)v.elementAt(8)).intValue();
		}
		int maxValue = -2;
		if (j > 9) {
		    maxValue = ((Integer)v.elementAt(9)).intValue();
		}
		String rawText = "0.0.0.0";
		if (j > 10) {
		    rawText = (String)v.elementAt(10);
		}
		String dspName = null;
		String dspAction = null;
		String expText = null;
		int fixedValue = -1;
		// Optional segments are each bounded by an "x_sta=" start marker and an "=x_end" end
		// marker, with the value starting six characters after the start marker. A segment is used
		// only when both markers are present, and a numeric one that is not a number throws
		// NumberFormatException out of the constructor.
		int dStart = source.indexOf("d_sta=");
		int dEnd = source.indexOf("=d_end");
		int sStart = source.indexOf("s_sta=");
		int sEnd = source.indexOf("=s_end");
		int eStart = source.indexOf("e_sta=");
		int eEnd = source.indexOf("=e_end");
		int nStart = source.indexOf("n_sta=");
		int nEnd = source.indexOf("=n_end");
		if (dStart != -1 && dEnd != -1) {
		    dspName = source.substring(dStart + 6, dEnd);
		}
		if (sStart != -1 && sEnd != -1) {
		    dspAction = source.substring(sStart + 6, sEnd);
		}
		if (eStart != -1 && eEnd != -1) {
		    expText = source.substring(eStart + 6, eEnd);
		}
		if (nStart != -1 && nEnd != -1) {
		    fixedValue = Integer.parseInt(source.substring(nStart + 6, nEnd));
		}
		// The defaults span hours 0 to 24 and days 0 to 6; they reach the rule only when the
		// matching segment exists.
		int startHour = 0;
		int endHour = 24;
		int startDay = 0;
		int endDay = 6;
		int numConditions = 0;
		int h1Start = source.indexOf("h1sta=");
		int h1End = source.indexOf("=h1end");
		int h2Start = source.indexOf("h2sta=");
		int h2End = source.indexOf("=h2end");
		int w1Start = source.indexOf("w1sta=");
		int w1End = source.indexOf("=w1end");
		int w2Start = source.indexOf("w2sta=");
		int w2End = source.indexOf("=w2end");
		int cStart = source.indexOf("c_sta=");
		int cEnd = source.indexOf("=c_end");
		if (h1Start != -1 && h1End != -1) {
		    startHour = Integer.parseInt(source.substring(h1Start + 6, h1End));
		}
		if (h2Start != -1 && h2End != -1) {
		    endHour = Integer.parseInt(source.substring(h2Start + 6, h2End));
		}
		if (w1Start != -1 && w1End != -1) {
		    startDay = Integer.parseInt(source.substring(w1Start + 6, w1End));
		}
		if (w2Start != -1 && w2End != -1) {
		    endDay = Integer.parseInt(source.substring(w2Start + 6, w2End));
		}
		if (cStart != -1 && cEnd != -1) {
		    numConditions = Integer.parseInt(source.substring(cStart + 6, cEnd));
		}
		// A trp entry for an index that has no rule creates one from a rebuilt definition line
		// "index, name, fixed value, -1, threshold, Y|N, action", with the e_sta text passed as
		// its OID. For example, index 1005, name "LinkDown", value 3, threshold 2 and active 1
		// give "1005, LinkDown, 3, -1, 2, Y, <action>".
		oa = getAlarm(alarmIndex);
		if (oa == null) {
		    String s = null;
		    if (alarmActive == 1) {
			s = "Y";
		    } else {
			s = "N";
		    }
		    String alarmSource = alarmIndex + ", " + dspName + ", " + fixedValue + ", -1, " + alarmThreshold + ", " + s + ", " + dspAction;
		    oa = new AlarmRule(alarmSource, lineNo, fileName, 0, expText);
		    if (oa.index >= this.size()) {
			this.setSize(oa.index + 1);
		    }
		    this.setElementAt(oa, oa.index);
		    oa.owner = this;
		    if (oa.index < minIndex) {
			minIndex = oa.index;
		    }
		    if (oa.index > maxIndex) {
			if (oa.index > maxIndex + 1) {
			    AlarmRule lastAlarm = getAlarm(maxIndex);
			    if (lastAlarm != null) {
				lastAlarm.flag = oa.index;
			    }
			}
			maxIndex = oa.index;
		    }
		}
		// Active and limit are stored as 0 or 1, whatever nonzero number the file holds.
		if (alarmActive != 0) {
		    oa.active = 1;
		} else {
		    oa.active = 0;
		}
		oa.threshold = alarmThreshold;
		if (alarmLimit != 0) {
		    oa.limit = 1;
		} else {
		    oa.limit = 0;
		}
		if (!alarmComment.equalsIgnoreCase("0.0.0.0")) {
		    oa.comment = alarmComment;
		}
		if (!rawText.equalsIgnoreCase("0.0.0.0")) {
		    oa.rawText = rawText;
		}
		if (!alarmDescription.equalsIgnoreCase("NO")) {
		    oa.description = alarmDescription;
		}
		oa.priority = alarmPriority;
		if (delay != -2) {
		    oa.delay = delay;
		    if (minValue != -2) {
			oa.minValue = minValue;
		    }
		    if (maxValue != -2) {
			oa.maxValue = maxValue;
		    }
		}
		// Every rule touched by the trp file is marked persistent so that save() writes it back.
		oa.persistent = 1;
		if (dStart != -1 && dEnd != -1 && !dspName.equalsIgnoreCase("NO")) {
		    oa.alarmName = dspName;
		}
		if (sStart != -1 && sEnd != -1 && !dspAction.equalsIgnoreCase("NO")) {
		    oa.expression = dspAction;
		}
		if (eStart != -1 && eEnd != -1 && !expText.equalsIgnoreCase("NO")) {
		    oa.oidString = expText;
		}
		if (nStart != -1 && nEnd != -1) {
		    oa.fixedValue = fixedValue;
		}
		if (h1Start != -1 && h1End != -1) {
		    oa.startHour = startHour;
		}
		if (h2Start != -1 && h2End != -1) {
		    oa.endHour = endHour;
		}
		if (w1Start != -1 && w1End != -1) {
		    oa.startDay = startDay;
		}
		if (w2Start != -1 && w2End != -1) {
		    oa.endDay = endDay;
		}
		// The conditions vector is replaced only when the file lists conditions; a count of zero
		// keeps the rule's existing list.
		if (numConditions != 0) {
		    oa.conditions = new Vector(10, 12);
		}
		String cSource;
		// The c_sta count says how many following lines are condition records
		// "varIndex,valueType,minText,maxText". A missing or short line is reported and ends this
		// rule's conditions, and lines not consumed here are then read as rule lines.
		for (int i = 0; i < numConditions; i++) {
		    if ((cSource = FileUtil.readContinuedLine(brList, fileLocation)) == null) {
			MainMvConf.context.owner.view.showMessage("Corrupted 'trp'-file 1");
			break;
		    }
		    String trp_source[] = AddressUtils.splitFields(',', cSource, 4);
		    if ((trp_source == null) || (trp_source.length < 4)) {
			MainMvConf.context.owner.view.showMessage("Corrupted 'trp'-file 2");
			break;
		    }
		    int varIndex = Integer.parseInt(trp_source[0]);
		    int valueType = Integer.parseInt(trp_source[1]);
		    ValueCondition vc = new ValueCondition(varIndex, valueType, trp_source[2], trp_source[3]);
		    oa.conditions.add(vc);
		}
	    }
	    if ((br1 = brList[0]) != null) {
		FileUtil.closeReader(br1);
		brList[0] = null;
	    }
	}
	if ((agent != null) && (agent.parent != null)) {
	    if (agent.parent.sharedState != null) {
	    }
	}
	validateAlarms();
    }

    /**
     * Writes every persistent rule, and every rule numbered 1000 or more, to the trp file in the
     * layout the constructor reads, each followed by its condition lines. Nothing happens unless
     * dirty is set. If the writer cannot be opened, dirty stays set; after a write error the
     * message is shown and dirty is still cleared.
     */
    final void save() {
	if (!dirty) {
	    return;
	}
	AlarmRule oa = null;
	int i, j;

	try {
	    Writer trpw;
	    if ((trpw = FileUtil.openWriter(fileName, "trp", "w", true, "@data")) == null) {
		return;
	    }
	    // Walks only this table's own rules, following flag links past gaps.
	    for (i = minIndex; i <= maxIndex; i++) {
		oa = getAlarm(i);
		if (oa != null) {
		    if ((oa.persistent != 0) || (oa.index >= 1000)) {
			Formatter.print(trpw, "%d. %d %d %d", oa.index, oa.active, oa.threshold, oa.limit);
			if (oa.comment != null) {
			    Formatter.print(trpw, " %s", oa.comment);
			} else {
			    Formatter.print(trpw, " %s", "0.0.0.0");
			}
			if (oa.description != null) {
			    Formatter.print(trpw, " %s", oa.description);
			} else {
			    Formatter.print(trpw, " %s", "NO");
			}
			trpw.write(" " + oa.priority);
			trpw.write(" " + oa.delay);
			trpw.write(" " + oa.minValue);
			trpw.write(" " + oa.maxValue);
			if (oa.rawText != null) {
			    Formatter.print(trpw, " %s", oa.rawText);
			} else {
			    Formatter.print(trpw, " %s", "0.0.0.0");
			}
			String dspName, dspAction, oidString;
			dspName = "NO";
			if (oa.alarmName != null) {
			    dspName = oa.alarmName;
			}
			dspAction = "NO";
			if (oa.expression != null) {
			    dspAction = oa.expression;
			}
			oidString = "NO";
			if (oa.oidString != null) {
			    oidString = oa.oidString;
			}
			// Name, action, OID and fixed value go into marked segments, which the constructor
			// reads back by marker search rather than by the positional scan.
			Formatter.print(trpw, " d_sta=%s=d_end s_sta=%s=s_end e_sta=%s=e_end n_sta=%d=n_end", dspName, dspAction, oidString, oa.fixedValue);
			int numConditions = 0;
			if (oa.conditions != null) {
			    numConditions = oa.conditions.size();
			}
			Formatter.print(trpw, " h1sta=%d=h1end h2sta=%d=h2end w1sta=%d=w1end w2sta=%d=w2end c_sta=%d=c_end",
				oa.startHour, oa.endHour, oa.startDay, oa.endDay, numConditions);
			Formatter.print(trpw, "%s", "\n");
			ValueCondition vc;
			for (j = 0; j < numConditions; j++) {
			    if ((vc = (ValueCondition)(oa.conditions.elementAt(j))) != null) {
				Formatter.print(trpw, "%d,%d,%s,%s\n", vc.varIndex, vc.valueType, vc.minText, vc.maxText);
			    }
			}
		    }
		    if ((oa.flag != -1) && (getAlarm(oa.flag) != null)) {
			i = oa.flag - 1;
		    }
		}
	    }
	    FileUtil.closeWriter(trpw);
	} catch (IOException e) {
	    MainMvConf.showMessage("cannot write to trp file");
	}
	dirty = false;
    }

    /**
     * Returns the first rule of this table, in index order, whose fixed value equals objectType
     * (any value when objectType is -1) and whose OID string is a prefix of templateOid; e.g. OID
     * "1.3.6.1.4.1.9" matches template "1.3.6.1.4.1.9.2.1". A rule without an OID never matches.
     * Breaking out leaves i below size(), which tells a hit apart from a full walk that ends with
     * i equal to size().
     */
    public final AlarmRule findAlarmByTrap(int objectType, String templateOid) {
	int i;
	AlarmRule oa = null;
	for (i = 1; i < size(); i++) {
	    oa = getAlarm(i);
	    if (oa != null) {
		if (((objectType == -1)
			|| (oa.fixedValue == objectType))
			&& (oa.oidString != null)) {
		    int l;
		    if ((l = oa.oidString.length()) <= templateOid.length()) {
			if (templateOid.substring(0, l).equals(oa.oidString)) {
			    break;
			}
		    }
		}
		if ((oa.flag != -1) && (getAlarm(oa.flag) != null)) {
		    i = oa.flag - 1;
		}
	    }
	}
	if (i < size()) {
	    return (oa);
	}
	return (null);
    }

    /**
     * Same search under another name; the int overload below is a different lookup, by index.
     */
    public final AlarmRule findAlarm(int objectType, String templateOid) {
	return (findAlarmByTrap(objectType, templateOid));
    }

    /**
     * Looks in this table only; indices outside minIndex..maxIndex give null without touching the
     * vector.
     */
    public final AlarmRule getAlarm(int index) {
	AlarmRule oa = null;
	if (index < minIndex || index > maxIndex) {
	    return null;
	}
	oa = (AlarmRule)(this.elementAt(index));
	if (oa != null) {
	    return (oa);
	}
	return (null);
    }

    /**
     * Returns the n-th defined rule counting from zero, inherited rules included, or null when
     * fewer exist. n is decremented on each rule found, so it goes negative exactly at the wanted
     * rule; e.g. with rules 2, 5 and 9, n = 1 stops at rule 5.
     */
    final AlarmRule getNthAlarm(int n) {
	int i;
	AlarmRule oa = null;
	for (i = 1; n >= 0 && i < size(); i++) {
	    oa = findAlarm(i);
	    if (oa != null) {
		if (n-- == 0) {
		    break;
		}
		if ((oa.flag != -1) && (findAlarm(oa.flag) != null)) {
		    i = oa.flag - 1;
		}
	    }
	}
	if (n < 0) {
	    return (oa);
	}
	return (null);
    }

    /**
     * Looks the index up here and, while the slot is empty, in the parent device's shared table,
     * then in that table's parent, and so on. Returns null when the chain ends, or when the index
     * is 0, negative or not below the size of the table being searched.
     */
    public final AlarmRule findAlarm(int index) {
	AlarmTable table = this;
	AlarmRule oa = null;
	// fall back to the parent device's shared table
	while ((index > 0) && (index < table.size())) {
	    oa = table.getAlarm(index);
	    if (oa != null) {
		break;
	    } else if ((table.agent == null)
		    || (table.agent.parent == null)
		    || (table.agent.parent.sharedState == null)) {
		return (null);
	    } else {
		table = table.agent.parent.sharedState;
	    }
	}
	return (oa);
    }

    /**
     * Item numbers at or beyond the list size give null; slots between defined items hold null as
     * well.
     */
    final MibItem getAlarmItem(int index) {
	MibItem foundAlarmItem = null;
	if (index >= alarmItems.size()) {
	    return (null);
	}
	foundAlarmItem = (MibItem)(alarmItems.elementAt(index));
	return (foundAlarmItem);
    }

    /**
     * Sends read requests for the variables of each enabled comparison-0 rule, inherited rules
     * included. A rule with a nonzero maxIndex is polled only for a slot (idx above 0), and a rule
     * with maxIndex 0 only for idx 0; e.g. idx 3 polls the slot-scoped rules against listener slot
     * 2.
     */
    final void sendAlarmRequests(int idx) {
	int i, vbl, ii, end;
	Alarm alarm = null;
	AlarmRule rule = null;
	CtrlWindow window = null;
	for (i = 1; i < size(); i++) {
	    rule = findAlarm(i);
	    if (rule != null) {
		request: {
		    // Rules with comparison 1 are never polled, nor are rules that are neither active nor
		    // limited.
		    if ((rule.comparison != 1) && ((rule.active != 0) || (rule.limit != 0))) {
			VariableTable vbs = null;
			int[] row = new int[10];
			if (rule.comparison == 0
				&& ((rule.maxIndex != 0) || (idx == 0))
				&& ((rule.maxIndex == 0) || (idx != 0))) {
			    vbl = 1;
			    // A slot-scoped rule is skipped when the slot is missing, when its match item is
			    // undefined, or when the item's ranges exclude the slot's count value. With
			    // maxIndex above 1, one row is requested per slot level.
			    if (idx != 0 && rule.maxIndex != 0) {
				alarm = MainMvConf.context.listener.getSlot(idx - 1);
				if (alarm == null) {
				    break request;
				}
				if (rule.maxIndex > 1) {
				    vbl = alarm.descriptor.config.slotLevel;
				}
				MibItem ai;
				if ((ai = rule.owner.getAlarmItem(rule.matchIndex)) == null
					|| (ai.rangeEnd > 0
					&& AddressUtils.findRange(ai.items, ai.rangeEnd, alarm.descriptor.config.slotCount) == 0)) {
				    break request;
				}
			    }
			    // end is the row index past which the gathered bindings are sent; the last row
			    // forces ii past end, which flushes the rest and ends the loop. One row goes out
			    // at once; with 40 rows the sends follow rows 0 to 17, 18 to 33 and 34 to 39.
			    if (vbl < 16) {
				end = vbl;
			    } else {
				end = 16;
			    }
			    window = MainMvConf.context.listener.primaryWindow;
			    // The primary window's flags are switched for the duration of the sends and set to
			    // -2 afterwards.
			    window.flags = -5;
			    // send the requests in batches of 16 rows
			    for (ii = 0; ii < vbl; ii++) {
				if (vbs == null) {
				    vbs = new VariableTable();
				}
				// Each binding is addressed by slot number and 1-based row.
				row[0] = idx;
				row[1] = ii + 1;
				vbs.addLinkedVariable(rule.objectType, rule.matchIndex, rule.maxIndex, row, null, false);
				vbs.count = 1;
				if (ii == vbl - 1) {
				    ii = end + 1;
				}
				if (ii > end) {
				    RequestProcessor.processRequest(MainMvConf.context.handler, window, 1, vbs, MainMvConf.context.listener.session);
				    vbs = null;
				    end += 16;
				}
			    }
			    window.flags = -2;
			}
		    }
		}
		if ((rule.flag != -1) && (findAlarm(rule.flag) != null)) {
		    i = rule.flag - 1;
		}
	    }
	}
    }

    /**
     * Walks the table, inherited rules included, calling isNegatedActive on each rule in index
     * order and stopping at the first one that returns true.
     */
    private void validateAlarms() {
	int i;
	AlarmRule oa = null;
	for (i = 1; i < this.size(); i++) {
	    oa = findAlarm(i);
	    if (oa != null) {
		if (oa.isNegatedActive()) {
		    break;
		}
		if ((oa.flag != -1) && (findAlarm(oa.flag) != null)) {
		    i = oa.flag - 1;
		}
	    }
	}
    }


    /** A device's session state change (kind 5: up 1/down 0, 6: interface switched) raises the rule of that kind */
    public final void send(Device2 device, VariableTable vt, int row, int col, int kind) {
	// The result is dropped; the call always takes the asynchronous path of raiseAlarm.
	raiseAlarm(device, vt, row, col, kind);
    }

    /**
     * Fires through the asynchronous path with no comment, preset rule, OID filter or parent. A
     * true result means only that the work was handed off or that the device is under maintenance.
     */
    public final boolean raiseAlarm(Device2 model, VariableTable vbs, int inRush, int ctx, int i) {
	return (raiseAlarmFull(model, vbs,
		inRush, ctx, i, (String)null,
		(AlarmRule)null, (String)null, (String)null, true, false, (String)null, (String)null, null));
    }

    public final boolean raiseAlarmFull(Device2 model, VariableTable vbs,
	    int inRush, int ctx, int idx2, String userComment,
	    AlarmRule oa2,
	    String raisedBy, String parent, boolean actionFlag, boolean refreshFlag,
	    String sysalrsSuffix,
	    String groupName, String snapshot) {
	// Devices under maintenance raise nothing and report success.
	if ((model != null) && model.isMaintained()) {
	    return (true);
	}
	// With actionFlag false the alarm is processed now and its result returned. Otherwise an
	// AsyncAlarmCreator is built from the same arguments plus refreshFlag and the group name, and
	// true is returned at once.
	if (!actionFlag) {
	    return processAlarm(model, vbs, inRush, ctx, idx2, userComment, oa2, raisedBy, parent, snapshot);
	} else {
	    new AsyncAlarmCreator(this, model, vbs, inRush, ctx, idx2, userComment, oa2,
		    raisedBy, parent, refreshFlag, null, groupName, snapshot);
	    return (true);
	}
    }

    /**
     * Handles each variable of vbs in turn. Returns false when the device, its model or its
     * session is missing, otherwise whether any rule was found; a comparison-1 rule ends
     * processing after the first variable. While a rule runs, MainMvConf.context.settings points
     * at this device's model and is restored afterwards. Session settings looked up under keys
     * ending in the rule index supply its notification script, action, sound and suppression.
     */
    final boolean processAlarm(Device2 model, VariableTable vbs, int inRush, int ctx, int idx2, String userComment,
	    AlarmRule oa2,
	    String raisedBy, String parent, String snapshot) {
	AlarmRule oa = oa2;
	boolean processed = false;
	String[] firstLine_h = new String[1];
	int[] severity_h = new int[1];
	int[] priority_h = new int[1];
	if (model == null) {
	    return (false);
	}
	if (model.model == null) {
	    return (false);
	}
	if (model.session == null) {
	    return (false);
	}
	DeviceDesc desc = model.model;
	int configId = desc.config.typeId;
	String subId = model.session.label;
	for (int j = 0; j < vbs.size(); j++) {
	    Variable var = vbs.getVariable(j);
	    if (var != null) {
		// A rule is chosen for each variable unless a preset or earlier rule numbered 1000 or more
		// is in use outside ctx 1; an idx2 of -999 also keeps the current rule.
		if (((oa == null) || (oa.index < 1000) || (ctx == 1)) && (idx2 != -999)) {
		    if (desc != null) {
			int col = var.col;
			int row = var.row;
			AlarmRule firstMatch = null;
			AlarmRule found = null;
			for (int idx = 1; idx < size(); idx++) {
			    AlarmRule candidate = findAlarm(idx);
			    if (candidate != null) {
				// A candidate must have fixed value idx2, and with idx2 -1 it must also match the
				// variable's column and row. Among these, the first whose OID is a prefix of
				// raisedBy wins, else the first candidate at all; with raisedBy null the first
				// candidate wins directly.
				if ((candidate.fixedValue == idx2)
					&& ((idx2 != -1) || ((candidate.matchIndex == col) && (candidate.objectType == row)))) {
				    if (firstMatch == null) {
					firstMatch = candidate;
				    }
				    int k;
				    if ((raisedBy == null) || ((candidate.oidString != null)
					    && ((k = candidate.oidString.length()) <= raisedBy.length())
					    && (raisedBy.substring(0, k).equals(candidate.oidString)))) {
					found = candidate;
					break;
				    }
				}
				if ((candidate.flag != -1) && (findAlarm(candidate.flag) != null)) {
				    idx = candidate.flag - 1;
				}
			    }
			}
			if (found != null) {
			    oa = found;
			} else {
			    oa = firstMatch;
			}
		    } else {
			oa = findAlarm(idx2 - 1);
		    }
		}
		if (oa != null) {
		    processed = true;
		    // A rule that is neither active nor limited does nothing unless inRush is nonzero, yet
		    // still counts as processed.
		    if (oa.active == 0 && oa.limit == 0 && inRush == 0) {
			return (processed);
		    }
		    int severity = oa.threshold;
		    // A comparison-1 rule in ctx 0 forces inRush to -1, which lets it reach the output
		    // step below even when inactive.
		    if (oa.comparison == 1 && ctx == 0) {
			inRush = -1;
		    }
		    long value = var.data.getLong();
		    // In ctx 0, rules 7 and 6 take their severity from the session: rule 7 drops to 1 when
		    // the session has more than one interface, and rule 6 gets 0 for a zero value and 3
		    // otherwise.
		    if (ctx == 0) {
			model.session.findInterface(0, 0, true);
			if (oa.index == 7 && model.session.interfaceCount > 1) {
			    severity = 1;
			} else if (oa.index == 6) {
			    if (value == 0L) {
				severity = 0;
			    } else {
				severity = 3;
			    }
			}
		    }
		    int displaySeverity = severity;
		    desc = MainMvConf.context.settings;
		    MainMvConf.context.settings = model.model;
		    VariableTable alarmVbs;
		    // Only comparison-1 rules pass their bindings on to message expansion, matching,
		    // scripts and outputs; other rules use null.
		    if (oa.comparison == 1) {
			alarmVbs = vbs;
		    } else {
			alarmVbs = null;
		    }
		    String message;
		    // Rules from 1000 up, outside ctx 1, take their message from the name and expression
		    // expanded against the bindings. Rule 6 in ctx 0 on a device whose pollInterval is 4
		    // gets no message.
		    if (oa.index >= 1000 && ctx != 1) {
			message = com.telvavex.mv.kernel.TrapSender.expandVarBinds(alarmVbs, oa.alarmName, oa.expression);
		    } else {
			if (ctx == 0 && oa.index == 6 && model.pollInterval == 4) {
			    message = null;
			} else {
			    // expand the @<item> references of the alarm text
			    Variable current = var;
			    int varNo = 0;
			    TypedValue indexValue = new TypedValue();
			    int[] endPos = new int[1];
			    expand: {
				String text;
				// An expression starting with "***" uses only the expanded rule name, and one
				// starting with '+' gets the name put in front of the rest; e.g. name "Link" with
				// expression "+ @2 down" gives "Link @2 down" before the '@' references are
				// filled.
				if (!oa.expression.startsWith("***")) {
				    StringBuffer buffer = new StringBuffer("");
				    String template;
				    if (oa.expression.charAt(0) == '+') {
					template = oa.alarmName + oa.expression.substring(1);
				    } else {
					template = oa.expression;
				    }
				    int at;
				    int next;
				    // Each '@<n>' is replaced by item n's formatted value, taken from the next
				    // binding when bindings are passed and from the triggering variable every time
				    // otherwise. An undefined or untyped item is replaced by nothing, and the loop
				    // stops, leaving the rest unchanged, when the bindings run out.
				    for (text = com.telvavex.mv.kernel.TrapSender.expandVarBinds(alarmVbs, "", template); (at = text.indexOf('@')) != -1;
					    text = text.substring(0, at) + buffer.toString() + text.substring(next)) {
					buffer.setLength(0);
					if (alarmVbs != null) {
					    current = alarmVbs.getVariable(varNo++);
					}
					if (current == null) {
					    break;
					}
					TypedValue itemValue = current.data;
					int itemNo = (int) AddressUtils.parseNumberAt(text, endPos, at + 1);
					next = endPos[0];
					MibItem item;
					if ((item = oa.owner.getAlarmItem(itemNo)) != null && item.type != null) {
					    // Item types starting with 'i' take an index component instead of the
					    // value. The digit at position 2 selects current.values[k], falling back
					    // to 0 when out of range, and varNo steps back so the next reference
					    // reuses the same binding.
					    if (item.type.charAt(0) == 'i') {
						int instance;
						if ((instance = item.type.charAt(2) - 48) < 0 || instance >= current.length) {
						    instance = 0;
						}
						varNo--;
						indexValue.setLong((long) current.values[instance]);
						itemValue = indexValue;
						// Ranged index items move forward to the first item that has no ranges or
						// whose ranges include the slot's count value. A missing slot abandons
						// expansion and leaves the message null.
						if (item.items != null) {
						    Alarm slot;
						    if ((slot = MainMvConf.context.listener.getSlot(current.values[0] - 1)) == null) {
							break expand;
						    }
						    int typeId = slot.descriptor.config.slotCount;
						    for (; item.items != null && AddressUtils.findRange(item.items, item.rangeEnd, typeId) == 0;
							    item = oa.owner.getAlarmItem(++itemNo)) {
						    }
						}
					    }
					    item.appendValue(null, itemValue, buffer);
					}
					buffer.length();
				    }
				} else {
				    text = com.telvavex.mv.kernel.TrapSender.expandVarBinds(alarmVbs, oa.alarmName, null);
				}
				firstLine_h[0] = text;
			    }
			    message = firstLine_h[0];
			}
			// For fixed values 2 and 3 in ctx 0, the variable takes its first index component as
			// its value, and the name of the interface entry found by its index is appended after
			// ": ".
			if (ctx == 0 && (oa.fixedValue == 2 || oa.fixedValue == 3) && var != null) {
			    var.setLong(var.values[0]);
			    InterfaceStats entry;
			    if ((entry = model.findEntryByIndex(var.values, null)) != null && entry.name != null) {
				message = message + ": " + entry.name;
			    }
			}
		    }
		    boolean match = oa.matches(alarmVbs);
		    String attachment;
		    if (ctx != 0) {
			attachment = "SYSALRS" + oa.index;
		    } else {
			attachment = "SYSALRG" + oa.index;
		    }
		    // A notification script set in the session under SYSALRS<n> (ctx nonzero) or
		    // SYSALRG<n> (ctx 0), looked up first as an extra and then as a value, takes
		    // precedence over the rule's own path name.
		    String notification = null;
		    if ((model.session != null)
			    && ((notification = model.session.getExtra(attachment)) == null)) {
			notification = model.session.getValue(attachment);
		    }
		    if (oa.pathName != null || notification != null) {
			AlarmRecord dr = new AlarmRecord(oa, alarmVbs, userComment, severity, message, parent);
			CtrlWindow vrqb;
			if (notification != null) {
			    vrqb = new CtrlWindow(null, notification,
				    MainMvConf.context.owner, model, null,
				    0, null, null, 0, dr, null);
			} else {
			    vrqb = new CtrlWindow(oa.subPath, oa.pathName,
				    MainMvConf.context.owner, model, null,
				    0, null, null, 0, dr, null);
			}
			// After a successful dispatch, a script that left no message ends a comparison-1 rule
			// here. Otherwise severity, display severity, message and bindings are taken from the
			// script's result.
			if (MainMvConf.manager.dispatch(vrqb)) {
			    if (vrqb.nativeHandle == null
				    || vrqb.nativeHandle.message == null) {
				vrqb.nativeHandle = null;
				MainMvConf.context.settings = desc;
				if (oa.comparison == 1) {
				    return (processed);
				}
			    }
			    severity_h[0] = severity;
			    priority_h[0] = displaySeverity;
			    firstLine_h[0] = message;
			    applyRequestResult(vrqb, alarmVbs, severity_h, priority_h, firstLine_h);
			    severity = severity_h[0];
			    displaySeverity = priority_h[0];
			    message = firstLine_h[0];
			}
		    }
		    // Actions run only when the rule matches its bindings, and the value "Not Configured"
		    // counts as unset.
		    if (match) {
			if (ctx != 0) {
			    attachment = "SYSALRACTS" + oa.index;
			} else {
			    attachment = "SYSALRACTG" + oa.index;
			}
			String action;
			if ((model.session != null)
				&& ((action = model.session.getValue(attachment)) != null)
				&& (!action.equals("Not Configured"))) {
			    String dspAction = action;
			    int[] variable_int_va_h = new int[1];
			    int dsoIndex;
			    // A ".dso" or ".DSO" action names a script that is dispatched like the
			    // notification, with scriptMode switched on only while its window is built. Any
			    // other action is a command line that runs after substitution.
			    if ((dsoIndex = dspAction.indexOf(".dso")) == -1) {
				dsoIndex = dspAction.indexOf(".DSO");
			    }
			    if (dsoIndex != -1) {
				String scriptName = dspAction.substring(0, dsoIndex);
				AlarmRecord gr = new AlarmRecord(oa, alarmVbs, userComment, severity, message, parent);
				if (scriptName.charAt(0) == '@') {
				    scriptName = FileUtil.expandPath(scriptName);
				}
				boolean masterFlag = MainMvConf.scriptMode;
				MainMvConf.scriptMode = true;
				CtrlWindow vrqb = new CtrlWindow(null, scriptName,
					MainMvConf.context.owner, model, null,
					0, null, null, 0, gr, null);
				MainMvConf.scriptMode = masterFlag;
				if (MainMvConf.manager.dispatch(vrqb)) {
				    severity_h[0] = severity;
				    priority_h[0] = displaySeverity;
				    firstLine_h[0] = message;
				    applyRequestResult(vrqb, alarmVbs, severity_h, priority_h, firstLine_h);
				    severity = severity_h[0];
				    displaySeverity = priority_h[0];
				    message = firstLine_h[0];
				}
			    } else {
				// substitute $ipAddress, $DeviceName and $<variable number>
				StringBuffer buffer = new StringBuffer("");
				int dollar;
				int next;
				// For example, "ping $ipAddress" becomes "ping " plus the device IP, and "$2" is
				// replaced by the formatted value of the second binding of vbs. A number of 0, or
				// one with no binding, leaves the text unchanged.
				for (int from = 0; (dollar = dspAction.indexOf('$', from)) != -1; from = next) {
				    if (dspAction.regionMatches(dollar + 1, "ipAddress", 0, 9)) {
					next = dollar + 10;
					dspAction = dspAction.substring(0, dollar) + model.getIp()
						+ dspAction.substring(next);
				    } else if (dspAction.regionMatches(dollar + 1, "DeviceName", 0, 10)) {
					next = dollar + 11;
					dspAction = dspAction.substring(0, dollar) + model.baseName
						+ dspAction.substring(next);
				    } else {
					int varNo = (int) AddressUtils.parseNumberAt(dspAction, variable_int_va_h, dollar + 1);
					next = variable_int_va_h[0];
					Variable actionVar;
					if (varNo > 0 && (actionVar = vbs.getVariable(varNo - 1)) != null) {
					    actionVar.data.formatValue(buffer, actionVar.data.getType());
					    dspAction = dspAction.substring(0, dollar) + buffer.toString()
						    + dspAction.substring(next);
					}
				    }
				}
				MainMvConf.context.owner.view.runCommand(dspAction, null, true);
			    }
			}
		    }
		    if (match) {
			if (ctx != 0) {
			    attachment = "SYSALRSNDS" + oa.index;
			} else {
			    attachment = "SYSALRSNDG" + oa.index;
			}
			String sound;
			// A configured sound stops the current player from looping. A leading '$' makes the
			// new player loop, and a leading '@' is resolved to a file path before the new player
			// replaces the current one.
			if ((model.session != null) && ((sound = model.session.getValue(attachment)) != null)
				&& (!sound.equals("Not Configured"))) {
			    if (WavePlayer.current != null) {
				WavePlayer.current.looping = false;
			    }
			    String soundFile = sound;
			    boolean loopFlag = false;
			    if (soundFile.charAt(0) == '$') {
				loopFlag = true;
				soundFile = soundFile.substring(1);
			    }
			    if (soundFile.charAt(0) == '@') {
				soundFile = FileUtil.locateFile(soundFile, null, null);
			    }
			    WavePlayer.current = new WavePlayer(soundFile, loopFlag);
			}
		    }
		    int end_matched = 0;
		    if (ctx != 0) {
			attachment = "SYSALRSUPS" + oa.index;
		    } else {
			attachment = "SYSALRSUPG" + oa.index;
		    }
		    String suppress;
		    // The suppression value "Yes " (case ignored, trailing space included) always
		    // suppresses. Any other value is a comma list of up to 50 tests, "$<n>=<value>" or
		    // "$<n>==<value>", on binding n of vbs, and the first test that holds suppresses the
		    // alarm.
		    if ((model.session != null) && ((suppress = model.session.getValue(attachment)) != null)) {
			int[] endPos = new int[1];
			if (suppress.equalsIgnoreCase("Yes ")) {
			    end_matched = 1;
			} else {
			    String catcher_tas[] = AddressUtils.splitFields(',', suppress, 50);
			    for (int r = 0; r < catcher_tas.length; r++) {
				int dollar;
				int varNo;
				Variable supVar;
				int eq;
				if ((dollar = catcher_tas[r].indexOf('$')) != -1
					&& (varNo = (int) AddressUtils.parseNumberAt(catcher_tas[r], endPos, dollar + 1)) > 0
					&& (supVar = vbs.getVariable(varNo - 1)) != null
					&& (eq = catcher_tas[r].indexOf('=', dollar)) != -1) {
				    if (eq + 1 < catcher_tas[r].length() && catcher_tas[r].charAt(eq + 1) == '=') {
					eq++;
				    }
				    eq++;
				    // An 'i' right after the number compares an index component instead, e.g.
				    // "$1i0=3" holds when component 0 of binding 1 is 3. Integer bindings compare
				    // their value, e.g. "$2=5" holds when binding 2 is 5.
				    if (endPos[0] + 1 < catcher_tas[r].length() && catcher_tas[r].charAt(endPos[0]) == 'i'
					    || supVar.data.isInteger()) {
					int expected = (int) AddressUtils.parseNumberAt(catcher_tas[r], (int[]) null, eq);
					if (endPos[0] + 1 < catcher_tas[r].length() && catcher_tas[r].charAt(endPos[0]) == 'i') {
					    int instance;
					    if ((instance = (int) AddressUtils.parseNumberAt(catcher_tas[r], (int[]) null, endPos[0] + 1)) >= 0
						    && instance < supVar.length && supVar.values[instance] == expected) {
						end_matched = 1;
						break;
					    }
					} else if (supVar.data.getLong() == expected) {
					    end_matched = 1;
					    break;
					}
				    } else if (supVar.data.isString()) {
					String description = catcher_tas[r].substring(eq);
					if (supVar.data.getString().equals(description)) {
					    end_matched = 1;
					    break;
					}
					StringBuffer buffer;
					if (AddressUtils.parseNumbers(buffer = new StringBuffer(), description, "%02X", 1) == supVar.data.getLength()
						&& supVar.data.getStringBuffer().toString().equals(buffer.toString())) {
					    end_matched = 1;
					    break;
					}
				    }
				}
			    }
			}
		    }
		    // Outputs run only when nothing suppressed the alarm and the rule is active or inRush
		    // is nonzero. A null text, chosen for active value 2 on a rule whose comparison is not
		    // 1, stops the trap below while the other outputs still run.
		    if (end_matched == 0 && (oa.active > 0 || inRush != 0)) {
			String text;
			if (oa.active == 2 && oa.comparison != 1
				|| ctx == 0 && 0L == -1L && oa.index == 6 && model.pollInterval == 4
				|| ctx != 0 && 0L == -1L && configId == 21351 && model.pollInterval == 4) {
			    text = null;
			} else {
			    text = message;
			}
			// For device config type 21358 with a nonzero ctx, some fixed values append hub and
			// port numbers taken from the trap receiver's generic and specific trap ids.
			if (ctx != 0 && configId == 21358) {
			    String description;
			    switch (oa.fixedValue) {
			    case 129:
			    case 134:
			    case 141:
			    case 143:
				description = ",Hub=" + SnmpTrapReceiver.instance.specificTrapId;
				text = text + description;
				break;
			    case 130:
			    case 131:
				description = ",Hub=" + SnmpTrapReceiver.instance.genericTrapId
					+ ":Port=" + SnmpTrapReceiver.instance.specificTrapId;
				text = text + description;
				break;
			    case 133:
				description = ",Port=" + SnmpTrapReceiver.instance.genericTrapId
					+ ":Hub=" + SnmpTrapReceiver.instance.specificTrapId;
				text = text + description;
				break;
			    case 136:
				description = ",H=" + SnmpTrapReceiver.instance.genericTrapId
					+ ":P=" + SnmpTrapReceiver.instance.specificTrapId;
				text = text + description;
				break;
			    default:
				break;
			    }
			}
			// For config type 21361, fixed value 1 reads the type from binding 0, the slot from
			// binding 1 and the port from binding 2. Type 4 appends ",Hub=<slot>", other types
			// below 5 except 2 append ",H=<slot>,P=<port>", and all others append ",Stack".
			if (ctx != 0 && configId == 21361) {
			    switch (oa.fixedValue) {
			    case 1:
				Variable typeVar = vbs.getVariable(0);
				Variable slotVar = vbs.getVariable(1);
				Variable portVar = vbs.getVariable(2);
				int type;
				if ((type = (int)(typeVar.data.getLong())) != 2 && type < 5) {
				    if (type == 4) {
					text = text + ",Hub=" + slotVar.data.getLong();
					break;
				    }
				    text = text + ",H=" + slotVar.data.getLong()
					    + ",P=" + portVar.data.getLong();
				    break;
				}
				text = text + ",Stack";
				break;
			    default:
				break;
			    }
			}
			// Fixed values 9 and 10 in ctx 0 append binding 1's data after runSimulation, then the
			// value of binding 3, the threshold from binding 4 and a unit chosen by binding 2,
			// where 1 gives "Abs" and 2 "Delta".
			if (ctx == 0
				&& (oa.fixedValue == 9
				|| oa.fixedValue == 10) && vbs != null) {
			    String[] units = {"Abs", "Delta"};
			    Variable sccVar = vbs.getVariable(1);
			    Variable optVar = vbs.getVariable(2);
			    Variable lengthVar = vbs.getVariable(3);
			    Variable thVar = vbs.getVariable(4);
			    if (sccVar != null
				    && optVar != null
				    && lengthVar != null
				    && thVar != null) {
				SimulationCommands.runSimulation(sccVar.data,
					sccVar.data.getLength(),
					0, 1, null);
				text = text + sccVar.data.getStringBuffer().toString()
					+ " : Value=" + lengthVar.data.getLong()
					+ " : T.H.=" + thVar.data.getLong()
					+ " (" + units[(int)optVar.data.getLong() - 1] + ")";
			    }
			}
			// A nonzero priority sends to the server, and a match sends traps to the configured
			// targets plus the rule's comment as one more address, passing snapshot as the
			// endpoint name. A raw text other than the placeholder also goes to syslog.
			if ((oa.priority != 0) && match) {
			    ServerManager.sendAlarm(subId, severity, ctx, idx2, alarmVbs, text);
			}
			if (match) {
			    sendTrap(subId, text, severity, model,
				    oa.comment, vbs, oa, snapshot);
			}
			if (match && oa.rawText != null && !oa.rawText.equalsIgnoreCase("0.0.0.0")) {
			    ServerManager.sendSyslog(subId, text, severity, model, oa.rawText);
			}
			boolean send = false;
			if (oa.limit != 0 && match) {
			    send = true;
			}
			// The alarm manager gets the alarm only when no session notification exists and
			// greaterFlag is unset. Limit plus match sets its send flag, and a delay of -1
			// withholds the bindings.
			if (notification == null && oa.greaterFlag == '\0') {
			    VariableTable vbla = vbs;
			    if (oa.delay == -1) {
				vbla = null;
			    }
			    AlarmManager.raiseAlarm(subId, text, displaySeverity,
				    severity, send, model, oa.description, 0, vbla, oa);
			}
		    }
		    MainMvConf.context.settings = desc;
		    if (oa.comparison == 1) {
			return (processed);
		    }
		}
	    }
	}
	return (processed);
    }

    /**
     * Looks for this exact rule object in this table only, without parent tables. When found, it
     * marks the table dirty for the next save, calls isNegatedActive on the rule and returns true.
     */
    final boolean activateAlarm(AlarmRule oa) {
	int i;
	AlarmRule newOa;
	for (i = minIndex; i <= maxIndex; i++) {
	    newOa = getAlarm(i);
	    if (newOa != null) {
		if (newOa == oa) {
		    dirty = true;
		    newOa.isNegatedActive();
		    return (true);
		}
		if ((newOa.flag != -1) && (getAlarm(newOa.flag) != null)) {
		    i = newOa.flag - 1;
		}
	    }
	}
	return (false);
    }

    /**
     * Adds or replaces a rule for a configured trap. An existing rule is found by trap number and
     * OID prefix, or by index activeFlag when tidCmd is "N/A"; with no existing rule the new one
     * takes maxIndex + 1. The new rule is built from the display name, trap number, severity and
     * alarmDescription and keeps the old rule's user settings. With write set it is marked
     * persistent and the table is saved at once, and retOa[0] receives it.
     */
    public static void addConfTrap(AlarmTable catcher,
	    int severity, int vendorTrapNumber,
	    StringBuffer tidCmd, String alarmDescription, int activeFlag,
	    StringBuffer tidDisplayName, AlarmRule[] retOa, boolean write) {
	int alarmIndex = 0;
	int alarmActive = 0;
	int alarmLimit = 0;
	int alarmRefresh = 0;
	AlarmRule oa;
	String comment = null;
	String description = null;
	String actionScript = null;
	String actionName = null;
	String rawText = null;
	if (catcher == null) {
	    // Without a table, the store in MainMvConf.context is used.
	    catcher = MainMvConf.context.store;
	}
	alarmIndex = catcher.maxIndex + 1;
	alarmActive = 1;
	alarmLimit = 0;
	alarmRefresh = 0;
	String tidCmdString;
	// "N/A" means there is no OID: the rule is then looked up by index and built without an OID.
	if (!(tidCmdString = tidCmd.toString()).equals("N/A")) {
	    oa = catcher.findAlarmByTrap(vendorTrapNumber, tidCmdString);
	} else {
	    oa = catcher.getAlarm(activeFlag);
	    tidCmdString = null;
	}
	if (oa != null) {
	    alarmIndex = oa.index;
	    alarmActive = oa.active;
	    alarmLimit = oa.limit;
	    // The old priority carries over through alarmRefresh.
	    alarmRefresh = oa.priority;
	    description = oa.description;
	    comment = oa.comment;
	    actionScript = oa.pathName;
	    actionName = oa.subPath;
	    rawText = oa.rawText;
	}
	String source;
	source = alarmIndex + ", " + tidDisplayName.toString()
		+ ", " + vendorTrapNumber + ", -1, " + severity
		+ ", Y, " + alarmDescription;
	oa = new AlarmRule(source,
		0, "conftrap", 0, tidCmdString);
	oa.active = alarmActive;
	oa.limit = alarmLimit;
	oa.priority = alarmRefresh;
	oa.description = description;
	oa.comment = comment;
	oa.pathName = actionScript;
	if (oa.pathName != null) {
	    // Doubled backslashes in the kept script path are collapsed into single ones.
	    oa.pathName = AddressUtils.replaceAll(oa.pathName, "\\\\", "\\");
	}
	oa.subPath = actionName;
	oa.rawText = rawText;
	if (oa.index >= catcher.size()) {
	    catcher.setSize(oa.index + 1);
	}
	catcher.setElementAt(oa, oa.index);
	oa.owner = catcher;
	// The same gap linking as in the constructor; e.g. with maxIndex 12, a new rule 13 just raises
	// maxIndex, while a reused index inside the range leaves the bounds alone.
	if (oa.index > catcher.maxIndex) {
	    if (oa.index > catcher.maxIndex + 1) {
		AlarmRule lastAlarm = catcher.getAlarm(catcher.maxIndex);
		if (lastAlarm != null) {
		    lastAlarm.flag = oa.index;
		}
	    }
	    catcher.maxIndex = oa.index;
	}
	// Keeps minIndex no higher than maxIndex after the insertion.
	if (catcher.minIndex > catcher.maxIndex) {
	    catcher.minIndex = catcher.maxIndex;
	}
	if (write) {
	    catcher.dirty = true;
	    oa.persistent = 1;
	    catcher.save();
	}
	if (retOa != null) {
	    retOa[0] = oa;
	}
    }

    /**
     * Sends the alarm as an SNMP trap built on the alarm-entry objects of the NMS MIB. Does
     * nothing for a null first line, and severities outside 0 to 5 become 4.
     */
    public static void sendTrap(String snapshot, String firstLine, int severity, Device2 model,
	    String extraTarget, VariableTable vbs, AlarmRule oa, String endpointName) {
	if (firstLine == null) {
	    return;
	}
	if (severity < 0 || severity > 5) {
	    severity = 4;
	}
	String label = null;
	String modelName = null;
	if (model != null) {
	    label = model.name;
	}
	// The text names model.name, then the snapshot argument or, when that is null, the session
	// label.
	modelName = snapshot;
	if ((snapshot == null) && (model != null) && (model.session != null) && (model.session.label != null)) {
	    modelName = model.session.label;
	}
	// The MIB and its column numbers are looked up once and cached in the static fields, and the
	// lookup is retried while the text column is still 0.
	if (mibTableIndex == 0 || mibTable == null || mibColumns[0] == 0) {
	    if ((mibTableIndex = MibRegistry.getInstance().addMib("@mibs\\nms", true)) != 0) {
		mibTable = MibRegistry.getInstance().getMib(mibTableIndex);
	    }
	    if (mibTable != null) {
		mibColumns[0] = mibTable.findObjectIndex("mvwNmsAlrEntText", 0);
		mibColumns[1] = mibTable.findObjectIndex("mvwNmsAlrEntSeverity", 0);
		mibColumns[2] = mibTable.findObjectIndex("mvwNmsAlrEntIndex", 0);
		mibColumns[3] = mibTable.findObjectIndex("mvwNmsAlrEntAlarmFileName", 0);
		mibColumns[4] = mibTable.findObjectIndex("mvwNmsAlrEntAlarmIndexInFile", 0);
		mibColumns[5] = mibTable.findObjectIndex("mvwNmsAlrEntAlarmDeviceMapName", 0);
		mibColumns[6] = mibTable.findObjectIndex("mvwNmsAlrEntAlarmDeviceName", 0);
		mibColumns[7] = mibTable.findObjectIndex("mvwNmsAlrEntAlarmDeviceIPAddress", 0);
		mibColumns[8] = mibTable.findObjectIndex("mvwNmsAlrEntTrapNumber", 0);
	    }
	}
	VariableTable auAtvb = null;
	String ip;
	// four configured trap targets plus the alarm's own target
	for (int i = 0; i < 5; i++) {
	    if (i < 4) {
		ip = TrapSender.targets[i];
	    } else {
		ip = extraTarget;
	    }
	    if (ip == null || ip.equals("0.0.0.0")) {
		continue;
	    }
	    if (auAtvb == null) {
		Variable varText, var, varIndex, varFileName, varIndexInFile,
			deviceMapName, deviceName, deviceIPAddress, varTrapNumber;
		auAtvb = new VariableTable();
		varText = auAtvb.addNewVariable(0);
		// The text binding is "<model name> <session label> <severity name> <first line> ", cut to
		// 200 characters; e.g. severity 2 uses alarmSeverityNames[2].
		StringBuffer syslogTrapMsg = varText.data.getStringBuffer();
		syslogTrapMsg.setLength(0);
		if (label != null) {
		    syslogTrapMsg.append(label);
		    syslogTrapMsg.append(" ");
		}
		if (modelName != null) {
		    syslogTrapMsg.append(modelName);
		    syslogTrapMsg.append(" ");
		}
		syslogTrapMsg.append(AlarmManager.alarmSeverityNames[severity]);
		syslogTrapMsg.append(" ");
		syslogTrapMsg.append(firstLine);
		syslogTrapMsg.append(" ");
		varText.data.setLength2(syslogTrapMsg.length());
		if (varText.data.getLength() > 200) {
		    varText.data.setLength2(200);
		    syslogTrapMsg.setLength(200);
		}
		varText.data.setType((short) 4);
		// Each binding points at the NMS MIB table and one cached column, in the order text,
		// severity, entry index 1, file name, rule index, map name, device name, IP address and
		// trap number.
		varText.row = mibTableIndex;
		varText.col = mibColumns[0];
		var = auAtvb.addNewVariable(0);
		var.setLong(severity);
		var.row = mibTableIndex;
		var.col = mibColumns[1];
		varIndex = auAtvb.addNewVariable(0);
		varIndex.setLong(1L);
		varIndex.row = mibTableIndex;
		varIndex.col = mibColumns[2];
		varFileName = auAtvb.addNewVariable(0);
		String filename;
		if ((oa != null) && (oa.owner != null) && (oa.owner.fileName != null)) {
		    filename = oa.owner.fileName;
		} else {
		    filename = "none";
		}
		varFileName.data.setString(filename, (short) 4);
		varFileName.row = mibTableIndex;
		varFileName.col = mibColumns[3];
		varIndexInFile = auAtvb.addNewVariable(0);
		if (oa != null) {
		    varIndexInFile.setLong(oa.index);
		} else {
		    varIndexInFile.setLong(0L);
		}
		varIndexInFile.row = mibTableIndex;
		varIndexInFile.col = mibColumns[4];
		deviceMapName = auAtvb.addNewVariable(0);
		String mapname;
		if ((model != null) && (model.name != null)) {
		    mapname = model.name;
		} else {
		    mapname = "none";
		}
		deviceMapName.data.setString(mapname, (short) 4);
		deviceMapName.row = mibTableIndex;
		deviceMapName.col = mibColumns[5];
		deviceName = auAtvb.addNewVariable(0);
		String vdeviceName;
		if ((model != null) && (model.baseName != null)) {
		    vdeviceName = model.baseName;
		} else {
		    vdeviceName = "NMS";
		}
		deviceName.data.setString(vdeviceName, (short) 4);
		deviceName.row = mibTableIndex;
		deviceName.col = mibColumns[6];
		deviceIPAddress = auAtvb.addNewVariable(0);
		String deviceIp;
		if (model != null) {
		    deviceIp = model.getIp();
		} else {
		    deviceIp = "N/A";
		}
		deviceIPAddress.data.setString(deviceIp, (short) 4);
		deviceIPAddress.row = mibTableIndex;
		deviceIPAddress.col = mibColumns[7];
		varTrapNumber = auAtvb.addNewVariable(0);
		if (oa != null) {
		    varTrapNumber.setLong(oa.fixedValue);
		} else {
		    varTrapNumber.setLong(0L);
		}
		varTrapNumber.row = mibTableIndex;
		varTrapNumber.col = mibColumns[8];
		// The alarm's own bindings follow from position 9, each at its position in vbs plus 9.
		if ((vbs != null) && (vbs.size() != 0)) {
		    Variable alarmVar;
		    for (int j = 0; j < vbs.size(); j++) {
			if ((alarmVar = vbs.getVariable(j)) != null) {
			    auAtvb.setVariable(alarmVar, j + 9);
			}
		    }
		}
	    }
	    TrapSender.sendTrap(auAtvb, ip, 1, endpointName);
	}
	// The table is disposed once after all targets; none is made when every target was skipped.
	if (auAtvb != null) {
	    auAtvb.dispose();
	}
    }

    /**
     * Copies a dispatched script's result into the caller's holders. The message is replaced only
     * when both the old and the new text exist, both severity holders take ranges[1], and the
     * returned bindings go into the request bindings when both exist. The handle is then cleared
     * so it is not applied twice; with no handle nothing changes.
     */
    private static void applyRequestResult(
	    CtrlWindow vrqb, VariableTable requestBindings,
	    int[] vca, int[] ita, String[] drca) {
	if (vrqb.nativeHandle == null) {
	    return;
	}
	if ((drca[0] != null) && (vrqb.nativeHandle.message != null)) {
	    drca[0] = vrqb.nativeHandle.message;
	}
	vca[0] = vrqb.nativeHandle.ranges[1];
	ita[0] = vrqb.nativeHandle.ranges[1];
	if ((requestBindings != null) && (vrqb.nativeHandle.bindings != null)) {
	    requestBindings.copyFrom(vrqb.nativeHandle.bindings);
	}
	vrqb.nativeHandle = null;
    }

}
