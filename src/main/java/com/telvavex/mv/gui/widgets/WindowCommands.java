/*
 * Carries out dialog operations for one CtrlWindow, in one of two modes chosen per call by whether
 * the window has a linked WebClient. Without a link, a method finds the Swing component for a
 * control id through findComponent and acts on it directly. With a link, it encodes the operation
 * as a tab-separated, CRLF-terminated text command and hands it to RequestDispatcher.sendCommand;
 * queries pass a one-element array and a true flag so the reply string comes back through it. Many
 * remote paths first answer from, or update, the cached Control records returned by findRecord,
 * and list-like controls can also be mirrored in AlarmList editors. Most methods do nothing when
 * the window has no frame or shares the root window's frame.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.graph.Grp;
import com.telvavex.mv.gui.AlarmRow;
import com.telvavex.mv.gui.ButtonImage;
import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.ControlKind;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.gui.HelpItem;
import com.telvavex.mv.gui.ImageUtil;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.gui.Template;
import com.telvavex.mv.gui.TreeView;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.ExternalFunction;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.KernelTable;
import com.telvavex.mv.kernel.LedDefinition;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.MenuDefinition;
import com.telvavex.mv.kernel.MenuGroup;
import com.telvavex.mv.kernel.MenuItem;
import com.telvavex.mv.kernel.OsType;
import com.telvavex.mv.kernel.PlatformMode;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.session.RequestDispatcher;
import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import com.text.format.Formatter;
import com.thirdparty.tools.TerminalLauncher;

/**
 * Holds no state of its own beyond the window it serves, so every call reads and writes that
 * CtrlWindow and its current frame.
 */
public class WindowCommands {
  /**
   * Shared by the static runProgram and by the instance icon loader.
   */
  private static Logger log = Logger.getLogger(WindowCommands.class);

  /**
   * Set to null by destroy, and by closeWindowInternal when it disposes the window; no method here
   * checks it for null, so this object must not be used once either has run.
   */
  public CtrlWindow window;

  public WindowCommands(CtrlWindow outerWindow) {
    this.window = outerWindow;
  }

  /**
   * Builds the DialogFrame for a dialog template and returns false when the GUI gate, the module
   * lookup or the template lookup fails. The frame constructor receives the resolved linked client
   * when there is one, so the window's mode (local or remote) is fixed before the frame exists.
   */
  public final boolean openWindow(String filetemplate, ResourceModule resourceModule, WebClient linked) {
    // Before the GUI has started, only windows whose description name is bridge, login or nhlogo
    // may open. A window with no description or no name passes the gate.
    if (!MainMvConf.guiStarted && window.description != null && window.description.getName() != null &&
            !window.description.getName().equals("bridge") && !window.description.getName().equals("login") &&
            !window.description.getName().equals("nhlogo"))
      return false;

    // With a context, a module passed by the caller wins and localModule is the fallback. Without
    // a context the argument is ignored and localModule is always used.
    if (MainMvConf.context != null) {
      if (resourceModule == null)
        resourceModule = ResourceModule.localModule;

      if (resourceModule == null) {
        return false;
      }

    } else {
      resourceModule = ResourceModule.localModule;
    }
    if (resourceModule == null) {
      return false;
    }
    Template template = resourceModule.getDialog(filetemplate);
    if (template == null) {
      return false;
    }

    // The open flag is true only while the DialogFrame constructor runs, and false again before
    // the method returns.
    window.open = true;

    // An explicit client wins; otherwise the parent window's client is inherited, so child dialogs
    // of a remote window stay remote. linkedId is copied from the client's count at this moment.
    if (linked != null) {
      window.linked = linked;
      window.linkedId = linked.count;
    } else {
      if ((window.parent != null) && (window.parent.linked != null)) {
        window.linked = window.parent.linked;
        window.linkedId = window.parent.linked.count;
      } else {
        window.linked = null;
        window.linkedId = 0;
      }
    }
    if (window.linked != null)
      window.frame = new DialogFrame(template, window, window.linked);
    else
      window.frame = new DialogFrame(template, window);

    window.open = false;
    return true;
  }

  /**
   * A null frameName makes the call do nothing, not even store the caption. A non-null caption is
   * kept in dialogKey, where sendCaption later sends it as the modifier field.
   */
  public final void setCaption(String frameName, String caption) {
    if (frameName == null)
      return;
    if (caption != null) {
      window.dialogKey = caption;
    }
    // Windows without their own frame have no frame title to set, so the name goes to the dialog
    // view's sheet title, if there is a view.
    if (window.frame == null || window.frame == MainMvConf.rootWindow.frame) {
      if (window.dialogView != null)
        window.dialogView.setSheetTitle(null, frameName);
      return;
    }
    if (window.linked != null) {
      sendCaption(frameName);
    } else {
      // A window inside a tabbed dialog model gets its sheet title changed. A standalone frame is
      // retitled only while it is visible.
      if (window.dialogModel != null) {
        window.dialogModel.setSheetTitle((DialogFrame)window.frame, frameName);
      } else {
        if (window.frame.isVisible()) {
          window.frame.setTitle(frameName);
        }
      }
    }
  }

  /**
   * Posts a "contev" GuiTask whose event code packs the control id with a status taken from the
   * window state. For example, id 3 with state -2 gives 10*3 + 24576 + 2 = 24608, and id 3 with
   * any positive state gives 30 + 24576 + 4 = 24610. The open flag is cleared even when the method
   * returns early.
   */
  public final void gotoLine(int id) {
    window.open = false;

    if (window.description == null)
      return;

    // State -4 posts nothing; state 0 and below yield status -state, and positive states all yield
    // 4.
    if (window.state == -4) {
      return;
    }

    int status = 0;
    if (window.state <= 0)
      status = -window.state;
    else {
      status = 4;
    }

    int eventCommand = 10 * id + 24576 + status;
    GuiTask task = new GuiTask("contev", 1234567, window, eventCommand, null);
    MainMvConf.ui.post(task);
  }

  /**
   * Looks up control 10 through findComponent and invalidates and repaints it. Nothing happens for
   * frameless or root-frame windows, or when that control is absent.
   */
  public final void refreshComponent(int id) {
    Component component = null;

    if (window.frame == null || window.frame == MainMvConf.rootWindow.frame)
        return;
    if (component == null) {
      component = findComponent(10);
      if (component == null)
        return;
      component.invalidate();
      component.repaint();
    }
  }

  /**
   * Redraws the LEDs of the button-image control with this id; an id without such a control is
   * ignored.
   */
  public final void refreshSlot(int id) {
    if (window.frame == null || window.frame == MainMvConf.rootWindow.frame)
      return;

    ButtonImage button = ((DialogFrame)window.frame).findControl(id);
    if (button == null)
      return;

    button.showLeds();
  }

  /**
   * Closes this window together with the child windows that share its linked client.
   */
  public final void closeWindow() {
    closeWindowInternal(true);
  }

