/*
 * Top-level window that holds dialogs as tabs of a TabbedPanel. The constructor registers the
 * frame as a handle in a slot of its CtrlWindow's variables and makes itself that window's
 * dialogView. addSheet, removeSheet, selectSheet and setSheetTitle manage the tabs, or forward
 * captions when the window is linked. Closing the window runs closeAllSheets through
 * FrameCloseAdapter, which closes each tab's dialog and then calls releaseSlot to clear the slot
 * and return the handle.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Image;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public final class SheetFrame extends JFrame{
	/**
	 * Counter shared by all frames that gives each frame a distinct id, starting at 1.
	 */
	private static int 	nextId    = 1;
	public TabbedPanel 	tabs;
    public CtrlWindow 	document;
    public Command 		view;
    /**
     * Slot in document.variables that holds this frame's handle.
     */
    private int  		index;
    public int  		id;
    private int 		windowHandle;
    public boolean 		active    = true;

    /**
     * The slot and dialogView are cleared only for a document other than the auxiliary window that
     * the manager or holder still tracks, but the handle is released in every case. When a view is
     * set, the document's view moves to that view's line; otherwise its window is closed.
     */
    public final synchronized void releaseSlot(){
       if (document != null && index != -1 && document != null
                     && document != MainMvConf.auxWindow
                     && (MainMvConf.manager.isManaged(document) || MainMvConf.holder.isHeld(document))){
         document.variables[index] = 0L;
         document.dialogView = null;
         if (view != null){
            document.view.gotoLine(view.lineNo);
         } else{
            document.view.closeWindowInternal(false);
         }
       }
        MainMvConf.releaseHandle(windowHandle);
    }

	public SheetFrame(CtrlWindow document, int index){
       id 		 	  = nextId++;
       this.index 	  = index;
       this.document  = document;
       if (this.document.variables != null){
          // If variables is null, no slot is written and windowHandle stays 0.
          this.document.variables[this.index] = MainMvConf.addHandle(this);
          windowHandle = (int)this.document.variables[this.index];
       }
       this.document.dialogView = this;
       this.view = null;
       tabs    = new TabbedPanel(); 
       // The root window's frame does not show the tab panel.
       if (this.document != MainMvConf.rootWindow){
          getContentPane().add(tabs, "Center");
       }
       addWindowListener(new FrameCloseAdapter(this));
        
    }

    /**
     * Always removes index 0, so each pass shrinks the tab count and the loop ends when no tabs
     * are left; each tab's dialog model is cleared and its window closed before the tab is
     * removed.
     */
    public final void closeAllSheets(){
       while (0 < getTabCount()){
          SheetTab sheetTab = (SheetTab)tabs.tabbedPane.getComponentAt(0);
          DialogFrame dialogframe = sheetTab.listener;
          dialogframe.ctrl.dialogModel = null;
          dialogframe.ctrl.view.closeWindowInternal(false);
          tabs.tabbedPane.remove(0);
       }
       releaseSlot();
    }

    public final int getTabCount(){
       return tabs.tabbedPane.getTabCount();
    }

    /**
     * Returns null for any index outside 0 to tab count minus one.
     */
    public final SheetTab getSheet(int sheetIndex){
       if (sheetIndex < getTabCount() && sheetIndex >= 0){
          return (SheetTab)tabs.tabbedPane.getComponentAt(sheetIndex);
       } else{
          return null;
      }
    }

    /**
     * A dialog with a sheet tab, other than the document's own dialog, gets its tab title and icon
     * set; if its control is linked, only a caption is sent instead. Anything else titles the
     * frame itself, or, when the document is linked and has a tab, sends "SHEET:" plus the text
     * through the first tab's dialog, so "Orders" becomes "SHEET:Orders".
     */
    public final void setSheetTitle(DialogFrame dialogFrame, String text){
       Image image;
       if (dialogFrame != null && dialogFrame.sheetTab != null
               && dialogFrame.ctrl != document){
          if (dialogFrame.ctrl.linked != null){
             dialogFrame.ctrl.view.sendCaption(text);
             return;
          }
          for (int i = 0; i < getTabCount(); i++){
             if (dialogFrame.sheetTab == tabs.tabbedPane.getComponentAt(i)){
                tabs.tabbedPane.setTitleAt(i, text);
                // With a dialog key, the icon is reloaded whenever its image loads; without one, a
                // default icon is loaded only when the tab has none.
                if (dialogFrame.ctrl.dialogKey != null){
                   if ((image = DialogFrame.loadImage(dialogFrame.ctrl, dialogFrame.ctrl.dialogKey, this)) != null)
                      dialogFrame.sheetTab.icon = new ImageIcon(image);
                } else if (dialogFrame.sheetTab.icon == null){
                   dialogFrame.sheetTab.icon = new ImageIcon(DialogFrame.loadImage(dialogFrame.ctrl, "@BMP_COMPNODE", this));
                }
                if (dialogFrame.sheetTab.icon != null)
                   tabs.tabbedPane.setIconAt(i, dialogFrame.sheetTab.icon);
                break;
             }
          }
       } else{
          if (document.linked != null){
             if (this.getTabCount() != 0){
            	String caption = "";
                SheetTab sheetTab = (SheetTab)tabs.tabbedPane.getComponentAt(0);
                if (sheetTab != null && sheetTab.listener != null){
                   caption 		  = "SHEET:" + text;
                   sheetTab.listener.ctrl.view.sendCaption(caption);
                }
             }
          } else{
             setTitle(text);
         }
      }
    }

   public final void addSheet(DialogFrame dialogFrame){
       // Tooltip is "Tip for" joined to the name with no space. A new tab shows the dialog's caption until
       // its describer sets a title; a sheet added again keeps the title it has.
       int at = tabs.tabbedPane.indexOfComponent(dialogFrame.sheetTab);
       // JTabbedPane removes a component it already holds before inserting it again, so re-adding
       // a sheet moves it to the last tab.
       tabs.tabbedPane.addTab(at == -1 ? dialogFrame.dialog.title : tabs.tabbedPane.getTitleAt(at), dialogFrame.sheetTab.icon, dialogFrame.sheetTab, new StringBuilder("Tip for").append(dialogFrame.dialog.name).toString());
    }

    /**
     * Removes only the first tab holding the dialog's sheet; with no match the pane is unchanged,
     * and a failing remove is ignored.
     */
    public final void removeSheet(DialogFrame dialogFrame){
       for (int i = 0; i < tabs.tabbedPane.getTabCount(); i++){
         if (dialogFrame.sheetTab != tabs.tabbedPane.getComponentAt(i))
            continue;
         try{
            tabs.tabbedPane.remove(i);
         }catch (Exception exception) { }
         break;
       }
    }

    public final void selectSheet(SheetTab sheetTab){
       // JTabbedPane rejects a component that is not one of its tabs with
       // IllegalArgumentException.
       tabs.tabbedPane.setSelectedComponent(sheetTab);
    }

    public final void requestClose(){
        // Builds a window event with id 201 and passes it to processWindowEvent, which notifies
        // the registered window listeners such as FrameCloseAdapter.
        processWindowEvent(new WindowEvent(this, 201));
    }
}
