/*
 * Draws a scrollable picture made of line, text and image items inside a dialog control, and turns
 * mouse clicks on it into scroll steps or item hits. The constructor finds the control by picture
 * id. With an on-screen view it hooks itself into the Swing component as its painter or handler;
 * with an offscreen view it only derives a size from the control's stored width and height. paint
 * draws the background image and every element shifted by scrollX/scrollY, records each text and
 * image element's bounds and decides which scroll bars show. onMouseDown reads those bounds and
 * flags back, then dispatches an event for the picture id. The scroll methods move
 * scrollX/scrollY, which serve both as the content offset and as the thumb's pixel position, and
 * then repaint.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.StyledLabel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Vector;

import javax.swing.JComponent;

public final class PictureView implements ImageObserver {
    /**
     * Repaints when more image data arrives, but only for an on-screen view. Returning true keeps
     * the image producer sending updates.
     */
    @Override
    public final boolean imageUpdate(java.awt.Image image, int info, int x, int y, int w, int h) {
        if (owner.offscreenView == null) {
            component.repaint();
        }
        return true;
    }

    /**
     * The owner's frame, which supplies the dialog controls, the view panel, the locked flag and
     * the ctrl that receives events.
     */
    private DialogFrame detailFrame = null;
    JComponent component = null;
    public CtrlWindow owner = null;
    int pictureId = 0;
    /**
     * Picture items, painted in list order and hit-tested in reverse order, so the last painted
     * item wins a click.
     */
    Vector elements = null;
    /**
     * Always anchored at 0,0, because painting uses the component's own coordinates.
     */
    Rectangle bounds = null;
    private Font font = null;
    /**
     * background and borderColor are RGB ints; a borderColor of 1 draws no border unless the
     * component has focus.
     */
    int width, height, background, borderColor;
    String title = null;
    Image image = null;
    /**
     * 0 disables all scrolling: the scroll methods return at once and paint draws no bars.
     */
    int scrollMode = 0;
    boolean vScrollVisible = false;
    boolean hScrollVisible = false;
    /**
     * Vertical thumb position in pixels. Its minimum is 15 (1 + 14), which paint turns into a
     * content offset of 0.
     */
    int scrollY;
    private ItemState selectedItem = null;
    private boolean leftArrowPressed = false;
    private boolean rightArrowPressed = false;
    private boolean upArrowPressed = false;
    private boolean downArrowPressed = false;
    /**
     * Horizontal counterpart of scrollY, with the same minimum of 15.
     */
    int scrollX;
    /**
     * Index of the element last hit by a click, or -1 when none.
     */
    int hoveredIndex = -1;
    boolean needsRepaint = false;

    /**
     * When the id cannot be resolved, or the component is of an unsupported type, a message is
     * shown, MainMvConf.spareP is cleared and the object is left with zero size.
     */
    public PictureView(CtrlWindow owner, int pictureId) {
        this.owner = owner;
        this.pictureId = pictureId;
        detailFrame = (DialogFrame) owner.frame;
        elements = new Vector(12, 10);
        font = FontSettings.getInstance().plainFont;
        background = Color.white.getRGB();
        component = null;
        width = 0;
        height = 0;
        int controlIndex = detailFrame.dialog.findControlIndex(pictureId);
        if (controlIndex == -1) {
            owner.view.showMessage("MyPicture : wrong id");
            MainMvConf.spareP = false;
            return;
        }
        // An on-screen view paints into the Swing component at the control's index in the view
        // panel.
        if (owner.offscreenView == null) {
            component = (JComponent) detailFrame.viewPanel.getComponent(controlIndex);
            bounds = component.getBounds();
            // Only the size is kept; the origin is reset because painting works relative to the
            // component.
            bounds = new Rectangle(0, 0, bounds.width, bounds.height);
            // The component calls back into this object through the field set here, which is how
            // paint and the mouse handlers are reached.
            if (component instanceof FrameListener) {
                ((FrameListener) component).altHandler = this;
            } else if (component instanceof StyledLabel) {
                ((StyledLabel) component).graphicPainter = this;
            } else {
                owner.view.showMessage("MyPicture : wrong control type");
                MainMvConf.spareP = false;
                return;
            }
            width = bounds.width;
            height = bounds.height;
            return;
        }

        // With an offscreen view there is no component, so the size is derived from the control's
        // own width and height.
        Control control = (Control) detailFrame.dialog.controls.get(controlIndex);
        if (control == null) {
            owner.view.showMessage("MyPicture: wrong id");
            MainMvConf.spareP = false;
            return;
        }
        // For example, a control 100 wide and 40 high gives 100*6/4 = 150 by 40*11/8 = 55 pixels.
        width = control.width * 6 / 4;
        height = control.height * 11 / 8;
        bounds = new Rectangle(0, 0, width, height);
    }

    /**
     * Returns null for an index out of range rather than throwing.
     */
    final ItemState getElement(int index) {
        if (index >= 0 && index < elements.size())
            return (ItemState) elements.elementAt(index);
        return null;
    }

    /**
     * Called on mouse up: clears each pressed arrow flag and repaints just that 15x15 arrow
     * square, so it is redrawn unpressed.
     */
    final void repaintArrows() {
        int thumbHeight = 15;
        if (upArrowPressed) {
            upArrowPressed = false;
            Rectangle r = new Rectangle(width - thumbHeight, 0, thumbHeight, thumbHeight);
            repaintRect(r);
        }
        if (downArrowPressed) {
            int hScrollOffset = 0;
            if (hScrollVisible)
                hScrollOffset = thumbHeight;
            downArrowPressed = false;
            // The down arrow is lifted above the horizontal bar when that bar is shown; with width
            // 200 and height 100 the square starts at (185, 70).
            Rectangle r = new Rectangle(width - thumbHeight, height - thumbHeight - hScrollOffset, thumbHeight, thumbHeight);
            repaintRect(r);
        }
        if (leftArrowPressed) {
            leftArrowPressed = false;
            Rectangle r = new Rectangle(0, height - thumbHeight, thumbHeight, thumbHeight);
            repaintRect(r);
        }
        if (rightArrowPressed) {
            rightArrowPressed = false;
            int vScrollOffset = 0;
            if (vScrollVisible)
                vScrollOffset = thumbHeight;
            // The right arrow is moved left of the vertical bar's corner square when that bar is
            // shown.
            Rectangle r = new Rectangle(width - thumbHeight - vScrollOffset, height - thumbHeight, thumbHeight, thumbHeight);
            repaintRect(r);
        }
        // A button-style item pressed by onMouseDown is released here, and the whole picture is
        // repainted.
        if (selectedItem != null && selectedItem.selected) {
            selectedItem.selected = false;
            repaintRect((Rectangle) null);
        }
    }

    final void scrollLeft() {
        if (scrollMode == 0)
            return;
        // Steps by 5% of the track, which is the width less two 15-pixel ends; a width of 230
        // gives (200*5)/100 = 10 pixels.
        scrollX = scrollX - ((width - 2 * (1 + 14)) * 5) / 100;
        // The clamp keeps scrollX at the 15-pixel minimum, which paint treats as an offset of 0.
        if (scrollX <= 1 + 14)
            scrollX = 1 + 14;
        repaintRect((Rectangle) null);
    }

    final void scrollRight() {
        int vScrollOffset;
        if (scrollMode == 0)
            return;
        vScrollOffset = 0;
        if (vScrollVisible)
            vScrollOffset = 15;
        scrollX = scrollX + ((width - 2 * (1 + 14)) * 5) / 100;
        // The maximum leaves room for the vertical bar when it is shown.
        if (scrollX > width - 2 * (1 + 14) - vScrollOffset)
            scrollX = width - 2 * (1 + 14) - vScrollOffset;
        repaintRect((Rectangle) null);
    }

    final void scrollUp() {
        if (scrollMode == 0)
            return;
        scrollY = scrollY - ((height - 2 * (1 + 14)) * 5) / 100;
        if (scrollY < 1 + 14)
            scrollY = 1 + 14;
        repaintRect((Rectangle) null);
    }

    final void pageUp() {
        if (scrollMode == 0)
            return;
        // A page is 20% of the track; a height of 130 gives (100*2)/10 = 20 pixels, against 5
        // pixels for a single scrollUp step.
        scrollY = scrollY - ((height - 2 * (1 + 14)) * 2) / 10;
        if (scrollY < 1 + 14)
            scrollY = 1 + 14;
        repaintRect((Rectangle) null);
    }

    final void scrollDown() {
        int hScrollOffset;
        if (scrollMode == 0)
            return;
        hScrollOffset = 0;
        if (hScrollVisible)
            hScrollOffset = 15;
        scrollY = scrollY + ((height - 2 * (1 + 14)) * 5) / 100;
        // The maximum leaves room for the horizontal bar when it is shown.
        if (scrollY > height - 2 * (1 + 14) - hScrollOffset)
            scrollY = height - 2 * (1 + 14) - hScrollOffset;
        repaintRect((Rectangle) null);
    }

    final void pageDown() {
        int hScrollOffset;
        if (scrollMode == 0)
            return;
        hScrollOffset = 0;
        if (hScrollVisible)
            hScrollOffset = 15;
        scrollY = scrollY + ((height - 2 * (1 + 14)) * 2) / 10;
        if (scrollY > height - 2 * (1 + 14) - hScrollOffset)
            scrollY = height - 2 * (1 + 14) - hScrollOffset;
        repaintRect((Rectangle) null);
    }

    public final void repaint() {
        repaintRect((Rectangle) null);
    }

    /**
     * A null rectangle repaints the whole component; otherwise only the given area is repainted.
     */
    public final void repaintRect(Rectangle r) {
        if (r == null) {
            component.repaint();
        } else {
            component.repaint(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * Moves a thumb to the pointer when the pointer is near it. The vertical thumb is checked
     * first, inside the right 45-pixel band and within 45 pixels of scrollY; failing that, the
     * horizontal thumb is checked inside the bottom band. Nothing moves in preview mode or when
     * the frame is locked.
     */
    final void dragThumb(int mouseX, int mouseY, boolean previewMode) {
        int hScrollOffset = 0;
        // The end of the track is pulled in only when both bars are shown, because only then do
        // they share the corner square.
        if (hScrollVisible && vScrollVisible)
            hScrollOffset = 15;
        if (mouseX > width - 44 - 1 && mouseY > 1 + 14 && mouseY < height - 2 * (1 + 14) - hScrollOffset &&
                mouseY > scrollY - 45 && mouseY < scrollY + 45) {
            if (!previewMode && !detailFrame.locked) {
                scrollY = mouseY;
                component.repaint();
            }
        } else if (mouseY > height - 44 - 1 && mouseX > 1 + 14 && mouseX < width - 2 * (1 + 14) - hScrollOffset &&
                mouseX > scrollX - 45 && mouseX < scrollX + 45) {
            if (!previewMode && !detailFrame.locked) {
                scrollX = mouseX;
                component.repaint();
            }
        }
    }

    final void onMouseMove(int mouseX, int mouseY, boolean previewMode) {
        dragThumb(mouseX, mouseY, previewMode);
    }

    final void onMouseUp() {
        repaintArrows();
    }

    /**
     * Handles a press in three stages: vertical bar parts first, then horizontal bar parts, then
     * hit-testing the elements. Each bar stage returns as soon as it handles the press, so a click
     * on a bar never reaches the elements.
     */
    final void onMouseDown(int mouseX, int mouseY, int modifiers, boolean previewMode) {
        int vScrollOffset = 0;
        // Bars are ignored in preview mode, so such a press always goes on to hit-testing.
        if (!previewMode && vScrollVisible) {
            int hScrollOffset = 0;
            if (hScrollVisible)
                hScrollOffset = 15;
            if (mouseX > width - 15 && mouseY < 15) {
                upArrowPressed = true;
                scrollUp();
                return;
            }
            if (mouseX > width - 15 && mouseY > height - 15 - hScrollOffset) {
                downArrowPressed = true;
                scrollDown();
                return;
            }
            // Any other press in the right-hand 15-pixel column belongs to the vertical track and
            // pages toward the click.
            if (mouseX > width - 15) {
                // a click on the thumb itself does not scroll
                if (mouseY >= scrollY && mouseY <= scrollY + 15) {
                } else if (mouseY < scrollY)
                    pageUp();
                else
                    pageDown();
                return;
            }
        }
        if (!previewMode && hScrollVisible) {
            if (vScrollVisible)
                vScrollOffset = 15;
            if (mouseX < 15 && mouseY > height - 15) {
                leftArrowPressed = true;
                scrollLeft();
                return;
            }
            if (mouseX > width - 15 - vScrollOffset && mouseY > height - 15) {
                rightArrowPressed = true;
                scrollRight();
                return;
            }
            // A press on the horizontal track moves one step (not a page) toward the click; a
            // press on the thumb itself falls through to hit-testing.
            if (mouseX < scrollX && mouseY > height - 15) {
                leftArrowPressed = true;
                scrollLeft();
                return;
            }
            if (mouseX > scrollX + 15 && mouseY > height - 15) {
                rightArrowPressed = true;
                scrollRight();
                return;
            }
        }
        boolean modified = false;
        Rectangle oldBounds = new Rectangle();
        Rectangle newBounds = new Rectangle();
        int previousHoveredIndex = hoveredIndex;
        boolean found = false;
        hoveredIndex = -1;
        // Outside preview mode a press clears the previous selection and takes keyboard focus, so
        // the focus border appears in paint.
        if (previewMode == false) {
            selectedItem = null;
            modified = true;
            component.requestFocus();
        }
        // Walked from last to first, so when items overlap the one painted on top is hit.
        for (int i = elements.size() - 1; i >= 0; i--) {
            ItemState element;
            if ((element = (ItemState) elements.elementAt(i)) != null) {
                if (previewMode == false && i == previousHoveredIndex) {
                    oldBounds.setBounds(element.bounds);
                    component.invalidate();
                }

                // element.bounds is in component coordinates, already shifted by the scroll offset
                // in the last paint, so it matches the mouse position directly.
                if (element.bounds.contains(mouseX, mouseY)) {
                    // The hit index is handed to the frame's ctrl before any event is sent.
                    detailFrame.ctrl.pending = i;
                    hoveredIndex = i;
                    if (previewMode == false) {
                        newBounds.setBounds(element.bounds);
                        component.invalidate();
                        // A button-style item is marked pressed, so paint draws it sunken until
                        // repaintArrows releases it on mouse up.
                        if (element.padding == 99999 && element.selected == false) {
                            element.selected = true;
                        }
                        modified = true;
                        selectedItem = element;
                    }

                    found = true;
                    break;
                }
            }
        }
        // Preview mode only updates ctrl.pending and sends no event.
        if (previewMode) {
            hoveredIndex = previousHoveredIndex;
            return;
        }
        if (found) {
            hoveredIndex = previousHoveredIndex;
            if (hoveredIndex != previousHoveredIndex || modified)
                component.validate();
        } else {
            // A press that hits no item resets ctrl.pending to -1, so the event below carries no
            // item.
            detailFrame.ctrl.pending = -1;
            component.validate();
        }
        // Sent for every non-preview press that gets past the scroll bars, whether or not an item
        // was hit.
        detailFrame.ctrl.dispatchEvent(pictureId, modifiers, 0);
    }

    public final void paint(Graphics g) {
        // Bar visibility is worked out afresh on every paint: a bar shows when it is already
        // scrolled or when some content overflows the visible area.
        hScrollVisible = false;
        vScrollVisible = false;
        if (scrollX > 1 + 14)
            hScrollVisible = true;
        if (scrollY > 1 + 14)
            vScrollVisible = true;
        java.lang.Object h = null;
        width = bounds.width;
        height = bounds.height;
        g.setColor(new Color(background));
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        // scrollX of 15 gives an offset of 0; scrollX of 25 shifts the content 10 pixels left.
        int offsetX = (-scrollX) + (1 + 14);
        int offsetY = (-scrollY) + (1 + 14);
        if (image != null) {
            int imgWidth = image.getWidth(component);
            int imgHeight = image.getHeight(component);
            if (imgWidth + offsetX > width) {
                hScrollVisible = true;
            }
            if (imgHeight + offsetY > height) {
                vScrollVisible = true;
            }
            g.drawImage(image, offsetX, offsetY, imgWidth, imgHeight, component);
        }
        Graphics2D g2D = (Graphics2D) g;
        for (int i = 0; i < elements.size(); i++) {
            ItemState element = (ItemState) elements.elementAt(i);
            BasicStroke bs = null;
            // Type 1 is a line: depth is its colour, width its stroke width, and flags selects
            // solid (1), long dash (2) or short dash (3); any other flag keeps the current stroke.
            if (element.type == 1) {
                g2D.setColor(new Color(element.depth));
                if (element.flags == 1) {
                    bs = new BasicStroke(element.width);
                } else if (element.flags == 2) {
                    float dash_pattern[] = {9};
                    bs = new BasicStroke((float) element.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dash_pattern, 0);
                } else if (element.flags == 3) {
                    float dash_pattern[] = {2};
                    bs = new BasicStroke((float) element.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dash_pattern, 0);
                }
                if (bs != null)
                    g2D.setStroke(bs);
                g2D.drawLine(element.minX + offsetX, element.minY + offsetY,
                        element.maxX + offsetX, element.maxY + offsetY);
                // The stroke is reset so later lines and outlines are not drawn with this line's
                // width or dash.
                if (bs != null)
                    g2D.setStroke(new BasicStroke(1));
                if (element.minX + offsetX > width || element.maxX + offsetX > width) {
                    hScrollVisible = true;
                }
                if (element.minY + offsetY > height || element.maxY + offsetY > height) {
                    vScrollVisible = true;
                }
            } else if (element.type == 3) {
                Font f = null;
                Font tmp = null;
                if (element.offsetY != 0) {
                    int style = 0;
                    if (element.offsetX == 1) {
                        style = Font.BOLD;
                    } else if (element.offsetX == 2) {
                        style = Font.ITALIC;
                    } else if (element.offsetX == 3) {
                        style = Font.BOLD | Font.ITALIC;
                    }
                    f = new Font(FontSettings.getInstance().fontFamily, style, FontSettings.getInstance().fontSize + element.offsetY);
                } else if (element.offsetX == 1) {
                    f = FontSettings.getInstance().boldFont;
                } else if (element.offsetX == 2) {
                    f = FontSettings.getInstance().italicSmallFont;
                } else if (element.offsetX == 3) {
                    f = FontSettings.getInstance().italicFont;
                }
                // The current font is saved so it can be restored after this item and does not
                // leak into later ones.
                if (f != null) {
                    tmp = g.getFont();
                    g.setFont(f);
                }
                FontMetrics fm = g.getFontMetrics();
                int fontAscent = fm.getAscent();
                // The box is one space wider than the text, which leaves a margin on the right.
                int strWidth = fm.stringWidth(element.tooltip + " ");
                int strHeight = fm.getHeight();

                // col fills the box, depth colours the text and row colours the outline.
                g.setColor(new Color(element.col));
                g.fillRect(element.minX + offsetX, element.minY + offsetY, strWidth, strHeight);
                g.setColor(new Color(element.depth));
                // Stored bounds include the scroll offset and are what onMouseDown hit-tests
                // against.
                element.bounds.setBounds(element.minX + offsetX, element.minY + offsetY, strWidth, strHeight);
                if (element.bounds.x + strWidth > width) {
                    hScrollVisible = true;
                }
                if (element.bounds.y + strHeight > height) {
                    vScrollVisible = true;
                }
                // A padding of 99999 marks a button-style item, drawn with a bevel; any other
                // value draws a plain label with an outline.
                if (element.padding != 99999) {
                    g.drawString(element.tooltip, element.minX + 2 + offsetX, element.minY + fontAscent + offsetY);
                    int tmpIntvar = element.row;
                    g.setColor(new Color(tmpIntvar));
                    g.drawRect(element.minX + offsetX, element.minY + offsetY, strWidth, strHeight);
                } else {
                    Rectangle thumbBounds = new Rectangle(element.minX + 1 + offsetX, element.minY + 1 + offsetY, strWidth - 2, strHeight - 2);
                    // Centres the text in the box; since the box is one space wider than the text,
                    // this shifts it right by half a space.
                    int strX = element.minX + (strWidth - fm.stringWidth(element.tooltip)) / 2;
                    int strY = element.minY + (strHeight - fm.getHeight()) / 2;
                    // A pressed button draws its text one pixel down and right, so it looks pushed
                    // in.
                    if (element.selected) {
                        strX = strX + 1;
                        strY = strY + 1;
                    }
                    if (strX < element.minX + 1)
                        strX = element.minX + 1;
                    g.drawString(element.tooltip, strX + offsetX, strY + fontAscent + offsetY);
                    MainMvConf.drawBevel(g, thumbBounds, element.selected);
                }
                if (tmp != null)
                    g.setFont(tmp);
            } else if (element.type == 2) {
                if (element.icon == null)
                    continue;
                int imgWidth = element.icon.getWidth(component);
                int imgHeight = element.icon.getHeight(component);
                element.bounds.setBounds(element.minX + offsetX, element.minY + offsetY, imgWidth, imgHeight);
                if (element.bounds.x + imgWidth > width) {
                    hScrollVisible = true;
                }
                if (element.bounds.y + imgHeight > height) {
                    vScrollVisible = true;
                }
                if (element.padding != 99999) {
                    g.drawImage(element.icon, element.minX + offsetX, element.minY + offsetY, imgWidth, imgHeight, component);
                } else {
                    // The bevel frame is one pixel larger than the image on each side, and a
                    // pressed button shifts the image by one pixel.
                    Rectangle thumbBounds = new Rectangle(element.minX + offsetX - 1, element.minY - 1 + offsetY, imgWidth + 1, imgHeight + 1);
                    int imgX = element.minX;
                    int imgY = element.minY;
                    if (element.selected) {
                        imgX = imgX + 1;
                        imgY = imgY + 1;
                    }
                    g.drawImage(element.icon, imgX + offsetX, imgY + offsetY, imgWidth, imgHeight, component);
                    MainMvConf.drawBevel(g, thumbBounds, element.selected);
                }
            }
        }
        // The bars are drawn after the content so they sit on top of it along the bottom and right
        // edges.
        if (scrollMode != 0) {
            int[] arrowX = new int[3];
            int[] arrowY = new int[3];
            // The horizontal bar fills the bottom 15 pixels, with a left arrow, a right arrow and
            // a thumb at scrollX.
            if (hScrollVisible) {
                g.setColor(Color.white);
                g.fillRect(0, height - 15, width, 15);
                g.setColor(Color.black);
                g.drawRect(0, height - 15, width, 15);
                if (leftArrowPressed) {
                    g.setColor(Color.darkGray);
                    g.fillRect(0, height - 15, 15, 15);
                }
                arrowX[0] = 11;
                arrowY[0] = height - 4;
                arrowX[1] = 4;
                arrowY[1] = height - 7;
                arrowX[2] = 11;
                arrowY[2] = (height - 15) + 4;
                g.setColor(Color.gray);
                g.fillPolygon(arrowX, arrowY, 3);
                int rightArrowOffset = 0;
                // When the vertical bar is also shown, the right arrow moves 15 pixels left so the
                // two bars do not overlap in the corner.
                if (vScrollVisible)
                    rightArrowOffset = 15;
                if (rightArrowPressed) {
                    g.setColor(Color.darkGray);
                    g.fillRect(width - 15 - rightArrowOffset, height - 15, 15, 15);
                }
                arrowX[0] = (width - 15) + 4 - rightArrowOffset;
                arrowY[0] = height - 4;
                arrowX[1] = width - 4 - rightArrowOffset;
                arrowY[1] = height - 7;
                arrowX[2] = (width - 15) + 4 - rightArrowOffset;
                arrowY[2] = (height - 15) + 4;
                g.setColor(Color.gray);
                g.fillPolygon(arrowX, arrowY, 3);
                // The thumb is drawn at scrollX itself, which is why scrollX doubles as the thumb
                // position.
                Rectangle thumbRect = new Rectangle(scrollX, (height - 15) + 2, 14 - 1, 14 - 3);
                g.setColor(ColorEntry.lightGray);
                g.fillRect(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
                g.setColor(Color.white);
                int tMetVar = thumbRect.y + thumbRect.height - 1;
                g.drawLine(thumbRect.x, tMetVar, thumbRect.x, thumbRect.y);
                g.drawLine(thumbRect.x, thumbRect.y, thumbRect.x + thumbRect.width, thumbRect.y);
                g.setColor(Color.white);
                g.drawLine(thumbRect.x + thumbRect.width, thumbRect.y,
                        thumbRect.x + thumbRect.width, thumbRect.y + thumbRect.height);
                g.drawLine(thumbRect.x + thumbRect.width, thumbRect.y + thumbRect.height,
                        thumbRect.x, thumbRect.y + thumbRect.width);
            }
            // The vertical bar fills the right 15 pixels, with up and down arrows and a thumb at
            // scrollY; the down arrow moves up when the horizontal bar takes the corner.
            if (vScrollVisible) {
                g.setColor(Color.white);
                g.fillRect(width - 15, 0, 15, height);
                g.setColor(Color.black);
                g.drawRect(width - 15, 0, 15, height);
                if (upArrowPressed) {
                    g.setColor(Color.darkGray);
                    g.fillRect(width - 15, 0, 15, 15);
                }
                arrowX[0] = (width - 15) + 4;
                arrowY[0] = 11;
                arrowX[1] = width - 7;
                arrowY[1] = 4;
                arrowX[2] = width - 4;
                arrowY[2] = 11;
                g.setColor(Color.gray);
                g.fillPolygon(arrowX, arrowY, 3);
                int bottomArrowOffset = 0;
                if (hScrollVisible) {
                    bottomArrowOffset = 15;
                    g.drawLine(width - 15, height - 15, width, height - 15);
                }
                if (downArrowPressed) {
                    g.setColor(Color.darkGray);
                    g.fillRect(width - 15, height - 15 - bottomArrowOffset, 15, 15);
                }
                arrowX[0] = (width - 15) + 4;
                arrowY[0] = (height - 15) + 4 - bottomArrowOffset;
                arrowX[1] = width - 7;
                arrowY[1] = height - 4 - bottomArrowOffset;
                arrowX[2] = width - 4;
                arrowY[2] = (height - 15) + 4 - bottomArrowOffset;
                g.setColor(Color.gray);
                g.fillPolygon(arrowX, arrowY, 3);
                Rectangle thumbRect = new Rectangle(width - 15 + 2, scrollY, 14 - 1, 14 - 1);
                g.setColor(ColorEntry.lightGray);
                g.fillRect(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
                g.setColor(Color.white);
                int tMetVar = thumbRect.y + thumbRect.height - 1;
                g.drawLine(thumbRect.x, tMetVar, thumbRect.x, thumbRect.y);
                g.drawLine(thumbRect.x, thumbRect.y, thumbRect.x + thumbRect.width, thumbRect.y);
                g.setColor(Color.black);
                g.drawLine(thumbRect.x + thumbRect.width, thumbRect.y,
                        thumbRect.x + thumbRect.width, thumbRect.y + thumbRect.height);
                g.drawLine(thumbRect.x + thumbRect.width, thumbRect.y + thumbRect.height,
                        thumbRect.x, thumbRect.y + thumbRect.width);
            }
        }
        // A focused picture always gets a double black border; otherwise a border is drawn in
        // borderColor unless that value is 1.
        boolean focused = component != null && component.isFocusOwner();
        if (borderColor != 1 || focused) {
            if (focused)
                g.setColor(Color.black);
            else
                g.setColor(new Color(borderColor));
            g.drawRect(0, 0, width - 1, height - 1);
            if (focused) {
                g.setColor(Color.black);
                g.drawRect(0, 0, width - 2, height - 2);
            }
        }
    }
}
