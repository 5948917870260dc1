/*
 * Keeps a scrollable grid of rows of cells and either draws it on a Swing widget or, when the
 * context has a linked connection, mirrors every row change to a web client as tab-separated
 * commands. Rows come in through insertRows or loadTable and are measured so that each column
 * takes the width of its widest text. paint draws the grid and, as it goes, recomputes visibleRows
 * and which scroll bars show; the mouse and key handlers then move topRow, colOffset and the
 * selection, and updateThumb keeps the thumb position in step with topRow. Editing puts a text
 * field or combo box into the dialog's first control slot, and endEdit takes it out again. Tables
 * can be written as aligned or comma-separated text, or in a tab-separated format that loadTable
 * reads back.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.SelectComboBox;
import com.telvavex.mv.gui.widgets.StyledLabel;
import com.telvavex.mv.gui.widgets.TextInputField;
import com.telvavex.mv.session.RequestDispatcher;
import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;
import com.text.format.Formatter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Vector;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Acts as the ImageObserver for images that loadTable loads for cells, so the table is repainted
 * as image data arrives.
 */
public class CellTable implements ImageObserver {
	static final Logger log = Logger.getLogger(CellTable.class);

	/**
	 * Dialog frame that owns the control, taken from context.frame; its dialog template, view
	 * panel and activeEditor are shared with the in-place editing code.
	 */
	DialogFrame host;
	/**
	 * Widget that draws the table in native mode; it stays null in web mode, and startEdit may
	 * replace it with a StyledLabel.
	 */
	JComponent component;
	public CtrlWindow context;
	int id;
	/**
	 * CellGrid rows, header rows first; slots can be null after an 'R' insert past the end or
	 * after loadTable resizes, and every loop here skips null rows.
	 */
	Vector rows;
	/**
	 * Number of leading header rows; they are drawn whatever topRow is and can't stay selected.
	 */
	int frozenRows;
	Rectangle bounds;
	private Font font;
	int width;
	int height;
	int colOffset;
	/**
	 * Index of the first body row drawn below the headers; the scroll methods keep it at
	 * frozenRows or above.
	 */
	int topRow;
	/**
	 * Set by paint to the count of rows it drew, header rows included; the paging methods use it
	 * as the page size.
	 */
	int visibleRows;
	/**
	 * Index into rows of the highlighted row, -1 for none; selectedCol is the clicked column or
	 * -1.
	 */
	int selectedRow = -1;
	int selectedCol = -1;
	boolean hasVScroll;
	boolean hasHScroll;
	private int cellX;
	private int cellY;
	/**
	 * Colours are packed RGB ints; a selColor of 1 turns off the row highlight in paint and
	 * handleMousePress.
	 */
	int bgColor;
	int selColor;
	/**
	 * Cells of the selected row from this column on are painted in selected style; columns before
	 * it are painted normally.
	 */
	private int firstEditCol;
	/**
	 * With value 1 the border is drawn only while the component owns the focus.
	 */
	private int focusMode;
	/**
	 * Top y pixel of the vertical thumb; 15 is just below the up arrow.
	 */
	int thumbPos;
	private boolean cursorSet;
	/**
	 * Set by any 'X' or 'Y' row and never cleared here; it stops column overflow from showing the
	 * horizontal scroll bar.
	 */
	private boolean fullWidth;
	/**
	 * Last clicked cell, kept so that handleMouseRelease can clear its pressed state.
	 */
	private Cell selectedCell;
	private boolean leftArrowPressed;
	private boolean rightArrowPressed;
	private boolean upArrowPressed;
	private boolean downArrowPressed;
	/**
	 * Left x pixel of the horizontal thumb; paint computes it and handleMousePress uses it to tell
	 * clicks left and right of the thumb.
	 */
	private int thumbX;
	/**
	 * When true, endEdit writes the text field back into its cell, setCellText reports a change
	 * even for equal text, and sendEditCell sends STRONG instead of NOMENU.
	 */
	boolean menuEnabled;

	/**
	 * Row and column of the cell being edited, -1 when no editor is open; startEdit compares
	 * against them so that the same cell is not opened twice.
	 */
	int editRow = -1;
	int editCol = -1;

	boolean dirtyFlag;


