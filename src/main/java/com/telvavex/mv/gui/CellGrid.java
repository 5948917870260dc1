package com.telvavex.mv.gui;

import java.awt.Font;
import java.util.Vector;

/**
 * Grid of cells owned by a CellTable; all its cells share one height.
 */

public final class CellGrid {

	/** Vector of Cell objects. @see com.telvavex.mv.gui.Cell */
	Vector cells;

	/** Default height of the cells of this grid. */
	int defaultHeight;

	/** Font used for the cells of the grid, unless a cell sets its own. */
	Font font;

	/** Font type of the grid; 1, 2 or 3 select a FontSettings font. */
	int padX = 0;

	/** Font size of the grid. */
	int padY = 0;

	/**
	 * @param parentTable
	 *            The table in which this grid will be added.
	 */
	CellGrid(CellTable parentTable) {
		owner = parentTable;
		font = null;
		// New grids start with cells 18 pixels high and room for 12 cells.
		defaultHeight = 18;
		cells = new Vector(12, 10);
	}

	/**
	 * @param pos
	 *            Index of cell into CellGrid.
	 * @return The desired cell, or null if the index is out of range.
	 */
	final Cell getCell(int pos) {
		// Out of range indexes give null instead of throwing.
		return (pos >= 0 && pos < cells.size()) ? (Cell) cells.elementAt(pos)
				: null;
	}

	public CellTable owner;
}
