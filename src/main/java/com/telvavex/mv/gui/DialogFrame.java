/*
 * Builds and runs one device dialog window from a private copy of a Template: the desktop
 * constructor creates one Swing widget per template control inside a view panel, while the web
 * constructor only sends a tab-separated description of the dialog to a remote client and records
 * the port it returns. The frame is the single listener for its widgets and turns clicks, key
 * presses, list selections and menu picks into ctrl.dispatchEvent calls carrying a control id and
 * a click count. Hover, tooltip and drag-and-drop state is kept on the CtrlWindow (lastVar,
 * savedIndex1..3, dragSource, dropTarget), so mouseMoved, mouseDragged, mouseEntered and
 * mouseReleased must see a consistent sequence of events. Splitter moves rescale the other
 * controls, and close() unregisters the controller, removes or releases its device, and may exit
 * the process when the last device window goes.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.graph.GraphFrame;
import com.telvavex.mv.graph.Grp;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.Binding;
import com.telvavex.mv.kernel.KernelTable;
import com.telvavex.mv.kernel.LedDefinition;
import com.telvavex.mv.kernel.MenuDefinition;
import com.telvavex.mv.kernel.MenuRegistry;
import com.telvavex.mv.kernel.OsType;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.snmp.TrapSender;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.session.RequestDispatcher;
import com.telvavex.mv.session.WebClient;
import com.telvavex.mv.gui.widgets.CheckOption;
import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.ListScrollPane;
import com.telvavex.mv.gui.widgets.ListWidget;
import com.telvavex.mv.gui.widgets.PasswordInputField;
import com.telvavex.mv.gui.widgets.RadioOption;
import com.telvavex.mv.gui.widgets.SelectComboBox;
import com.telvavex.mv.gui.widgets.SheetTab;
import com.telvavex.mv.gui.widgets.SplitControlMouseHandler;
import com.telvavex.mv.gui.widgets.StyledLabel;
import com.telvavex.mv.gui.widgets.TextAreaScrollPane;
import com.telvavex.mv.gui.widgets.TextAreaWidget;
import com.telvavex.mv.gui.widgets.TextInputField;
import com.telvavex.mv.gui.widgets.ValueScrollBar;
import com.telvavex.mv.gui.widgets.AlarmList;
import com.telvavex.util.AddressUtils;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.metal.MetalComboBoxButton;

import org.apache.log4j.Logger;

/**
 * Widgets are built with this frame as their first argument, and the handlers below tell them
 * apart by the class of the event source rather than by listener instance.
 */
public class DialogFrame extends JFrame implements ActionListener, AdjustmentListener, FocusListener, KeyListener, MouseListener, MouseMotionListener, ListSelectionListener {
	private static final Logger logger = Logger.getLogger(DialogFrame.class.getName());

  /**
   * Marks the widget currently editing a table cell; a combo box or text field that equals
   * activeEditor writes its value into the owning table instead of dispatching a plain control
   * event.
   */
  public JComponent activeEditor;
	public final StringBuilder menuBuffer = new StringBuilder();
	public final StringBuilder sbAux = new StringBuilder();
	public final StringBuilder sbData = new StringBuilder();
	public Template dialog;
	public ListWindow window;
	/**
	 * Replaced by the device description's key name when there is one, and used as the style key
	 * in every ScriptVariable.applyStyle call.
	 */
	public String title = "g";
	/**
	 * setLocked returns early for the device's own window only when locking with lockMode not 0;
	 * the initial -1 therefore keeps that window resizable.
	 */
	public int lockMode = -1;
	public ControlLayout layout;
	public CtrlWindow ctrl;
	/**
	 * When set, isReady returns true without looking at the controller.
	 */
	public boolean bypassCheck;
 	/**
 	 * Non-null only when the controller has a dialogModel; it is final, so each constructor branch
 	 * assigns it exactly once.
 	 */
 	public final SheetTab sheetTab;
	/**
	 * Either the sheetTab itself or a plain ViewPanel; the web constructor never sets it.
	 */
	public ViewPanel viewPanel;
	/**
	 * Searched by findEditor for AlarmList entries; it starts null, so the lookup returns null
	 * until a list is assigned.
	 */
	public Vector editControls;
	/**
	 * Holds CellTable entries for findPanel and for the key routing in keyPressed; close() sets it
	 * to null.
	 */
	Vector panelControls = new Vector(12,10);
	Vector listControls = new Vector(12,10);
	/**
	 * IndexHolder entries; mouseDragged only starts a drag on a control whose id has an entry
	 * here.
	 */
	Vector clickAreas;
	/**
	 * LabelItem entries; while this is non-null, mouseMoved tracks hover and may set tooltips even
	 * on devices without drop support.
	 */
	Vector tooltipAreas;
	Vector frameControls;
  /**
   * ControlCommands entries looked up by controlId in findBitmap.
   */
  Vector lineControls = new Vector(12,10);
  /**
   * ButtonImage entries; loadBitmap appends a new one when no entry has the requested id.
   */
  Vector bitmapControls = new Vector(12,10);
	Vector imageControls;
	Vector listItems;
	Vector groupControls;
	JScrollBar horizontalScrollBar;
	JScrollBar verticalScrollBar;
	public SplitControlMouseHandler dragged;
	public SplitControlMouseHandler hovered;

	/**
	 * The flags below are frame state: ready is set at the end of the desktop constructor,
	 * dragging spans mouseDragged to mouseReleased, and disposed makes close() run once.
	 */
	boolean locked;
	boolean ready;
	boolean dragging;
	private boolean disposed;
	boolean busy;
	boolean skipNextActivate;
	boolean autoScroll = true;
	boolean suspended;
	/**
	 * Counter kept by closeOnLoad; it never drops below zero.
	 */
	int pendingLayouts;
	public boolean closing;

	/**
	 * Can be called any number of times: the disposed flag makes every call after the first return
	 * at once, which matters because finalize also calls it.
	 */
	public final void close() {
		if (disposed) {
      return;
    }

    // Balances the increment made at the start of both constructors.
    MainMvConf.openDialogCount--;

		// drop the control lists
    this.bitmapControls = null;
    this.lineControls = null;
    this.editControls = null;
    this.panelControls = null;
		this.frameControls = null;
		this.listItems = null;
		this.clickAreas = null;
		this.tooltipAreas = null;

		Grp.grpEnd(this);

		// only if the controller is still registered
    if ((this.ctrl != null) && (this.ctrl != MainMvConf.auxWindow)
        && (MainMvConf.manager.isRegistered(this.ctrl)
            || MainMvConf.holder.holds(this.ctrl))) {
      if (this.ctrl.dialogModel != null) {
        this.ctrl.dialogModel.removeSheet(this);
      }

      // Records whether the device was already handed off (another device selected, or the clone
      // removal queued); when it stays false and the device has a cloneSource, an asynchronous
      // delete task is posted below.
      boolean isClone;
      // This branch is for the device's main window: its controller is the device context's window
      // and has a description. Any other window takes the else branch and disposes its controller.
      if ((this.ctrl.context != null)
          && (this.ctrl == this.ctrl.context.window)
          && (this.ctrl.description != null)) {
        isClone = false;

        if (MainMvConf.mapsReady) {
          EntryRegistry.getInstance().clearTerminal(this.ctrl);
        }

        // Detaches the device from this window before the manager forgets the controller.
        this.ctrl.context.window = null;
        this.ctrl.frame = null;
        if (this.ctrl.frame == this) {
          this.ctrl.frame = null;
        }

        if (MainMvConf.manager != null) {
          MainMvConf.manager.removeItem(this.ctrl);
        }

        // Licensed desktop mode: if no other registered controller is still the main window of its
        // device, the process may exit; otherwise the device before this one is selected and this
        // device's context is released.
        if (MainMvConf.licensed && !MainMvConf.webMode) {
          boolean othersOpen = false;

          // The bound is inclusive because lastIndex is the last usable slot; null slots are
          // skipped.
          for (int i = 0; i <= MainMvConf.manager.lastIndex(); ++i) {
            CtrlWindow other;
            if (((other = (CtrlWindow) MainMvConf.manager.elementAt(i)) != null)
                && (other.context != null)
                && other == other.context.window
                && other != this.ctrl) {
              othersOpen = true;
              break;
            }
          }

          if (!othersOpen) {
            // doExit runs first so the handler can finish its own shutdown before System.exit ends
            // the JVM.
            if (MainMvConf.exitOnLastDevice) {
              MainMvConf.context.handler.doExit(this.ctrl);
              if (logger.isInfoEnabled()) {
                logger.info("Exit: closing Configurator for "
                    + TrapSender.productNames[0]);
              }
              System.exit(0);
            }
          } else {
            int index;
            // deviceNumber must be positive; for example device 3 selects index 2. With 0 or less
            // nothing is selected and isClone stays false.
            if ((index = MainMvConf.context.devices
                .deviceNumber(this.ctrl.context)) > 0) {
              MainMvConf.context.devices.selectDevice(index - 1);
              this.ctrl.context.release();
              isClone = true;
            }
          }
        } else {
          // In web or unlicensed mode the device is removed from its parent's clone list if it is
          // there.
          isClone = DialogFrame.removeDevice(this.ctrl.context);
        }

        if ((!isClone) && (this.ctrl.context.cloneSource != null)) {
          MapFrame mapFrame = MainMvConf.mainWindow;
          GuiTask task = new GuiTask("MVASYNCH_DELDEVICE", 1234567, null, 0L, this.ctrl.context);
          MainMvConf.ui.post(task);
        }
      } else {
        // Windows that are not a device's main window clear their terminal entries and dispose
        // their controller outright.
        if (MainMvConf.mapsReady) {
          EntryRegistry.getInstance().clearTerminal(this.ctrl);
        }

        if (this.ctrl.frame == this) {
          this.ctrl.frame = null;
        }
        this.ctrl.dispose();
        this.ctrl = null;
      }

      // With ctrl null, handlers that test it, such as actionPerformed and mouseClicked, ignore
      // any later events.
      this.ctrl = null;
    }

    // A noFrame dialog shows its contents in a separate ListWindow, so that window is hidden and
    // disposed as well as the frame.
    if (this.window != null) {
      this.window.setVisible(false);
      this.window.dispose();
    }

    this.setVisible(false);
    this.dispose();
    disposed = true;
  }

