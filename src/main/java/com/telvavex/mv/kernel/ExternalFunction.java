/*
 * Links a function declared in a script to a public method of a module's handler class, and calls
 * that method from script commands. The constructor checks the declaration parts and resolves the
 * handler class, caching it on the shared ModuleDefinition. It then binds the method by name and
 * builds a prototype of two characters per parameter. execute finds the function in REGISTRY by
 * the command's module and entry numbers and converts each script argument, according to the
 * prototype, into a one-element long[], a StringBuffer, byte data or an Object[], with the window
 * placed first. It then either hands the call to the window's view or invokes the method
 * reflectively and stores an integer result in the command's target.
 */
package com.telvavex.mv.kernel;

import com.telvavex.mv.extensions.CmmcExtension;
import com.telvavex.mv.extensions.TerescopExtension;
import com.telvavex.mv.graph.Grp;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.switcher.NbsSwitch;
import com.telvavex.util.AddressUtils;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

// Binds a script-declared external function to a Java method of its module class and invokes it
public class ExternalFunction {
    static final Logger LOG;
    /**
     * Shared registry that execute reads by the command's module number.
     */
    public static final ModuleRegistry REGISTRY;
    public String name;
    /**
     * Two characters per parameter after Window: the type letter, then '*' or a space; null when
     * Window is the only parameter.
     */
    private String prototype;
    private Method method;
    private ModuleDefinition spec;
    private ResourceModule owner;
    /**
     * First character of the declared return type; execute accepts only 'i' when a result must be
     * stored and rejects 'v' explicitly.
     */
    private char returnType;
    /**
     * One-element zero array used as the 14th slot of padded chart argument lists; every padded
     * list gets this same array.
     */
    private static long[] zeroValue;

    static
    {
        LOG = Logger.getLogger(ExternalFunction.class.getName());
        REGISTRY = new ModuleRegistry((byte) 0);
    	zeroValue = new long[] {0L};
    }
    /**
     * Expects parts[0] to be the return type, parts[1] and parts[2] the far and _export words, and
     * parts[3] the name with its parenthesised parameter list. The buffer is emptied first and
     * holds an error text when anything fails, in which case method or prototype may stay unset.
     */
    public ExternalFunction(String[] parts, ResourceModule owner, ModuleDefinition spec, StringBuffer buffer) {
        this.method = null;
        this.spec = null;
        this.owner = owner;
        this.spec = spec;
        buffer.setLength(0);
        if ((parts[1].indexOf("far") == -1) || (parts[2].indexOf("export") == -1)) {
            buffer.append("function must be defined with : far _export");
            return;
        }
        int openParen, closeParen;
        if (((openParen = parts[3].indexOf(40)) == -1) || ((closeParen = parts[3].indexOf(41)) == -1)) {
            buffer.append("syntax error (no parenthasis)");
            return;
        }
        this.name = parts[3].substring(0, openParen);
        this.name = this.name.trim();
        // The handler class is cached on the shared module definition, so only the first function
        // declared for a module loads it; four module names map to built-in classes and any other
        // name is loaded by its lowercased text.
        if (this.spec.handlerClass == null) {
            try {
                String kind;
                if ((kind = this.spec.name.toLowerCase()).equals("switch")) {
                    NbsSwitch ns = new NbsSwitch();
                    this.spec.handlerClass = ns.getClass();
                } else if (kind.equals("grp")) {
                    this.spec.handlerClass = new Grp().getClass();
                } else if (kind.equals("cmmc")) {
                    this.spec.handlerClass = new CmmcExtension().getClass();
                } else if (kind.equals("terescop")) {
                    this.spec.handlerClass = new TerescopExtension().getClass();
                } else {
                    this.spec.handlerClass = Class.forName(kind);
                }
            }
            catch (ClassNotFoundException e1)
            {
                buffer.append("Functions: cannot load " + this.spec.name + ".class");
                return;
            }
            catch (NoClassDefFoundError e1)
            {
                buffer.append("Functions: no definition for " + this.spec.name + ".class");
                return;
            }
        }
        Method[] methods;
        // Only the name is compared, so among overloaded methods the first one returned by
        // getMethods is bound.
        if (((methods = this.spec.handlerClass.getMethods()) != null) && (methods.length > 0)) {
            for (int k = 0; k < methods.length; k++) {
                if (methods[k].getName().equals(this.name)) {
                    this.method = methods[k];
                    break;
                }
            }
        }
        if (this.method == null) {
            buffer.append("function \"" + this.name + "\" not found in class " + this.spec.name + " (" + this.spec.handlerClass.getName() + ")");
            return;
        }
        String args = parts[3].substring(openParen + 1, closeParen).trim();
        this.returnType = parts[0].charAt(0);
        String[] argParts;
        int argCount;
        // At most 20 fields are split here; the first must mention Window because execute always
        // passes the window as argument 0.
        if (((argCount = (argParts = AddressUtils.splitFields(',', args, 20)).length) <= 0) || (argParts[0].indexOf("Window") == -1)) {
            buffer.append("function must have at least one parameter \"Window\"");
            return;
        }
        if (argCount == 1) {
            this.prototype = null;
            return;
        }
        // Prototype: per parameter after Window, its type char followed by '*' (pointer) or ' '
        String proto = "";
        for (int k = 1; k < argCount; k++) {
            // For example, fields "int n" and "char *s" after Window give the prototype "i c*".
            String next = proto + argParts[k].charAt(0);
            if (argParts[k].indexOf(42) != -1) {
                proto = next + "*";
            } else {
                proto = next + " ";
            }
        }
        this.prototype = proto;
    }