  /**
   * Tears the window down: it first closes qualifying child windows, then either closes and
   * unregisters the frame (notifying the remote side when linked) or disposes a frameless window.
   * The recursive flag only decides whether same-client children are also closed and the
   * shutDownWindow command is sent. The root window is never closed.
   */
  public final void closeWindowInternal(boolean recursive) {
    if (window == MainMvConf.rootWindow)
      return;

    // Restores the context the window was opened with before the child checks below, which compare
    // against that context's primary window.
    window.context = window.originalContext;

    if (window.counters != null)
      window.counters[0] = 0;

    // A primary window without a frame is only unlinked, not disposed, so the context keeps its
    // primary window.
    if ((window.frame == null) && (window.context != null) &&
            (window == window.context.primaryWindow)) {
      window.linked = null;
      return;
    }

    // The whole teardown holds the context lock, so the child scan and the frame removal do not
    // interleave with other users of the manager.
    synchronized (MainMvConf.context) {
      boolean repeat = true;
      // Closing a child changes the manager's list, so the scan restarts from index 0 after each
      // close and ends only after a full pass finds no child to close.
      while (repeat) {
        repeat = false;
        for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
          CtrlWindow child = (CtrlWindow)MainMvConf.manager.elementAt(i);
          if (child != null) {
            // A child closes when it asks to close with its parent, or when this window is not the
            // primary window of a live context, or when that context's count is zero. The children
            // of an active primary window otherwise survive.
            if ((child.parent == window) && (
                    (child.closeWithParent) || (window.context == null) || (window != window.context.primaryWindow) ||
                            (window.context.count == 0))) {
              repeat = true;
              child.view.closeWindowInternal(recursive);
              break;
            }
          }
        }
      }

      window.lastStatus = 0;
      DialogFrame frame = null;
      if ((window.frame instanceof DialogFrame))
        frame = (DialogFrame)window.frame;

      // Frames that have a graphics layout or a remote client are fully torn down; frames without
      // either take the dispose path below.
      if ((frame != null) && (
              (frame.layout != null) ||
                      (window.linked != null)) && (window.frame != MainMvConf.rootWindow.frame)) {
        if (frame.layout != null) {
          Grp.grpEnd(frame);
        }
        // The frame field is cleared and the frame marked closing before the sheet is removed and
        // the close command is sent, so callbacks raised during teardown see the window as
        // frameless.
        window.frame = null;
        frame.closing = true;
        if (window.dialogModel != null) {
          window.dialogModel.removeSheet(frame);
        }

        // Children on the same client are closed with recursive false, so each child does not send
        // its own shutDownWindow; the single command sent here covers them.
        if ((window.linked != null) && (recursive)) {
          boolean repeat2 = true;
          while (repeat2) {
            repeat2 = false;
            for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
              CtrlWindow child = (CtrlWindow)MainMvConf.manager.elementAt(i);
              if (child.parent == window) {
                if (child.linked == window.linked) {
                  repeat2 = true;
                  child.view.closeWindowInternal(false);
                  break;
                }
              }
            }
          }

          // The command text has a space after the tab, for example "shutDownWindow\t 7\r\n" for
          // linkedId 7.
          RequestDispatcher.sendCommand(
                  window,
                  new StringBuilder().append("shutDownWindow\t ").append(window.linkedId).append("\r\n").toString(),
                  window.linked, window.linkedId, null, false);
        }

        frame.close();
      } else if ((window.content != null) || (window.frame == null) || (window.frame == MainMvConf.rootWindow.frame)) {
        if (frame != null)
          frame.ctrl = null;

        // The primary window of a context other than primarySettings is kept; any other window is
        // disposed and this object's window is nulled.
        if ((window.context == null) || (window.context == MainMvConf.primarySettings) || (window.context.primaryWindow != window)) {
          window.dispose();
          window = null;
        }
      }
    }
  }

  /**
   * Cuts the frame's back-reference, drops the frame and disposes the window unconditionally. The
   * cast assumes a DialogFrame, and the window field is null afterwards.
   */
  public final void destroy() {
    if (window.frame != null) {
      ((DialogFrame)window.frame).ctrl = null;
      window.frame = null;
    }
    window.dispose();
    window = null;
  }

  /**
   * Maps a control id to its Swing component. The control's position in frame.dialog is used
   * directly as the child index in viewPanel, so the two orderings must match. It returns null for
   * frames that are not DialogFrames and for unknown ids.
   */
  public final Component findComponent(int id)
  {
    if (!(window.frame instanceof DialogFrame)) {
      return null;
    }
    DialogFrame frame = (DialogFrame)window.frame;
    int i = frame.dialog.findControl(id);
    if (i == -1) {
      return null;
    }
    Component component = frame.viewPanel.getComponent(i);

    if (component == null) {
      return null;
    }
    return component;
  }

  /**
   * Copies the text of one list row into buf, which is emptied first so every failure leaves it
   * empty. An AlarmList editor answers first, then the remote side, then a local ListScrollPane.
   * Line -1 means the selected row.
   */
  public final void getLine(int id, int line, StringBuffer buf) {
    buf.setLength(0);

    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    DialogFrame frame = (DialogFrame)window.frame;
    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null) {
      edCtl.getAlarm(line, buf); return;
    }

    if (window.linked != null)
    {
      getStringForCombo(id, line, buf);
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof ListScrollPane))
      return;

    ListScrollPane list = (ListScrollPane)component;
    if (line == -1) {
      line = list.list.getSelectedIndex();
    }
    if (line == -1) {
      return;
    }
    // A row index past the end leaves buf empty instead of throwing.
    if (line < list.items.size())
      buf.append((String)list.items.elementAt(line));
  }

  /**
   * Removes one list row and returns whether a row index could be settled. An AlarmList editor
   * copy is updated first, and then the same removal still goes to the remote side or to the local
   * list. Line -1 removes the selected row.
   */
  public final boolean removeLine(int id, int line)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return false;
    DialogFrame frame = (DialogFrame)window.frame;

    AlarmList edCtl = frame.findEditor(id);

    if (edCtl != null) {
      edCtl.removeAlarm(line);
    }

    if (window.linked != null)
      return deleteLineRemote(id, line);
    Component component = findComponent(id);

    if (component == null) {
      return false;
    }

    if (!(component instanceof ListScrollPane)) {
      return false;
    }

    ListScrollPane list = (ListScrollPane)component;

    // The resolved selection is also stored in the list's own selectedIndex field, which addLine
    // and the selection methods keep in step with the JList.
    if (line == -1) {
      line = list.list.getSelectedIndex();
      list.selectedIndex = line;
      if (line == -1) {
        return false;
      }
    }
    if (line < list.items.size()) {
      list.items.remove(line);
      // setListData gives the JList a new model, which clears its selection; the row data live in
      // the items Vector.
      list.list.setListData(list.items);
    }

    return true;
  }

  /**
   * Replaces the text of a row, or appends it when the index is past the end. For example, with
   * three rows, index 5 adds the text as the fourth row. Index -1 targets the selected row, and
   * nothing happens when no row is selected.
   */
  public final void replaceLine(int id, String line, int index) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    DialogFrame frame = (DialogFrame)window.frame;

    AlarmList edCtl = frame.findEditor(id);

    if (edCtl != null) {
      edCtl.setAlarm(line, index);
    }
    // Remote path: the row is run through the editor's formatRow when an editor exists and is sent
    // as "replaceLine\tid\tindex\ttext\t\r\n".
    if (window.linked != null)
    {
      if ((window.linked == null) || (!window.linked.closing)) {
        AlarmList edCtl2 = frame.findEditor(id);
        String value;
        if (edCtl2 != null)
          value = edCtl2.formatRow(line);
        else {
          value = line;
        }

        String command = new StringBuilder().append("replaceLine\t").append(id).append("\t").append(index).append("\t").append(value).append("\t").append("\r\n").toString();

        RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      }
      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof ListScrollPane)) {
      return;
    }

    ListScrollPane list = (ListScrollPane)component;
    int selectedIndex;
    if (index == -1) {
      selectedIndex = list.list.getSelectedIndex();
      list.selectedIndex = selectedIndex;
      if (selectedIndex == -1) {
        return;
      }
    } else {
      selectedIndex = index;
    }
    if (selectedIndex < list.items.size()) {
      list.items.setElementAt(line, selectedIndex);
      list.list.setListData(list.items);
    } else {
      list.items.add(line);
      list.list.setListData(list.items);
    }
    // setListData above dropped the JList selection, so a replacement made through the selection
    // restores it.
    if ((index == -1) && (selectedIndex != -1)) {
      list.selectedIndex = selectedIndex;
      list.list.setSelectedIndex(selectedIndex);
    }
  }

  /**
   * Appends, because with insert false the index is not used by the local list path.
   */
  public final void addLine(int id, String line)
  {
    addLine(id, line, 0, false);
  }

  /**
   * Adds a row to a list (or replaces the text of a text area). With insert true it goes in at
   * index, or at the selected row when index is -1. An editor copy is updated first, and then the
   * remote or local control gets the same change.
   */
  public final void addLine(int id, String line, int index, boolean insert) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    DialogFrame frame = (DialogFrame)window.frame;

    AlarmList edCtl = frame.findEditor(id);

    if (edCtl != null) {
      edCtl.insertAlarm(line, index, insert);
    }
    if (window.linked != null)
    {
      if ((window.linked != null) && 
              (window.linked.closing)) {
        return;
      }
      AlarmList edCtl2 = frame.findEditor(id);
      if (edCtl2 != null)
        line = edCtl2.formatRow(line);
      // Tabs, carriage returns and line feeds are command separators in the remote protocol, so
      // they are turned into spaces before the row is embedded.
      if (line.length() > 4000) {
        line = line.substring(0, 400);
      }
      line = line.trim();
      line = line.replace('\n', ' ');
      line = line.replace('\r', ' ');
      line = line.replace('\t', ' ');

      // Sent as "add2List\tid\tindex\tinsertFlag\ttext\t\r\n", with insertFlag 1 or 0.
      String command = new StringBuilder().append("add2List\t").append(id).append("\t").append(index).append("\t").append(insert ? 1 : 0).append("\t").append(line).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);

      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    // A text area takes the line as its entire new text rather than as an appended row.
    if ((component instanceof TextAreaScrollPane)) {
      TextAreaScrollPane tsp = (TextAreaScrollPane)component;
      tsp.textArea.setText(line);
      return;
    }

    if (!(component instanceof ListScrollPane)) {
      return;
    }

    ListScrollPane list = (ListScrollPane)component;
    if (insert) {
      if (index == -1) {
        index = list.list.getSelectedIndex();
        list.selectedIndex = index;
        if (index == -1) {
          return;
        }
      }
      list.items.add(index, line);
      // Inserting at or above the tracked selection pushes the selected row down; with row 2
      // selected, an insert at index 1 makes the tracked selection 3.
      if (index <= list.selectedIndex) list.selectedIndex += 1;
    } else {
      list.items.add(line);
    }
    list.list.setListData(list.items);

    // setListData cleared the JList's selection, so the tracked index is reapplied when the two
    // differ.
    if (list.selectedIndex != list.list.getSelectedIndex()) {
      list.list.setSelectedIndex(list.selectedIndex);
    }
    return;
  }

  /**
   * Selects the last row of a list and returns the row count. With 4 rows, row 3 is selected and 4
   * is returned; an empty list keeps its selection and returns 0.
   */
  public final int scrollTo(int id) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame)) {
      return 0;
    }
    DialogFrame frame = (DialogFrame)window.frame;
    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null)
      edCtl.selectedIndex = (edCtl.items.size() - 1);
    if (window.linked != null)
    {
      Control control = frame.findRecord(id);

      // A cached remote combo returns its item count without sending anything and without changing
      // a selection.
      if ((control != null) && (control.kind == ControlKind.COMBO) && (control.items != null)) {
        return control.items.size();
      }
      String command = new StringBuilder().append("selectLastLine\t").append(id).append("\t").append("\r\n").toString();

      // Queries wait for the reply, which comes back in argbuf[0] and is parsed as a number.
      String[] argbuf = new String[1];
      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
      String st = argbuf[0];
      return (int)AddressUtils.parseNumberDefault(st);
    }

    Component component = findComponent(id);

    if (component == null) {
      return 0;
    }

    if (!(component instanceof ListScrollPane))
      return 0;

    ListScrollPane list = (ListScrollPane)component;
    int size = list.items.size();
    if (size != 0) {
      list.selectedIndex = (size - 1);
      list.list.setSelectedIndex(size - 1);
    }
    return size;
  }

  /**
   * Empties the list. An editor copy is cleared first; a remote window then gets a clearListBox
   * command, and a local list is truncated to size 0 with no row selected.
   */
  public final void clearList(int id) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    DialogFrame frame = (DialogFrame)window.frame;
    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null) {
      edCtl.clear();
    }

    if (window.linked != null) {
      clearListBox(id);
      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof ListScrollPane)) {
      return;
    }

    ListScrollPane list = (ListScrollPane)component;
    list.items.setSize(0);
    list.selectedIndex = -1;
    list.list.setListData(list.items);
  }

  /**
   * Returns the number of rows or items of a list or combo, and 0 when the control is unknown or
   * of another type.
   */
  public final int getLineCount(int id)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return 0;
    // Bit 0x8000 is removed from the id before any lookup; for example 0x8005 (32773) becomes 5.
    if ((id & 0x8000) != 0)
    {
      id &= 32767;
    }
    DialogFrame frame = (DialogFrame)window.frame;

    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null) {
      return edCtl.size();
    }
    if (window.linked != null)
      return getNLines(id);
    Component component = findComponent(id);

    if (component == null) {
      return 0;
    }
    if ((component instanceof SelectComboBox))
      return ((SelectComboBox)component).getItemCount();
    if ((component instanceof ListScrollPane)) {
      ListScrollPane list = (ListScrollPane)component;
      return list.items.size();
    }
    return 0;
  }

  /**
   * Counts rows of control 10, consulting an editor, the remote side and then a local list, in the
   * same order as getLineCount.
   */
  public final int getRowCount(int id)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame)) {
      return 0;
    }

    DialogFrame frame = (DialogFrame)window.frame;
    AlarmList edCtl = frame.findEditor(10);
    if (edCtl != null) {
      return edCtl.size();
    }
    if (window.linked != null) {
      return getNLines(10);
    }
    Component component = findComponent(10);

    if (component == null) {
      return 0;
    }

    if (!(component instanceof ListScrollPane)) {
      return 0;
    }

    ListScrollPane list = (ListScrollPane)component;
    return list.items.size();
  }

  /**
   * Tells whether a row is selected. A matching editor selection returns true at once; otherwise
   * the question goes to the remote side or to the local JList even when an editor exists.
   */
  public final boolean isLineSelected(int id, int line) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return false;
    DialogFrame frame = (DialogFrame)window.frame;

    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null) {
      if (edCtl.selectedIndex == line) {
        return true;
      }
    }
    if (window.linked != null)
    {
      // The remote reply is parsed as a number, and any nonzero value means selected.
      String command = new StringBuilder().append("isLineSelected\t").append(id).append("\t").append(line).append("\t").append("\r\n").toString();

      String[] argbuf = new String[1];
      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
      String st = argbuf[0];
      int rc = (int)AddressUtils.parseNumberDefault(st);
      if (rc != 0)
        return true;
      return false;
    }

    Component component = findComponent(id);

    if (component == null)
      return false;
    if (!(component instanceof ListScrollPane))
      return false;
    ListScrollPane list = (ListScrollPane)component;

    return list.list.isSelectedIndex(line);
  }

  /**
   * Returns the first row whose text starts with searchValue, ignoring case, or -1. For rows
   * "Alpha" and "beta", searching "BE" gives 1. An empty search matches row 0 of any non-empty
   * list.
   */
  public final int findLineIndex(int id, String searchValue) {
    String rc = "";
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return -1;
    DialogFrame frame = (DialogFrame)window.frame;

    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null) {
      return edCtl.indexOfPrefix(searchValue);
    }
    if (window.linked != null)
    {
      String command = new StringBuilder().append("findLBString\t").append(id).append("\t").append(searchValue).append("\t").append("\r\n").toString();

      String[] argbuf = new String[1];
      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
      rc = argbuf[0];

      // The remote side answers "Er:findLBString" when it has no result, which maps to -1 instead
      // of being parsed.
      if (rc.equals("Er:findLBString")) {
        return -1;
      }
      int val = (int)AddressUtils.parseNumberDefault(rc);
      return val;
    }

    Component component = findComponent(id);

    if (component == null) {
      return -1;
    }

    if (!(component instanceof ListScrollPane))
      return -1;
    ListScrollPane list = (ListScrollPane)component;
    for (int i = 0; i < list.items.size(); i++)
    {
      rc = (String)list.items.elementAt(i);
      // Rows shorter than the search text cannot match and are skipped before the prefix is cut.
      if (rc.length() >= searchValue.length()) {
        rc = rc.substring(0, searchValue.length());
        if (rc.equalsIgnoreCase(searchValue)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Returns the selected row, -1 when none is selected or the control is not a list.
   */
  public final int getSelectedLine(int id)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return -1;
    DialogFrame frame = (DialogFrame)window.frame;
    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null) {
      return edCtl.getSelectedIndex();
    }
    if (window.linked != null) {
      return getIndexRemote(id);
    }
    Component component = findComponent(id);

    if (component == null) {
      return -1;
    }

    if (!(component instanceof ListScrollPane))
      return -1;
    ListScrollPane list = (ListScrollPane)component;

    return list.list.getSelectedIndex();
  }

  /**
   * Selects one row by index; for remote windows this goes through setComboIndexRemote, the same
   * "setIndex" command used for combos.
   */
  public final void selectListBoxLine(int id, int index) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    DialogFrame frame = (DialogFrame)window.frame;
    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null) {
      edCtl.selectedIndex = index;
    }
    if (window.linked != null) {
      setComboIndexRemote(id, index);
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof ListScrollPane))
      return;

    ListScrollPane list = (ListScrollPane)component;
    list.selectedIndex = index;
    list.list.setSelectedIndex(index);
  }

  /**
   * Sets or clears the selection of one row. A true state makes that row the selection.
   */
  public final void selectLine(int id, boolean state, int line) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame)) {
      return;
    }
    DialogFrame frame = (DialogFrame)window.frame;

    AlarmList edCtl = frame.findEditor(id);
    if (edCtl != null) {
      if (state)
        edCtl.selectedIndex = line;
      else if (edCtl.selectedIndex == line) {
        edCtl.selectedIndex = -1;
      }
    }
    if (window.linked != null)
    {
      selectLineMLB(id, state, line);
      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof ListScrollPane))
      return;

    ListScrollPane list = (ListScrollPane)component;
    if (state) {
      list.selectedIndex = line;
      list.list.setSelectedIndex(line);
    } else {
      if (list.selectedIndex == line) {
        list.selectedIndex = -1;
      }
      list.list.getSelectionModel().clearSelection();
    }
  }

  /**
   * Selects every row or clears the selection. Remote windows get selectLineMLB with index -1. An
   * editor copy is changed only when deselecting.
   */
  public final void selectAllLines(int id, boolean selected) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    DialogFrame frame = (DialogFrame)window.frame;
    AlarmList edCtl = frame.findEditor(id);

    if ((edCtl != null) && (!selected)) {
      edCtl.selectedIndex = -1;
    }
    if (window.linked != null)
    {
      selectLineMLB(id, selected, -1);
      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof ListScrollPane))
      return;

    ListScrollPane list = (ListScrollPane)component;
    if (!selected) {
      list.selectedIndex = -1;
    }
    if (selected) {
      // Selection runs from row 0 to the last row inclusive.
      list.list.getSelectionModel().setSelectionInterval(0, list.items.size() - 1);
    }
    else
      list.list.getSelectionModel().clearSelection();
  }

  /**
   * Writes the indexes of the selected rows into lineIds and their number into lineCount[0],
   * storing at most outputSize entries.
   */
  public final void getSelectedLines(int id, int outputSize, int[] lineIds, int[] lineCount)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      String command = new StringBuilder().append("getSelLines\t").append(id).append("\t").append("\r\n").toString();

      String[] argbuf = new String[1];
      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
      String st = argbuf[0];
      // The count is zeroed before the error check; on the "Er:getSelLines" reply lineIds[0] is
      // set to -1 as an extra marker.
      lineCount[0] = 0;
      if (st.equals("Er:getSelLines")) {
        lineIds[0] = -1;
        return;
      }
      lineCount[0] = ((int)AddressUtils.parseNumberDefault(st));

      // After the count, one value is read after each space, so a reply "2 4 7" gives lineCount 2
      // and lineIds {4, 7}. The loop stops early if the reply has fewer spaces than the count
      // says.
      int pos = 0;
      for (int i = 0; (i < lineCount[0]) && (i < outputSize); i++) {
        pos = st.indexOf(32, pos);
        if (pos == -1) {
          break;
        }

        pos++;
        int[] af = (int[])null;
        double result = AddressUtils.parseNumberAt(st, af, pos);
        lineIds[i] = ((int)result);
      }
      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof ListScrollPane))
      return;

    ListScrollPane list = (ListScrollPane)component;

    int[] indices = list.list.getSelectedIndices();
    lineCount[0] = 0;
    for (int i = 0; i < indices.length; i++)
    {
      lineIds[i] = indices[i];
      lineCount[0] += 1;
      // The count grows before the limit check, so exactly outputSize indexes are stored when more
      // rows are selected.
      if (lineCount[0] >= outputSize) {
        return;
      }
    }
  }

  /**
   * Replaces all items of a combo with the first count entries of items. For a remote window,
   * updateDB decides whether the batched command is flushed at once or left in the frame's buffer.
   */
  public final void fillCombo(int id, String[] items, int count, boolean updateDB) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      initComboInternal(id, items, count, updateDB);
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof SelectComboBox)) {
      return;
    }
    SelectComboBox combo = (SelectComboBox)component;

    // dirty is held false while items are removed and added, and set back to true afterwards.
    combo.dirty = false;
    combo.removeAllItems();

    for (int i = 0; i < count; i++) {
      combo.addItem(items[i]);
    }
    combo.dirty = true;
  }

  /**
   * Adds one item to a combo; remote windows route it through initComboInternal with count 1,
   * which appends to the cache and flushes at once.
   */
  public final void addComboItem(int id, String item) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame)) {
      return;
    }
    if (window.linked != null)
    {
      String[] items = new String[1];
      items[0] = item;

      initComboInternal(id, items, 1, true);
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof SelectComboBox)) {
      return;
    }
    SelectComboBox combo = (SelectComboBox)component;

    combo.dirty = false;
    combo.addItem(item);
    combo.dirty = true;
  }

  /**
   * Selects a combo item by index. An index at or past the item count is ignored. JComboBox itself
   * accepts -1 to clear the selection and throws IllegalArgumentException below -1.
   */
  public final void setInt(int id, int index) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame)) {
      return;
    }
    if (window.linked != null)
    {
      setComboIndexRemote(id, index);
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof SelectComboBox)) {
      return;
    }
    SelectComboBox combo = (SelectComboBox)component;

    combo.dirty = false;
    if (index < combo.getItemCount()) {
      combo.setSelectedIndex(index);
    }

    combo.dirty = true;
  }

  public final void selectComboItem(int id, String item) {
    selectComboItemEx(id, item, false);
  }

  /**
   * Selects the first combo item that starts with the text, or equals it when strict is true. For
   * items "eth0" and "eth01", "eth0" selects index 0 in either mode, while strict "eth" selects
   * nothing. The remote path updates the cached selection the same way and always sends
   * "selectComboEx" with mode 1 or 0.
   */
  public final void selectComboItemEx(int id, String item, boolean strict) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame)) {
      return;
    }
    if (window.linked != null)
    {
      int mode = strict ? 1 : 0;

      DialogFrame frame = (DialogFrame)window.frame;
      Control item2 = frame.findRecord(id);
      if ((item2 != null) && (item2.kind == ControlKind.COMBO) && (item2.items != null))
      {
        for (int i = 0; i < item2.items.size(); i++) {
          String titem = (String)item2.items.elementAt(i);
          if (mode == 1) {
            if (titem.equals(item)) {
              item2.selectedIndex = i;
              break;
            }
          } else if (titem.startsWith(item)) {
            item2.selectedIndex = i;
            break;
          }

        }

      }

      String command = new StringBuilder().append("selectComboEx\t").append(id).append("\t").append(item).append("\t").append(mode).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof SelectComboBox)) {
      return;
    }
    SelectComboBox combo = (SelectComboBox)component;
    combo.dirty = false;
    for (int i = 0; i < combo.getItemCount(); i++) {
      String item2 = (String)combo.getItemAt(i);
      if (item2.startsWith(item)) {
        if ((strict) && (!item2.equals(item))) {
          continue;
        }
        combo.setSelectedIndex(i);
        break;
      }

    }

    combo.dirty = true;
  }

  /**
   * Returns the selected combo index, or -1. Unlike most methods here it checks only for a missing
   * frame, not for the root frame.
   */
  public final int getInt(int id) {
    if (window.frame == null) {
      return -1;
    }
    if (window.linked != null) {
      return getIndexRemote(id);
    }
    Component component = findComponent(id);

    if (component == null) {
      return -1;
    }

    if (!(component instanceof SelectComboBox))
      return -1;
    SelectComboBox combo = (SelectComboBox)component;
    return combo.getSelectedIndex();
  }

  /**
   * Reads the current combo text: an editable combo returns what is typed in its editor, any other
   * combo returns its selected item. res is emptied first.
   */
  public final void getComboText(int id, StringBuffer res) {
    String item = "";
    res.setLength(0);

    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      getStringForCombo(id, -1, res);
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if (!(component instanceof SelectComboBox))
      return;
    SelectComboBox combo = (SelectComboBox)component;
    if (combo.isEditable()) {
      item = (String)combo.getEditor().getItem();
    } else {
      item = (String)combo.getSelectedItem();
    }
    if (item != null)
      res.append(item);
  }

  /**
   * Sets column tab stops from a tab-separated list of column titles. Remote windows record them
   * in AlarmList editors, while local windows lay out ListScrollPane columns. marks names the main
   * list; bit 0x800 in it asks for a wide fixed cell width.
   */
  public final void setColumnTabs(int id, int marks, String tabs)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null) {
      DialogFrame frame = (DialogFrame)window.frame;
      if ((window.linked == null) || (!window.linked.closing))
      {
        // For "Name\tIP" n is 2. Each column stores the pixel width of its title plus that of "a"
        // as its offset, and its character count plus one as its width, here 5 and 3.
        String[] res = AddressUtils.splitFields('\t', tabs, 30);

        int n = res.length;
        // A nonzero id gets its own editor with the same columns; editors are created on first use
        // and kept in the frame's editControls vector.
        if (id != 0) {
          AlarmList edCtl = frame.findEditor(id);
          if (edCtl == null) {
            edCtl = new AlarmList(frame, id, n);
            if (frame.editControls == null) {
              frame.editControls = new Vector(2, 1);
            }
            frame.editControls.add(edCtl);
          }

          for (int i = 0; i < n; i++)
          {
            edCtl.columnOffsets[i] = AlarmList.measureWidth(res[i]);
            edCtl.columnOffsets[i] += AlarmList.measureWidth("a");
            edCtl.columnWidths[i] = (res[i].length() + 1);
          }
          edCtl.columnCount = n;
          edCtl.maxLength = AlarmList.measureWidth(" ");
        }
        if (marks != 0) {
          if ((marks & 0x800) != 0) {
            marks &= 0xf7ff;
          }

          AlarmList edCtl = frame.findEditor(marks);
          if (edCtl == null) {
            edCtl = new AlarmList(frame, marks, n);
            if (frame.editControls == null) {
              frame.editControls = new Vector(2, 1);
            }
            frame.editControls.add(edCtl);
          }

          for (int i = 0; i < n; i++)
          {
            edCtl.columnOffsets[i] = AlarmList.measureWidth(res[i]);
            edCtl.columnOffsets[i] += AlarmList.measureWidth("a");
            edCtl.columnWidths[i] = (res[i].length() + 1);
          }
          edCtl.columnCount = n;
          edCtl.maxLength = AlarmList.measureWidth(" ");
        }
      }
      return;
    }

    String[] res = AddressUtils.splitFields('\t', tabs, 30);

    int n = res.length;
    // Bit 0x800 is removed before the lookup, so 0x80A targets control 10 with tabLB set.
    boolean tabLB = false; if ((marks & 0x800) != 0) {
      tabLB = true;
      marks &= 0xf7ff;
    }

    Component component = findComponent(marks);

    if (component == null) {
      return;
    }

    if (!(component instanceof ListScrollPane))
      return;
    ListScrollPane list = (ListScrollPane)component;

    list.layoutColumns(res, n);

    if (id != 0) {
      Component component2 = findComponent(id);

      if (component2 == null) {
        return;
      }

      if ((component2 instanceof ListScrollPane)) {
        ((ListScrollPane)component2).layoutColumns(res, n);
      } else if ((component2 instanceof TextAreaScrollPane)) {
        TextAreaScrollPane tsp = (TextAreaScrollPane)component2;
        tsp.selectedRow = marks;
        tsp.textArea.setEditable(false);
        tsp.textArea.setEnabled(false);
        tsp.setEnabled(false);
        tsp.setVerticalScrollBarPolicy(21);
        tsp.setHorizontalScrollBarPolicy(31);
        tsp.setAutoscrolls(false);
      }
    }
    // Tab-laid lists get a cell width ten times the list's current width, so long rows are not cut
    // at the visible edge.
    if (tabLB) {
      Dimension d = list.getSize();

      list.list.setFixedCellWidth(d.width * 10);
    }
  }

  /**
   * Forwards a control event. Windows with their own non-root frame, or ids below 32760, send it
   * to the remote side or post a "contclick" GuiTask; higher ids on frameless windows are
   * dispatched directly.
   */
  public final void sendCommand(int id, int eventCommand) {
    if (((window.frame != null) && (window.frame != MainMvConf.rootWindow.frame)) || (id < 32760)) {
      if (window.frame == null) {
        return;
      }
      // The x1 to x3 fields of the window's client, and of the frame owner's client when that is a
      // different window, are reset to -1 before the command is sent.
      if (window.linked != null) {
        window.linked.x1 = -1;
        window.linked.x2 = -1;
        window.linked.x3 = -1;
        DialogFrame frame = null;
        if ((window.frame != MainMvConf.rootWindow.frame) && ((frame = (DialogFrame)window.frame).ctrl != null) &&
                (frame.ctrl != window)) {
          frame.ctrl.linked.x1 = -1;
          frame.ctrl.linked.x2 = -1;
          frame.ctrl.linked.x3 = -1;
        }
        String command = new StringBuilder().append("sendCommand\t").append(id).append("\t").append(eventCommand).append("\t").append("\r\n").toString();

        RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
        return;
      }

      // The name indexes of this window and of a different frame owner are reset before the task
      // is posted.
      window.nameIndex = 0;
      window.nameIndex2 = 0;
      DialogFrame frame = null;
      if ((window.frame != MainMvConf.rootWindow.frame) && ((frame = (DialogFrame)window.frame).ctrl != null) &&
              (frame.ctrl != window)) {
        frame.ctrl.nameIndex = 0;
        frame.ctrl.nameIndex2 = 0;
      }

      // frame stays null when this window uses the root frame, so the root window receives the
      // event.
      CtrlWindow owner;
      if (frame != null)
        owner = frame.ctrl;
      else {
        owner = MainMvConf.rootWindow;
      }

      GuiTask threadCommand = new GuiTask("contclick", id, owner, eventCommand, null);
      MainMvConf.ui.post(threadCommand);
      return;
    }

    // Commands from 32760 up without an own frame go to the owner of the containing dialog.
    DialogFrame pframe;
    if ((window.container instanceof DialogFrame) && ((pframe = (DialogFrame)window.container) != null) &&
            (pframe.ctrl != null) && (pframe.ctrl.parent != null)) {
      pframe.ctrl.parent.dispatchEvent(id, eventCommand, 0);
      return;
    }
    // Without a dialog container that has an owner with a parent, the event goes to this window's
    // own dispatchEvent.
    window.dispatchEvent(id, eventCommand, 0);
  }

  /**
   * Shrinks or grows the dialog so its bottom edge is the bottom of the given control; a control
   * at y 40 with height 25 gives a layout height of 65. Remote windows just forward the request.
   */
  public final void setWindowHeight(int id) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      String command = new StringBuilder().append("setWindowHeight\t").append(id).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      return;
    }

    // State 1 is Frame.ICONIFIED; a minimized frame is not resized.
    if (window.frame.getState() == 1) {
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    DialogFrame frame = (DialogFrame)window.frame;
    frame.closeOnLoad(true);

    Rectangle rect = component.getBounds();
    frame.layout.size.height = (rect.y + rect.height);
    // The new size takes effect through a DO_LAYOUT task placed with postFirst rather than by
    // laying out here.
    GuiTask refreshTask = new GuiTask("DO_LAYOUT", 1234567, window, 0L, frame);
    MainMvConf.ui.postFirst(refreshTask, 0);
  }

  /**
   * Same as setWindowHeight, but the layout width becomes the right edge of the control, its x
   * plus its width.
   */
  public final void setWindowWidth(int id)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      String command = new StringBuilder().append("setWindowWidth\t").append(id).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      return;
    }

    if (window.frame.getState() == 1) {
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    DialogFrame frame = (DialogFrame)window.frame;
    frame.closeOnLoad(true);

    Rectangle rect = component.getBounds();
    frame.layout.size.width = (rect.x + rect.width);
    GuiTask refreshTask = new GuiTask("DO_LAYOUT", 1234567, window, 0L, frame);
    MainMvConf.ui.postFirst(refreshTask, 0);
  }

  /**
   * Takes the height from the first control's bottom edge and the width from the second control's
   * right edge; both controls must exist or nothing changes.
   */
  public final void setWindowSize(int id, int id2) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      String command = new StringBuilder().append("setWindowSize\t").append(id).append("\t").append(id2).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      return;
    }

    if (window.frame.getState() == 1) {
      return;
    }
    Component component = findComponent(id);

    if (component == null) {
      return;
    }
    Component component2 = findComponent(id2);

    if (component2 == null) {
      return;
    }

    DialogFrame frame = (DialogFrame)window.frame;
    frame.closeOnLoad(true);

    Rectangle rect = component.getBounds();
    Rectangle rect2 = component2.getBounds();

    frame.layout.size.height = (rect.y + rect.height);
    frame.layout.size.width = (rect2.x + rect2.width);

    GuiTask refreshTask = new GuiTask("DO_LAYOUT", 1234567, window, 0L, frame);
    MainMvConf.ui.postFirst(refreshTask, 0);
  }

  /**
   * Returns a control's bounds through one-element arrays and reports whether it found them. Id 0
   * always fails. mode is only used remotely, where it is sent as the pixel flag.
   */
  public final boolean getSlotPos(int id, int[] x, int[] y, int[] width, int[] height, boolean mode)
  {
    if ((id == 0) || (window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return false;
    if (window.linked != null)
      return getSlotPosRemote(id, x, y, width, height, mode);

    DialogFrame frame = (DialogFrame)window.frame;

    int i = frame.dialog.findControl(id);

    if (i == -1) {
      return false;
    }
    Component component = frame.viewPanel.getComponent(i);

    if (component == null) {
      return false;
    }
    Rectangle r = component.getBounds();

    width[0] = r.width;
    height[0] = r.height;
    x[0] = r.x;
    y[0] = r.y;
    return true;
  }

  /**
   * Moves and resizes a control in both the Swing component and its Control record. Remote windows
   * forward the values and return true without waiting for a reply.
   */
  public final boolean changeSlotPos(int id, int x, int y, int width, int height)
  {
    if ((id == 0) || (window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return false;
    if (window.linked != null)
    {
      String command = new StringBuilder().append("changeSlotPos\t").append(id).append("\t").append(x).append("\t").append(y).append("\t").append(width).append("\t").append(height).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      return true;
    }

    DialogFrame frame = (DialogFrame)window.frame;

    int i = frame.dialog.findControl(id);

    if (i == -1) {
      return false;
    }
    Component component = frame.viewPanel.getComponent(i);

    if (component == null) {
      return false;
    }
    Control item = (Control)frame.dialog.controls.get(i);
    Rectangle r = component.getBounds();
    // Values above 32000 or below -32000 are relative moves, other non-negative values are absolute.
    if (x > 32000) {
      r.x += x - 32000;
    }
    else if (x >= 0) {
      r.x = x;
    } else if (x < -32000) {
      r.x += x + 32000;
    }

    if (y > 32000) {
      r.y += y - 32000;
    } else if (y >= 0) {
      r.y = y;
    } else if (y < -32000) {
      r.y += y + 32000;
    }

    // A non-negative size is stored plus one, so width 99 becomes 100; negative sizes keep the
    // current ones.
    if (width >= 0)
      r.width = (width + 1);
    if (height >= 0) {
      r.height = (height + 1);
    }
    // The new bounds go to the component, the frame layout and the Control record, so later
    // lookups and relayouts agree.
    component.setBounds(r);
    ((DialogFrame)window.frame).layout.layoutBounds(r);
    item.x = r.x;
    item.y = r.y;
    item.width = r.width;
    item.height = r.height;
    component.doLayout();
    ButtonImage button = frame.findControl(id);
    // A button-image control drops its pending work and is repainted at its new size.
    if (button != null) {
      button.pending.clear();
      component.repaint();
    }
    return true;
  }

  /**
   * Shows an error message either on the remote side or as a local alert. A client's busy flag, or
   * the context's ready flag for local alerts, turns a second concurrent message into a silent
   * no-op.
   */
  public final void showMessage(String Error) {
    WebClient client = null;
    String error = Error;

    CtrlWindow win = MainMvConf.context.owner;

    // In debug mode the text is also logged as an alarm, with line breaks and tabs flattened so it
    // fits on one line.
    if ((MainMvConf.debug) && (MainMvConf.debugConsole != null)) {
      String debugText = new StringBuilder().append("Debug:").append(error).toString();
      debugText = debugText.replace('\n', ' ');
      debugText = debugText.replace('\t', ' ');
      debugText = debugText.replace('\r', ' ');

      AlarmManager.logAlarm(debugText);
    }

    if (window.linked != null) {
      client = window.linked;
      if (client.busy) {
        return;
      }
      client.busy = true;
      // The root window has no client of its own, so it borrows the link of the context owner and
      // sends through that owner's view.
      sendError(error);
    } else if ((window == MainMvConf.rootWindow) && (MainMvConf.context.owner != null) && (MainMvConf.context.owner.linked != null)) {
      client = MainMvConf.context.owner.linked;
      if (client.busy) {
        return;
      }
      client.busy = true;
      MainMvConf.context.owner.view.sendError(error);
    }
    else
    {
      if (MainMvConf.context.ready) {
        return;
      }
      MainMvConf.context.ready = true;
      MainMvConf.showAlert(error, "error", window);
      MainMvConf.context.ready = false;
    }
    // busy is released only while the client is still registered.
    if ((client != null) && (WebClient.isRegistered(client))) {
      client.busy = false;
    }

    // The context owner captured on entry is put back after the message, provided that window is
    // still held by the manager or holder and still has a description.
    if (win != null)
      if ((MainMvConf.manager.hasItem(win)) || (MainMvConf.holder.holds(win)))
        if (win.description != null)
          MainMvConf.context.owner = win;
  }

  /**
   * Shows a heading and message. A linked window sends a "message" command; the root window sends
   * an "error" command with only the message through the owner's link; otherwise a local notice is
   * shown. Unlike the one-argument form, busy is set here without checking it first.
   */
  public final void showMessage(String heading, String message)
  {
    WebClient client = null;
    if (window.linked != null) {
      client = window.linked;
      client.busy = true;
      // The client's own port is used unless the client is disabled, in which case the window's
      // linkedId takes its place.
      int port = window.linked.port;
      if (!window.linked.enabled)
        port = window.linkedId;
      StringBuffer surl = new StringBuffer(message.length());
      WebClient.sanitize(message, surl);

      String command = new StringBuilder().append("message\t").append(heading).append("\t").append(surl.toString()).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, port, null, false);
    }
    else if ((window == MainMvConf.rootWindow) && (MainMvConf.context.owner != null) && (MainMvConf.context.owner.linked != null)) {
      client = MainMvConf.context.owner.linked;
      client.busy = true;

      WindowCommands currentView = MainMvConf.context.owner.view;
      int port = currentView.window.linked.port;
      StringBuffer surl = new StringBuffer(message.length());
      WebClient.sanitize(message, surl);

      String newError = new StringBuilder().append("error\t").append(surl.toString()).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(currentView.window, newError, currentView.window.linked, port, null, false);
    } else {
      MainMvConf.context.ready = true;
      MainMvConf.showNoticeOwned(heading, message, window);
      MainMvConf.context.ready = false;
    }

    if ((client != null) && (WebClient.isRegistered(client))) {
      client.busy = false;
    }
  }

  /**
   * Asks a yes/no question and returns the answer. A busy client or an alert already showing makes
   * it return false without asking. Like showMessage, it restores the context owner captured on
   * entry.
   */
  public final boolean askYesNo(String Error)
  {
    boolean rc = false;
    String error = Error;
    CtrlWindow win = MainMvConf.context.owner;
    if (window.linked != null) {
      WebClient client = window.linked;
      if (client.busy) {
        return false;
      }
      client.busy = true;
      rc = yesNo(error);
      if (WebClient.isRegistered(client)) {
        client.busy = false;
      }
    } else {
      if (MainMvConf.context.ready) {
        return false;
      }
      MainMvConf.context.ready = true;
      rc = MainMvConf.askYesNo(error);
      MainMvConf.context.ready = false;
    }
    if (win != null)
      if ((MainMvConf.manager.hasItem(win)) || (MainMvConf.holder.holds(win)))
        if (win.description != null)
          MainMvConf.context.owner = win;
    return rc;
  }

  /**
   * Same question as askYesNo, returned as 1 or 0, and without restoring the context owner.
   */
  public final int askYesNoCode(String Error) {
    boolean rc = false;
    if (window.linked != null) {
      WebClient client = window.linked;
      if (client.busy) {
        return 0;
      }
      client.busy = true;
      rc = yesNo(Error);
      if (WebClient.isRegistered(client)) {
        client.busy = false;
      }
    } else {
      if (MainMvConf.context.ready) {
        return 0;
      }
      MainMvConf.context.ready = true;
      rc = MainMvConf.askYesNo(Error);
      MainMvConf.context.ready = false;
    }
    if (rc)
      return 1;
    return 0;
  }

  /**
   * Asks for confirmation and returns true only for an "OK" reply, or for a local confirm that
   * succeeds. The busy and ready guards make a nested call return false.
   */
  public final boolean confirm(String prompt) {
    boolean rc = false;
    if (window.linked != null) {
      WebClient client = window.linked;
      if (client.busy) {
        return false;
      }
      client.busy = true;
      String st = "";
      StringBuffer surl = new StringBuffer(prompt.length());
      WebClient.sanitize(prompt, surl);

      String command = new StringBuilder().append("confirm\t").append(surl.toString()).append("\t").append("\r\n").toString();

      String[] argbuf = new String[1];
      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
      st = argbuf[0];

      // The reply is cut at its first tab, carriage return or line feed before it is compared.
      int definePosition = AddressUtils.indexOfAnyChar(st, "\t\r\n");
      if (definePosition != -1)
        st = st.substring(0, definePosition);
      rc = st.equals("OK");
      if (WebClient.isRegistered(client)) {
        client.busy = false;
      }
    } else {
      if (MainMvConf.context.ready) {
        return false;
      }
      MainMvConf.context.ready = true;
      rc = MainMvConf.confirm(prompt);
      MainMvConf.context.ready = false;
    }
    return rc;
  }

  /**
   * Raises the window: remote windows send "bringToTop"; standalone frames are raised, and in
   * restricted mode a WM_TOFRONT task is also posted; a window in a tabbed dialog raises the
   * model, re-adds its sheet and raises the view.
   */
  public final void bringToFront() {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame)) {
      return;
    }
    if (window.linked != null)
    {
      String command = "bringToTop\t\r\n";
      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
    }
    else
    {
      if ((window.dialogModel == null) && (window.dialogView == null)) {
        window.frame.toFront();
        if (MainMvConf.restrictedMode)
        {
          GuiTask refreshTask = new GuiTask("WM_TOFRONT", 1234567, null, 0L, window);

          MainMvConf.ui.post(refreshTask);
        }
      } else {
        if (window.dialogModel != null) {
          window.dialogModel.toFront();
          window.dialogModel.addSheet((DialogFrame)window.frame);
        }
        if (window.dialogView != null)
          window.dialogView.toFront();
      }
    }
  }

  /**
   * Sets the visible text of a control, choosing the setter by component type. Types not listed
   * here are ignored, and remote windows go through setTextInternal.
   */
  public final void setText(int id, String text)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      setTextInternal(id, text);
      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    if ((component instanceof StyledLabel)) {
      ((StyledLabel)component).setText(text);
      return;
    }

    if ((component instanceof JTextField)) {
      ((JTextField)component).setText(text);
      return;
    }

    if ((component instanceof TextAreaScrollPane)) {
      ((TextAreaScrollPane)component).textArea.setText(text);
      return;
    }

    if ((component instanceof FrameListener)) {
      ((FrameListener)component).setText(text);
      return;
    }
    // For a combo, the text selects the item that matches it exactly instead of replacing an item.
    if ((component instanceof SelectComboBox)) {
      selectComboItemEx(((SelectComboBox)component).config.id, text, true);
      return;
    }

    if ((component instanceof CheckOption)) {
      ((CheckOption)component).setText(text);
      return;
    }
    if ((component instanceof RadioOption)) {
      ((RadioOption)component).setText(text);
      return;
    }
    // A scrollbar keeps its text as the component name, which readField returns.
    if ((component instanceof ValueScrollBar)) {
      ((ValueScrollBar)component).setName(text);
      return;
    }
    if (((component instanceof JPanel)))
    {
      DialogFrame frame = (DialogFrame)window.frame;

      // findComponent found a component for this id, so the index is valid. Only group panels with
      // a TitledBorder get a new title.
      int x = frame.dialog.findControl(id);

      Control item = (Control)frame.dialog.controls.get(x);
      if ((item != null) && 
              (item.kind == ControlKind.GROUP)) {
        TitledBorder border = (TitledBorder)((JPanel)component).getBorder();

        if (border != null) {
          border.setTitle(text);
          component.repaint();
        }
      }
    }
  }

  /**
   * Reads a control's text into res, which is emptied first. It returns false only for a frameless
   * or root-frame window, a missing component or a failed remote read; a component of an unlisted
   * type yields true with empty text.
   */
  public final boolean readField(int id, StringBuffer res)
  {
    String text = null;
    res.setLength(0);
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return false;
    if (window.linked != null) {
      return getTextInternal(id, res);
    }

    Component component = findComponent(id);
    if (component == null)
      return false;
    if ((component instanceof StyledLabel))
      text = ((StyledLabel)component).getText();
    else if ((component instanceof JTextField))
      text = ((JTextField)component).getText();
    else if ((component instanceof TextAreaScrollPane))
      text = ((TextAreaScrollPane)component).textArea.getText();
    else if ((component instanceof FrameListener))
      text = ((FrameListener)component).getText();
    else if ((component instanceof SelectComboBox))
    {
      SelectComboBox cb = (SelectComboBox)component;
      if (cb.isEditable()) {
        text = (String)cb.getEditor().getItem();
      } else {
        // A non-editable combo with no selection reports its first item.
        int index = cb.getSelectedIndex();
        if (index == -1)
          index = 0;
        text = (String)cb.getItemAt(index);
      }
    } else if ((component instanceof CheckOption)) {
      text = ((CheckOption)component).getText();
    } else if ((component instanceof RadioOption)) {
      text = ((RadioOption)component).getText();
    } else if ((component instanceof ValueScrollBar))
      text = ((ValueScrollBar)component).getName();
    if (text != null)
      res.append(text);
    return true;
  }

  /**
   * Applies one show code to several controls: 0 hides, 1 shows, 2 disables and 3 enables and
   * repaints a tree view. Other codes do nothing. Id 0 means the whole frame, and tree views are
   * looked up before other components.
   */
  public final void setVisibility(int howmuch, int[] ids, int show)
  {
    Component component = null;

    if (window == MainMvConf.rootWindow)
      return;
    if (window.frame == null) {
      return;
    }
    if (window.linked != null) {
      showMultipleState(howmuch, ids, show);
      return;
    }
    DialogFrame frame = (DialogFrame)window.frame;
    TreeView tv = null;
    for (int i = 0; i < howmuch; i++) {
      int id = ids[i];
      if (id == 0) {
        component = window.frame;
      } else {
        tv = frame.findItem(id);
        if (tv == null)
          component = findComponent(id);
        else {
          component = tv;
        }
      }
      if (component != null)
        switch (show) {
          case 0:
            component.setVisible(false); break;
          case 1:
            component.setVisible(true); break;
          case 2:
            component.setEnabled(false); break;
          case 3:
            component.setEnabled(true);
            if (tv != null)
              tv.repaint();
            break;
        }
    }
  }

  /**
   * Single-control form of setVisibility with the same show codes; an unknown nonzero id does
   * nothing.
   */
  public final void setVisible(int id, int show)
  {
    Component component = null;

    if (window == MainMvConf.rootWindow)
      return;
    if (window.frame == null) {
      return;
    }
    if (window.linked != null) {
      int[] ids = new int[1];
      ids[0] = id;
      showMultipleState(1, ids, show);
      return;
    }
    DialogFrame frame = (DialogFrame)window.frame;
    TreeView tv = null;
    if (id == 0) {
      component = window.frame;
    } else {
      tv = frame.findItem(id);
      if (tv == null)
        component = findComponent(id);
      else {
        component = tv;
      }
      if (component == null) {
        return;
      }
    }
    switch (show) {
      case 0:
        component.setVisible(false); break;
      case 1:
        component.setVisible(true); break;
      case 2:
        component.setEnabled(false); break;
      case 3:
        component.setEnabled(true);
        if (tv != null)
          tv.repaint();
        break;
    }
  }

  /**
   * Checks or unchecks a check or radio option; any nonzero toDisplay checks it. Remote windows
   * store 1 or 0 in the cached record before sending "checkButton", so isChecked can answer
   * without a round trip.
   */
  public final void setChecked(int id, int toDisplay)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      if ((window.linked != null) && 
              (window.linked.closing)) {
        return;
      }
      DialogFrame frame = (DialogFrame)window.frame;
      if (frame != null)
      {
        Control control = frame.findRecord(id);
        if (control != null) {
          if (toDisplay == 0)
            control.selectedIndex = 0;
          else {
            control.selectedIndex = 1;
          }
        }
        String command = new StringBuilder().append("checkButton\t").append(id).append("\t").append(toDisplay).append("\t").append("\r\n").toString();

        RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      }
      return;
    }

    Component component = findComponent(id);
    if (component == null) {
      return;
    }
    boolean display = toDisplay != 0;
    if ((component instanceof CheckOption))
      ((CheckOption)component).setSelected(display);
    else if ((component instanceof RadioOption))
      ((RadioOption)component).setSelected(display);
  }

  /**
   * Returns whether a check or radio option is checked. A cached remote record answers directly;
   * otherwise a reply of 0 means unchecked. Unknown or other controls report false.
   */
  public final boolean isChecked(int id) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return false;

    if (window.linked != null)
    {
      if ((window.linked != null) && 
              (window.linked.closing)) {
        return false;
      }
      DialogFrame frame = (DialogFrame)window.frame;

      Control control = frame.findRecord(id);

      if (control != null) {
        if (control.selectedIndex == 0) {
          return false;
        }
        return true;
      }
      String command = new StringBuilder().append("isCheckButton\t").append(id).append("\t").append("\r\n").toString();

      String[] argbuf = new String[1];
      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
      String st = argbuf[0];
      int rc = (int)AddressUtils.parseNumberDefault(st);
      if (rc == 0) {
        return false;
      }

      return true;
    }

    Component component = findComponent(id);

    if (component != null) {
      if ((component instanceof CheckOption)) {
        return ((CheckOption)component).isSelected();
      }
      if ((component instanceof RadioOption)) {
        return ((RadioOption)component).isSelected();
      }
    }
    return false;
  }

  /**
   * Selects exactly one option in the inclusive id range. For start 5, end 8 and id 7, control 7
   * is selected and 5, 6 and 8 are cleared. Radio options also record the range as their group.
   */
  public final void setRadioButtons(int start, int end, int id)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      String command = new StringBuilder().append("radioButton\t").append(start).append("\t").append(end).append("\t").append(id).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);

      return;
    }

    for (int i = start; i <= end; i++) {
      Component component = findComponent(i);

      if (component != null)
      {
        if ((component instanceof RadioOption)) {
          RadioOption button = (RadioOption)component;
          button.groupStart = start;
          button.groupEnd = end;
        }
        boolean state = false;
        if (i == id)
          state = true;
        if ((component instanceof RadioOption))
          ((RadioOption)component).setSelected(state);
        else
          if ((component instanceof CheckOption))
            ((CheckOption)component).setSelected(state);
      }
    }
  }

  /**
   * Returns the id of the first selected option in the inclusive range, or 0 when none is
   * selected.
   */
  public final int getSelectedRadio(int start, int end) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return 0;
    if (window.linked != null)
    {
      String command = new StringBuilder().append("isRadioButton\t").append(start).append("\t").append(end).append("\t").append("\r\n").toString();

      String[] argbuf = new String[1];
      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
      String st = argbuf[0];
      return (int)AddressUtils.parseNumberDefault(st);
    }

    for (int i = start; i <= end; i++) {
      Component component = findComponent(i);

      if (component != null) {
        if ((component instanceof RadioOption)) {
          if (((RadioOption)component).isSelected()) {
            return i;
          }
        } else if (((component instanceof CheckOption)) && (((CheckOption)component).isSelected())) {
          return i;
        }
      }

    }

    return 0;
  }

  /**
   * Gives keyboard focus to a control; remote windows forward the request.
   */
  public final void setFocus(int id) {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    if (window.linked != null)
    {
      String command = new StringBuilder().append("setFocus\t").append(id).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      return;
    }

    Component component = findComponent(id);

    if (component == null) {
      return;
    }

    component.requestFocus();
  }

  public final void showWindowIcon(Device2 devItem, String label, int type) {
    showWindowIconWithImages(devItem, label, type, null);
  }

  /**
   * Adds a device icon to the map shown in this window, which must be a MapFrame. An unknown
   * device type shows a message and adds nothing.
   */
  public final void showWindowIconWithImages(Device2 devItem, String label, int type, AlarmRow[] images) {
    Image image = null;
    ResourceModule module = null;
    DeviceDesc desc = MainMvConf.context.config.findDevice(type, null);
    if (desc == null) {
      showMessage(new StringBuilder().append("invalid device type ").append(type).toString());
      return;
    }

    DeviceDesc topDesc = desc;

    String name = desc.name;

    // The image named after the top-level type is searched through the type's parent chain; the
    // first module that yields one wins.
    for (; desc != null; desc = desc.parent)
    {
      module = desc.module;

      if (module != null)
      {
        image = module.loadImage(name, null, true, null);
        if (image != null) {
          break;
        }
      }
    }
    // A configured icon path replaces that image. The loaded icon is cached on the config, and a
    // path starting with '@' is resolved through FileUtil first.
    if (topDesc.config != null) {
      if (topDesc.config.iconPath != null) {
        if (topDesc.config.icon != null) {
          image = topDesc.config.icon;
        } else {
          if (topDesc.config.iconPath.charAt(0) == '@')
            image = ImageUtil.loadImage(FileUtil.resolvePath(topDesc.config.iconPath));
          else {
            image = ImageUtil.loadImage(topDesc.config.iconPath);
          }
          topDesc.config.icon = image;
        }
      }
    }if (image == null) {
      image = ResourceModule.extdirModule.loadImage("EXTDIR", null, true, null);

      if (image == null)
        log.warn(new StringBuilder().append("No Icon ").append(type).toString());
    }
    MapFrame map = (MapFrame)window.frame;
    map.addIcon(devItem, label, name, type, image, images);
  }

  /**
   * Returns the character codes of a button-image control, or null when there is none.
   */
  public final char[] getChars(int id)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return null;
    ButtonImage button = ((DialogFrame)window.frame).findControl(id);
    if (button == null) {
      return null;
    }
    return button.charCodes;
  }

  /**
   * Returns the LED table of a button-image control, or null when there is none.
   */
  public final KernelTable getLedItem(int id)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return null;
    ButtonImage button = ((DialogFrame)window.frame).findControl(id);
    if (button == null) {
      return null;
    }
    return button.items;
  }

  /**
   * Passes the LED drawing request to the frame, which loads the bitmap for the control.
   */
  public final void showLed(int id, String color, KernelTable items, char[] charCodes, String text, int height)
  {
    if ((window.frame == null) || (window.frame == MainMvConf.rootWindow.frame))
      return;
    DialogFrame frame = (DialogFrame)window.frame;
    frame.loadBitmap(id, color, items, charCodes, text, height);
  }

  /**
   * Opens a help file locally or on the remote side. A name ending in "nddmhelp.h" instead shows a
   * fixed product description and needs no frame.
   */
  public final void showHelpFile(String fileName, int mode, long menuItem, String menuName)
  {
    if (fileName.endsWith("nddmhelp.h"))
    {
      String info = new StringBuilder().append(MainMvConf.appName).append(" Pro is a standards based multi-platform\nmulti-user client-server system for end-to-end network management").toString();

      if (window.linked != null) {
        window.linked.showMessage(info);
      } else {
        MainMvConf.showNotice(MainMvConf.appName + " Pro", 
                info);
      }
      return;
    }if (window.frame == null)
    {
      return;
    }if (MainMvConf.platform != OsType.Windows) {
      fileName = fileName.replace('\\', '/');
    }
    if (window.linked != null)
    {
      String fn = fileName;
      // A path inside the data directory is made relative by dropping the prefix and the separator
      // after it, matched case-insensitively; with data dir "/opt/app/data",
      // "/opt/app/data/help/x.htm" becomes "help/x.htm". The result is kept in the shared static
      // defaultName.
      if (fn.regionMatches(true, 0, MainMvConf.dataDir, 0, MainMvConf.dataDir.length()))
      {
        fn = fn.substring(MainMvConf.dataDir.length() + 1);
      }
      WebClient.defaultName = fn;
      WebClient.defaultName = fn.replace('\\', '/');

      String command = new StringBuilder().append("showHelp\t").append(WebClient.defaultName).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      return;
    }

    MainMvConf.showHelp(fileName);
  }

  /**
   * Joins command and parameters with a space, or uses whichever one is non-null, and runs the
   * result. Linked windows run it on the remote side unless it starts with "ftp" or contains "arp"
   * anywhere. go2 runs it through a BackgroundTask, otherwise runProgram runs it in the calling
   * thread.
   */
  public final void runCommand(String cmd, String pStr, boolean go2) {
    String st = "";
    if ((cmd == null) && (pStr != null))
      st = pStr;
    else if ((cmd != null) && (pStr == null))
      st = cmd;
    else {
      st = cmd + " " + pStr;
    }
    if ((!st.startsWith("ftp")) && (st.indexOf("arp") == -1) && 
            (window.linked != null)) {
      String command = new StringBuilder().append("executeDOSprog\t").append(st).append("\t").append("\r\n").toString();

      RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      return;
    }

    if (go2)
      new BackgroundTask(st);
    else
      runProgram(st);
  }

  /**
   * Rewrites a command line for the current platform and starts it with Runtime.exec, which splits
   * the string at whitespace without honouring quotes. On failure it shows a message and retries
   * once with the paired terminal prefix.
   */
  public static void runProgram(String command)
  {
    // Only the first ".exe" is removed, so "ping.exe host" becomes "ping host".
    int pos = command.indexOf(".exe");
    if (pos != -1)
      command = command.substring(0, pos) + command.substring(pos + 4);
    if (log.isInfoEnabled()) {
      log.info(new StringBuilder().append("requested to run: ").append(command).toString());
    }
    if ((command.startsWith("netscape ")) || (command.startsWith("iexplore ")))
    {
      String url = command.substring(9);
      if ((!url.startsWith("http://")) && (!url.startsWith("https://")) && (!url.startsWith("file://")))
      {
        url = new StringBuilder().append("http://").append(url).toString();
      }
      BrowserLauncher.openInBrowser(url);

      return;
    }if (command.startsWith("telnet ")) {
      // In embedded mode telnet opens the built-in terminal on the second word of the command,
      // with port 23.
      if (MainMvConf.embedded)
      {
        String[] term = AddressUtils.splitFields(' ', command, 4);
        TerminalLauncher.launch(new String[] { term[1], "23", "admin", "", "4" });
        return;
      }
      if (MainMvConf.platform != OsType.Windows) {
        command = MainMvConf.getExecPrefix() + command;
      }
      else {
        String winexe = FileUtil.resolveExecutable("@data\\winexe", "exe");
        String app = FileUtil.resolveExecutable("@apps\\telnet", "exe");
        // substring(6) keeps the space after "telnet", so "telnet host" passes " host" after the
        // resolved application.
        command = winexe + " " + app + command.substring(6);
      }
    }
    else if (command.indexOf("telnetssl\\telnet") != -1) {
      if (MainMvConf.platform != OsType.Windows)
      {
        MainMvConf.showMessage(new StringBuilder().append("TelnetSSL has not been implemented in ").append(MainMvConf.appName).append(" for unix/linux yet").toString());

        return;
      }
      String winexe = FileUtil.resolveExecutable("@data\\winexe", "exe");
      command = winexe + " " + command;
    }
    else if ((command.startsWith("putty ")) || (command.startsWith("ssh "))) {
      // In embedded mode secure shell opens the built-in terminal on port 22 instead of starting a
      // process.
      if (MainMvConf.embedded)
      {
        String[] term = AddressUtils.splitFields(' ', command, 4);
        TerminalLauncher.launch(new String[] { term[1], "22", "admin", "", "0" });
        return;
      }
      if (MainMvConf.platform != OsType.Windows) {
        String dirPlace = null;
        dirPlace = FileUtil.resolvePath("@apps\\unixssh");

        if (command.startsWith("putty "))
          command = MainMvConf.getExecPrefix() + dirPlace + command.substring(5);
        else {
          command = MainMvConf.getExecPrefix() + dirPlace + command.substring(3);
        }
      }
      else {
        String winexe = FileUtil.resolveExecutable("@data\\winexe", "exe");
        String app = FileUtil.resolveExecutable("@apps\\plink", "exe");
        // substring(5) or substring(3) keeps the separating space, so both "ssh host" and the
        // five-letter form turn into " host" after "-ssh".
        command = winexe + " " + app + " -ssh" + command.substring(command.startsWith("putty ") ? 5 : 3);
      }
    }
    else if (command.startsWith("ping ")) {
      // Linux gets the exec prefix, Windows the wrapper executable, and other platforms get "ping
      // -s" before the target.
      switch (MainMvConf.platform)
      {
        case Linux:
          command = MainMvConf.getExecPrefix() + command; break;
        case Windows:
        {
          String winexe = FileUtil.resolveExecutable("@data\\winexe", "exe");
          command = winexe + " " + command; break;
        }
        default:
          command = MainMvConf.getExecPrefix() + "ping -s " + command.substring(5);
      }
    }
    else if ((command.startsWith("vi ")) && 
            (MainMvConf.platform != OsType.Windows)) {
      command = MainMvConf.getExecPrefix() + command;
    }
    try
    {
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder().append("running: ").append(command).toString());
      }

      Runtime.getRuntime().exec(command);

      return;
    }
    catch (Exception e)
    {
      MainMvConf.showMessage(new StringBuilder().append("could not run: ").append(command).append(e.getMessage()).toString());

      // Retry with the alternative terminal emulator.
      if (command.startsWith("xterm -e ")) {
        MainMvConf.execPrefix = "konsole -e ";
        command = MainMvConf.execPrefix + command.substring(9);
      }
      else if (command.startsWith("konsole -e ")) {
        MainMvConf.execPrefix = "xterm -e ";
        command = MainMvConf.execPrefix + command.substring(11);
      }
      else if (command.startsWith("dtterm -e ")) {
        MainMvConf.execPrefix = "cmdtool -e ";
        command = MainMvConf.execPrefix + command.substring(10);
      }
      else if (command.startsWith("cmdtool -e ")) {
        MainMvConf.execPrefix = "dtterm -e ";
        command = MainMvConf.execPrefix + command.substring(11);
      }
      else
      {
        return;
      }if (log.isInfoEnabled()) {
        log.info(new StringBuilder().append("running2: ").append(command).toString());
      }
      try
      {
        Runtime.getRuntime().exec(command);

        return;
      }
      catch (Exception x)
      {
        MainMvConf.showMessage(new StringBuilder().append("could not run2: ").append(command).append(x.getMessage()).toString());
      }
    }return;
  }

  /**
   * Adds a menu item whose action command is the id in decimal, handled by the dialog frame or,
   * for other frames, by the main window. A null menu is ignored, and an icon is set only when the
   * resource module has the image.
   */
  private void addMenuItem(JMenu menu, int id, String label, String iconId) {
    if (menu == null)
      return;
    JMenuItem item = new JMenuItem(label);
    item.setActionCommand(new StringBuilder().append("").append(id).toString());
    if ((window.frame instanceof DialogFrame))
      item.addActionListener((DialogFrame)window.frame);
    else {
      item.addActionListener(MainMvConf.mainWindow);
    }
    stripMnemonic(item);

    ImageIcon icon = null;
    if (iconId != null)
    {
      Image image = ResourceModule.lan4Module.getImage2(iconId, null);
      if (image != null) {
        icon = new ImageIcon(image);
      }
      if (icon != null)
        item.setIcon(icon);
    }
    menu.add(item);
  }

  /**
   * Turns the first '&' in the item text into a keyboard mnemonic: "&Zoom Ou&t" becomes "Zoom
   * Ou&t" with mnemonic 'Z'. A trailing '&' or text without one is left unchanged.
   */
  private static void stripMnemonic(JMenuItem item) {
    String s = item.getText();
    int p = -1;
    char mnemonic = '\000';
    if (((p = s.indexOf('&')) != -1) && 
            (p + 1 < s.length()))
    {
      mnemonic = s.charAt(p + 1);
    }

    if (mnemonic != 0) {
      item.setText(s.substring(0, p) + s.substring(p + 1));
      item.setMnemonic(mnemonic);
    }
  }

  /**
   * Sets the icon of the first item whose action command is the id. getItem returns null for
   * separators, so they are skipped, and a missing image leaves the item as it was.
   */
  private static void setMenuItemIcon(JMenu menu, int id, String iconId)
  {
    for (int i = 0; i < menu.getItemCount(); i++) {
      JMenuItem item = menu.getItem(i);
      if (item == null) {
        continue;
      }
      if (!item.getActionCommand().equals(new StringBuilder().append("").append(id).toString()))
      {
        continue;
      }
      ImageIcon icon = null;
      Image image = ResourceModule.lan4Module.getImage2(iconId, null);
      if (image != null) {
        icon = new ImageIcon(image);
      }
      if (icon != null)
        item.setIcon(icon);
      return;
    }
  }

  /**
   * Finishes a menu bar. For remote windows the accumulated showMenu text is terminated, sent and
   * cleared; for local windows extra items are added and the bar is installed on the frame.
   */
  private void buildMenuBar(Object bar)
  {
    if (window.linked != null)
    {
      WebClient client = window.linked;
      if ((client == null) || (!client.closing)) {
        DialogFrame frame = (DialogFrame)window.frame;
        if (frame != null)
          if (frame.menuBuffer.length() > 0) {
            frame.menuBuffer.append("\t\r\n");

            RequestDispatcher.sendCommand(window, frame.menuBuffer.toString(), window.linked, window.linkedId, null, false);

            if (frame != null) {
              if (frame.menuBuffer != null)
                frame.menuBuffer.setLength(0);
            }
          }
      }
      return;
    }

    if (window.frame == null) {
      return;
    }

    JMenuBar myBar = (JMenuBar)bar;
    int i;
    // The standalone root window gets map, alarm and configuration items on fixed menu positions
    // 0, 1, 2, 5, 6, 8 and 9, so its bar must have at least ten menus.
    if ((MainMvConf.runMode == PlatformMode.NONE) && 
            (MainMvConf.rootWindow.frame == window.frame)) {
      stripMnemonic(myBar.getMenu(6));
      addMenuItem(myBar.getMenu(6), 611, "Open &Upper Map", null);
      myBar.getMenu(6).addSeparator();
      addMenuItem(myBar.getMenu(6), 9989, "&Zoom In", null);

      addMenuItem(myBar.getMenu(6), 9988, "&Zoom Ou&t", null);

      addMenuItem(myBar.getMenu(6), 9987, "De&fault Size", null);

      myBar.getMenu(6).addSeparator();
      addMenuItem(myBar.getMenu(6), 9997, "&Open/Add/Delete Map", "BMP_MOPEN");

      addMenuItem(myBar.getMenu(6), 9996, "&Set Map Background Image", null);

      addMenuItem(myBar.getMenu(6), 703, "Set &Map Devices Polling", null);

      addMenuItem(myBar.getMenu(6), 9998, "Auto&Discovery", null);

      myBar.getMenu(6).addSeparator();
      addMenuItem(myBar.getMenu(6), 9990, "Acknowledge All Alarms and Stop &Blinking", null);

      addMenuItem(myBar.getMenu(6), 9974, "&Clear (and acknowledge) All Alarms", "BMP_CLEARA");

      myBar.getMenu(6).addSeparator();
      addMenuItem(myBar.getMenu(6), 9999, "&Arrange Icons: 'Equal' Scheme", null);

      addMenuItem(myBar.getMenu(6), 10000, "&Arrange Icons: 'No Overlap' Scheme", null);

      myBar.getMenu(6).addSeparator();
      addMenuItem(myBar.getMenu(6), 9993, "Sa&ve Maps", "BMP_MSAVE");

      addMenuItem(myBar.getMenu(6), 9976, "&Freeze/Unfreeze Map", null);

      stripMnemonic(myBar.getMenu(8));
      addMenuItem(myBar.getMenu(8), 9995, "&Web Server Configuration", null);

      addMenuItem(myBar.getMenu(8), 9994, "&E-mail Configuration", "BMP_MSMTP");

      addMenuItem(myBar.getMenu(8), 9992, "&SNMP Agent Configuration", null);

      addMenuItem(myBar.getMenu(8), 9977, "&TL1/Telnet Configuration", null);

      myBar.getMenu(2).addSeparator();
      addMenuItem(myBar.getMenu(2), 9990, "Acknowledge All Alarms and Stop &Blinking", null);

      addMenuItem(myBar.getMenu(2), 9974, "&Clear (and acknowledge) All Alarms", "BMP_CLEARA");

      setMenuItemIcon(myBar.getMenu(2), 330, "BMP_MALARM");

      setMenuItemIcon(myBar.getMenu(2), 332, "BMP_MHALARM");

      setMenuItemIcon(myBar.getMenu(2), 38, "BMP_MDESCRIBE");

      JMenu map = myBar.getMenu(0);
      JMenuItem sort = new JMenuItem("Sort Maps In Tree");
      sort.addActionListener(MainMvConf.mainWindow);
      sort.setActionCommand("9972");
      map.insert(sort, 0);

      setMenuItemIcon(myBar.getMenu(0), 609, "BMP_MDEL");
      setMenuItemIcon(myBar.getMenu(0), 701, "BMP_MOPEN");
      setMenuItemIcon(myBar.getMenu(0), 706, "BMP_MSAVE");
      setMenuItemIcon(myBar.getMenu(0), 707, "BMP_MFIND");

      setMenuItemIcon(myBar.getMenu(1), 38, "BMP_MDESCRIBE");
      setMenuItemIcon(myBar.getMenu(1), 110, "BMP_MCUT");
      setMenuItemIcon(myBar.getMenu(1), 140, "BMP_MDEL");

      setMenuItemIcon(myBar.getMenu(5), 430, "BMP_MLOGIN");

      setMenuItemIcon(myBar.getMenu(5), 453, "BMP_CLOCKSMALL");

      setMenuItemIcon(myBar.getMenu(5), 441, "BMP_MUSERS");

      setMenuItemIcon(myBar.getMenu(5), 450, "BMP_MYBLINK_2");

      setMenuItemIcon(myBar.getMenu(9), 610, "BMP_MHELP");
    }

    JMenu menu = myBar.getMenu(0);

    // A licensed, unrestricted context main window gets file utilities, Close and, in debug mode,
    // Debug; "Add Another Device" is left out for the NT product type. Other non-root windows only
    // get Close.
    if ((MainMvConf.licensed) && (window.context != null) && (window.context.window == window) && (!MainMvConf.restrictedMode)) {
      menu.addSeparator();

      addMenuItem(menu, 9969, "T&FTP Client/Server", null);

      if ((!MainMvConf.getProductType().equalsIgnoreCase("NT")) && 
              (!MainMvConf.restrictedMode)) {
        addMenuItem(menu, 9968, "&Add Another Device", null);
      }

      menu.addSeparator();
      addMenuItem(menu, 9971, "Cl&ose", null);

      if (MainMvConf.debug) {
        menu.addSeparator();
        addMenuItem(menu, 9970, "&Debug", null);
      }
    } else if (window != MainMvConf.rootWindow) {
      menu.addSeparator();
      addMenuItem(menu, 9971, "Cl&ose", null);
    }
    // Every menu reports open and close events to the main window.
    for (i = 0; i < myBar.getMenuCount(); i++) {
      myBar.getMenu(i).addMenuListener(MainMvConf.mainWindow);
    }
    window.frame.setJMenuBar(myBar);
    // Non-root frames are made visible and laid out only after their menu bar is installed.
    if (MainMvConf.rootWindow.frame != window.frame) {
      DialogFrame.resetOnLoad();
    }

    if (MainMvConf.rootWindow.frame != window.frame) {
      window.frame.setVisible(true);
      window.frame.doLayout();
    }
  }

  /**
   * Adds one menu entry. flags 4 adds a separator and 32 opens a submenu; any other entry is an
   * item with the given id. Name must not be empty for separators or items, because its first
   * character is read.
   */
  private void addMenuEntry(Object menu, long flags, int id, String Name)
  {
    if ((window.linked != null) && (window.frame != null)) {
      DialogFrame frame = (DialogFrame)window.frame;
      if (frame != null) {
        String defines = "";
        // Remote entries are appended as "\ti<id>\tn<name>" only after buildMenus has started the
        // buffer; separators are sent as "separator", or "!separator" when the name starts with
        // '!'.
        if (frame.menuBuffer.length() > 0) {
          if ((flags & 4L) != 0L) { if (Name.charAt(0) == '!') {
            defines = "!separator";
          }
            else
              defines = "separator"; } else {
            defines = Name;
          }frame.menuBuffer.append("\t").append("i").append(id).append("\t").append("n").append(defines);
        }
      }

      return;
    }

    JMenu cm = (JMenu)menu;
    if ((flags & 4L) != 0L)
    {
      // window.page.menu is the open submenu. A '!' separator stays inside it, and any other
      // separator closes it.
      if ((window.page.menu != null) && (Name.charAt(0) == '!'))
      {
        window.page.menu.addSeparator();
        return;
      }
      window.page.menu = null;
      if (cm != null) {
        cm.addSeparator();
      }
      return;
    }
    if ((flags & 32L) != 0L) {
      window.page.menu = new JMenu(Name);
      stripMnemonic(window.page.menu);
      cm.add(window.page.menu);
      return;
    }
    // Names starting with '!' go into the open submenu with the '!' removed; any other entry
    // closes the submenu and goes into the top-level menu.
    if ((window.page.menu != null) && (Name.charAt(0) == '!'))
    {
      addMenuItem(window.page.menu, id, Name.substring(1), null);

      return;
    }
    window.page.menu = null;
    addMenuItem(cm, id, Name, null);
  }

  /**
   * Builds the window's menus from a menu definition, as a JMenuBar locally or as one showMenu
   * command text for remote windows. For the root window outside NONE mode no menus are built;
   * groups and entries flagged 32768 only start or refresh the alarm manager.
   */
  public final void buildMenus(MenuDefinition page)
  {
    Object menu = null;
    Object cm = null;
    window.page = page;

    boolean sysGenerated = false;
    if ((MainMvConf.runMode != PlatformMode.NONE) && 
            (window == MainMvConf.rootWindow)) {
      sysGenerated = true;
    }
    if (!sysGenerated) {
      // The remote buffer starts with "showMenu", which makes addMenuEntry begin recording, and
      // buildMenuBar sends it at the end.
      if ((window.linked != null) && (window.frame != null)) {
        DialogFrame frame = (DialogFrame)window.frame;
        frame.menuBuffer.setLength(0);
        frame.menuBuffer.append("showMenu");
        menu = frame.menuBuffer.toString();
      }
      else {
        menu = new JMenuBar();
      }if (menu == null) {
        return;
      }
    }
    if (window.page == null) {
      return;
    }
    int i = 0;
    while (i < window.page.items.size())
    {
      MenuGroup group = (MenuGroup)window.page.items.elementAt(i);
      long groupFlags = group.groupFlags;
      if (sysGenerated)
      {
        if ((groupFlags & 32768L) != 0L)
        {
          AlarmManager.startup();
        }
      } else {
        String groupName = group.name;

        if (window.linked != null)
        {
          DialogFrame frame = (DialogFrame)window.frame;
          if ((frame != null) && 
                  (frame.menuBuffer.length() > 0)) {
            // Each remote group appends "\tm<name>" before its entries.
            frame.menuBuffer.append("\t").append("m").append(groupName);
            cm = frame.menuBuffer.toString();
          } else {
            cm = null;
          }
        }
        else {
          JMenuBar menuBar = (JMenuBar)menu;
          JMenu newMenu = new JMenu(groupName);
          stripMnemonic(newMenu);
          cm = menuBar.add(newMenu);
        }
      }
      int prevtype = 0;
      int j = 0;
      while (j < group.entries.size())
      {
        MenuItem entry = (MenuItem)group.entries.elementAt(j);
        long flags = entry.flags;
        // Entries flagged 8 are skipped, as are entries whose type equals the previous kept entry
        // unless their flags are exactly 32. For types 5, 5, 6 the second entry is dropped.
        if (((flags & 8L) != 0L) || (
                (prevtype == entry.type) && (flags != 32L))) {
          j++;
        }
        else
        {
          prevtype = (int)entry.type;
          if (sysGenerated) {
            if ((flags & 32768L) != 0L) {
              AlarmManager.refresh();
            }
          } else {
            long t = 0L;
            if ((flags & 4L) != 0L)
              t = 4L;
            else if ((flags & 32L) != 0L)
              t = 32L;
            // The entry type becomes the item's id, and thus its action command.
            addMenuEntry(cm, t, prevtype, entry.key);
          }
          j++;
        }
      }

      // The first group of the context's main window gets a separator and a "Poll Now" item.
      if ((i == 0) && 
              (window != null) && (window.context != null) && (window.context.window == window)) {
        addMenuEntry(cm, 4L, -1, "sep");
        addMenuEntry(cm, 0L, 9963, "&Poll Now");
      }

      i++;
    }
    if (!sysGenerated)
      buildMenuBar(menu);
  }

  /**
   * Records which image an LED of a button-image control shows and redraws it. It returns true
   * when nothing needs drawing or the drawing was done, and false when the LED table, the LED
   * entry or the image is missing.
   */
  public final boolean setLedImage(int id, int led, String imageId)
  {
    if ((window.frame != null) && (window.frame != MainMvConf.rootWindow.frame))
    {
      ButtonImage button = ((DialogFrame)window.frame).findControl(id);
      if (button == null)
        return true;
      if (button.helpItems == null) {
        button.helpItems = new Vector(12, 2);
      }
      HelpItem help = button.findHelpItem(led);
      if (help == null) {
        help = new HelpItem(led, imageId);
        button.helpItems.add(help);
      } else {
        // A repeated request for the same image returns at once without a redraw or a command.
        if (imageId.equals(help.text)) {
          return true;
        }
        help.text = imageId;
      }
      if (button.items == null) {
        return false;
      }

      LedDefinition entry = button.items.getEntry(led);
      if (entry == null)
        return false;
      if (window.linked != null)
      {
        String command = new StringBuilder().append("setLedImage\t").append(id).append("\t").append(led).append("\t").append(imageId).append("\t").append("\r\n").toString();

        RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
      }
      else if (help.text.charAt(0) == '$') {
        button.component.repaint();
      } else {
        Image image = button.source.getImage2(help.text, button);
        // When the button's own source has no image, the context model's module and then each
        // extra module are tried in order.
        if ((image == null) && (window.context != null) && (window.context.model != null) && (window.context.model.extraModules != null))
        {
          image = window.context.model.module.getImage2(help.text, button);
          int j = 0;
          while ((j < window.context.model.extraModules.size()) && (image == null)) {
            ResourceModule lib = (ResourceModule)window.context.model.extraModules.elementAt(j);
            image = lib.getImage2(help.text, button);
            j++;
          }
        }
        if (image == null) {
          return false;
        }
        char[] a = new char[2];

        // The LED's size comes from its stored colors, else from its values, else from the image.
        // The (short) cast reads a char as signed, so 0xFFFF counts as -1 and is replaced by the
        // image size.
        char[] dim = entry.colors;
        if (dim == null)
        {
          if (entry.values != null) {
            if ((short)entry.values[0] <= 0)
            {
              entry.values[0] = (char)image.getWidth(button);
              entry.values[1] = (char)image.getHeight(button);
            }
            a[0] = entry.values[0];
            a[1] = entry.values[1];
            dim = a;
          }
          else {
            a[0] = (char)image.getWidth(button);
            a[1] = (char)image.getHeight(button);
            dim = a;
          }
        }
        else if ((short)dim[0] <= 0) {
          dim[0] = (char)image.getWidth(button);
          dim[1] = (char)image.getHeight(button);
        }
        // Only the LED's own rectangle is repainted.
        button.component.repaint(entry.posX, entry.posY, dim[0], dim[1]);
      }

      return true;
    }return true;
  }

  /**
   * Tells the remote side to freeze or allow resizing, for example "freezeResizing\t1\t\r\n" when
   * frozen; nothing is sent while the client is closing.
   */
  public final void freezeResizing(boolean frozen)
  {
    if ((window.linked != null) && (
            (window.linked != null) && (window.linked.closing))) {
      return;
    }

    int k = frozen ? 1 : 0;
    String kv = new StringBuilder().append("freezeResizing\t").append(k).append("\t").append("\r\n").toString();

    RequestDispatcher.sendCommand(window, kv, window.linked, window.linkedId, null, false);
  }

  /**
   * Sends an error command with the sanitized text. The client's port is used unless the client is
   * disabled, in which case linkedId is used.
   */
  private void sendError(String SOutPut)
  {
    int port = window.linked.port;
    if (!window.linked.enabled) {
      port = window.linkedId;
    }
    StringBuffer surl = new StringBuffer(SOutPut.length());
    WebClient.sanitize(SOutPut, surl);

    String command = new StringBuilder().append("error\t").append(surl.toString()).append("\t").append("\r\n").toString();

    RequestDispatcher.sendCommand(window, command, window.linked, port, null, false);
  }

  /**
   * Sends a yesNo command, waits for the reply and treats only "OK", cut at the first tab or line
   * break, as yes.
   */
  private boolean yesNo(String error) {
    String st = "";

    StringBuffer surl = new StringBuffer(error.length());
    WebClient.sanitize(error, surl);

    String command = new StringBuilder().append("yesNo\t").append(surl.toString()).append("\t").append("\r\n").toString();

    String[] argbuf = new String[1];
    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
    st = argbuf[0];

    int pos = AddressUtils.indexOfAnyChar(st, "\t\r\n");
    if (pos != -1)
      st = st.substring(0, pos);
    if (st.equals("OK"))
      return true;
    return false;
  }

  final void sendCaption(String nameOfForm)
  {
    String modifier = "";
    if (window.dialogKey != null)
      modifier = window.dialogKey;
    else if (window.dialogModel != null) {
      modifier = "@BMP_COMPNODE";
    }
    RequestDispatcher.sendCommand(
            window,
            new StringBuilder().append("setCaption\t").append(nameOfForm).append("\t").append(modifier).append("\t").append("\r\n").toString(),
            window.linked, window.linkedId, null, false);
  }

  /**
   * Sends one LED entry of a button-image control to the remote side, identified by its position
   * in the control's LED table. Nothing is sent while the client is closing, or when the control,
   * its table or the entry is missing.
   */
  public final void showTheLed(int id, LedDefinition background)
  {
    int idx = -1;
    if ((window.linked != null) && (
            (window.linked != null) && (window.linked.closing)))
    {
      return;
    }
    DialogFrame frame = (DialogFrame)window.frame;

    ButtonImage button = frame.findControl(id);
    if (button == null) {
      return;
    }
    if (button.items == null)
      return;
    idx = button.items.indexOfEntry(background);
    if (idx == -1) {
      return;
    }
    // The frame's shared builder is reset and reused, so each call overwrites the previous command
    // text.
    StringBuilder sb = frame.sbAux;
    sb.setLength(0);

    sb.append("showTheLed\t").append(id).append("\t");
    sb.append(idx).append("\t");
    button.appendItem(background, idx);
    sb.append("\r\n");

    RequestDispatcher.sendCommand(window, frame.sbAux.toString(), window.linked, window.linkedId, null, false);
  }

  /**
   * Fills buf with a row or item text for a remote control. A hidden cached combo with a valid
   * selection answers locally, line -1 meaning the selected item; otherwise a getString query is
   * sent.
   */
  private void getStringForCombo(int id, int line, StringBuffer buf)
  {
    String s = "";
    DialogFrame frame = (DialogFrame)window.frame;
    Control control;
    if ((frame != null) && ((control = frame.findRecord(id)) != null) && (control.kind == ControlKind.COMBO) &&
            (!control.visible) && (control.items != null) && (control.selectedIndex >= 0) && (control.selectedIndex < control.items.size()))
    {
      if (line == -1)
        line = control.selectedIndex;
      s = (String)control.items.elementAt(line);
      buf.setLength(0);
      buf.append(s);

      return;
    }
    String st = "";
    buf.setLength(0);

    if ((window.linked != null) && 
            (window.linked.closing)) {
      return;
    }
    String command = new StringBuilder().append("getString\t").append(id).append("\t").append(line).append("\t").append("\r\n").toString();

    String[] argbuf = new String[1];
    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
    st = argbuf[0];

    // The reply is cut at its first separator. Editor-backed controls compact it, and the
    // sentinels "EmPt" and "Er:getString" become an empty buffer.
    int definePosition = AddressUtils.indexOfAnyChar(st, "\t\r\n");
    if (definePosition != -1)
      st = st.substring(0, definePosition);
    if ((frame != null) && ((window.linked == null) || (!window.linked.closing))) {
      AlarmList edCtl = frame.findEditor(id);
      if (edCtl != null)
        s = AlarmList.compact(st);
      else {
        s = st;
      }
      buf.append(s);

      if ((s.equals("EmPt")) || (s.equals("Er:getString")))
        buf.setLength(0);
    }
  }

  /**
   * Asks the remote side to delete a row and returns true for a nonzero reply.
   */
  public final boolean deleteLineRemote(int id, int line)
  {
    String command = new StringBuilder().append("deleteLine\t").append(id).append("\t").append(line).append("\t").append("\r\n").toString();

    String[] argbuf = new String[1];
    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
    String st = argbuf[0];
    int rc = (int)AddressUtils.parseNumberDefault(st);
    if (rc != 0) {
      return true;
    }
    return false;
  }

  /**
   * Updates the cached combo items and appends an initCombo command to the frame's pending buffer.
   * Commands accumulate there until flushCommands, unless force sends them now.
   */
  private void initComboInternal(int id, String[] items, int count, boolean force)
  {
    DialogFrame frame = (DialogFrame)window.frame;
    if (frame == null) {
      return;
    }
    Control control = frame.findRecord(id);

    if ((control != null) && (control.kind == ControlKind.COMBO) &&
            (control.items != null)) {
      // A fill of more than one item replaces a non-empty cache, while a single item is appended.
      // Cache [a, b] plus one item c gives [a, b, c], and a two-item fill gives just those two.
      if ((count > 1) && (control.items.size() != 0))
        control.items = new Vector(50, 10);
      for (int i = 0; i < count; i++)
      {
        control.items.add(items[i]);
      }
    }
    StringBuilder data = frame.sbData;
    data.append("initCombo\t").append(id).append("\t").append(count).append("\t");
    for (int i = 0; i < count; i++)
    {
      data.append(items[i]).append("\t");
    }

    if (force)
      flushCommands();
  }

  /**
   * Sends every pending command in the frame's buffer as one transmission ending in a single CRLF,
   * then empties the buffer. An empty buffer sends nothing.
   */
  public final void flushCommands()
  {
    DialogFrame frame = (DialogFrame)window.frame;
    if (frame.sbData.length() > 0) {
      frame.sbData.append("\r\n");

      RequestDispatcher.sendCommand(window, frame.sbData.toString(), window.linked, window.linkedId, null, false);

      frame.sbData.setLength(0);
    }
  }

  /**
   * Sends clearListBox for the control, with no local check or cache update.
   */
  public final void clearListBox(int id)
  {
    String command = new StringBuilder().append("clearListBox\t").append(id).append("\t").append("\r\n").toString();

    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
  }

  /**
   * Sends a control's new text to the remote side unless the client is closing. The text is cached
   * in the control record so a repeat can be skipped.
   */
  public final void setTextInternal(int id, String text)
  {
    String value = "";
    if ((window.linked != null) && (
            (window.linked != null) && (window.linked.closing)))
    {
      return;
    }
    DialogFrame frame = (DialogFrame)window.frame;

    Control control = frame.findRecord(id);

    if (control != null) {
      // An unchanged label is only resent for edit fields, combos and tooltips.
      if ((control.text != null) && (control.text.equals(text)) &&
              (control.kind != ControlKind.EDIT) && (control.kind != ControlKind.EDITP) && (control.kind != ControlKind.COMBO) &&
              ((text.length() < 8) || (!text.startsWith("TOOLTIP:"))))
      {
        return;
      }
      control.text = text;
    }
    // Line feeds travel as backticks and getTextInternal turns them back, so "a\nb" is sent as
    // "a`b"; carriage returns and tabs become spaces.
    value = text.replace('\n', '`');
    value = value.replace('\r', ' ');
    value = value.replace('\t', ' ');

    String command = new StringBuilder().append("setText\t").append(id).append("\t").append(value).append("\t").append("\r\n").toString();

    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
  }

  /**
   * Reads a control's text for a remote window. Non-edit controls without a field and cached
   * combos answer locally; others send getText and return false when the dispatcher reports a
   * nonzero result or the client is closing.
   */
  public final boolean getTextInternal(int id, StringBuffer buf)
  {
    String st = "";
    if ((window.linked != null) && (
      (window.linked != null) && (window.linked.closing)))
    {
      return false;
    }
    buf.setLength(0);
    DialogFrame frame = (DialogFrame)window.frame;

    Control ctl = frame.findRecord(id);
    if ((ctl != null) && (ctl.kind != ControlKind.EDIT) && (ctl.kind != ControlKind.EDITP) && (ctl.kind != ControlKind.EDITM) &&
            (ctl.kind != ControlKind.COMBO) && (frame.findField(id) == null))
    {
      buf.append(ctl.text);
      return true;
    }
    if ((ctl != null) && (ctl.kind == ControlKind.COMBO) && (ctl.items != null) && (ctl.selectedIndex >= 0) &&
            (ctl.selectedIndex < ctl.items.size()))
    {
      st = (String)ctl.items.elementAt(ctl.selectedIndex);
      buf.append(st);
      return true;
    }
    String command = new StringBuilder().append("getText\t").append(id).append("\t").append("\r\n").toString();

    String[] argbuf = new String[1];
    int rc = RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
    if (rc != 0) {
      return false;
    }
    st = argbuf[0];

    // The reply is cut at its first separator, backticks become line feeds, and the "EmPt" or
    // "Er:getText" sentinel yields an empty buffer.
    int definePosition = AddressUtils.indexOfAnyChar(st, "\t\r\n");
    if (definePosition != -1)
      st = st.substring(0, definePosition);
    String newStr = st.replace('`', '\n');
    buf.append(newStr);

    if ((newStr.equals("EmPt")) || (newStr.equals("Er:getText")))
      buf.setLength(0);
    return true;
  }

  /**
   * Sends one show code for several controls, but only when some id has no cached record or a
   * record's state differs. Changed records are updated first, and the command reads
   * "showMult\tcode\tcount\tid...\t\r\n".
   */
  private void showMultipleState(int howmuch, int[] ids, int showOption)
  {
    boolean sendIt = false;
    DialogFrame owner = (DialogFrame)window.frame;
    for (int j = 0; j < howmuch; j++)
    {
      Control entry = owner.findRecord(ids[j]);
      if (entry == null) {
        sendIt = true;
      } else if (entry.state != showOption)
      {
        sendIt = true;
        entry.state = (byte)showOption;
      }
    }
    if (!sendIt) {
      return;
    }

    String st = new StringBuilder().append("showMult\t").append(showOption).append("\t").append(howmuch).append("\t").toString();

    for (int i = 0; i < howmuch; i++) {
      st = st + ids[i] + "\t";
    }
    st = st + "\r\n";

    RequestDispatcher.sendCommand(window, st, window.linked, window.linkedId, null, false);
  }

  /**
   * Returns a combo's cached item count, or asks the remote side with getNLines and parses the
   * reply.
   */
  private int getNLines(int id) {
    String st = "";
    DialogFrame frame = (DialogFrame)window.frame;
    Control control = frame.findRecord(id);
    if ((control != null) && (control.kind == ControlKind.COMBO) && (control.items != null)) {
      return control.items.size();
    }
    String command = new StringBuilder().append("getNLines\t").append(id).append("\t").append("\r\n").toString();

    String[] argbuf = new String[1];
    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
    st = argbuf[0];
    return (int)AddressUtils.parseNumberDefault(st);
  }

  /**
   * Sets a remote control's selected index, storing it in the cached combo record when it is
   * within the item count. The setIndex command is sent in every case.
   */
  public final void setComboIndexRemote(int id, int index) {
    DialogFrame frame = (DialogFrame)window.frame;

    if (frame != null) {
      Control control = frame.findRecord(id);
      if ((control != null) && (control.kind == ControlKind.COMBO))
        if (index < control.items.size())
          control.selectedIndex = index;
    }
    String command = new StringBuilder().append("setIndex\t").append(id).append("\t").append(index).append("\t").append("\r\n").toString();

    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
  }

  /**
   * Returns a cached combo selection when it is valid, else queries getIndex; the "Er:getIndex"
   * reply maps to -1.
   */
  private int getIndexRemote(int id)
  {
    String rc = "";

    DialogFrame frame = (DialogFrame)window.frame;
    if (frame != null) {
      Control control = frame.findRecord(id);
      if ((control != null) && (control.kind == ControlKind.COMBO) && (control.items != null) &&
              (control.selectedIndex >= 0) && (control.selectedIndex < control.items.size())) {
        return control.selectedIndex;
      }
    }

    String command = new StringBuilder().append("getIndex\t").append(id).append("\t").append("\r\n").toString();

    String[] argbuf = new String[1];
    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
    rc = argbuf[0];
    if (rc.equals("Er:getIndex")) {
      return -1;
    }
    return (int)AddressUtils.parseNumberDefault(rc);
  }

  /**
   * Sends a row selection as selectLineMLB with state 1 or 0; index -1 stands for all rows.
   */
  public final void selectLineMLB(int id, boolean multiple, int index)
  {
    int status = 1;
    if (!multiple)
      status = 0;
    String st = new StringBuilder().append("selectLineMLB\t").append(id).append("\t").append(status).append("\t").append(index).append("\t").append("\r\n").toString();

    RequestDispatcher.sendCommand(window, st, window.linked, window.linkedId, null, false);
  }

  /**
   * Asks for a control's bounds and parses four space-separated integers into x, y, width and
   * height. The error reply or a scan failure returns false.
   */
  private boolean getSlotPosRemote(int id, int[] x, int[] y, int[] width, int[] height, boolean pixelMode) {
    int pm = 0;
    if (pixelMode)
      pm = 1;
    String command = new StringBuilder().append("getSlotPos\t").append(id).append("\t").append(pm).append("\t").append("\r\n").toString();

    String[] argbuf = new String[1];
    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, argbuf, true);
    String st = argbuf[0];
    if (st.equals("Er:getSlotPos")) return false;
    Vector res = new Vector();
    try
    {
      Formatter.scan(st, "%d %d %d %d", res);
    }
    catch (IOException f)
    {
      return false;
    }
    x[0] = ((Integer)res.elementAt(0)).intValue();
    y[0] = ((Integer)res.elementAt(1)).intValue();
    width[0] = ((Integer)res.elementAt(2)).intValue();
    height[0] = ((Integer)res.elementAt(3)).intValue();
    return true;
  }

  /**
   * Asks the remote side to open a file through the same showHelp command, with backslashes turned
   * into forward slashes.
   */
  public final void openFile(String fileName) {
    String fn = fileName.replace('\\', '/');
    String command = new StringBuilder().append("showHelp\t").append(fn).append("\t").append("\r\n").toString();

    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
  }

  /**
   * Sends colors for several controls. color[0] to color[2] are indexes into the spare window's
   * palette and are expanded to red, green and blue, while color[3] and color[4] are sent as they
   * are. Twelve numbers in all precede the ids.
   */
  public final void setColorMultiple(int count, int[] ids, int[] color)
  {
    String st = "";
    Vector v = new Vector(20);
    v.add(Integer.valueOf(count));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[0]).red()));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[0]).green()));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[0]).blue()));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[1]).red()));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[1]).green()));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[1]).blue()));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[2]).red()));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[2]).green()));
    v.add(Integer.valueOf(MainMvConf.spareWindow.colorAt(color[2]).blue()));
    v.add(Integer.valueOf(color[3]));
    v.add(Integer.valueOf(color[4]));
    try
    {
      st = Formatter.format("colorMult\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t", v); } catch (IOException f) {
    }
    for (int i = 0; i < count; i++) st += new StringBuilder().append(ids[i]).append("\t").toString();
    st = st + "\r\n";
    RequestDispatcher.sendCommand(window, st, window.linked, window.linkedId, null, false);
  }

  /**
   * Asks the remote side to redraw a control.
   */
  public final void invalidate(int id)
  {
    String command = new StringBuilder().append("invalidate\t").append(id).append("\t").append("\r\n").toString();

    RequestDispatcher.sendCommand(window, command, window.linked, window.linkedId, null, false);
  }

  /**
   * Forwards a chart or graph function call to the remote side as "callFunction\tname\t" followed
   * by arguments that depend on the function name. Names outside the chart families send just the
   * name.
   */
  public final void callFunction(ExternalFunction func, Object[] buffers)
  {
    StringBuilder message = null;
    if ((window.linked != null) && (
            (window.linked != null) && (window.linked.closing)))
    {
      return;
    }
    message = new StringBuilder();
    message.append("callFunction\t").append(func.name).append("\t");

    int num = 0;
    if ((func.name.equals("spdmUpdate")) || (func.name.equals("lineUpdate")) || (func.name.equals("barsUpdate")) || (func.name.equals("spdmOpen")) || (func.name.equals("lineOpen")) || (func.name.equals("barsOpen")) || (func.name.equals("lineAdd")) || (func.name.equals("barsAdd")) || (func.name.equals("spdmClose")) || (func.name.equals("lineClose")) || (func.name.equals("barsClose")) || (func.name.equals("lineDelete")) || (func.name.equals("barsDelete")) || (func.name.equals("grpOperation")))
    {
      if ((func.name.equals("spdmUpdate")) || (func.name.equals("lineUpdate")) || (func.name.equals("barsUpdate")) || (func.name.equals("grpOperation")))
      {
        long[] a = (long[])buffers[0];

        // Counts from 100 and 1000 up mark the value encoding of the following data.
        if (a[0] >= 100L) {
          // The marker is removed from the caller's array in place; 1005 becomes 5 with doubles
          // (num 2), 105 becomes 5 with longs (num 1), and 5 stays 5 (num 0).
          if (a[0] >= 1000L) {
            a[0] -= 1000L;
            num = 2;
          } else {
            a[0] -= 100L;
            num = 1;
          }
        }
        message.append(a[0]).append("\t");
        a = (long[])buffers[1];
        message.append(a[0]).append("\t");
      } else {
        long[] a = (long[])buffers[0];
        message.append(a[0]).append("\t");
      }
    }

    if ((func.name.equals("lineAdd")) || (func.name.equals("barsAdd")))
    {
      Object[] allDef = (Object[])buffers[1];

      String defName = ((StringBuffer)allDef[0]).toString();
      long otherNum = ((long[])allDef[13])[0];
      long checksum = ((long[])allDef[11])[0];
      // Add calls send the definition name, then the values stored in definition slots 13 and 11.
      message.append(defName).append("\t").append(otherNum).append("\t").append(checksum).append("\t");
    }
    else if ((func.name.equals("spdmOpen")) || (func.name.equals("lineOpen")) || (func.name.equals("barsOpen")))
    {
      Object[] allDef = (Object[])buffers[1];

      long otherNum = 0L;
      String id = ((StringBuffer)allDef[0]).toString();
      String groupName = ((StringBuffer)allDef[1]).toString();
      String compName = ((StringBuffer)allDef[2]).toString();

      String line1 = "some1";
      if ((func.name.equals("lineOpen")) || (func.name.equals("barsOpen"))) {
        line1 = ((StringBuffer)allDef[6]).toString();
        otherNum = ((long[])allDef[13])[0];
      }
      // Slot 9 picks the value type the same way as the update count: below 100 plain longs, from
      // 100 up longs with 100 removed, from 1000 up doubles with 1000 removed. The reduced period
      // is what gets sent.
      long timePeriod = ((long[])allDef[9])[0];
      String values;
      if (timePeriod < 100L)
      {
        long min = ((long[])allDef[3])[0];
        long max = ((long[])allDef[4])[0];
        long avg = ((long[])allDef[5])[0];

        long readMin = 0L;
        long readMax = 0L;
        if ((func.name.equals("lineOpen")) || (func.name.equals("barsOpen"))) {
          readMin = ((long[])allDef[7])[0];
          readMax = ((long[])allDef[8])[0];
        }
        values = new StringBuilder().append(min).append("\t").append(max).append("\t").append(avg).append("\t").append(line1).append("\t").append(readMin).append("\t").append(readMax).toString();
      }
      else if (timePeriod < 1000L)
      {
        timePeriod -= 100L;
        String min = "" + ((long[])allDef[3])[0];
        String max = "" + ((long[])allDef[4])[0];
        String avg = "" + ((long[])allDef[5])[0];
        String readMin = "0";
        String readMax = "0";
        if ((func.name.equals("lineOpen")) || (func.name.equals("barsOpen"))) {
          readMin = "" + ((long[])allDef[7])[0];
          readMax = "" + ((long[])allDef[8])[0];
        }
        values = new StringBuilder().append(min).append("\t").append(max).append("\t").append(avg).append("\t").append(line1).append("\t").append(readMin).append("\t").append(readMax).toString();
      }
      else
      {
        timePeriod -= 1000L;
        double min = ((double[])allDef[3])[0];
        double max = ((double[])allDef[4])[0];
        double avg = ((double[])allDef[5])[0];
        double readMin = 0.0D;
        double readMax = 0.0D;
        if ((func.name.equals("lineOpen")) || (func.name.equals("barsOpen"))) {
          readMin = ((double[])allDef[7])[0];
          readMax = ((double[])allDef[8])[0];
        }
        values = new StringBuilder().append(min).append("\t").append(max).append("\t").append(avg).append("\t").append(line1).append("\t").append(readMin).append("\t").append(readMax).toString();
      }

      long goodWarning = ((long[])allDef[10])[0];
      long warningBad = ((long[])allDef[11])[0];
      long timeAdded = ((long[])allDef[12])[0];

      message.append(id).append("\t").append(groupName).append("\t").append(compName).append("\t").append(values).append("\t").append(timePeriod).append("\t").append(goodWarning).append("\t").append(warningBad).append("\t").append(timeAdded).append("\t").append(otherNum).append("\t");
    }
    else if ((func.name.equals("spdmUpdate")) || (func.name.equals("lineUpdate")) || (func.name.equals("barsUpdate")))
    {
      // Update calls send two data arrays, buffers[2] and buffers[3], each holding as many values
      // as the count in buffers[0].
      for (int k = 0; k < 2; k++) {
        Object[] allDef = (Object[])buffers[k + 2];
        long[] longSize = (long[])buffers[0];
        for (int i = 0; i < longSize[0]; i++) {
          if (num == 0)
          {
            long min = ((long[])allDef[i])[0];
            message.append(min).append("\t");
          } else if (num == 1)
          {
            long min = ((long[])allDef[i])[0];
            message.append(min).append("\t");
          }
          else {
            double min = ((double[])allDef[i])[0];
            message.append(min).append("\t");
          }
        }
      }
    }

    message.append("\r\n");

    RequestDispatcher.sendCommand(window, message.toString(), window.linked, window.linkedId, null, false);
  }
}
