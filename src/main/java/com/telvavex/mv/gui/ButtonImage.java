/*
 * Renders a dialog button's bitmap with LED, label and shape overlays, or sends the bitmap and its
 * item definitions to a linked web client as tab-separated commands instead of drawing. setContent
 * resolves the image through loadImage, which searches the device's module hierarchy, then either
 * drops the off-screen buffer and repaints or sends a loadBitmap command. paint creates the buffer
 * lazily, draws the image into it, overlays each item of items using the matching per-item code in
 * charCodes, and copies the result to the screen with an optional bevel. The class is also the
 * ImageObserver for its own images, so asynchronous loading triggers repaints.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.DeviceList2;
import com.telvavex.mv.kernel.KernelTable;
import com.telvavex.mv.kernel.LedDefinition;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.session.RequestDispatcher;
import com.telvavex.mv.session.WebClient;
import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.StyledLabel;
import com.telvavex.util.AddressUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class ButtonImage implements ImageObserver {

  private static Logger logger = Logger.getLogger(ButtonImage.class);
  /**
   * Bitmap last loaded by setContent; while it is null paint draws nothing.
   */
  public Image image;
  /**
   * Overlay definitions drawn on top of the bitmap; item index i is read together with
   * charCodes[i].
   */
  public KernelTable items;
  public char[] charCodes;
  private String text;
  public final CtrlWindow context;
  /**
   * Stays null when the window is linked, because the constructor returns before binding it.
   */
  public JComponent component;
  private int buttonId;
  /**
   * Module the current bitmap came from; setContent replaces it with the module that loadImage
   * reports.
   */
  public ResourceModule source;
  boolean bevelled;
  private DialogFrame parent;
  public Vector helpItems;
  private String bitmapName;
  /**
   * Off-screen copy of the image plus overlays; setting it to null makes the next paint recreate
   * it at the image's size.
   */
  public Image buffer;
  public final Vector pending = new Vector(10,2);
  Vector extraItems;
  boolean dirty = false;
  /**
   * Below 0 the buffer is drawn flat at the origin; 0 or above draws it inset inside a bevel, and
   * 1 draws it pressed one more pixel down and right.
   */
  public int state = -1;

  /**
   * Finds the control with this id in the parent dialog and registers itself as that component's
   * item or renderer; when the control is missing or the window is linked it returns early and
   * component stays null.
   */
  public ButtonImage(DialogFrame dialogFrame, int buttonId, CtrlWindow context) {
    parent = dialogFrame;
    this.buttonId = buttonId;
    this.context = context;
    source = parent.dialog.module;

    int componentIndex;
    if ((componentIndex = parent.dialog.findControl(buttonId)) == -1) {
      logger.error("setBitmap:No button id=" + buttonId + " in " + context.dialogName);
      return;
    }

    // Linked windows are drawn by the remote client, so no local component is bound.
    if (context.linked != null)
     {
      return;
    }
    // The index from findControl is used directly as the viewPanel child index.
    component = (JComponent) parent.viewPanel.getComponent(componentIndex);
    if (component instanceof FrameListener) {
      ((FrameListener) component).item = this;
    }

    if (component instanceof StyledLabel) {
      ((StyledLabel) component).renderer = this;
    }
  }

  /**
   * Replaces the bitmap and the overlay data; text is what label items of type 3 and 101 draw.
   */
  final void setContent(String bitmap, KernelTable items, char[] charCodes, String text) {
    ResourceModule sourcePtr = null;

    // Skips the reload only when the name is unchanged and there are no items to redraw; any
    // non-empty item table forces a reload.
    if (bitmapName != null && (items == null || items.size() == 0) && bitmapName.equals(bitmap)) {
      return;           // no need to reload
    }

    bitmapName = bitmap;

      // Help items are tied to one item table, so they are dropped when the table object changes
      // or is cleared.
      if (this.items != items || items ==null)
          if (helpItems != null)helpItems=null;

      this.items = items;
      this.charCodes =charCodes;
      this.text =text;

    final DeviceDesc deviceDesc = context != null && context.context != null
            ? context.context.model : MainMvConf.context.settings;

    // choose a source module
    if (source != null)
      sourcePtr = source;
    else if (context != null && context.frame != null && ((DialogFrame) context.frame).dialog.module != null)
      sourcePtr = ((DialogFrame) context.frame).dialog.module;

    // One-element array lets loadImage hand back the module where the image was actually found.
    final ResourceModule[] sp = new ResourceModule[1];
    sp[0] = sourcePtr;

    final WebClient client = context.linked;
    image = loadImage(bitmap, deviceDesc, sp, this);
    final ResourceModule ss = sp[0];

    if (image != null) {
      // always reset the context colors if a bitmap is loaded
      final DeviceDesc dsp;

      if (context != null && context.context != null)
        dsp = context.context.model;
      else
        dsp = MainMvConf.context.settings;

      if (dsp != null) {
        // Copies the device's first five configured colours into the context's colour slots.
        for (int i = 0; i < 5; ++i)
           context.charBuffer[i] = dsp.config.colours[i];
      }

      // Later LED images in paint are resolved from the module that supplied this bitmap.
      source = ss;

      if (!(context.linked != null)) {
        // Local window: drop the cached buffer so paint redraws from the new image.
        buffer = null;
        component.repaint();
      } else {
            // send the bitmap and its items to the linked client
            final DialogFrame pf = (DialogFrame) context.frame;
            int count = 0;
            if (this.items != null)
              count = this.items.size();
            // sbAux is the frame's shared builder, so it is cleared first; for button 7, bitmap
            // b.gif, no items and state -1 the line is loadBitmap, 7, b.gif, 0, -1, each followed
            // by a tab, then CRLF.
            pf.sbAux.setLength(0);
            pf.sbAux.append("loadBitmap\t").append(buttonId).append("\t").append(bitmap).append("\t")
              .append(count).append("\t").append(state).append("\t");
            if (count != 0)
              appendItems();
            pf.sbAux.append("\r\n");
            RequestDispatcher.sendCommand(context, pf.sbAux.toString(), context.linked, context.linkedId, null, false);
      }
    } else {
      final String name;
      // Names the module in the log: local for the local module, otherwise the current settings'
      // name.
      if (ss == ResourceModule.localModule)
        name = "local";
      else
        name = MainMvConf.context.settings.name;
      logger.error("cannot find bitmap : " + bitmap + "\nin module " + name);
    }
  }

  @Override
