package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;

import java.io.BufferedReader;

public class ScriptCommands3
{
  Describer describer = null;

  static int getListBoxValue(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '/')) {
      long[] arrayOfLong = new long[1];
      if (!paramCtrlWindow.parseNumber(paramCommand.params.substring(1), arrayOfLong)) return -1;
      int i = (int)arrayOfLong[0];
      MibItem localMibItem;
      if (((localMibItem = paramCtrlWindow.description.findItem(i, paramCtrlWindow)) != null) && ((localMibItem.type.charAt(1) == 'j') || (localMibItem.type.charAt(1) == 'd')) && (localMibItem.type.length() >= 3) && (localMibItem.type.charAt(2) != 'l')) {
        i |= 32768;
      }
      int j = paramCtrlWindow.view.getSelectedValue(i);
      paramCtrlWindow.variables[paramCommand.resultIndex] = j; return 1;
    }
    return paramCommand.reportError(paramCtrlWindow, "params must be : (/list-box-id)");
  }

  static int setProtocolType(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    int i = 0; String[] arrayOfString = null;
    int j;
    if (paramCommand.params != null) { arrayOfString = AddressUtils.split('+', paramCommand.params, 2); i = arrayOfString.length; }
    if (i <= 0) { paramCtrlWindow.variables[paramCommand.resultIndex] = MainMvConf.context.description.settings.protocols;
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
    paramCtrlWindow.connection.settings.protocols = j;
    return 1;
  }

  static int getListBoxCount(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    int i;
    if ((paramCommand.params != null) && (paramCommand.params.charAt(0) == '/')) {
      i = (int)AddressUtils.parseNumber(paramCommand.params, null, 1);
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
    if ((localVariable = paramCtrlWindow.getVariable(0, 0, true)) == null) return -1;
    for (i = 0; i < j; i++)
    {
      int m;
      int k;
      if (c == '[') {
        k = m = 0;
      } else {
        k = arrayOfNumRange[i].low;
        m = arrayOfNumRange[i].high;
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
    paramCtrlWindow.view.showHelp(str4, j, l1, arrayOfString[0]);
    return 1;
  }

  static int getIndexes2(CtrlWindow paramCtrlWindow, Command paramCommand)
  {
    String[] arrayOfString;
    int i;
    if ((paramCommand.resultIndex != 0) && (paramCommand.params != null) && (paramCommand.params.charAt(0) == '^')
        && ((arrayOfString = AddressUtils.split(' ', paramCommand.params, 2)) != null) && ((i = arrayOfString.length) > 0)) {
      Variable localVariable2;
      if ((localVariable2 = paramCtrlWindow.getVariable(paramCommand.resultIndex, 0, true)) == null) return -1;
      Variable localVariable1;
      if ((localVariable1 = paramCtrlWindow.resolveValue(paramCommand.params, false, null)) == null) return -1;
      int k = localVariable1.length;
      if ((i >= 2) && (arrayOfString[1].equalsIgnoreCase("VARARRAY"))) {
        VariableTable localVariableTable = paramCtrlWindow.getVarTable(paramCommand.targetVar, true);
        for (int m = 0; m < k; m++) {
          Variable localVariable3;
          if ((localVariable3 = localVariableTable.find(m)) == null) {
            localVariable3 = localVariableTable.create(m);
          }
          // values are bytes, stored unsigned
          int n = localVariable1.values[m];
          if (n < 0) n += 256;
          localVariable3.data.setValue(n, (short)2);
        }
      } else {
        localVariable2.data.setSize(k);
        localVariable2.data.setType((short)5);
        for (int m = 0; m < k; m++) {
          int n = localVariable1.values[m];
          if (n < 0) n += 256;
          localVariable2.data.setChar(m, (char)n);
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
            if (localVariable1.data.get(m) != localVariable2.data.get(m)) { n = 1;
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
    paramCtrlWindow.view.getLineText(m, i, localStringBuffer);
    Variable localVariable;
    (localVariable = paramCtrlWindow.getVariable(paramCommand.resultIndex, 0, true)).setString(localStringBuffer.toString());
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
        localVariable.data.setSize(i + 1);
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
    if ((k = paramCtrlWindow.parseNumberRanges(arrayOfString[1], arrayOfNumRange, 20)) == -1) { k = paramCommand.reportError(paramCtrlWindow, "findNumber: Problems with range=" + arrayOfString[1]);
      return k; }

    if (!paramCtrlWindow.parseNumber(arrayOfString[0], arrayOfLong)) { i = paramCommand.reportError(paramCtrlWindow, "findNumber: Problems with number=" + arrayOfString[0]);
      return i; }

    int m = (int)arrayOfLong[0];
    if ((j > 2) && (arrayOfString[2].charAt(0) == 'I')) {
      if ((m == 0) || (k < m)) { i = paramCommand.reportError(paramCtrlWindow, "index \"" + m + "\"is out of range");
        return i; }
      i = arrayOfNumRange[(m - 1)].low;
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
    int i = (int)AddressUtils.parseNumber(arrayOfString[1], null, 1);
    paramCtrlWindow.view.selectAllLines(i, paramCommand.params.charAt(0) == '+');
    return 1;
  }

  static int getListBoxLines(CtrlWindow paramCtrlWindow, Command paramCommand) {
    VariableTable localVariableTable = null; int n = 0; int i1 = 0; int[] arrayOfInt1 = new int[1];

    if ((paramCommand.params == null) || (paramCommand.params.charAt(0) != '/')) { n = paramCommand.reportError(paramCtrlWindow, "params must be : (/list-box-id)");
      return n; }

    n = (int)AddressUtils.parseNumber(paramCommand.params, null, 1);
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
    paramCtrlWindow.variableTable.store(localVariableTable, paramCommand.resultIndex);
    return 1;
  }
}
