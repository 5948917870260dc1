/*
 * Holds one parsed script line and runs it. parse and the private constructor split a text line
 * into an optional target variable, a numeric call code (icall), parameter text and an optional
 * external-module index, and track brace nesting through the shared Describer. execute picks a
 * handler by icall from one of two numberings, chosen by the scope's mode; tracing through
 * logCommand may come first. dispatch takes a result table that arrives later, stores or merges it
 * into the window's variables or the device's interface list, then moves the window to the next
 * line or to the branch slot. Most methods read and write global state in MainMvConf, such as the
 * current context and the trace flags.
 */
package com.telvavex.mv.kernel;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.MapPanel;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.ServiceRouter;
import com.text.format.Formatter;

public class Command {
  private static final Logger log = Logger.getLogger(Command.class.getName());

  /**
   * First token required on every three-token line of the definition files read by loadDefines. A
   * three-token line that starts with anything else shows an error and stops reading that file.
   */
  static final String DIRECTIVE = "#define";

  /**
   * Name looked up in listAa or listAb at index icall, or the external entry's name when a module
   * is given. It is null when icall lies beyond the table or the module entry is missing.
   */
  public String methodName;
  /**
   * Text between the first non-blank after '(' and the last ')' of the line. Leading blanks are
   * dropped and trailing ones kept, so "_7( a b )" gives "a b ". It stays null when there are no
   * parentheses or they hold only blanks.
   */
  public String params;
  /**
   * Everything from the first non-blank up to the first '=', set only when text comes before the
   * '_'. storeResult reads its first character: '^' means a named variable and '$' means a
   * numbered slot in n.variables.
   */
  public String targetVar;
  public int depth;
  /**
   * Number parsed from targetVar starting at its second character, so "^12" gives 12. It is used
   * as the slot index in n.variables and in the variable table; parsing sets it to 0xFF for a
   * directly written code 3 under a nonzero mode.
   */
  public char resultIndex;
  char flag;
  /**
   * Call code parsed after the '_' (and after any module name); execute switches on it. Zero marks
   * a record that has no call: the empty record, or a module entry that was not found.
   */
  public int icall;
  /**
   * Slot recorded when a closing brace pops a level whose slot was positive. dispatch jumps there
   * to skip a nested block or after an end-of-table reply. The value 0xFFFF makes dispatch drop
   * the reply without moving the window.
   */
  public char branchChar;
  /**
   * dispatch and case 47 treat lineNo + 1 as the next line; nothing here assigns it.
   */
  public char lineNo;
  /**
   * Scope depth taken at parse time. Error messages print it as the "line", and logCommand checks
   * it against the trace line range.
   */
  public char column;
  /**
   * One-based index into ExternalFunction.REGISTRY; zero means the call is built in. When nonzero,
   * execute hands the call to ExternalFunction.execute before looking at any other code.
   */
  int dllIndex;
  public Describer scope;
  /**
   * Shared buffer for trace text: logCommand clears it and writes the header, execute and dispatch
   * add to it, and SnmpUtil.writeLog writes it out.
   */
  StringBuffer trace = new StringBuffer();
  /**
   * Executor built for this record; several handlers in both switches are delegated to it.
   */
  CommandExecutor ops;

  private boolean released = false;
  /**
   * Time of the first call to logCommand on this record. Later trace lines show milliseconds since
   * then, so each record has its own clock.
   */
  private long startTime = 0;

  /**
   * The guard in release keeps the two deregistration calls from running twice, even if release is
   * also reached some other way.
   */
  @Override
  protected void finalize() throws Throwable {
    release();
    super.finalize();
  }

  /**
   * Synchronized with the released flag so the registry and router entries for this record are
   * dropped at most once.
   */
  private synchronized void release() {
    if (released) {
      return;
    }
    released = true;
    EntryRegistry.getInstance().clearServer(this);
    ServiceRouter.detachHost(this);
  }

  /**
   * Returns null for lines that only change nesting, so callers must skip null results. "{" raises
   * the phase by one. A "}" whose enclosing level has no positive slot only lowers the phase. Any
   * other line, including a "}" whose level holds a positive slot, becomes a Command.
   */
  public static Command parse(String line, Describer scope, DeviceDesc dev)
    throws IOException {
    int start;
    // A line of only blanks gives -1 here and is rejected with IOException rather than a null
    // result.
    if ((start = AddressUtils.skipBlanks(line, 0)) == -1)
      throw new IOException();
    char ch;
    if ((ch = line.charAt(start)) == '{') {
      scope.setPhase(scope.getPhase() + 1);
      return null;
    }
    // With phase 0 this test fails and the constructor raises "extra }". With a positive slot the
    // constructor reads the slot, clears it and keeps it as branchChar.
    if (ch == '}' && scope.getPhase() > 0) {
      if (scope.getSlot(scope.getPhase() - 1) <= 0) {
        scope.setPhase(scope.getPhase() - 1);
        return null;
      }
    }
    Command cmd = new Command(line, scope, dev);
    return cmd;
  }

