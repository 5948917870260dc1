/*
 * Loads a table of LedDefinition entries from a file and turns them into per-entry values for a
 * window. The constructor reads the file line by line and stores each accepted entry at the index
 * it declares. evaluateEntries evaluates chosen index ranges into a char array and reports whether
 * anything changed. findEntryAtCursor hit-tests a window's cursor against the entry rectangles and
 * stores cell offsets in the window. MainMvConf.spareP is the shared success flag between this
 * class, LedDefinition and EntryList.
 */
package com.telvavex.mv.kernel;

import java.io.BufferedReader;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;

public class KernelTable extends Vector 
  {
    private static final Logger log = Logger.getLogger(KernelTable.class.getName());
    /**
     * Resolved file path; EntryList matches table requests against it.
     */
    String   sourceName;
    public byte fileType;
    int      lineCount;

    LedDefinition lastEntry;

public KernelTable(String name, String modname) 
{
  super(12, 10);

  String str1 = name;

    // A name without a leading '@' is placed under the module path, which gets an '@' prefix if it
    // lacks one; "leds.tab" with module "dev" opens "@dev/leds.tab".
    if (name.charAt(0) != '@') {

    if (modname != null) {

	if (modname.charAt(0) != '@')
	    modname = new StringBuilder().append("@").append(modname).toString();
	String str2 = new StringBuilder().append(modname).append("/").append(name).toString();

	str1 = str2;
    }
  }

    BufferedReader in = null;
  BufferedReader[] s = null;

  int i = 0;
  String str3;
  String str;

  // A failed open clears spareP, which tells EntryList to discard this table.
  if ((in = FileUtil.openReader(str1, "", "", false)) == null)
    {
      MainMvConf.spareP = false;
      return;
    }

  s = new BufferedReader[1];
  s[0] = in;

  str3 = FileUtil.resolvePath(str1, "");
  this.sourceName = str3;
  this.fileType = 0;

  while ((str = FileUtil.readContinuedLine(s, str3)) != null) 
    {
      // Every line read, including blank and "#:" lines, is counted, so LedDefinition gets the
      // line's number in the file.
      i++;

      if (str.equals(""))
	continue;

      // a "#:" line sets the file type for the following entries
      if (str.startsWith("#:"))
	{
	  this.fileType = (byte)(int)AddressUtils.parseNumberAt(str, null, 2);
	}
      else {
		// spareP is reset before each entry so that LedDefinition can reject the line, and a
		// rejected line is not stored.
		MainMvConf.spareP = true;

		LedDefinition entry = new LedDefinition(str, this.sourceName, i, this.fileType, this);
		if (MainMvConf.spareP) 
		{
		    // The list grows to fit the entry's index and leaves null gaps: index 5 in a table of
		    // size 2 gives size 6 with slots 2 to 4 null. A later entry with the same index
		    // replaces the earlier one.
		    if (entry.index >= size()) 
		    {
		      setSize(entry.index + 1);
		    }
		    setElementAt(entry, entry.index);
		}
	  }
    }

    if ((in = s[0]) != null) 
	{
      FileUtil.closeQuietly(in);
      s[0] = null;
    }
}

/**
 * Returns null past the end of the table and for gap slots.
 */
public final LedDefinition getEntry(int index)
{
  if (index < size()) {
    return (LedDefinition)elementAt(index);
  }
  return null;
}

public final int indexOfEntry(LedDefinition entry) {
  for (int i = 0; i < size(); i++)
    if ((LedDefinition)elementAt(i) == entry) {
      return i;
    }
  return -1;
}

/**
 * Writes each evaluated entry's value into s at its index. Returns 1 if any value changed, 0 if
 * none did, and -1 if the range list fails to parse or an entry reports error -1000. A null
 * paramString selects every index.
 */
final int evaluateEntries(CtrlWindow win, String paramString, char[] s, StringBuffer buf)
  
{
	
	int res = 0;
  NumRange[] range = new NumRange[20];
  for (int k = 0; k < 20; k++)
    range[k] = new NumRange();

  int g = 0;

  if (size() == 0) {
    return 0;
  }
  int numRanges;
  if (paramString != null) 
    {
      // parseVarList fills at most 20 ranges; none, or a failure, gives -1.
      if ((numRanges = win.parseVarList(paramString, range, 20)) <= 0) 
	
		return -1;
    }
    else 
    {
      numRanges = 1;
      range[0].start = 0;
      range[0].end = (size() - 1);
    }

  VariablePage vPage = win.variableTable;
  for (int m = 0; m < numRanges; m++) 
    {
      // An end of 0 means a single index, so a range with start 3 and end 0 covers only entry 3.
      int end = range[m].end == 0 ? range[m].start : range[m].end;

      for (int k = range[m].start; k <= end; k++)
      {
	LedDefinition entry;
	  // Gap slots and entries with type 100 or more are skipped.
	  if (((entry = getEntry(k)) == null) || (entry.type >= 100))
	    continue;

	// Once a type 10 entry has been reached, any result other than -1000 ends the evaluation with
	// 1, and the later entries are not evaluated.
	if (entry.type == 10)
	  {
			if (k < s.length) {
			res = entry.updateMatrix(vPage, s, k, buf);
	      }
	      if (res != -1000) {
			return 1;
	      }
	  }
      else if (this.fileType == 0) {
			res = entry.evaluateColor(vPage, buf);
		}
      else {
			res = entry.evaluateState(vPage, buf, win);
		}

	if (res == -1000) 
	  {
	    log.warn(new StringBuilder().append("error in ").append(this.sourceName).append("").append(k).append("\n").append(buf.toString()).toString());
	    return -1;
	  }

		// An index beyond s is logged and not stored, but evaluation goes on.
		if (k >= s.length)
	  {
	    log.warn(new StringBuilder().append(win.dialogName).append(":caught leds error bad led=").append(k).append(">=").append(s.length).toString());
		}
	  else 
	  {
			if (s[k] != res) 
		{
		  g = 1;
		  s[k] = (char)res;
			}
	  }
	  }
    }
  // When the slot just past the entries holds 65535, it is reset to 0 and 1 is returned even if no
  // value changed. For example, with 4 entries and s[4] == 65535, s[4] becomes 0.
  if ((g != 0) || ((size() < s.length) && (s[size()] == 65535))) 
	{
    if (size() < s.length) {
		s[size()] = '\000';
      }
	  return 1;
		}
  return 0;
}

	/**
	 * Uses the table whose id is win.flags and finds the first entry whose box holds the cursor.
	 * win.startCol and win.startRow are set to the cursor's offset from that box, in cells for a
	 * grid. Returns null when there is no id, no table, an empty table or no hit.
	 */
	public static LedDefinition findEntryAtCursor(CtrlWindow win) {
		WebClient linked;
		int x0 = 0;
		int y0 = 0;
		int x1 = 0;
		int y1 = 0;
		int cursorX;
		int cursorY;
		LedDefinition e0 = null;
		boolean bDone = false;

		char e = 1;
		char v = 1;

		int id;

		if ((id = win.flags) <= 0) {
			return null;
		}
		KernelTable table;
		if ((table = win.view.getLedItem(id)) == null) {
			return null;
		}

		int size;
		if ((size = table.size()) == 0) {
			return null;
		}
		// With a linked client, the cursor comes from it. If the client names an entry through x3,
		// that entry's unset size is filled from x4 and x5.
		if (win.linked == null) {
			cursorX = win.nameIndex;
			cursorY = win.nameIndex2;
		} else {
			linked = win.linked;

			cursorX = linked.x1;
			cursorY = linked.x2;
			if (linked.x3 != -1) {
				LedDefinition entry;
				if ((entry = table.getEntry(linked.x3)) != null) {
					if (entry.colors == null) {
						if (entry.values[0] == 0) {
							entry.values[0] = (char) linked.x4;
							entry.values[1] = (char) linked.x5;
						}
					} else if ((short) entry.colors[0] <= 0) {
						entry.colors[0] = (char) linked.x4;
						entry.colors[1] = (char) linked.x5;
					}
				}
			}
		}

		DeviceDesc d = win.context != null ? win.context.model : MainMvConf.context.settings;

		for (int i = 0; i < size; i++) {
			LedDefinition e1;
			if ((e1 = table.getEntry(i)) == null) {
				continue;
			}

			// Box sizes: type 4 takes its size from colors, then values, else 10 by 10; type 9
			// from values, else 10 by 10. Type 1 uses the device config colours: mode 0 gives 4
			// before and 2 after the point, mode 1 takes margins from dims[1..4], and other modes
			// take a width and height from dims[1] and dims[2]. Other types are skipped.
			x0 = x1 = e1.posX;
			y0 = y1 = e1.posY;
			if (e1.type == 4) {
				if ((e1.colors != null) && ((short) e1.colors[0] > 0)) {
					x1 = e1.posX + e1.colors[0];
					y1 = e1.posY + e1.colors[1];
				} else if ((e1.values != null) && ((short) e1.values[0] > 0)) {
					x1 = e1.posX + e1.values[0];
					y1 = e1.posY + e1.values[1];
				} else {
					x1 = e1.posX + 10;
					y1 = e1.posY + 10;
				}
			} else if (e1.type == 9) {
				if ((e1.values != null) && ((short) e1.values[0] > 0)) {
					x1 = e1.posX + e1.values[0];
					y1 = e1.posY + e1.values[1];
				} else {
					x1 = e1.posX + 10;
					y1 = e1.posY + 10;
				}
			} else if (e1.type == 1) {
				char[] dims;
				if ((dims = d.config.colours)[0] == 0) {
					x1 = x0 + 2;
					x0 -= 4;
					y1 = y0 + 2;
					y0 -= 4;
				} else if (dims[0] == 1) {
					x1 = x0 + dims[3];
					x0 -= dims[1];
					y1 = y0 + dims[4];
					y0 -= dims[2];
				} else {
					x1 = x0 + dims[1];
					y1 = y0 + dims[2];
				}
			} else if (e1.type == 10) {
				// grid entry: checked last, the search stops after it
				char[] ratio = e1.colors;
				// The grid box is the cell count times the cell size: values {8,4} and colors
				// {10,12} at (0,0) give a box to (80,48) with cells 10 by 12.
				x1 = e1.posX + e1.values[0] * ratio[0];
				y1 = e1.posY + e1.values[1] * ratio[1];

				e = ratio[0];
				v = ratio[1];
				bDone = true;
			} else {
				continue;
			}
			// The first containing box wins and stops the search.
			if ((cursorX >= x0) && (cursorX <= x1) && (cursorY >= y0) && (cursorY <= y1)) {
				bDone = true;
				e0 = e1;
			}
			if (bDone)
				break;
		}
		// Without a hit, offsets are measured from (0,0). A grid reached without a hit still
		// leaves its cell sizes in e and v.
		if (e0 == null) {
			x0 = y0 = 0;
		}
		// A zero cell size is raised to 1 so the divisions below cannot divide by zero.
		if (e == 0) {
			e = 1;
		}
		if (v == 0) {
			v = 1;
		}
		// With a grid at (0,0) and cells 10 by 12, cursor (35,30) gives startCol 3 and startRow 2.
		win.startCol = ((cursorX - x0) / e);

		win.startRow = ((cursorY - y0) / v);

		return e0;
	}
}