	@Override
  protected void finalize() throws Throwable {
		close();

		super.finalize();
	}

  /**
   * Finds the device in its parent's clones by identity, removes the first match, posts an
   * asynchronous delete task for it and returns true. It returns false when there is no parent, no
   * clone list, or no match.
   */
  public static boolean removeDevice(Device2 device) {
    int i;

    boolean removed = false;

    if ((device.parent != null) && (device.parent.clones != null)) {

      for (i = 0; i < device.parent.clones.size(); ++i) {
        Device2 clone;
        if ((clone = (Device2) device.parent.clones
            .elementAt(i)) == device) {
          // Returning right after the removal keeps the loop from reading the shifted indices.
          device.parent.clones.remove(i);
          MapFrame mapFrame = MainMvConf.mainWindow;
          GuiTask task
              = new GuiTask("MVASYNCH_DELDEVICE", 1234567, null, 0L, clone);
          MainMvConf.ui.post(task);
          return true;
        }
      }
    }

    return removed;
  }

  /**
   * Web-client variant: it creates no widgets and makes no super(title) call. It links the
   * controller to the client, builds a single command line describing the dialog, and asks the
   * server for the child port that later traffic for this dialog uses.
   */
  public DialogFrame(Template template, CtrlWindow ctrlWindow, WebClient client) {
    int port;
    MainMvConf.openDialogCount++;
    // All later reads and writes go to this.dialog, the result of template.copy(), not to the
    // template passed in.
    this.dialog = template.copy();
    this.ctrl = ctrlWindow;
    this.ctrl.linked = client;
    this.ctrl.linkedId = client.count;

    // Fixed font name and cell size sent to the client in the f fields below.
    String fontName = "MS Sans Serif";
    Dimension fontSize = new Dimension(7, 13);
    int sep1 = -1;
    int sep2 = -1;
    int length;
    String dlgTitle = this.dialog.title;
    String resourceName = this.dialog.module.file;
    // Reduces the module file to its base name: a backslash is looked for first and then a slash.
    // For example "res\\panel.dlg" becomes "panel". A name with no separator is kept whole,
    // extension included.
    if ((sep1 = this.dialog.module.file.lastIndexOf('\\')) == -1) {
      sep1 = this.dialog.module.file.lastIndexOf('/');
    }

    sep2 = this.dialog.module.file.lastIndexOf('.');
    if (sep1 != -1) {
      if (sep2 != -1) {
        resourceName = this.dialog.module.file.substring(sep1 + 1, sep2);
      } else {
        resourceName = this.dialog.module.file.substring(sep1 + 1);
      }
    }

    // A positive indrop index on the description sends f1, otherwise f0; the second getIndropIndex
    // call below discards its result.
    boolean deferred = false;

    if ((ctrl != null) && (ctrl.description != null)) {
      if (ctrl.description.getIndropIndex() > 0) {
        deferred = true;
      }

      ctrl.description.getIndropIndex();
    }

    String cmdTag;
    // The command tag tells the client which window form to open: a sheet inside the dialog model
    // ("OpenWindow" plus the model id, and the frame joins the model), a frameless window, or a
    // normal window.
    if (this.ctrl.dialogModel != null) {
      cmdTag = "OpenWindow" + ctrl.dialogModel.id;
      this.sheetTab = new SheetTab(this, this.ctrl.dialogModel);
      this.ctrl.dialogModel.addSheet(this);
    } else if (this.dialog.noFrame) {
      cmdTag = "OpenWindowNF";
      this.sheetTab = null;
    } else {
      cmdTag = "OpenWindow";
      this.sheetTab = null;
    }

    if (ctrl.description != null) {
      this.title = ctrl.description.getKeyName();
    }

    // describe the dialog and its controls to the server
    StringBuffer buffer = new StringBuffer();
    buffer.append(cmdTag)
        .append("\t#DIALOG#").append("\tm")
        .append(resourceName).append("\t")
        .append("n").append(this.dialog.controls.size()).append("\t")
        .append("x").append(this.dialog.x).append("\t")
        .append("y").append(this.dialog.y).append("\t")
        .append("w").append(this.dialog.width).append("\t")
        .append("h").append(this.dialog.height).append("\t")
        .append("t").append(dlgTitle).append("\t");

    buffer.append('s')
			.append(8)
      .append("\t")
			.append('g').append(0)
      .append("\t")
			.append('b').append(256)
      .append("\t");

    buffer.append('f')
        .append(fontName)
        .append("\t")
        .append('f')
        .append(fontSize.width)
        .append("\t")
        .append('f')
        .append(fontSize.height)
        .append("\t");

    buffer.append('f')
        .append(deferred ? 1 : 0)
        .append("\t")
        .append('c')
        .append(title)
        .append("\t");

    int i;
    // Appends one record per control, such as
    // "CONTROL#0\tc<code>\ti12\tx4\ty4\tw60\th14\ttOK\tb0\t".
    for (i = 0; i < this.dialog.controls.size(); ++i) {
      Control control1 = (Control) this.dialog.controls
          .get(i);
      boolean canResize = control1.resizable;
      String label = control1.text;
      // A null or empty label is sent as one space, so the t field always has a value.
      if ((label == null) || label.equals("")) {
        label = " ";
      }

      // The kind sent may differ from the template: a multi-line edit is sent as EDIT, a visible
      // combo as COMBOEDIT and a visible multi-select list as LIST. All three edit kinds also
      // define a slot holding "..." for their id.
      ControlKind kind = control1.kind;
      switch (control1.kind) {

        case EDIT:
        case EDITP:
        case EDITM:
          if (control1.kind == ControlKind.EDITM) {
            kind = ControlKind.EDIT;
          }
          this.ctrl.slots.define(control1.id, "...");
          break;

        case COMBO:
          if (control1.visible) {
            kind = ControlKind.COMBOEDIT;
          }
          break;

        case LISTM:
          if (control1.visible) {
            kind = ControlKind.LIST;
          }
          break;

        default:
          break;
      }

      buffer.append("CONTROL")
          .append('#')
          .append(i)
          .append("\t").append('c')
          .append(kind.code())
          .append("\t").append('i')
          .append(control1.id)
          .append("\t").append('x')
          .append(control1.x)
          .append("\t").append('y')
          .append(control1.y)
          .append("\t").append('w')
          .append(control1.width)
          .append("\t").append('h')
          .append(control1.height)
          .append("\t").append('t')
          .append(label)
          .append("\t").append('b')
          .append(canResize ? 1 : 0)
          .append("\t");

      // Stops adding controls once the message passes 15000 characters; the control that crossed
      // the limit is already in the buffer, and the n field still gives the template's full count.
      length = buffer.length();
      if (length > 15000) {
        logger.warn("Error:Dialog=" + this.dialog.name
            + " is too big!");
        break;
      }
    }

    buffer.append("\r\n");

    // The port starts as the client's count. The condition groups as: linkedId is 0, or (the
    // parent is null or the context owner, and linkedId is not the client port), or (there is a
    // parent and its frame is null or the owner's frame). In any of those cases the client's own
    // port is used.
    port = this.ctrl.linkedId;
    WebClient webClient = this.ctrl.linked;
    if ((ctrl.linkedId == 0)
        || ((ctrl.parent == null)
            || (ctrl.parent == MainMvConf.context.owner))
        && (ctrl.linkedId != webClient.port)
        || (ctrl.parent != null)
        && ((ctrl.parent.frame == null)
            || (ctrl.parent.frame == MainMvConf.context.owner.frame))) {
      port = webClient.port;
    }

    // A dialog named WEBMAIN sends nothing and uses the client's port as its own.
    if (!this.dialog.name.equals("WEBMAIN")) {
      // One-element array filled by sendCommand with the server's reply.
      String prt[] = new String[1];

      RequestDispatcher.sendCommand(this.ctrl, buffer.toString(), this.ctrl.linked, port, prt, true);
      if ((prt[0] != null) && prt[0].startsWith("PRT=")) {
        // Reads the number that starts at offset 4, just after "PRT="; for example "PRT=5120"
        // gives linkedId 5120.
        this.ctrl.linkedId = (int) AddressUtils.parseNumberAt(prt[0], (int[]) null, 4);
      } else {
        // With no port in the reply the client is logged out, if its state is not 0, and the
        // constructor returns. By then openDialogCount has been incremented and any dialog model
        // has the sheet, so close() is still needed to balance them.
        if (MainMvConf.reportErrors) {
          AlarmManager.raiseSimpleAlarm(null, 0, this.dialog.name + ":Java server did not give the child port", 1, 1);
        }

        // log the client out
        if (webClient.state != 0) {
          ControlCommands.remoteClick("-", "-", "-", "-", webClient, "LOG_OUT", 0, this.ctrl.linked.count);
          this.ctrl.linked.state = 0;
        }

        return;
      }
    } else {
      this.ctrl.linkedId = this.ctrl.linked.port;
    }

	}

