/*
 * Collects text written through WriterRegistry into a header string and a list of body lines, then
 * prints them with AWT printing. The first print call measures the page, cuts lines to 200
 * characters, picks a Courier font size and counts how many body lines fit. Later calls use that
 * count to draw each page's slice. Every page repeats a page number and the header before its
 * lines.
 */
package com.telvavex.mv.gui;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.CharArrayWriter;
import java.util.Vector;

final class PrintableWriter extends CharArrayWriter implements Printable{
	Vector lines;
	String text;
	private double x00;
	private double y00;
	private double x01;
	private double y01;
	private double x02;
	private double y02;
	private int maxLineLength;
	private double charWidth;
	private double lineHeight;
	private Font fontcurlines;
	/**
	 * Index of the first body line on the current page; lp is the number of body lines per page,
	 * counted while page 0 is drawn.
	 */
	private int idxStartLine;
	private int lp;
	private int pages;
	/**
	 * Stays false until the first page has been laid out and drawn; from then on print reuses the
	 * measured values.
	 */
	private boolean printcompleted;
	private CtrlWindow view;

	PrintableWriter(CtrlWindow event) {
		lines = new Vector(10, 12);
		text = "";
		maxLineLength = 0;
		fontcurlines = null;
		idxStartLine = 0;
		lp = 0;
		pages = 1;
		view = event;
	}

	private static void drawLine(Graphics2D graphics2d, String s, double d) {
		graphics2d.drawString(s, 0.0F, (float) d);
	}

	@Override
	public final int print(Graphics g, PageFormat pageformat, int pg) {
		int pci = 0;
		Graphics2D g2 = (Graphics2D) g;
		if (!printcompleted) {
			idxStartLine = 0;
			x00 = pageformat.getImageableX();
			y00 = pageformat.getImageableY();
			x01 = pageformat.getImageableWidth();
			y01 = pageformat.getImageableHeight();
			x02 = x01 - x00;
			if (lines.size() <= 0)
				pci = 0;
			else {
				for (int cli = 0; cli < lines.size(); cli++) {
					String curs = (String) lines.elementAt(cli);
					int curl = curs.length();
					if (curl > 200) {
						lines.setElementAt(curs.substring(0, 200), cli);
						curl = 200;
					}
					if (curl > maxLineLength)
						maxLineLength = curl;
				}

				if (maxLineLength == 0)
					pci = 0;
				else {
					// Sizes characters so that the longest line plus five spare columns fills x02,
					// with line height twice the width. For example, x02 = 500 and a 95-character
					// longest line give width 5 and height 10. If the current font's height is
					// smaller, its metrics are used instead.
					charWidth = x02 / (maxLineLength + 5);
					lineHeight = charWidth * 2D;
					double curw = g2.getFontMetrics().stringWidth("W");
					double curh = g2.getFontMetrics().getHeight();
					if (curh < lineHeight) {
						charWidth = curw;
						lineHeight = curh;
					}
					fontcurlines = new Font("Courier", 0, (int) lineHeight);
					pci = 1;
				}
			}
			if (pci == 0) {
				printcompleted = true;
				return 1;
			}
		}
		if (pg >= pages) {
			printcompleted = true;
			return 1;
		}
		g2.setFont(fontcurlines);
		g2.setColor(Color.black);
		g2.translate(x00, y00);
		// Each page starts with "Page n" at y 10, then the header lines, a blank line and the
		// body, each line advancing by lineHeight + 2.
		double y0 = 10D;
		g2.drawString((new StringBuilder("Page ")).append(pg + 1).toString(),
				0.0F, (float) y0);
		y0 += lineHeight + 2D;
		String tlines[] = AddressUtils.splitFields('\n', text, 10);
		for (int tli = 0; tli < tlines.length; tli++) {
			drawLine(g2, tlines[tli], y0);
			y0 += lineHeight + 2D;
		}

		y0 += lineHeight + 2D;
		if (!printcompleted) {
			idxStartLine = 0;
			lp = 0;
		} else {
			// On later pages the start index is the page index times the per-page count found on
			// page 0.
			idxStartLine = pg * lp;
		}
		for (int cli = idxStartLine; cli < lines.size(); cli++) {
			String curs = (String) lines.elementAt(cli);
			drawLine(g2, curs, y0);
			if (!printcompleted)
				lp++;
			y0 += lineHeight + 2D;
			// Drawing stops 10 units above the imageable height; on page 0 this stopping point
			// sets lp.
			if (y0 >= y01 - 10D)
				break;
			if (printcompleted)
				if (cli - idxStartLine + 1 >= lp)
					break;
		}

		if (!printcompleted) {
			// Counts pages as lines divided by lp, rounded up. For example, 25 lines with lp = 10
			// give 3 pages, so print returns 1 (no such page) for page index 3.
			pages = 1;
			int lpn = 0;
			for (int cli = 0; cli < lines.size(); cli++) {
				if (++lpn > lp) {
					pages++;
					lpn = 1;
				}
			}

			printcompleted = true;
		}
		return 0;
	}

	final void printDocument() {

		// When MainMvConf.spareZ is set, the header and lines are also echoed to standard output,
		// separated by "----".
		if (MainMvConf.spareZ) {
			String dbglines[] = AddressUtils.splitFields('\n', text, 10);
			for (int dbgi = 0; dbgi < dbglines.length; dbgi++)
				System.out.println(dbglines[dbgi]);
	
			System.out.println("----");
			for (int dbgi = 0; dbgi < lines.size(); dbgi++)
				System.out.println((String) lines.elementAt(dbgi));

		}

		PrinterJob printjob = PrinterJob.getPrinterJob();
		// With view.linked set, both dialogs are skipped and the default page is used.
		if ((view.linked == null) && (!printjob.printDialog()))
			return;
		PageFormat pf;
		if (view.linked == null)
			pf = printjob.pageDialog(printjob.defaultPage());
		else
			pf = printjob.defaultPage();
		// The chosen paper is kept and given 10-unit margins.
		Paper paper = pf.getPaper();
		double margin = 10D;
		paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2D,
				paper.getHeight() - margin * 2D);
		pf.setPaper(paper);
		printjob.setPrintable(this, pf);
		try {
			printjob.print();
		} catch (Exception e) {
			WriterRegistry.log.warn(
					"Printing, but no printer found", e);
		}
	}

}
