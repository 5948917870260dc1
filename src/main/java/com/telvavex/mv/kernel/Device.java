/*
 * Builds one node of a device tree from a config line of the form "title typeId displayName
 * typeName", plus a settings file named after the node's path. The path and some defaults come
 * from the parent node. A type name groups the device into a DeviceType kept in the shared static
 * registry. The settings file is read as "key = value" lines: label, startup and icon path are
 * matched by key text, and the other settings by their position. A "Link" setting copies another
 * device's settings instead. Timeout, retries and default cards that are still unset are then
 * inherited from the parent.
 */
package com.telvavex.mv.kernel;

import java.awt.Image;
import java.io.BufferedReader;
import java.util.Vector;

import com.telvavex.util.AddressUtils;

public final class Device
{
  /**
   * Shared by every Device, this list holds one DeviceType per distinct type name; lookups walk it
   * linearly.
   */
  static final Vector registry = new Vector(12, 10);

  DeviceType type = null;

  public String title = null;

  public String lineText = null;

  public String path = null;

  public int typeId = 0;
  int    cardCount = 0;
  Device parent = null;
  boolean flag3 = false;
  boolean flag4 = false;
  boolean flag5 = false;
  boolean flag6 = false;

  boolean flag7 = false;
  boolean flag8 = false;
  boolean flag9 = false;
  boolean flag10 = false;
  boolean flag11 = false;
  char modeChar = '\0';
  int    slotSize = 0;
  int    timeout = 0;
  private int    retries = 0;
  int[]  defaultCards = null;
  /**
   * Filled from settings position 16 by parseColours; copyFrom copies the values element by
   * element, so each device keeps its own array.
   */
  public char[] colours = new char[5];
  String label = null;

  String displayName = null;
  public String startupFile = null;
  public String iconPath = null;
  public Image icon = null;
  /** Extra modules the type loads (none unless set) */
  public String additionalModules = null;
  /** Set once the generic window was given to a model of this type */
  boolean autoNamed = false;
  /** First slot and count of extra slots of the device window */
  int extraStart = 0, extraCount = 0;
  /** Display flags of the type */
  public int flags = 0;