public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    if (!(context.linked != null)) {
      buffer = null;
      component.repaint();
    }
    return true;
  }

  /**
   * Returns early without drawing while the image or its size is not yet known, relying on
   * imageUpdate to trigger a later repaint.
   */
  public final void paint(Graphics gc) {
    if (buffer == null) {
      if (image == null || component == null)
        return;

      final int w = image.getWidth(this);
      // -1 means the size is not available yet; this observer is called back once it is.
      if (w == -1)
        return;
      final int h = image.getHeight(this);
      if (h == -1)
        return;
      buffer = component.createImage(w, h);
      if (buffer == null)
        return;
    }

    final Graphics bufGc = buffer.getGraphics();
    // drawImage returns false while the image is incomplete; the buffer is discarded so the next
    // paint starts over.
    if (!bufGc.drawImage(image, 0, 0, this)) {
      buffer = null;
      return;
    }

    if (items != null) {
      final StringBuffer sb = new StringBuffer("");
      final Graphics g = bufGc;
      char ch = (char) 65535;

      // When 0 or above, lastVariable limits this pass to that one item and is consumed by
      // resetting it to -1; for example, lastVariable 3 redraws only item 3.
      final int lastv = context.lastVariable;
      context.lastVariable = -1;

      int i1;
      int i2;

      if (lastv >= 0) {
        i1 = lastv;
        i2 = lastv + 1;
      } else {
        i1 = 0;
        i2 = items.size();
      }

      itemLoop:
      for (int i = i1; i < i2; ++i) {
        LedDefinition di;

        if ((di = items.getEntry(i)) != null) {
          // A fileType of 0 selects the simple scheme; any other value uses help items, fixed
          // labels and the type switch below.
          if (!(items.fileType != (byte) 0)) {
            // Type 100 draws the item's list names and 101 the button text; lower types paint a
            // shape with the code plus one, so code 4 is passed as 5, and code (char)-1 skips the
            // item.
            if (di.type >= 100) {
              switch (di.type) {
                case 100:
                  di.setupFont(g);
                  di.drawLabel(g, di.listNames);
                  break;
                case 101:
                  di.setupFont(g);
                  di.drawLabel(g, text);
                  break;
              }
            } else if (charCodes != null && (ch = charCodes[i]) != (char) -1)
              di.paintShape(g, ch + 1, context);
          } else {
            final boolean firstLabel;

            // An item whose first variable reference is 0 is a fixed label drawn from listNames
            // rather than from its code.
            if (di.varRef[0] == 0)
              firstLabel = true;
            else
              firstLabel = false;

            final HelpItem hi;

            // A help item for the item's index overrides normal drawing: text starting with '$' is
            // shown as a highlighted label without the '$', other text names an LED image.
            if ((hi = findHelpItem(di.index)) != null) {
              // map index to a help value
              if (!(hi.text != null && hi.text.charAt(0) == '$'))
                di.drawLedImage(g, hi.text, source, context, this);
              else
                di.drawHighlightLabel(g, hi.text.substring(1));
            } else {
              switch (di.type) {
                case 5:
                  final String font = di.listNames;
                  di.setupFont(g);
                  break;

                case 6:
                  // Type 6 draws nothing for this item; it only calls LedDefinition.init.
                  LedDefinition.init();
                  break;
                case 7:
                  di.drawLines(g);
                  break;
                case 3:
                  {
                    di.drawLabel(g, text);
                  }
                  break;
                // A matrix takes the codes from this index to the end and ends the loop; with 12
                // codes and a matrix at index 4 it receives codes 4 to 11.
                case 10: {
                    final char[] charBuffer = new char[charCodes.length - i];
                    for (int j = 0; j < charCodes.length - i; j++) {
                      charBuffer[j] = charCodes[i + j];
                    }
                    di.drawMatrix(g, charBuffer, source, context, this);

                    // end loop since each matrix draws itself
                    break itemLoop;
                  }

                default:
                  // charCodes is only read when the item is not a first label
                  if (!(firstLabel || (ch = charCodes[i]) >= 0))
                    break;

                  switch (di.type) {
                    case 1:
                      di.paintShape(g, ch, context);
                      break;

                    case 4:
                      {
                        // Fixed labels name their image in listNames; otherwise formatSelection
                        // builds the name from the code into sb, and a false result draws nothing.
                        final String imageName;
                        if (firstLabel)
                          imageName = di.listNames;
                        else if (AddressUtils.formatSelection(ch, di.listNames, sb, 0))
                          imageName = sb.toString();
                        else
                          break;
                        di.drawLedImage(g, imageName, source, context, this);
                      }
                      break;

                    case 2:
                      {
                        final String label;
                        if (firstLabel)
                          label = di.listNames;
                        else if (AddressUtils.formatSelection(ch, di.listNames, sb, 0))
                          label = sb.toString();
                        else
                          break;
                        di.drawLabel(g, label);
                      }
                      break;
                    case 11:
                      {
                        final String label1;
                        if (firstLabel)
                          label1 = di.listNames;
                        else if (AddressUtils.formatSelection(ch, di.listNames, sb, 0))
                          label1 = sb.toString();
                        else
                          break;
                        di.drawPlainLabel(g, label1);
                      }
                      break;
                  }
                  break;
              }
            }
          }
        }
      }
    }

    // With state below 0 the buffer is copied unchanged and the edge drawing below still runs.
    if (buffer != null) {
      if (!(state >= 0)) {
        gc.drawImage(buffer, 0, 0, this);
      } else {
        // Clips the buffer to the component size; a 40x20 image in a 30x30 component draws 30x20
        // at (1,1), or at (2,2) when state is 1, with a 32x22 bevel.
        final Dimension csize = component.getSize();

        int width = buffer.getWidth(component);
        int height = buffer.getHeight(component);
        if (csize.width < width) {
          width = csize.width;
        }
        if (csize.height < height) {
          height = csize.height;
        }
        final Rectangle clip = new Rectangle(0, 0, width + 2, height + 2);
        int x = 1;
        int y = 1;
        boolean down = false;
        if (state == 1) {
          ++x;
          ++y;
          down = true;
        }
        gc.drawImage(buffer, x, y, width, height, this);
        MainMvConf.drawBevel(gc, clip, down);
        return;
      }
    }

    Graphics g1 = gc;

    // Draws a simple raised edge, white on top and left and black on bottom and right, only for
    // enabled bevelled buttons.
    if (bevelled && component.isEnabled()) {
      final Dimension dim = component.getSize();
      final int height = dim.height;
      final int width = dim.width;
      g1.setColor(Color.white);
      g1.fillRect(0, 0, width, 1);
      g1.fillRect(0, 0, 1, height);

      g1.setColor(Color.black);
      g1.drawLine(1, height - 1, width - 1, height - 1);
      g1.drawLine(width - 1, 1, width - 1, height - 1);
    }
  }

  final int getButtonId() {
    return buttonId;
  }

  /**
   * Refreshes the overlays after item data changes: a local window is repainted, a linked one gets
   * a showLeds command with the current items.
   */
  public final void showLeds() {

    if (!(context.linked != null)) {

        buffer = null;
        component.repaint();
        return;
    } else {
        int count = 0;
        final DialogFrame pf = (DialogFrame) context.frame;
        if (items != null)
          count = items.size();
        pf.sbAux.setLength(0);
        // The literal fictname fills the bitmap-name field, so the fields keep loadBitmap's
        // positions up to the item count; no state field follows.
        pf.sbAux.append("showLeds\t").append(buttonId).append("\tfictname\t").append(count).append("\t");
        if (count != 0)
          appendItems();
        pf.sbAux.append("\r\n");
        RequestDispatcher.sendCommand(context, pf.sbAux.toString(), context.linked, context.linkedId, null, false);
        return;
     }
  }

  /**
   * Returns the named image or null and writes into session[0] the module that supplied it. A
   * leading '@' starts the search at the local module, otherwise at the device's module, or at
   * session[0] when there is no device module.
   */
  public static Image loadImage(String pathName, DeviceDesc deviceDesc, ResourceModule[] session, ImageObserver observer) {
    Image image = null;
    ResourceModule sourcePtr;

    if (pathName.charAt(0) == '@') {
      pathName = pathName.substring(1);
      sourcePtr = ResourceModule.localModule;
    } else if (deviceDesc != null && deviceDesc.module != null)
      sourcePtr = deviceDesc.module;
    else {
      if (session == null) {
        return null;
      }
      sourcePtr = session[0];
    }

    // walk up the device hierarchy, trying each module and its extra modules
    for (; image == null && (image = sourcePtr.getImage2(pathName, observer)) == null
           && sourcePtr != ResourceModule.localModule; sourcePtr = deviceDesc.module) {
      // When the current module lacks the image, the device's extra modules are tried in order and
      // the first hit becomes the reported module.
      if (deviceDesc != null && deviceDesc.extraModules != null) {
        for (int i = 0; image == null && i < deviceDesc.extraModules.size(); i++) {
          final ResourceModule extra = (ResourceModule) deviceDesc.extraModules.elementAt(i);
          if ((image = extra.getImage2(pathName, observer)) != null) {
            sourcePtr = extra;    // if we find a valid module we will reset the path value
            break;
          }
        }
        if (image != null) {
          break;
        }
      }
      // skip parents that share the module already searched
      while (deviceDesc != null && (deviceDesc = deviceDesc.parent) != null && sourcePtr == deviceDesc.module) {
      }
      // No ancestor with a different module remains, so the hierarchy walk ends.
      if (deviceDesc == null) {
        break;
      }
    }

    // not found in the hierarchy: try the module given by the caller
    if (image == null && (sourcePtr = session[0]) != null) {
      image = sourcePtr.getImage2(pathName, observer);
    }

    DeviceDesc owner;
    // Last resort: the extra modules of the device that owns the fallback module's file.
    if (image == null && sourcePtr != null && (owner = DeviceList2.deviceForFile(sourcePtr.file)) != null
        && owner.extraModules != null) {

      for (int i = 0; image == null && i < owner.extraModules.size(); i++) {
        final ResourceModule extra = (ResourceModule) owner.extraModules.elementAt(i);
        if ((image = extra.getImage2(pathName, observer)) != null) {
          sourcePtr = extra;
          break;
        }
      }
    }
    // On failure this leaves session[0] as the caller passed it.
    session[0] = sourcePtr;
    return image;
  }

  /**
   * Returns the first help item whose id equals index, or null when there are none or no match.
   */
  public final HelpItem findHelpItem(int index) {
    if (helpItems == null) {
      return null;
    }

    for (int i = 0; i < helpItems.size(); ++i) {
      final HelpItem hi;
      if ((hi = (HelpItem) helpItems.elementAt(i)).id == index) {
        return hi;
      }
    }
    return null;
  }

  /**
   * Same linear search over extraItems, matching on code.
   */
  final ExtraItem findExtraItem(int code) {
    if(extraItems == null)
           return null;

       for (int i=0; i < extraItems.size(); ++i){
           final ExtraItem ei;
           if( (ei=(ExtraItem)extraItems.elementAt(i)).code == code)
               return ei;
           }
       return null;
       }

  /**
   * Appends fileType and one field group per item index; after the first type 10 item, that matrix
   * definition is sent again for every later index instead of reading the table.
   */
  private void appendItems() {
     final DialogFrame pf = (DialogFrame)context.frame;
     pf.sbAux.append(items.fileType).append("\t");
     LedDefinition container = null;
     Object text = null;

     // once a matrix item is met, it is sent again for every remaining index
     for (int i = 0; i < items.size(); i++) {

       final LedDefinition di;

       if ((di = (container != null) ? container : items.getEntry(i)) != null) {
         appendItem(di, i);
         if(di.type == 10 && container == null) container = di;
       }

     }
   }

  /**
   * Appends one item as tab-separated fields: slot number, position, index, colour count, type,
   * value count, offset, default, three variable references, the code and its RGB, then the
   * colours, values and list names; counts are 0 when their arrays are null.
   */
  public final void appendItem(LedDefinition di, int i) {
    int nn = di.colorCount;
    if (di.colors == null) {
      nn = 0;
    }
    int mm = di.listLength;
    if (di.values == null) {
      mm = 0;
    }

    final DialogFrame pf = (DialogFrame)context.frame;
    final  StringBuilder be = pf.sbAux;

    be.append(i).append("\t")
      .append(di.posX).append("\t").append(di.posY).append("\t")
      .append(di.index).append("\t");

    be.append(nn).append("\t").append(di.type)
      .append("\t").append(mm).append("\t")
      .append(di.offset).append("\t").append(di.defaultValue).append("\t");

    be.append(di.varRef[0]).append("\t")
      .append(di.varRef[1]).append("\t")
      .append(di.varRef[2]).append("\t");

    byte data = (byte) -1;
    int  r = 0;
    int  g = 0;
    int  b = 0;
    // The code is truncated to a byte, so (char)-1 becomes -1 and no colour is looked up.
    if( charCodes != null &&  (data = (byte)charCodes[i]) !=  -1 ) {
      final ColorEntry ce = MainMvConf.spareWindow.colorAt(data);
      if( ce != null){
          // Splits the packed colour, so 0x336699 gives 51, 102 and 153.
          r = (ce.rgb >> 16) & 0xff;
          g = (ce.rgb >>  8) & 0xff;
          b = ce.rgb  &  0xff;
          }
      }

    be.append(data).append("\t")
      .append(r).append("\t").append(g).append("\t").append(b).append("\t");

    for (int j = 0; j < nn; j++) {
      be.append((byte) di.colors[j]).append("\t");
    }

    for (int j = 0; j < mm; j++) {
      be.append((byte) di.values[j]).append("\t");
    }

    if (di.listNames != null) {
      be.append(di.listNames).append("\t");
    } else {
      // Missing list names are sent as nohelp so the line keeps the same number of fields.
      be.append("nohelp\t");
    }

  }
}
