/*
 * A base AWT window that BaseLayout sizes to contentWidth by contentHeight plus insets, and whose
 * paint hands off to paintContent. Subclasses override paintContent, setIndex and updateLayout.
 * The drawing helpers shift content coordinates by the current insets. When the owner's mode is
 * nonzero, getInsets returns fallbackInsets instead of the frame's own, so a subclass must set
 * that field first.
 */
package com.telvavex.mv.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

public class BaseFrame extends Frame {
  public int contentHeight = 0;
  public int contentWidth = 245;
  public GraphFrame owner;
  public int lineSpacing;
  public int rowHeight;
  public int valueWidth;
  Font font = null;

  public BaseFrame(String title, GraphFrame owner) {
    super(title);
    this.owner = owner;
    font = new Font("Helvetica", Font.BOLD, 11);
    addWindowListener(new FrameCloser(this));
    setLayout(new BaseLayout());
    setIconImage(this.owner.getIconImage());
  }

  @Override
  public synchronized void dispose() {
    super.dispose();
  }
  public int index;

  @Override
  public void paint(Graphics g) {
    paintContent(g);
  }
  public void paintContent(Graphics g) {}
  public void setIndex(int toIndex) {}
  public void updateLayout() {}
  public Insets fallbackInsets = null;
  @Override
  public Insets getInsets() {
    // In mode 0 the frame's native insets are used. Any other mode returns fallbackInsets as it
    // stands, which stays null until a subclass assigns it, so it must be set before any layout or
    // offset call.
    if (owner.mode == 0) return super.getInsets();
    else return fallbackInsets;
  }

  public final int offsetX(int x) {
    return x + getInsets().left;
  }

  public final int offsetY(int y) {
    return y + getInsets().top;
  }

  public final void drawBorder(Graphics g, Rectangle rect) {
    Rectangle r2 = new Rectangle(rect.x, rect.y, rect.width, rect.height);
    // Grows the box by one pixel on every side so the bevel sits just outside rect; for example,
    // (10,10,50,20) becomes (9,9,52,22).
    r2.setBounds(rect.x - 1, rect.y - 1, rect.width + 2, rect.height + 2);
    // Dark top and left edges with white right and bottom edges give a sunken look.
    g.setColor(Color.darkGray);
    g.drawLine(offsetX(r2.x), offsetY(r2.y + r2.height - 1), offsetX(r2.x), offsetY(r2.y));
    g.drawLine(offsetX(r2.x), offsetY(r2.y), offsetX(r2.x + r2.width), offsetY(r2.y));
    g.setColor(Color.white);
    g.drawLine(offsetX(r2.x + r2.width), offsetY(r2.y), offsetX(r2.x + r2.width), offsetY(r2.y + r2.height));
    g.drawLine(offsetX(r2.x + r2.width), offsetY(r2.y + r2.height), offsetX(r2.x - 1), offsetY(r2.y + r2.height));
  }
}