	@Override
	public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y,
							   final int w, final int h) {
		// Repaints only in native mode, since web mode has no component; returning true asks AWT
		// to keep sending updates.
		if (this.context.linked == null)
			this.component.repaint();
		return true;
	}

	/**
	 * Binds the table to control id of the host dialog. In native mode it takes the widget at the
	 * control's index in the view panel; in web mode it sizes itself from the control's template
	 * entry.
	 */
	public CellTable(final CtrlWindow context, final int id) {
		this.context = context;
		this.id = id;
		this.host = (DialogFrame) this.context.frame;

		this.frozenRows = 0; //header rows
		this.rows = new Vector(12, 10); //rows to be displayed
		this.colOffset = 0; //first displayed column
		this.topRow = this.frozenRows; //top row is the first not header row
		this.visibleRows = 0; //number of displayed rows

		this.selectedRow = -1; //no current selection
		this.selectedCol = -1;
		this.cellX = 0;
		this.cellY = 0;
		this.font = FontSettings.getInstance().tooltipFont;
		this.bgColor = Color.white.getRGB();
		this.selColor = Color.blue.getRGB();
		this.firstEditCol = 0; //first column drawn as selected

		this.component = null;
		this.width = 0;
		this.height = 0;
		int index;

		//search the control in the dialog
		if ((index = this.host.dialog.findControl(this.id)) == -1) {
			// On a bad id a message is shown, MainMvConf.spareP is cleared and construction stops
			// with component still null.
			this.host.ctrl.view.showMessage("MyTable : wrong id");
			MainMvConf.spareP = false;
			return;
		}
		//select the user interface
		if (this.context.linked == null) {
			//native interface
			this.component = (JComponent) this.host.viewPanel.getComponent(index); //get source component
			this.bounds = this.component.getBounds();
			// Bounds are moved to the origin so that paint and the hit tests work in
			// component-local pixels.
			this.bounds = new Rectangle(0, 0, this.bounds.width, this.bounds.height);
			//register this table on the widget that draws it
			if (this.component instanceof FrameListener) {
				((FrameListener) this.component).handler = this;
			} else if (this.component instanceof StyledLabel) {
				((StyledLabel) this.component).shapePainter = this;
			} else {
				// Only FrameListener and StyledLabel widgets can host the table: the table is
				// stored on them as handler or shapePainter, and any other widget type is rejected
				// like a bad id.
				this.host.ctrl.view.showMessage("MyTable : wrong control type");
				MainMvConf.spareP = false;
				return;
			}

			this.width = this.bounds.width;
			this.height = this.bounds.height;
			// updateThumb divides by height, so it runs only after width and height are set.
			this.updateThumb();
		} else {
			//web interface
			Control p;
			// In web mode the size comes from the template control scaled by 6/4 and 11/8; a 200
			// by 80 control gives a 300 by 110 table.
			if ((p = (Control) this.host.dialog.controls.get(index)) == null) {
				this.host.ctrl.view.showMessage("MyTable : wrong id");
				MainMvConf.spareP = false;
				return;
			}

			//size derived from the control size
			this.width = p.width * 6 / 4;
			this.height = p.height * 11 / 8;
			this.bounds = new Rectangle(0, 0, this.width, this.height);
		}
	}

	/**
	 * Maps topRow to the thumb's pixel position on the track between the up arrow (15) and
	 * height-30, less 15 more when both bars show. Example: height 200, one bar, 50 rows with 2
	 * headers gives delta 48; topRow 26 gives 24*170/48+15 = 100.
	 */
	final void updateThumb() {
		int xm = 0;

		//leave room for the horizontal scroll bar
		if (this.hasHScroll && this.hasVScroll)
			xm = 15;

		//map the top row to a pixel position of the thumb
		final double delta = this.rows.size() - this.frozenRows; //number of scrollable rows
		// Number of body rows scrolled off above the view.
		final double subDelta = this.topRow - this.frozenRows; //rows scrolled away
		this.thumbPos = 15;
		// With no body rows the ratio has no divisor, so the thumb stays at the top.
		if (delta != 0) {
			this.thumbPos =
					(int)
							(subDelta
									* (this.height -
									(xm + 30))
									/ delta
									+ 15);
		}

		// Keeps the thumb above the down arrow when rounding or a large topRow would push it past
		// the track.
		if (this.thumbPos > this.height - 30 - xm)
			this.thumbPos = this.height - 30 - xm;
	}

	/**
	 * Handles pointer moves in two zones: dragging the vertical thumb and resizing a column from a
	 * header edge. notMovedP true means a plain hover: the thumb is not moved, but the resize
	 * cursor can still be shown.
	 */
	final void dragThumb(final int x, final int y, final boolean notMovedP) {
		CellGrid row;
		int i, j;
		int x2;
		int y2 = 0;
		Cell cell;
		int xm = 0; //height of the horizontal scroll bar
		int yOff = 0; //extra height of the header drag area
		int ctrlHeight = 8; //half width of the column edge drag area

		//leave room for the horizontal scroll bar
		if (this.hasHScroll && this.hasVScroll)
			xm = 15;

		//drag of the vertical scroll thumb
		if (x > this.width - 45 &&
				y > 15 && y < this.height - 30 - xm &&
				y > this.thumbPos - 45 && y < this.thumbPos + 45) {
			// Reached when the pointer is within 45 px of the right edge, inside the track and
			// within 45 px of the thumb, a wide zone so that fast drags keep hold of it; a locked
			// host ignores the drag.
			if (notMovedP == true || this.host.locked)
				return;

			this.thumbPos = y;

			xm = 0;
			if (this.hasHScroll && this.hasVScroll)
				xm = 15;

			final double delta = this.rows.size() - this.frozenRows; //number of scrollable rows
			// Inverse of updateThumb. With the example above, thumbPos 100 gives (85*48)/170 + 2 =
			// 26.
			this.topRow = (int) ((this.thumbPos - 15) * delta) / (this.height - (xm + 30)) + this.frozenRows; //top row from thumb position

			if (this.topRow < this.frozenRows)
				this.topRow = this.frozenRows;
			if (this.topRow > this.rows.size() - 1)
				this.topRow = this.rows.size() - 1;
			// Positions within about 31 px of either end snap to the last row or to the first body
			// row, so the ends can be reached despite rounding.
			if (this.thumbPos >= this.height - 31.349999999999998 - 2 * xm) //scroll to the bottom
				this.topRow = this.rows.size() - 1;
			if (this.thumbPos < 31.349999999999998) //scroll to the top
				this.topRow = this.frozenRows;
			this.component.repaint();
			return;
		}

		//height of the header rows
		row = null;
		y2 = 0;
		// Sums the header heights into y2; row is left holding the result of getRow for the last
		// header index, and its cells give the column edges.
		for (i = 0; i < this.frozenRows; i++)
			if ((row = this.getRow(i)) != null)
				y2 += row.defaultHeight;

		ctrlHeight = 8;
		yOff = 0;

		//wider area while a column is being resized
		if (!notMovedP && this.cursorSet) {
			// While a resize is already in progress, the edge zone widens to 30 px and the header
			// zone extends 20 px down, so the drag is not lost when the pointer moves fast.
			ctrlHeight = 30;
			yOff = 20;
		}

		//column edge in the header: resize the column
		if (row != null && row.cells.size() >= 2 && y <= y2 + yOff && y2 > this.frozenRows) {
			// x2 is the left pixel of column j, counting from colOffset like paint does.
			for (j = this.colOffset, x2 = 0; j < row.cells.size(); j++) {
				if ((cell = row.getCell(j)) != null) {
					// The pointer must be within ctrlHeight of the column's right edge and off the
					// scroll bar. Resizing also needs AddressUtils.findRange over the
					// description's drops to return 0 for this id.
					if (x >= x2 + cell.width - ctrlHeight && x <= x2 + cell.width +
							ctrlHeight &&
							AddressUtils.findRange(this.context.description.getDrops(),
									this.context.description.getDropCount(), this.id) == 0 && (x < this.width - 15 || !this.hasHScroll)) //start drag
					{
						this.component.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
						this.cursorSet = true;
						if (!notMovedP) {
							// The new width is the distance from the column's left edge to the
							// pointer, and it is applied to that column in every row.
							this.setColumnWidth(j, x - x2);
							this.component.repaint();
						}
						return;
					}
					x2 += cell.width;
				}
			}
		}

		// Restores the default cursor once the pointer leaves the edge zone.
		if (this.cursorSet) //moved out of the column edge
		{
			this.cursorSet = false;
			this.component.setCursor(MainMvConf.defaultCursor);
		}
	}

	/**
	 * Returns null both for out-of-range indexes and for null slots.
	 */
	final CellGrid getRow(final int currentRow) {
		if (currentRow >= 0 && currentRow < this.rows.size())
			return (CellGrid) this.rows.elementAt(currentRow);
		else
			return null;
	}

	/**
	 * Splits cells on tabs (at most 512 fields) into a new CellGrid and stores it by mode: 'T' and
	 * 'X' append a header row, 'A' and 'Y' append a body row, 'I' inserts at currentRow and 'R'
	 * replaces or extends at currentRow; any other mode stores nothing. defaultWidth becomes padX
	 * and selects the font style (1 bold, 2 italic, 3 both), and paddingY becomes padY.
	 */
	final void insertRows(final String cells, final char mode, final int currentRow,
						  final int opts, final int bgc,
						  final int fgc, final int sc, final int hc, final int firstRow,
						  final int firedFlag, final int defaultWidth,
						  final int paddingY) {
		boolean addP = false;
		String[] parts;
		int count;

		//split the tab separated cell texts
		if ((count = (parts = AddressUtils.splitFields('\t', cells, 512)).length) == 0)
			return;

		//header row
		if (mode == 'T' || mode == 'X') {
			// frozenRows counts the first rows while header rows are appended at the end, so
			// header rows have to be inserted before any body row.
			this.frozenRows++;

			//the top row is the first not header row
			this.topRow = this.frozenRows;

			// The settings passed with a header row become table-wide: focus mode, background,
			// highlight colour and the first column drawn as selected.
			this.focusMode = opts;
			this.bgColor = bgc;
			this.selColor = hc;
			this.firstEditCol = firstRow;
		}

		// The row keeps padX and padY so that saveTable, loadTable and sendRows can carry them.
		final CellGrid row = new CellGrid(this);
		row.padX = defaultWidth;
		row.padY = paddingY;
		// paddingY adds to both the row height and the font size; for example 4 makes the row 4 px
		// taller and its font 4 points larger.
		row.defaultHeight += paddingY;

		//row font with enlarged size
		if (this.context.linked == null &&
				paddingY != 0) {
			// The row font is built only in native mode and only when paddingY is non-zero;
			// otherwise measureCell falls back to the fonts from FontSettings.
			int fontStyle = Font.PLAIN;
			if (defaultWidth == 1)
				fontStyle = Font.BOLD;
			else if (defaultWidth == 2)
				fontStyle = Font.ITALIC;
			else if (defaultWidth == 3)
				fontStyle = Font.ITALIC | Font.BOLD;

			row.font = new Font(FontSettings.getInstance().fontFamily,
					fontStyle,
					FontSettings.getInstance().fontSize + paddingY);
		}

		CellGrid refRow = null; //header row, gives the column widths
		// New cells start at the width of the same column in row 0, so body rows line up with the
		// header before they are measured.
		if (this.frozenRows > 0)
			refRow = this.getRow(0);

		int x2;

		for (x2 = 0; x2 < count; x2++) {
			int refWidth = 0;
			Cell refCell = null;

			if (refRow != null)
				refCell = refRow.getCell(x2);

			//same column width as the header
			if (refCell != null)
				refWidth = refCell.width;

			final Cell cell =
					new Cell(row,
							refWidth,
							parts[x2],
							opts,
							bgc,
							fgc,
							sc);
			row.cells.add(cell);
			// measureCell can widen the whole column in every row when this cell's text needs more
			// room.
			this.measureCell(cell,
					false,
					row.cells.size() - 1,
					cell.width);
		}

		if (mode == 'T' || mode == 'A' || mode == 'X' || mode == 'Y') {
			//add the row at the end
			this.rows.add(row);
		} else if (mode == 'I') {
			addP = true;
			// Vector.insertElementAt requires currentRow between 0 and the row count, otherwise it
			// throws.
			this.rows.insertElementAt(row, currentRow);

			//shift the current selection
			if (this.selectedRow != -1 && this.selectedRow >= currentRow) {
				// The selection follows its row: with row 5 selected, an insert at 3 moves the
				// selection to 6.
				this.selectedRow++;
				if (this.selectedRow >= this.rows.size())
					this.selectedRow = -1;
			}
		} else {
			if (mode == 'R') //replace or append row given its number in vector
			{
				if (this.getRow(currentRow) != null)
					this.rows.setElementAt(row, currentRow);
				else {
					addP = true;
					// setSize pads with null slots; for example 3 rows and currentRow 6 leaves
					// slots 3 to 5 null, with the new row at 6.
					if (currentRow >= this.rows.size()) {
						this.rows.setSize(currentRow + 1);
						this.rows.setElementAt(row, currentRow);
					} else
						this.rows.setElementAt(row, currentRow);
				}
			}
		}

		// Row count changed, so the thumb position is recomputed before anything is redrawn.
		this.updateThumb();

		//full width rows never show the horizontal scroll bar
		if (mode == 'X' || mode == 'Y')
			this.fullWidth = true;


		// In native mode a non-zero firedFlag skips the repaint. In web mode the row is forwarded
		// and sendRows receives, in order, opts, the colours, 0, firstRow and firedFlag in its
		// positional parameters.
		if (this.context.linked == null) {
			if (firedFlag == 0) {
				if (addP == true)
					this.updateAndRepaint(null); //all table
				else {
					Rectangle r = null;
					// A replaced row repaints only its own strip plus the scroll bar column, whose
					// thumb may have moved.
					if ((r = this.cellBounds(currentRow, -1)) != null)
						this.updateAndRepaint(r); //one row
					this.component.repaint(this.width - 15, 0, this.width, this.height);
				}
			}
		} else
		{
			//send the row to the web client
			this.sendRows(row,
					mode,
					currentRow,
					opts,
					bgc,
					fgc,
					sc,
					hc,
					0,
					firstRow,
					firedFlag);
		}
	}

	/**
	 * With notMovedP true the call only probes: it runs the row hit test, then restores the old
	 * selection and returns. Otherwise it closes any editor, handles scroll bar clicks, selects
	 * the clicked row and column, mirrors them into host.ctrl.pending and scrollPos, and
	 * dispatches the table event.
	 */
	final void handleMousePress(final int mouseX, final int mouseY, final
	int redrawed, final boolean notMovedP) {
		//end edit the item
		if (!notMovedP)
			this.endEdit(true);

		//click on the vertical scroll bar
		if (!notMovedP && this.hasVScroll) {
			// z lifts the down arrow above the horizontal bar when both bars show.
			int z = 0;
			if (this.hasHScroll)
				z = 15;
			//up arrow
			if (mouseX > this.width - 15 && mouseY < 15) {
				// Arrow flags stay set until clearHighlights runs on mouse release, so paint shows
				// the arrow as pressed meanwhile.
				this.upArrowPressed = true;
				this.scrollUp();
				return;
			}
			//down arrow
			if (mouseX > this.width - 15 && mouseY > this.height - 15 - z) {
				this.downArrowPressed = true;
				this.scrollDown();
				return;
			}

			// In the vertical bar a click on the thumb does nothing here, since dragging is done
			// by dragThumb; clicks above or below the thumb page up or down.
			if (mouseX > this.width - 15) {
				//on the thumb
				if (mouseY >= this.thumbPos && mouseY <= this.thumbPos + 15)
					return;

					//above the thumb
				else if (mouseY < this.thumbPos) {
					this.pageUp();
					return;
				}
					//below the thumb
				else {
					this.pageDown();
					return;
				}
			}
		}

		//click on the horizontal scroll bar
		if (!notMovedP && this.hasHScroll) {
			int z = 0;
			if (this.hasVScroll)
				z = 15;
			//left arrow
			if (mouseX < 15 && mouseY > this.height - 15) {
				this.leftArrowPressed = true;
				this.scrollLeft();
				return;
			}
			//right arrow
			if (mouseX > this.width - 15 - z && mouseY > this.height - 15) {
				this.rightArrowPressed = true;
				this.scrollRight();
				return;
			}

			//left or right of the thumb
			if (mouseX < this.thumbX && mouseY > this.height - 15) {
				// Clicks on the track left or right of the horizontal thumb step one column, like
				// the arrows.
				this.leftArrowPressed = true;
				this.scrollLeft();
				return;
			}
			if (mouseX > this.thumbX + 15 && mouseY > this.height - 15) {
				this.rightArrowPressed = true;
				this.scrollRight();
				return;
			}
		}

		// The old selection is kept for the probe case and for header clicks, which both put it
		// back.
		final int oldRow = this.selectedRow;
		final int oldCol = this.selectedCol;
		Rectangle oldSelBounds = new Rectangle();
		Rectangle r = new Rectangle();
		CellGrid newRow;
		boolean found = false;
		int rowY = 0;
		boolean changeFont = false;
		int j;
		int x2;
		Cell clickedCell;
		// Walks rows in drawing order (headers, then from topRow on), summing heights into rowY,
		// and stops at the first row that doesn't fit, exactly as paint does.
		for (j = 0; j < this.rows.size(); j++) {
			if (j >= this.topRow || j < this.frozenRows) {
				if ((newRow = (CellGrid) this.rows.elementAt(j)) == null)
					continue;
				// The click targets only rows that paint would have drawn, so a click below the
				// last fully visible row selects nothing.
				if (rowY + newRow.defaultHeight > this.height) {
					break;
				}
				//bounds of the previous selection
				if (!notMovedP && j == oldRow) {
					oldSelBounds.setBounds(0, rowY, this.width, newRow.defaultHeight);
					this.component.invalidate();
				}

				// The comparisons are strict, so a click exactly on the line between two rows hits
				// neither.
				if (mouseY > rowY && mouseY < rowY + newRow.defaultHeight) //selected row
				{
					if (!notMovedP) {
						r.setBounds(0, rowY, this.width, newRow.defaultHeight);
						this.component.invalidate();
					}
					this.selectedRow = j;
					this.host.ctrl.pending = j;
					this.selectedCol = -1;
					this.host.ctrl.scrollPos = -1;
					//find the clicked column
					x2 = 0;
					// x2 is the left edge of column j2; a click exactly on an edge matches no
					// column and selectedCol stays -1.
					for (int j2 = this.colOffset; j2 < newRow.cells.size(); j2++) {
						if ((clickedCell = newRow.getCell(j2)) == null)
							continue;

						if (mouseX >= x2 + clickedCell.width || mouseX <= x2) {
							x2 += clickedCell.width;
							continue;
						}

						this.selectedCol = j2;
						this.host.ctrl.scrollPos = j2;

						//press a button cell
						if (!notMovedP) {
							// Cells whose imageOffset is 99999 get the pressed flag here, and
							// clearHighlights resets it on release.
							if (clickedCell.imageOffset == 99999 && !clickedCell.pressed) {
								clickedCell.pressed = true;
								changeFont = true;
							}
							this.selectedCell = clickedCell;
						}
						break;
					}
					found = true;
					break;
				}

				rowY += newRow.defaultHeight;
			}
		}

		//only a test: restore the selection
		if (notMovedP) {
			// Restoring both fields undoes the selection change the loop made during the probe.
			this.selectedRow = oldRow;
			this.selectedCol = oldCol;
			return;
		}

		if (found) {
			//header rows can't be selected
			if (this.selectedRow < this.frozenRows) {
				// A click on a header row puts the old selection back but still dispatches the
				// event.
				this.selectedRow = oldRow;
				this.selectedCol = oldCol;
			}

			// validate runs only when the highlight moved and is visible, or when a button cell
			// was pressed.
			if ((this.selectedRow != oldRow && this.bgColor != this.selColor &&
					this.selColor != 1) || changeFont) {
				this.component.validate();
			}

			// The event goes to the host controller with the table id and the caller's redrawed
			// value.
			this.host.ctrl.dispatchEvent(this.id, redrawed, 0);
		} else
		{
			this.component.validate();
		}
	}

	/**
	 * Each scroll method closes the editor before moving, since the editor sits at the pixel
	 * position of the current layout.
	 */
	private void scrollLeft() {
		// colOffset 0 is the first column, so the view can't move further left.
		if (this.colOffset - 1 < 0)
			return; //first column
		this.endEdit(true);
		this.colOffset--;
		this.updateAndRepaint(null);
	}

	private void scrollRight() {
		if (this.colOffset + 1 < 0)
			return;
		this.endEdit(true);
		this.colOffset++;
		this.updateAndRepaint(null);
	}

	/**
	 * Stops at the first body row, since header rows are drawn anyway.
	 */
	private void scrollUp() {
		if (this.topRow - 1 < this.frozenRows)
			return; //first scrollable row
		this.endEdit(true);
		this.topRow--;
		this.updateAndRepaint(null);
	}

	/**
	 * A page moves by visibleRows-1 so that one row stays in view; with topRow 20, 8 visible rows
	 * and 1 header, topRow becomes 13. visibleRows includes the header rows. When a full page
	 * would reach into the headers, it moves a single row instead.
	 */
	private void pageUp() {
		if (this.topRow - this.visibleRows + 1 >= this.frozenRows) {
			this.endEdit(true);
			this.topRow = this.topRow - this.visibleRows + 1;
			this.updateAndRepaint(null);
		} else {
			this.scrollUp();
		}
	}

	/**
	 * topRow may go up to the last row, so the final row can be scrolled to the top by itself.
	 */
	private void scrollDown() {
		if (this.topRow + 1 > this.rows.size() - 1)
			return; //last row
		this.endEdit(true);
		this.topRow++;
		this.updateAndRepaint(null);
	}

	/**
	 * Mirrors pageUp; when a full page would pass the last row it moves a single row instead.
	 */
	private void pageDown() {
		if (this.topRow + this.visibleRows - 1 <= this.rows.size() - 1) {
			this.endEdit(true);
			this.topRow = this.topRow + this.visibleRows - 1;
			this.updateAndRepaint(null);
		} else {
			this.scrollDown();
		}
	}

	/**
	 * Maps arrow and page keys onto the scroll methods; other keys are ignored.
	 */
	final void handleKey(final int key) {

		if (key == KeyEvent.VK_UP) {
			this.scrollUp();
		} else if (key == KeyEvent.VK_DOWN) {
			this.scrollDown();
		} else if (key == KeyEvent.VK_PAGE_UP) {
			this.pageUp();
		} else if (key == KeyEvent.VK_PAGE_DOWN) {
			this.pageDown();
		} else if (key == KeyEvent.VK_LEFT) {
			this.scrollLeft();
		} else if (key == KeyEvent.VK_RIGHT) {
			this.scrollRight();
		}
	}

	final void clearRows() {
		// Truncating to frozenRows keeps the header rows and drops every body row.
		this.endEdit(true);

		//leave just the header rows
		this.rows.setSize(this.frozenRows);
		this.topRow = this.frozenRows;
		this.selectedRow = -1;
		this.selectedCol = -1;
		// Column widths are measured again from the header rows that remain.
		this.recalcWidths();


		if (this.context.linked == null)
			this.updateAndRepaint(null);
		else
			this.context.view.invalidate(this.id);
	}

	/**
	 * Sets each column to the width of its widest text. For column i, newWidth restarts at 0 and
	 * every row's cell i is measured: the first cell sets the column, and later wider ones widen
	 * it, so a column can also shrink. The loop ends at the first column that some non-null row
	 * lacks.
	 */
	private void recalcWidths() {
		int i, j;
		int newWidth;
		boolean cycleP = true;

		// In web mode component is null, so nothing is measured here.
		if (this.component == null)
			return;

		i = 0;
		while (cycleP) {
			newWidth = 0;
			boolean anyRow = false;
			for (j = 0; j < this.rows.size(); j++) {
				CellGrid newRow;
				if ((newRow = (CellGrid) this.rows.elementAt(j)) != null) {
					anyRow = true;
					Cell refCell = null;
					if ((refCell = newRow.getCell(i)) == null) {
						cycleP = false;
						break;
					}
					newWidth = this.measureCell(refCell, false, i, newWidth);
				}
			}
			//no rows at all: nothing to measure
			if (!anyRow)
				cycleP = false;
			// With no non-null rows the loop would never end, so anyRow stops it.
			i++;
		}
	}

	/**
	 * Hands the table and file name to PagePrinter.
	 */
	public final void startExport(final String fileName) {
		new PagePrinter(this, fileName);
	}

	/**
	 * Writes one line per non-null row, body rows only unless topP is true, using a cell's tooltip
	 * instead of its text when it has one. Aligned mode pads each column with spaces to its
	 * longest text in characters; comma mode turns commas inside texts into spaces and joins cells
	 * with commas. Returns false when the writer can't be opened or on an IOException.
	 */
	public final boolean saveText(final String fileName, final boolean topP,
								  final boolean commaSeparated) {
		Writer out;
		CellGrid row;
		Cell cell;
		String s;
		String text;
		int i, j, k;
		// Column widths are tracked for up to 1000 columns.
		int[] xpos = new int[1000];

		try {
			if ((out = FileUtil.openWriter(fileName,
					null, "w", true)) == null)
				return false;

			for (i = 0; i < 1000; i++)
				xpos[i] = 0;

			//first row to save
			int first = this.frozenRows;
			if (topP == true)
				first = 0;

			//column widths for the aligned layout
			if (!commaSeparated)
				for (i = first; i < this.rows.size(); i++)
					if ((row = (CellGrid) this.rows.elementAt(i)) != null)
						for (j = 0; j < row.cells.size(); j++)
							if ((cell = (Cell) row.cells.elementAt(j)) != null) {
								if (cell.tooltip == null)
									text = cell.text;
								else
									text = cell.tooltip;
								// Example: texts "ab" and "abcd" in one column give width 4, so
								// "ab" is written as "ab  " followed by the separating space.
								if ((k = text.length()) > xpos[j])
									xpos[j] = k;
							}

			//write line by line
			for (i = first; i < this.rows.size(); i++) {
				if ((row = (CellGrid) this.rows.elementAt(i)) != null) {
					s = "";
					for (j = 0; j < row.cells.size(); j++)
						if ((cell = (Cell) row.cells.elementAt(j)) != null) {
							if (cell.tooltip == null)
								text = cell.text;
							else
								text = cell.tooltip;

							if (!commaSeparated) {
								//pad to the column width
								for (k = text.length(); k < xpos[j]; k++)
									text += " ";
								s += text + " ";
							} else {
								text = text.replace(',', ' ');
								// No comma is written after the last cell, so each line has one
								// field per cell.
								if (j != row.cells.size() - 1)
									text += ",";
								s += text;
							}
						}

					// Lines end in CRLF whatever the platform.
					Formatter.write(out,
							"%s\r\n",
							new Object[]{s});
				}
			}

			// The writer is closed only on the success path.
			FileUtil.closeQuietly(out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the format loadTable reads: a first line with the row count and the header count,
	 * then per non-null row "cells height padX padY" followed by a tab and, for each cell, "width
	 * border bg highlight fg fontType fontSize imageOffset", a tab, the text and a tab. Null rows
	 * are skipped, so the declared count can be larger than the number of row lines.
	 */
	public final boolean saveTable(final String fileName) {
		int i, j;
		CellGrid row;
		Cell cell;
		Writer out;
		String s, s2;

		try {
			if ((out = FileUtil.openWriter(fileName, null,
					"w", true)) == null)
				return false;

			//row count and header row count
			Formatter.write(out, "%d %d\r\n", this.rows.size(), this.frozenRows);

			for (i = 0; i < this.rows.size(); i++) {
				if ((row = (CellGrid) this.rows.elementAt(i)) != null) {
					//row attributes
					s = Formatter.format("%d %d %d %d\t", row.cells.size(),
							row.defaultHeight, row.padX, row.padY);

					// Colours go through BigInteger for the %lu conversion.
					for (j = 0; j < row.cells.size(); j++)
						if ((cell = (Cell) row.cells.elementAt(j)) != null) {
							//width and colours
							s2 = Formatter.format("%d %lu %lu %lu %lu ", cell.width,
									BigInteger.valueOf(cell.borderColor),
									BigInteger.valueOf(cell.backgroundColor),
									BigInteger.valueOf(cell.highlightColor),
									BigInteger.valueOf(cell.foregroundColor));
							s += s2;

							//font
							s2 = Formatter.format("%d %d %d\t", cell.fontType,
									cell.fontSize, cell.imageOffset);
							s += s2;

							if (cell.text != null)
								s += cell.text;
							// The image reference follows a ":bmp:" marker inside the text field,
							// where loadTable splits it off again.
							if (cell.tooltip != null) //image reference
								s += ":bmp:" + cell.tooltip;

							s += "\t";
						}

					Formatter.write(out,
							"%s\r\n",
							new Object[]{s});
				}
			}

			FileUtil.closeQuietly(out);
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	//--------------------------------------------------

	public final boolean loadTable(final String fileName) {
		// Reads the saveTable format. Blank lines are skipped; index counts the other lines, so
		// the row at line index is stored as row index-1. The first line resets scroll and
		// selection state and sets frozenRows. A row line with fewer than two tab fields ends
		// reading. Returns false if the file can't be opened.
		BufferedReader in;
		int j, k;
		final BufferedReader[] readers = new BufferedReader[1];
		String line;
		String baseDir;
		int size = 0;
		int index = -1;
		Vector tab;
		CellGrid row;
		Cell cell;
		String[] parts;
		int handle;
		int width;
		int border = 0;
		int bg = 0;
		int hl = 0;
		int fg = 0;
		int fs = 0;
		int fsn = 0;
		int xofs = 0;
		int bmpPos;

		try {
			if (false) throw (new IOException(""));

			tab = new Vector();
			if ((in = FileUtil.openReader(fileName, null,
					"r", false)) == null)
				return false;

			readers[0] = in;
			// baseDir is passed to readContinuedLine, which reads through the readers array, and
			// the reader left there is closed at the end.
			baseDir = FileUtil.resolvePath(fileName);

			while ((line = FileUtil.readContinuedLine(readers, baseDir)) !=
					null) {
				if (line.equals(""))
					continue;
				++index;

				//first line: row count and header row count
				if (index == 0) {
					// Formatter.parse appends the values it reads to tab, so tab is emptied first;
					// with fewer than two numbers reading stops.
					tab.setSize(0);
					Formatter.parse(line, "%d %d", tab);
					if (tab.size() < 2)
						break;
					size = ((Integer) tab.elementAt(0)).intValue();
					this.frozenRows = ((Integer) tab.elementAt(1)).intValue();

					//reset the table
					this.rows = new Vector(12, 10);
					// A new Vector replaces the rows, so the loaded rows follow the header line.
					this.colOffset = 0;
					this.topRow = this.frozenRows;
					this.visibleRows = 0;
					this.selectedRow = -1;
					this.selectedCol = -1;
					this.cellX = 0;
					this.cellY = 0;
					if (this.context.linked != null)
						this.context.view.invalidate(this.id);

					continue;
				}

				//row line: row attributes followed by the cells
				if ((parts = AddressUtils.splitFields('\t',
						line, 512)).length < 2) {
					// index is stepped back so that it still counts only the row lines actually
					// read.
					index--;
					break;
				}
				row = new CellGrid(this);

				tab.setSize(0);
				Formatter.parse(parts[0], "%d %d %d %d", tab);
				if (tab.size() < 2)
					break;
				// handle is the declared cell count; the row's only required attributes are that
				// count and the height, and padX and padY default to 0.
				handle = ((Integer) tab.elementAt(0)).intValue();
				row.defaultHeight = ((Integer) tab.elementAt(1)).intValue();
				if (tab.size() > 2)
					row.padX = ((Integer) tab.elementAt(2)).intValue();
				else
					row.padX = 0;
				if (tab.size() > 3)
					row.padY = ((Integer) tab.elementAt(3)).intValue();
				else
					row.padY = 0;

				//row font with enlarged size
				if (this.context.linked == null &&
						row.padY != 0) {
					int fsx = Font.PLAIN;
					if (row.padX == 1)
						fsx = Font.BOLD;
					else if (row.padX == 2)
						fsx = Font.ITALIC;
					else if (row.padX == 3)
						fsx = Font.ITALIC | Font.BOLD;

					row.font = new Font(FontSettings.getInstance().fontFamily,
							fsx,
							FontSettings.getInstance().fontSize + row.padY);
				}

				// The colours and font values are reset per row, but inside a row a cell whose
				// optional fields are absent keeps the previous cell's font type, size and image
				// offset.
				border = 0;
				bg = 0;
				hl = 0;
				fg = 0;
				fs = 0;
				fsn = 0;
				xofs = 0;
				// k walks the tab fields: field 0 holds the row attributes, then each cell uses
				// two fields, its attributes and then its text.
				k = 1;
				for (j = 0; j < handle; j++) {
					// A row with fewer fields than declared keeps only the j cells read so far.
					if (k >= parts.length) {
						row.cells.setSize(j);
						break;
					} else
						tab.setSize(0);

					Formatter.parse(parts[k++], "%d %lu %lu %lu %lu %d %d %d",
							tab);
					if (tab.size() < 5)
						break;
					width = ((Integer) tab.elementAt(0)).intValue();
					// BigInteger.intValue keeps the low 32 bits, so colours written unsigned come
					// back as the same packed int.
					border = ((BigInteger) tab.elementAt(1)).intValue();
					bg = ((BigInteger) tab.elementAt(2)).intValue();
					hl = ((BigInteger) tab.elementAt(3)).intValue();
					fg = ((BigInteger) tab.elementAt(4)).intValue();
					if (tab.size() > 5)
						fs = ((Integer) tab.elementAt(5)).intValue(); //fontType
					if (tab.size() > 6)
						fsn = ((Integer) tab.elementAt(6)).intValue(); //fontSize
					if (tab.size() > 7)
						xofs = ((Integer) tab.elementAt(7)).intValue(); //imageOffset

					cell =
							new Cell(row,
									width,
									parts[k++],
									border,
									bg,
									hl,
									fg);
					cell.fontType = fs;
					cell.fontSize = fsn;
					cell.imageOffset = xofs;

					//cell font with enlarged size
					if (this.context.linked == null &&
							cell.fontSize != 0) {
						int fsx = Font.PLAIN;
						if (cell.fontType == 1)
							fsx = Font.BOLD;
						else if (cell.fontType == 2)
							fsx = Font.ITALIC;
						else if (cell.fontType == 3)
							fsx = Font.ITALIC | Font.BOLD;

						cell.font =
								new Font(FontSettings.getInstance().fontFamily,
										fsx,
										FontSettings.getInstance().fontSize + cell.fontSize);
					}

					row.cells.add(cell);
					// Example: the text "Total:bmp:pic.png" becomes text "Total" and tooltip
					// "pic.png", and the image is loaded with this table as its observer.
					if ((bmpPos = cell.text.indexOf(":bmp:")) != -1) {
						//split off the image reference
						cell.tooltip = cell.text.substring(bmpPos + 5);
						cell.text = cell.text.substring(0, bmpPos);
						cell.image = DialogFrame.loadImage(this.context,
								cell.tooltip,
								this);
					} else {
						cell.image = null;
					}
				}

				this.rows.add(row);
				if (this.context.linked != null) {
					// In web mode rows within the header count are sent as 'R' at their index and
					// the others as 'A' appends.
					k = 'A';
					if (index - 1 < this.frozenRows)
						k = 'R';
					this.sendRows(row,
							(char) k,
							index - 1,
							border, bg, hl, fg,
							this.selColor,
							row.defaultHeight, -1, 0);
				}
			}

			// index ends as the number of row lines read; when it differs from the declared count,
			// rows is resized to it, so a file declaring 5 rows but holding 3 keeps 3.
			if (index != size && index >= 0)
				this.rows.setSize(index);
			// readContinuedLine may have replaced the reader in the array, so the one found there
			// is the one closed.
			if ((in = readers[0]) != null) {
				FileUtil.closeQuietly(in);
				readers[0] = null;
			}
			if (this.context.linked == null)
				this.updateAndRepaint(null);
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	//--------------------------------------------------

	public final void paint(final Graphics g) {
		// Draws the background, the visible rows, the selection outline, the scroll bars and the
		// border. The scroll bar flags and visibleRows are reset and rebuilt here, so the mouse
		// handlers and sortRows see the state of the last paint.
		Rectangle r = null;
		Color c;
		Cell cell;
		Rectangle selBounds = null;
		CellGrid newRow;
		int j, j2, k2;
		int z = 0;
		int[] xx = new int[3];
		int[] yy = new int[3];

		// z is the room kept for the horizontal bar, known from the previous paint at first.
		if (this.hasHScroll)
			z = 15;

		// Width and height are refreshed from bounds on each paint.
		this.width = this.bounds.width;
		this.height = this.bounds.height;

		//fill background
		c = new Color(this.bgColor);
		g.setColor(c);
		MainMvConf.fillGradient((Graphics2D) g, c, 0, 0, this.width, this.height);

		g.setFont(this.font);

		//scroll bars are recomputed while drawing
		this.hasHScroll = false;
		// The loop below sets the flags again from what does or doesn't fit.
		this.hasVScroll = false;
		this.visibleRows = 0;

		this.cellY = 0;
		for (j2 = 0; j2 < this.rows.size(); j2++) {
			// Header rows are drawn whatever topRow is; body rows above topRow are skipped.
			if (j2 < this.topRow && j2 >= this.frozenRows)
				continue;
			if ((newRow = (CellGrid) this.rows.elementAt(j2)) == null)
				continue;

			// The first row that doesn't fully fit above the horizontal bar ends the drawing and
			// turns on the vertical bar.
			if (this.cellY + newRow.defaultHeight > this.bounds.y + this.bounds.height -
					z) {
				this.hasVScroll = true;
				break;
			}

			//hilight current row
			if (j2 == this.selectedRow && this.selColor != 1) {
				// The highlight fills the whole row width before the cells are drawn over it.
				g.setColor(new Color(this.selColor));
				r = new Rectangle(0, this.cellY, this.width - 1, newRow.defaultHeight);
				selBounds = r;

				g.fillRect(r.x, r.y, r.width, r.height);
			}

			this.cellX = 0;
			for (k2 = this.colOffset; k2 < newRow.cells.size(); k2++) {
				cell = (Cell) newRow.cells.elementAt(k2);
				// A cell passing the right edge turns on the horizontal bar unless fullWidth is
				// set, and z becomes 15 for the rows after it.
				if (this.cellX + cell.width > this.bounds.x + this.bounds.width &&
						!this.fullWidth) {
					//doesn't fit on screen
					this.hasHScroll = true;
					z = 15;
				}

				if (j2 == this.selectedRow && k2 >= this.firstEditCol)
					cell.paint(g,
							this.cellX, this.cellY,
							true);
				else
					cell.paint(g,
							this.cellX, this.cellY,
							false);

				this.cellX += cell.width;

				//stop draw at edge
				if (this.cellX > this.bounds.x + this.bounds.width)
					break;
			}

			// visibleRows counts every drawn row, header rows included.
			this.visibleRows++;
			this.cellY += newRow.defaultHeight;
		}

		//draw current selection outline
		if (selBounds != null) {
			// The outline is drawn only when the highlight differs from the background; it is
			// black, or white when bgColor is 0, which is black.
			if (this.selColor != this.bgColor)
			{
				if (this.bgColor != 0)
					g.setColor(Color.black);
				else
					g.setColor(Color.white);

				g.drawRect(selBounds.x,
						selBounds.y - 1,
						selBounds.width,
						selBounds.height + 1);
			}
		}

		//scroll bars for scrolled content
		if (this.topRow > this.frozenRows)
			this.hasVScroll = true;
		// A scrolled view keeps its bar even when the rest fits, so it can be scrolled back. Next,
		// since a bar takes 15 px, one bar can crowd the content enough to need the other.
		if (this.colOffset > 0)
			this.hasHScroll = true;

		//one scroll bar may force the other
		if (this.hasHScroll && !this.hasVScroll && this.cellY > this.bounds.y +
				this.bounds.height - 15)
			this.hasVScroll = true;

		if (this.hasVScroll && !this.hasHScroll && this.cellX > this.bounds.x +
				this.bounds.width - 15 && !this.fullWidth)
			this.hasHScroll = true;

		//horizontal scroll bar
		if (this.hasHScroll) {
			// Horizontal bar along the bottom: track, left arrow, right arrow set in by z when the
			// vertical bar also shows, then the thumb.
			g.setColor(Color.white);
			g.fillRect(0,
					this.height - 15,
					this.width - 1,
					15 - 1);

			g.setColor(Color.black);
			g.drawRect(0,
					this.height - 15,
					this.width - 1,
					15 - 1);


			//left arrow
			if (this.leftArrowPressed) {
				g.setColor(Color.darkGray);
				g.fillRect(0,
						this.height - 15,
						15,
						15);
			}

			xx[0] = 15 - 4;
			yy[0] = this.height - 4;
			xx[1] = 4;
			yy[1] = this.height - 7;
			xx[2] = 15 - 4;
			yy[2] = this.height - 15 + 4;
			g.setColor(Color.gray);
			g.fillPolygon(xx, yy, 3);

			//right arrow
			z = 0;
			if (this.hasVScroll)
				z = 15;

			if (this.rightArrowPressed) {
				g.setColor(Color.darkGray);
				g.fillRect(this.width - 15 - z,
						this.height - 15,
						15,
						15);
			}

			xx[0] = this.width - 15 + 4 - z;
			yy[0] = this.height - 4;
			xx[1] = this.width - 4 - z;
			yy[1] = this.height - 7;
			xx[2] = this.width - 15 + 4 - z;
			yy[2] = this.height - 15 + 4;
			g.setColor(Color.gray);
			g.fillPolygon(xx, yy, 3);

			//thumb
			this.thumbX = 15;
			// The thumb moves by an equal share per column of row 0. Example: width 300, z 15 and
			// 10 cells give 28 px; colOffset 3 puts thumbX at 99, capped at width-30-z.
			if (this.rows != null && this.rows.size() > 0 && this.colOffset > 0) {
				if ((newRow = (CellGrid) this.rows.elementAt(0)) != null) {
					j = (this.width - z) / newRow.cells.size();
					this.thumbX = 15 + this.colOffset * j;

					j = this.width - 30 - z;
					if (this.thumbX > j)
						this.thumbX = j;
				}
			}

			r = new Rectangle(this.thumbX,
					this.height - 15 + 1,
					15 - 2,
					11);
			g.setColor(ColorEntry.lightGray);
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setColor(Color.white);
			g.drawLine(r.x, r.y + r.height - 1, r.x, r.y);
			g.drawLine(r.x, r.y, r.x + r.width, r.y);
			g.setColor(Color.white);
			g.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
			g.drawLine(r.x + r.width, r.y + r.height, r.x, r.y + r.height);
		}

		//vertical scroll bar
		if (this.hasVScroll) {
			// The vertical bar uses thumbPos from updateThumb; with both bars the down arrow moves
			// up by 15.
			g.setColor(Color.white);
			g.fillRect(this.width - 15,
					0,
					15 - 1,
					this.height - 1);
			g.setColor(Color.black);
			g.drawRect(this.width - 15,
					0,
					15 - 1,
					this.height - 1);

			//up arrow
			if (this.upArrowPressed) {
				g.setColor(Color.darkGray);
				g.fillRect(this.width - 15, 0, 15, 15);
			}

			xx[0] = this.width - 15 + 4;
			yy[0] = 15 - 4;
			xx[1] = this.width - 7;
			yy[1] = 4;
			xx[2] = this.width - 4;
			yy[2] = 15 - 4;
			g.setColor(Color.gray);
			g.fillPolygon(xx, yy, 3);

			//down arrow
			z = 0;
			if (this.hasHScroll) {
				z = 15;
				g.drawLine(this.width - 15,
						this.height - 15,
						this.width,
						this.height - 15);
			}

			if (this.downArrowPressed) {
				g.setColor(Color.darkGray);
				g.fillRect(this.width - 15,
						this.height - 15 - z,
						15,
						15);
			}

			xx[0] = this.width - 15 + 4;
			yy[0] = this.height - 15 + 4 - z;
			xx[1] = this.width - 7;
			yy[1] = this.height - 4 - z;
			xx[2] = this.width - 4;
			yy[2] = this.height - 15 + 4 - z;
			g.setColor(Color.gray);
			g.fillPolygon(xx, yy, 3);

			//thumb
			r = new Rectangle(this.width - 15 + 1,
					this.thumbPos,
					15 - 2,
					15 - 2);
			g.setColor(ColorEntry.lightGray);
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setColor(Color.white);
			g.drawLine(r.x, r.y + r.height - 1, r.x, r.y);
			g.drawLine(r.x, r.y, r.x + r.width, r.y);
			g.setColor(Color.black);
			g.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
			g.drawLine(r.x + r.width, r.y + r.height, r.x, r.y + r.width);
		}

		// With focusMode 1 and no focus no border is drawn; with focus the border is doubled.
		if (this.focusMode == 1 && //border only when focused
				this.component.isFocusOwner() == false)
			return;

		g.setColor(Color.black);
		g.drawRect(0, 0, this.width - 1, this.height - 1);
		if (this.component.isFocusOwner() == true)
			g.drawRect(0, 0, this.width - 2, this.height - 2); //double border when focused
	}

	/**
	 * Sets the width of column col in every row, header rows included; rows lacking that column
	 * are left alone.
	 */
	private void setColumnWidth(final int col, final int newWidth) {
		int j;
		CellGrid row;
		Cell cell;

		for (j = 0; j < this.rows.size(); j++)
			if ((row = (CellGrid) this.rows.elementAt(j)) != null)
				if ((cell = row.getCell(col)) != null)
					cell.width = newWidth;

		if (this.context.linked == null)
			this.component.invalidate();
	}

	/**
	 * Public entry that recomputes the thumb and repaints the whole table.
	 */
	public final void refresh() {
		this.updateAndRepaint(null);
	}

	/**
	 * The thumb is updated first, so the repaint draws it at the position that matches topRow.
	 */
	private void updateAndRepaint(final Rectangle what) {
		this.updateThumb();
		if (what == null)
			this.component.repaint(); //all table
		else {
			this.component.repaint(what.x, what.y, what.width, what.height);
		}
	}

	/**
	 * Locates a row, or with searchCol -1 a cell, using the same walk as paint. The result's x and
	 * y are the top-left in table pixels. Returns null for rows not drawn (above topRow or below
	 * the bottom) and for columns left of colOffset. startEdit replaces width and height with the
	 * cell's own size.
	 */
	private Rectangle cellBounds(final int searchRow, final int searchCol) {
		CellGrid row = null;
		int j, j2, k2;
		Rectangle r = new Rectangle();

		int y = 0;
		Cell thisCell;
		for (j = 0; j < this.rows.size(); j++) {
			//header rows or rows from the top row on
			if (j >= this.topRow || j < this.frozenRows) {
				if ((row = this.getRow(j)) == null)
					continue;

				//row not visible
				if (y + row.defaultHeight > this.bounds.y + this.bounds.height)
					return null;
				if (j == searchRow) {
					r.setBounds(0, y,
							this.bounds.x + this.bounds.width,
							y + row.defaultHeight);
					if (searchCol == -1)
						return r;

					j2 = 0;
					for (k2 = this.colOffset; k2 < row.cells.size(); k2++)
					{
						if ((thisCell = row.getCell(k2)) == null)
							continue;
						if (k2 == searchCol) {
							r.setBounds(j2, y,
									j2 + thisCell.width,
									y + row.defaultHeight);
							return r;
						}

						j2 += thisCell.width;
					}

					return null;
				}

				y += row.defaultHeight;
			}
		}

		return null;
	}

	/**
	 * Stores the text and measures the cell only when the text changed, was null or menuEnabled is
	 * set. The change is then reported by putting "id, row, col", separated by tabs, into
	 * context.noParentName and dispatching event 32762.
	 */
	final void setCellText(final Cell cell, final String text, final int row, final
	int col) {
		int w;

		//same content => no change
		if (cell.text == null || this.menuEnabled || !cell.text.equals(text)) {
			cell.text = text;

			// The old width is kept because setColumnWidth already invalidates when the width
			// grows; otherwise a plain invalidate is enough.
			w = cell.width;
			this.measureCell(cell, false, col, cell.width);

			//width unchanged: just redraw
			if (w == cell.width && this.context.linked == null)
				this.component.invalidate();

			//notify the cell change
			String dest = this.id + "\t" + row + "\t" + col;
			this.context.noParentName = dest;
			this.context.dispatchEvent(32762, 1, 0);
		}
	}

	/**
	 * Opens an in-place editor over a cell: a TextInputField, or a SelectComboBox when an option
	 * list is given. It is placed at index 0 of both the dialog controls and the view panel, which
	 * is where endEdit removes it.
	 */
	final void startEdit(final Cell cell, final int selectedRow,
						 final int selectedCol, final
						 String[] optionListSource,
						 final int numOptions) {
		TextInputField textField = null;
		JComponent editor;
		Rectangle r;
		int i;

		//the table has to be drawn by a styled label to host an editor
		if (this.component instanceof FrameListener) {
			// A FrameListener can't host the editor, so the widget is replaced by a StyledLabel
			// built from a copy of its control with the same scaling and offsets, put back at the
			// same panel index.
			i = this.host.dialog.findControl(this.id);
			Control oldControl = ((FrameListener) this.component).model;
			Control controlada = new Control(ControlKind.STATIC,
					oldControl.id,
					oldControl.x,
					oldControl.y,
					oldControl.width,
					oldControl.height,
					oldControl.text,
					oldControl.resizable,
					oldControl.style, oldControl.visible);
			controlada.scaleWidth = oldControl.scaleWidth;
			controlada.scaleX = oldControl.scaleX;
			controlada.scaleHeight = oldControl.scaleHeight;
			controlada.scaleY = oldControl.scaleY;
			controlada.offsetX = oldControl.offsetX;
			controlada.offsetY = oldControl.offsetY;

			this.component = new StyledLabel(this.host, controlada);
			this.host.addKeyListener(this.host);

			//replace the old widget on screen
			this.host.viewPanel.remove(i);
			this.host.viewPanel.add(this.component, i);
			this.host.viewPanel.doLayout();

			((StyledLabel) this.component).shapePainter = this;

			// A new template with the same controls, except that the copy takes the old control's
			// place, keeps findControl pointing at the new widget.
			Template newTemplate =
					new Template(this.host.dialog.module,
							this.host.dialog.name,
							this.host.dialog.title,
							this.host.dialog.x,
							this.host.dialog.y,
							this.host.dialog.width,
							this.host.dialog.height,
							this.host.dialog.resizable);

			//same controls, the old one replaced by the new one
			for (i = 0; i < this.host.dialog.controls.size(); i++) {
				Control entry;
				if ((entry = (Control) this.host.dialog.controls.get(i)) != oldControl)
					newTemplate.controls.add(entry);
				else
					newTemplate.controls.add(controlada);
			}

			this.host.dialog = newTemplate;
		}

		//locate the cell to be edited
		if ((r = this.cellBounds(selectedRow, selectedCol)) == null)
			return;

		// The control is looked up again because the template may have just been replaced.
		i = this.host.dialog.findControl(this.id);
		Control p = (Control) this.host.dialog.controls.get(i);

		// The cell rectangle is taken out of screen scale into dialog units, then moved by the
		// control's position and scaled back. Example: r.x 120, scaleX 1.5 and offsetX 10 give 70;
		// with p.x 40, left is 110 and screenX is 110*1.5+10 = 175.
		r.width = cell.width;
		r.height = cell.owner.defaultHeight;

		//remove scaling and offset
		r.x /= p.scaleX;
		r.y /= p.scaleY;
		r.x -= p.offsetX;
		r.y -= p.offsetY;
		this.updateAndRepaint(r);

		//position of the editor in the dialog
		int left = r.x + p.x;
		int editWidth = r.width;
		int top = r.y + p.y;
		int editHeight = r.height;
		int screenX = (int) (left * p.scaleX) + p.offsetX;
		int screenY = (int) (top * p.scaleY) + p.offsetY;

		// Cells without text get no editor, but the cell area is still repainted.
		if (cell.text == null)
			return;
		cell.pressed = false;

		// A second start on the same cell keeps the open editor; another cell closes it first,
		// saving its text.
		if (this.host.activeEditor != null) {
			//same cell already edited
			if (selectedRow == this.editRow && selectedCol == this.editCol)
				return;

			this.endEdit(true);
		}
		this.editRow = selectedRow;
		this.editCol = selectedCol;

		//text field, or combo box when there are options
		Control editControl;
		// Text editing seeds the field with the cell text; the editor's control starts at 10 by 10
		// and is sized further down.
		if (optionListSource == null) {
			editControl = new Control(ControlKind.EDIT,
					-1,
					0, 0, //x and y
					10, 10, //width and height
					"",
					true,
					1, false);
			textField = new TextInputField(this.host, editControl);
			textField.model = cell;
			textField.setText(cell.text);
			editor = textField;
		} else {
			editControl = new Control(ControlKind.COMBO,
					-1,
					0, 0, //x and y
					10, 10, //width and height
					"",
					true,
					1, false);
			SelectComboBox combo = new SelectComboBox(this.host, editControl);
			combo.dirty = false;
			combo.model = cell;
			// The loop keeps the last option that the cell text starts with as the preselected
			// entry.
			int j = -1;
			for (i = 0; i < numOptions; i++) {
				combo.addItem(optionListSource[i]);
				if (cell.text.startsWith(optionListSource[i]))
					j = i;
			}
			if (j != -1)
				combo.setSelectedIndex(j);
			// dirty is held false while the box is filled and preselected, and set true only
			// afterwards.
			combo.dirty = true;
			editor = combo;
			// The combo box is 10 px wider than the cell.
			editWidth += 10;
		}

		// Either reuses slot 0 for the editor's control or inserts it in front of the dialog's
		// controls.
		if (this.host.activeEditor != null) {
			this.host.dialog.controls.set(0, editControl);
			this.host.activeEditor.setVisible(false);
			this.host.viewPanel.remove(0);
		} else
			this.host.dialog.controls.add(0, editControl);

		this.host.activeEditor = editor;
		editControl.x = screenX;
		editControl.y = screenY;
		editControl.width = editWidth;
		editControl.height = editHeight;
		this.host.viewPanel.add(this.host.activeEditor, 0);
		this.host.viewPanel.doLayout();
		this.host.activeEditor.doLayout();

		// The text field takes the focus with all its text selected, so typing replaces it.
		if (textField != null) {
			textField.requestFocus();
			textField.selectAll();
		}
	}

	/**
	 * Returns currentWidth, raised to the cell's text width when that is larger, in which case the
	 * cell and its whole column are widened too and, with fireP, the table repaints. With no text,
	 * or in server mode, nothing is measured; native mode without graphics returns 30.
	 */
	public final int measureCell(final Cell cell, final boolean fireP,
								 int colIndex,
								 int currentWidth) {
		CellGrid thisRow;
		int j;
		Graphics g;
		Font f2 = null, f3 = null;

		if (cell.text == null || MainMvConf.serverMode)
			return currentWidth;

		if (colIndex == -1) //find the column of the cell
		{
			// colIndex -1 means the column is found by the cell's identity within its row.
			thisRow = cell.owner;
			for (j = 0; j < thisRow.cells.size(); j++)
				if (thisRow.cells.elementAt(j) == cell) {
					colIndex = j;
					break;
				}
		}

		// Web mode has no screen of its own, so it measures on an off-screen image with the plain
		// font.
		if (this.context.linked == null) {
			if ((g = this.component.getGraphics()) == null)
				return 30;
		} else {
			// The linked interface has no screen of its own, so it measures on an off-screen image
			// with the plain font.
			g =
					new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
			g.setFont(FontSettings.getInstance().plainFont);
		}

		// Font precedence: a cell with an image uses the graphics' current font, then the cell's
		// own font, then the row font, then a style font picked from the cell's fontType or the
		// row's padX.
		if (cell.image != null)
			f2 = null;
		else
		if (cell.font != null)
			f2 = cell.font;
		else if (cell.owner.font != null)
			f2 = cell.owner.font;
		else {
			if (cell.fontType == 1 || cell.owner.padX == 1)
				f2 = FontSettings.getInstance().boldFont;
			else if (cell.fontType == 2 || cell.owner.padX == 2)
				f2 = FontSettings.getInstance().italicSmallFont;
			else if (cell.fontType == 3 || cell.owner.padX == 3)
				f2 = FontSettings.getInstance().italicFont;
		}
		// The graphics font is saved so it can be put back after measuring.
		if (f2 != null) {
			f3 = g.getFont(); //save
			g.setFont(f2);
		}

		//width of the text
		FontMetrics fm = g.getFontMetrics();
		// An extra "A" leaves a character's margin; with no chosen font, 7 more pixels cover the
		// border and shadow.
		int textWidth = fm.stringWidth(cell.text + "A");
		if (f2 == null)
			textWidth += 6 + 1; //border, shadow

		//widen the whole column when needed
		if (textWidth > currentWidth) {
			// Example: text 90 px wide against a current width of 60 sets the cell and every cell
			// of its column to 90.
			currentWidth = textWidth;
			cell.width = textWidth;
			this.setColumnWidth(colIndex, textWidth);
			if (fireP) {
				this.updateAndRepaint(null);
			}
		}

		//restore font saved
		if (f3 != null)
			g.setFont(f3);

		return currentWidth;
	}

	/**
	 * Closes the open editor, if any. When menuEnabled is set and the editor is a text field, its
	 * text is written back first, measured and reported as a change. The editor leaves slot 0 of
	 * both the dialog controls and the view panel, which must still be where startEdit put it.
	 * find asks for a new panel layout.
	 */
	public final void endEdit(final boolean find) {
		String s;
		Cell cell;

		if (this.host.activeEditor != null) {
			//store the edited text into the cell
			if (this.menuEnabled &&
					this.host.activeEditor instanceof TextInputField) {
				// Only text fields are copied back here; a combo box editor is removed without
				// storing.
				s = ((TextInputField) this.host.activeEditor).getText();
				((TextInputField) this.host.activeEditor).model.text = s;

				cell = ((TextInputField) this.host.activeEditor).model;
				// fireP true repaints the table when the new text widens the column.
				cell.owner.owner.measureCell(cell,
						true,
						-1, cell.width);

				//notify the cell change
				String dest = this.id + "\t" + this.editRow + "\t" + this.editCol;
				// The change report matches setCellText: id, row and column separated by tabs,
				// then event 32762.
				this.host.ctrl.noParentName = dest;
				cell.owner.owner.context.dispatchEvent(32762, 1, 0);
			}

			//remove the editor
			this.host.dialog.controls.remove(0);
			// editRow and editCol go back to -1, so startEdit no longer treats any cell as open.
			this.host.activeEditor.setVisible(false);
			this.host.viewPanel.remove(0);
			this.host.activeEditor = null;
			this.editRow = -1;
			this.editCol = -1;

			if (find == true)
				this.host.viewPanel.doLayout();
		}
	}

	/**
	 * Pointer moves are handled by dragThumb.
	 */
	final void handleMouseMove(final int x, final int y, final boolean notMovedP) {
		this.dragThumb(x, y, notMovedP);
	}

	/**
	 * Mouse release clears pressed arrows, the resize cursor and a pressed button cell.
	 */
	final void handleMouseRelease() {
		this.clearHighlights();
	}

	/**
	 * Same as measureCell, under another name.
	 */
	final int store(final Cell cell, final boolean fireP, final int col, final int width) {
		return this.measureCell(cell, fireP, col, width);
	}

	/**
	 * Same as endEdit, under another name.
	 */
	final void stopEditing(final boolean find) {
		this.endEdit(find);
	}

	/**
	 * Each pressed arrow is cleared and only its 15 by 15 square repainted, at the positions paint
	 * uses.
	 */
	final void clearHighlights() {
		//up arrow
		if (this.upArrowPressed) {
			this.upArrowPressed = false;
			this.updateAndRepaint(new Rectangle(this.width - 15, 0, 15, 15));
		}

		//down arrow
		if (this.downArrowPressed) {
			int zm = 0;
			if (this.hasHScroll)
				zm = 15;

			this.downArrowPressed = false;
			// The down arrow sits 15 px higher when the horizontal bar shows, as in paint.
			this.updateAndRepaint(new Rectangle(this.width - 15,
					this.height - 15 - zm, 15, 15));
		}

		//left arrow
		if (this.leftArrowPressed) {
			this.leftArrowPressed = false;
			this.updateAndRepaint(new Rectangle(0, this.height - 15, 15, 15));
		}

		//right arrow
		if (this.rightArrowPressed) {
			this.rightArrowPressed = false;
			int zm = 0;
			if (this.hasVScroll)
				zm = 15;

			// The right arrow sits 15 px further left when the vertical bar shows.
			this.updateAndRepaint(new Rectangle(this.width - 15 - zm,
					this.height - 15, 15, 15));
		}

		//column resize cursor
		if (this.cursorSet) {
			this.cursorSet = false;
			this.component.setCursor(MainMvConf.defaultCursor);
		}

		//release a pressed button cell
		if (this.selectedCell != null && this.selectedCell.pressed) {
			this.selectedCell.pressed = false;
			this.updateAndRepaint(null);
		}
	}

	/**
	 * Builds a "tableSetLine" command of 14 tab-terminated header values, then 10 values per cell,
	 * ends it with CRLF and sends it to the linked client. Nothing is sent while the link is
	 * closing.
	 */
	private void sendRows(final CellGrid row, final char mode,
						  final int currentRow,
						  final int idx, final int bgc, final int fgc, final int hc,
						  final int sc,
						  final int firstRowIndex, final int topXpos, final int width) {
		String cmd = "";
		String item = "";
		int x;
		int cut;
		Cell cell;
		String tooltipText;

		WebClient linkedconn = this.context.linked;
		if (linkedconn != null && linkedconn.closing)
			return;

		// Colours are wrapped in BigInteger for the %d conversion, as in saveTable.
		Vector values = new Vector(20, 1);
		values.add(this.id); //table id
		values.add(mode); //insert or replace row
		values.add(row.cells.size()); //cell count
		values.add(currentRow); //index in the table
		values.add(BigInteger.valueOf(idx));
		values.add(BigInteger.valueOf(bgc));
		values.add(BigInteger.valueOf(fgc));
		values.add(BigInteger.valueOf(hc));
		values.add(BigInteger.valueOf(sc));
		values.add(firstRowIndex);
		values.add(topXpos);
		values.add(width);
		values.add(row.padX);
		values.add(row.padY);

		try {
			cmd = Formatter.format("tableSetLine\t" +
							"%d\t" + //table id
							"%c\t" + //mode
							"%d\t" + //cell count
							"%d\t" + //row index
							"%d\t" + //idx
							"%d\t" + //bgc
							"%d\t" + //fgc
							"%d\t" + //hc
							"%d\t" + //sc
							"%d\t" + //firstRowIndex
							"%d\t" + //topXpos
							"%d\t" + //width
							"%d\t" + //padX
							"%d\t", //padY
					values);
		} catch (IOException ie) {
		}

		for (x = 0; x < row.cells.size(); x++) {
			cell = row.getCell(x);

			// A missing tooltip is sent as an empty field; the cell text is cut at its first tab,
			// CR or LF, since tabs separate fields and CRLF ends the command. The cut is stored
			// back into the cell, so "a\tb" becomes "a" locally too.
			if (cell.tooltip == null)
				tooltipText = "";
			else
				tooltipText = cell.tooltip;

			//cut the text at the first tab or line break
			if ((cut = AddressUtils.indexOfAnyChar(cell.text, "\t\n" +
					"\r")) != -1)
				cell.text = cell.text.substring(0, cut);

			values.setSize(0);
			values.add(cell.width);
			values.add(BigInteger.valueOf(cell.borderColor));
			values.add(BigInteger.valueOf(cell.backgroundColor));
			values.add(BigInteger.valueOf(cell.highlightColor));
			values.add(BigInteger.valueOf(cell.foregroundColor));
			values.add(cell.text);
			values.add(tooltipText);
			values.add(cell.fontType);
			values.add(cell.fontSize);
			values.add(cell.imageOffset);

			try {
				item = Formatter.format("%d\t" + //width
								"%d\t" + //border
								"%d\t" + //background
								"%d\t" + //highlight
								"%d\t" + //foreground
								"%s\t" + //text
								"%s\t" + //image reference
								"%d\t" + //font type
								"%d\t" + //font size
								"%d\t", //image offset
						values);
			} catch (IOException ie) {
			}
			cmd += item;
		}

		// The cells follow the header with no separator beyond each field's own tab.
		cmd += "\r\n";
		RequestDispatcher.sendCommand(this.context,
				cmd,
				this.context.linked,
				this.context.linkedId,
				null,
				false);
	}

	/**
	 * Sends a single cell as a "tableChangeCell" command: id, row, col and event, then width, the
	 * four colours, text, image reference, font type, size, image offset and x. The font and
	 * offset values come from the arguments, not from the cell, and the text is sent without
	 * cutting.
	 */
	final void sendCellUpdate(final Cell cell, final int row, final int col,
							  final int fontType, final int fontSize,
							  final int imageOffset, final int x,
							  final int event) {
		Vector values = new Vector(20, 1);

		// The prefix is concatenated directly, so each of its fields already ends in a tab.
		String cmd = "tableChangeCell\t" +
				this.id + "\t" +
				row + "\t" +
				col + "\t" +
				event + "\t";

		String tooltipText;
		if (cell.tooltip == null)
			tooltipText = "";
		else
			tooltipText = cell.tooltip;

		values.add(cell.width);
		values.add(BigInteger.valueOf(cell.borderColor));
		values.add(BigInteger.valueOf(cell.backgroundColor));
		values.add(BigInteger.valueOf(cell.highlightColor));
		values.add(BigInteger.valueOf(cell.foregroundColor));
		values.add(cell.text);
		values.add(tooltipText);
		values.add(fontType);
		values.add(fontSize);
		values.add(imageOffset);
		values.add(x);

		String item = "";
		try {
			item = Formatter.format("%d\t" + //width
							"%d\t" + //border
							"%d\t" + //background
							"%d\t" + //highlight
							"%d\t" + //foreground
							"%s\t" + //text
							"%s\t" + //image reference
							"%d\t" + //font type
							"%d\t" + //font size
							"%d\t" + //image offset
							"%d\t", //x
					values);
		} catch (IOException ie) {
		}
		cmd += item;

		cmd += "\r\n";
		RequestDispatcher.sendCommand(this.context,
				cmd,
				this.context.linked,
				this.context.linkedId,
				null,
				false);
	}

	/**
	 * Asks the web client to open an editor on a cell: with localInt 0 a text editor flagged
	 * STRONG or NOMENU by menuEnabled, otherwise the option count followed by the first localInt
	 * entries of ta.
	 */
	final void sendEditCell(final int selectedRow, final int selectedCol,
							final String[] ta, final int localInt) {
		int i;

		String cmd = "tableEditCell\t" +
				this.id + "\t" +
				selectedRow + "\t" +
				selectedCol + "\t";

		//text editing
		if (localInt == 0) {
			if (this.menuEnabled)
				cmd += "STRONG\t\r\n";
			else
				cmd += "NOMENU\t\r\n";
		}
		//option list
		else {
			// Each option ends in a tab; ta must hold at least localInt entries.
			cmd += localInt + "\t";
			for (i = 0; i < localInt; i++)
				cmd += ta[i] + "\t";

			cmd += "\r\n";
		}

		RequestDispatcher.sendCommand(this.context,
				cmd,
				this.context.linked,
				this.context.linkedId,
				null,
				false);
	}

	/**
	 * Sorts body rows in place by the text of one column (its tooltip when set) with
	 * String.compareTo, ascending when descending is 0. It then keeps the selection in view and
	 * marks the sorted column in the header. currentColumn -1 skips the sort and only removes the
	 * marks.
	 */
	final void sortRows(final int currentColumn, final int descending) {
		int j, j1, j2;
		CellGrid row, row2;
		Cell cell1, cell2;
		String s1, s2;

		int last = this.rows.size() - 1;
		int lastSelected;

		if (currentColumn != -1) {
			//exchange sort of the rows below the header
			for (j1 = this.frozenRows; j1 <= last - 1; j1++) {
				// Exchange sort over every pair of body rows; headers keep their place.
				for (j2 = j1 + 1; j2 <= last; j2++) {
					row = (CellGrid) this.rows.elementAt(j1);
					row2 = (CellGrid) this.rows.elementAt(j2);
					if (row == null || row2 == null)
						continue;

					// Pairs with a null row or a missing cell in the column are left in place.
					if ((cell1 = row.getCell(currentColumn)) == null ||
							(cell2 = row2.getCell(currentColumn)) == null)
						continue;

					if (cell1.tooltip == null)
						s1 = cell1.text;
					else
						s1 = cell1.tooltip;

					if (cell2.tooltip == null)
						s2 = cell2.text;
					else
						s2 = cell2.tooltip;
					j = s1.compareTo(s2);

					// Example, ascending: "b" at j1 and "a" at j2 compare above 0, so the two rows
					// swap.
					if ((j < 0 && descending != 0) ||
							(j > 0 && descending == 0)) {
						// The selection index follows the row it was on through each swap.
						this.rows.setElementAt(row2, j1);
						this.rows.setElementAt(row, j2);
						//the selection follows its row
						if (this.selectedRow == j1)
							this.selectedRow = j2;
						else if (this.selectedRow == j2)
							this.selectedRow = j1;
					}
				}
			}

			//keep the selected row visible
			lastSelected = this.selectedRow;
			// Scrolling to the selection happens only when the last paint showed the vertical bar.
			if (this.hasVScroll && lastSelected != -1) {
				if (lastSelected <= this.topRow) {
					this.topRow = lastSelected;
				} else if (lastSelected > this.topRow + this.visibleRows -
						(this.frozenRows + 1)) {
					// Example: selection 30, topRow 10, 12 visible rows and 1 header gives 30 >
					// 20, so topRow becomes 30-12+2 = 20.
					this.topRow = lastSelected - this.visibleRows + (this.frozenRows + 1);
				}

				if (this.topRow > this.rows.size() - 1 || lastSelected < this.topRow)
					this.topRow = lastSelected;
			}
		}

		//mark the sorted column in the header: " v " ascending, " ^ " descending
		if (this.frozenRows > 0) {
			// Marks go on row 0 only, and only on header texts longer than 3 characters.
			row = this.getRow(0);
			if (row != null) {
				for (j1 = 0; j1 < row.cells.size(); j1++) {
					if ((cell1 = row.getCell(j1)) == null)
						continue;
					if (cell1.text == null)
						continue;

					if ((j2 = cell1.text.length()) > 3) {
						//remove an old mark
						s1 = cell1.text.substring(j2 - 3);
						// A mark from an earlier sort is removed from each column before the new
						// one is added.
						if (s1.equals(" v ") || s1.equals(" ^ "))
							cell1.text = cell1.text.substring(0, j2 - 3);

						if (j1 == currentColumn) {
							if (descending == 0)
								cell1.text += " v ";
							else
								cell1.text += " ^ ";
						}
					}
				}

				// The marks change text lengths, so native mode measures the columns again.
				if (this.context.linked == null)
					this.recalcWidths();
			}
		}

		// Web mode is not redrawn here.
		if (this.context.linked == null)
			this.updateAndRepaint(null); //all table
	}
}