  /**
   * Desktop variant: it builds the Swing widgets, lays them out with a ControlLayout sized from
   * the template, shows the window or sheet, and only then sets ready.
   */
  public DialogFrame(Template template, CtrlWindow ctrlWindow) {
    super(template.title);

    // Both scroll bars are always created, but they are placed and listened to only when the
    // dialog has no sheet model.
    this.horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
    this.verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
    MainMvConf.openDialogCount++;
    this.dialog = template.copy();
    this.ctrl = ctrlWindow;

    // A child dialog inherits its parent's web link; otherwise it is marked unlinked, which
    // loadBitmap relies on to decide whether to report errors.
    if ((this.ctrl.parent != null) && (this.ctrl.parent.linked != null)) {
      this.ctrl.linked = this.ctrl.parent.linked;
      this.ctrl.linkedId = this.ctrl.parent.linked.count;
    } else {
      this.ctrl.linked = null;
      this.ctrl.linkedId = 0;
    }

    // The window field must be set before setContentPane and getContentPane are used below,
    // because the overrides send those calls to the ListWindow when it exists.
    if (this.dialog.noFrame) {
      this.window = new ListWindow(this);
    } else {
      // Closing goes through DialogWindowHandler so that close() runs rather than a bare dispose.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new DialogWindowHandler(this));
    }

    // In a sheet model the SheetTab is the view panel, and no scroll bars or content pane are set
    // up.
    if (this.ctrl.dialogModel != null) {
      this.sheetTab = new SheetTab(this, this.ctrl.dialogModel);
      this.viewPanel = this.sheetTab;
    } else {
      this.sheetTab = null;
      this.viewPanel = new ViewPanel(this);
      this.setContentPane(new JPanel(new BorderLayout(0, 0)));

      // Added without a constraint, the view panel goes to the BorderLayout centre, with the
      // scroll bars east and south.
      getContentPane().add(this.viewPanel);
      getContentPane().add("East", verticalScrollBar);
      getContentPane().add("South", horizontalScrollBar);
      horizontalScrollBar.addAdjustmentListener(this);
      verticalScrollBar.addAdjustmentListener(this);
    }

    // Both branches build the same layout from the template's width and height.
    if (this.window != null) {
      ListWindow listWindow = this.window;
      this.layout
          = new ControlLayout(this.dialog.width, this.dialog.height, this);
    } else {
      this.layout
          = new ControlLayout(this.dialog.width, this.dialog.height, this);
    }

    this.viewPanel.setLayout(this.layout);

    if (ctrl.description != null) {
      this.title = ctrl.description.getKeyName();
    }

    // Adds one widget per control of a known kind; other kinds add nothing. indexOfComponent uses
    // a widget's position in viewPanel as its index into dialog.controls, so the two line up only
    // while every earlier control has added exactly one component.
    for (Iterator iter = this.dialog.controls.iterator();
      iter.hasNext();) {
      Control control1 = (Control) iter.next();
      switch (control1.kind) {

        case BUTTON:
          FrameListener button = new FrameListener(this, control1);
          ScriptVariable.applyStyle(this.title, button);
          this.viewPanel.add(button);
          break;

        case COMBO:
          SelectComboBox combo = new SelectComboBox(this, control1);
          // A visible combo is made editable, matching the COMBOEDIT kind the web constructor
          // sends.
          if (control1.visible) {
            combo.setEditable(true);
          }
          this.viewPanel.add(combo);
          break;

        case EDIT:
          TextInputField textField = new TextInputField(this, control1);
          // As in the web constructor, each edit control gets a slot holding "..." for its id.
          this.ctrl.slots.define(control1.id, "...");
          this.viewPanel.add(textField);
          break;

        case EDITM:
          TextAreaScrollPane textArea = new TextAreaScrollPane(this, control1);
          this.ctrl.slots.define(control1.id, "...");
          this.viewPanel.add(textArea);
          break;

        case EDITP:
          PasswordInputField passwordField = new PasswordInputField(this, control1);
          this.ctrl.slots.define(control1.id, "...");

          this.viewPanel.add(passwordField);
          break;

        case CHECKBOX:
          CheckOption checkOption = new CheckOption(this, control1);
          ScriptVariable.applyStyle(this.title, checkOption);
          this.viewPanel.add(checkOption);
          break;

        case RADIOBUTTON:
          RadioOption radioOption = new RadioOption(this, control1);
          ScriptVariable.applyStyle(this.title, radioOption);
          this.viewPanel.add(radioOption);
          break;

        // Groups are a plain panel with an etched, titled border; they get no listener and
        // dispatch no events.
        case GROUP:
          TitledBorder border
              = BorderFactory.createTitledBorder(BorderFactory
              .createEtchedBorder(EtchedBorder.LOWERED));
          border.setTitle(control1.text);
          border.setTitleFont(FontSettings
              .getInstance().plainFont);
          border.setTitleColor(Color.black);
          JPanel panel = new JPanel();
          ScriptVariable.applyStyle(this.title, panel);
          panel.setBorder(border);
          this.viewPanel.add(panel);
          break;

        case SCROLL:
          ValueScrollBar scrollBar = new ValueScrollBar(this, control1);
          this.viewPanel.add(scrollBar);
          break;

        case LISTM:
        case LIST:
          ListScrollPane listPane = new ListScrollPane(this, control1);
          // LISTM allows several selection intervals and LIST only one item; list panes are also
          // kept in listControls.
          if (control1.kind == ControlKind.LISTM) {
            listPane.list
                .setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
          } else {
            listPane.list
                .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          }

          this.viewPanel.add(listPane);
          this.listControls.add(listPane);
          break;

        case STATIC:
          StyledLabel textRender
              = new StyledLabel(this, control1);
          ScriptVariable.applyStyle(this.title, textRender);
          this.viewPanel.add(textRender);
          break;

        default:
          break;
      }
    }

    // Styles go on whichever window actually shows the contents, then on the view panel.
    if (this.window != null) {
      ScriptVariable.applyStyle(this.title, this.window);
    } else {
      ScriptVariable.applyStyle(this.title, this);
    }
    ScriptVariable.applyStyle(this.title, this.viewPanel);

    // A standalone dialog is packed and shown at once. Its title is blanked when the template
    // title is the application name followed by "...".
    if (this.ctrl.dialogModel == null) {
      if (this.window != null) {
        this.window.pack();
        MainMvConf.setAlwaysOnTop(this, true);
        this.window.setVisible(true);
      } else {
        this.pack();
        this.setIconImage(ResourceModule.localModule
            .getImage2("BMP_" + MainMvConf.getProductType(), null));
        this.setVisible(true);

        if (this.dialog.title.equals(MainMvConf.appName + "...")) {
          this.setTitle("");
        }
      }
    } else {
      // In a sheet model only the first sheet after activation packs and shows the model window.
      // For example a packed 400x300 model window becomes 401x301 before it is shown. Clearing
      // active sends later sheets to the branch that resizes the SheetTab to the view size plus
      // one and lays it out.
      this.ctrl.dialogModel.addSheet(this);
      if (this.ctrl.dialogModel.active) {
        if (this.ctrl.dialogModel.document != MainMvConf.rootWindow) {
          this.ctrl.dialogModel.pack();
          this.ctrl.dialogModel
              .setIconImage(ResourceModule.localModule
                  .getImage2("BMP_"
                      + MainMvConf.getProductType(), null));
          Dimension tmp1 = this.ctrl.dialogModel.getSize();
          this.ctrl.dialogModel.setSize(tmp1.width + 1,
              tmp1.height + 1);
          this.ctrl.dialogModel.setVisible(true);
        }

        this.ctrl.dialogModel.active = false;
      } else {
        Dimension dimension = this.viewPanel.size();
        this.sheetTab.setSize(dimension.width + 1,
            dimension.height + 1);
        this.sheetTab.layout();
      }

      if (this.ctrl.dialogModel.document != MainMvConf.rootWindow) {
        this.ctrl.dialogModel.toFront();
      }

      if (this.dialog.title.equals(MainMvConf.appName + "...")) {
        this.ctrl.dialogModel.setSheetTitle(this, "");
      }
    }

    // Mouse and key listeners go on the component that holds the contents, so key events on the
    // frame reach keyPressed with the DialogFrame as source.
    if (this.window != null) {
      this.window.addMouseListener(this);
      this.window.addMouseMotionListener(this);
      this.window.addKeyListener(this);
    } else {
      addMouseListener(this);
      addMouseMotionListener(this);
      addKeyListener(this);
    }

    // moveSplitter ignores calls until this flag is set, so splitter events during construction
    // have no effect.
    this.ready = true;
    if (this.window != null) {
      this.window.requestFocus();
    } else {
      this.requestFocus();
    }
  }

  /**
   * The cursor goes to the sheet tab first, then to the ListWindow, then to this frame.
   */
  public final void applyCursor(Cursor cursor) {
		if (this.sheetTab != null) {
			this.sheetTab.setCursor(cursor);
		} else if (this.window != null) {
			this.window.setCursor(cursor);
		} else {
			this.setCursor(cursor);
		}		
	}
	
	/**
	 * While super(title) runs, window is still null, so JFrame's own content pane is used until a
	 * ListWindow exists.
	 */
	public Container getContentPane() {
		if (this.window != null) {
			return this.window.getContentPane();
		}
		return super.getContentPane();
	}

	public void setContentPane(Container contentPane) {
		if (this.window != null) {
			this.window.setContentPane(contentPane);
		} else {
			super.setContentPane(contentPane);
		}
	}
			