  /**
   * Uses the byte constructor, which passes a null line. The main constructor lets only
   * EmptyMethodRecord through in that case, so the result has icall 0, no name and a null scope.
   * The IOException it declares is wrapped in a RuntimeException.
   */
  public static Command createEmpty() {
    try {
      return new EmptyMethodRecord((byte) 0);
    } catch (IOException ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  /*
   * A line is either a closing brace or has the form
   * [target=]_[\module\]code[(params)]; a leading '|' is read as '@'.
   */
  private Command(String line, Describer scope, DeviceDesc dev)
    throws IOException {
    // scope and ops are set before the null check, so even the empty record gets its own
    // CommandExecutor.
    this.scope = scope;
    ops = new CommandExecutor(this);

    Vector table;
    int param_offs;
    int name_len = -1;
    String name = null;

    // A null line is allowed only for the EmptyMethodRecord subclass; any other class gets
    // IllegalArgumentException.
    if (line == null) {
      if (this instanceof EmptyMethodRecord) {
        return;
      }
      throw new IllegalArgumentException();
    }

    // The code numbering depends on the mode: mode 0 reads names from listAa (loaded from
    // @methods.h), any other mode from listAb (@commands.h). execute uses the same mode test to
    // pick between its two switches.
    if (this.scope.getMode() != 0) {
      table = MainMvConf.listAb;
    } else {
      table = MainMvConf.listAa;
    }
    int start;
    if ((start = AddressUtils.skipBlanks(line, 0)) == -1)
      throw new IOException();
    char ch = line.charAt(start);
    // Both values are taken before any brace handling, so a closing-brace record first holds the
    // depth it closes.
    this.depth = this.scope.getPhase();
    this.column = (char) this.scope.getDepth();
    if (ch == '|') {
      line = line.substring(0, start) + "@" + line.substring(start + 1);
    } else if (ch == '{') {
      throw new IllegalStateException();
    } else if (ch == '}') {
      if (this.depth == 0)
        throw new MethodException(this, "extra }", line);
      int slot;
      this.depth--;
      this.scope.setPhase(this.depth);
      if ((slot = this.scope.getSlot(this.depth)) > 0) {
        if (this.scope.getMode() != 0) {
          this.icall = 3;
        } else {
          this.icall = 2;
        }
        this.branchChar = (char) slot;
        this.scope.clearSlot(this.depth, 0);
        this.depth++;
        this.methodName = (String) table.elementAt(this.icall);
        return;
      }
      throw new IllegalStateException();
    }
    // Text before the '_' is the assignment prefix; a line with no '_' at all is not a command.
    int pos1;
    if ((pos1 = line.indexOf('_', start)) == -1)
      throw new MethodException(this, "invalid command", line);
    String prefix = line.substring(start, pos1);
    pos1++;
    // A backslash right after '_' starts a module name that runs to the next backslash. In
    // "^1=_\net\12(a b)" the name is "net" and pos1 then points at "12". name_len records where
    // the name starts; it stays -1 when there is no module.
    if (line.charAt(pos1) == '\\') {
      name_len = ++pos1;
      if ((pos1 = line.indexOf('\\', pos1)) == -1)
        throw new MethodException(this, "invalid dll_name",
          line);
      name = line.substring(name_len, pos1);
      pos1++;
    }
    // Only a non-empty prefix needs an '='. targetVar is taken from the line start up to it, and
    // resultIndex skips targetVar's first character, so "^12=_5" gives "^12" and 12.
    if (prefix.length() != 0) {
      int pos2;
      if ((pos2 = line.indexOf('=', start)) == -1)
        throw new MethodException(this, "missing \'=\' sign", line);
      this.targetVar = line.substring(start, pos2);
      this.resultIndex = (char) AddressUtils.parseNumberAt(this.targetVar, null,
        1);
    }
    int[] param_offs_arr = new int[1];

    // parseNumberAt leaves in param_offs_arr[0] the index where the number ended, and the
    // parameter scan starts there. The char cast keeps only the low 16 bits of the code.
    this.icall = (char) AddressUtils.parseNumberAt(line, param_offs_arr, pos1);
    param_offs = param_offs_arr[0];
    if (this.icall == 0) {
      throw new MethodException(this, "invalid command", line);
    }
    // Text after the code must start with '(' and have a ')' at or after it. The last ')' of the
    // line is used, so nested parentheses stay inside params.
    if ((pos1 = AddressUtils.skipBlanks(line, param_offs)) != -1) {
      int pos2;
      if (line.charAt(pos1) != '('
        || (pos2 = line.lastIndexOf(')')) < pos1) {
        throw new MethodException(this, "invalid params", line);
      }
      int pos3;
      if ((pos3 = AddressUtils.skipBlanks(line, pos1 + 1)) != -1
        && pos3 < pos2) {
        this.params = line.substring(pos3, pos2);
      }
    }

    // A named module is looked up with the true flag; an empty name ("_\\5") means the device's
    // own module, found by dev.name with false. An index of 0 is an error whose message depends on
    // whether a name was given.
    if (name_len != -1) {
      if (name.length() > 0) {
        this.dllIndex = ExternalFunction.REGISTRY.findOrRegister(name, true);
      } else {
        this.dllIndex = ExternalFunction.REGISTRY.findOrRegister(dev.name, false);
      }
      if (this.dllIndex == 0) {
        String msg;
        if (name == null || name.equals("")) {
          msg = "this device does not have a DLL module";
        } else {
          msg = "module is not a DLL";
        }
        throw new MethodException(this, msg, line);
      }
      ModuleDefinition mt;
      ExternalFunction module;
      // Module and entry tables are zero-based, hence dllIndex - 1 and icall - 1. A missing entry
      // does not throw: the record keeps icall 0 and a null method name.
      if ((mt = ExternalFunction.REGISTRY.getModule(this.dllIndex - 1)) == null
        || (module = mt.getEntry(this.icall - 1)) == null) {
        this.icall = 0;
        return;
      }
      this.methodName = module.name;
      return;
    }
    // A built-in code beyond the table leaves methodName null; execute's default branch reports
    // unknown codes when they run.
    Vector vector = table;
    this.methodName = this.icall >= vector.size() ? null : (String) vector.elementAt(this.icall);
    // A code 3 written directly under a nonzero mode gets resultIndex 0xFF and no branch slot. A
    // brace-made code 3 instead returns earlier with branchChar holding the popped slot.
    if (this.scope.getMode() > 0 && this.icall == 3) {
      this.resultIndex = '\u00ff';
      this.branchChar = 0;
    }
  }

  /** reportError under the name some handlers call it by. */
  public final int error(CtrlWindow n, String msg) {
    return reportError(n, msg);
  }

  /**
   * Always returns -1, so handlers can pass it on as their own result. When n is null the current
   * context is used. A record that is the context's handler only writes msg to its window's view.
   * Any other record gathers device name, parameters and IP, aborts the chain of windows up to the
   * owner, and logs a warning.
   */
  public final int reportError(CtrlWindow n, String msg) {
    String prefix = "";
    String command_params = "";
    String dev_name = "";
    if (n == null)
      n = MainMvConf.context.currentContext;
    if (this == MainMvConf.context.handler) {
      n.view.addLine(10, msg);
      return -1;
    }
    if (n != null) {
      if (n.description != null) {
        dev_name = n.description.getName();
        if (this.params != null) {
          // Variables in params are expanded only when the description's mode is positive;
          // otherwise the raw text is printed.
          if (n.description.getMode() > 0) {
            command_params = SnmpUtil.expandVariables(this.params, n);
          } else {
            command_params = this.params;
          }
        }
      } else {
        dev_name = n.dialogName;
      }
      if (n.context != null && n.context.getIp() != null) {
        prefix = n.context.getIp();
      }
    }
    if (dev_name == null) {
      dev_name = "undefined";
    }
    // Walks from n up the parent chain, setting aborted on each window, and stops at the owner or
    // at a window in state -1. The walk ends at the first window that is its device's main window
    // (other than the settings context): its first counter is reset and, unless
    // DialogFrame.removeDevice returns true or there is no view, the device icon state is set to
    // 0.
    while (n != null && n != MainMvConf.context.owner) {
      if (n.state == -1)
        break;
      // With echo on, the owner's frame is set again for each visited window, so it ends up with
      // the frame of the last window visited.
      if (MainMvConf.echoEnabled) {
        MainMvConf.context.owner.frame = n.frame;
      }
      n.aborted = true;
      CtrlWindow tmp_n = n;
      n = n.parent;
      if (tmp_n.context != null && tmp_n.context != MainMvConf.settings && tmp_n == tmp_n.context.window) {
        if (tmp_n.counters != null) {
          tmp_n.counters[0] = 0;
        }
        if (DialogFrame.removeDevice(tmp_n.context) ||
          tmp_n.context.view == null) {
          break;
        }
        tmp_n.context.view.setState(0, true); // the device icon's status
        break;
      }
      // Windows that do not end the walk get a frame refresh posted; the window that ends it does
      // not.
      ServiceRouter.postFrameRefresh(tmp_n);
    }
    // The message spans three lines: device IP and descriptor file with the line taken from
    // column, then methodName with the shown parameters, then msg.
    String err = "dev=" + prefix + " : method error in : " + dev_name
      + ".dsc : line " + (int) this.column + "\n   " + this.methodName + " ("
      + command_params + ")\n  " + msg + "\n";
    log.warn(err);
    return -1;
  }

  /**
   * On the root window a record with code 0 returns 0 before any global state is touched. In every
   * other case lastCommand and currentContext are set first, so handlers and reportError see this
   * record and window.
   */
  final int execute(CtrlWindow n) {
    if (n == MainMvConf.rootWindow && this.icall == 0) {
      return 0;
    }
    int mode = n.description.getMode();
    int result;
    // A nonzero savedFlags means an earlier rejected trace masked bits 1 and 8. They are restored
    // here so the filter is checked again for this command.
    if (MainMvConf.traceFilter.savedFlags != 0) {
      MainMvConf.traceFlags = MainMvConf.traceFilter.savedFlags;
      MainMvConf.traceFilter.savedFlags = 0;
    }
    MainMvConf.context.lastCommand = this;
    MainMvConf.context.currentContext = n;
    // Bit 8 turns on command tracing. Echo is off while the trace line is built and is put back
    // afterwards, whether or not logCommand accepted the trace.
    if ((MainMvConf.traceFlags & 8) != 0) {
      boolean save = MainMvConf.echoEnabled;
      MainMvConf.echoEnabled = false;
      if (logCommand(n) != 0) {
        // The target is shown first as "target= ", with variables expanded under a nonzero mode,
        // followed by either the bare parameters or "name (params)".
        if (this.targetVar != null) {
          String target;
          if (mode != 0) {
            target = SnmpUtil.expandVariables(
              this.targetVar, n);
          } else {
            target = this.targetVar;
          }
          this.trace.append(target + "= ");
        }
        char type;
        String cmd_params;
        if (this.params != null) {
          if (mode != 0) {
            cmd_params = SnmpUtil.expandVariables(this.params, n);
          } else {
            cmd_params = this.params;
          }
        } else {
          cmd_params = "";
        }
        if (this.icall == 1 && n.description.getMode() > 0) {
          this.trace.append(cmd_params + " : ");
        } else {
          this.trace.append(this.methodName + " (" + cmd_params
            + ") : ");
        }
        // Scans the raw params for '^' and '$' references and adds ",name=value" for each. For '^'
        // the object is resolved by SnmpUtil.parseObjectRef and its text is cut to 30 characters
        // plus "...". For '$' the number is parsed and, when it is inside n.variables, the
        // expanded name and the stored number are added. wokring moves past each marker, and the
        // loop ends when pos_ptr[0] is -1 or nothing is left.
        int[] pos_ptr = new int[1];
        String wokring = this.params;
        int pos = 0;
        StringBuffer real_val_buf = new StringBuffer("");
        StringBuffer sb_2 = new StringBuffer("");
        while (wokring != null
          && (pos = AddressUtils.indexOfAnyChar(wokring, "^$")) != -1) {
          type = wokring.charAt(pos);
          real_val_buf.setLength(0);
          wokring = wokring.substring(pos + 1);
          if (type == '^') {
            Variable var;
            if ((var = SnmpUtil.parseObjectRef(wokring, pos_ptr, n,
              sb_2)) != null) {
              real_val_buf.append(
                var.data.getText());
              if (real_val_buf.length() >= 30) {
                real_val_buf.setLength(30);
                real_val_buf.append("...");
              }
              this.trace.append(","
                + sb_2 + "=" + real_val_buf.toString());
            }
          } else if (type == '$') {
            if ((pos = (int) AddressUtils.parseNumber(wokring, pos_ptr)) >= 0) {
              if (pos < n.variables.length) {
                String str = SnmpUtil.expandVariables("$" + pos, n);
                this.trace.append(","
                  + str + "=" + n.variables[pos]);
              }
            }
          }
          if (pos_ptr[0] == -1
            || wokring.length() == 0) {
            break;
          }
        }
        SnmpUtil.writeLog(this.trace.toString());
      } else {
        MainMvConf.traceFilter.savedFlags = MainMvConf.traceFlags;
        MainMvConf.traceFlags &= ~9;
      }
      MainMvConf.echoEnabled = save;
    }
    // External modules come first. Next, a nonzero n.count is used up without calling any handler:
    // a count of 3 yields 1 and resets the count to 0. Only after both checks does the code table
    // apply.
    if (this.dllIndex != 0) {
      result = ExternalFunction.execute(this, n);
    } else if (n.count != 0) {
      result = n.count - 2;
      n.count = 0;
    } else if (this.scope.getMode() == 0) {
      switch (this.icall) {
        case 1:
          result = ScriptCommands.handleSwitch(n, this);
          break;
        case 2:
          result = ScriptCommands.continueLoop(n, this);
          break;
        case 3:
          result = ScriptCommands.isIdle(n);
          break;
        case 4:
          result = ScriptCommands3.getVarLength2(n, this);
          break;
        case 5:
          result = ScriptCommands.getAlarmStatus(n, this);
          break;
        case 6:
          result = ScriptCommands.executeLoops(n, this);
          break;
        case 7:
          result = MvConfigHandler.pushConfig(n, this);
          break;
        case 8:
          result = ScriptCommands.replaceCards(n, this);
          break;
        case 9:
          // Codes 9 and 33 both store the number of WebClient sessions in the result slot.
          n.variables[this.resultIndex] = com.telvavex.mv.session.WebClient.sessions.size();
          result = 1;
          break;
        case 10:
          n.variables[this.resultIndex] = MainMvConf.instanceId;
          result = 1;
          break;
        case 12:
          result = ScriptCommands.gotoSlot(n, this);
          break;
        case 13:
          result = ScriptCommands.refreshControls(n, this);
          break;
        case 14:
          result = ScriptCommands.launchBlueprint(n, this);
          break;
        case 15:
          result = ScriptCommands.returnError();
          break;
        case 16:
          result = ScriptCommands.testValue(n, this);
          break;
        case 17:
          result = this.ops.setTitle2(n);
          break;
        case 18:
          result = this.ops.setTitle2(n);
          break;
        case 19:
          result = this.ops.selectLine2(n);
          break;
        case 20:
          result = this.ops.setTitle2(n);
          break;
        case 21:
          result = ScriptCommands.initForLoop(n, this);
          break;
        case 22:
          result = MvConfigHandler.processAction(n, this);
          break;
        case 24:
          result = ScriptCommands.breakLoop(n, this);
          break;
        case 25: {
          int slot = 0;
          Alarm alarm;
          // Codes 25, 26 and 28 cast n to ChildSession, so they need a window of that type. They
          // read the owning alarm's first slot, its index, or its descriptor's base name, with 0
          // or "" when there is no owner.
          if ((alarm = ((ChildSession) n).owner) != null) {
            slot = alarm.first;
          }
          n.variables[this.resultIndex] = slot;
          result = 1;
          break;
        }
        case 26: {
          Alarm alarm = ((ChildSession) n).owner;
          n.variables[this.resultIndex] = alarm != null ? alarm.index : 0;
          result = 1;
          break;
        }
        case 27:
          result = ScriptCommands3.getVarType2(n, this);
          break;
        case 28: {
          Alarm alarm;
          String str;
          if ((alarm = ((ChildSession) n).owner) != null)
            str = alarm.descriptor.config.baseName;
          else
            str = "";
          // The string goes into a variable created at resultIndex, with type code 4.
          n.variableTable.createVariable(this.resultIndex).data.setString(str, (short) 4);
          result = 1;
          break;
        }
        case 29:
          result = ScriptCommands3.snmpSetErrorVar2(n, this);
          break;
        case 30:
          result = ScriptCommands3.setWindowHeight(n, this);
          break;
        case 31:
          // Code 31 does nothing and reports success.
          result = 1;
          break;
        case 32:
          result = ScriptCommands3.runApp2(n, this);
          break;
        case 33:
          n.variables[this.resultIndex] = com.telvavex.mv.session.WebClient.sessions.size();
          result = 1;
          break;
        case 34:
          result = ScriptCommands3.isOctStrCorrect2(n, this);
          break;
        case 35:
          result = ScriptCommands3.setCurDev2(n, this);
          break;
        case 36:
          result = ScriptCommands3.resetState();
          break;
        case 37:
          result = ScriptCommands3.setCurrDevNumb2(n, this);
          break;
        case 39:
          result = ScriptCommands.handleCloseTab(n, this);
          break;
        case 40: {
          String[] ss;
          // Params must have the form "^n = value", with blanks around '=': "^4 = 17" is split
          // into "^4", "=", "17" and passed to assignVariable. A params without a leading '^' and
          // a wrongly shaped one get different error texts.
          result = this.params != null && this.params.charAt(0) == '^'
            ? (ss = AddressUtils.split(' ', this.params, 3)).length >= 3 && ss[1].charAt(0) == '='
              ? ScriptCommands3.assignVariable(n, this, ss[0], ss[2])
              : reportError(n, "changeVar: should be : ^n = value/register/variable")
            : reportError(n, "should be : ^n = value/register/variable");
          break;
        }
        case 42:
          n.variables[this.resultIndex] = n.nestLevel;
          result = 1;
          break;
        case 43:
          result = ScriptCommands3.setRawBytes(n, this);
          break;
        case 44:
          result = this.ops.executeText(n);
          break;
        case 45:
          result = ScriptCommands3.isFileNameCorrect2(n, this);
          break;
        case 46:
          result = ScriptCommands3.isAlNumString2(n, this);
          break;
        case 47: {
          String dialogParams = null;
          String[] ss;
          int length;
          // Params are "dialog descriptor [params]"; fewer than two words is an error, and "-" as
          // the dialog name means an empty one. A child window is created at line lineNo + 1 and
          // the code returns -1 in either case.
          if ((length = (ss = AddressUtils.split(' ', this.params, 3)).length) < 2) {
            result = reportError(n, "must be : dialog_name descriptor_name [params]");
            break;
          }
          if (ss[0].charAt(0) == '-') {
            ss[0] = "";
          }
          String dialogName = ss[0];
          String descName = ss[1];
          if (length > 2) {
            dialogParams = ss[2];
          }
          CtrlWindow child;
          if ((child = new CtrlWindow(dialogName, descName, n, n.context, n.linked, this.lineNo + 1, dialogParams, null, 0,
            null, null)) != MainMvConf.rootWindow) {
            child.id = this.lineNo + 1;
          }
          result = -1;
          break;
        }
        case 48:
          result = ScriptCommands3.addParDevice(n, this);
          break;
        case 49:
          result = ScriptCommands3.setComboNumber2(n, this);
          break;
        case 50:
          result = this.ops.executeOption(n);
          break;
        case 51:
          result = ScriptCommands3.getComboNumber2(n, this);
          break;
        case 52:
          result = ScriptCommands3.convertTime2(n, this);
          break;
        case 53:
          result = ScriptCommands3.setDevWinDialog2(n, this);
          break;
        case 54:
          result = ScriptCommands3.resolveIP2(n, this);
          break;
        case 55:
          result = ScriptCommands3.resolveIPname2(n, this);
          break;
        case 56:
          result = ScriptCommands3.arpGetMac(n, this);
          break;
        case 57:
          result = this.ops.executeAppend(n);
          break;
        case 58:
          result = this.ops.executeMenu(n);
          break;
        case 59:
          result = ScriptCommands3.checkTCPIPdev2(n, this);
          break;
        case 60:
          result = ScriptCommands3.checkTcpIp(n, this);
          break;
        case 61: {
          // Params are evaluated to a one-based device number; an unknown device returns 0 without
          // writing anything. With no params the window's own device is used. The device's IP
          // string goes into the variable at resultIndex.
          long[] ls = new long[1];
          Device2 device;
          if (this.params != null) {
            if (!n.evaluate(this.params, ls)) {
              result = -1;
              break;
            }
            int id = (int) ls[0];
            if ((device = MainMvConf.context.devices.getDevice(id - 1)) == null) {
              result = 0;
              break;
            }
          } else {
            device = n.context;
          }
          String host = device.getIp();
          n.variableTable.createVariable(this.resultIndex).setString(host);
          result = 1;
          break;
        }
        case 62:
          result = ScriptCommands3.changeDeviceType(n, this);
          break;
        case 63:
          result = ScriptCommands3.getDeviceData(n, this);
          break;
        case 64:
          result = this.ops.copyVarsToControls(n);
          break;
        case 65:
          result = this.ops.copyControlsToVars(n);
          break;
        case 66:
          result = ScriptCommands3.refreshLinkedFrames(n);
          break;
        case 67:
          result = ScriptCommands3.setDeviceData(n, this);
          break;
        case 68:
          result = ScriptCommands3.getInterfaceData(n, this);
          break;
        case 69:
          result = ScriptCommands3.setInterfaceData(n, this);
          break;
        case 70:
          result = ScriptCommands3.describeCancel(n, this);
          break;
        case 71:
          n.variables[this.resultIndex] = MainMvConf.context.devices.deviceNumber(MainMvConf.context.traceDevice);
          result = 1;
          break;
        case 72:
          result = ScriptCommands3.describeOk(n, this);
          break;
        case 73:
          result = ScriptCommands3.initDevicesCombo2(n, this);
          break;
        case 74:
          result = ScriptCommands3.openCurrentMap(n);
          break;
        case 75:
          result = ScriptCommands3.closeDevice(n);
          break;
        case 76:
          result = ScriptCommands3.deleteDevice2(n, this);
          break;
        case 77:
          result = ScriptCommands3.isSubStr2(n, this);
          break;
        case 78:
          result = ScriptCommands3.getSlotPos(n, this);
          break;
        case 79:
          result = ScriptCommands3.changeSlotPos2(n, this);
          break;
        case 80:
          result = ScriptCommands3.getComboString2(n, this);
          break;
        case 81:
          result = ScriptCommands3.addComboString2(n, this);
          break;
        case 82:
          result = ScriptCommands3.setWindowSize2(n, this);
          break;
        case 83:
          result = ScriptCommands3.ftpOperation2(n, this);
          break;
        case 84:
          result = ScriptCommands3.compileMib2(n, this);
          break;
        case 85:
          result = ScriptCommands3.typeCast2(n, this);
          break;
        case 86:
          result = ScriptCommands3.setPollingDesc(n, this);
          break;
        case 87:
          result = ScriptCommands3.getHTTPport2(n, this);
          break;
        case 88: {
          long[] ls = new long[1];
          // Evaluates params and makes the result the description's selection; a failed evaluation
          // returns -1 without reporting an error.
          if (!n.evaluate(this.params, ls)) {
            result = -1;
            break;
          }
          int selection = (int) ls[0];
          n.description.setSelection(selection);
          result = 1;
          break;
        }
        case 89:
          result = ScriptCommands3.setHTTPport2(n, this);
          break;
        case 90:
          result = ScriptCommands3.clearDebugLog();
          break;
        case 91:
          result = ScriptCommands3.getSMTPconfig(n, this);
          break;
        case 92:
          result = ScriptCommands3.setSmtpConfig(n, this);
          break;
        case 93:
          result = ScriptCommands3.sendUdpRequest(n, this);
          break;
        case 94:
          result = ScriptCommands3.getService3(n, this);
          break;
        case 95:
          result = ScriptCommands3.sendTcpIpBlocking(n, this);
          break;
        case 96:
          result = ScriptCommands3.checkTcpIpPort(n, this);
          break;
        case 97:
          result = ScriptCommands3.setVarLength2(n, this);
          break;
        case 98:
          result = ScriptCommands3.setVarType2(n, this);
          break;
        case 99:
          result = ScriptCommands3.ping2(n, this);
          break;
        case 100:
          result = ScriptCommands3.runScript2(n, this);
          break;
        case 101:
          result = ScriptCommands3.getVarMibObject(n, this);
          break;
        case 102:
          result = ScriptCommands3.getMibObject(n, this);
          break;
        case 103: {
          com.telvavex.mv.session.WebClient info;
          // When a linked client exists, its id is stored and 1 returned; otherwise -1 is stored
          // and 0 returned.
          if ((info = n.linked) != null) {
            n.variables[this.resultIndex] = n.linkedId;
            result = 1;
            break;
          }
          n.variables[this.resultIndex] = -1L;
          result = 0;
          break;
        }
        case 104:
          result = CommandHandlers.sendHttpRequest2(n, this);
          break;
        case 105:
          result = ScriptCommands3.sendEmail2(n, this);
          break;
        case 106:
          result = ScriptCommands2.setChildDevice(n, this);
          break;
        case 107:
          result = ScriptCommands3.sendAlarm(n, this);
          break;
        case 108:
          // Returns 1 when the device session's findInterface(0, 0, true) is nonzero, else 0.
          result = n.context.session.findInterface(0, 0, true) != 0 ? 1 : 0;
          break;
        case 109:
          result = ScriptCommands3.sendTrap(n, this);
          break;
        case 110:
          result = ScriptCommands3.findDeviceType2(n, this);
          break;
        case 111:
          n.variables[this.resultIndex] = 0;
          result = 1;
          break;
        case 112:
          result = ScriptCommands2.pushCall(n, this);
          break;
        case 132:
          result = ScriptCommands3.getFileLine(n, this);
          break;
        case 133:
          result = ControlCommands.tableGetCell(n, this);
          break;
        case 134:
          result = ScriptCommands3.writeToDeviceLog2(n, this);
          break;
        case 135:
          result = ScriptCommands3.getCardTypeInfo2(n, this);
          break;
        case 136:
          result = ScriptCommands3.makeDateTime2(n, this);
          break;
        case 137:
          result = ScriptCommands3.packIntoVar2(n, this);
          break;
        case 138:
          result = ScriptCommands3.unpackFromVar2(n, this);
          break;
        case 139:
          result = ScriptCommands3.startUDPServer2(n, this);
          break;
        case 140:
          result = CommandHandlers.xmlError(n, this);
          break;
        case 141:
          result = this.ops.getListBox2(n);
          break;
        case 142:
          // Result is 1 either way; the slot tells whether the window has a frame.
          if (n.frame != null) {
            n.variables[this.resultIndex] = 1L;
          } else {
            n.variables[this.resultIndex] = 0L;
          }
          result = 1;
          break;
        case 143:
          n.variables[this.resultIndex] = 1L;
          result = 1;
          break;
        case 144:
          result = ScriptCommands3.getUDPRequest2(n, this);
          break;
        case 145:
          result = ControlCommands.treeGetText(n, this);
          break;
        case 146:
          result = ScriptCommands3.setUDPResponse2(n, this);
          break;
        case 147:
          result = ControlCommands.htmlGetUrl(n, this);
          break;
        case 148: {
          String text = MainMvConf.getStatusText();
          // The true flag, as in initVar below, lets resolveValue create the target variable
          // before the status text is written.
          n.resolveValue(this.targetVar, true, null).setString(text);
          result = 1;
          break;
        }
        case 149:
          result = ScriptCommands3.trimVarArray2(n, this);
          break;
        case 150:
          result = ScriptCommands3.getSNMPAgentConfig2(n, this);
          break;
        default:
          // reportError returns -1, so an unknown code ends the command as an error.
          result = reportError(n, "unknown method icall=" + this.icall);
          break;
      }
    } else {
      // The label lets the nested getWord switch leave this outer switch directly on an error; a
      // plain break would only leave the inner switch and go on to split text that was never set.
      commands: switch (this.icall) {
        case 1:
          result = ScriptCommands3.setWindowHeight(n, this);
          break;
        case 2:
          result = ScriptCommands.handleSwitch(n, this);
          break;
        case 3:
          result = ScriptCommands.continueLoop(n, this);
          break;
        case 4:
          result = ScriptCommands3.isSubStr2(n, this);
          break;
        case 5:
          result = ScriptCommands.getAlarmStatus(n, this);
          break;
        case 6:
          result = ScriptCommands.isIdle(n);
          break;
        case 7:
          result = ScriptCommands.executeLoops(n, this);
          break;
        case 8:
          result = ScriptCommands.returnError();
          break;
        case 9:
          result = ScriptCommands.testValue(n, this);
          break;
        case 10:
          result = ScriptCommands.launchBlueprint(n, this);
          break;
        case 11:
          result = ScriptCommands2.open(n, this);
          break;
        case 12:
          result = ScriptCommands2.popCall(n);
          break;
        case 13:
          result = ScriptCommands3.getVarLength2(n, this);
          break;
        case 14:
          result = ScriptCommands2.selectDevice(n, this);
          break;
        case 15:
          result = ScriptCommands.gotoSlot(n, this);
          break;
        case 16:
          result = this.ops.executeAppend(n);
          break;
        case 17:
          result = this.ops.executeMenu(n);
          break;
        case 18:
          result = ScriptCommands3.describeCancel(n, this);
          break;
        case 19:
          result = ScriptCommands2.findEmptyLine(n, this);
          break;
        case 20:
          result = ScriptCommands3.sendAlarm(n, this);
          break;
        case 21:
          result = ScriptCommands.handleCloseTab(n, this);
          break;
        case 22:
          result = ScriptCommands.refreshControls(n, this);
          break;
        case 23:
          result = ScriptCommands3.openCurrentMap(n);
          break;
        case 24:
          result = ScriptCommands3.resolveIP2(n, this);
          break;
        case 25:
          result = ScriptCommands3.setRawBytes(n, this);
          break;
        case 26:
          result = ScriptCommands3.isFileNameCorrect2(n, this);
          break;
        case 27:
          result = ScriptCommands3.setSmtpConfig(n, this);
          break;
        case 28:
          result = this.ops.selectLine2(n);
          break;
        case 29:
          result = ScriptCommands3.arpGetMac(n, this);
          break;
        case 30:
          result = this.ops.executeText(n);
          break;
        case 31:
          result = ScriptCommands3.isAlNumString2(n, this);
          break;
        case 32:
          result = ScriptCommands3.ping2(n, this);
          break;
        case 33:
          result = ScriptCommands3.setVarLength2(n, this);
          break;
        case 34:
          result = ScriptCommands3.setDevWinDialog2(n, this);
          break;
        case 35:
          result = ScriptCommands3.getSlotPos(n, this);
          break;
        case 36:
          result = ScriptCommands3.addComboString2(n, this);
          break;
        case 37:
          result = ScriptCommands3.setWindowSize2(n, this);
          break;
        case 38:
          result = ScriptCommands3.addParDevice(n, this);
          break;
        case 39:
          result = ScriptCommands3.getComboNumber2(n, this);
          break;
        case 40:
          result = ScriptCommands3.convertTime2(n, this);
          break;
        case 41:
          result = ScriptCommands3.checkTCPIPdev2(n, this);
          break;
        case 42:
          result = this.ops.getListBox2(n);
          break;
        case 43:
          result = ScriptCommands2.pushCall(n, this);
          break;
        case 44:
          result = ScriptCommands.initForLoop(n, this);
          break;
        case 45:
          result = ScriptCommands.breakLoop(n, this);
          break;
        case 46:
          result = ScriptCommands.replaceCards(n, this);
          break;
        case 47:
          result = ScriptCommands3.setCurrDevNumb2(n, this);
          break;
        case 48:
          result = ScriptCommands3.getService3(n, this);
          break;
        case 49:
          result = ScriptCommands2.saveListBox(n, this);
          break;
        case 50:
          result = ScriptCommands3.sendTcpIpBlocking(n, this);
          break;
        case 51:
          result = ScriptCommands3.checkTcpIpPort(n, this);
          break;
        case 52:
          result = ScriptCommands3.getVarType2(n, this);
          break;
        case 53:
          result = ScriptCommands3.snmpSetErrorVar2(n, this);
          break;
        case 54:
          result = ScriptCommands2.loadListBox(n, this);
          break;
        case 55:
          result = ScriptCommands3.setComboNumber2(n, this);
          break;
        case 56:
          result = ScriptCommands3.setCurDev2(n, this);
          break;
        case 57:
          result = ScriptCommands3.resetState();
          break;
        case 58:
          result = ScriptCommands3.clearDebugLog();
          break;
        case 59:
          result = ScriptCommands3.checkTcpIp(n, this);
          break;
        case 60:
          result = ScriptCommands3.resolveIPname2(n, this);
          break;
        case 61:
          result = ScriptCommands3.describeOk(n, this);
          break;
        case 62:
          result = ScriptCommands3.deleteDevice2(n, this);
          break;
        case 63:
          result = ScriptCommands3.getComboString2(n, this);
          break;
        case 64:
          result = ScriptCommands3.ftpOperation2(n, this);
          break;
        case 65:
          result = ScriptCommands3.getSMTPconfig(n, this);
          break;
        case 66:
          result = ScriptCommands3.sendUdpRequest(n, this);
          break;
        case 67:
          result = ScriptCommands3.runScript2(n, this);
          break;
        case 68:
          result = ScriptCommands3.getVarMibObject(n, this);
          break;
        case 69:
          result = CommandHandlers.sendHttpRequest2(n, this);
          break;
        case 70:
          result = MvConfigHandler.pushConfig(n, this);
          break;
        case 71:
          result = MvConfigHandler.processAction(n, this);
          break;
        case 72:
          result = ScriptCommands3.isOctStrCorrect2(n, this);
          break;
        case 73:
          result = ScriptCommands3.refreshLinkedFrames(n);
          break;
        case 74:
          result = ScriptCommands3.setDeviceData(n, this);
          break;
        case 75:
          result = ScriptCommands3.setInterfaceData(n, this);
          break;
        case 76:
          result = ScriptCommands3.getInterfaceData(n, this);
          break;
        case 77:
          result = ScriptCommands3.changeSlotPos2(n, this);
          break;
        case 78:
          result = ScriptCommands3.setHTTPport2(n, this);
          break;
        case 79:
          result = ScriptCommands3.setVarType2(n, this);
          break;
        case 80:
          result = ScriptCommands3.getMibObject(n, this);
          break;
        case 81:
          result = ScriptCommands2.setChildDevice(n, this);
          break;
        case 82:
          result = ScriptCommands3.sendEmail2(n, this);
          break;
        case 83:
          result = ScriptCommands3.sendTrap(n, this);
          break;
        case 84:
          result = ScriptCommands3.findDeviceType2(n, this);
          break;
        case 85: {
          // initVar needs params and a '^' target. An existing variable is left untouched and
          // gives 1. A missing one is created, marked with status 1 and set from params, giving 0.
          // So "^5=_85(10)" sets ^5 to 10 on its first run only.
          if (this.params != null && this.targetVar != null && this.targetVar.charAt(0) == '^') {
            Variable existing;
            if ((existing = n.resolveValue(this.targetVar, false, null, false)) == null) {
              Variable created;
              if ((created = n.resolveValue(this.targetVar, true, null, false)) == null) {
                result = reportError(n, "problem with left part of var=initVar(value)");
                break;
              }
              created.status = 1;
              ScriptCommands3.evaluateOperand(n, created.data, this.params);
              result = 0;
              break;
            }
            result = 1;
            break;
          }
          result = reportError(n, "should be : var=initVar(value)");
          break;
        }
        case 86:
          result = ScriptCommands3.changeDeviceType(n, this);
          break;
        case 87:
          result = ScriptCommands2.saveItems(n, this);
          break;
        case 88:
          result = ScriptCommands2.loadItems(n, this);
          break;
        case 89: {
          long[] ls = new long[1];
          StringBuffer buffer = new StringBuffer("");
          int isItem = 0;
          // getWord needs a '^' target, a nonzero result index and params of the form "i source
          // [delimiter]", split on blanks into at most three words. Example: params 1 "a,b,c" ,
          // gives i = 1, delimiter ',', text a,b,c and the result "b".
          if (this.params != null && this.resultIndex != '\0' && this.targetVar != null
            && this.targetVar.charAt(0) == '^') {
            String[] words;
            int length;
            if ((length = (words = AddressUtils.split(' ', this.params, 3)).length) < 2) {
              result = reportError(n, "getWord: not enough parameters");
              break;
            }
            if (!n.evaluate(words[0], ls)) {
              result = reportError(n, "error in i");
              break;
            }
            int index = (int) ls[0];
            char delimiter;
            // With two words the delimiter is a blank. A backslash word must be "\t" or "\n"; any
            // other escape is an error. Otherwise the word's first character is the delimiter.
            if (length == 2) {
              delimiter = ' ';
            } else if ((delimiter = words[2].charAt(0)) == '\\') {
              char escaped;
              if ((escaped = words[2].charAt(1)) == 't') {
                delimiter = '\t';
              } else {
                if (escaped != 'n') {
                  result = reportError(n, "invalid delimiter");
                  break;
                }
                delimiter = '\n';
              }
            }
            String source = words[1];
            String text;
            switch (words[1].charAt(0)) {
              // Quoted text runs to the next quote, or to the end of the word when there is no
              // closing quote.
              case '"': {
                int end;
                if ((end = source.indexOf('"', 1)) != -1) {
                  text = source.substring(1, end);
                  break;
                }
                text = source.substring(1);
                break;
              }
              // "@k" formats item k of the description with the value i in a temporary variable.
              // The formatted text is used whole (isItem), not split by the delimiter.
              case '@': {
                if (!n.evaluate(source.substring(1), ls)) {
                  result = reportError(n, "error in string (item)");
                  break commands;
                }
                int itemIndex = (int) ls[0];
                MibItem item;
                if ((item = n.description.entryAt(itemIndex, n)) == null) {
                  result = reportError(n, "error in string (item)");
                  break commands;
                }
                Variable temp;
                if ((temp = n.resolveValue(0, 0, true)) == null) {
                  result = reportError(n, "error in string (item)");
                  break commands;
                }
                temp.data.setLong((long) index);
                if (item.formatValue(null, temp.data, buffer) == 0) {
                  result = reportError(n, "error in string (item)");
                  break commands;
                }
                text = buffer.toString();
                isItem = 1;
                break;
              }
              case '^': {
                Variable var;
                if ((var = n.resolveValue(source, false, null)) == null) {
                  result = reportError(n, "error in string (var)");
                  break commands;
                }
                text = var.data.getText().toString();
                break;
              }
              default:
                result = reportError(n, "should be : var=getWord(i string | var | item [delimiter])");
                break commands;
            }
            if (isItem == 0) {
              String[] parts;
              // Splitting is capped at 255 parts. An index past the end gives a marker text
              // instead of an error: i = 5 with 3 parts stores "5 (enum error, max=3)".
              if ((parts = AddressUtils.split(delimiter, text, 255)).length <= index) {
                text = index + " (enum error, max=" + parts.length + ")";
              } else {
                text = parts[index];
              }
            }
            Variable into;
            if ((into = n.resolveValue(this.targetVar, true, null)) == null) {
              result = reportError(n, "error in into var");
              break;
            }
            // The chosen word is stored as text with type code 4 in the target, which is created
            // when missing.
            into.data.setText(text, (short) 4);
            result = 1;
            break;
          }
          result = reportError(n, "should be : var=getWord(i string | var | item [delimiter])");
          break;
        }
        case 90:
          result = ScriptCommands3.initDevicesCombo2(n, this);
          break;
        case 91:
          result = ScriptCommands3.getHTTPport2(n, this);
          break;
        case 92:
          result = ScriptCommands3.setSNMPAgentConfig(n, this);
          break;
        case 93:
          result = ScriptCommands3.startUDPServer2(n, this);
          break;
        case 94: {
          long[] ls = new long[1];
          // Params are evaluated to a target number that goes to the view with command 2. Missing
          // params are reported; a failed evaluation returns -1 without a report.
          if (this.params == null) {
            result = reportError(n, "should be : sendDClick(var)");
            break;
          }
          if (!n.evaluate(this.params, ls)) {
            result = -1;
            break;
          }
          int target = (int) ls[0];
          n.view.sendCommand(target, 2);
          result = 1;
          break;
        }
        case 95:
          result = ScriptCommands3.addScheduler2(n, this);
          break;
        case 96:
          result = ScriptCommands3.writeToDeviceLog2(n, this);
          break;
        case 98: {
          StringBuffer buffer = new StringBuffer("");
          String[] ss;
          // The first word of params is unquoted into buffer. The result is 1 when the resolved
          // path exists, and 0 when it does not or buffer is empty. Only missing params or a
          // failed unquote produce an error report.
          result = this.params != null && (ss = AddressUtils.split(' ', this.params, 1)) != null && ss.length > 0
            && n.quoteInto(ss[0], buffer)
              ? buffer.length() != 0 && FileUtil.fileExists(FileUtil.resolvePath(buffer.toString())) ? 1 : 0
              : reportError(n, "should be : isFileExist(filepath)");
          break;
        }
        case 99:
          result = ScriptCommands3.compileMib2(n, this);
          break;
        case 100:
          result = ScriptCommands3.typeCast2(n, this);
          break;
        case 101:
          result = ScriptCommands3.setPollingDesc(n, this);
          break;
        case 102:
          result = ScriptCommands3.trimVarArray2(n, this);
          break;
        case 103:
          result = ScriptCommands3.getSNMPAgentConfig2(n, this);
          break;
        case 104: {
          long[] ls = new long[1];
          // With no frame the width change is skipped and 0 returned without an error; otherwise
          // params is evaluated to the factor.
          if (n.frame == null) {
            result = 0;
            break;
          }
          if (!n.evaluate(this.params, ls)) {
            result = reportError(n, "syntax should be :setWindowWidth(koef);");
            break;
          }
          int factor = (int) ls[0];
          n.view.setWindowWidth(factor);
          result = 1;
          break;
        }
        case 105:
          result = ScriptCommands3.getSchedulerByName2(n, this);
          break;
        case 106:
          result = ScriptCommands3.closeSqlResult(n);
          break;
        case 110:
          result = ScriptCommands3.getSchedulerByIndex2(n, this);
          break;
        case 111:
          result = ScriptCommands3.delSchedulerByName2(n, this);
          break;
        case 112:
          result = ControlCommands.tableCreate(n, this);
          break;
        case 113:
          result = ControlCommands.tableAddRow(n, this);
          break;
        case 114:
          result = ControlCommands.tableClear(n, this);
          break;
        case 115:
          result = ScriptCommands3.runApp2(n, this);
          break;
        case 116:
          result = ScriptCommands3.sqlExec2(n, this);
          break;
        case 117:
          result = ScriptCommands3.sqlResults2(n, this);
          break;
        case 118:
          result = ScriptCommands3.setLedImage2(n, this);
          break;
        case 119:
          result = ControlCommands.htmlGetUrl(n, this);
          break;
        case 120:
          result = ControlCommands.tableRefresh(n, this);
          break;
        case 121:
          result = ControlCommands.tableSave(n, this);
          break;
        case 122:
          result = ControlCommands.tableLoad(n, this);
          break;
        case 123:
          result = ControlCommands.refreshDisplay(n);
          break;
        case 124:
          result = ScriptCommands3.setUDPResponse2(n, this);
          break;
        case 125:
          result = ScriptCommands3.sqlConnect(n, this);
          break;
        case 126:
          result = ControlCommands.tableSaveText(n, this);
          break;
        case 127:
          result = ScriptCommands3.getTl1Config(n, this);
          break;
        case 128:
          result = ScriptCommands3.setTl1Config(n, this);
          break;
        case 129:
          result = ScriptCommands3.tl1Answer2(n, this);
          break;
        case 130:
          result = ScriptCommands3.writeFileLine(n, this);
          break;
        case 131:
          result = ScriptCommands3.smoothData(n, this);
          break;
        case 132:
          result = ScriptCommands3.getUserByIndex2(n, this);
          break;
        case 133:
          result = ScriptCommands3.getUserByName2(n, this);
          break;
        case 134:
          result = ScriptCommands3.addNewUser2(n, this);
          break;
        case 135:
          result = ScriptCommands3.deleteUserByIndex2(n, this);
          break;
        case 136:
          result = ScriptCommands3.showWindow(n);
          break;
        case 137:
          result = ControlCommands.tablePrint(n, this);
          break;
        case 138:
          result = CommandHandlers.xmlAnswer2(n, this);
          break;
        case 139:
          result = ScriptCommands3.concatString2(n, this);
          break;
        case 140:
          result = ScriptCommands3.appendFile2(n, this);
          break;
        case 141:
          result = ScriptCommands3.setStartupDesc2(n, this);
          break;
        case 142:
          result = ScriptCommands3.getMainPath(n, this);
          break;
        case 143:
          result = ScriptCommands3.isLineSelected2(n, this);
          break;
        case 144:
          result = ScriptCommands3.selectLineMLB2(n, this);
          break;
        case 145:
          result = ScriptCommands2.saveVars(n, this);
          break;
        case 146:
          result = ScriptCommands2.loadVars(n, this);
          break;
        case 149:
          result = ScriptCommands3.selectCard2(n, this);
          break;
        case 150:
          result = ScriptCommands3.packIntoVar2(n, this);
          break;
        case 151:
          result = ScriptCommands3.getOpenFileName2(n, this);
          break;
        case 153:
          result = ScriptCommands3.editFile2(n, this);
          break;
        case 154:
          result = ScriptCommands3.findDeviceByParam(n, this);
          break;
        case 155:
          result = ScriptCommands3.send2(n, this);
          break;
        case 156:
          result = ScriptCommands3.checkWindowMatch(n, this);
          break;
        case 157:
          result = ScriptCommands3.setBitmap(n, this);
          break;
        case 158:
          result = ScriptCommands3.setGlobalVariable(n, this);
          break;
        case 159:
          result = ScriptCommands3.getIndex2(n, this);
          break;
        case 160:
          result = ScriptCommands3.setCardBitmap(n, this);
          break;
        case 162:
          result = ControlCommands.treeGetText(n, this);
          break;
        case 163:
          // Exits the program; see doExit.
          result = doExit(n);
          break;
        case 164:
          result = ScriptCommands3.unpackFromVar2(n, this);
          break;
        case 165:
          result = ScriptCommands3.getDeviceType(n, this);
          break;
        case 166:
          result = ScriptCommands3.getDeviceName(n, this);
          break;
        case 167:
          n.view.closeWindow();
          result = 1;
          break;
        case 168:
          result = ScriptCommands3.addNewDevice2(n, this);
          break;
        case 169:
          result = ScriptCommands3.refreshUpdate(n);
          break;
        case 170:
          result = ScriptCommands3.resetCounters(n, this);
          break;
        case 171:
          result = ScriptCommands3.showError(n, this);
          break;
        case 172:
          result = ScriptCommands3.showMessage(n, this);
          break;
        case 174:
          result = ScriptCommands3.askConfirm(n, this);
          break;
        case 175:
          result = ScriptCommands3.askYesNo(n, this);
          break;
        case 176:
          result = ScriptCommands3.checkLine(n, this);
          break;
        case 177:
          result = ScriptCommands3.setDisplayFlag(n, this);
          break;
        case 178:
          result = ScriptCommands3.isFeatureEnabled();
          break;
        case 184:
          result = ScriptCommands3.getFileLine(n, this);
          break;
        case 186:
          result = ScriptCommands3.getUDPRequest2(n, this);
          break;
        case 187:
          result = ScriptCommands3.initCombo2(n, this);
          break;
        case 188:
          result = ScriptCommands3.handleVarsFile(n, this);
          break;
        case 189:
          result = ScriptCommands3.copyVar(n, this);
          break;
        case 190:
          result = ScriptCommands3.changeVarIndex(n, this);
          break;
        case 191:
          result = ScriptCommands3.copyVars(n, this);
          break;
        case 192:
          result = ScriptCommands3.scrollListBox(n, this);
          break;
        case 193:
          result = ScriptCommands3.getListBoxValue(n, this);
          break;
        case 194:
          // Code 194 does nothing and returns 0.
          result = 0;
          break;
        case 195:
          result = ScriptCommands3.setProtocolType(n, this);
          break;
        case 196:
          result = ScriptCommands.getQueue(n, this);
          break;
        case 197:
          result = ScriptCommands3.clearOutput(n);
          break;
        case 198:
          // Sets up the bridge from a variable; see applyConfig.
          result = applyConfig(n);
          break;
        case 199:
          result = ScriptCommands3.getListBoxCount(n, this);
          break;
        case 200:
          result = ScriptCommands3.checkListBoxItems(n, this);
          break;
        case 201:
          result = ScriptCommands3.showHelp(n, this);
          break;
        case 202:
          result = ScriptCommands3.getIndexes2(n, this);
          break;
        case 203:
          result = ScriptCommands3.compare2(n, this);
          break;
        case 204:
          result = ScriptCommands3.findFile2(n, this);
          break;
        case 205:
          result = ScriptCommands3.label(n, this);
          break;
        case 206:
          result = ScriptCommands3.getLBString2(n, this);
          break;
        case 207:
          result = ScriptCommands3.setChars2(n, this);
          break;
        case 208:
          result = ScriptCommands3.findNumber2(n, this);
          break;
        case 209:
          result = ScriptCommands3.selectAllLines2(n, this);
          break;
        case 210:
          result = ScriptCommands3.getListBoxLines(n, this);
          break;
        case 211:
          result = ScriptCommands3.selectIds(n, this);
          break;
        case 212:
          result = ScriptCommands3.isBit2(n, this);
          break;
        case 213:
          result = ScriptCommands3.setBit2(n, this);
          break;
        case 214:
          result = ScriptCommands3.subStr2(n, this);
          break;
        case 215:
          result = ScriptCommands3.convertUpTime2(n, this);
          break;
        case 216:
          result = ScriptCommands3.pollCard2(n, this);
          break;
        case 217:
          result = ScriptCommands3.setVersion(n, this);
          break;
        case 218:
          result = ScriptCommands3.clearErrors(n);
          break;
        case 221:
          result = ScriptCommands3.setSubDevice2(n, this);
          break;
        case 222:
          result = ControlCommands.tableSort(n, this);
          break;
        case 223:
          result = ScriptCommands3.getDeviceParam(n, this);
          break;
        case 224:
          result = ScriptCommands3.setDeviceParam(n, this);
          break;
        case 225:
          result = ScriptCommands3.findLBString2(n, this);
          break;
        case 226:
          result = ScriptCommands3.changeWord2(n, this);
          break;
        case 227:
          result = ScriptCommands3.replaceLBString2(n, this);
          break;
        case 228:
          result = ScriptCommands3.toggleEntry(n, this);
          break;
        case 229:
          result = ScriptCommands3.resetRecord(n, this);
          break;
        case 230:
          result = ScriptCommands3.evaluateInHeader(n, this);
          break;
        case 231:
          result = ScriptCommands3.evaluateInHeaderAlt(n, this);
          break;
        case 232:
          result = ControlCommands.tableSetCell(n, this);
          break;
        case 233:
          result = ControlCommands.tableGetRow(n, this);
          break;
        case 234:
          result = ControlCommands.tableGetColumn(n, this);
          break;
        case 235:
          result = ControlCommands.tableRowCount(n, this);
          break;
        case 236:
          result = ControlCommands.tableMenu(n, this);
          break;
        case 237:
          result = ControlCommands.pictureCreate(n, this);
          break;
        case 238:
          result = ScriptCommands3.forwardCommand(n, this);
          break;
        case 239:
          result = ScriptCommands3.login(n, this);
          break;
        case 240:
          result = ScriptCommands3.changePassword(n, this);
          break;
        case 241:
          result = ScriptCommands3.isMapAllowed(n, this);
          break;
        case 242:
          result = ScriptCommands3.getUserParam2(n, this);
          break;
        case 243:
          result = ControlCommands.pictureLine(n, this);
          break;
        case 245:
          result = ScriptCommands3.setUserParam2(n, this);
          break;
        case 246:
          result = ScriptCommands.sendClick(n, this);
          break;
        case 247:
          result = ScriptCommands.alarmMessage(n, this);
          break;
        case 248:
          result = ScriptCommands.findMarkedIndex2(n, this);
          break;
        case 249:
          result = ScriptCommands.debugMessage(n, this);
          break;
        case 250:
          result = ScriptCommands.parse2words2(n, this);
          break;
        case 251:
          result = ScriptCommands.getNVars2(n, this);
          break;
        case 252:
          result = ControlCommands.pictureText(n, this);
          break;
        case 253:
          result = ControlCommands.pictureIcon(n, this);
          break;
        case 254:
          result = ScriptCommands3.logout(n);
          break;
        case 255:
          result = ControlCommands.pictureImage(n, this);
          break;
        case 256:
          result = ScriptCommands.getStrLength2(n, this);
          break;
        case 257:
          result = ScriptCommands.getMenuNumber2(n, this);
          break;
        case 258:
          result = ScriptCommands.getText3(n, this);
          break;
        case 259:
          result = ScriptCommands.var2str2(n, this);
          break;
        case 260:
          result = CommandHandlers.setAlarmDesc(n, this);
          break;
        case 261:
          result = CommandHandlers.pause2(n, this);
          break;
        case 262:
          result = CommandHandlers.pause(n, this);
          break;
        case 263:
          result = CommandHandlers.clientCliOpen(n, this);
          break;
        case 271:
          result = CommandHandlers.openTcp2(n, this);
          break;
        case 272:
          result = CommandHandlers.xmlError(n, this);
          break;
        case 273:
          result = CommandHandlers.sendTcp2(n, this);
          break;
        case 274:
          result = CommandHandlers.closeTcp2(n, this);
          break;
        case 275:
          result = CommandHandlers.setItemObj2(n, this);
          break;
        case 276:
          result = CommandHandlers.setBitmapEnabled(n, this);
          break;
        case 277:
          result = ScriptCommands.str2var2(n, this);
          break;
        case 278:
          result = CommandHandlers.loadScript(n, this);
          break;
        case 279:
          result = CommandHandlers.addMenu2(n, this);
          break;
        case 280:
          result = CommandHandlers.refreshDisplay(n);
          break;
        case 281:
          result = com.telvavex.mv.logging.ScriptCommands.tftpStart2(n, this);
          break;
        case 282:
          result = com.telvavex.mv.logging.ScriptCommands.tftpStop2(n, this);
          break;
        case 283:
          result = com.telvavex.mv.logging.ScriptCommands.tftpGetBytes2(n, this);
          break;
        case 284:
          result = CommandHandlers.copyOneFile2(n, this);
          break;
        case 285:
          result = ControlCommands.pictureClear(n, this);
          break;
        case 287:
          result = CommandHandlers.getDeviceStats(n, this);
          break;
        case 288:
          result = CommandHandlers.getIfStatsByInd2(n, this);
          break;
        case 289:
          result = ScriptCommands.snmpSendVars2(n, this);
          break;
        case 290:
          result = ScriptCommands.snmpResponse2(n, this);
          break;
        case 291:
          result = ScriptCommands.snmpProxyTimeout2(n, this);
          break;
        case 292:
          result = CommandHandlers.getIfStats2(n, this);
          break;
        case 293:
          result = CommandHandlers.getGroupInfo(n, this);
          break;
        case 294:
          result = CommandHandlers.getUserGroups2(n, this);
          break;
        case 295:
          result = ScriptFunctions.sortVarArray(n, this);
          break;
        case 296:
          result = ScriptFunctions.changeDevice2(n, this);
          break;
        case 297:
          result = CommandHandlers.addUserToGroup2(n, this);
          break;
        case 298:
          result = ControlCommands.setSplitControl(n, this);
          break;
        case 299:
          result = ControlCommands.setDragSource(n, this);
          break;
        case 300:
          result = ControlCommands.setHoverTip(n, this);
          break;
        case 301:
          result = ScriptFunctions.addLBString2(n, this);
          break;
        case 302:
          result = ScriptFunctions.getParams2(n, this);
          break;
        case 303:
          result = CommandHandlers.checkUserPassword2(n, this);
          break;
        case 304:
          result = CommandHandlers.writeToWebPage2(n, this);
          break;
        case 305:
          result = CommandHandlers.getWebClientInfo2(n, this);
          break;
        case 306:
          result = ScriptFunctions.changeChars2(n, this);
          break;
        case 307:
          result = ScriptFunctions.deleteFile2(n, this);
          break;
        case 308:
          result = CommandHandlers.addNewDevType2(n, this);
          break;
        case 309:
          result = CommandHandlers.compareStringTo(n, this);
          break;
        case 310:
          result = ScriptCommands3.makeDateTime2(n, this);
          break;
        case 311:
          result = ScriptCommands3.getCardTypeInfo2(n, this);
          break;
        case 312:
          result = CommandHandlers.mathFunction(n, this);
          break;
        case 313:
          result = CommandHandlers.setDisplayFlag(n, this);
          break;
        case 314:
          result = MapPanel.getLinkData(n, this);
          break;
        case 315:
          result = MapPanel.setLinkData(n, this);
          break;
        case 316:
          result = CommandHandlers.setIfStats(n, this);
          break;
        case 317:
          result = CommandHandlers.getService2(n, this);
          break;
        case 318:
          result = CommandHandlers.setAppService2(n, this);
          break;
        case 319:
          result = CommandHandlers.getDscWinByIndex2(n, this);
          break;
        case 320:
          result = ScriptFunctions.getFileName2(n, this);
          break;
        case 321:
          result = ScriptFunctions.getTrapVars2(n, this);
          break;
        case 322:
          result = CommandHandlers.getDirContents2(n, this);
          break;
        case 323:
          result = CommandHandlers.getFileAttributes2(n, this);
          break;
        case 324:
          result = CommandHandlers.copyDir2(n, this);
          break;
        case 325:
          result = ScriptFunctions.setTrapVars2(n, this);
          break;
        case 326:
          result = ControlCommands.pictureGetItem(n, this);
          break;
        case 327:
          result = ControlCommands.treeCreate(n, this);
          break;
        case 328:
          result = ControlCommands.treeSetNode(n, this);
          break;
        case 329:
          result = ControlCommands.treeSetTooltip(n, this);
          break;
        case 330:
          result = ControlCommands.treeRemoveNode(n, this);
          break;
        case 331:
          result = ControlCommands.tableGetCell(n, this);
          break;
        case 332:
          // Code 332 is reported exactly like an unknown code.
          result = reportError(n, "unknown method icall=" + this.icall);
          break;
        case 333:
          result = ControlCommands.treeGetNode(n, this);
          break;
        case 334:
          result = ControlCommands.htmlCreate(n, this);
          break;
        case 335:
          result = ScriptFunctions.setText3(n, this);
          break;
        case 336:
          result = ScriptFunctions.findChars2(n, this);
          break;
        case 337:
          result = ScriptFunctions.findDeviceIP(n, this);
          break;
        case 338:
          result = CommandHandlers.replaceWord2(n, this);
          break;
        case 339:
          result = ControlCommands.htmlNavigate(n, this);
          break;
        case 340:
          result = ControlCommands.htmlGraph(n, this);
          break;
        case 341:
          result = ControlCommands.setControlStyle(n, this);
          break;
        case 342:
          result = CommandHandlers.copyVarArray(n, this);
          break;
        default:
          result = reportError(n, "unknown method icall=" + this.icall);
          break;
      }
    }
    // Restores any trace flags that logCommand masked for this command, so the masking does not
    // carry over to the next one.
    if (MainMvConf.traceFilter.savedFlags != 0) {
      MainMvConf.traceFlags = MainMvConf.traceFilter.savedFlags;
      MainMvConf.traceFilter.savedFlags = 0;
    }
    return result;
  }

  /**
   * Handles a result table that arrives for this record; vars.count tells the kind of reply. Kind
   * 3 fills the device's interface list, kind 1 sets polling state and drops the table, and the
   * rest store the variables under resultIndex or map them to items, then advance the window.
   * currentContext is set to n for the duration and restored on every exit path.
   */
  public final void dispatch(CtrlWindow n, VariableTable vars) {
    Device2 l;
    int char_mode = 0;
    int nextSlot;
    int pos;
    CtrlWindow saveN = MainMvConf.context.currentContext;

    // Default next line is the one after this record; branch handling below may replace it with
    // branchChar.
    nextSlot = this.lineNo + 1;
    l = null;
    if (n != null)
      l = n.context;
    Describer describer = null;
    if (n != null) {
      describer = n.description;
    }
    MainMvConf.context.currentContext = n;
    if (vars != null) {
      int var = vars.count;
      // Trace bit 1 covers reply kinds 0 and 4, bit 0x40 covers kind 1 and bit 0x80 covers kind 3.
      // For kind 1, state -5 is set first so logCommand labels the line " ALRM".
      if ((MainMvConf.traceFlags & 1) != 0
        && (var == 0 || var == 4)
        || (MainMvConf.traceFlags & 0x40) != 0
        && var == 1
        || (MainMvConf.traceFlags & 0x80) != 0
        && var == 3) {
        if (var == 1 && n != null)
          n.state = -5;
        for (int i = 0; i < vars.size(); i++) {
          vars.getVariable(i);
          if (n != null && logCommand(n) != 0) {
            // A window whose maxItems is -1 has hit the end of its table, so the trace records
            // that and stops after the first variable.
            if (n.maxItems == -1) {
              this.trace.append("RESP: end of table");
              SnmpUtil.writeLog(this.trace.toString());
              break;
            }
            SnmpUtil.isEnabled();
          }
        }
      }
      // Kind 3 adds rows to the device's interface list and always returns here. When the window
      // is at the end of its table, finishRequest closes the request. Otherwise the first
      // variable's values are the row index and an optional second variable gives its name.
      if (var == 3) {
        Variable vt;
        if (n != null && n.maxItems == -1) {
          finishRequest(n, vars, l);
        } else if (vars != null && l != null
          && (vt = vars.getVariable(0)) != null) {
          String text = null;
          Variable v2;
          if (vars.size() == 2 && (v2 = vars.getVariable(1)) != null)
            text = v2.data.getText();
          if (l.interfaces == null)
            l.interfaces = new Vector<>(12, 10);
          int[] idx_cell_ptr = new int[1];
          idx_cell_ptr[0] = -1;
          InterfaceStats ifs;
          // findEntryByIndex either finds the row or leaves an insertion position in idx_cell_ptr;
          // -1 means append. Once the list has reached maxTifs, no row is added and the request is
          // finished instead.
          if ((ifs = l.findEntryByIndex(vt.values, idx_cell_ptr)) == null) {
            if (l.interfaces.size() >= l.maxTifs) {
              finishRequest(n, vars, l);
              MainMvConf.context.currentContext = saveN;
              return;
            }
            l.resetFlag = 1;
            ifs = new InterfaceStats(l,
              vt.values,
              text,
              idx_cell_ptr[0]);
            if (idx_cell_ptr[0] == -1) {
              idx_cell_ptr[0] = l.interfaces.size();
              l.interfaces.add(ifs);
            } else {
              l.interfaces.insertElementAt(ifs,
                idx_cell_ptr[0]);
            }
            // With a set baseY and a single variable, the last index component is lowered by one
            // when it is positive and indexCount < the number of values; values [1, 5, 9] with
            // indexCount 2 become [1, 4, 9]. A variable built from baseX, baseY and those values
            // is then added to vars.
            if (l.model.baseY != -1 && vars.size() == 1) {
              if (l.model.indexCount < vt.values.length
                && vt.values[l.model.indexCount
                  - 1] > 0)
                vt.values[l.model.indexCount - 1]--;
              vars.addVariable(l.model.baseX,
                l.model.baseY,
                l.model.indexCount,
                vt.values, true);
            }
          } else {
            ifs.setName(text);
          }
          // New and existing rows both get their index counter raised and their state set from the
          // first variable's number.
          ++ifs.index;
          ifs.setState((int) vt.data.getLong());
        }
        MainMvConf.context.currentContext = saveN;
        return;
      }
      // Kind 1 sets the window to state -2 and discards the table without moving to another line.
      if (var == 1) {
        if (n != null)
          n.state = -2;
        if (l != null) {
          AlarmTable alarm_tab = l.model.sharedState;
        }
        vars.dispose();
        MainMvConf.context.currentContext = saveN;
        return;
      }
      // A window in state -2 that has no description takes no further replies.
      if (n != null && n.state == -2 && describer == null) {
        vars.dispose();
        MainMvConf.context.currentContext = saveN;
        return;
      }
      // End of table: maxItems is reset and the table discarded. Without a branch slot the window
      // stays where it is; with one it goes on at branchChar.
      if (n != null && n.maxItems == -1) {
        n.maxItems = 0;
        vars.dispose();
        vars = null;
        if (this.branchChar == 0) {
          MainMvConf.context.currentContext = saveN;
          return;
        }
        nextSlot = this.branchChar;
      } else {
        if (var != 4) {
          if (this.resultIndex != 0 && n != null) {
            // Normally the whole table is stored under resultIndex. Code 196 with a nonzero
            // rowCount appends each variable to the existing table instead and sets char_mode, so
            // the window fetches more before moving on.
            if (this.icall != 196 || n.rowCount == 0) {
              n.variableTable.setPage(vars,
                this.resultIndex);
            } else {
              char_mode = 1;
              VariableTable var_ptr = n.variableTable
                .getTable(this.resultIndex);
              for (int i = 0; i < vars.size(); i++) {
                Variable vt;
                if ((vt = vars.getVariable(i)) != null) {
                  pos = var_ptr.size();
                  var_ptr.createVariableAt(pos);
                  var_ptr.setVariable(vt, pos);
                }
              }
              vars.dispose();
              vars = null;
            }
          } else {
            // With no result slot, variables are mapped to items only under a positive description
            // mode and when params does not start with 'S' and its second word starts with '@'.
            // The table is discarded in every case.
            if (describer != null
              && describer.getMode() > 0
              && this.params != null
              && this.params.charAt(0) != 'S'
              && (pos = this.params.indexOf(' ')) != -1
              && (pos = AddressUtils.skipBlanks(
                this.params, pos)) != -1
              && this.params.charAt(pos) == '@') {
              dispatchWithBody(n, vars,
                this.params.substring(pos));
            }
            if (vars != null)
              vars.dispose();
            vars = null;
          }
        }
        Command methodRecord;
        // When the next record is nested deeper than this one, the window jumps to branchChar
        // instead of entering that block.
        if (this.branchChar != 0 && n != null
          && (methodRecord = n.description.stepAt(this.lineNo + 1)) != null
          && methodRecord.depth > this.depth)
          nextSlot = this.branchChar;
      }
      // A branch slot of 0xFFFF drops any table left over and neither moves the window nor changes
      // pending.
      if (this.branchChar == '\uffff') {
        if (vars != null)
          vars.dispose();
      } else if (n != null) {
        // Normal replies lower pending and move the view to nextSlot. In chunked mode another
        // request goes out with the next queued chunk while backupVars still holds entries, and
        // pending is not changed. Once the queue is empty, rowCount is reset and the window moves
        // on.
        if (char_mode == 0) {
          n.pending--;
          n.view.gotoLine(nextSlot);
        } else if (n.backupVars.size() > 0) {
          RequestProcessor.processRequest(this, n,
            1,
            ScriptCommands.dequeueChunk(n),
            n.context.session);
        } else {
          n.rowCount = 0;
          n.pending--;
          n.view.gotoLine(nextSlot);
        }
      }
      MainMvConf.context.currentContext = saveN;
      return;
    }
    // A null table only restores the saved context.
    MainMvConf.context.currentContext = saveN;
  }

  /**
   * Ends an interface-table walk: clears maxItems and zeroes the first indexCount index values of
   * the first and any second variable. A resetFlag of -1 only resets the flag. Otherwise, when
   * purgeEntries returns nonzero or the flag is set, the flag is cleared and, with a set baseY and
   * one variable, a variable with the zeroed index is added to the table. In the remaining case a
   * second variable is removed.
   */
  private static void finishRequest(CtrlWindow n, VariableTable vars, Device2 l) {
    n.maxItems = 0;
    Variable v;
    if (vars == null || l == null || (v = vars.getVariable(0)) == null)
      return;
    Variable v2 = vars.getVariable(1);
    for (int i = 0; i < l.model.indexCount; i++) {
      v.values[i] = 0;
      if (v2 != null)
        v2.values[i] = 0;
    }
    if (l.resetFlag == -1) {
      l.resetFlag = 0;
      return;
    }
    if (l.purgeEntries() != 0 || l.resetFlag != 0) {
      l.resetFlag = 0;
      if (l.model.baseY != -1 && v2 == null) {
        vars.addVariable(l.model.baseX, l.model.baseY,
          l.model.indexCount,
          v.values, true);
      }
    } else if (vars.size() == 2) {
      vars.getVariable(1);
      vars.remove(1);
    }
  }

  /**
   * Maps reply variables to description items. The '@' list in the first word of the request is
   * parsed into at most 30 ranges, and each position in them is paired with the next variable. The
   * counter moves on even when the item or the variable is missing, which keeps later pairs
   * aligned: ranges {3,5} and {8,0} map positions 3, 4, 5 and 8 to variables 0 to 3.
   */
  private void dispatchWithBody(CtrlWindow n, VariableTable table, String snmp_request) {
    NumRange[] blocks = new NumRange[30];
    for (int i = 0; i < 30; i++)
      blocks[i] = new NumRange();
    int count = 0;
    Describer ds = n.description;
    int idx = snmp_request.indexOf(' ');
    if (idx != -1)
      snmp_request = snmp_request.substring(0, idx);
    idx = n.parseVarList(snmp_request, blocks, 30,
      '@');
    for (int i = 0; i < idx; i++) {
      int pos3 = blocks[i].start;
      int pos4 = blocks[i].end;
      // An end of 0 marks a range of one position.
      if (pos4 == 0)
        pos4 = pos3;
      for (int pos = pos3; pos <= pos4; pos++) {
        MibItem entry;
        Variable var;
        if ((entry = ds.entryAt(pos, n)) != null
          && (var = table.getVariable(count)) != null)
          ops.appendItem(n, entry, var);
        count++;
      }
    }
  }

  /**
   * Always calls prepareExit and returns 1. "NOW" ends the JVM at once. Otherwise, when the window
   * has a frame, a WINDOW_CLOSING event (id 201) for the main window is posted to the event queue,
   * so shutdown continues on the event thread. Without a frame nothing more happens.
   */
  public final int doExit(CtrlWindow n) {
    MainMvConf.prepareExit();
    if (this.params != null && this.params.equals("NOW")) {
      MainMvConf.shuttingDown = true;
      System.exit(0);
    }
    if (n != null && n.frame != null) {
      MainMvConf.shuttingDown = true;
      n.frame.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(MainMvConf.mainWindow, 201));
    }
    return 1;
  }

  /**
   * params names a variable whose text is saved with the listen port as bridge settings; a missing
   * variable returns -1. When the GUI has started, startup is completed, startup windows are
   * opened, the settings are saved again and 1 is returned; otherwise 0.
   */
  private int applyConfig(CtrlWindow n) {
    Variable v1;
    int[] pos_ptr = new int[1];
    if ((v1 = n.resolveValue(params, false, pos_ptr)) == null)
      return -1;
    String value = v1.data.getText();
    MainMvConf.saveBridgeSettings(value,
      MainMvConf.listenPort);
    if (MainMvConf.guiStarted) {
      MainMvConf.completeStartup();
      MainMvConf.openStartupWindows();
      MainMvConf.saveBridgeSettings(value,
        MainMvConf.listenPort);
      return 1;
    }
    return 0;
  }

  // Fills the method, command and define tables from the @*.h files.
  static void loadDefines() {
    // @methods.h fills listAa and @commands.h fills listAb, each entry placed at its numeric
    // index. @defines.h starts in listAc. Each value of 1 there switches to the next table:
    // listAc, then listAd, listAe, listAf and listAg. From the switch to listAg on, entries are
    // appended as Stub objects, not placed by index.
    String[] txt = { "@methods.h", "@commands.h", "@defines.h" };
    Vector[] vec = { MainMvConf.listAa, MainMvConf.listAb, MainMvConf.listAc,
      MainMvConf.listAd, MainMvConf.listAe,
      MainMvConf.listAf, MainMvConf.listAg };
    BufferedReader[] file = new BufferedReader[1];
    file[0] = null;
    for (int i = 0; i < 3; i++) {
      String line;
      String str = FileUtil.resolvePath(txt[i]);
      Vector table = vec[i];
      int v = i;
      while ((line = FileUtil.readContinuedLine(file, str)) != null) {
        StringTokenizer st;
        // Lines that do not have exactly three tokens, such as comments or blank lines, are
        // skipped without an error.
        if ((st = new StringTokenizer(line)).countTokens() != 3)
          continue;
        if (!st.nextToken().equals(DIRECTIVE)) {
          MainMvConf.showMessage("Error in " + str + " :" + line);
          break;
        }
        String title = st.nextToken();
        String value = st.nextToken();
        int idx = (int) AddressUtils.parseNumberDefault(value);
        // v counts the tables used by the definition file; after the fifth switch it reaches 7,
        // and later values of 1 no longer switch tables.
        if (i == 2 && idx == 1 && v < 7)
          table = vec[v++];
        if (v >= 7) {
          table.addElement(new Stub(title, value));
        } else {
          // Indexed entries need a positive value. A bad one shows the line and stops that file,
          // and loading goes on with the next file.
          if (idx <= 0) {
            MainMvConf.showMessage("Error in " + str + " :" + line);
            break;
          }
          // The table grows to idx + 1 so set does not throw; unused slots between entries stay
          // null.
          if (idx >= table.size())
            table.setSize(idx + 1);
          table.set(idx, title);
        }
      }
    }
  }

  /**
   * Returns 1 and writes a fresh trace header only when the window belongs to the traced device
   * and every filter passes; otherwise 0. Filters: device name ignoring case; mode 1 to 4 must
   * equal 1 - state (mode 2 matches state -1); mode 5 or more with a positive state must match it
   * exactly; column must lie in the line range, where 0 means no bound; level must equal nestLevel
   * + 1.
   */
  public final int logCommand(CtrlWindow n) {
    String cmdprefx = "";
    int phase;
    long time;
    CtrlWindow context;

    if (n.context != MainMvConf.context.traceDevice)
      return 0;
    phase = this.column;
    context = n;
    boolean bool = true;
    if ((MainMvConf.traceFilter.deviceName != null)
      && (!MainMvConf.traceFilter.deviceName.equalsIgnoreCase(context.description
      .getName())))
      bool = false;
    if (bool)
      if (MainMvConf.traceFilter.mode != 0)
        if (MainMvConf.traceFilter.mode < 5) {
          if (MainMvConf.traceFilter.mode != 1 - context.state)
            bool = false;
        } else if ((MainMvConf.traceFilter.state > 0)
          && (MainMvConf.traceFilter.state != context.state))
          bool = false;
    if (bool)
      if ((MainMvConf.traceFilter.lineRange[0] != 0)
        && (MainMvConf.traceFilter.lineRange[0] > phase))
        bool = false;
      else if ((MainMvConf.traceFilter.lineRange[1] != 0)
        && (MainMvConf.traceFilter.lineRange[1] < phase))
        bool = false;
    if (bool)
      if ((MainMvConf.traceFilter.level != 0)
        && (MainMvConf.traceFilter.level != context.nestLevel + 1))
        bool = false;
    if (!bool)
      return 0;

    try {
      // Known states get a fixed four-letter label; any other state is printed as "/" plus four
      // digits, so 12 gives "/0012".
      switch (context.state) {
        case -7:
          cmdprefx = " TIME";
          break;
        case -6:
          cmdprefx = " BACK";
          break;
        case -5:
          cmdprefx = " ALRM";
          break;
        case -3:
          cmdprefx = " MONI";
          break;
        case -2:
          cmdprefx = " POLL";
          break;
        case -1:
          cmdprefx = " LOAD";
          break;
        case 0:
          cmdprefx = " OPEN";
          break;
        default:
          cmdprefx = Formatter.format("/%04d",
            context.state);
          break;
      }
    } catch (IOException e) {
    }
    // The header holds the milliseconds since this record was first traced, the name padded to 9,
    // column as 3 digits, the state label and the nest level. A Formatter IOException is ignored
    // and leaves trace empty.
    time = new Date().getTime();
    if (this.startTime == 0)
      this.startTime = time;
    time -= this.startTime;
    try {
      String str = Formatter.format(
        "\n%05d : %-9s : %03d : %s : %02d : ",
        Integer.valueOf((int) time),
        context.description.getName(),
        Character.valueOf(this.column),
        cmdprefx,
        Integer.valueOf(context.nestLevel));
      trace.setLength(0);
      this.trace.append(str);
    } catch (IOException e) {
    }
    return 1;
  }

  /**
   * Writes value to an explicit variable, or else to the target. A '^' target is created if needed
   * and set as a number with type code 2. A '$' target writes n.variables[resultIndex], so "$3"
   * sets slot 3. Returns true when either target kind applied, even if the '^' variable could not
   * be resolved, and false when there is no target or it starts with another character.
   */
  public final boolean storeResult(CtrlWindow n, Variable var, long value) {
    if (var != null || this.targetVar != null && this.targetVar.length() > 0) {
      if (var != null || this.targetVar.charAt(0) == '^') {
        if (var == null) {
          var = n.resolveValue(this.targetVar, true, null);
        }
        if (var != null) {
          var.data.setLong(value, (short) 2);
        }
        return true;
      }
      if (this.targetVar.charAt(0) == '$') {
        n.variables[this.resultIndex] = value;
        return true;
      }
    }
    return false;
  }

  /**
   * All arguments are ignored and a null line is passed on, so only EmptyMethodRecord can use
   * this; any other class gets IllegalArgumentException.
   */
  Command(String line, Describer scope, DeviceDesc dev, byte unused) throws IOException {
    this(null, null, null);
  }
}
