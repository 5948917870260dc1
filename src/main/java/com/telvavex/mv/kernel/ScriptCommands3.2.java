package com.telvavex.mv.kernel;

import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.util.AddressUtils;
import java.io.File;
import java.util.Date;

/**
 * Script command handlers; each returns 1 for success or true, 0 for failure or false, and -1 when
 * a variable cannot be resolved or a result arrives later.
 */
public class ScriptCommands3
{
  public CardSpec config = null;
  WidgetKind bitmapCache = null;
  KernelTable config2 = null;

  /**
   * Runs an external command line given as the first parameter, with an optional mode THREAD, WAIT
   * or SHELL; a third field is split off but not read.
   */
  static int runApp2(Context paramContext, Command paramCommand)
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
          new Context(null, str2, paramContext, paramContext.context, null, 0, null, null, 0, null, null);
          MainMvConf.lanjData = bool1;
          MainMvConf.spareZ = bool2;
          return 1;
        }
      }
      if (j > 1) {
        if (arrayOfString1[1].equals("THREAD")) {
          paramContext.view.launch(str1, " ", true);
        } else if (arrayOfString1[1].equals("WAIT")) {
          // A leading '@' stands for the data directory, e.g. "@tool.exe" becomes dataDir +
          // separator + "tool.exe"; only the WAIT form does this.
          if (str1.charAt(0) == '@')
            str1 = MainMvConf.dataDir + File.separator + str1.substring(1);
          paramContext.view.launch(str1, " ", true);
        } else {
          if (!arrayOfString1[1].equals("SHELL"))
            return paramCommand.reportError(paramContext, "runApp: problem with 2nd parameter");
          // SHELL is honoured only on Windows; elsewhere the command returns 0 without launching
          // anything.
          if (MainMvConf.platform != OsType.Windows)
            return 0;
          paramContext.view.launch("explorer", str1, false);
        }
      }
      else {
        paramContext.view.launch(str1, " ", false);
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "syntax should be : runApp(commandlineVAR [THREAD|WAIT|SHELL [SHOW|HIDE|MINIMIZED]]);");
  }

  /**
   * Checks that a variable holds only hex digits and that its length lies within minlen..maxlen
   * inclusive; an empty value always gives 0.
   */
  static int isOctStrCorrect2(Context paramContext, Command paramCommand) {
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
  static int setCurDev2(Context paramContext, Command paramCommand) {
    DeviceRecord localDeviceRecord = null;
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
            && (localDeviceRecord.info.deviceName.equalsIgnoreCase(localVariable.data.getBuffer().toString())))
        {
          k = 1;
          break;
        }
      }
      // When nothing matches, the current device is left unchanged and the result is 0.
      if (k == 0) return 0;

      paramContext.context = localDeviceRecord;
      MainMvConf.context.currentDevice = localDeviceRecord;
      MainMvConf.context.currentNode = localDeviceRecord.node;
      int m = localDeviceRecord.node.kind.flags;
      AlarmManager.clearAlarm(localDeviceRecord.info.deviceName, paramContext.linked, localDeviceRecord);
      return 1;
    }
    return paramCommand.reportError(paramContext, "should be : setCurDev(^var1 [MAP_NAME])");
  }

  /**
   * Selects a device by its 1-based number, e.g. 1 is devices.get(0); NOSELECT only sets the
   * script's own device without changing the global selection.
   */
  static int setCurrDevNumb2(Context paramContext, Command paramCommand)
  {
    long[] arrayOfLong = new long[1];
    String[] arrayOfString1;
    int m;
    if ((paramCommand.params != null) && ((arrayOfString1 = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null)
        && ((m = arrayOfString1.length) > 0) && (paramContext.parseNumber(arrayOfString1[0], arrayOfLong)))
    {
      long l = arrayOfLong[0];
      DeviceRecord localDeviceRecord;
      // The 1-based number is narrowed to int before the subtraction, so a number of 0 asks for
      // index -1.
      if ((localDeviceRecord = MainMvConf.context.devices.get((int)(l - 1L))) == null)
        return 0;
      paramContext.context = localDeviceRecord;
      if ((m >= 2) && (arrayOfString1[1].equalsIgnoreCase("NOSELECT"))) {
        return 1;
      }
      MainMvConf.context.currentDevice = localDeviceRecord;
      MainMvConf.context.currentNode = localDeviceRecord.node;
      int n = localDeviceRecord.node.kind.flags;
      AlarmManager.clearAlarm(localDeviceRecord.info.deviceName, paramContext.linked, null);
      if ((m >= 2) && (arrayOfString1[1].equalsIgnoreCase("GOTHERE")))
      {
        MapPage localMapPage = MainMvConf.findMap(paramContext.context.name);
        if (paramContext.context.view != null)
        {
          localMapPage.currentView = paramContext.context.view;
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
  static int setRawBytes(Context paramContext, Command paramCommand) {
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
  static int isFileNameCorrect2(Context paramContext, Command paramCommand) {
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
  static int isAlNumString2(Context paramContext, Command paramCommand) {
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
  static int addParDevice(Context paramContext, Command paramCommand)
  {
    int i = (int)AddressUtils.parseNumberAt(paramCommand.params, (int[])null, 1);
    DeviceRecord localDeviceRecord = null;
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
        localDeviceRecord.info.modified = 1;
        if (k != 0) {
          localDeviceRecord.status = 1;
        }
        if ((MainMvConf.runMode == PlatformMode.NONE) && (k == 0))
        {
          MainMvConf.context.mainWindow.view.addDevice(localDeviceRecord, str2, (int)localVariable1.data.getNumber(), null);
        }
        // The first interface starts pending unless INITASREADY was given.
        localDeviceRecord.info.interfaces[0].pending = (n != 0 ? 0 : 1);
      }
      MainMvConf.context.currentNode = localDeviceRecord.node;
      MainMvConf.context.currentDevice = localDeviceRecord;

      for (int i3 = 0; i3 < i2; i3++) {
        localDeviceRecord.info.interfaces[0].address.bytes[i3] = arrayOfChar[i3];
      }
      // A 16-byte address gets format 0, any other length format 1.
      if (i2 == 16)
        localDeviceRecord.info.interfaces[0].address.format = 0;
      else
        localDeviceRecord.info.interfaces[0].address.format = 1;
      localDeviceRecord.info.readCommunity = localVariable4.data.getBuffer().toString();
      localDeviceRecord.info.writeCommunity = localVariable5.data.getBuffer().toString();
      if (localVariable9 != null) {
        localDeviceRecord.info.comment = localVariable9.data.getBuffer().toString();
      }
      if (i1 != 0) {
        localDeviceRecord.info.register(localDeviceRecord.info.deviceName, true);
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "Error in addParDevice");
  }

  static int setComboNumber2(Context paramContext, Command paramCommand) {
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
        n = paramContext.description.getControl(i1, paramContext).id;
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
        paramContext.view.setItemText(n, localStringBuffer.toString(), true);
      } else {
        if (!paramContext.parseNumber(arrayOfString[1], arrayOfLong)) {
          return paramCommand.reportError(paramContext, "setComboNumber: problem with number");
        }
        int i2 = (int)arrayOfLong[0];
        paramContext.view.setItemNumber(n, i2);
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "should be : setComboNumber(item|/id var/numb/reg [STRING])");
  }

  /**
   * Reads a control's item number into a $ register or a ^ variable; -1 from the view means no
   * selection and gives 0.
   */
  static int getComboNumber2(Context paramContext, Command paramCommand) {
    long[] arrayOfLong = new long[1];
    String[] arrayOfString;
    if ((paramCommand.params != null) && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null) && (arrayOfString.length >= 2)
        && ((arrayOfString[0].charAt(0) == '@') || (arrayOfString[0].charAt(0) == '/')))
    {
      int i;
      if (arrayOfString[0].charAt(0) == '@') {
        int j = (int)AddressUtils.parseNumberAt(arrayOfString[0], (int[])null, 1);
        i = paramContext.description.getControl(j, paramContext).id;
      } else {
        if (!paramContext.parseNumber(arrayOfString[0].substring(1), arrayOfLong)) {
          return paramCommand.reportError(paramContext, "getComboNumber: problem with conrtol id");
        }
        i = (int)arrayOfLong[0];
      }
      int k;
      if ((k = paramContext.view.getItemNumber(i)) == -1) {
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
  static int openCurrentMap(Context paramContext) {
    if ((paramContext.context != null) && (paramContext.context.node != null)) {
      UserAccount localUserAccount;
      if (((localUserAccount = UserAuthManager.resolveUser(paramContext)).components != null) && (localUserAccount.components.size() > 0)
          && (paramContext.context.name != null) && (localUserAccount.findComponent(paramContext.context.name) == null))
      {
        paramContext.view.showMessage("Access Error: " + localUserAccount.userName + " is not allowed to enter map:" + paramContext.context.name + "!");
        // A denied access still returns 1, so the script carries on.
        return 1;
      }
      if (paramContext.context.node.kind.name.equalsIgnoreCase("SUBMAP"))
        MainMvConf.context.mainWindow.openDialog("DLG_SUBMAP", "@extdir\\submap", null);
      else
        paramContext.context.open(MainMvConf.context.mainWindow, paramContext.linked);
    }
    return 1;
  }

  /**
   * Formats a time in seconds into the target variable; seconds are multiplied by 1000 for Date.
   */
  static int convertTime2(Context paramContext, Command paramCommand) {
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
  static int setDevWinDialog2(Context paramContext, Command paramCommand) {
    StringBuffer localStringBuffer = new StringBuffer("");
    String[] arrayOfString;
    int i;
    if ((paramCommand.params != null) && (paramContext.context != null) && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 2)) != null)
        && ((i = arrayOfString.length) > 0) && (paramContext.quoteInto(arrayOfString[0], localStringBuffer)))
    {
      paramContext.context.overrideName = localStringBuffer.toString();
      if ((i >= 2) && (arrayOfString[1].equalsIgnoreCase("REOPEN"))) {
        if (paramContext.context.window != null)
          paramContext.context.window.view.refresh();
        paramContext.context.open(MainMvConf.context.mainWindow, paramContext.linked);
      }
      return 1;
    }
    return paramCommand.reportError(paramContext, "syntax should be : setDevWinDialog(dialogresname [REOPEN]);");
  }

  static int closeDevice(Context paramContext) {
    if (paramContext != null) EntryRegistry.getInstance().unlinkServer(paramContext);
    return 1; }

  /**
   * Queues an asynchronous lookup for an address held in the variable; -1 tells the caller the
   * result is delivered later.
   */
  static int resolveIP2(Context paramContext, Command paramCommand) {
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
  static int resolveIPname2(Context paramContext, Command paramCommand) {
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
  static int arpGetMac(Context paramContext, Command paramCommand) {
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
  static int checkTCPIPdev2(Context paramContext, Command paramCommand) {
    Variable localVariable1 = null;
    String[] arrayOfString;
    if ((paramCommand.resultIndex != '\0') && (paramCommand.params != null) && (paramCommand.params.charAt(0) == '^')
        && ((arrayOfString = AddressUtils.splitFields(' ', paramCommand.params, 1)) != null) && (arrayOfString.length > 0))
    {
      // The outer check already requires resultIndex to be nonzero, so this branch and the setLong
      // below are never reached.
      if ((paramCommand.resultIndex == '\0') &&
        ((localVariable1 = paramContext.resolveRegister(paramCommand.resultIndex, 0, true)) == null))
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
}