	/**
	 * Sends layout to the ListWindow for frameless dialogs, since that window holds the visible
	 * contents.
	 */
	public void doLayout() {
		if (this.window != null) {
			this.window.doLayout();
		} else {
			super.doLayout();
		}
	}

	/**
	 * When the controller is missing or its closeMode is not 1, event 2 is dispatched and false is
	 * returned. If ctrl itself is null, nothing is dispatched.
	 */
	final boolean isReady() {
    if (bypassCheck) {
      return true;
    }

    // A missing description counts as not ready, the same as a closeMode other than 1.
    if ((this.ctrl == null) || (this.ctrl.description == null)
        || (this.ctrl.closeMode != 1)) {
      if (this.ctrl != null) {
        this.ctrl.dispatchEvent(2, 1, 0);
      }
      return false;
    }

    return true;
  }

  /**
   * Linear scan of bitmapControls returning the first ButtonImage with that button id, or null
   * once close() has cleared the list.
   */
  public final ButtonImage findControl(int id) {
    if (this.bitmapControls == null) {
      return null;
    }

    for (int i = 0; i < this.bitmapControls.size(); ++i) {
      ButtonImage imageControl;
      if ((imageControl = (ButtonImage) this.bitmapControls
          .elementAt(i)).getButtonId() == id) {
        return imageControl;
      }
    }

    return null;
  }

  /**
   * Returns the first ControlCommands whose controlId matches; null entries are skipped.
   */
  public final ControlCommands findBitmap(int index) {
    if (this.lineControls == null) {
      return null;
    }

    for (int i = 0; i < this.lineControls.size(); ++i) {
      ControlCommands entry;
      if (((entry = (ControlCommands) this.lineControls
          .elementAt(i)) != null) && (entry.controlId == index)) {
        return entry;
      }
    }

    return null;
  }

	/**
	 * First CellTable in panelControls with that id, or null when none matches or the list is
	 * gone.
	 */
	public final CellTable findPanel(int id) {
    if (this.panelControls == null) {
      return null;
    }

    for (int i = 0; i < this.panelControls.size(); ++i) {
      CellTable table;
      if ((table = (CellTable) this.panelControls
          .elementAt(i)).id == id) {
        return table;
      }
    }

    return null;
  }

  /**
   * First PictureView whose pictureId matches.
   */
  public final PictureView findFrame(int id) {
    if (this.frameControls == null) {
      return null;
    }

    for (int i = 0; i < this.frameControls.size(); ++i) {
      PictureView picture;
      if ((picture = (PictureView) this.frameControls.elementAt(i))
          .pictureId == id) {
        return picture;
      }
    }

    return null;
  }

	/**
	 * First TreeView whose treeId matches.
	 */
	public final TreeView findItem(int id) {
    if (this.listItems == null) {
      return null;
    }

    for (int i = 0; i < this.listItems.size(); ++i) {
      TreeView tree;
      if ((tree = (TreeView) this.listItems
          .elementAt(i)).treeId == id) {
        return tree;
      }
    }

    return null;
  }

	/**
	 * First WebPage whose index matches.
	 */
	public final WebPage findGroup(int id) {
    if (this.groupControls == null) {
      return null;
    }

    for (int i = 0; i < this.groupControls.size(); ++i) {
      WebPage page;
      if ((page = (WebPage) this.groupControls
          .elementAt(i)).index == id) {
        return page;
      }
    }

    return null;
  }

	/**
	 * The four methods below are aliases and run the same scans as the methods they call.
	 */
	public final ButtonImage findSlot(int id) {
		return findControl(id);
	}

	public final CellTable findTable(int id) {
		return findPanel(id);
	}

	public final TreeView findTree(int id) {
		return findItem(id);
	}

	public final PictureView findPicture(int id) {
		return findFrame(id);
	}

	/** The table, picture, tree, HTML pane or list editor on the control id, or null. */
	public final Object findField(int id) {
		Object o;
		// The first non-null lookup wins, in the order table, picture, tree, web page, alarm list,
		// so an id present in two lists resolves to the earlier kind.
		if ((o = findPanel(id)) != null || (o = findFrame(id)) != null || (o = findItem(id)) != null
				|| (o = findGroup(id)) != null || (o = findEditor(id)) != null)
			return o;
		return null;
	}

	/** true: a programmatic layout of this frame is pending (see ResizeListener); false: it is done. */
	public final void closeOnLoad(boolean pending) {
		// For example true, true, false leaves one pending layout; a false with none pending is
		// ignored.
		if (pending)
			this.pendingLayouts++;
		else if (this.pendingLayouts > 0)
			this.pendingLayouts--;
	}

	/**
	 * Returns the first template control with that id, so a later control with a duplicate id is
	 * never found.
	 */
	public final Control findRecord(int id) {
    for (Iterator iter = this.dialog.controls.iterator();
      iter.hasNext();) {
      Control control;
      if ((control = (Control) iter.next()).id == id) {
        return control;
      }
    }

    return null;
  }

	/**
	 * Returns null at once when the list is null or empty.
	 */
	public final AlarmList findEditor(int id) {
    if ((this.editControls == null)
        || (this.editControls.size() == 0)) {
      return null;
    }

    for (int i = 0; i < this.editControls.size(); ++i) {
      AlarmList entry;
      if ((entry = (AlarmList) this.editControls
          .elementAt(i)).index == id) {
        return entry;
      }
    }

    return null;
  }

	/**
	 * Reuses the ButtonImage with this index or creates one. A new image is added to
	 * bitmapControls before its component is checked, so after an error report it stays listed and
	 * a later call with the same index reaches setContent.
	 */
	public final void loadBitmap(int index, String filePath, KernelTable mseTree, char[] node, String name, int type) {
		ButtonImage control;

		if ((control = this.findControl(index)) == null) {
			control = new ButtonImage(this, index, this.ctrl);
			control.state = type;
			this.bitmapControls.add(control);
      
			// The error is reported only for unlinked (desktop) controllers; linked ones go on to
			// setContent even without a component.
			if ((control.component == null) && (this.ctrl.linked == null)) {
				MainMvConf.context.handler.reportError(this.ctrl, 
					"trying to loadBitmap to undefined control "
						+ index);
								
				return;
			}
		}

		control.setContent(filePath, mseTree, node, name);
	}

  @Override
	public void actionPerformed(ActionEvent event) {
		// Events are ignored while there is no controller, while ctrl.open is set, or while there
		// is no global context.
		if ((ctrl != null) && !ctrl.open && (MainMvConf.context != null)) {
			
			int index = -1;
			int clicks = 1;

			Object source = event.getSource();
			// Buttons with a handler or altHandler are driven by the mouse methods below and
			// dispatch nothing here.
			if (source instanceof FrameListener) {
				FrameListener button;
				if (((button = (FrameListener)source).handler != null)
            || (button.altHandler != null)) {
          return;
        }
				
				// clickCount comes from the last mousePressed; a count of 0 is sent as 1.
				if ( (clicks = button.clickCount) == 0)
					clicks = 1;	

				index = button.model.id;
				
			} else if (source instanceof CheckOption) {
        index = ((CheckOption) source).config.id;
      } else if (source instanceof RadioOption) {
				RadioOption radio;
				(radio = (RadioOption)source).linkGroup(radio.groupStart, radio.groupEnd);
				index = radio.config.id;
			} else if (source instanceof SelectComboBox) {
				SelectComboBox combo;
				// A combo box that is not dirty leaves index at -1, so nothing is dispatched for
				// it.
				if ((combo = (SelectComboBox)source).dirty) {
					// An in-cell combo stores its choice into the owning table and ends the edit.
					// Event 32762 is raised only when the old text was non-null and differed;
					// variables[0] then holds the selected index and noParentName holds id, row
					// and column, for example "7\t2\t1".
					if (source == activeEditor) {
						String item = (String)combo.getSelectedItem();
						boolean refresh = false;

            if (combo.model.text != null) {
              if (!combo.model.text.equals(item)) {
                refresh = true;
              }
            }

						combo.model.text = item;
						combo.model.owner.owner
                .store(combo.model, true, -1, combo.model.width);

						// Row and column are read before stopEditing(true) is called.
						int dialogId = combo.model.owner.owner.editRow;
						int type2 = combo.model.owner.owner.editCol;
						combo.model.owner.owner.stopEditing(true);
						
						if (refresh) {
							combo.model.owner.owner.context.variables[ 0] 
								= combo.getSelectedIndex();
								
							combo.model.owner.owner.context.noParentName = 
								combo.model.owner.owner.id + "\t" 
                  + dialogId + "\t" + type2;
							combo.model.owner.owner.context.dispatchEvent(
									32762, 1, 0);
						}
						
						return;
					}
					index = ((SelectComboBox)source).config.id;
				}
			}
			// A synthetic ActionEvent with id 0 and command "EVDCLICK" counts as a double click.
			if ((event.getID() == 0) && event.getActionCommand().equals("EVDCLICK")) {
				clicks = 2;
			}

			// Only positive control ids are dispatched; otherwise a menu item's command is
			// handled.
			if (index > 0) {
				ctrl.dispatchEvent(index, clicks, 0);
			}

			else if (source instanceof JMenuItem) {
				String actionCommand = ((JMenuItem) source).getActionCommand();
				MenuDefinition menuDef;

				if ( (menuDef = ctrl.page) != null) {
					Device2 device;
					if ((device = ctrl.context) != null) {
						MainMvConf.context.listener = device;
						MainMvConf.context.settings = device.model;

						int flags = device.model.mode;
						AlarmManager.clearAlarm(device.session.sessionName, null, null);
					}

					int value;
					// The action command is parsed as a number. Values 9968, 9969 and 9970
					// (licensed builds only) and 9971 are handled here and return; any other value
					// goes to menuDef.runItem.
					if ((value = (int) AddressUtils.parseNumberDefault(actionCommand)) == 9968
							&& MainMvConf.licensed) {
						String dialogName;
						// Embedded setups with at most three devices open "@local\\ad_embed"
						// without a title key; all others open "@local\\addevice" under
						// "@DLG_ADD_DEVICE".
						if (MainMvConf.embedded && MainMvConf.context.devices.size() <= 3) {
							dialogName = "@local\\ad_embed";
							MainMvConf.context.owner.openChild(null, dialogName, ctrl.context);
								
							return;
								
						} else {
							dialogName = "@local\\addevice";
							MainMvConf.context.owner.openChild("@DLG_ADD_DEVICE", dialogName, ctrl.context);

							return;
						} // END  if (MainMvConf.embedded)
						
					}
					else if ((value == 9970) && MainMvConf.licensed) {
						CtrlWindow debugCtrl;
							
						// The debug window gets its menus only when the registry has a menu named
						// "@local\\debug".
						if ( (debugCtrl = MainMvConf.context.owner.openChild("@debug", (String)null, (Device2)null) )  != null ) {
							MenuDefinition debugMenu;

							MenuRegistry.getInstance();
							if ((debugMenu = MenuRegistry.getMenu("@local\\debug", true)) != null) {
								debugCtrl.view.buildMenus(debugMenu);
							}
						}
						
						return;
							
					} else if (value == 9969 &&   MainMvConf.licensed) {
                String button =  new StringBuilder("@local").append("\\").append("tftp").toString();
                MainMvConf.context.owner.openChild("@DLG_TFTP", button, ctrl.context);
						
						return;
					} else if (value == 9971) {
            ctrl.view.sendCommand(2, 1);
            
						return;
					}
					
					String command;
					// A non-null string from runItem is run as a command on the controller's view.
					if ( (command = menuDef.runItem(value, ctrl)) != null) {
						ctrl.view.runCommand(command, null, false);
					} 

				}
				
			}
				
		}
	}

