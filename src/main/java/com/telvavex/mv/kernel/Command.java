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
import com.telvavex.mv.gui.DeviceView;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.HostTracker;
import com.text.format.Formatter;

public class Command {
  private static final Logger log = Logger.getLogger(Command.class.getName());

  static final String DIRECTIVE = "#define";

  public String methodName;
  public String params;
  public String targetVar;
  public int depth;
  public char resultIndex;
  char flag;
  public int icall;
  public char branchChar;
  public char lineNo;
  public char column;
  int dllIndex;
  public Describer scope;
  StringBuffer trace = new StringBuffer();
  CommandExecutor ops;

  private boolean released = false;
  private long startTime = 0;

  /**
   * Unregisters the command when it is collected, if release has not already run.
   */
  @Override
  protected void finalize() throws Throwable {
    release();
    super.finalize();
  }

  /**
   * Safe to call more than once. The flag makes the registry and host-tracker cleanup happen only
   * once per instance.
   */
  private synchronized void release() {
    if (released) {
      return;
    }
    released = true;
    EntryRegistry.getInstance().clearServer(this);
    HostTracker.detachHost(this);
  }

  /**
   * Reads one script line and returns the command it holds, or null for a brace that only moves
   * the nesting phase. A line that is empty or all blanks throws IOException.
   */
  public static Command parse(String line, Describer scope, DeviceDesc dev)
    throws IOException {
    int start;
    if ((start = AddressUtils.skipBlanks(line, 0)) == -1)
      throw new IOException();
    char ch;
    // An opening brace only raises the scope's phase. No command is built for it, so the caller
    // must accept null.
    if ((ch = line.charAt(start)) == '{') {
      scope.setPhase(scope.getPhase() + 1);
      return null;
    }
    // A closing brace returns null only when the enclosing level has no pending slot. When a slot
    // is pending, the constructor turns the brace into a branch command.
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
   * Builds a command with no source line. The constructor returns early for it, so every field
   * keeps its default and icall stays 0.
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
    // The scope and executor are set before the null-line check, so even an empty record has both.
    this.scope = scope;
    ops = new CommandExecutor(this);

    Vector table;
    int param_offs;
    int name_len = -1;
    String name = null;

    // Only the empty-record subclass may pass a null line. Any other caller gets
    // IllegalArgumentException.
    if (line == null) {
      if (this instanceof EmptyMethodRecord) {
        return;
      }
      throw new IllegalArgumentException();
    }

    // Scopes with a nonzero mode resolve icall numbers against the command table, and mode 0
    // against the method table. The same number names different operations in the two tables.
    if (this.scope.getMode() != 0) {
      table = MainMvConf.commandNames;
    } else {
      table = MainMvConf.methodNames;
    }
    int start;
    if ((start = AddressUtils.skipBlanks(line, 0)) == -1)
      throw new IOException();
    char ch = line.charAt(start);
    // Each command records the nesting phase it was parsed at. dispatch later compares these
    // depths to decide whether to jump over a block.
    this.depth = this.scope.getPhase();
    this.column = (char) this.scope.getDepth();
    // The '|' is swapped for '@' in place, and any leading blanks are kept, so the offset in start
    // stays valid for the rest of the parse.
    if (ch == '|') {
      line = line.substring(0, start) + "@" + line.substring(start + 1);
    } else if (ch == '{') {
      // parse consumes opening braces before this point, so reaching the constructor with one is a
      // state error.
      throw new IllegalStateException();
    } else if (ch == '}') {
      // The phase is lowered and its slot read. If a slot was pending, the brace becomes a jump
      // command: icall 2 in method mode or 3 in command mode, with branchChar holding the slot.
      // The slot is then cleared, and depth is raised again so the command sits at the inner
      // level.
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
        this.scope.setSlot(this.depth, 0);
        this.depth++;
        this.methodName = (String) table.elementAt(this.icall);
        return;
      }
      // A closing brace with no pending slot should already have been handled by parse. Seeing one
      // here is treated as a state error.
      throw new IllegalStateException();
    }
    int pos1;
    // Every command needs an underscore. Text before it is the assignment target, and the text
    // after it is the code.
    if ((pos1 = line.indexOf('_', start)) == -1)
      throw new MethodException(this, "invalid command", line);
    String prefix = line.substring(start, pos1);
    pos1++;
    // A backslash right after the underscore opens a module name that runs to the next backslash.
    // name_len is set to a non -1 value even when the name is empty, and that is what selects
    // module dispatch below.
    if (line.charAt(pos1) == '\\') {
      name_len = ++pos1;
      if ((pos1 = line.indexOf('\\', pos1)) == -1)
        throw new MethodException(this, "invalid dll_name",
          line);
      name = line.substring(name_len, pos1);
      pos1++;
    }
    // A non-empty prefix requires an '='. resultIndex is the number parsed from the target
    // starting at offset 1, which skips the leading sigil. For example, "$3" gives 3.
    if (prefix.length() != 0) {
      int pos2;
      if ((pos2 = line.indexOf('=', start)) == -1)
        throw new MethodException(this, "missing \'=\' sign", line);
      this.targetVar = line.substring(start, pos2);
      this.resultIndex = (char) AddressUtils.parseNumberAt(this.targetVar, null,
        1);
    }
    int[] param_offs_arr = new int[1];

    // The code number is read from the current position. The offset where parsing stopped is
    // returned through the one-element array.
    this.icall = (char) AddressUtils.parseNumberAt(line, param_offs_arr, pos1);
    param_offs = param_offs_arr[0];
    // Code 0 is reserved. execute treats icall 0 as "do nothing" in the root context, so a script
    // may not name it.
    if (this.icall == 0) {
      throw new MethodException(this, "invalid command", line);
    }
    // Anything after the code must be a parenthesised list. params is the text from the first
    // non-blank after '(' up to the last ')'. For "(  a b)" it is "a b". For "()" it stays null.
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

    // An empty module name means the device's own module. ModuleRegistry.find returns a 1-based
    // index, and 0 means not found.
    if (name_len != -1) {
      if (name.length() > 0) {
        this.dllIndex = ModuleRegistry.REGISTRY.find(name, true);
      } else {
        this.dllIndex = ModuleRegistry.REGISTRY.find(dev.name, false);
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
      ModuleEntry mt;
      ModuleRegistry module;
      // The module index and the code are both 1-based here. A missing table or entry leaves icall
      // at 0 instead of failing the parse.
      if ((mt = ModuleRegistry.REGISTRY.get(this.dllIndex - 1)) == null
        || (module = mt.getEntry(this.icall - 1)) == null) {
        this.icall = 0;
        return;
      }
      this.methodName = module.name;
      return;
    }
    Vector vector = table;
    // Codes beyond the table's size give a null methodName. These still parse, and execute reports
    // them as unknown.
    this.methodName = this.icall >= vector.size() ? null : (String) vector.elementAt(this.icall);
    // In command mode, code 3 is stored with resultIndex 0xFF and no branch slot.
    if (this.scope.getMode() > 0 && this.icall == 3) {
      this.resultIndex = '\u00ff';
      this.branchChar = 0;
    }
  }

  /**
   * Reports a script error, aborts the calling contexts, and logs the error. It always returns -1,
   * so handlers can return its value directly as their failure result.
   */
  public final int reportError(Context n, String msg) {
    String prefix = "";
    String command_params = "";
    String dev_name = "";
    if (n == null)
      n = MainMvConf.kernel.currentContext;
    // The console command has no script context to unwind. Its error is only shown in the view.
    if (this == MainMvConf.kernel.consoleCommand) {
      n.view.addLine(msg);
      return -1;
    }
    if (n != null) {
      if (n.describer != null) {
        dev_name = n.describer.getName();
        // In scopes with a positive mode, the parameters are shown with variables expanded.
        // Otherwise the raw text is shown.
        if (this.params != null) {
          if (n.describer.getMode() > 0) {
            command_params = Vars.expandVariables(this.params, n);
          } else {
            command_params = this.params;
          }
        }
      } else {
        dev_name = n.name;
      }
      if (n.device != null && n.device.address != null) {
        prefix = n.device.address;
      }
    }
    if (dev_name == null) {
      dev_name = "undefined";
    }
    // Marks each context from the failing one up to, but not including, mainContext as aborted.
    // The walk stops early at a loading context, whose state is -1.
    while (n != null && n != MainMvConf.kernel.mainContext) {
      if (n.state == -1)
        break;
      if (MainMvConf.echoEnabled) {
        MainMvConf.kernel.mainContext.frame = n.frame;
      }
      n.aborted = true;
      Context tmp_n = n;
      n = n.parent;
      // Stops the unwind at the first context that owns a non-local device. Its first counter is
      // reset, and unless the device is removed from the view, its status field is set to "0".
      if (tmp_n.device != null && tmp_n.device != MainMvConf.localDevice && tmp_n == tmp_n.device.ownerContext) {
        if (tmp_n.counters != null) {
          tmp_n.counters[0] = 0;
        }
        if (DeviceView.removeDevice(tmp_n.device) ||
          tmp_n.device.statusField == null) {
          break;
        }
        tmp_n.device.statusField.setValue("0");
        break;
      }
      HostTracker.postFrameCheck(tmp_n);
    }
    // The "line" shown is the column value captured at parse time from the scope's depth.
    String err = "dev=" + prefix + " : method error in : " + dev_name
      + ".dsc : line " + (int) this.column + "\n   " + this.methodName + " ("
      + command_params + ")\n  " + msg + "\n";
    log.warn(err);
    return -1;
  }