    /**
     * Returns 1 or the status of storing the result on success, -1 when a number or variable
     * cannot be parsed or resolved, and otherwise whatever reportError returns.
     */
    static int execute(Command cmd, CtrlWindow ctx) {
        int unusedInt = 0;
        String[] args = null;
        long[] valueArr = new long[0];
        int returnCode = 1;
        long[] numBuf = new long[1];
        int multiCount = 0;
        Object[] multiArgs = null;
        int multiIndex = -1;
        ModuleDefinition module;
        ExternalFunction func;
        // dllIndex and icall are 1-based, hence the -1 on each lookup.
        if ((module = REGISTRY.getModule(cmd.dllIndex - 1)) == null) {
            return cmd.reportError(ctx, "undefined function");
        }
        if ((func = module.getEntry(cmd.icall - 1)) == null) {
            return cmd.reportError(ctx, "undefined function");
        }
        int argc;
        if (cmd.params == null) {
            argc = 0;
        } else {
            argc = (args = AddressUtils.splitFields(',', cmd.params, 20)).length;
            // Each argument needs two prototype characters, so argc arguments need 2*argc;
            // prototype "i c*" (length 4) accepts up to two arguments and three are refused. Fewer
            // arguments than declared are let through.
            if ((func.prototype == null) || (func.prototype.length() < (argc << 1))) {
                return cmd.reportError(ctx, "function's prototype does not match parameters");
            }
        }
        Object[] callArgs = new Object[argc + 1];
        // Slot 0 is always the window: the context's frame, or the main window when the context
        // has none.
        if (ctx.frame != null) {
            callArgs[0] = ctx.frame;
        } else {
            callArgs[0] = MainMvConf.mainWindow;
        }
        
        for (int p = 0; p < argc; p++) {
            char paramType = func.prototype.charAt(p << 1);
            int arrayFlag;
            if (func.prototype.charAt((p << 1) + 1) == '*') {
                arrayFlag = 1;
            } else {
                arrayFlag = 0;
            }
            Object arg;
            if (arrayFlag == 0) {
            	// A value parameter is parsed as a number and passed as a fresh one-element long[]
            	// whatever its type letter.
            	if (!ctx.parseNumber(args[p], numBuf)) {
                    return -1;
	            }
            	valueArr = new long[1];
            	valueArr[0] = numBuf[0];
                switch (paramType) {
                case 'c':
                    arg = valueArr;
                	break;
                case 'i':
                    arg = valueArr;
                    break;
                default:
                    arg = valueArr;
                    break;
                }
            } else {
                    // Pointer parameters are chosen by their first character: '"' literal text,
                    // '$' local number, '%' global string, '&' refused, '^' script variable.
                    switch (args[p].charAt(0)) {
                    case 34: {
                        int close;
                        if ((close = args[p].indexOf(34, 1)) != -1) {
                            String str = args[p].substring(1, close);
                            arg = new StringBuffer(str);
                            break;
                        }
                        return cmd.reportError(ctx, "string does not end in quotes");
                    }
                    case 36: {
                        if (!ctx.parseNumber(args[p].substring(1), numBuf)) {
                            return -1;
                        }
                        int idx = (int) numBuf[0];
                        long[] nb = new long[1];
                        // The local number is copied into a new array, so a value the method
                        // writes there does not reach ctx.variables.
                        nb[0] = ctx.variables[idx];
                        arg = nb;
                        break;
                    }
                    case 37: {
                        if (!ctx.parseNumber(args[p].substring(1), numBuf)) {
                            return -1;
                        }
                        StringBuffer sb = new StringBuffer("");
                        ScriptCommands3.getGlobalString(ctx, (int) numBuf[0], sb, -1);
                        arg = sb;
                        break;
                    }
                    case 38: {
                    	return cmd.reportError(ctx, "global numbers can be sent only as values");
                    }
                    case 94: {
                            arg = null;
                            // A '^' name without '.' names a whole variable table; with more than
                            // one entry, each entry is converted and the group is passed as one
                            // Object[], and its position is kept for chart padding.
                            if (args[p].indexOf(46) == -1) {
                                VariableTable vars;
                                if ((vars = ctx.getVarTable(args[p], false)) == null) {
                                    return -1;
                                }
                                if (vars.size() > 1) {
                                    multiArgs = new Object[vars.size()];
                                    int idx;
                                    for (idx = 0; idx < vars.size(); idx++) {
                                        Variable param;
                                        Object val;
                                        if ((val = extractValue(param = vars.getVariable(idx))) == null) {
                                            return cmd.reportError(ctx, "call of " + func.name + " unsupp param");
                                        }
                                        multiArgs[idx] = val;
                                    }
                                    multiCount = idx;
                                    // multiIndex is the slot in callArgs; winArgs, which has no
                                    // window slot, uses multiIndex - 1.
                                    multiIndex = p + 1;
                                    arg = multiArgs;
                                }
                            }
                            // Single variables, dotted names and one-entry tables are resolved to
                            // one value here.
                            if (arg == null) {
                                Variable param;
                                if ((param = ctx.resolveValue(args[p], true, null)) == null) {
                                    return -1;
                                }
                                if ((arg = extractValue(param)) == null) {
                                    return cmd.reportError(ctx, "call of " + func.name + " unsupp param");
                                }
                            }
                            break;
                    }
                    default: {
                        return cmd.reportError(ctx, "invalid parameter : " + args[p]);
                    }
                    }
            }
            callArgs[p + 1] = arg;
        }
        // Calls to the group module are handed to the window's view instead of being invoked here
        if ((ctx.linked != null) && (func.owner == ResourceModule.groupModule)) {
            // winArgs drops the window slot; this path returns 1 without invoking the method, so
            // nothing is stored in the target.
            Object[] winArgs = new Object[argc];
            for (int p = 0; p < argc; p++) {
            	winArgs[p] = callArgs[p + 1];
            }
            if ((multiArgs != null) && (func.name.equalsIgnoreCase("lineOpen") || func.name.equalsIgnoreCase("lineAdd")
            		|| func.name.equalsIgnoreCase("barsOpen") || func.name.equalsIgnoreCase("barsAdd"))) {
                // Chart calls expect 14 values; short lists are padded and end with a zero counter
                if (multiCount <= 13) {
                    // Example: 5 values fill slots 0 to 4, slots 5 to 12 stay null and slot 13
                    // gets zeroValue.
                    Object[] padded = new Object[14];
                    for (int p = 0; p < 13; p++) {
                        if (p < multiArgs.length) {
                            padded[p] = multiArgs[p];
                        } else {
                            padded[p] = null;
                        }
                    }
                    padded[13] = zeroValue;
                    winArgs[multiIndex - 1] = padded;
			   } else {
				   // With 14 or more values the list is passed unpadded, its 14th element is taken
				   // as the counter, and a negative count is raised to 0.
				   long[] counter = (long[]) multiArgs[13];
				   if (counter[0] < 0L) {
					   counter[0] = 0L;
				   }
			   }
            }
            ctx.view.callFunction(func, winArgs);
            return 1;
        }
        Object ret;
        try {
        	// A null target requires the bound method to be static; any exception, including one
        	// thrown inside the method, is logged with the description and command column, then
        	// reported.
        	ret = func.method.invoke((Object) null, callArgs);
        } catch (Exception ex) {
        	LOG.warn("exception in function " + func.name + " desc=" + ctx.description.getText() + " line=" + cmd.column, ex);
            return cmd.reportError(ctx, "exception in function " + func.name + " desc=" + ctx.description.getText() + " line=" + cmd.column);
        }
        if (cmd.targetVar != null) {
            char returnTypeChar;
            // Only functions declared with return type 'i' can fill a target, and their method
            // must return a long[] whose first element is the result.
            if ((returnTypeChar = func.returnType) == 'v') {
                return cmd.reportError(ctx, "void function cannot return value");
            } else if (returnTypeChar == 'i') {
                // For an 'i' function valueArr is replaced by a one-element array holding the
                // result.
                valueArr = new long[] {((long[]) ret)[0]};
            } else {
                return cmd.reportError(ctx, "function cannot return value");
            }
            // The target's first character selects where the result goes: '@' a control, '^' a
            // script variable, '$' the local number at resultIndex, '&' a global number.
            switch (cmd.targetVar.charAt(0)) {
            case 64: {
                // cmd.params is replaced by the target name, a space and the value before
                // copyVarsToControls is called.
                cmd.params = cmd.targetVar + " " + valueArr[0];
                returnCode = cmd.ops.copyVarsToControls(ctx);
                break;
            }
            case 94: {
                String str = "" + valueArr[0];
                returnCode = ScriptCommands3.assignVariable(ctx, cmd, cmd.targetVar, str);
                break;
            }
            case 36: {
                ctx.variables[cmd.resultIndex] = valueArr[0];
                break;
            }
            case '&': {
                boolean ok;
                // The result is cast to int, keeping its low 32 bits; a false return gives status
                // 0.
                if (ok = ScriptCommands3.setGlobalNumber(ctx, cmd.resultIndex, (int) valueArr[0])) {
                    returnCode = 1;
                } else {
                    returnCode = 0;
                }
                break;
            }
            default: {
                return cmd.reportError(ctx, "invalid collector");
            }
            }
        }
        // Stays 1 unless the '@', '^' or '&' branch set another status.
        return returnCode;
    }

    /**
     * Converts a variable into a call argument: integer data as long values, text as a
     * StringBuffer, byte data as bytes. Any other type yields null, which callers report as an
     * unsupported parameter.
     */
    private static Object extractValue(Variable variable) {
        Object value = null;
        if (variable.data.isInteger()) {
            value = variable.data.getLongValues();
        } else if (variable.data.isString()) {
            value = variable.data.getStringBuffer();
        } else if (variable.data.isBytes()) {
            value = variable.data.getBytes();
        }
        return value;
    }
}
