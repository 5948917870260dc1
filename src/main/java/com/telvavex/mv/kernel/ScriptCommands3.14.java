package com.telvavex.mv.kernel;

import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.util.AddressUtils;

public class ScriptCommands3
{
  public CardSpec config = null;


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
      if (var.data.getType() == 4) word_to_change = var.data.getByteArray().toString();
      else index_to_change = (int) var.data.getInt();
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
      newWord = var2.data.getByteArray().toString();
    }

    if (size < 4) deli_str = " ";
    else deli_str = arr[3];


    if ((ch = deli_str.charAt(0)) == '\\' && deli_str.charAt(1) == 't') deliminator = '\t';
    else deliminator = ch;

    str1 = str1Var.data.getByteArray().toString();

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

        str1Var.data.setByteArray(buf.toString());
        str1Var.data.setInt(j2);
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

    str1Var.data.setByteArray(str1);
    strBuff = str1Var.data.getByteArray();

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

    str1Var.data.setInt(j2);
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
      str51 = index_var.data.getByteArray().toString();
    }


    window.view.setLine(listbox_ID, str51, k);
    if (reselect)
    {
      window.view.selectLine(listbox_ID, k);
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
    EntryRegistry.getInstance().unlinkServer(window);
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
      MainMvConf.context.stations.clear(section);
    }
    else
    {
      Device2 context = window.context;
      if (context != null)
      {
        context.record.values[0] = 0;
        context.pendingCount = 0;
        context.record.count = 0;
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
    wnd.view.close();
    MainMvConf.context.runMode = null;
    MainMvConf.context.embedded = null;
    MainMvConf.startApplication();
    return -1;
  }



  public static int forwardCommand(CtrlWindow window, Command command)
  {
    if (MainMvConf.context.host != null)
    {
      return ScriptCommands.handleCloseTab(window, command);
    }
    else  MainMvConf.exitApplication();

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
      if (window.linked != null && window.linked.account != null)
        newlevel = window.linked.account.slot;
      else newlevel = UserAuthManager.currentLevel;
      window.variables[command.resultIndex] = newlevel;
      return 1;
    }

    var = window.resolveArgument(1, 0, false);
    if (var == null) return -1;
    newlevel = (int) var.getNumber() - 1;

    var = window.resolveArgument(1, 1, false);
    if (var == null) return -1;

    usrname = var.data.getByteArray().toString();
    if (usrname.equals(" ")) usrname = "";


    if (!usrname.equalsIgnoreCase("debugging"))
    {
      if (!UserAuthManager.loadAccounts(command.params)) return 0;
    }


    if (MainMvConf.context.host != null &&
        usrname.equalsIgnoreCase("debugging") && UserAuthManager.currentLevel == 1)
    {

      CtrlWindow newView = MainMvConf.context.windowManager.openWindow("@debug", null, null, window.linked, null);

      if (newView != null)
      {
        MenuRegistry.getInstance();
        MenuDefinition menu = MenuRegistry.getMenu("@local\\debug", true);

        if (menu != null)
        {
          newView.view.showMenu(menu);
        }
      }

      window.view.close();
      return -1;
    }


    if ((var = window.resolveArgument(1, 2, false)) == null) return -1;
    str = var.data.getByteArray().toString();


    for (i = 0; i < UserAuthManager.accounts.size(); i++)
    {
      account = (UserAccount) UserAuthManager.accounts.elementAt(i);
      if (!str.equalsIgnoreCase(account.userName))
      {
        continue;
      }
      found = true;
      if (UserAuthManager.passwordSlots[newlevel].flags != 0)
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

    if (window.linked == null) MainMvConf.mainWindow.refresh();
    if (MainMvConf.context.host != null)
    {
      window.view.close();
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
      if (UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].flags == 0)
        window.variables[command.resultIndex] = 0;
      else window.variables[command.resultIndex] = 1;
      return 1;

    }

    for (i = 0; i < 4; i++)
    {
      if ((var = window.resolveArgument(1, i, false)) == null)

        return -1;

      if (i < 3)
      {
        arr[i] = var.data.getByteArray().toString();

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
    UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].flags = (byte) newflags;
    if (!arr[1].equals(arr[2]))
    {
      window.view.showMessage("verify not OK");
      return -1;
    }
    UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].encoding =
        UserAuthManager.scramblePassword(arr[1], encodedPW, UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].encoding, true);

    UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].password = encodedPW.toString();

    UserAuthManager.currentUser.password = UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].password;
    UserAuthManager.currentUser.encoding = UserAuthManager.passwordSlots[UserAuthManager.currentLevel - 1].encoding;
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


    if (isDelete) retrieved.removeAttribute(parname, save, isRuntime);
    else retrieved.setAttribute(parname, parvalue, save, isRuntime);

    return 1;
  }
}
