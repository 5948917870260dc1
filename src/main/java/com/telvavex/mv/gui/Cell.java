package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Represents a single cell(element) of a CellTable. Each element can be
 * from different style (color,width,font..)
 */

public final class Cell {

	/** The text to be displayed into the cell. */
	public String text;

	/**
	 * Cell background, highlight, foreground and border colors. This values are
	 * used to override default colors.
	 */
	int foregroundColor;

	/** Background color. */
	int backgroundColor;

	/** Border color. */
	int borderColor;

	/** Highlight color. */
	int highlightColor;

	/**
	 * Cell font size and type. This values are used to override default cell
	 * font type and size.
	 */
	int fontSize;

	/** Cell font type; 1, 2 or 3 select a FontSettings font. */
	int fontType;

	/** Tooltip string. */
	String tooltip;

	String label;

	/** Offset of the text or image; 99999 centers it. */
	int imageOffset;

	String hint;

	/** Owner CellGrid. */
	public final CellGrid owner;
	
	/** Cell image; drawn instead of the text when set. */
	Image image;

	/** Cell string font. */
	Font font;

	public int width;
	boolean pressed;

	/**
	 * Creates a new cell on the given grid.
	 * 
	 * @param owner
	 *            The grid which holds the cell.
	 * @param cellWidth
	 *            The width in pixels, of the cell.
	 * @param text
	 *            The label text of the cell.
	 * @param border
	 *            Border color of cell.
	 * @param background
	 *            Cell's background color.
	 * @param highlight
	 *            Cell's selection marker color.
	 * @param foreground
	 *            Cell's text color.
	 */

	Cell(CellGrid owner, int cellWidth, String text, int border, int background,
			int highlight, int foreground) {
		this.owner = owner;
		this.width = cellWidth;
		this.text = text;
		this.backgroundColor = background;
		this.highlightColor = highlight;
		this.foregroundColor = foreground;
		this.borderColor = border;
	}

	/**
	 * Paint routine.
	 */
	final void paint(Graphics g, int x, int y, boolean isSelected) {
		int width, height;
		CellTable table = owner.owner;
		
		if ((width = x + this.width) > table.bounds.x + table.bounds.width - 1)
			width = table.bounds.x + table.bounds.width - 1;
		if ((height = y + owner.defaultHeight) > table.bounds.y
				+ table.bounds.height - 1)
			height = table.bounds.y + table.bounds.height - 1;

		// A selection color of 1 means no selection fill. A background that equals the table
		// background is not filled, so the table's own paint shows through.
		if (isSelected && table.selColor != 1) {
			g.setColor(new Color(table.selColor));
			g.fillRect(x, y, width - x, height - y);
		} else if (backgroundColor != table.bgColor) {
			g.setColor(new Color(backgroundColor));
			g.fillRect(x, y, width - x, height - y);
		}

		// No border is drawn when its color equals the table background.
		if (borderColor != table.bgColor) {
			g.setColor(new Color(borderColor));
			g.drawRect(x, y, width - x - 1, height - y - 1);
		}
		if (image == null) {
			// Selected text whose foreground is 0 is drawn white so it stays readable on the
			// selection fill.
			if (isSelected && table.selColor != 1
					&& table.selColor != highlightColor) {
				if (foregroundColor == 0)
					g.setColor(Color.white);
				else
					g.setColor(new Color(foregroundColor));
			} else
				g.setColor(new Color(foregroundColor));

			Font useFont = null, useFont2 = null;
			// Font priority: the cell font, then the grid font, then a FontSettings font picked by
			// the cell's or the grid's type 1, 2 or 3.
			if (font != null) {
				useFont = font;
				int size = fontSize;
			} else if (owner.font != null) {
				useFont = owner.font;
				int size = owner.padY;
			} else if (fontType == 1 || owner.padX == 1)
				useFont = FontSettings.getInstance().boldFont;
			else if (fontType == 2 || owner.padX == 2)
				useFont = FontSettings.getInstance().italicSmallFont;
			else if (fontType == 3 || owner.padX == 3)
				useFont = FontSettings.getInstance().italicFont;
			// The previous font is kept so it can be restored once the text is drawn.
			if (useFont != null) {
				useFont2 = g.getFont();
				g.setFont(useFont);
			}
			FontMetrics fm;
			int ascent;
			if ((fm = g.getFontMetrics()) != null)
				ascent = fm.getAscent();
			else
				ascent = owner.defaultHeight - 4;

			if (this.imageOffset != 99999)
				g.drawString(text, x + 2 + this.imageOffset, y + 2
						+ this.imageOffset + ascent);
			else {
				Rectangle rc = new Rectangle(x + 1, y + 1, width - x - 2,
						height - y - 2);
				int lenTxt = fm.stringWidth(text);
				int hghtTxt = fm.getHeight();
				// Centers the text. A 60 pixel cell with 40 pixel text starts the text 10 pixels
				// in; pressed cells shift 1 pixel right and down.
				int txtX = x + (width - x - lenTxt) / 2;
				int txtY = y + (height - y - hghtTxt) / 2;
				if (pressed) {
					txtX++;
					txtY++;
				}
				// Text wider than the cell starts just inside the left border instead of to its
				// left.
				if (txtX < x + 1)
					txtX = x + 1;
				g.drawString(text, txtX, txtY + ascent);
				MainMvConf.drawBevel(g, rc, pressed);
			}
			// Restores the font so later cells are not drawn with this cell's font.
			if (useFont2 != null)
				g.setFont(useFont2);
		} else {
			if (this.imageOffset != 99999)
				g.drawImage(this.image, x + this.imageOffset, y
						+ this.imageOffset, table.component);
			else {
				Rectangle rc = new Rectangle(x + 1, y + 1, width - x - 2,
						height - y - 2);
				int lenImg = (int) image.getWidth(table.component);
				// The image size is capped to the cell size before centering, so the offsets are
				// never negative.
				if (lenImg > this.width)
					lenImg = this.width;
				int hghtImg = (int) image.getHeight(table.component);
				if (hghtImg > owner.defaultHeight)
					hghtImg = owner.defaultHeight;

				int imgX = x + (width - x - lenImg) / 2;
				int imgY = y + (height - y - hghtImg) / 2;
				if (pressed) {
					imgX++;
					imgY++;
				}
				g.drawImage(this.image, imgX, imgY, table.component);
				MainMvConf.drawBevel(g, rc, pressed);
			}
		}
	}
}