  /**
   * Runs one command in context n and returns the handler's result. -1 is the error result
   * reportError produces.
   */
  final int execute(Context n) {
    if (n == MainMvConf.rootContext && this.icall == 0) {
      return 0;
    }
    int mode = n.describer.getMode();
    int result;
    // Restores trace flags that were muted by the previous call when its trace filter rejected it.
    // The same restore runs again before returning.
    if (MainMvConf.traceFilter.savedFlags != 0) {
      MainMvConf.traceFlags = MainMvConf.traceFilter.savedFlags;
      MainMvConf.traceFilter.savedFlags = 0;
    }
    MainMvConf.kernel.lastCommand = this;
    MainMvConf.kernel.currentContext = n;
    // Trace bit 8 traces each command. Echo is turned off while the trace line is built and
    // restored afterwards.
    if ((MainMvConf.traceFlags & 8) != 0) {
      boolean save = MainMvConf.echoEnabled;
      MainMvConf.echoEnabled = false;
      if (logCommand(n) != 0) {
        if (this.targetVar != null) {
          String target;
          if (mode != 0) {
            target = Vars.expandVariables(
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
            cmd_params = Vars.expandVariables(this.params, n);
          } else {
            cmd_params = this.params;
          }
        } else {
          cmd_params = "";
        }
        // In command mode, code 1 is traced by its parameters alone, without the method name.
        if (this.icall == 1 && n.describer.getMode() > 0) {
          this.trace.append(cmd_params + " : ");
        } else {
          this.trace.append(this.methodName + " (" + cmd_params
            + ") : ");
        }
        int[] pos_ptr = new int[1];
        String wokring = this.params;
        int pos = 0;
        StringBuffer real_val_buf = new StringBuffer("");
        StringBuffer sb_2 = new StringBuffer("");
        // Appends the current value of each '^' object reference and each '$' slot in the
        // parameters to the trace. This trace walk has no side effects on the variables.
        while (wokring != null
          && (pos = AddressUtils.indexOfAnyChar(wokring, "^$")) != -1) {
          type = wokring.charAt(pos);
          real_val_buf.setLength(0);
          wokring = wokring.substring(pos + 1);
          if (type == '^') {
            Variable var;
            if ((var = Vars.parseObjectRef(wokring, pos_ptr, n,
              sb_2)) != null) {
              real_val_buf.append(
                ExpressionEvaluator.toText(var.data.getBytes()));
              // Object values longer than 30 characters are cut to 30 and followed by "...".
              if (real_val_buf.length() >= 30) {
                real_val_buf.setLength(30);
                real_val_buf.append("...");
              }
              this.trace.append(","
                + sb_2 + "=" + real_val_buf.toString());
            }
          } else if (type == '$') {
            if ((pos = (int) AddressUtils.parseNumber(wokring, pos_ptr)) >= 0) {
              // Slots outside n.vars are skipped rather than traced.
              if (pos < n.vars.length) {
                String str = Vars.expandVariables("$" + pos, n);
                this.trace.append(","
                  + str + "=" + n.vars[pos]);
              }
            }
          }
          if (pos_ptr[0] == -1
            || wokring.length() == 0) {
            break;
          }
        }
        Vars.writeLog(this.trace.toString());
      } else {
        // The filter rejected this command, so trace bits 1 and 8 are muted (mask ~9) and the old
        // flags are saved. The next execute restores them.
        MainMvConf.traceFilter.savedFlags = MainMvConf.traceFlags;
        MainMvConf.traceFlags &= ~9;
      }
      MainMvConf.echoEnabled = save;
    }
    // Module commands bypass both switch tables.
    if (this.dllIndex != 0) {
      result = ModuleRegistry.execute(this, n);
    } else if (n.pendingResult != 0) {
      result = n.pendingResult - 2;
      n.pendingResult = 0;
    } else if (this.scope.getMode() == 0) {
      switch (this.icall) {
        case 1:
          result = ScriptCommands.runMethod1(n, this);
          break;
        case 2:
          result = ScriptCommands.runMethod2(n, this);
          break;
        case 3:
          result = ScriptCommands.isIdle(n);
          break;
        case 4:
          result = ScriptCommands3.runMethod4(n, this);
          break;
        case 5:
          result = ScriptCommands.runMethod5(n, this);
          break;
        case 6:
          result = ScriptCommands.runMethod6(n, this);
          break;
        case 7:
          result = MvConfigHandler.pushConfig(n, this);
          break;
        case 8:
          result = ScriptCommands.runMethod8(n, this);
          break;
        case 9:
          // Cases that write n.vars[resultIndex] rely on the parser having set resultIndex from a
          // '$' target. Without a target they write slot 0.
          n.vars[this.resultIndex] = MainMvConf.kernel.sessions.size();
          result = 1;
          break;
        case 10:
          n.vars[this.resultIndex] = MainMvConf.instanceId;
          result = 1;
          break;
        case 12:
          result = ScriptCommands.runMethod12(n, this);
          break;
        case 13:
          result = ScriptCommands.runMethod13(n, this);
          break;
        case 14:
          result = ScriptCommands.runMethod14(n, this);
          break;
        case 15:
          result = ScriptCommands.returnError();
          break;
        case 16:
          result = ScriptCommands.runMethod16(n, this);
          break;
        case 17:
          result = this.ops.runMethod17(n);
          break;
        case 18:
          result = this.ops.runMethod17(n);
          break;
        case 19:
          result = this.ops.runMethod19(n);
          break;
        case 20:
          result = this.ops.runMethod17(n);
          break;
        case 21:
          result = ScriptCommands.runMethod21(n, this);
          break;
        case 22:
          result = MvConfigHandler.processAction(n, this);
          break;
        case 24:
          result = ScriptCommands.runMethod24(n, this);
          break;
        case 25: {
          int slot = 0;
          Alarm alarm;
          // In cases 25, 26 and 28 the context is cast to ChildSession. A context of any other
          // type throws ClassCastException.
          if ((alarm = ((ChildSession) n).alarm) != null) {
            // With no alarm, slot 0 is stored.
            slot = alarm.source.entry.slot;
          }
          n.vars[this.resultIndex] = slot;
          result = 1;
          break;
        }
        case 26: {
          Alarm alarm = ((ChildSession) n).alarm;
          n.vars[this.resultIndex] = alarm.source.entry.card;
          result = 1;
          break;
        }
        case 27:
          result = ScriptCommands3.runMethod27(n, this);
          break;
        case 28: {
          Alarm alarm;
          String str;
          if ((alarm = ((ChildSession) n).alarm) != null)
            str = alarm.source.entry.text;
          else
            str = "";
          n.varStore.getVar(this.resultIndex).data.setText(str, (short) 4);
          result = 1;
          break;
        }
        case 29:
          result = ScriptCommands3.runMethod29(n, this);
          break;
        case 30:
          result = ScriptCommands3.runMethod30(n, this);
          break;
        case 31:
          result = 1;
          break;
        case 32:
          result = ScriptCommands3.runMethod32(n, this);
          break;
        case 33:
          n.vars[this.resultIndex] = MainMvConf.kernel.sessions.active.size();
          result = 1;
          break;
        case 34:
          result = ScriptCommands3.runMethod34(n, this);
          break;
        case 35:
          result = ScriptCommands3.runMethod35(n, this);
          break;
        case 36:
          result = ScriptCommands3.runMethod36();
          break;
        case 37:
          result = ScriptCommands3.runMethod37(n, this);
          break;
        case 39:
          result = ScriptCommands.runMethod39(n, this);
          break;
        case 40: {
          String[] ss;
          // Needs params of the form "^n = value". The second word must start with '='. Otherwise
          // an error naming the expected syntax is reported.
          result = this.params != null && this.params.charAt(0) == '^'
            ? (ss = AddressUtils.split(' ', this.params, 3)).length >= 3 && ss[1].charAt(0) == '='
              ? ScriptCommands3.changeVar(n, this, ss[0], ss[2])
              : reportError(n, "changeVar: should be : ^n = value/register/variable")
            : reportError(n, "should be : ^n = value/register/variable");
          break;
        }
        case 42:
          n.vars[this.resultIndex] = n.callDepth;
          result = 1;
          break;
        case 43:
          result = ScriptCommands3.runMethod43(n, this);
          break;
        case 44:
          result = this.ops.runMethod44(n);
          break;
        case 45:
          result = ScriptCommands3.runMethod45(n, this);
          break;
        case 46:
          result = ScriptCommands3.runMethod46(n, this);
          break;
        case 47: {
          String dialogParams = null;
          String[] ss;
          int length;
          // Needs at least a dialog name and a descriptor name. A leading '-' on the dialog name
          // is replaced by an empty name.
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
          Context child;
          // The child context resumes at the line after this command unless it resolved to the
          // root context. The -1 result keeps the caller from advancing on its own.
          if ((child = new Context(dialogName, descName, n, n.device, n.frame, this.lineNo + 1, dialogParams, null, 0,
            null, null)) != MainMvConf.rootContext) {
            child.returnLine = this.lineNo + 1;
          }
          result = -1;
          break;
        }
        case 48:
          result = ScriptCommands3.runMethod48(n, this);
          break;
        case 49:
          result = ScriptCommands3.runMethod49(n, this);
          break;
        case 50:
          result = this.ops.runMethod50(n);
          break;
        case 51:
          result = ScriptCommands3.runMethod51(n, this);
          break;
        case 52:
          result = ScriptCommands3.runMethod52(n, this);
          break;
        case 53:
          result = ScriptCommands3.runMethod53(n, this);
          break;
        case 54:
          result = ScriptCommands3.runMethod54(n, this);
          break;
        case 55:
          result = ScriptCommands3.runMethod55(n, this);
          break;
        case 56:
          result = ScriptCommands3.runMethod56(n, this);
          break;
        case 57:
          result = this.ops.runMethod57(n);
          break;
        case 58:
          result = this.ops.runMethod58(n);
          break;
        case 59:
          result = ScriptCommands3.runMethod59(n, this);
          break;
        case 60:
          result = ScriptCommands3.runMethod60(n, this);
          break;
        case 61: {
          long[] ls = new long[1];
          Device2 device;
          // Without params, the current device is used. An id that matches no device yields 0 and
          // leaves the target unchanged. An evaluation failure yields -1.
          if (this.params != null) {
            if (!n.evaluate(this.params, ls)) {
              result = -1;
              break;
            }
            int id = (int) ls[0];
            if ((device = MainMvConf.kernel.deviceTable.find(id)) == null) {
              result = 0;
              break;
            }
          } else {
            device = n.device;
          }
          String host = device.session.hostName;
          n.varStore.getVar(this.resultIndex).setString(host);
          result = 1;
          break;
        }
        case 62:
          result = ScriptCommands3.runMethod62(n, this);
          break;
        case 63:
          result = ScriptCommands3.runMethod63(n, this);
          break;
        case 64:
          result = this.ops.runMethod64(n);
          break;
        case 65:
          result = this.ops.runMethod65(n);
          break;
        case 66:
          result = ScriptCommands3.runMethod66(n);
          break;
        case 67:
          result = ScriptCommands3.runMethod67(n, this);
          break;
        case 68:
          result = ScriptCommands3.runMethod68(n, this);
          break;
        case 69:
          result = ScriptCommands3.runMethod69(n, this);
          break;
        case 70:
          result = ScriptCommands3.runMethod70(n, this);
          break;
        case 71:
          n.vars[this.resultIndex] = MainMvConf.kernel.traceDevice.index;
          result = 1;
          break;
        case 72:
          result = ScriptCommands3.runMethod72(n, this);
          break;
        case 73:
          result = ScriptCommands3.runMethod73(n, this);
          break;
        case 74:
          result = ScriptCommands3.runMethod74(n);
          break;
        case 75:
          result = ScriptCommands3.runMethod75(n);
          break;
        case 76:
          result = ScriptCommands3.runMethod76(n, this);
          break;
        case 77:
          result = ScriptCommands3.runMethod77(n, this);
          break;
        case 78:
          result = ScriptCommands3.runMethod78(n, this);
          break;
        case 79:
          result = ScriptCommands3.runMethod79(n, this);
          break;
        case 80:
          result = ScriptCommands3.runMethod80(n, this);
          break;
        case 81:
          result = ScriptCommands3.runMethod81(n, this);
          break;
        case 82:
          result = ScriptCommands3.runMethod82(n, this);
          break;
        case 83:
          result = ScriptCommands3.runMethod83(n, this);
          break;
        case 84:
          result = ScriptCommands3.runMethod84(n, this);
          break;
        case 85:
          result = ScriptCommands3.runMethod85(n, this);
          break;
        case 86:
          result = ScriptCommands3.runMethod86(n, this);
          break;
        case 87:
          result = ScriptCommands3.runMethod87(n, this);
          break;
        case 88: {
          long[] ls = new long[1];
          if (!n.evaluate(this.params, ls)) {
            result = -1;
            break;
          }
          int selection = (int) ls[0];
          n.describer.setSelection(selection);
          result = 1;
          break;
        }
        case 89:
          result = ScriptCommands3.runMethod89(n, this);
          break;
        case 90:
          result = ScriptCommands3.runMethod90();
          break;
        case 91:
          result = ScriptCommands3.runMethod91(n, this);
          break;
        case 92:
          result = ScriptCommands3.runMethod92(n, this);
          break;
        case 93:
          result = ScriptCommands3.runMethod93(n, this);
          break;
        case 94:
          result = ScriptCommands3.runMethod94(n, this);
          break;
        case 95:
          result = ScriptCommands3.runMethod95(n, this);
          break;
        case 96:
          result = ScriptCommands3.runMethod96(n, this);
          break;
        case 97:
          result = ScriptCommands3.runMethod97(n, this);
          break;
        case 98:
          result = ScriptCommands3.runMethod98(n, this);
          break;
        case 99:
          result = ScriptCommands3.runMethod99(n, this);
          break;
        case 100:
          result = ScriptCommands3.runMethod100(n, this);
          break;
        case 101:
          result = ScriptCommands3.runMethod101(n, this);
          break;
        case 102:
          result = ScriptCommands3.runMethod102(n, this);
          break;
        case 103: {
          SessionInfo info;
          if ((info = SessionLookup.find(n)) != null) {
            n.vars[this.resultIndex] = info.id;
            result = 1;
            break;
          }
          // No session info stores -1 and returns 0, so scripts can test either the value or the
          // result.
          n.vars[this.resultIndex] = -1L;
          result = 0;
          break;
        }
        case 104:
          result = CommandHandlers.runMethod104(n, this);
          break;
        case 105:
          result = ScriptCommands3.runMethod105(n, this);
          break;
        case 106:
          result = ScriptCommands2.runMethod106(n, this);
          break;
        case 107:
          result = ScriptCommands3.runMethod107(n, this);
          break;
        case 108:
          result = n.device.session.poll(0, 0, true) != 0 ? 1 : 0;
          break;
        case 109:
          result = ScriptCommands3.runMethod109(n, this);
          break;
        case 110:
          result = ScriptCommands3.runMethod110(n, this);
          break;
        case 111:
          n.vars[this.resultIndex] = n.device.model.config.value;
          result = 1;
          break;
        case 112:
          result = ScriptCommands2.runMethod112(n, this);
          break;
        case 132:
          result = ScriptCommands3.runMethod132(n, this);
          break;
        case 133:
          result = ControlCommands.runMethod133(n, this);
          break;
        case 134:
          result = ScriptCommands3.runMethod134(n, this);
          break;
        case 135:
          result = ScriptCommands3.runMethod135(n, this);
          break;
        case 136:
          result = ScriptCommands3.runMethod136(n, this);
          break;
        case 137:
          result = ScriptCommands3.runMethod137(n, this);
          break;
        case 138:
          result = ScriptCommands3.runMethod138(n, this);
          break;
        case 139:
          result = ScriptCommands3.runMethod139(n, this);
          break;
        case 140:
          result = CommandHandlers.runMethod140(n, this);
          break;
        case 141:
          result = this.ops.runMethod141(n);
          break;
        case 142:
          if (n.frame != null) {
            n.vars[this.resultIndex] = 1L;
          } else {
            n.vars[this.resultIndex] = 0L;
          }
          result = 1;
          break;
        case 143:
          n.vars[this.resultIndex] = 1L;
          result = 1;
          break;
        case 144:
          result = ScriptCommands3.runMethod144(n, this);
          break;
        case 145:
          result = ControlCommands.runMethod145(n, this);
          break;
        case 146:
          result = ScriptCommands3.runMethod146(n, this);
          break;
        case 147:
          result = ControlCommands.runMethod147(n, this);
          break;
        case 148: {
          String text = MainMvConf.getStatusText();
          n.resolveValue(this.targetVar, true, null).setString(text);
          result = 1;
          break;
        }
        case 149:
          result = ScriptCommands3.runMethod149(n, this);
          break;
        case 150:
          result = ScriptCommands3.runMethod150(n, this);
          break;
        default:
          result = reportError(n, "unknown method icall=" + this.icall);
          break;
      }
    } else {
      // The command-mode table reuses many method handlers under different numbers. A renumbering
      // must change only this switch, because the labels are independent of the method-mode ones.
      commands: switch (this.icall) {
        case 1:
          result = ScriptCommands3.runMethod30(n, this);
          break;
        case 2:
          result = ScriptCommands.runMethod1(n, this);
          break;
        case 3:
          result = ScriptCommands.runMethod2(n, this);
          break;
        case 4:
          result = ScriptCommands3.runMethod77(n, this);
          break;
        case 5:
          result = ScriptCommands.runMethod5(n, this);
          break;
        case 6:
          result = ScriptCommands.isIdle(n);
          break;
        case 7:
          result = ScriptCommands.runMethod6(n, this);
          break;
        case 8:
          result = ScriptCommands.returnError();
          break;
        case 9:
          result = ScriptCommands.runMethod16(n, this);
          break;
        case 10:
          result = ScriptCommands.runMethod14(n, this);
          break;
        case 11:
          result = ScriptCommands2.runCommand11(n, this);
          break;
        case 12:
          result = ScriptCommands2.runCommand12(n);
          break;
        case 13:
          result = ScriptCommands3.runMethod4(n, this);
          break;
        case 14:
          result = ScriptCommands2.runCommand14(n, this);
          break;
        case 15:
          result = ScriptCommands.runMethod12(n, this);
          break;
        case 16:
          result = this.ops.runMethod57(n);
          break;
        case 17:
          result = this.ops.runMethod58(n);
          break;
        case 18:
          result = ScriptCommands3.runMethod70(n, this);
          break;
        case 19:
          result = ScriptCommands2.runCommand19(n, this);
          break;
        case 20:
          result = ScriptCommands3.runMethod107(n, this);
          break;
        case 21:
          result = ScriptCommands.runMethod39(n, this);
          break;
        case 22:
          result = ScriptCommands.runMethod13(n, this);
          break;
        case 23:
          result = ScriptCommands3.runMethod74(n);
          break;
        case 24:
          result = ScriptCommands3.runMethod54(n, this);
          break;
        case 25:
          result = ScriptCommands3.runMethod43(n, this);
          break;
        case 26:
          result = ScriptCommands3.runMethod45(n, this);
          break;
        case 27:
          result = ScriptCommands3.runMethod92(n, this);
          break;
        case 28:
          result = this.ops.runMethod19(n);
          break;
        case 29:
          result = ScriptCommands3.runMethod56(n, this);
          break;
        case 30:
          result = this.ops.runMethod44(n);
          break;
        case 31:
          result = ScriptCommands3.runMethod46(n, this);
          break;
        case 32:
          result = ScriptCommands3.runMethod99(n, this);
          break;
        case 33:
          result = ScriptCommands3.runMethod97(n, this);
          break;
        case 34:
          result = ScriptCommands3.runMethod53(n, this);
          break;
        case 35:
          result = ScriptCommands3.runMethod78(n, this);
          break;
        case 36:
          result = ScriptCommands3.runMethod81(n, this);
          break;
        case 37:
          result = ScriptCommands3.runMethod82(n, this);
          break;
        case 38:
          result = ScriptCommands3.runMethod48(n, this);
          break;
        case 39:
          result = ScriptCommands3.runMethod51(n, this);
          break;
        case 40:
          result = ScriptCommands3.runMethod52(n, this);
          break;
        case 41:
          result = ScriptCommands3.runMethod59(n, this);
          break;
        case 42:
          result = this.ops.runMethod141(n);
          break;
        case 43:
          result = ScriptCommands2.runMethod112(n, this);
          break;
        case 44:
          result = ScriptCommands.runMethod21(n, this);
          break;
        case 45:
          result = ScriptCommands.runMethod24(n, this);
          break;
        case 46:
          result = ScriptCommands.runMethod8(n, this);
          break;
        case 47:
          result = ScriptCommands3.runMethod37(n, this);
          break;
        case 48:
          result = ScriptCommands3.runMethod94(n, this);
          break;
        case 49:
          result = ScriptCommands2.runCommand49(n, this);
          break;
        case 50:
          result = ScriptCommands3.runMethod95(n, this);
          break;
        case 51:
          result = ScriptCommands3.runMethod96(n, this);
          break;
        case 52:
          result = ScriptCommands3.runMethod27(n, this);
          break;
        case 53:
          result = ScriptCommands3.runMethod29(n, this);
          break;
        case 54:
          result = ScriptCommands2.runCommand54(n, this);
          break;
        case 55:
          result = ScriptCommands3.runMethod49(n, this);
          break;
        case 56:
          result = ScriptCommands3.runMethod35(n, this);
          break;
        case 57:
          result = ScriptCommands3.runMethod36();
          break;
        case 58:
          result = ScriptCommands3.runMethod90();
          break;
        case 59:
          result = ScriptCommands3.runMethod60(n, this);
          break;
        case 60:
          result = ScriptCommands3.runMethod55(n, this);
          break;
        case 61:
          result = ScriptCommands3.runMethod72(n, this);
          break;
        case 62:
          result = ScriptCommands3.runMethod76(n, this);
          break;
        case 63:
          result = ScriptCommands3.runMethod80(n, this);
          break;
        case 64:
          result = ScriptCommands3.runMethod83(n, this);
          break;
        case 65:
          result = ScriptCommands3.runMethod91(n, this);
          break;
        case 66:
          result = ScriptCommands3.runMethod93(n, this);
          break;
        case 67:
          result = ScriptCommands3.runMethod100(n, this);
          break;
        case 68:
          result = ScriptCommands3.runMethod101(n, this);
          break;
        case 69:
          result = CommandHandlers.runMethod104(n, this);
          break;
        case 70:
          result = MvConfigHandler.pushConfig(n, this);
          break;
        case 71:
          result = MvConfigHandler.processAction(n, this);
          break;
        case 72:
          result = ScriptCommands3.runMethod34(n, this);
          break;
        case 73:
          result = ScriptCommands3.runMethod66(n);
          break;
        case 74:
          result = ScriptCommands3.runMethod67(n, this);
          break;
        case 75:
          result = ScriptCommands3.runMethod69(n, this);
          break;
        case 76:
          result = ScriptCommands3.runMethod68(n, this);
          break;
        case 77:
          result = ScriptCommands3.runMethod79(n, this);
          break;
        case 78:
          result = ScriptCommands3.runMethod89(n, this);
          break;
        case 79:
          result = ScriptCommands3.runMethod98(n, this);
          break;
        case 80:
          result = ScriptCommands3.runMethod102(n, this);
          break;
        case 81:
          result = ScriptCommands2.runMethod106(n, this);
          break;
        case 82:
          result = ScriptCommands3.runMethod105(n, this);
          break;
        case 83:
          result = ScriptCommands3.runMethod109(n, this);
          break;
        case 84:
          result = ScriptCommands3.runMethod110(n, this);
          break;
        case 85: {
          // Creates and initialises the named '^' variable only if it does not exist yet. It
          // returns 0 on creation and 1 when the variable was already there.
          if (this.params != null && this.targetVar != null && this.targetVar.charAt(0) == '^') {
            Variable existing;
            if ((existing = n.lookupVar(this.targetVar, false, null, false)) == null) {
              Variable created;
              if ((created = n.lookupVar(this.targetVar, true, null, false)) == null) {
                result = reportError(n, "problem with left part of var=initVar(value)");
                break;
              }
              // The new variable is marked state 1 before its value is filled from the parameters.
              created.state = 1;
              ScriptCommands3.initValue(n, created.data, this.params);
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
          result = ScriptCommands3.runMethod62(n, this);
          break;
        case 87:
          result = ScriptCommands2.runCommand87(n, this);
          break;
        case 88:
          result = ScriptCommands2.runCommand88(n, this);
          break;
        case 89: {
          long[] ls = new long[1];
          StringBuffer buffer = new StringBuffer("");
          int isItem = 0;
          // Needs a '^' target with a nonzero result index, and parameters "i source [delimiter]".
          // The word index i is evaluated as an expression.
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
            // The delimiter defaults to a blank. Only the escapes \t and \n are accepted; any
            // other backslash form is an error, and a plain character is used as written.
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
              case '"': {
                int end;
                // A quoted source runs to the next quote. An unterminated quote takes the rest of
                // the word.
                if ((end = source.indexOf('"', 1)) != -1) {
                  text = source.substring(1, end);
                  break;
                }
                text = source.substring(1);
                break;
              }
              // For '@item', i is formatted as a value of that item instead of being used to
              // split. isItem skips the split below.
              case '@': {
                if (!n.evaluate(source.substring(1), ls)) {
                  result = reportError(n, "error in string (item)");
                  break commands;
                }
                int itemIndex = (int) ls[0];
                MibItem item;
                if ((item = n.describer.entryAt(itemIndex, n)) == null) {
                  result = reportError(n, "error in string (item)");
                  break commands;
                }
                Variable temp;
                if ((temp = n.createTemp(0, 0, true)) == null) {
                  result = reportError(n, "error in string (item)");
                  break commands;
                }
                temp.data.assign((long) index);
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
                text = var.data.getObject().toString();
                break;
              }
              default:
                result = reportError(n, "should be : var=getWord(i string | var | item [delimiter])");
                break commands;
            }
            if (isItem == 0) {
              String[] parts;
              // Splits into at most 255 parts. An index past the end stores a text such as "5
              // (enum error, max=3)" instead of failing.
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
            into.data.setText(text, (short) 4);
            result = 1;
            break;
          }
          result = reportError(n, "should be : var=getWord(i string | var | item [delimiter])");
          break;
        }
        case 90:
          result = ScriptCommands3.runMethod73(n, this);
          break;
        case 91:
          result = ScriptCommands3.runMethod87(n, this);
          break;
        case 92:
          result = ScriptCommands3.runCommand92(n, this);
          break;
        case 93:
          result = ScriptCommands3.runMethod139(n, this);
          break;
        case 94: {
          long[] ls = new long[1];
          if (this.params == null) {
            result = reportError(n, "should be : sendDClick(var)");
            break;
          }
          if (!n.evaluate(this.params, ls)) {
            result = -1;
            break;
          }
          int target = (int) ls[0];
          n.view.sendClick(target, 2);
          result = 1;
          break;
        }
        case 95:
          result = ScriptCommands3.runCommand95(n, this);
          break;
        case 96:
          result = ScriptCommands3.runMethod134(n, this);
          break;
        case 98: {
          StringBuffer buffer = new StringBuffer("");
          String[] ss;
          // Returns 1 only when the evaluated path is non-empty and the file exists, and 0
          // otherwise. A missing or unevaluable argument is reported as an error.
          result = this.params != null && (ss = AddressUtils.split(' ', this.params, 1)) != null && ss.length > 0
            && n.evaluateString(ss[0], buffer)
              ? buffer.length() != 0 && FileUtil.exists(FileUtil.resolvePath(buffer.toString())) ? 1 : 0
              : reportError(n, "should be : isFileExist(filepath)");
          break;
        }
        case 99:
          result = ScriptCommands3.runMethod84(n, this);
          break;
        case 100:
          result = ScriptCommands3.runMethod85(n, this);
          break;
        case 101:
          result = ScriptCommands3.runMethod86(n, this);
          break;
        case 102:
          result = ScriptCommands3.runMethod149(n, this);
          break;
        case 103:
          result = ScriptCommands3.runMethod150(n, this);
          break;
        case 104: {
          long[] ls = new long[1];
          // Without a window the width change is skipped and 0 is returned.
          if (n.window == null) {
            result = 0;
            break;
          }
          if (!n.evaluate(this.params, ls)) {
            result = reportError(n, "syntax should be :setWindowWidth(koef);");
            break;
          }
          int factor = (int) ls[0];
          n.view.setWidthFactor(factor);
          result = 1;
          break;
        }
        case 105:
          result = ScriptCommands3.runCommand105(n, this);
          break;
        case 106:
          result = ScriptCommands3.runCommand106(n);
          break;
        case 110:
          result = ScriptCommands3.runCommand110(n, this);
          break;
        case 111:
          result = ScriptCommands3.runCommand111(n, this);
          break;
        case 112:
          result = ControlCommands.runCommand112(n, this);
          break;
        case 113:
          result = ControlCommands.runCommand113(n, this);
          break;
        case 114:
          result = ControlCommands.runCommand114(n, this);
          break;
        case 115:
          result = ScriptCommands3.runMethod32(n, this);
          break;
        case 116:
          result = ScriptCommands3.runCommand116(n, this);
          break;
        case 117:
          result = ScriptCommands3.runCommand117(n, this);
          break;
        case 118:
          result = ScriptCommands3.runCommand118(n, this);
          break;
        case 119:
          result = ControlCommands.runMethod147(n, this);
          break;
        case 120:
          result = ControlCommands.runCommand120(n, this);
          break;
        case 121:
          result = ControlCommands.runCommand121(n, this);
          break;
        case 122:
          result = ControlCommands.runCommand122(n, this);
          break;
        case 123:
          result = ControlCommands.runCommand123(n);
          break;
        case 124:
          result = ScriptCommands3.runMethod146(n, this);
          break;
        case 125:
          result = ScriptCommands3.runCommand125(n, this);
          break;
        case 126:
          result = ControlCommands.runCommand126(n, this);
          break;
        case 127:
          result = ScriptCommands3.runCommand127(n, this);
          break;
        case 128:
          result = ScriptCommands3.runCommand128(n, this);
          break;
        case 129:
          result = ScriptCommands3.runCommand129(n, this);
          break;
        case 130:
          result = ScriptCommands3.runCommand130(n, this);
          break;
        case 131:
          result = ScriptCommands3.runCommand131(n, this);
          break;
        case 132:
          result = ScriptCommands3.runCommand132(n, this);
          break;
        case 133:
          result = ScriptCommands3.runCommand133(n, this);
          break;
        case 134:
          result = ScriptCommands3.runCommand134(n, this);
          break;
        case 135:
          result = ScriptCommands3.runCommand135(n, this);
          break;
        case 136:
          result = ScriptCommands3.runCommand136(n);
          break;
        case 137:
          result = ControlCommands.runCommand137(n, this);
          break;
        case 138:
          result = CommandHandlers.runCommand138(n, this);
          break;
        case 139:
          result = ScriptCommands3.runCommand139(n, this);
          break;
        case 140:
          result = ScriptCommands3.runCommand140(n, this);
          break;
        case 141:
          result = ScriptCommands3.runCommand141(n, this);
          break;
        case 142:
          result = ScriptCommands3.runCommand142(n, this);
          break;
        case 143:
          result = ScriptCommands3.runCommand143(n, this);
          break;
        case 144:
          result = ScriptCommands3.runCommand144(n, this);
          break;
        case 145:
          result = ScriptCommands2.runCommand145(n, this);
          break;
        case 146:
          result = ScriptCommands2.runCommand146(n, this);
          break;
        case 149:
          result = ScriptCommands3.runCommand149(n, this);
          break;
        case 150:
          result = ScriptCommands3.runMethod137(n, this);
          break;
        case 151:
          result = ScriptCommands3.runCommand151(n, this);
          break;
        case 153:
          result = ScriptCommands3.runCommand153(n, this);
          break;
        case 154:
          result = ScriptCommands3.runCommand154(n, this);
          break;
        case 155:
          result = ScriptCommands3.runCommand155(n, this);
          break;
        case 156:
          result = ScriptCommands3.runCommand156(n, this);
          break;
        case 157:
          result = ScriptCommands3.runCommand157(n, this);
          break;
        case 158:
          result = ScriptCommands3.runCommand158(n, this);
          break;
        case 159:
          result = ScriptCommands3.runCommand159(n, this);
          break;
        case 160:
          result = ScriptCommands3.runCommand160(n, this);
          break;
        case 162:
          result = ControlCommands.runMethod145(n, this);
          break;
        case 163:
          result = doExit(n);
          break;
        case 164:
          result = ScriptCommands3.runMethod138(n, this);
          break;
        case 165:
          result = ScriptCommands3.runCommand165(n, this);
          break;
        case 166:
          result = ScriptCommands3.runCommand166(n, this);
          break;
        case 167:
          n.view.clear();
          result = 1;
          break;
        case 168:
          result = ScriptCommands3.runCommand168(n, this);
          break;
        case 169:
          result = ScriptCommands3.runCommand169(n);
          break;
        case 170:
          result = ScriptCommands3.runCommand170(n, this);
          break;
        case 171:
          result = ScriptCommands3.runCommand171(n, this);
          break;
        case 172:
          result = ScriptCommands3.runCommand172(n, this);
          break;
        case 174:
          result = ScriptCommands3.runCommand174(n, this);
          break;
        case 175:
          result = ScriptCommands3.runCommand175(n, this);
          break;
        case 176:
          result = ScriptCommands3.runCommand176(n, this);
          break;
        case 177:
          result = ScriptCommands3.runCommand177(n, this);
          break;
        case 178:
          result = ScriptCommands3.runCommand178();
          break;
        case 184:
          result = ScriptCommands3.runMethod132(n, this);
          break;
        case 186:
          result = ScriptCommands3.runMethod144(n, this);
          break;
        case 187:
          result = ScriptCommands3.runCommand187(n, this);
          break;
        case 188:
          result = ScriptCommands3.runCommand188(n, this);
          break;
        case 189:
          result = ScriptCommands3.runCommand189(n, this);
          break;
        case 190:
          result = ScriptCommands3.runCommand190(n, this);
          break;
        case 191:
          result = ScriptCommands3.runCommand191(n, this);
          break;
        case 192:
          result = ScriptCommands3.runCommand192(n, this);
          break;
        case 193:
          result = ScriptCommands3.runCommand193(n, this);
          break;
        case 194:
          result = 0;
          break;
        case 195:
          result = ScriptCommands3.runCommand195(n, this);
          break;
        case 196:
          result = ScriptCommands.runCommand196(n, this);
          break;
        case 197:
          result = ScriptCommands3.runCommand197(n);
          break;
        case 198:
          result = applyConfig(n);
          break;
        case 199:
          result = ScriptCommands3.runCommand199(n, this);
          break;
        case 200:
          result = ScriptCommands3.runCommand200(n, this);
          break;
        case 201:
          result = ScriptCommands3.runCommand201(n, this);
          break;
        case 202:
          result = ScriptCommands3.runCommand202(n, this);
          break;
        case 203:
          result = ScriptCommands3.runCommand203(n, this);
          break;
        case 204:
          result = ScriptCommands3.runCommand204(n, this);
          break;
        case 205:
          result = ScriptCommands3.runCommand205(n, this);
          break;
        case 206:
          result = ScriptCommands3.runCommand206(n, this);
          break;
        case 207:
          result = ScriptCommands3.runCommand207(n, this);
          break;
        case 208:
          result = ScriptCommands3.runCommand208(n, this);
          break;
        case 209:
          result = ScriptCommands3.runCommand209(n, this);
          break;
        case 210:
          result = ScriptCommands3.runCommand210(n, this);
          break;
        case 211:
          result = ScriptCommands3.runCommand211(n, this);
          break;
        case 212:
          result = ScriptCommands3.runCommand212(n, this);
          break;
        case 213:
          result = ScriptCommands3.runCommand213(n, this);
          break;
        case 214:
          result = ScriptCommands3.runCommand214(n, this);
          break;
        case 215:
          result = ScriptCommands3.runCommand215(n, this);
          break;
        case 216:
          result = ScriptCommands3.runCommand216(n, this);
          break;
        case 217:
          result = ScriptCommands3.runCommand217(n, this);
          break;
        case 218:
          result = ScriptCommands3.runCommand218(n);
          break;
        case 221:
          result = ScriptCommands3.runCommand221(n, this);
          break;
        case 222:
          result = ControlCommands.runCommand222(n, this);
          break;
        case 223:
          result = ScriptCommands3.runCommand223(n, this);
          break;
        case 224:
          result = ScriptCommands3.runCommand224(n, this);
          break;
        case 225:
          result = ScriptCommands3.runCommand225(n, this);
          break;
        case 226:
          result = ScriptCommands3.runCommand226(n, this);
          break;
        case 227:
          result = ScriptCommands3.runCommand227(n, this);
          break;
        case 228:
          result = ScriptCommands3.runCommand228(n, this);
          break;
        case 229:
          result = ScriptCommands3.runCommand229(n, this);
          break;
        case 230:
          result = ScriptCommands3.runCommand230(n, this);
          break;
        case 231:
          result = ScriptCommands3.runCommand231(n, this);
          break;
        case 232:
          result = ControlCommands.runCommand232(n, this);
          break;
        case 233:
          result = ControlCommands.runCommand233(n, this);
          break;
        case 234:
          result = ControlCommands.runCommand234(n, this);
          break;
        case 235:
          result = ControlCommands.runCommand235(n, this);
          break;
        case 236:
          result = ControlCommands.runCommand236(n, this);
          break;
        case 237:
          result = ControlCommands.runCommand237(n, this);
          break;
        case 238:
          result = ScriptCommands3.runCommand238(n, this);
          break;
        case 239:
          result = ScriptCommands3.runCommand239(n, this);
          break;
        case 240:
          result = ScriptCommands3.runCommand240(n, this);
          break;
        case 241:
          result = ScriptCommands3.runCommand241(n, this);
          break;
        case 242:
          result = ScriptCommands3.runCommand242(n, this);
          break;
        case 243:
          result = ControlCommands.runCommand243(n, this);
          break;
        case 245:
          result = ScriptCommands3.runCommand245(n, this);
          break;
        case 246:
          result = ScriptCommands3.runCommand246(n, this);
          break;
        case 247:
          result = ScriptCommands3.runCommand247(n, this);
          break;
        case 248:
          result = ScriptCommands3.runCommand248(n, this);
          break;
        case 249:
          result = ScriptCommands3.runCommand249(n, this);
          break;
        case 250:
          result = ScriptCommands3.runCommand250(n, this);
          break;
        case 251:
          result = ScriptCommands3.runCommand251(n, this);
          break;
        case 252:
          result = ControlCommands.runCommand252(n, this);
          break;
        case 253:
          result = ControlCommands.runCommand253(n, this);
          break;
        case 254:
          result = ScriptCommands3.runCommand254(n);
          break;
        case 255:
          result = ControlCommands.runCommand255(n, this);
          break;
        case 256:
          result = ScriptCommands3.runCommand256(n, this);
          break;
        case 257:
          result = ScriptCommands3.runCommand257(n, this);
          break;
        case 258:
          result = ScriptCommands3.runCommand258(n, this);
          break;
        case 259:
          result = ScriptCommands3.runCommand259(n, this);
          break;
        case 260:
          result = CommandHandlers.runCommand260(n, this);
          break;
        case 261:
          result = CommandHandlers.runCommand261(n, this);
          break;
        case 262:
          result = CommandHandlers.runCommand262(n, this);
          break;
        case 271:
          result = CommandHandlers.runCommand271(n, this);
          break;
        case 272:
          result = CommandHandlers.runMethod140(n, this);
          break;
        case 273:
          result = CommandHandlers.runCommand273(n, this);
          break;
        case 274:
          result = CommandHandlers.runCommand274(n, this);
          break;
        case 275:
          result = CommandHandlers.runCommand275(n, this);
          break;
        case 276:
          result = CommandHandlers.runCommand276(n, this);
          break;
        case 277:
          result = ScriptCommands3.runCommand277(n, this);
          break;
        case 278:
          result = CommandHandlers.runCommand278(n, this);
          break;
        case 279:
          result = CommandHandlers.runCommand279(n, this);
          break;
        case 280:
          result = CommandHandlers.runCommand280(n);
          break;
        case 281:
          result = com.telvavex.mv.logging.ScriptCommands.runCommand281(n, this);
          break;
        case 282:
          result = com.telvavex.mv.logging.ScriptCommands.runCommand282(n, this);
          break;
        case 283:
          result = com.telvavex.mv.logging.ScriptCommands.runCommand283(n, this);
          break;
        case 284:
          result = CommandHandlers.runCommand284(n, this);
          break;
        case 285:
          result = ControlCommands.runCommand285(n, this);
          break;
        case 287:
          result = CommandHandlers.runCommand287(n, this);
          break;
        case 288:
          result = CommandHandlers.runCommand288(n, this);
          break;
        case 289:
          result = ScriptCommands.runCommand289(n, this);
          break;
        case 290:
          result = ScriptCommands.runCommand290(n, this);
          break;
        case 291:
          result = ScriptCommands.runCommand291(n, this);
          break;
        case 292:
          result = CommandHandlers.runCommand292(n, this);
          break;
        case 293:
          result = CommandHandlers.runCommand293(n, this);
          break;
        case 294:
          result = CommandHandlers.runCommand294(n, this);
          break;
        case 295:
          result = ScriptCommands3.runCommand295(n, this);
          break;
        case 296:
          result = ScriptCommands3.runCommand296(n, this);
          break;
        case 297:
          result = CommandHandlers.runCommand297(n, this);
          break;
        case 298:
          result = Formatter.runCommand298(n, this);
          break;
        case 299:
          result = Formatter.runCommand299(n, this);
          break;
        case 300:
          result = Formatter.runCommand300(n, this);
          break;
        case 301:
          result = ScriptCommands3.runCommand301(n, this);
          break;
        case 302:
          result = ScriptCommands3.runCommand302(n, this);
          break;
        case 303:
          result = CommandHandlers.runCommand303(n, this);
          break;
        case 304:
          result = CommandHandlers.runCommand304(n, this);
          break;
        case 305:
          result = CommandHandlers.runCommand305(n, this);
          break;
        case 306:
          result = ScriptCommands3.runCommand306(n, this);
          break;
        case 307:
          result = ScriptCommands3.runCommand307(n, this);
          break;
        case 308:
          result = CommandHandlers.runCommand308(n, this);
          break;
        case 309:
          result = CommandHandlers.runCommand309(n, this);
          break;
        case 310:
          result = ScriptCommands3.runMethod136(n, this);
          break;
        case 311:
          result = ScriptCommands3.runMethod135(n, this);
          break;
        case 312:
          result = CommandHandlers.runCommand312(n, this);
          break;
        case 313:
          result = CommandHandlers.runCommand313(n, this);
          break;
        case 314:
          result = Formatter.runCommand314(n, this);
          break;
        case 315:
          result = Formatter.runCommand315(n, this);
          break;
        case 316:
          result = CommandHandlers.runCommand316(n, this);
          break;
        case 317:
          result = CommandHandlers.runCommand317(n, this);
          break;
        case 318:
          result = CommandHandlers.runCommand318(n, this);
          break;
        case 319:
          result = CommandHandlers.runCommand319(n, this);
          break;
        case 320:
          result = ScriptCommands3.runCommand320(n, this);
          break;
        case 321:
          result = ScriptCommands3.runCommand321(n, this);
          break;
        case 322:
          result = CommandHandlers.runCommand322(n, this);
          break;
        case 323:
          result = CommandHandlers.runCommand323(n, this);
          break;
        case 324:
          result = CommandHandlers.runCommand324(n, this);
          break;
        case 325:
          result = ScriptCommands3.runCommand325(n, this);
          break;
        case 326:
          result = ControlCommands.runCommand326(n, this);
          break;
        case 327:
          result = ControlCommands.runCommand327(n, this);
          break;
        case 328:
          result = ControlCommands.runCommand328(n, this);
          break;
        case 329:
          result = ControlCommands.runCommand329(n, this);
          break;
        case 330:
          result = ControlCommands.runCommand330(n, this);
          break;
        case 331:
          result = ControlCommands.runMethod133(n, this);
          break;
        case 332:
          result = Formatter.runCommand332(n, this);
          break;
        case 333:
          result = ControlCommands.runCommand333(n, this);
          break;
        case 334:
          result = ControlCommands.runCommand334(n, this);
          break;
        case 335:
          result = ScriptCommands3.runCommand335(n, this);
          break;
        case 336:
          result = ScriptCommands3.runCommand336(n, this);
          break;
        case 337:
          result = ScriptCommands3.runCommand337(n, this);
          break;
        case 338:
          result = CommandHandlers.runCommand338(n, this);
          break;
        case 339:
          result = ControlCommands.runCommand339(n, this);
          break;
        case 340:
          result = ControlCommands.runCommand340(n, this);
          break;
        case 341:
          result = ControlCommands.runCommand341(n, this);
          break;
        case 342:
          result = CommandHandlers.runCommand342(n, this);
          break;
        default:
          result = reportError(n, "unknown method icall=" + this.icall);
          break;
      }
    }
    // Restores flags muted by a filtered trace, so the mute lasts only for this one command.
    if (MainMvConf.traceFilter.savedFlags != 0) {
      MainMvConf.traceFlags = MainMvConf.traceFilter.savedFlags;
      MainMvConf.traceFilter.savedFlags = 0;
    }
    return result;
  }

  /**
   * Handles the variables returned for this command's request. Depending on the table kind it
   * stores them, records interface rows or ends a table walk, and then resumes the script at the
   * next slot or the branch slot. currentContext is restored on every exit.
   */
  public final void dispatch(Context n, VariableTable vars) {
    Device2 l;
    int char_mode = 0;
    int nextSlot;
    int pos;
    Context saveN = MainMvConf.kernel.currentContext;

    nextSlot = this.lineNo + 1;
    l = null;
    if (n != null)
      l = n.device;
    Describer describer = null;
    if (n != null) {
      describer = n.describer;
    }
    MainMvConf.kernel.currentContext = n;
    if (vars != null) {
      int var = vars.kind;
      // Responses are traced only when the trace bit for their kind is set: bit 1 for kinds 0 and
      // 4, bit 0x40 for kind 1 and bit 0x80 for kind 3.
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
            // A maxItems of -1 marks the end of a table. The trace stops there.
            if (n.maxItems == -1) {
              this.trace.append("RESP: end of table");
              Vars.writeLog(this.trace.toString());
              break;
            }
            Vars.isEnabled();
          }
        }
      }
      // Kind 3 rows fill the device's interface list. The first variable is the row index and
      // value, and an optional second variable gives its name.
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
          if (l.interfaceStats == null)
            l.interfaceStats = new Vector<>(12, 10);
          int[] idx_cell_ptr = new int[1];
          idx_cell_ptr[0] = -1;
          InterfaceStats ifs;
          if ((ifs = l.findEntryByIndex(vt.values, idx_cell_ptr)) == null) {
            // When the list is full, the walk is ended instead of adding past maxTifs.
            if (l.interfaceStats.size() >= l.maxTifs) {
              finishRequest(n, vars, l);
              MainMvConf.kernel.currentContext = saveN;
              return;
            }
            l.resetFlag = 1;
            ifs = new InterfaceStats(l,
              vt.values,
              text,
              idx_cell_ptr[0]);
            // The lookup returns -1 when the row belongs at the end. Otherwise the new row is
            // inserted at the position it returned, which keeps the list ordered by index.
            if (idx_cell_ptr[0] == -1) {
              idx_cell_ptr[0] = l.interfaceStats.size();
              l.interfaceStats.add(ifs);
            } else {
              l.interfaceStats.insertElementAt(ifs,
                idx_cell_ptr[0]);
            }
            // For a single-variable response, the last index part is lowered by one when positive
            // and the table variable is added again. This makes the next request cover the row
            // just stored.
            if (l.model.tableIndex != -1 && vars.size() == 1) {
              if (l.model.indexCount < vt.values.length
                && vt.values[l.model.indexCount
                  - 1] > 0)
                vt.values[l.model.indexCount - 1]--;
              vars.addVariable(l.model.baseOffset,
                l.model.tableIndex,
                l.model.indexCount,
                vt.values, true);
            }
          } else {
            ifs.setName(text);
          }
          ++ifs.index;
          ifs.setState((int) vt.data.getLong());
        }
        MainMvConf.kernel.currentContext = saveN;
        return;
      }
      // Kind 1 answers mark the context as polling (state -2) and are discarded without resuming
      // the script.
      if (var == 1) {
        if (n != null)
          n.state = -2;
        if (l != null) {
          AlarmTable alarm_tab = l.model.alarmTable;
        }
        vars.dispose();
        MainMvConf.kernel.currentContext = saveN;
        return;
      }
      if (n != null && n.state == -2 && describer == null) {
        vars.dispose();
        MainMvConf.kernel.currentContext = saveN;
        return;
      }
      // End of table: the marker is cleared, and the script resumes at the branch slot. If there
      // is no branch slot, it does not resume here.
      if (n != null && n.maxItems == -1) {
        n.maxItems = 0;
        vars.dispose();
        vars = null;
        if (this.branchChar == 0) {
          MainMvConf.kernel.currentContext = saveN;
          return;
        }
        nextSlot = this.branchChar;
      } else {
        if (var != 4) {
          if (this.resultIndex != 0 && n != null) {
            // Code 196 with rows already collected appends the new variables to the existing table
            // instead of replacing it. char_mode records this so that the remaining requests are
            // sent before the script resumes.
            if (this.icall != 196 || n.rowCount == 0) {
              n.varStore.setVariables(vars,
                this.resultIndex);
            } else {
              char_mode = 1;
              VariableTable var_ptr = n.varStore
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
            // With no result slot, a command-mode request whose second word is an '@' item list
            // has its values appended item by item. The 'S' check excludes parameters that start
            // with 'S'.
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
        // Jumps to the branch slot only when the next line is nested deeper than this command,
        // which skips its block.
        if (this.branchChar != 0 && n != null
          && (methodRecord = n.describer.stepAt(this.lineNo + 1)) != null
          && methodRecord.depth > this.depth)
          nextSlot = this.branchChar;
      }
      // A branch slot of 0xFFFF means nothing resumes. The response is only disposed.
      if (this.branchChar == '\uffff') {
        if (vars != null)
          vars.dispose();
      } else if (n != null) {
        if (char_mode == 0) {
          n.pendingCount--;
          n.view.setResult(nextSlot);
        } else if (n.requests.size() > 0) {
          RequestProcessor.processRequest(this, n,
            1,
            ScriptCommands.dequeueChunk(n),
            n.device.session);
        } else {
          n.rowCount = 0;
          n.pendingCount--;
          n.view.setResult(nextSlot);
        }
      }
      MainMvConf.kernel.currentContext = saveN;
      return;
    }
    MainMvConf.kernel.currentContext = saveN;
  }

  /**
   * Ends a table walk: it clears the marker and zeroes the index parts of the first one or two
   * variables. It then decides whether the table variable must be added again for another pass.
   */
  private static void finishRequest(Context n, VariableTable vars, Device2 l) {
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
    // A reset flag of -1 is consumed once and skips the purge check.
    if (l.resetFlag == -1) {
      l.resetFlag = 0;
      return;
    }
    // When entries were purged or the list changed, the table variable is added again, unless a
    // name variable is already present. Otherwise a second variable is dropped.
    if (l.purgeEntries() != 0 || l.resetFlag != 0) {
      l.resetFlag = 0;
      if (l.model.tableIndex != -1 && v2 == null) {
        vars.addVariable(l.model.baseOffset, l.model.tableIndex,
          l.model.indexCount,
          v.values, true);
      }
    } else if (vars.size() == 2) {
      vars.getVariable(1);
      vars.remove(1);
    }
  }

  /**
   * Pairs each returned variable, in order, with the item at each position in the '@' list. The
   * list is parsed into at most 30 ranges. count advances even when an item is missing, so later
   * variables stay aligned with their positions.
   */
  private void dispatchWithBody(Context n, VariableTable table, String snmp_request) {
    NumRange[] blocks = new NumRange[30];
    for (int i = 0; i < 30; i++)
      blocks[i] = new NumRange();
    int count = 0;
    Describer ds = n.describer;
    int idx = snmp_request.indexOf(' ');
    if (idx != -1)
      snmp_request = snmp_request.substring(0, idx);
    idx = n.parseVarList(snmp_request, blocks, 30,
      '@');
    for (int i = 0; i < idx; i++) {
      int pos3 = blocks[i].start;
      int pos4 = blocks[i].end;
      // An end of 0 means a single position rather than a range.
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
   * "NOW" ends the process at once. Otherwise, when a window exists, a close event is posted (201
   * is WindowEvent.WINDOW_CLOSING) so the normal shutdown path runs. prepareExit runs in both
   * cases.
   */
  public final int doExit(Context n) {
    MainMvConf.prepareExit();
    if (this.params != null && this.params.equals("NOW")) {
      MainMvConf.exiting = true;
      System.exit(0);
    }
    if (n != null && n.window != null) {
      MainMvConf.exiting = true;
      n.window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(MainMvConf.mainFrame, 201));
    }
    return 1;
  }

  /**
   * Saves the settings text held in the named variable. When the GUI is running, it also shows the
   * windows and saves the settings for the listen port, returning 1. It returns 0 without a GUI
   * and -1 for an unknown variable.
   */
  private int applyConfig(Context n) {
    Variable v1;
    int[] pos_ptr = new int[1];
    if ((v1 = n.resolveValue(params, false, pos_ptr)) == null)
      return -1;
    String value = v1.data.getText();
    MainMvConf.saveBridgeSettings(value,
      MainMvConf.settingsKind);
    if (MainMvConf.guiStarted) {
      MainMvConf.showMainWindow();
      MainMvConf.startWindows();
      MainMvConf.saveBridgeSettings(value,
        MainMvConf.listenPort);
      return 1;
    }
    return 0;
  }

  // Fills the method, command and define tables from the @*.h files.
  static void loadDefines() {
    // Each file fills one table by "#define NAME number", with the number used as the index. Lines
    // that do not have exactly three tokens are skipped. A bad directive or a non-positive index
    // stops reading that file.
    String[] txt = { "@methods.h", "@commands.h", "@defines.h" };
    Vector[] vec = { MainMvConf.methodNames, MainMvConf.commandNames, MainMvConf.defineTable,
      MainMvConf.secondDefineTable, MainMvConf.thirdDefineTable,
      MainMvConf.fourthDefineTable, MainMvConf.extraDefines };
    BufferedReader[] file = new BufferedReader[1];
    file[0] = null;
    for (int i = 0; i < 3; i++) {
      String line;
      String str = FileUtil.resolvePath(txt[i]);
      Vector table = vec[i];
      // In the defines file, each entry with value 1 selects the next table in vec, beginning with
      // defineTable. Once the selector reaches 7, the remaining entries are appended as Stub
      // name/value pairs instead of being indexed.
      int v = i;
      while ((line = FileUtil.readContinuedLine(file, str)) != null) {
        StringTokenizer st;
        if ((st = new StringTokenizer(line)).countTokens() != 3)
          continue;
        if (!st.nextToken().equals(DIRECTIVE)) {
          MainMvConf.showMessage("Error in " + str + " :" + line);
          break;
        }
        String title = st.nextToken();
        String value = st.nextToken();
        int idx = (int) AddressUtils.parseNumberDefault(value);
        if (i == 2 && idx == 1)
          table = vec[v++];
        if (v >= 7) {
          table.addElement(new Stub(title, value));
        } else {
          if (idx <= 0) {
            MainMvConf.showMessage("Error in " + str + " :" + line);
            break;
          }
          // The table is grown so that the index exists before the title is inserted at it.
          if (idx >= table.size())
            table.setSize(idx + 1);
          table.add(idx, title);
        }
      }
    }
  }

  /**
   * Starts a trace line for this command and returns 1 when the trace filter accepts it, and 0
   * otherwise. Only the traced device is considered.
   */
  public final int logCommand(Context n) {
    String cmdprefx = "";
    int phase;
    long time;
    Context context;

    if (n.device != MainMvConf.kernel.traceDevice)
      return 0;
    phase = this.column;
    context = n;
    boolean bool = true;
    if ((MainMvConf.traceFilter.deviceName != null)
      && (!MainMvConf.traceFilter.deviceName.equalsIgnoreCase(context.describer
      .getName())))
      bool = false;
    // Filter modes below 5 compare against 1 minus the context state, so mode 1 selects state 0.
    // Higher modes compare the state directly when one is set.
    if (bool)
      if (MainMvConf.traceFilter.mode != 0)
        if (MainMvConf.traceFilter.mode < 5) {
          if (MainMvConf.traceFilter.mode != 1 - context.state)
            bool = false;
        } else if ((MainMvConf.traceFilter.state > 0)
          && (MainMvConf.traceFilter.state != context.state))
          bool = false;
    // A line range bound of 0 means that side is open.
    if (bool)
      if ((MainMvConf.traceFilter.lineRange[0] != 0)
        && (MainMvConf.traceFilter.lineRange[0] > phase))
        bool = false;
      else if ((MainMvConf.traceFilter.lineRange[1] != 0)
        && (MainMvConf.traceFilter.lineRange[1] < phase))
        bool = false;
    // A filter level of n matches a call depth of n - 1.
    if (bool)
      if ((MainMvConf.traceFilter.level != 0)
        && (MainMvConf.traceFilter.level != context.callDepth + 1))
        bool = false;
    if (!bool)
      return 0;

    try {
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
    // The time shown is in milliseconds since this command was first traced. Its first line shows
    // 0.
    time = new Date().getTime();
    if (this.startTime == 0)
      this.startTime = time;
    time -= this.startTime;
    try {
      String str = Formatter.format(
        "\n%05d : %-9s : %03d : %s : %02d : ",
        Integer.valueOf((int) time),
        context.describer.getName(),
        Character.valueOf(this.column),
        cmdprefx,
        Integer.valueOf(context.callDepth));
      // trace is cleared here, so each accepted call starts a fresh line that later appends
      // extend.
      trace.setLength(0);
      this.trace.append(str);
    } catch (IOException e) {
    }
    return 1;
  }

  /**
   * Writes a long result either into var or into the command's target. A '^' target is resolved
   * and created if needed, and the value is stored with type tag 2. A '$' target goes to the
   * numbered slot. It returns false when there is no target to write.
   */
  public final boolean storeResult(Context n, Variable var, long value) {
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
        n.vars[this.resultIndex] = value;
        return true;
      }
    }
    return false;
  }

  /**
   * Used only by subclasses such as the empty record. It runs the private constructor with a null
   * line and ignores all its arguments.
   */
  Command(String line, Describer scope, DeviceDesc dev, byte unused) throws IOException {
    this(null, null, null);
  }
}