  @Override
	public void mousePressed(MouseEvent event) {
		// The press position is stored on the controller before any widget checks, for controller
		// code that reads mouseX and mouseY.
		ctrl.mouseX = event.getX();
		ctrl.mouseY = event.getY();
		
		if (event.getSource() instanceof FrameListener) {
			FrameListener button;
			// Disabled buttons ignore presses.
			if ( !(button = (FrameListener)event.getSource()).isEnabled() )return;

			button.raised = true;
			// Saved so that actionPerformed can send the click count of this press.
			button.clickCount = event.getClickCount();
			// Delegation order: table handler, picture handler, plain item (state 0 becomes
			// pressed state 1), else the GraphFrame held in descr.
			if (button.handler != null) {

				button.handler.handleMousePress(event.getX(), event.getY(), 
						event.getClickCount(), false);
				
			} else if (button.altHandler != null) {
				button.altHandler.onMouseDown(event.getX(), event.getY(), event.getClickCount(), false);
			} else if (button.descr == null) {
				if ((button.item != null) && (button.item.state == 0)) {
					button.item.state = 1;
					
					button.repaint();
				}
			} else {
				((GraphFrame)button.descr).mousePressed(event);
			}
		} else if (event.getSource() instanceof StyledLabel) {
			StyledLabel renderer;
			if ( !(renderer = (StyledLabel)event.getSource()).isEnabled() ) {
        return;
      }
			// A label with a painter or a host consumes the press; only plain labels fall through
			// to the pressed look and an event for a positive id.
			if (renderer.shapePainter != null) {

				renderer.shapePainter.handleMousePress(event.getX(), event.getY(), 
 				    event.getClickCount(), false);
				
				renderer.repaint();
				return;
			} else if (renderer.graphicPainter != null) {
				
				renderer.graphicPainter.onMouseDown(event.getX(), event.getY(),
				    event.getClickCount(), false);
				
				renderer.repaint();
				return;
			} else if (renderer.host != null) {
 				((GraphFrame)renderer.host).mousePressed(event);
 				return;
			} else if ((renderer.renderer != null) && (renderer.renderer.state == 0)) {
				renderer.renderer.state = 1;						
				renderer.repaint();
			}
			if (renderer.config.id > 0) {
				ctrl.dispatchEvent(renderer.config.id, event.getClickCount(), 0);
			}			
		}
	}
					
  @Override
	public void mouseReleased(MouseEvent event) {
		// Release order differs from press: the GraphFrame is checked before the handlers, and a
		// pressed item (state 1) goes back to state 0.
		if (event.getSource() instanceof FrameListener) {
			FrameListener button;
			(button = (FrameListener)event.getSource()).raised = false;

			if (button.descr != null) {
				((GraphFrame)button.descr).mouseReleased(event);
			} else if (button.handler != null) {
				button.handler.handleMouseRelease();
			} else if (button.altHandler != null) {
				button.altHandler.onMouseUp();
			} else if ((button.item != null) && (button.item.state == 1)) {
				button.item.state = 0;
				button.repaint();
			}
		} else if (event.getSource() instanceof StyledLabel) {
			StyledLabel label;
			if ( (label = (StyledLabel)event.getSource()).host != null) {
				((GraphFrame)label.host).mouseReleased(event);
			} else if (label.shapePainter != null) {
				label.shapePainter.handleMouseRelease();
			} else if (label.graphicPainter != null) {
				label.graphicPainter.onMouseUp();
			} else if ((label.renderer != null) && (label.renderer.state == 1)) {
				label.renderer.state = 0;						
				label.repaint();
			}
		}

		// Ends a drag started in mouseDragged; lastVar holds the id of the control last hovered,
		// set by updateHover.
		if (dragging) {
			dragging = false;
			setCursor(MainMvConf.defaultCursor);
			int dragIndex = ctrl.lastVar;

			int controlIndex;
			// Swing delivers the release to the component where the press began, so control1 is
			// the drag source.
			if ( (controlIndex = this.indexOfComponent(
					(Component)event.getSource())) < 0) {
				return;
			}

			Control control1;
			control1 = (Control)this.dialog.controls.get(controlIndex);
			ctrl.mouseX = event.getX();
			ctrl.mouseY = event.getY();
			
			// Converts the release point from source-widget coordinates to the hovered control's
			// coordinates. For example, a source laid out at x 100 and a target at x 40 give adjX
			// 60; since the source is to the right, a release at x 10 becomes x 70 on the target.
			if ((control1.id != dragIndex) && (this.dialog.indexOfId(dragIndex) >= 0)) {
				int controlIndex2 = this.dialog.indexOfId(
						dragIndex);
					
				Control dragControl = (Control)this.dialog.controls.get(
						controlIndex2);
				int adjY;
				int adjX = Math.abs(this.layout.controlX(control1) - this.layout.controlX(dragControl));
				
				adjY = Math.abs(this.layout.controlY(control1) - this.layout.controlY(dragControl));

				if (control1.x < dragControl.x) {
					ctrl.mouseX = ctrl.mouseX - adjX;	
				} else {
					ctrl.mouseX = ctrl.mouseX + adjX;	
				}
				if (control1.y < dragControl.y) {
					ctrl.mouseY = ctrl.mouseY - adjY;	
				} else {
					ctrl.mouseY = ctrl.mouseY + adjY;	
				}
					
			}

			// A drop counts only for ids 1 to 0x7ffe with a recorded drag source on an enabled
			// source widget. The target table or picture then gets a press flagged true at the
			// converted point, dropTarget is set, and the id is dispatched with click count 4.
			// Otherwise both drag fields are cleared.
			if ( (dragIndex > 0) && (dragIndex < 0x7fff)
					&& (ctrl.dragSource > 0)
					&& ((Component)event.getSource()).isEnabled() ) {

				CellTable table;
				PictureView picture;
				if ((table = ((DialogFrame)ctrl.frame).findPanel(dragIndex)) != null) {
						
					table.handleMousePress(ctrl.mouseX, ctrl.mouseY, 0, true);
				} else if ((picture = ((DialogFrame)ctrl.frame).findFrame(dragIndex)) != null) {
					picture.onMouseDown(ctrl.mouseX, ctrl.mouseY, 0, true);
				}
				
				ctrl.dropTarget = dragIndex;
				ctrl.dispatchEvent(dragIndex, 4, 0);
			} else {
				ctrl.dropTarget = 0;
				ctrl.dragSource = 0;
			}
				
		}
	}

  @Override
	public void mouseEntered(MouseEvent event) {
			
		Component component;
		FrameListener listener1;
		// Items in state -1 draw a bevel while the pointer is over an enabled button.
		if (((component = (Component)event.getSource()) instanceof FrameListener) &&
				((listener1 = (FrameListener)component).item != null)) {
					
			if (listener1.isEnabled() && (listener1.item.state == -1)) {
				listener1.item.bevelled = true;
				listener1.repaint();
			}
		}

		// During a drag the cursor shows whether the hovered id falls in one of the description's
		// drop ranges.
		if (dragging) {
			int dragIndex;
			if (((dragIndex = updateHover(event)) > 0)
					&& (dragIndex < 0x7fff)
          && (AddressUtils.findRange(this.ctrl.description.getDrops(),
          this.ctrl.description.getDropCount(), dragIndex) != 0)) {
				this.setCursor(MainMvConf.dragCursor);
			} else {
				this.setCursor(MainMvConf.forbiddenCursor);
			}
		}
	}

