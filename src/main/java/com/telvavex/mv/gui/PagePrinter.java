/*
 * Prints a CellTable as text pages. The constructor asks for a printer and a page setup, skipping
 * both dialogs when the table's context is linked, then sets a 10-point margin and starts the job,
 * which calls print once per page index. The first print call measures every row to choose a font
 * size and column widths that fit the printable width. While drawing that first page it counts how
 * many body rows fit, which fixes the page count for later calls. Each page repeats the title line
 * and the frozen header rows before its own slice of body rows.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.FontSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

public final class PagePrinter implements Printable {
    private CellTable view;
    private double originX;
    private double originY;
    private double pageWidth;
    private double pageHeight;
    private double printWidth;
    /**
     * Longest row in characters: each cell counts its trimmed length plus one, or 20 when it has
     * no text.
     */
    private int maxLineLength = 0;
    /**
     * Largest cell count of any row; it sizes columnWidths.
     */
    private int maxColumns = 0;
    /**
     * Estimated width of one character; it is also the value the font search shrinks.
     */
    private double colWidth;
    private double rowHeight;
    private Font font = null;
    private double[] columnWidths = null;
    private String title;
    private int startRow = 0;
    /**
     * Number of body rows that fit on the first page; page index n starts at frozenRows +
     * rowsPerPage × n.
     */
    private int rowsPerPage = 0;
    private int pageCount = 1;
    /**
     * False until the first page is laid out; it switches print from measuring and counting to
     * replaying the stored layout.
     */
    private boolean done = false;

    public PagePrinter(CellTable view, String title) {
        PageFormat page;
        Paper paper;
        this.view = view;
        this.title = title;
        PrinterJob job = PrinterJob.getPrinterJob();
        // A linked context prints without the print dialog; otherwise cancelling the dialog means
        // nothing is printed.
        if (this.view.context.linked != null || job.printDialog()) {
            if (this.view.context.linked == null) {
                page = job.pageDialog(job.defaultPage());
            } else {
                page = job.defaultPage();
            }
            paper = page.getPaper();
            // Keeps the chosen paper and gives it a 10 point margin.
            paper.setImageableArea(10.0d, 10.0d, paper.getWidth() - 20.0d, paper.getHeight() - 20.0d);
            page.setPaper(paper);
            job.setPrintable(this, page);
            try {
                job.print();
            } catch (Exception e) {
                CellTable.log.warn("Printing, but no printer found", e);
            }
        }
    }

    /**
     * Draws one row from the table's column offset onward, placing each cell at the running sum of
     * column widths; cells with a tooltip or no text still take up their width but are not drawn.
     */
    private void drawRow(Graphics2D g2, CellGrid row, double yPos) {
        double xPos = 0.0d;
        int j = this.view.colOffset;
        while (j < row.cells.size()) {
            Cell c;
            if ((c = (Cell) row.cells.elementAt(j)).tooltip == null && c.text != null) {
                g2.drawString(c.text.trim(), (float) xPos, (float) yPos);
            }
            xPos += this.columnWidths[j];
            j++;
        }
    }

    @Override
    public final int print(Graphics g, PageFormat pg, int pn) {
        Graphics2D g2 = (Graphics2D) g;
        if (!this.done) {
            // first call: measure the table and pick a font size that fits the page width
            boolean fit = true;
            this.startRow = this.view.frozenRows;
            this.originX = pg.getImageableX();
            this.originY = pg.getImageableY();
            this.pageWidth = pg.getImageableWidth();
            this.pageHeight = pg.getImageableHeight();
            this.printWidth = this.pageWidth - this.originX;
            // An empty table, or one whose rows have no cells, leaves fit false, so the first call
            // returns NO_SUCH_PAGE and nothing prints.
            if (this.view.rows.size() <= 0) {
                fit = false;
            } else {
                int i = 0;
                // The count covers every row of the table.
                while (i < this.view.rows.size()) {
                    CellGrid row = (CellGrid) this.view.rows.elementAt(i);
                    int width = 0;
                    if (row.cells.size() > this.maxColumns) {
                        this.maxColumns = row.cells.size();
                    }
                    for (int j = 0; j < row.cells.size(); j++) {
                        Cell cell = (Cell) row.cells.elementAt(j);
                        int cellLength = 20;
                        if (cell.text != null) {
                            cellLength = cell.text.trim().length() + 1;
                        }
                        width += cellLength;
                    }
                    if (width > this.maxLineLength) {
                        this.maxLineLength = width;
                    }
                    i++;
                }
                if (this.maxLineLength == 0) {
                    fit = false;
                }
                else
                {
                    // Starting estimate: each character gets printWidth / maxLineLength and each
                    // row twice that, so 500 points over 100 characters gives 5 by 10; if the
                    // current font's height is below that, its W width and line height are used
                    // instead.
                    this.colWidth = this.printWidth / this.maxLineLength;
                    this.rowHeight = this.colWidth * 2.0d;

                    double wWidth = g2.getFontMetrics().stringWidth("W");
                    double textHeight = g2.getFontMetrics().getHeight();
                    if (textHeight < this.rowHeight) {
                        this.colWidth = wWidth;
                        this.rowHeight = textHeight;
                    }

                    this.columnWidths = new double[this.maxColumns];

                    // Up to nine tries: set a font whose point size is the row height, size each
                    // column as its widest trimmed text plus 5, and stop when the total fits
                    // printWidth. Otherwise colWidth shrinks by 10%, so 10 becomes 9 and gives an
                    // 18-point font. The search also stops once colWidth drops below 5, keeping
                    // the last measured font even if it is too wide.
                    for (int attempt = 0; attempt < 9; attempt++) {
                        this.font = new Font(FontSettings.getInstance().fontFamily, 0, (int) this.rowHeight);
                        g2.setFont(this.font);
                        for (int col = 0; col < this.maxColumns; col++) {
                            this.columnWidths[col] = 0.0d;
                        }
                        for (int rn = 0; rn < this.view.rows.size(); rn++) {
                            CellGrid row = (CellGrid) this.view.rows.elementAt(rn);
                            for (int col = 0; col < row.cells.size(); col++) {
                                Cell cell = (Cell) row.cells.elementAt(col);
                                if (cell.text != null) {
                                    String text = cell.text.trim();
                                    double cellWidth = (double) g2.getFontMetrics().stringWidth(text);
                                    g2.getFontMetrics().getHeight();
                                    if (cellWidth + 5.0d > this.columnWidths[col]) {
                                        this.columnWidths[col] = 5.0d + cellWidth;
                                    }
                                }
                            }
                        }
                        double totalWidth = 0.0d;
                        for (int col = 0; col < this.maxColumns; col++) {
                            totalWidth += this.columnWidths[col];
                        }
                        if (totalWidth <= this.printWidth) {
                            break;
                        }
                        this.colWidth *= 0.9d;
                        if (this.colWidth < 5.0d) {
                            break;
                        }
                        this.rowHeight = this.colWidth * 2.0d;
                    }
                }
            }

            if (!fit) {
                this.done = true;
                return 1;
            }
        }
        // Returning NO_SUCH_PAGE (1) past the last page ends the job; PAGE_EXISTS (0) at the end
        // means this page was drawn.
        if (pn >= this.pageCount) {
            this.done = true;
            return 1;
        }
        g2.setFont(this.font);
        g2.setColor(Color.black);
        g2.translate(this.originX, this.originY);
        g2.drawString(new StringBuilder("Page ").append(pn + 1).append(" : ").append(this.title).toString(), 0.0f, 10.0f);
        // The title sits at baseline 10, frozen rows follow rowHeight + 2 apart, and one extra row
        // gap comes before the body rows.
        double yPos = (10.0d + this.rowHeight) + 2.0d;
        for (int i = 0; i < this.view.frozenRows; i++) {
            drawRow(g2, (CellGrid) this.view.rows.elementAt(i), yPos);
            yPos += this.rowHeight + 2.0d;
        }
        double yPos2 = (2.0d + yPos) + this.rowHeight;
        // On the first page rows are counted as they are drawn; later pages compute their start,
        // so 3 frozen rows at 40 rows per page put page index 2 at row 83.
        if (!this.done) {
            this.startRow = this.view.frozenRows;
            this.rowsPerPage = 0;
        } else {
            this.startRow = this.view.frozenRows + (this.rowsPerPage * pn);
        }
        for (int i2 = this.startRow; i2 < this.view.rows.size(); i2++) {
            drawRow(g2, (CellGrid) this.view.rows.elementAt(i2), yPos2);
            if (!this.done) {
                this.rowsPerPage++;
            }
            yPos2 += this.rowHeight + 2.0d;
            // The first page stops when the next baseline comes within 10 points of the imageable
            // height; later pages also stop after rowsPerPage rows, so every page gets the same
            // slice.
            if (yPos2 >= this.pageHeight - 10.0d || this.done && (i2 - this.startRow) + 1 >= this.rowsPerPage) {
                break;
            }
        }
        if (!this.done) {
            // the first page tells how many rows fit, which gives the page count
            this.pageCount = 1;
            // Counts body rows in blocks of rowsPerPage, so 95 body rows at 40 per page give 3
            // pages.
            int linesOnThisPage = 0;
            int j = this.view.frozenRows;
            while (j < this.view.rows.size()) {
                linesOnThisPage++;
                if (linesOnThisPage > this.rowsPerPage) {
                    this.pageCount++;
                    linesOnThisPage = 1;
                }
                j++;
            }
            this.done = true;
        }
        return 0;
    }
}
