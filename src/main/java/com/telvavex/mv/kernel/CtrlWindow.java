/*
 * Holds the runtime state of one script-driven window and manages its lifetime. The constructor
 * resolves a describer and dialog, registers the window with the global manager or holder,
 * inherits settings from its parent, and then dispatches message 0 to the describer. Script text
 * addresses variables with strings such as "^12.3": parseVarList, resolveValue and getVarTable
 * turn these into describer and part indices, and any index above 1000 steps to the device's
 * primary window. parseNumber underlies most numeric parsing and falls back to the
 * ExpressionEvaluator. dispose tears down child windows, SQL and file resources, registry links
 * and global references, and runs only once per window, including when called from finalize.
 */
package com.telvavex.mv.kernel;

import com.telvavex.mv.gui.DbConnection;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.widgets.SheetFrame;
import com.telvavex.mv.gui.widgets.WindowCommands;
import com.telvavex.mv.kernel.alarm.AlarmRecord;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.logging.TransferRegistry;
import com.telvavex.mv.logging.UdpListener;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.util.Operand;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class CtrlWindow {

    private static final Logger log = Logger.getLogger( CtrlWindow.class );

    public Command dataSource;
    public TaskWorker worker;
    /**
     * Stays -1 unless the describe name passed to the constructor ends in ":NOTHREAD", in which
     * case it is set to 1.
     */
    public int        threadMode = -1;
    public String     dialogName;
    public Describer  description;
    public long       variables[];
    /**
     * A nonzero value stops updateAccessTime from passing the access time on to this window's
     * parent.
     */
    public int        flags = 0;
    public int        state = 0;
    public int        index = 0;
    public int        maxItems = 0;
    public JFrame     frame;

    public Device2              context;
    public Alarm                owner;

    public VariablePage       variableTable;
    public VariableTable      blockVars;

    public MenuDefinition         page;
    /**
     * Window that opened this one. dispose closes every managed window whose parent is this one,
     * and the constructor sets it to null when the given parent is MainMvConf.auxWindow.
     */
    public CtrlWindow         parent;

    // saved while a nested scope is active
    public JFrame     savedFrame;
    /**
     * Holds the tag last passed to enterScope; nonzero means frame and link are borrowed from
     * another window.
     */
    public int        nestLevel;
    public Describer  savedDescription;

    public int        id;
    public Bindings      slots;
    public boolean       finished;
    public int[]        counters;
    /**
     * Copied from the parent at construction; parseIndices substitutes it for any item whose start
     * is -1.
     */
    public int     baseIndex;
    /**
     * Copied from the parent together with baseIndex.
     */
    private int    baseFlags;
    public int      retries;

    public int lastStatus;

    public int savedState;

    public Object         input;
    public Object         output;

    public WebClient   linked;
    public int         linkedId;
    public VariableTable backupVars;

    /**
     * Link id saved by a nonzero enterScope and put back by the matching zero call.
     */
    private int  savedLinkId;

    /**
     * Link saved by enterScope; kept as Object and cast back to WebClient on restore.
     */
    private Object savedLinked;

    /**
     * The context given to the constructor, kept as set even if context is later changed.
     */
    public Device2           originalContext;
    public Statement    statement;
    public String       lastQuery;
    public String        argument;
    public String        tag;
    public boolean      modal;
    public int          count;
    public WindowCommands             view;
    public int           pending;

    public int           scrollPos;

    public int           rowCount;
    /**
     * Indices from the last name parsed by resolveValue or getVarTable; a part index of 0 means no
     * part was given.
     */
    public int       lastDescIndex, lastPartIndex;

    public boolean hidden;
    public String          title;

    /**
     * When closeMode of view.window is 1, message 2 closes the window directly instead of going to
     * the describer.
     */
    public int        lastInput, closeMode = 0;
    /** Result of the last step run (1 after a jump up a level) */
    public int        windowId2;
    /** Set when the device list is released, so the window knows its devices are gone */
    public boolean    open;
    /** Close this window when its parent closes */
    public boolean    closeWithParent;
    /** The DialogFrame that embeds a frameless window, and the window's content */
    public Object     container, content;
    /** Name index chosen by the last local request; cleared after an alarm poll */
    public int        overrideName;
    /** Set when a script error unwinds this window's calls */
    public boolean    aborted;
    /** Device the script selected */
    public Device2    selectedDevice;
    /** If true, the window is not refreshed when a called child window returns */
    public boolean    suppressRefresh;
    /** Last mouse position and the controls of a drag and drop in the window */
    public int        mouseX, mouseY, dragSource, dropTarget;
    /** Off-screen picture of the window's drawing area */
    public com.telvavex.mv.gui.PictureView offscreenView;
    public boolean    ended, marked;
    public int        lastVariable = -1;

    public char charBuffer[] = new char[5];
    public int nameIndex, nameIndex2;

    public DbConnection panel;
    public int        lastVar;
    public int        savedIndex1=-1, savedIndex2=-1, savedIndex3=-1;

    public int      startRow, startCol, endRow, endCol;

    public Command          ownerTable;
    public Vector           items;
    public Variable         currentValue;

    /**
     * Seconds since the epoch, written by updateAccessTime on this window and some of its
     * ancestors.
     */
    public long           lastAccess;

    public boolean    isDialog;
    /**
     * Consumed by onClose(false): each call decrements it, and nothing happens once it reaches
     * zero or below.
     */
    public int      refCount;

    /**
     * Built in the constructor for this window; parseNumber hands it any text that is not a plain
     * or '$' number.
     */
    public final ExpressionEvaluator evaluator;

    public String     parentName;
    public long       timestamp;
    public HtmlPageWriter           threadHandle;
    public int        descSize;
    /**
     * Receives the text after a "NOPARENT," prefix of the constructor's parentName, which is then
     * set to null.
     */
    public String    noParentName;
    /**
     * A zero value passed to the constructor is replaced by the parent's nonzero level.
     */
    public int      inheritLevel;
    public Object       attachment;
    /**
     * Set when the constructor's attachment is a SheetFrame; the attachment stays in attachment as
     * well.
     */
    public SheetFrame    dialogModel;
    public SheetFrame    dialogView;

    public String   dialogKey;

    public CtrlWindow parentWindow;
    /**
     * Taken from the constructor's attachment when that is an AlarmRecord; attachment is then left
     * null.
     */
    public AlarmRecord nativeHandle;

    public UdpListener   udpListener;
    public boolean              disposed, initialized;
    /**
     * Set by onClose so the describer gets only one close dispatch; updateAccessTime clears it
     * again.
     */
    private boolean     closing;
    /**
     * Numbers windows in creation order starting at 1; used only for trace logging through
     * windowNumber.
     */
    private static int instanceCounter;
    private final int          windowNumber;

    /**
     * Runs once: the disposed flag makes repeat calls, including the one from finalize, return at
     * once. Order matters: child windows are closed before this one leaves the manager, and the
     * variable tables are released before context links are cleared.
     */
    public final synchronized void dispose() {
        if (disposed) return;
        disposed = true;

        // The field is cleared before wakeUp is called on the saved reference, so anything reading
        // worker after the wake-up finds null.
        if (worker != null) {
            TaskWorker w = worker;
            worker = null;
            w.wakeUp();
        }

        // Balances the increment in the constructor; the disposed guard keeps it from running
        // twice for one window.
        MainMvConf.windowCount--;

        if (log.isTraceEnabled()) {
            log.trace("Deleting Ctrl Window " + windowNumber + " total=" + MainMvConf.windowCount);
        }

        // close all windows opened by this one
        if (MainMvConf.manager != null) {
            // Closing a child may remove it from the manager, so the children are collected first
            // and closed afterwards.
            Vector children = new Vector();
            // Children are gathered first because view.closeWindow can remove entries from the
            // manager and shift the indices being scanned.
            for (int i=0; i<MainMvConf.manager.size(); i++) {
                CtrlWindow w;
                if ((w = (CtrlWindow) MainMvConf.manager.elementAt(i)) != null &&
                     w.parent == this) {
                    children.add(w);
                }
            }
            // Each child is closed through its own view, which in turn leads to that child's own
            // dispose.
            for (int i=0; i<children.size(); i++) {
                ((CtrlWindow) children.elementAt(i)).view.closeWindow();
            }
        }

        // Statement and connection go back to SqlManager; false is passed when the connection is
        // released.
        if (statement != null)
            SqlManager.closeStatement(statement);
        if (panel != null)
            SqlManager.releaseConnection(panel, false);

        lastQuery = argument = tag = null;

        // Only a BufferedReader or FileInputStream is closed, and close errors are ignored; the
        // reference is cleared whatever its type.
        if (input != null) {
            if (input instanceof BufferedReader)
                FileUtil.closeQuietly((BufferedReader) input);
            else if (input instanceof FileInputStream)
                try {
                    ((FileInputStream) input).close();
                } catch (IOException err01) {}
            input = null;
        }
       // Same handling for output: a Writer or FileOutputStream is closed, any other type is only
       // dropped.
       if (output != null) {
            if (output instanceof Writer)
                FileUtil.closeQuietly((Writer) output);
            else if (output instanceof FileOutputStream)
                try {
                    ((FileOutputStream) output).close();
                } catch (IOException err01) {}
            output = null;
        }
        
        if (this == MainMvConf.spareWindowA) {
            MainMvConf.spareWindowA = null;
        }
        // The disposed window stays reachable as auxWindow until the next constructor clears it.
        // While it is set, the constructor and enterScope treat a parent equal to it as absent.
        MainMvConf.auxWindow = this;

        if (dialogView != null) {
        	dialogView.closeAllSheets();
        	dialogView = null;
        }
        dialogKey = null;

        if (this == MainMvConf.spareWindowB) {
            MainMvConf.spareWindowB = null;
        }
        
        // Only in the NONE run mode: web sessions pointing at this window drop it, and a page
        // writer waiting on it is woken.
        if (MainMvConf.runMode == PlatformMode.NONE) {
        	for (WebClient s : (Vector<WebClient>) WebClient.sessions) {
                WebClient session = s;
                if (session.kernelClient == this)
                    session.kernelClient = null;
            }

            if (threadHandle != null) {
                // The writer is notified only when it is waiting and this window is top level or a
                // direct child of the owner window. notify needs the writer's monitor, hence the
                // synchronized block.
                if ((threadHandle.waiting != 0) && (parent == null || parent == MainMvConf.context.owner)) {
                    synchronized (threadHandle) {
                        threadHandle.notify();
                        threadHandle.waiting = 0;
                    }
                }
            }
        }
        
        if (MainMvConf.manager != null)
            MainMvConf.manager.removeItem(this);

        parent = null;

        // EntryRegistry is used only once mapsReady is set, here and again near the end.
        if (MainMvConf.mapsReady)
            EntryRegistry.getInstance().unlinkServer(this);

        if (blockVars != null) {
            blockVars.dispose();
            blockVars = null;
        }

        if (backupVars != null) {
            backupVars.dispose();
            backupVars = null;
        }

        if (variableTable != null) {
            variableTable.dispose();
            variableTable = null;
        }

        // If this window was running the owner alarm, the alarm is released and its frame falls
        // back to the main owner's frame.
        if (owner != null && owner.execution == this) {
            owner.execution = null;
            owner.frame.frame = MainMvConf.context.owner.frame;
        }

        // The shared primarySettings context is left alone; any other context drops its references
        // to this window.
        if (context != null && context != MainMvConf.primarySettings) {
            if (context.window == this) {
                context.window = null;
                // When the context's current window goes away, its primary window takes the main
                // owner's frame.
                if (context.primaryWindow != null)
                    context.primaryWindow.frame = MainMvConf.context.owner.frame;
            }
            
            if (context.primaryWindow == this) {
                context.primaryWindow = null;
            }
        }

        slots = null;
        
        // The pending entry is removed only while the context is still in the device list and has
        // a session and a named model.
        if (context != null && MainMvConf.context.devices.indexOfDevice(context) != -1 &&
        		context.session != null && context.model != null &&
        		context.model.name != null) {
        	context.session.removePending(this);
        }
        
        ended = true;

        variables = null;
        dialogName = null;
        counters = null;
        parentName = null;
        items = null;
        noParentName = null;
        nativeHandle = null;

        // The frame's back-reference is cleared only if it still points at this window, since
        // another window may have taken it over.
        if (frame != null && frame instanceof DialogFrame) {
        	if (((DialogFrame) frame).ctrl == this)
        		((DialogFrame) frame).ctrl = null;
        }
        frame = null;

        // If this was the root window, the owner window becomes root.
        if (MainMvConf.context.root == this)
            MainMvConf.context.root = MainMvConf.context.owner;

        if (MainMvConf.mapsReady) EntryRegistry.getInstance().clearTerminal(this);
        // clear frame from service router
        ServiceRouter.detachFrame(this);
        
        // Also reset by the constructor's failure path, which calls dispose first.
        MainMvConf.windowOpening = false;
    }

    @Override
    protected void finalize() throws Throwable {
        // dispose is a no-op here when it was already called explicitly; errors are printed and
        // super.finalize still runs.
        try {
            dispose();
            if (log.isTraceEnabled()) {
                log.trace("Finalizing Ctrl Window " + windowNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }

    /**
     * Construction order matters. Names are normalised and the describer is loaded first; a named
     * describer that fails to load throws. The dialog is then looked up through the model, then
     * the profile. If neither finds it, the window is disposed and the constructor returns early,
     * so the caller still gets the object with disposed set. Only after registration and parent
     * inheritance is the describer dispatched with message 0.
     */
    public CtrlWindow(String dialog_name,
                      String desc_name, CtrlWindow parent, Device2 context,
                      WebClient linked, int id, String parentName,
                      HtmlPageWriter handle, int inheritLevel, Object attachment, CtrlWindow parentWindow) {

        int x;

        // An AlarmRecord or UdpListener goes to its own field and is not kept as a general
        // attachment.
        if (attachment instanceof AlarmRecord) {
            this.nativeHandle = (AlarmRecord)attachment;
            attachment = null;
        }
        else if (attachment instanceof UdpListener) {
            this.udpListener = (UdpListener)attachment;
            attachment = null;
        }

        // a ":NOTHREAD" suffix on the describe name selects the thread mode
        if (desc_name != null) {
            // For example "net\\stats:NOTHREAD" becomes "net\\stats" with threadMode 1.
            if ((x = desc_name.indexOf(":NOTHREAD")) != -1) {
                desc_name = desc_name.substring(0, x);
                threadMode = 1;
            }
        }

        // Counted before any failure path; the failure path's dispose call decrements it again.
        MainMvConf.windowCount++;
        this.windowNumber = ++instanceCounter;

        if (log.isTraceEnabled()) {
            log.trace("Creating Ctrl Window " + desc_name + ", " + dialog_name + ", " + windowNumber);
        }

        this.attachment = attachment;
        
        // The built-in describe dialog can be redirected by the session settings SYSDESCRIBE and
        // SYSDESCRDLG. findSetting is tried when getSetting misses either one, and the names are
        // replaced only when both are found.
        if (context != null && context.session != null && dialog_name != null && desc_name != null &&
        		dialog_name.equalsIgnoreCase("DLG_DESCRIBE") && desc_name.equalsIgnoreCase("@local\\describe")) {
        	String s1, s2;
        	
        	s1 = context.session.getSetting("SYSDESCRIBE");
        	s2 = context.session.getSetting("SYSDESCRDLG");
        	
        	if (s1 == null || s2 == null) {
        		s1 = context.session.findSetting("SYSDESCRIBE");
            	s2 = context.session.findSetting("SYSDESCRDLG");
        	}

        	if (s1 != null && s2 != null) {
        		dialog_name = s2;
        		desc_name = s1;
        	}
        }
        
        this.threadHandle = handle;
        this.linked = linked;

        if (this.attachment instanceof SheetFrame) {
        	this.dialogModel = (SheetFrame) this.attachment;
        }

        this.parentWindow = parentWindow;
        this.noParentName = null;
        this.parentName = parentName;
        // For "NOPARENT,main" the 9-character prefix is cut off, giving noParentName "main" and a
        // null parentName.
        if (parentName != null && parentName.startsWith("NOPARENT,")) {
            noParentName = parentName.substring(9);
            this.parentName = null;
        }

        this.evaluator = new ExpressionEvaluator(this);
        
        
        this.view = new WindowCommands(this);
        

        // Cleared so the checks against auxWindow later in construction do not match a window
        // disposed earlier.
        MainMvConf.auxWindow = null;


        this.context = context;
        this.originalContext = context;


        // Each window starts with its own empty variable pages, block and backup tables, and
        // bindings.
        this.variableTable = new VariablePage(this);
        this.blockVars = new VariableTable();
        this.backupVars = new VariableTable();
        this.slots = new Bindings();


        DeviceDesc mod = null;
        boolean local = false;
        // dialogName keeps a leading '@', while the local copy used for the lookup has it removed.
        if (dialog_name != null && !dialog_name.equals("")) {
            this.dialogName = dialog_name;

            // a leading '@' marks a local dialog
            if ((x =  dialog_name.charAt(0)) == '@') {
                local = true;
                dialog_name = dialog_name.substring(1);
            }
        }

        // With no dialog name, the describe name serves as dialogName. A describe name starting
        // with '@' also marks the window local, but it keeps its '@' for the global registry
        // lookup.
        if (desc_name != null) {
            if (this.dialogName == null) {
                this.dialogName = desc_name;
            }
            if (desc_name.length() > 0 && desc_name.charAt(0) == '@') {
                local = true;
            }
        }

        // load describe here
        if (this.context != null && !local) {
            // For a non-local window, context must have a model: the describer comes from the
            // model, or from the model's data for the profile when that fails.
            mod = this.context.model;
            if (desc_name != null) {
                this.description = mod.getDataFor(desc_name, null);

                if (this.description == null && this.context.profile != null) {
                    // try to load describe from profile
                    this.description = mod.getData(desc_name, null, this.context.profile);
                }
            }
        } else if (desc_name != null) {
            this.description = DescriberRegistry.getGlobal().getDescriber(desc_name, null, null);
        }


        // A null or empty describe name without a describer is allowed; a named one that cannot be
        // loaded shows a message and throws.
        if (this.description == null && desc_name != null && !desc_name.equals("")) {
            MainMvConf.showMessage("Cannot load DESC=" + desc_name);
            throw new RuntimeException("Cannot load DESC=" + desc_name);
        }


        this.parent = parent;
        // Stays true until dispose resets it.
        MainMvConf.windowOpening = true;

        if (dialog_name != null && dialog_name.length() != 0) {
            String fullName;

            fullName = null;
            if (desc_name != null) {
                // A describe path with a backslash that is not under "@local" is passed on as
                // fullName, so findDialog can search that library.
                if (desc_name.indexOf('\\') != -1 && !desc_name.toLowerCase().startsWith("@local")) {
                    fullName = desc_name;
                }
            }

            // The dialog is looked up through the device model first, then through the context's
            // profile.
            if (!this.findDialog(dialog_name, parent, local, mod, fullName, linked)) {
                boolean ok = false;
                if (this.context != null && this.context.profile != null) {
                    if (findDialog(dialog_name, parent, local, this.context.profile, fullName, linked)) {
                        ok = true;
                    }
                }

                if (!ok) {
                    MainMvConf.showMessage("cannot find dialog : " + dialog_name);
                    dispose();
                    MainMvConf.windowOpening = false;
                    return;
                }
            }

            // Marks a dialog window; updateAccessTime does not pass the access time on past a
            // dialog.
            isDialog = true;
        } else
        if (MainMvConf.context != null && MainMvConf.context.owner != null) {
            // A window with no dialog borrows the owner window's frame.
            this.frame = MainMvConf.context.owner.frame;
        }

        // Goes to the manager when a dialog name (even an empty one) or a describer is present;
        // otherwise it goes to the holder.
        if (MainMvConf.manager != null && (dialog_name != null || (description != null))) {
            MainMvConf.manager.add(this);
        } else {
            if (MainMvConf.holder != null)
                MainMvConf.holder.add(this);
        }

        this.inheritLevel = inheritLevel;

        // Base index, base flags and, when this window has none, the inherit level come from the
        // parent.
        if (parent != null && parent != MainMvConf.auxWindow) {
            this.baseIndex = parent.baseIndex;
            this.baseFlags = parent.baseFlags;

            if ((this.inheritLevel == 0) && (parent.inheritLevel != 0)) {
                this.inheritLevel = parent.inheritLevel;
            }
        } else {
            this.parent = null;
        }

        // descSize and id are set just before the describer's initial dispatch with message 0.
        if (description != null && this != MainMvConf.auxWindow) {
            descSize = description.getExtra();
            this.id = id;
            description.dispatch(this, 0, 0,0);
        }
    }

    /**
     * Tries view.openWindow with a chain of modules and returns whether any attempt succeeded. In
     * the non-local case it tries the model's module, its extra modules, then each ancestor model
     * with a different module. In the local case it tries the library named by fullName, then
     * retries once as non-local through that library's model.
     */
    public final boolean findDialog(String dialog, CtrlWindow parent, 
    		boolean inheritLocal, DeviceDesc mod, String fullName, WebClient linked) {
        boolean ok;
        int x;

        ResourceModule module;
        DeviceDesc mod2;
        boolean retried;

        module = null;
        mod2 = null;
        retried = false;

        if (!inheritLocal) {
            if (mod != null) module = mod.module;
        } else
        if (fullName != null) {
     		if ((x = fullName.lastIndexOf('\\')) != -1)  
        		fullName = fullName.substring(0, x);
            if (fullName != null && !fullName.toLowerCase().startsWith("@local")) {
                String libId;

                if ((x = fullName.lastIndexOf('\\')) != -1) {
                	libId = fullName.substring(x + 1);
                } else {
                    libId = fullName.substring(1);
                }
                // The library is looked for as a configured device, then as a registered external
                // function, and finally loaded as a module file such as "@net\\net".
                mod2 = MainMvConf.context.config.findDevice(-1, libId);

                if (mod2 != null) {
                    module = mod2.module;
                } else {
                    int y;

                    // A positive result is a one-based index into the registry, hence the y-1.
                    if ((y = ExternalFunction.REGISTRY.findOrRegister(libId, false)) > 0) {
                        module = ExternalFunction.REGISTRY.getModule(y-1).theme;
                    } else {
                        module = ResourceModule.loadModule(fullName + "\\" + libId, false);
                    }
                }
            }
        }

        do {
            ok = view.openWindow(dialog, module, linked);
            // After a failed non-local attempt, the model's extra modules are tried in order, then
            // the search climbs the model chain.
            if (!ok && !inheritLocal && mod != null) {
                if (mod.extraModules != null) {
                	for (int i=0; !ok && i<mod.extraModules.size(); i++) {
                        ok = view.openWindow(dialog, (ResourceModule) mod.extraModules.elementAt(i), linked);
                        if (ok) break;
                	}
                	if (ok) break;
                }
                
                // move up to the first ancestor with a different module
                while ((mod = mod.parent) != null && module == mod.module);
                if (mod != null) {
                    module = mod.module;
                    continue;
                }
            }
            // a failed local lookup is retried once through the library's description chain
            if (ok || !inheritLocal || mod2 == null || retried) break;
            inheritLocal = false;
            retried = true;
            mod = mod2;
        }
        while (true);

        return ok;
    }

    public final CtrlWindow openChild(String dialog, String desc, Device2 ctx, WebClient linked, HtmlPageWriter handle) {
        return new CtrlWindow(dialog, desc, this, ctx, linked, 0, null, handle, 0, null, null);
    }

    /**
     * Uses no prefix character, so fields are plain or '^' numbers with an optional ">end".
     */
    public final int parseVarList(String s, NumRange[] val, int maxVal) {
        return parseVarList(s, val, maxVal, '\0');
    }

    /**
     * Fills items from a comma list and returns how many were set, or -1 on any parse error. It
     * stops as soon as itemsSize items exist. For example "3>5,7" with no prefix gives {3,5} and
     * {7,0} and returns 2. In '[' mode each field is "start.end" instead.
     */
    public final int parseVarList(String varName, NumRange[] items, int itemsSize, char x) {
        int idx, idx2;
        long  tmp[] = new long[2];
        String[] vars;
        String[] parts;

        int cnt;

        int n;
        Variable v;
        char ch;

        if (x != '\0') {
            // The prefix is added to the string as a whole, so only the first field gains it; for
            // example with '@', "5>9" becomes "@5>9".
            if (varName.charAt(0) != x) varName = x + varName;
        }

        vars = AddressUtils.splitFields(',', varName, itemsSize);
        if ((n = vars.length) == 0) return -1;

        idx = 0;
        for (idx2 = 0; idx2 < n; idx2++) {
            vars[idx2] = vars[idx2].trim();

            // A '^' field naming a variable of one of the listed types expands into one item per
            // element, using each element's char value as the start. Other variables fall through
            // and the field is parsed as text.
            if ((ch = vars[idx2].charAt(0)) == '^' && x != '[') {
                v = resolveValue(vars[idx2], false, null);
                if (v == null) return -1;
                short type;

                // list-like variables expand into one item per element
                if (((type = v.data.getType()) == 4) || (type == 5) ||
                    type == 7 || type == 64 || type == 68) {
                    cnt = v.data.getLength();

                    for (int y2=0; y2 < cnt; y2++) {
                        items[idx].start = v.data.charAt(y2);
                        items[idx].end = 0;
                        idx++;
                        if (idx >= itemsSize) return idx;
                    }
                    continue;
                }
            }

            // In '[' mode a leading '[' is dropped, and a '^' value is first turned into its text
            // by quoteInto. The result must split into exactly two dot-separated numbers; for
            // example "[2.8" gives start 2, end 8.
            if (x == '[') {
                String zz;

                if (vars[idx2].charAt(0) == '[') {
                     zz = vars[idx2].substring(1);
                } else {
                    zz = vars[idx2];
                }

                if (zz.charAt(0) == '^') {
                    StringBuffer buf = new StringBuffer("");

                    if (!quoteInto(zz, buf)) return -1;
                    zz = buf.toString();
                }

                cnt = (parts = AddressUtils.splitFields('.', zz, 2)).length;
                if (cnt != 2) return -1;

                if (!parseNumber(parts[0], tmp)) return -1;
                items[idx].start = (int) tmp[0];

                if (!parseNumber(parts[1], tmp)) return -1;
                items[idx].end = (int) tmp[0];
                idx++;

                if (idx >= itemsSize) return idx;
            } else {
                cnt = (parts = AddressUtils.splitFields('>', vars[idx2], 2)).length;

                // A start carrying the prefix character is read with parseNumberAt from the
                // position after the prefix; otherwise parseNumber evaluates it.
                if (x != '\0' && x == parts[0].charAt(0)) {
                    tmp[0] = AddressUtils.parseNumberAt(parts[0], (int[]) null, 1);
                } else {
                    if (!parseNumber(parts[0], tmp)) return -1;
                }

                items[idx].start = (int) tmp[0];
                items[idx].end = 0;
                if (cnt >= 2) {
                    if (x != '\0' && x == parts[1].charAt(0)) {
                        parts[1] = parts[1].substring(1);
                    }

                    if (!parseNumber(parts[1], tmp)) return -1;
                    items[idx].end = (int) tmp[0];

                    // In '@' mode an end containing a dot is reread from the dot onward and added
                    // to start. End is reset to 0, so the field becomes a single item.
                    int dot = parts[1].indexOf('.');
                    if (x == '@' && dot != -1) {
                        parts[1] = parts[1].substring(dot);

                        if (!parseNumber(parts[1], tmp)) return -1;
                        items[idx].start += (int) tmp[0];
                        items[idx].end = 0;
                    }
                }

                idx++;
                if (idx >= itemsSize) return idx;
            }
        }

        return idx;
    }

    /**
     * var must have room for every parsed item, and subIndex must be non-null whenever winId is.
     * Example: "4,2>6" fills var with 4 and 2, sets winId[0] to 1 and subIndex[0] to 6, and
     * returns 2. When several items have end greater than start, the last one wins.
     */
    public final int parseIndices(String varName, int[] var, int[] winId, int[] subIndex) {
        NumRange[] items;
        int range, idx;

        items = new NumRange[50];
        for (idx = 0; idx < 50; idx++) {
            items[idx] = new NumRange();
        }

        if ((range = parseVarList(varName, items, 50, '\0')) == -1) return -1;

        for (idx = 0; idx < range; idx++) {
            var[idx] = items[idx].start;
            if (items[idx].start == -1) {
                var[idx] = baseIndex;
            } else
            if (items[idx].end > items[idx].start && winId != null) {
                winId[0] = idx;
                subIndex[0] = items[idx].end;
            }
        }

        return range;
    }



    /**
     * Returns -1 when the entry is missing or its value cannot be parsed, so a real value of -1
     * cannot be told apart from failure. Otherwise the long value is cut to int.
     */
    public final int evaluate(int index) {
        MibItem var;
        TypedValue value;

        value = new TypedValue();
        if ((var = description.entryAt(index, this)) == null) return -1;
        if (var.parseValue(this, value, false, null, null) == 0) return -1;
        return (int) value.getLong();
    }

    /**
     * Returns -1 when the list does not parse, 0 when findRange returns 0, and 1 otherwise.
     */
    public final int testFlag(String index, int flag) {
        NumRange[] n;
        int cnt, idx;

        n = new NumRange[50];
        for (idx = 0; idx < 50; idx++) n[idx] = new NumRange();

        cnt = parseVarList(index, n, 50);

        if (cnt == -1)
            return -1;

        if ((idx = AddressUtils.findRange(n, cnt, flag)) == 0)
            return 0;

        return 1;
    }

    public final String formatVarName(int var, char x) {
        StringBuffer buf;
        MibItem instance;
        String data;

        (buf = new StringBuffer()).setLength(0);

        data = null;
        instance = null;
        switch (x) {
            case '^':
                // indices from 1000 up belong to the device's primary window
                if (var < 1000) {
                    data = description.getTags();
                } else {
                    var -= 1000;
                    try {
                        buf.append('!');
                    } catch (Exception err03) {
                    }
                    data = context.primaryWindow.description.getTags();
                }
                break;
            case '@':
                if ((description.getMode() != 0)) {
                    if ((instance = description.entryAt(var, this)) != null) {
                        if (instance.name != null) return instance.name;
                    }
                }
                break;
            // No break: an '&' index not found in ampersandList is looked up in percentList too,
            // and null is returned when neither holds it.
            case '&':
                if (var < MainMvConf.ampersandList.size()) {
                    data = (String) MainMvConf.ampersandList.elementAt(var);
                    if (data != null) return data;
                }
            case '%':
                if (var < MainMvConf.percentList.size()) {
                    data = (String) MainMvConf.percentList.elementAt(var);
                    if (data != null) return data;
                }
                return null;
            case '$':
                data = description.getNames();
                break;
            default:
                return null;
        }

        if (data != null) {
            AddressUtils.formatSelection(var, data, buf, 1);
        } else {
            buf.append(x + "" + var);
        }

        return buf.toString();
    }

    public final Variable resolveValue(String varName, boolean create, int[] startIndex) {
        return resolveValue(varName, create, startIndex, true);
    }

    /**
     * Parses "^12.3" into lastDescIndex 12 and lastPartIndex 3; the '^' is optional. A non-numeric
     * part such as "^12.x" is evaluated with parseNumber, and startIndex is then set to the next
     * dot, or to -1 when the part runs to the end. A describer index of 0 gives null.
     */
    public final Variable resolveValue(String varName, boolean create, int[] startIndex, boolean report) {
        long[] value;
        char c;

        value = new long[1];

        if (startIndex == null)
            startIndex = new int[1];

        int offset=0;

        int k = 0;

        if ((c = varName.charAt(offset)) == '^') {
            k = 1;
        }

        lastPartIndex = 0;

        // parse variable name,part name for and index
        lastDescIndex = (int) AddressUtils.parseNumberAt(varName, startIndex, k);
        if (lastDescIndex == 0)
            return null;

        if (startIndex[0] < varName.length()) {
            if (varName.charAt(startIndex[0]) == '.') {
                k = startIndex[0] + 1;
                
                
                if ((c = varName.charAt(k)) >= '0' && c <= '9') {
                    lastPartIndex = (int) AddressUtils.parseNumberAt(varName, startIndex, k);
                }   else {
                    String part;

                    int end = varName.indexOf('.', k);
                    if (end != -1) {
                        part = varName.substring(k, end);
                    } else {
                        part = varName.substring(k);
                    }

                    boolean parsed = parseNumber(part, value);
                    lastPartIndex = (int) value[0];

                    if (end != -1) {
                        startIndex[0] = end;
                    } else {
                        startIndex[0] = -1;
                    }

                    if (!parsed)
                        return null;
                }
            }
        }

        return resolveValue(lastDescIndex, lastPartIndex, create, report);
    }

    public final Variable resolveValue(int descIndex, int partIndex, boolean create) {
        return resolveValue(descIndex, partIndex, create, true);
    }

    /**
     * Indices above 1000 hop one primary window per 1000, so 2005 makes two hops and ends at index
     * 5. Exactly 1000 stays on this window. With create set, a missing page and variable are made.
     */
    public final Variable resolveValue(int descIndex, int partIndex, boolean create, boolean report) {
        VariableTable dData;
        Variable d;

        CtrlWindow w;

        // indices above 1000 address the device's primary window
        w = this;
        while (descIndex > 1000) {
            if (w.context == null || w.context.primaryWindow == null) return null;

            w = w.context.primaryWindow;
            descIndex -= 1000;
        }

        if (descIndex >= 0 && partIndex >= 0 && w.variableTable != null) {
            d = w.variableTable.getVariable(descIndex, partIndex);
            if (d == null && create) {
        	    dData = w.variableTable.getPage(descIndex);
                if (dData == null) {
                    dData = new VariableTable();
                    dData = w.variableTable.setPage(dData, descIndex);
                }
                d = dData.createVariableAt(partIndex);
            }

            if (d != null) {
                return d;
            }
        }

        // An undefined variable is reported only for windows still in the manager or holder, so
        // windows already removed do not log.
        if (report && (MainMvConf.manager.containsWindow(w) || MainMvConf.holder.containsWindow(w))) {
            String s = "var " + w.formatVarName(descIndex, '^') + "." +
                       partIndex + " is undefined";

            MainMvConf.context.handler.reportError(w, s);
        }

        return null;
    }

    /**
     * A nonzero tag borrows the parent's frame, link and describer and saves this window's own
     * frame and link. A zero tag restores them. The saved link is put back when linked or the
     * saved link is non-null at restore time.
     */
    public final void enterScope(int tag, CtrlWindow parent, boolean inheritLocal) {
        if ((this.nestLevel = tag) != 0) {
            savedFrame = frame;
            frame = parent.frame;

            // The link is swapped only when one of the two windows has one; the restore branch
            // uses the matching test.
            if (linked != null || parent.linked != null) {
                savedLinkId = linkedId;
                linkedId = parent.linkedId;
                savedLinked = linked;
                linked = parent.linked;
            }

            savedDescription = null;
            // The parent's describer is kept only for a local scope and only when the parent is
            // not the disposed auxWindow; a zero tag always clears it.
            if (inheritLocal && parent != MainMvConf.auxWindow) {
                if (parent.description != null) {
                    savedDescription = parent.description;
                }
            }
        } else {
            frame = savedFrame;
            savedFrame = null;

            if (linked != null || savedLinked != null) {
                linkedId = savedLinkId;
                savedLinkId = 0;
                linked = (WebClient)savedLinked;
                savedLinked = null;
            }
            savedDescription = null;
        }
    }

    public final boolean parseNumber(String s, long[] val) {
        return parseNumber(s, val,  null);
    }

    /**
     * Plain integers parse directly. "$3" reads variables[3], so initVariables must have run
     * first. On success a supplied Operand becomes type 2 holding the value. Text that is not an
     * integer, including the '$' form, goes to the evaluator in full.
     */
    public final boolean parseNumber(String s, long[] val, Operand[] op) {
        String trimmed = s.trim();
        String substring = trimmed;
        long v;
        boolean nds;

        nds = false;
        if (substring.charAt(0) == '$') {
            substring = substring.substring(1);
            nds = true;
        }

        try {
            v = Long.parseLong(substring);

            // a leading '$' refers to a session variable
            if (nds) v = variables[(int) v];
            if (val != null)
                val[0] = v;

            if (op != null) {
                if (op[0] == null)
                    op[0] = new Operand(2);
                else
                    op[0].type = 2;
                op[0].longValue = v;
            }

            return true;
        }  catch (NumberFormatException err02) {
            boolean ok;

            ok = evaluator.evaluate(trimmed, val, op);
            return ok;
        }
    }

    /**
     * Text longer than one character that does not start with ^, @, " or % is wrapped in quotes
     * before evaluation, so "abc" and "42" are read as quoted text. A single character such as "7"
     * is parsed as is. buf is cleared first, and false means null input, a failed parse or no
     * operand.
     */
    public final boolean quoteInto(String data, StringBuffer buf) {
        if (data == null) return false;

        Operand[] opHolder = new Operand[1];
        char c;

        boolean r = true;

        buf.setLength(0);

        if (data.length() > 1) {
            if ((c = data.charAt(0)) != '^' && c != '@' && c != '"' && c != '%') {
                data= "\"" + data + '"';
            }
        }

        if (!parseNumber(data, null, opHolder) || opHolder[0] == null) {
            r = false;
        } else {
            buf.append(ExpressionEvaluator.operandToString(opHolder[0]));
        }

        return r;
    }

    /**
     * Every value starts at 0. For descCode 0, the first min(parent limit, num) values are copied
     * from the parent; for example a limit of 10 with num 4 copies 4.
     */
    public final void initVariables(int descCode, int num) {
        int init, i;

        variables = new long[num];
        for (i=0; i<num; i++) {
            variables[i] = 0;
        }

        if (descCode == 0 && parent != null &&
            parent.variables != null && parent.description != null) {
            init = parent.description.getLimit();
            if (init > num)
                init = num;
            for (i=0; i<init; i++) {
                variables[i] = parent.variables[i];
            }
        }
    }

    /**
     * Message 2 on a window with a describer can be refused while transfers run and this is the
     * context's current window, or handled directly when closeMode is 1. Everything else goes to
     * the describer. Without a describer, codes below 3 with parm2 of 0 close the window.
     */
    public final void dispatchEvent(int msgCode, int parm1, int parm2) {
        if (msgCode == 2 && description != null) {
            if (MainMvConf.licensed) {
                if (TransferRegistry.transfers != null && TransferRegistry.transfers.size() > 0) {
                        if (context != null && this == context.window) {
                            MainMvConf.context.owner.view.showMessage("Cannot close while TFTP is running.");
                            return;
                        }
                }
            }

            if (view.window.closeMode == 1) {
                view.closeWindow();
                return;
            }
        }

        if (description != null) {
            description.dispatch(this, msgCode, parm1, parm2);
        } else if ((msgCode < 3) && parm2 == 0) {
            view.closeWindow();
        }
    }

    /**
     * Index 0 or below gives the owner alarm; a positive index is one-based into the context's
     * slots, so 3 gives slot 2.
     */
    public final Alarm getPageAt(int index) {
        if (index <= 0) return owner;
        return context.getSlot(index-1);
    }

    public final CtrlWindow openChild(String dialog, String desc, Device2 ctx) {
        return openChild(dialog, desc, ctx, null, null);
    }

    /**
     * Without the browser flag, each call uses up one reference and does nothing once none are
     * left. The describer then gets message -7 with its width, but only once until
     * updateAccessTime clears closing. It is skipped when this is the primary window of a context
     * that no longer has a current window.
     */
    public final void onClose(boolean useBrowser) {
        if (!useBrowser) {
            if (this.refCount <= 0) return;
            this.refCount--;
        }

        if (description != null && !closing) {
            closing = true;

            EntryRegistry.getInstance().unlinkServer(this);

            if (counters != null) counters[0] = 0;
            if (description.getWidth() != 0 &&
                    (context == null || context.primaryWindow != this || context.window != null)) {
                description.dispatch(this, -7, 0, description.getWidth());
            }
        }
    }

    public final void updateAccessTime() {
        long t;
        CtrlWindow p;

        closing = false;

        // Whole seconds since the epoch; resetting closing first lets the next onClose dispatch
        // again.
        t = System.currentTimeMillis()/1000;
        lastAccess = t;

        p = this;
        // The first window in the chain with nonzero flags or a dialog is still updated, but its
        // own parent is not.
        while (p.parent != null) {
            if (p.flags != 0 || p.isDialog) break;
            p = p.parent;
            p.lastAccess = t;
        }
    }

    /**
     * Linear scan that returns the first binding whose oid matches, skipping null entries; null
     * when none matches.
     */
    public final Binding findSlot(int id) {
        int idx = 0;
        Binding s;

        while (idx < slots.size()) {
            if ((s = (Binding) slots.elementAt(idx)) != null) {
                if (id == s.oid) {
                    return s;
                }
            }
            idx++;
        }

        return null;
    }

    public final MibItem findVarRef(String name) {
        int idx, k;
        int[] end;
        long[] value;

        end = new int[1];
        value = new long[1];

        if (description == null) return null;

        // The first character is skipped whatever it is; for example "@12.3" selects entry 15,
        // since the part number is added to the index.
        idx = (int) AddressUtils.parseNumberAt(name, end, 1);

        if ((k = end[0]) < name.length() && name.charAt(k) == '.') {
            if (!parseNumber(name.substring(k + 1), value, null)) return null;
            idx += (int) value[0];
        }
        return description.entryAt(idx, this);
    }

    // runs the handler with the given text as its parameters, then restores them
    public final void setStatusText(String text) {
        String oldStatus;

        oldStatus = MainMvConf.context.handler.params;
        MainMvConf.context.handler.params = text;
        // The handler's previous params are restored afterwards only if handleCloseTab returns
        // normally.
        ScriptCommands.handleCloseTab(this, MainMvConf.context.handler);
        MainMvConf.context.handler.params = oldStatus;
    }

    /** Same as parseNumber, quoteInto and resolveValue, under the names the callers use. */
    public final boolean evaluate(String s, long[] val) {
        return parseNumber(s, val);
    }

    public final boolean evalNumber(String s, long[] val) {
        return parseNumber(s, val);
    }

    public final boolean evalString(String data, StringBuffer buf) {
        return quoteInto(data, buf);
    }

    public final Variable findVariable(String varName, boolean create, int[] startIndex) {
        return resolveValue(varName, create, startIndex);
    }

    /** Same as getVarTable. */
    public final VariableTable getTable(String name, boolean create) {
        return getVarTable(name, create);
    }



    /**
     * Unlike resolveValue, the index is used as is, with no hop to a primary window for values
     * above 1000. A page is created only when create is set, and lastPartIndex is reset to 0.
     */
    public final VariableTable getVarTable(String varName, boolean create) {
        int offset;
        VariableTable dd;
        char ch;

        offset = 0;
        if ((ch = varName.charAt(0)) == '^') {
            offset = 1;
        }

        lastPartIndex = 0;

        // parse variable name,part name for and index
        if ((lastDescIndex = (int) AddressUtils.parseNumberAt(varName, (int[]) null, offset)) == 0)
            return null;

        dd = variableTable.getPage(lastDescIndex);
        if (dd == null && create) {
            dd = new VariableTable();
            dd = variableTable.setPage(dd, lastDescIndex);
        }

        return dd;
    }
}