  @Override
	public void mouseExited(MouseEvent event) {
		Component component;
		FrameListener listener1;
		if (((component = (Component)event.getSource()) instanceof FrameListener) && 
				((listener1 = (FrameListener)component).item != null)) {
					
			// A disabled button keeps its bevel state when the pointer leaves.
			if ( !listener1.isEnabled() )return;
			if (listener1.item.state == -1) {
				listener1.item.bevelled = false;						
				listener1.repaint();
			}
		}

	}

  @Override
	public void mouseClicked(MouseEvent event) {
		if ((ctrl == null) || ctrl.open || (MainMvConf.context == null)) {
      return;
    }

		// List clicks store the selected index and dispatch the list's id with click count 1, or 2
		// for any multi-click.
		if (event.getSource() instanceof ListWidget) {
			ListScrollPane list;
			
			list = ((ListWidget)event.getSource()).owner;
				
			list.selectedIndex = list.list.getSelectedIndex();

			int clicks = 1;
			if (event.getClickCount() >= 2) {
        clicks = 2;
      }

			if (list.config.id > 0) {
				ctrl.dispatchEvent(list.config.id, clicks, 0);
			}
		}

	}

  @Override
	public void mouseDragged(MouseEvent event) {
		// Drag motion goes to table and picture handlers with the flag false; mouseMoved passes
		// true.
		if (event.getSource() instanceof FrameListener) {
			FrameListener button;
			if ((button = (FrameListener)event.getSource()).handler != null) {
        button.handler.handleMouseMove(event.getX(), event.getY(), false);
      } else if (button.altHandler != null) {
        button.altHandler.onMouseMove(event.getX(), event.getY(), false);
      }
		} else if (event.getSource() instanceof StyledLabel) {
      StyledLabel label;
			if ((label = (StyledLabel)event.getSource()).shapePainter != null) {
        label.shapePainter.handleMouseMove(event.getX(), event.getY(), false);
      } else if (label.graphicPainter != null) {
        label.graphicPainter.onMouseMove(event.getX(), event.getY(), false);
      }
		}
			
		// A drag starts only once, only for a device description with a positive indrop index and
		// hasIndrop, and only from a control that has a click area.
		if (dragging || (ctrl == null) || (ctrl.description == null)) {
      return;
    }
			
		if ((ctrl.description.getIndropIndex() <= 0)
				|| !ctrl.description.hasIndrop()) {
      return;
    }

		int dragIndex;
		if((dragIndex = this.updateHover(event)) > 0 && dragIndex < 0x7fff 
				&& findClickArea(dragIndex) != null ) {
			
      boolean scrolled = false;
      CellTable table;
			// A table press within 45 pixels left of the right edge and within 45 pixels of
			// thumbPos counts as scrolling. For example, at width 300 and thumbPos 120, a drag at
			// (270, 100) starts no drag. With both scroll bars the lower limit moves up by 15.
			if ((table = this.findPanel(dragIndex)) != null) { // presses on the scroll thumb do not start a drag
				int deltaY = 0;
				if (table.hasHScroll && table.hasVScroll) {
					deltaY = 15;
				}

				if ((event.getX() > table.width - 45) &&
            (event.getY() > 15) &&
            (event.getY() < table.height -30 - deltaY) && 
						(event.getY() > table.thumbPos -45) &&
            (event.getY() <  table.thumbPos + 45) ) {
					scrolled = true;
				}

				if (scrolled) {
          return;
        }
			}

			PictureView picture;
			// Pictures use the same rule for their vertical bar and a matching band along the
			// bottom edge around scrollX for the horizontal bar.
			if ((scrolled == false) && ((picture = this.findFrame(dragIndex)) != null)) { // presses on a scroll thumb do not start a drag
				int deltaY = 0;
				if (picture.hScrollVisible && picture.vScrollVisible) {
					deltaY = 15;
				}

				if (((event.getX() > picture.width - 45)
            && (event.getY() > 15)
            && (event.getY() < picture.height - 30 - deltaY)
            && (event.getY() > picture.scrollY - 45)
            && (event.getY() < picture.scrollY + 45))
					|| ((event.getY() > picture.height - 45)
              && (event.getX() > 15)
              && (event.getX() < picture.width - 30 - deltaY) 
							&& (event.getX() > picture.scrollX - 45)
              && (event.getX() < picture.scrollX + 45))) {
					scrolled = true;
				}

				if (scrolled) {
          return;
        }
			}
			
			// The forbidden cursor stays until mouseEntered or mouseMoved finds the hovered
			// control in a drop range.
			dragging = true;
			ctrl.dropTarget = 0;
			ctrl.dragSource = dragIndex;
			setCursor(MainMvConf.forbiddenCursor);
		}				
	}

  @Override
	public void mouseMoved(MouseEvent event) {
		Control selectedControl = null;

		// The hovered control is taken directly from buttons, labels and a combo's arrow button,
		// whose parent is taken to be the SelectComboBox.
		if (event.getSource() instanceof FrameListener) {
			FrameListener button;
			selectedControl = (button = (FrameListener)event.getSource()).model;
			if (button.descr != null) {
				((GraphFrame)button.descr).mouseMoved(event);
			} else if (button.handler != null) {
        button.handler.handleMouseMove(event.getX(), event.getY(), true);
      } else if (button.altHandler != null) {
        button.altHandler.onMouseMove(event.getX(), event.getY(), true);
      }
		} else if (event.getSource() instanceof StyledLabel) {
			StyledLabel label;
			selectedControl = (label = (StyledLabel)event.getSource()).config;
			if (label.host != null) {
				((GraphFrame)label.host).mouseMoved(event);
			} else if (label.shapePainter != null) {
        label.shapePainter.handleMouseMove(event.getX(), event.getY(), true);
      } else if (label.graphicPainter != null) {
        label.graphicPainter.onMouseMove(event.getX(), event.getY(), true);
      }

		} else if (event.getSource() instanceof MetalComboBoxButton) {
			SelectComboBox combo;
			selectedControl = (combo = (SelectComboBox)((MetalComboBoxButton)event.getSource()).getParent() ).config;
		}

    int hitArea;
    // Same drop-range cursor feedback as mouseEntered.
    if (dragging) {
      if (((hitArea = updateHover(event)) > 0)
          && (hitArea < 32767)
          && (AddressUtils.findRange(this.ctrl.description.getDrops(),
            this.ctrl.description.getDropCount(), hitArea) != 0)) {
        this.setCursor(MainMvConf.dragCursor);
      } else {
        this.setCursor(MainMvConf.forbiddenCursor);
      }
    }
			
		int clickCount = -1;
		int controlId = 0;
		int componentIndex = 0;
		int clickRow = -1;
		int clickCol = -1;
		CellTable table = null;
		PictureView picture = null;
		ButtonImage imageControl = null;
		ItemState queueItem = null;
		ExtraItem highlightedItem = null;
			
		if ((ctrl == null) || (ctrl.description == null)
				|| (ctrl.frame == null)) {
      return;
    }

		// Hover tracking runs only for devices with drop support or when this controller's frame
		// has tooltip areas.
		if (((ctrl.description.getIndropIndex() > 0)
				&& ctrl.description.hasIndrop()) || ((DialogFrame)ctrl.frame).tooltipAreas != null) {
					
			if (selectedControl == null) {
				// Sources without their own control record are mapped through their position in
				// viewPanel.
				if((componentIndex = this.indexOfComponent((Component)event.getSource())) >= 0) {
					selectedControl = (Control)this.dialog.controls.get(componentIndex); 
					controlId = selectedControl.id;
				}
			} else {
				controlId = selectedControl.id;

			}

			if (controlId > 0) {
				ctrl.mouseX = event.getX();
				ctrl.mouseY = event.getY();
				ctrl.flags = controlId;
					
				// Finds the part under the cursor: the entry index for a bitmap, and for a table a
				// probe press flagged true whose row and column land in pending and scrollPos,
				// falling back to the saved values when either is -1. A picture gives only a row.
				if ((imageControl = ((DialogFrame)ctrl.frame).findControl(controlId)) != null) {
					LedDefinition entry;
					if ((entry = KernelTable.findEntryAtCursor(ctrl)) != null) {
						clickCount = entry.index;
					}
				} else if ((table = ((DialogFrame)ctrl.frame).findPanel(controlId)) != null) {
					if ((table.host.activeEditor != null)
                && (table.host.activeEditor instanceof SelectComboBox)) {
            table.endEdit(true);
          }

					table.handleMousePress(ctrl.mouseX, ctrl.mouseY, 0, true);
					if ((ctrl.pending != -1)
                && (ctrl.scrollPos != -1)) {
						clickRow = ctrl.pending;
						clickCol = ctrl.scrollPos; 
					} else {
						clickRow = ctrl.savedIndex2;
						clickCol = ctrl.savedIndex3; 
					}
						
				} else if ((picture = ((DialogFrame)ctrl.frame).findFrame(controlId)) != null) {
					picture.onMouseDown(ctrl.mouseX, ctrl.mouseY, 0, true);
					if (ctrl.pending == -1) {
						clickRow = ctrl.savedIndex2;
					} else {
						clickRow = ctrl.pending;
					}

				}

				// Saved state and any tooltip or event change only when the control, entry, row or
				// column differs from the last move, so moving within one cell does nothing more.
				if ((ctrl.lastVar != controlId)
            || (clickCount != ctrl.savedIndex1)
            || (clickCol != ctrl.savedIndex3)
            || (clickRow != ctrl.savedIndex2)) {
					ctrl.savedIndex1 = clickCount;
					ctrl.lastVar = controlId;
					ctrl.savedIndex3 = clickCol;
					ctrl.savedIndex2 = clickRow;
					
					if (((DialogFrame)ctrl.frame).findTooltipArea(controlId) != null) {
						// A dismiss delay set to 0 by an empty tooltip is put back to 3000 ms the
						// next time a tooltip area is hovered.
						if (MainMvConf.tooltipDelayReset) {
							ToolTipManager.sharedInstance().setDismissDelay(3000);
							MainMvConf.tooltipDelayReset = false;
						}

						// Tooltip text is refreshed only when the widget reports itself dirty or
						// needing a repaint.
						if (((table != null) 
              && table.dirtyFlag) 
              || ((picture != null) 
              && picture.needsRepaint) 
              || ((imageControl != null) 
              && imageControl.dirty)) {
									
							if (table != null) {
								CellGrid row;
								Cell cell;
								if (((row = table.getRow(clickRow)) != null) 
                    && (cell = row.getCell(clickCol) ) != null 
                    && (cell.label != null) 
										&& !cell.label.equals("")) {
											table.component.setToolTipText(cell.label);

								} else {
									table.component.setToolTipText("");
									ToolTipManager.sharedInstance().setDismissDelay(0);
									MainMvConf.tooltipDelayReset = true;
								}
							} else if (picture != null) {
								if (((queueItem = picture.getElement(clickRow)) != null)
                    && (queueItem.text != null)
										&& !queueItem.text.equals("")) {
                  picture.component.setToolTipText(queueItem.text);
								} else {
									picture.component.setToolTipText("");
									ToolTipManager.sharedInstance().setDismissDelay(0);
									MainMvConf.tooltipDelayReset = true;
								}
							} else if (imageControl != null) {
								if (((highlightedItem = imageControl.findExtraItem(clickCount)) != null)
                    && !highlightedItem.name.equals("")) {
                  imageControl.component.setToolTipText(highlightedItem.name);
								} else {
									imageControl.component.setToolTipText("");
									ToolTipManager.sharedInstance().setDismissDelay(0);
									MainMvConf.tooltipDelayReset = true;
								}
							}
						}
					}
					// Ids above 2 get a hover event with click count 3 when the device supports
					// drops or the control has a tooltip area.
					if ((controlId > 2) && ((ctrl.description.getIndropIndex()
                > 0) || (((DialogFrame)ctrl.frame).findTooltipArea(controlId) != null))) {
              ctrl.dispatchEvent(controlId, 3, 0);
          }
				}
          
        return;
			}
				
			// Hovering no control resets the saved hover state to -1 and lastVar to the id found,
			// which is 0 here.
			ctrl.savedIndex1 = -1;
			ctrl.lastVar = controlId;
			ctrl.savedIndex3 = -1;
			ctrl.savedIndex2 = -1;
		}

	}