  /**
   * Takes over a linked device's settings. The defaultCards array is shared by reference, not
   * copied. startupFile, icon, type and flags are not taken over.
   */
  private void copyFrom(Device donor)
  {
    this.title = donor.title;
	this.lineText = donor.lineText;
	this.path = donor.path;
	this.typeId = donor.typeId;
	this.cardCount = donor.cardCount;
	this.parent = donor.parent;
	this.flag3 = donor.flag3;
	this.flag4 = donor.flag4;
	this.flag5 = donor.flag5;
	this.flag6 = donor.flag6;
	this.flag7 = donor.flag7;
	this.flag8 = donor.flag8;
	this.flag9 = donor.flag9;
	this.flag10 = donor.flag10;
	this.flag11 = donor.flag11;
	this.modeChar = donor.modeChar;
	this.slotSize = donor.slotSize;
	this.timeout = donor.timeout;
	this.retries = donor.retries;
	this.defaultCards = donor.defaultCards;
	for (int i = 0; i < 5; i++) {
	  this.colours[i] = donor.colours[i];
	}
	this.label = donor.label;
	this.displayName = donor.displayName;

    this.iconPath = donor.iconPath;
}

Device(String str, Device papa)
{
  this.label = null;
  this.displayName = null;

	// A null line gives a node titled "Station" with no path, parent or settings file.
	if (str == null) 
  {
    this.title = "Station";
		return;
	}

  String[] tokens;

  if ((tokens = AddressUtils.splitFields(' ', str, 4)).length == 0) throw new IllegalArgumentException();

  this.title = tokens[0];
  this.parent = papa;

  // typeId and cardCount start from the parent's values. A parent with a negative typeId builds
  // the path from the grandparent's path, which must then be non-null.
  if (papa != null) {
    this.typeId = this.parent.typeId;
    this.cardCount = this.parent.cardCount;
    if (papa.typeId < 0)
	{
      Device g = this.parent.parent;
      this.path = (g.path + '/' + this.parent.title + '/' + this.title);
    }
    else {
      this.path =
		AddressUtils.joinParts(this.parent.path, this.title, '/');
	}
  }
	else {
    this.path = this.title;
		}

  if (tokens.length > 1) {
    this.typeId = (int)AddressUtils.parseNumberDefault(tokens[1]);
	}
	// A third field not starting with '/' becomes the display name, with underscores turned into
	// spaces: "Core_Switch" becomes "Core Switch".
	if ((tokens.length > 2) && (tokens[2].charAt(0) != '/')) 
	{
    this.displayName =
	  tokens[2].replace('_', ' ');
	}
  this.type = null;
	int i = 0;

	if ((tokens.length >= 2) && (tokens[1].charAt(0) != '/')) {
    i = (int)AddressUtils.parseNumberDefault(tokens[1]);
	}
  // A device joins a type when a fourth field not starting with '/' names it, or when typeId lies
  // in 16..116. In that range the fourth field is ignored and the type is "User Defined Device
  // Types"; for example typeId 20 always lands there.
  if (((tokens.length > 3) && (tokens[3].charAt(0) != '/')) || ((i >= 16) && (i <= 116)))
	{
	String str1;
	if ((i < 16) || (i > 116))
	  str1 = tokens[3].trim();
  else {
    str1 = "User Defined Device Types";
	}

	str1 = str1.replace('_', ' ');

  // Reuses a registered type with the same name, ignoring case, or creates and registers a new
  // one.
  DeviceType type1 = findDeviceType(str1);
  this.type = type1;
	if (type1 == null) {
    this.type = (type1 = new DeviceType(str1));
    registry.add(type1);
	}

  type1.devices.add(this);
  }

  // The settings file name is '@', the path, a backslash, then the title; path "net/r1" with title
  // "r1" gives "@net/r1\r1".
  str = '@' + this.path+"\\"+this.title;

  BufferedReader in = null;
  BufferedReader[] s = null;
  String str2;

  if ((in = FileUtil.openReader(str, "", "", true)) != null) 
  {
		s = new BufferedReader[1];
    s[0] = in;
    str = FileUtil.resolvePath(str, "");
		int i1 = 0;
    // "key = value" lines; plain settings are numbered by their position in the file
    while ((str2 = FileUtil.readContinuedLine(s, str)) != null) 
	{
      // Blank lines are skipped before counting, so they do not shift the positions of later
      // settings.
      if (str2.equals("")) continue;
	  i1++;

		int i2;
      // 61 is '='. Lines with no '=', or with nothing after it, still use up a position.
      if ((i2 = str2.indexOf(61)) != -1)
	{
		int j;
	  if ((j = AddressUtils.skipBlanks(str2, i2 + 1)) != -1) 
      {
		// These keys are found anywhere in the line, value included. Decrementing i1 keeps them
		// from taking a position.
		if (str2.indexOf("abel") != -1) {
		  this.label = str2.substring(j);
		  i1--;
		  continue;
		}
				if (str2.indexOf("tartup") != -1) 
		{
		  this.startupFile = str2.substring(j);
		  i1--;
		  continue;
				}
				if (str2.indexOf("conpath") != -1) 
		{
		  this.iconPath = str2.substring(j);
		  i1--;
		  continue;
		}
		String line = str2;
		str2 = str2.substring(j);
		// Positions: 1 line text, 2 card count, 3 to 11 flags set by a leading '+', 12 mode char,
		// 13 slot size, 14 timeout, 15 retries, 16 colours, 17 default cards. Later positions are
		// ignored.
		switch (i1) 
		{
			case 1:
		  this.lineText = str2;
			  // For a link, the linked device's settings replace this one's, but its own typeId
			  // and parent are kept. Returning here skips the rest of the file and the inheritance
			  // from the parent.
			  if (line.indexOf("Link") != -1) 
		  {
		    Device linked;
		    this.lineText = this.lineText.trim();
						int origTypeId = this.typeId;

						if((linked = MainMvConf.context.config.findLine(this.lineText)) == null) 
			{
			  MainMvConf.context.root.view.showMessage("Message", new StringBuilder().append("cannot find device link to : ").append(this.lineText).toString());
			  return;
							}
		  copyFrom(linked);
		  this.typeId = origTypeId; this.parent = papa;
		  return;
		}
		break;
			case 2:
		  this.cardCount = (int)AddressUtils.parseNumberDefault(str2);
			  break;
			case 3:
			  if (str2.charAt(0) == '+') this.flag3 = true;
				break;
			case 4:
			  if (str2.charAt(0) == '+') this.flag4 = true;
				break;
			case 5:
			  if (str2.charAt(0) == '+') this.flag5 = true;
				break;
			case 6:
			  if (str2.charAt(0) == '+') this.flag6 = true;
				break;
			case 7:
			  if (str2.charAt(0) == '+') this.flag7 = true;
				break;
			case 8:
			  if (str2.charAt(0) == '+') this.flag8 = true;
				break;
			case 9:
			  if (str2.charAt(0) == '+') this.flag9 = true;
				break;
			case 10:
			  if (str2.charAt(0) == '+') this.flag10 = true;
				break;
			case 11:
			  if (str2.charAt(0) == '+') this.flag11 = true;
				break;
			case 12:
			  this.modeChar = str2.charAt(0);
				break;
			case 13:
			  this.slotSize = (int)AddressUtils.parseNumberDefault(str2);
				break;
			case 14:
			  this.timeout = (int)AddressUtils.parseNumberDefault(str2);
				break;
			case 15:
			  this.retries = (int)AddressUtils.parseNumberDefault(str2);
				break;
			case 16:
			  parseColours(str2, this.colours);
				break;
			case 17:
		  // The card count used for the check must already have been read at position 2.
		  this.defaultCards = parseDefaultCards(str2, this.cardCount, this.title);
			}
    }
      }
    }

    if ((in = s[0]) != null) {
      FileUtil.closeQuietly(in);
      s[0] = null;
    }
  }

	// Zero or null values count as unset and are taken from the parent.
	if (this.parent != null) {
	if (this.timeout == 0) 
		this.timeout = this.parent.timeout;
	if (this.retries == 0) 
		this.retries = this.parent.retries;
	if (this.defaultCards == null)
      this.defaultCards = this.parent.defaultCards;
  }
	// Element 0 holds the count and one entry follows per card, so cardCount 3 gives {3,0,0,0}.
	if ((this.cardCount > 0) && (this.defaultCards == null)) 
  {
    this.defaultCards = new int[this.cardCount + 1];
    this.defaultCards[0] = this.cardCount;
		for (i = 1; i < this.cardCount + 1; i++)
      this.defaultCards[i] = 0;
  }
}