  @Override
	public void keyPressed(KeyEvent keyEvent) {
		// Enter only shows the pressed look here; keyReleased does the click.
		if ((keyEvent.getSource() instanceof FrameListener) && 
				(keyEvent.getKeyChar() == '\n')) {
			FrameListener button;
			(button = (FrameListener)keyEvent.getSource()).raised = true;
			button.repaint();
			return;
		}

		CellTable table = null;
		PictureView picture = null;
		if (keyEvent.getSource() instanceof FrameListener) {
			FrameListener button;
			table = (button = (FrameListener)keyEvent.getSource()).handler;
			picture = button.altHandler;
		} else if (keyEvent.getSource() instanceof StyledLabel) {
			StyledLabel label;
			table = (label = (StyledLabel)keyEvent.getSource()).shapePainter;
			picture = label.graphicPainter;
		} else if (keyEvent.getSource() instanceof DialogFrame) {
			DialogFrame frameSource = (DialogFrame)
					keyEvent.getSource();
				
			CellTable candidateTable = null;
			PictureView candidatePicture = null;

			for (int i = 0; i < frameSource.panelControls.size(); ++i) {
				if (((candidateTable = (CellTable)frameSource.panelControls
						.elementAt(i)).component instanceof StyledLabel)
							&& candidateTable.component.isEnabled()) {
					table = candidateTable;
					break;
				}
			}

			if (frameSource.frameControls != null) {
				for (int i = 0; i < frameSource.frameControls.size(); ++i) {
					if (((candidatePicture = (PictureView)frameSource.frameControls
							.elementAt(i)).component instanceof StyledLabel)
							&& candidatePicture.component.isEnabled()) {
						picture = candidatePicture;
						break;
					}
				}
			}

			if ((table == null) && (candidateTable != null)
					&& candidateTable.component.isEnabled() 
					&& !candidateTable.component.hasFocus()) {
				table = candidateTable;
			}
				
			if ((picture == null) && (candidatePicture != null) 
					&& candidatePicture.component.isEnabled() 
					&& !candidatePicture.component.hasFocus()) {
				picture = candidatePicture;
			}
		} else if (keyEvent.getSource() instanceof TextAreaWidget) {
			TextAreaWidget textArea;
			if ((textArea = (TextAreaWidget)keyEvent.getSource()).owner
					== activeEditor) {
        return;
      }

			if (textArea.owner.config.id <= 0) {
        return;
      }

			Binding binding;
			if ((binding = this.ctrl.findSlot(textArea.owner.config.id)) != null) {
				binding.changed = true;
			}

			if ((textArea.owner.config.id > 0)
					&& (textArea.owner != activeEditor)) {
				ctrl.dispatchEvent(textArea.owner.config.id, 1, 0);
			}
		}

		if (table != null) {
			table.handleKey(keyEvent.getKeyCode());
		} else if (picture != null) {
			// Arrow and page keys scroll the picture; other keys are ignored.
			int code = keyEvent.getKeyCode();
			if (code == KeyEvent.VK_UP) {
				picture.scrollUp();
			} else if (code == KeyEvent.VK_DOWN) {
				picture.scrollDown();
			} else if (code == KeyEvent.VK_PAGE_UP) {
				picture.pageUp();
			} else if (code == KeyEvent.VK_PAGE_DOWN) {
              picture.pageDown();
			} else if (code == KeyEvent.VK_LEFT) {
              picture.scrollLeft();
			} else if (code == KeyEvent.VK_RIGHT) {
              picture.scrollRight();
			}

		}

	}

  @Override
	public void keyReleased(KeyEvent keyEvent) {
		// Enter on a button clears the pressed look and fires doClick, which reaches
		// actionPerformed.
		if ((keyEvent.getSource() instanceof FrameListener) &&
				(keyEvent.getKeyChar() == '\n')) {
			FrameListener button;
			(button = (FrameListener)keyEvent.getSource()).raised = false;
			button.repaint();
			button.doClick();
			return;
		}

		if (keyEvent.getSource() instanceof TextInputField) {
			// Enter in an in-cell text field stores the text into the table and ends the edit.
			// Event 32762 is raised only when the old text was non-null, it changed, and the table
			// has menuEnabled.
			if ((keyEvent.getKeyChar() == '\n')
					&& (keyEvent.getSource() == activeEditor)) {
				TextInputField field;
				String text = (field = (TextInputField)keyEvent.getSource()).getText();
				boolean refresh = false;
					
				if (field.model.text != null) {
					if (!field.model.text.equals(text)) {
						refresh = true;
					}
				}

				field.model.text = text;	
				field.model.owner.owner
						.store(field.model, true, -1, field.model.width);

				int dialogId = field.model.owner.owner.editRow;
				int editCol = field.model.owner.owner.editCol;
				field.model.owner.owner.stopEditing(true);
				
				if (refresh && field.model.owner.owner.menuEnabled) {
					field.model.owner.owner.context.noParentName = 
						field.model.owner.owner.id + 
                "\t" + dialogId + "\t" + editCol;
							
					field.model.owner.owner.context.dispatchEvent(
							32762, 1, 0);
				}

			}
		}

	}

  @Override
	public void keyTyped(KeyEvent keyEvent) {
		// required by interface
	}

  @Override
	public void focusGained(FocusEvent focusEvent) {
		// marked follows keyboard focus on buttons.
		if (focusEvent.getSource() instanceof FrameListener) {
			FrameListener button;
			(button = (FrameListener) focusEvent.getSource()).marked = true;
		}
	}

  @Override
	public void focusLost(FocusEvent focusEvent) {
		if (focusEvent.getSource() instanceof FrameListener) {
			FrameListener button;
			(button = (FrameListener) focusEvent.getSource()).marked = false;
		}
	}

  public static void resetOnLoad() {
	}

  @Override
	public void valueChanged(ListSelectionEvent listSelectionEvent) {
		ListScrollPane pane;
		int selectedIndex;
		// Keeps the pane's selectedIndex in step and scrolls it into view; a cleared selection
		// (-1) leaves both alone, and an exception while scrolling is only logged.
		if (((listSelectionEvent.getSource() instanceof ListWidget)
				&& ((selectedIndex =
					(pane = ((ListWidget) listSelectionEvent.getSource()).owner).
							list.getSelectedIndex()) != -1))) {

			pane.selectedIndex = selectedIndex;
			try {
        pane.list.ensureIndexIsVisible(pane.selectedIndex);  
      } catch (java.lang.Exception ex) {
        logger.warn("Exception in MyList valueChanged", ex);
      }
		}
	}

	/**
	 * First IndexHolder whose value matches.
	 */
	final IndexHolder findClickArea(int value) {
    if (this.clickAreas == null) {
      return null;
    }

    IndexHolder area;
    for (int i = 0; i < this.clickAreas.size(); ++i) {
      if ((area = (IndexHolder) this.clickAreas
          .elementAt(i)).value == value) {
        return area;
      }
    }

    return null;
	}

	/**
	 * Returns the source's position among viewPanel's direct children: the frame itself maps to 0,
	 * a list widget maps through its owning pane, and a combo's arrow button maps through its
	 * parent. Anything else not found gives -1.
	 */
	private int indexOfComponent(Component component) {
		int count;
		
		if (component instanceof DialogFrame) {
			return 0;
		}

		if (component instanceof ListWidget) {
			component = ((ListWidget)component).owner;
		}

		if (component instanceof MetalComboBoxButton) {
			component = component.getParent();
		}
		count = this.viewPanel.getComponentCount();
		for (int i = 0; i < count; ++i) {
			if (component == this.viewPanel.getComponent(i)) {
				return i;
			}
		}

		return -1;
	}
	
	private int updateHover(MouseEvent evt) {
		int controlIndex;

		Control control1;
		// Clearing first means a source that is not a control leaves no stale hover id.
		ctrl.lastVar = 0;
		ctrl.savedIndex1 = -1;
		if ( (controlIndex = this.indexOfComponent(
				(Component)evt.getSource())) < 0) {
			return 0;
		}

		control1 = (Control)this.dialog.controls.get(controlIndex);
		ctrl.mouseX = evt.getX();
		ctrl.mouseY = evt.getY();
			
		// The hovered id is copied to flags for KernelTable.findEntryAtCursor, which then sets
		// savedIndex1 to the entry index under the cursor.
		ctrl.lastVar = control1.id;
		ctrl.flags = ctrl.lastVar;

		LedDefinition extra;
		if((extra = KernelTable.findEntryAtCursor(ctrl)) != null) {
			ctrl.savedIndex1 = extra.index;
		}

		return ctrl.lastVar; 
	}

  @Override
	public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
		// The scroll value is used as a percentage of the layout size; for example width 800 and
		// value 25 give offsetX 200. JScrollBar defaults to range 0 to 100 with extent 10, so the
		// value reaches at most 90.
		if (adjustmentEvent.getAdjustable().getOrientation() == Adjustable.HORIZONTAL) {
      this.layout.offsetX = this.layout.size.width * adjustmentEvent.getValue() / 100;
    } else {
      this.layout.offsetY = this.layout.size.height * adjustmentEvent.getValue() / 100;
    }

		this.viewPanel.doLayout();
	}

	public final void setLocked(boolean locked) {
    this.locked = locked;

		// Locking the device's own main window is skipped unless lockMode is 0; unlocking always
		// proceeds.
		if ((ctrl != null) 
				&& (ctrl.context != null)
				&& (ctrl.context.window != null) 
				&& (ctrl.context.window == ctrl) 
				&& locked && (lockMode != 0)) {
			return;
		}

		final boolean resizable;
		// Nothing happens when resizability already matches the request.
		if ((resizable = this.isResizable()) == !locked) {
      return;
    } 

		this.setResizable(!locked);
		// On Windows the bounds shrink by 5 when locking and grow by 5 when unlocking, for example
		// 400x300 to 395x295 and back.
		if (MainMvConf.platform == OsType.Windows) {
			
			Rectangle bounds = getBounds();
				
			if (locked) {
				setBounds(
						(int)bounds.getX(), 
						(int)bounds.getY(), 
						(int)bounds.getWidth() - 5,
						(int)bounds.getHeight() - 5);
			} else {
				setBounds(
						(int)bounds.getX(), 
						(int)bounds.getY(), 
						(int)bounds.getWidth() + 5,
						(int)bounds.getHeight() + 5);
			}
		}

	}

	/**
	 * First LabelItem with that id.
	 */
	final LabelItem findTooltipArea(int id) {
    if (this.tooltipAreas == null) {
      return null;
    }

    for (int i = 0; i < this.tooltipAreas.size(); ++i) {
      LabelItem area;
      if ((area = (LabelItem) this.tooltipAreas
          .elementAt(i)).id == id) {
        return area;
      }
    }

    return null;
	}

	/**
	 * First splitter in imageControls with that splitId.
	 */
	final SplitControlMouseHandler findSplitter(int id) {
    if (this.imageControls == null) {
      return null;
    }

    for (int i = 0; i < this.imageControls.size(); ++i) {
      SplitControlMouseHandler splitter;
      if (((splitter = (SplitControlMouseHandler) this.imageControls
          .elementAt(i)).splitId == id)) {
        return splitter;
      }
    }

    return null;
	}

	/**
	 * Rescales every other control around the dragged split target. Controls before the target on
	 * the split axis get widthB or heightB with no offset; the rest get rightScale or msyy and are
	 * offset by msxx or msyyy. With splitSide 'A' all controls are affected; otherwise only those
	 * lying within the target's span on the other axis.
	 */
	public final void moveSplitter(SplitControlMouseHandler selectedControl, Point point) {
		if ( !ready ) {
      return;
    }

		Rectangle tempRect = new Rectangle();
		Control target = selectedControl.targetControl;
		// The return value is not kept, so later math uses point as toScreen leaves it.
		this.layout.toScreen(point);

		Dimension dimension;
		// The panel width less 15 is used unless the panel is narrower than the layout, in which
		// case the layout width is used; height follows the same rule without the 15.
		int width = ( dimension = this.viewPanel.getSize() ).width - 15;
		if (dimension.width < this.layout.size.width) {
			width = this.layout.size.width;
		}

		int height = dimension.height;
		if (dimension.height < this.layout.size.height)  {
      height = this.layout.size.height;
    }

    Point corner = this.layout.toScreen(new Point(this.layout.size.width,
        this.layout.size.height));
    int x2 = corner.x;
		int y2 = corner.y;

		double delta;
		double msxx;
		double msxxx;
		double rightScale;
		double unitX;
		double widthB;
		double msyyy;
		double bottomRatio;
		double msyy;
		double unitY;
		double heightB;

		// delta is the pointer's offset from the target along the split axis, and the target's
		// ratio records pointer position over target position.
		if (selectedControl.orientation == 'H') {
			delta = point.x - target.x;
			target.ratioX =	(double) point.x / target.x;
		} else {
			delta = point.y - target.y;
			target.ratioY =	(double) point.y / target.y;
		}

		// horizontal child position
		msxx = width / ((x2 - target.x - target.width) * this.layout.scaleX)
        * (point.x - target.x * this.layout.scaleX);
		msxxx = (width - msxx) / width;
		rightScale = msxxx * this.layout.scaleX;

		// horizontal parent space
		unitX = (double) width / target.x;
		widthB = (width + unitX * delta) / width;

		// vertical child position
		msyyy = height / ((y2 - target.y - target.height) * this.layout.scaleY)
        * (point.y - target.y * this.layout.scaleY);
		bottomRatio = (height - msyyy) / height;
		msyy = bottomRatio * this.layout.scaleY;

		// vertical parent space
		unitY = (double) height / target.y;
		heightB = (height + unitY * delta) / height;

		for (Iterator iter = this.dialog.controls.iterator();
			 iter.hasNext();) {
				 
			Control control;
			if ((control = (Control) iter.next()) == target) {
        continue;
      }

			if (selectedControl.orientation == 'H') {
				if (control.x < target.x) {
					if (((selectedControl.splitSide == 'A')
							|| ((control.y >= target.y)
							 	  && ((control.y + control.height)
										<= (target.y + target.height))))) {
						control.scaleX = widthB;	
						control.ratioX = control.scaleX;
						control.offsetX = 0;
					} else {
						continue;
					}
				} else if (((selectedControl.splitSide == 'A')
						|| ((control.y >= target.y)
							 	&& ((control.y + control.height)
										<= (target.y + target.height))))) {
					control.scaleX = rightScale;
					control.ratioX = control.scaleX;
					control.offsetX = (int)msxx;
				} else {
					continue;
				}

			} else {
				if (control.y < target.y) {
					if ((selectedControl.splitSide == 'A')
							|| ((control.x >= target.x)
								 	&& ((control.x + control.width)
										<= (target.x + target.width)))) {
						control.scaleY = heightB;
						control.ratioY = control.scaleY;
						control.offsetY = 0;
							
					} else {
						continue;
					}	

				} else if ((selectedControl.splitSide == 'A')
						|| ((control.x >= target.x)
							 	&& ((control.x + control.width)
										<= (target.x + target.width)))) {
					control.scaleY = msyy;
					control.ratioY = control.scaleY;
					control.offsetY = (int)msyyy;
						
				} else {
					continue;
				}

			} // END  if (direction == 'H')
						
			// Only controls whose scale changed get new bounds; skipped ones keep theirs.
			control.layoutBounds(tempRect);
		}
					
		ViewPanel.layoutAll(this);
	}

  public static Image loadImage(CtrlWindow ctrlWindow, String path, ImageObserver observer) {
    ResourceModule module;

    String name = path;
		// A leading '@' means the local resource module with the '@' removed; otherwise the module
		// of the dialog shown by ctrlWindow.frame. The fallback also casts that frame, so it must
		// be a DialogFrame for any path not found.
		if (path.charAt(0) == '@') {
			module = ResourceModule.localModule;
			name = path.substring(1);
		} else {
      module = ((DialogFrame) ctrlWindow.frame).dialog.module;
    }

		Image image;
		// When the module has no such image, ButtonImage.loadImage searches again using the
		// dialog's module and the device model, when the controller has a device.
		if ((image = module.getImage2(name, observer)) == null) {
			DeviceDesc desc = null;
			ResourceModule modules[];
			
			(modules = new ResourceModule[1])[0] =
				((DialogFrame)ctrlWindow.frame).dialog.module;
			if (ctrlWindow.context != null) {
        desc = ctrlWindow.context.model;
      }

			image = ButtonImage.loadImage(name, desc, modules, observer);
		}

		return image;
	}

}