	/**
	 * Counts the space-separated numbers in s and warns when they differ from the expected count
	 * i, but sizes the result by the actual count. parseNumberAt returns in ai1[0] where the next
	 * number starts. For example, "5 7" with i 3 logs a warning and returns {2,5,7}.
	 */
	private static int[] parseDefaultCards(String s, int i, String s1)
{
  int j;
	if ((j = AddressUtils.countFields(s, ' ')) != i)
    CardSpec.log.warn(new StringBuilder().append("default_cards in file ").append(s1).append(".ino should have ").append(i).append(" types").toString());

	int ai[];
  (ai = new int[j + 1])[0] = j;
	int k = 0;
  int ai1[] = new int[1];
	for (int l = 1; l < j + 1; l++)
  {
    ai[l] = (int)AddressUtils.parseNumberAt(s, ai1, k);
    k = ai1[0];
  }

  return ai;
}

	/**
	 * A leading '-' leaves ac unchanged. Otherwise up to five comma-separated numbers are read
	 * into ac in order. Reading stops at the first number not followed by a comma, or at a comma
	 * that ends the string, and later slots keep their old values.
	 */
	private static void parseColours(String s, char ac[])
{
	if (s.charAt(0) == '-') return;

	int ai[] = new int[1];
	for (int i = 0; i < 5;) {
    ac[i++] = (char)(int)AddressUtils.parseNumber(s, ai);

		if (s.charAt(ai[0]) != ',') return;

		if (ai[0] + 1 >= s.length()) return;

    s = s.substring(ai[0] + 1);
  }
}

	/**
	 * Case-insensitive linear search of the registry; returns null when no type matches.
	 */
	private static DeviceType findDeviceType(String s)
  {
    for (int i = 0; i < registry.size(); i++) 
	{
      DeviceType type;
		if ((type = (DeviceType)registry.elementAt(i)).name.equalsIgnoreCase(s))
	{
	  return type;
    }
	}
  return null;
}

public final String toString()
{
  return new StringBuilder().append("Line1: ").append(this.title).append(", ").append(this.lineText).toString();
}
}
