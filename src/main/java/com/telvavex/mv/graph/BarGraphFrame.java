/*
 * Draws a live bar chart with one bar per active series, each showing that series' newest sample
 * against a value axis. It either runs as its own window or paints onto an existing component
 * found by id. applySettings loads ranges, display mode and option characters from a PlotCommand
 * and copies the shared sample history. addSamples then appends each new sample set, scrolls the
 * history, widens the ranges and repaints. relayout must run before painting, because it sizes
 * plotArea, labelArea, the font and the button rectangles that paintContent, the mouse handlers
 * and the coordinate converters read. Several methods swap rangeBottom/rangeTop for percent or
 * per-second ranges for a while and then restore them from savedBottom/savedTop.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.StyledLabel;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.text.format.Formatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

public final class BarGraphFrame extends GraphFrame {

	/**
	 * On/off state (0 or 1) of each toolbar button, indexed by the BUTTON_* constants; only the
	 * first five slots are read.
	 */
	int[] toggles = new int[6];
	/**
	 * MAXPOINTS sets the history length; samples keeps MAXPOINTS + 2 slots per series, and
	 * addSamples keeps maxSpan at or below MAXPOINTS + 1.
	 */
	private static final int CURVE_MAX = 48, MAXPOINTS = 60, CURVE_NONE = 0, GRID_SEGS = 50, FONTSIZE_BASE = 9, FONTSIZE_LARGE = 11;
	private static final int SERIES_RAW = 0, SERIES_INTEGRATION = 1;
	private static final int BUTTON_GRID = 0, BUTTON_LEGEND = 1, BUTTON_OPTIONS = 2, BUTTON_HELP = 3, BUTTON_FREEZE = 4;

	Rectangle[] buttonBounds = new Rectangle[6];

	private Rectangle plotArea, labelArea, tooltipArea;
	/**
	 * Indexed as [series][slot][SERIES_RAW or SERIES_INTEGRATION]; the last index holds the sample
	 * value or its time, and a larger slot holds a newer sample.
	 */
	double[][][] samples = new double[CURVE_MAX + 1][MAXPOINTS + 2][2];

	String[] labels = new String[CURVE_MAX];
	int groupCount;

	/**
	 * CURVE_NONE hides a series' bar; -1 takes its colour from seriesColor; a positive n uses
	 * palette entry n - 1 in paintContent.
	 */
	int[] seriesActive = new int[CURVE_MAX];
	int[] seriesColor = new int[CURVE_MAX];
	
	int sampleIndex;
	private int gridDivisions, fontSize; 
	private long lastTime;

	/**
	 * Positional flags: char 0 't' means elapsed-time axis, 1 'l' uses labels as captions, 2 'n'
	 * hides the button row, 3 '0' stops value-range growth, 4 '0' stops time-axis moves, 5 '1'
	 * shows the marker line, 6 '1' drops the shared history.
	 */
	String optionString;
	/**
	 * Bounds of the horizontal time axis, used by pixelToValue and valueToPixel; the vertical
	 * value axis uses rangeBottom and rangeTop instead.
	 */
	double rangeMax, rangeMin;

	/**
	 * An x of 0 means no tooltip is shown; onMouseDown sets it and onMouseMove clears it.
	 */
	private Point cursorPoint = new Point(0,0);
	/**
	 * When it is 1, the next addSamples call flags a scale reset and clears it again.
	 */
	int refreshFlag;
	private int[] iconOffIndex, iconOnIndex;
	private Font labelFont;

	public final void applySettings(PlotCommand command) {
		
		// Clearing rangeInit makes the copy loop below restart dataMin/dataMax from the first
		// value it sees.
		refreshFlag = 0;
		rangeInit = false;
		
		// This reads the option string from the previous call, because the new one is stored only
		// later. On the first call from the constructor it is null, so the shared history is kept.
		if (optionString != null && optionString.length() >= 7) {
			if (optionString.charAt(6) == '1') {
				data.sampleCount = 0;
			}
		}

		// The history length is taken from the shared data after the optional reset, so a seventh
		// option '1' leaves the chart empty.
		maxSpan = data.sampleCount;
		
		for (int spanIndex = 0; spanIndex < maxSpan; spanIndex++) {
			for (int seriesIndex = 0; seriesIndex < CURVE_MAX; seriesIndex++) {
				samples[seriesIndex][spanIndex][SERIES_RAW] = data.samples[seriesIndex][spanIndex][SERIES_RAW];
				samples[seriesIndex][spanIndex][SERIES_INTEGRATION] = data.samples[seriesIndex][spanIndex][SERIES_INTEGRATION];
				
				// For per-second display (row 1), the range is seeded from rates between
				// consecutive samples, so slot 0 only supplies the first previous value. For
				// example, values 100 then 160 at times 10 then 13 give a rate of 20.
				if (command.row == 1) {
					/* a rate needs the previous sample */
					if (spanIndex > 0) {				
						double seriesDelta = (samples[seriesIndex][spanIndex][SERIES_RAW] - samples[seriesIndex][spanIndex - 1][SERIES_RAW]);
						double integrationDelta = (samples[seriesIndex][spanIndex][SERIES_INTEGRATION] - samples[seriesIndex][spanIndex - 1][SERIES_INTEGRATION]);
						double rate = seriesDelta / integrationDelta;
						
						if (!rangeInit) {
							dataMax = rate;
							dataMin = rate;
							rangeInit = true;
						} else {
							if (rate > dataMax) {
								dataMax = rate;
							}

							if (rate < dataMin) {
								dataMin = rate;
							}
						}
					}
				} else {
					/* raw values: every sample counts */
					double seriesValue = samples[seriesIndex][spanIndex][SERIES_RAW];
					
					if (!rangeInit) {
						dataMax = seriesValue;
						dataMin = seriesValue;
						rangeInit = true;
					} else {
						if (seriesValue > dataMax) {
							dataMax = seriesValue;
						}

						if (seriesValue < dataMin) {
							dataMin = seriesValue;
						}
					}
				}
			}
		}

		// windowIndex is the slot that dispose clears in data.barDialogs.
		windowIndex = (int)command.index;

		rangeTop = command.value;
		rangeBottom = command.minimum;

		// criticalLimit is the value drawn as the horizontal marker line when showBaseline is set.
		criticalLimit = command.maximum;

		/* make sure things are in the right order */

		if (rangeBottom > rangeTop) {
			double tempValue = rangeBottom;
			rangeBottom = rangeTop;
			rangeTop = tempValue;
		}

		// offset and scale give the time-axis bounds in either order; offset 0 and scale 60 end up
		// as rangeMin 0 and rangeMax 60.
		rangeMax = command.offset;
		rangeMin = command.scale;

		if (rangeMin > rangeMax) {
			double tempRange = rangeMin;
			rangeMin = rangeMax;
			rangeMax = tempRange;
		}

		optionString = command.unit;

		// For an elapsed-time axis, the span is kept but the axis is anchored at the oldest sample
		// time. A 60-unit span with oldestTime 1000 becomes 1000..1060.
		if (optionString.charAt(0) == 't') {
			double span = rangeMax - rangeMin;

			rangeMin = data.oldestTime;
			lastTime = data.elapsedTime;
			rangeMax = rangeMin + span;
			pollInterval = data.scratch;
		}

		percentMode = 0;
		relativeMode = 0;
		actualMode = 0;

		// Exactly one of actualMode, relativeMode and percentMode ends up 1; unknown rows fall
		// back to actual values. Only the per-second mode keeps its own copy of the range in
		// perSecBottom/perSecTop.
		switch (command.row) {
		case 0:
			actualMode = 1;

			break;

		case 1:
			relativeMode = 1;
			perSecBottom = rangeBottom;
			perSecTop = rangeTop;

			break;

		case 2:
			percentMode = 1;

			break;

		default:
			actualMode = 1;
			break;
		}

		// Defaults turn auto-ranging and time-axis movement on and the marker off; option
		// characters 3 to 5 below can override each one.
		autoExpand = 1;
		autoRange = 1;
		showBaseline = 0;

		/* a '0' as fourth option character turns off automatic extension of the value range */

		if ((optionString.length() >= 4) && optionString.charAt(3) == '0') {
			autoRange = 0;
		}

		/* a '0' as fifth option character turns off automatic adjustment of the time scale */

		if ((optionString.length() >= 5) && optionString.charAt(4) == '0') {
			autoExpand = 0;
		}

		/* a '1' as sixth option character shows the marker line */

		if ((optionString.length() >= 6) && optionString.charAt(5) == '1') {
			showBaseline = 1;
		}

		// scrollX counts centred time-axis moves in addSamples, and each move widens the span
		// further, so it starts again at 0.
		scrollX = 0;
		// These snapshots are what valueToY, paintContent and drawTooltip restore the value range
		// to after their temporary changes.
		savedBottom = rangeBottom;
		savedTop = rangeTop;
		sampleIndex = 0;

		// All bars start hidden with no colour; a series is drawn only once seriesActive is set to
		// something other than CURVE_NONE.
		for (int seriesNum = 0; seriesNum < CURVE_MAX; seriesNum++) {
			seriesActive[seriesNum] = CURVE_NONE;
			seriesColor[seriesNum] = -1;
		}

		pathTwo = command.label;

		title = command.title;
		name = command.name;
		// The constructor reads windowId right after this call to choose between its own window
		// and an embedded component.
		windowId = command.windowId;
		mode = command.slot;
	}

	/**
	 * Builds the frame, loads the toolbar icons, applies the command, and then attaches either to
	 * its own window or to the component whose id the command names.
	 */
	public BarGraphFrame(final DialogFrame owner, final GraphGroup group, final String host, final PlotCommand command) {
		super(owner, group);

		kind = "TBR";

		plotArea = new Rectangle(0, 0, 0, 0);
		labelArea = new Rectangle(0, 0, 0, 0);
		tooltipArea = new Rectangle(0, 0, 0, 0);

		for (int iconIdx = 0; iconIdx < 6; iconIdx++) {
			buttonBounds[iconIdx] = new Rectangle(0, 0, 0, 0);
		}

		settingsFrame = null;
		valueFrame = null;

		/* bar graph icons */

		if (command.windowId == 0) {
			data.loadIcon("BMP_BTBARS", 2);
			setIconImage(data.icons[2]);
		}

		data.loadIcon("BMP_OP0", 3);
		data.loadIcon("BMP_OP1", 4);
		data.loadIcon("BMP_SS0", 5);
		data.loadIcon("BMP_SS1", 6);	
		data.loadIcon("BMP_LG0", 7);
		data.loadIcon("BMP_LG1", 8);
		data.loadIcon("BMP_HL0", 9);
		data.loadIcon("BMP_HL1", 10);
		data.loadIcon("BMP_QT0", 11);
		data.loadIcon("BMP_QT1", 12);

		iconOffIndex = new int[6];
		iconOnIndex = new int[6];

		// Each button maps to an off-image slot and an on-image slot in data.icons, chosen by its
		// toggle state when painting.
		iconOffIndex[BUTTON_GRID] = 5;
		iconOnIndex[BUTTON_GRID] = 6;
		iconOffIndex[BUTTON_LEGEND] = 7;
		iconOnIndex[BUTTON_LEGEND] = 8;
		iconOffIndex[BUTTON_OPTIONS] = 3;
		iconOnIndex[BUTTON_OPTIONS] = 4;
		iconOffIndex[BUTTON_HELP] = 9;
		iconOnIndex[BUTTON_HELP] = 10;
		iconOffIndex[BUTTON_FREEZE] = 11;
		iconOnIndex[BUTTON_FREEZE] = 12;

		for (int idx = 0; idx < 5; idx++) {
			toggles[idx] = 0;
		}
		
		// applySettings sets windowId, title and mode, which the rest of the constructor depends
		// on, so it must run first.
		applySettings(command);
		
		if (windowId == 0) {
			canvas = this;
			setTitle(title);
			showAtTopRight();
		} else {
			frameInsets = new Insets(0, 0, 0, 0);
			// When embedded, painting goes to the found component, with zero insets so that
			// offsets come only from the component. The back-reference lets that component route
			// its painting and events to this frame.
			canvas = app.ctrl.view.findComponent(windowId);

			if (canvas instanceof StyledLabel) {
				((StyledLabel)canvas).host = this;
			} else if (canvas instanceof FrameListener) {
				((FrameListener)canvas).descr = this;
			}
			
			// Layout is computed at once for the embedded case; a standalone window reaches
			// relayout through its own sizing.
			relayout();
			canvas.repaint();
		}

		// A non-zero mode opens the legend window right away; onMouseDown then leaves the legend
		// button from creating or closing it.
		if (mode != 0) {
			settingsFrame = new ValueWindow("BARS LEGEND", this);
		}
	}

	@Override
	public final synchronized void dispose() {
		// The frame's slot in the shared table is cleared before the window itself is released.
		data.barDialogs[windowIndex] = null;

		super.dispose();
	}

	/**
	 * Maps a horizontal pixel to a time by linear interpolation across plotArea. With x 50, width
	 * 200 and axis 0..100, pixel 150 gives 50.
	 */
	private double pixelToValue(final int pixel) {
		double delta = pixel - plotArea.x;
		final double span = rangeMax - rangeMin;

		return rangeMin + span * delta / plotArea.width;
	}

	/**
	 * This is the inverse of pixelToValue; with the same numbers, time 50 maps to pixel 150. The
	 * result is truncated toward zero.
	 */
	private int valueToPixel(final double val) {
		double delta = val - rangeMin;
		final double span = rangeMax - rangeMin;

		return (int)(plotArea.x + plotArea.width * delta / span);
	}

	/**
	 * Maps a value to a vertical pixel, with larger values higher up. Percent mode rescales first:
	 * with range 20..220, the value 120 becomes 50%, and with plot y 10 and height 200 that gives
	 * 10 + 200 - 100 = 110. On return the range always holds savedBottom/savedTop, whatever it
	 * held before the call.
	 */
	private int valueToY(double val) {
		if (percentMode != 0) {
			val = (100 * (val - rangeBottom)) / (rangeTop - rangeBottom);
			rangeBottom = 0.0;
			rangeTop = 100.0;
		}

		if (relativeMode != 0) {
			rangeBottom = perSecBottom;
			rangeTop = perSecTop;
		}

		double delta = val - rangeBottom;
		final double span = rangeTop - rangeBottom;
		final int py = (int)(plotArea.y + plotArea.height - plotArea.height * delta / span);
		rangeBottom = savedBottom;
		rangeTop = savedTop;
		return py;
	}

	public final void repaintPlot() {
		// Also repaints a 22-pixel strip below the plot, where the bar captions sit.
		canvas.repaint(plotArea.x, plotArea.y, plotArea.width + 1, plotArea.height + 1 + 22);
	}

	/**
	 * Stores one value and one time per series as the newest slot, updates dataMin/dataMax and the
	 * ranges for active series, and repaints unless the chart is frozen. The caller's arrays must
	 * hold at least CURVE_MAX entries.
	 */
	public final void addSamples(final double[] sampleValues, final double[] sampleTimes) {
		final Point[] polygonPoints = new Point[4];

		for (int pointIndex = 0; pointIndex < 4; pointIndex++) {
			polygonPoints[pointIndex] = new Point(0, 0);
		}

		// The flags record what changed: slot 0 a new strip, 2 a per-second range change, 3 a
		// time-axis move, and 4 a value-range change.
		final int[] action = { 0, 0, 0, 0, 0 };

		if (optionString.charAt(0) == 't') {
			lastTime = data.elapsedTime;
		}

		maxSpan++;

		/**
		 * If buffer is full scroll data left, throwing the oldest value away.
		 */
		if (maxSpan == MAXPOINTS + 2) {                     
			for (int seriesIdx = 0; seriesIdx < CURVE_MAX; seriesIdx++) {
				for (int idx = 0; idx <= MAXPOINTS - 1; idx++) {
					samples[seriesIdx][idx][SERIES_RAW]         = samples[seriesIdx][idx + 1][SERIES_RAW];
					samples[seriesIdx][idx][SERIES_INTEGRATION] = samples[seriesIdx][idx + 1][SERIES_INTEGRATION];
				}
			}

			maxSpan = MAXPOINTS + 1;
		}

		/**
		 * Automatic reset of graph scale. 
		 */
		if (refreshFlag == 1) {
			refreshFlag = 0;
			action[2] = 1;
		}

		/**
		 * Insert new sample data
		 */
		for (int seriesIdx = 0; seriesIdx < CURVE_MAX; seriesIdx++) {
			/**
			 * When graphing elapsed time every sample gets the last event time.
			 */
			if (optionString.charAt(0) == 't') {
				// In elapsed-time mode, the caller's time array is overwritten in place with the
				// last event time.
				sampleTimes[seriesIdx] = (double)lastTime;
			}

			// Every series is stored, active or not, so that a series turned on later already has
			// history.
			samples[seriesIdx][maxSpan - 1][SERIES_RAW]         = sampleValues[seriesIdx];
			samples[seriesIdx][maxSpan - 1][SERIES_INTEGRATION] = sampleTimes[seriesIdx];

			if (seriesActive[seriesIdx] != 0) {
				if (relativeMode != 0) {
					// A rate needs a previous sample in the same buffer at another time.
					if (maxSpan >= 2 && sampleTimes[seriesIdx] != samples[seriesIdx][maxSpan - 2][SERIES_INTEGRATION]) { /* rate requires two hits */
						double seriesDelta = (sampleValues[seriesIdx] - samples[seriesIdx][maxSpan - 2][SERIES_RAW]);
						double integrationDelta = (sampleTimes[seriesIdx] - samples[seriesIdx][maxSpan - 2][SERIES_INTEGRATION]);
						double rate = seriesDelta / integrationDelta;

						if (!rangeInit) {
							dataMax = rate;
							dataMin = rate;
							rangeInit = true;
						} else {
							if (rate > dataMax)
								{dataMax = rate;}

							if (rate < dataMin)
								{dataMin = rate;}
						}

						/**
						 * extend ranges if necessary
						 */
						if (autoRange != 0) {
							/**
							 * if maximum value > existing max, extend it
							 */
							if (dataMax > perSecTop) {
								// Growth leaves a tenth of the old span as headroom. With 0..100
								// and a peak of 150, the top becomes 160.
								perSecTop = dataMax + ((perSecTop - perSecBottom) / 10);
								action[2] = 1;
							}

							/**
							 * if minimum value < existing min, extend it
							 */
							if (dataMin < perSecBottom) {
								perSecBottom = dataMin - ((perSecTop - perSecBottom) / 10);
								action[2] = 1;
							}

							/**
							 * if the peak is close to the bottom, contract the top
							 */
							if (dataMax > perSecBottom)
								if ((dataMax - perSecBottom) < ((perSecTop - perSecBottom)/ 100)) {
									// With 0..1000 and a peak of 5, which is below a hundredth of
									// the span, the top shrinks to 100 so that small bars stay
									// visible.
									perSecTop = perSecBottom + ((perSecTop - perSecBottom) / 10);
									action[2] = 1;
								}
						}
					}
				} else {
					/**
					 * not rate data
					 */
					if (!rangeInit) {
						dataMax = sampleValues[seriesIdx];
						dataMin = sampleValues[seriesIdx];
						rangeInit = true;
					} else {
						if (sampleValues[seriesIdx] > dataMax) {
							dataMax = sampleValues[seriesIdx];
						}

						if (sampleValues[seriesIdx] < dataMin) {
							dataMin = sampleValues[seriesIdx];
						}
					}

					/**
					 * extend ranges if necessary
					 */
					if (autoRange != 0) {
						/**
						 * if the top of the range is below the peak, extend it
						 */
						if (dataMax > rangeTop) {
							// savedTop is updated together with rangeTop, because valueToY and
							// paintContent restore from the saved copy.
							rangeTop = dataMax + ((rangeTop - rangeBottom) / 10.0);
							savedTop = rangeTop;
							action[4] = 1;
						}

						/**
						 * if the bottom range is above the trough, extend it
						 */
						if (dataMin < rangeBottom) {
							rangeBottom = dataMin - ((rangeTop - rangeBottom) / 10.0);
							savedBottom = rangeBottom;
							action[4] = 1;
						}

						/**
						 * if the peak is close to the bottom, contract the top
						 */
						if (dataMax > rangeBottom)
							if ((dataMax - rangeBottom) < ((rangeTop - rangeBottom) / 100)) {
								// Same shrink rule as for rates: the top becomes bottom plus a
								// tenth of the span.
								savedTop = rangeBottom + ((rangeTop - rangeBottom) / 10.0);
								rangeTop = savedTop;
								action[4] = 1;
							}
					}
				}

				/**
				 * If the sample time lies outside the time axis, move the axis.
				 * For elapsed time the axis ends at the sample; otherwise it is
				 * centred on the sample and widened by scaleCounter tenths.
				 */
				if (((sampleTimes[seriesIdx] > rangeMax) || (sampleTimes[seriesIdx] < rangeMin)) && (autoExpand != 0)) {
					if (optionString.charAt(0) == 't') {
						final double span = rangeMax - rangeMin;
						rangeMax = sampleTimes[seriesIdx];
						rangeMin = rangeMax - span;
					} else {
						// Each centred move widens the span by scrollX tenths. With axis 0..100,
						// scrollX 2 and a sample at 150, the span becomes 120 and the axis
						// 90..210, and scrollX becomes 3.
						final double span = (rangeMax - rangeMin);
						
						final double delta = (span * scrollX) / 10.0;
						final double newSpan = span + delta;
						double middle = newSpan / 2.0;

						++scrollX; /* causes the range to increase */
						rangeMin = sampleTimes[seriesIdx] - middle;
						rangeMax = rangeMin + newSpan;
					}

					action[3] = 1;
				}

				/**
				 * Compute the strip between the previous and the new sample.
				 */
				if (maxSpan > 1) {
					// This must run after any axis move above, so that both times map with the new
					// bounds.
					int px = valueToPixel(samples[seriesIdx][maxSpan - 1][SERIES_INTEGRATION]);
					int ox = valueToPixel(samples[seriesIdx][maxSpan - 2][SERIES_INTEGRATION]);

					/**
					 * new point to right of last plotted one
					 */
					if (px > ox) {
						// The strip is made one pixel wider on each side. With times 40 and 45 on
						// axis 0..100, x 50 and width 200, it covers pixels 129 to 141, from the
						// plot top to one pixel below its bottom.
						px++;
						ox--;
						polygonPoints[0].x = ox;
						polygonPoints[0].y = plotArea.y;
						polygonPoints[1].x = px;
						polygonPoints[1].y = plotArea.y;
						polygonPoints[2].x = px;
						polygonPoints[2].y = (plotArea.y + plotArea.height) + 1;
						polygonPoints[3].x = ox;
						polygonPoints[3].y = (plotArea.y + plotArea.height) + 1;
					} else {
						px--; /* new point to left of last plotted one */
						ox++;
						polygonPoints[0].x = px;
						polygonPoints[0].y = plotArea.y;
						polygonPoints[1].x = ox;
						polygonPoints[1].y = plotArea.y;
						polygonPoints[2].x = ox;
						polygonPoints[2].y = (plotArea.y + plotArea.height) + 1;
						polygonPoints[3].x = px;
						polygonPoints[3].y = (plotArea.y + plotArea.height) + 1;
					}

					action[0] = 1;
				}
			}
		}

		// While frozen, samples and ranges still update; only the repaint and the legend index
		// update are skipped.
		if (toggles[BUTTON_FREEZE] == 1) {
			/**
			 * Freeze the screen if the user has toggled the "Freeze" icon
			 */
			return;
		}

		canvas.repaint(); /* immediate refresh */

		/**
		 * advise the values window
		 */
		if (settingsFrame != null) {
			// The legend window is pointed at the newest slot.
			settingsFrame.setIndex(maxSpan - 1);
		}
	}

	@Override
	public final void relayout() {
		// Recomputes every rectangle and the label font from the component size; paintContent and
		// the mouse handlers depend on the values it leaves.
		final Dimension graphSize = canvas.getSize();
		final Insets border = getInsets();

		width = graphSize.width - border.left - border.right;
		height = graphSize.height - border.top - border.bottom;
		/**
		 * size of grid ticks
		 */
		tickSize = (int)(height * 0.121);

		double extent = (Math.abs(rangeTop) > Math.abs(rangeBottom)) ? Math.abs(rangeTop) : Math.abs(rangeBottom);

		/**
		 * larger windows get more grid ticks and a bigger font
		 */
		if (height > (innerMinHeight* 1.2)) {
			gridDivisions = GRID_SEGS;

			if (height > (innerMinHeight << 1)) {
				fontSize = FONTSIZE_LARGE;
			} else {
				fontSize = FONTSIZE_BASE;
			}
		} else {
			gridDivisions = GRID_SEGS / 2;
			fontSize = FONTSIZE_BASE - 1;
		}

		/**
		 * find out maximum string width
		 */
		String longestString;

		// Sample strings only measure the widest likely axis label, which becomes the left margin
		// reserved for labels.
		if (percentMode != 0) {
			/**
			 * percentages need fewer characters
			 */
			longestString = "AAAAXXX";
		} else {
			longestString = "-AAA.AAA MXX";
		}

		labelFont = new Font("Helvetica", Font.BOLD, fontSize + 1);

		FontMetrics lfm = canvas.getFontMetrics(labelFont);
		int labelsize = lfm.stringWidth(longestString);

		/**
		 * An 'n' as third option character means no button row, so the plot gets more height
		 */
		if (optionString.length() >= 3 && optionString.charAt(2) == 'n') {
			// With no button row, the bottom margin shrinks from 2.5 to 1.4 tick sizes, and the
			// button rectangles keep their old positions.
			labelArea.reshape(labelsize, (int)(tickSize * 0.5), (int)(width - (tickSize * 0.5) - labelsize), (int)(height - (tickSize * 1.4)));
			plotArea.reshape(offsetX(labelsize), offsetY((int)(tickSize * 0.5)), (int)(width - (tickSize * 0.5) - labelsize), (int)(height - (tickSize * 1.4)));
			
			return;
		}

		/**
		 * Workarea
		 * Bevel around the plot area
		 */
		labelArea.setBounds(labelsize, (int)(0.5 * tickSize), (int)((width - 0.5 * tickSize) - labelsize), (int)(height - (2 * tickSize) - (0.5 * tickSize)));

		/**
		 * Actual plot area - where the bars are drawn
		 */
		plotArea.setBounds(offsetX(labelsize), offsetY((int)(0.5 * tickSize)), (int)((width - 0.5 * tickSize) - labelsize), (int)(height - (2 * tickSize) - (0.5 * tickSize)));

		for (int idx = 0; idx < 6; idx++) {

			// Buttons run right to left from the plot's right edge, 1.5 tick sizes apart. With
			// tickSize 36, button 0 starts 36 pixels left of the edge and button 1 starts 90
			// pixels left. Each is 24 pixels high, placed midway in the gap below the plot.
			final int buttonX = (int)((plotArea.x + plotArea.width) - (idx * (tickSize * 1.5)) - tickSize);
			final int buttonWidth = tickSize;
			final int buttonY = (plotArea.y + plotArea.height) + ((height + border.top) - (plotArea.y + plotArea.height)) / 2 + tickSize / 3 + tickSize / 3 - (tickSize << 1) / 3;
			final int buttonHeight = (tickSize << 1) / 3;

			buttonBounds[idx].setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
		}
	}

	@Override
	public final void paint(Graphics dst) {
		paintContent(dst);
	}

	@Override
	public final void paintContent(Graphics dst) {
		// Paints the background, optional grid, bars, captions, marker, axis labels, buttons and
		// tooltip, in that order, so later items draw over earlier ones.
		Rectangle buttonRect = new Rectangle(0, 0, 0, 0);
		Point point = new Point(0, 0);
		Point curvePoint = new Point(0, 0);
		Point prevpoint = new Point(0, 0);
		Point endpoint = new Point(0, 0);
		Color colordata[] = new Color[CURVE_MAX];
		final Color grey = Color.darkGray;
		final Color white = Color.white;
		final Color green = new Color(0, 128, 0);
		final Color red = new Color(255, 0, 0);
		final Color blue = new Color(0, 0, 255);
		final Color yellow = new Color(255, 255, 0);
		final Color lightgreen = new Color(0, 255, 0);
		final Color violet = new Color(255, 0, 255);
		final Color lightblue = new Color(0, 255, 255);
		
		colordata[0] = red;
		colordata[1] = blue;
		colordata[2] = grey;
		colordata[3] = white;
		colordata[4] = lightgreen;
		colordata[5] = yellow;
		colordata[6] = green;
		colordata[7] = violet;
		colordata[8] = lightblue;

		// The nine base colours repeat, so entry 9 is red again and entry 10 is blue.
		for (int idx = 9; idx < CURVE_MAX; idx++) {
			colordata[idx] = colordata[idx - 9];
		}

		/**
		 * Clear area behind graph
		 */
		buttonRect.setBounds(0, 0, width, height);
		dst.setColor(ColorEntry.lightGray);

		// Only an embedded chart fills its background; a standalone window is left to its own
		// clearing.
		if (windowId != 0) {
			dst.fillRect(offsetX(buttonRect.x), offsetY(buttonRect.y), buttonRect.width, buttonRect.height);
		}

		dst.setFont(labelFont);

		// The percent or per-second range is applied for drawing; valueToY restores the saved
		// range after each call.
		if (percentMode != 0) {
			rangeBottom = 0.0;
			rangeTop = 100.0;
		}

		if (relativeMode != 0) {
			rangeBottom = perSecBottom;
			rangeTop = perSecTop;
		}

		/*
		 * Grid lines
		 */
		if (toggles[BUTTON_GRID] != 0) {
			drawGridLines(dst, green);
		}

		/*
		 * Draw the bars
		 */
		int top, bottom;
		// Bars share the plot width equally across groupCount groups, which is treated as 1 when
		// it is 0. With width 400 and 4 groups each step is 100, and the first bar spans x + 1 to
		// x + 102.
		int barX1 = plotArea.x + 1, barX2 = barX1 + 1 + (plotArea.width / (groupCount ==0 ? 1 : groupCount));
		
		for (int idx = 0; idx < CURVE_MAX; idx++) {
			
			if (seriesActive[idx] != CURVE_NONE && maxSpan >= 2) {
				final int last = (maxSpan - 1);

				// The filled height comes from the newest sample only; the previous one goes into
				// point.y.
				if (relativeMode == 0) {
					top = valueToY(samples[idx][last - 1][SERIES_RAW]);
					bottom = valueToY(samples[idx][last][SERIES_RAW]);
				} else {
					/**
					 * rate per second
					 */
					if (last > 1) {
						top = valueToY((samples[idx][last - 1][SERIES_RAW] - samples[idx][last - 2][SERIES_RAW]) / (samples[idx][last - 1][SERIES_INTEGRATION] - samples[idx][last - 2][SERIES_INTEGRATION]));
						bottom = valueToY((samples[idx][last][SERIES_RAW] - samples[idx][last - 1][SERIES_RAW]) / (samples[idx][last][SERIES_INTEGRATION] - samples[idx][last - 1][SERIES_INTEGRATION]));
					} else { /* if there are two points get a single value */
						bottom = valueToY((samples[idx][last][SERIES_RAW] - samples[idx][last - 1][SERIES_RAW]) / (samples[idx][last][SERIES_INTEGRATION] - samples[idx][last - 1][SERIES_INTEGRATION]));
						top = bottom;
					}
				}

				point.x = barX1;
				point.y = top;
				curvePoint.x = barX2;
				curvePoint.y = bottom;
				
				if (seriesActive[idx] == -1) {
					dst.setColor(colordata[seriesColor[idx]]);
				} else {
					dst.setColor(colordata[(seriesActive[idx] - 1)]);
				}
				
				// Values above the plot fill the full height, and values below it give a
				// zero-height bar.
				if (curvePoint.y < plotArea.y) {
					buttonRect.setBounds(barX1, plotArea.y, barX2 - barX1, plotArea.height);
				} else if (curvePoint.y > plotArea.y + plotArea.height) {
					buttonRect.setBounds(barX1, plotArea.y, barX2 - barX1, 0);
				} else {
					buttonRect.setBounds(barX1, curvePoint.y, barX2 - barX1, plotArea.y + plotArea.height - curvePoint.y);
				}
				
				dst.fillRect(buttonRect.x, buttonRect.y, buttonRect.width, buttonRect.height);
				dst.setColor(Color.black);
				dst.drawRect(buttonRect.x, buttonRect.y, buttonRect.width, buttonRect.height);
				
				barX1 = barX2;
				barX2 += (plotArea.width / (groupCount ==0 ? 1 : groupCount));

				// The caption box sits just under labelArea, below the bar, shifted left by the
				// left inset and 1.5 font sizes high.
				buttonRect.setBounds(buttonRect.x - (getInsets()).left, labelArea.y + labelArea.height, buttonRect.width, (int)(fontSize * 1.5));
				
				String text;

				// A second option 'l' shows the series label; otherwise the caption is the series
				// number counted from 1.
				if ((optionString.length() >= 2) && (optionString.charAt(1) == 'l')) {
					text = labels[idx];
				} else {
					text =  new StringBuilder().append(idx + 1).toString();
				}

				dst.setColor(Color.black);
				drawAlignedText(dst, buttonRect, text, 0);
			}
		}
		
		/**
		 * Show the marker value as a white horizontal line.
		 */
		if (showBaseline != 0) {
			dst.setColor(white);
			
			// The marker line crosses the full plot width at criticalLimit's height.
			point.y = curvePoint.y = valueToY(criticalLimit);
			point.x = plotArea.x;
			curvePoint.x = plotArea.x + plotArea.width;
			
			dst.drawLine(point.x, point.y, curvePoint.x, curvePoint.y);
		}

		/*
		 * Draw background rectangle for textual information to axis of bar graph
		 */
		drawBevel(dst,labelArea);

		// valueToY left the saved range in place, so the display range is applied again for the
		// axis labels.
		if (percentMode != 0) {
			rangeBottom = 0.0;
			rangeTop = 100.0;
		}

		if (relativeMode != 0) {
			rangeBottom = perSecBottom;
			rangeTop = perSecTop;
		}

		/*
		 * Draw label text
		 */
		for (int idx = 0; idx <= gridDivisions; idx++) {
			endpoint.x = plotArea.x - 1;
			point.y = plotArea.y + (idx * plotArea.height) / gridDivisions;
			endpoint.y = point.y;

			/**
			 * every fifth line is a conventional axis marking
			 */
			if ((idx % 5) == 0) {
				point.x = (int)(plotArea.x - 1 - (tickSize * 0.2));

				String text;

				if (percentMode != 0) {
					/**
					 * percentages are shown as whole numbers
					 */
					text = new StringBuilder().append((int)(rangeBottom + (((gridDivisions - idx) * (rangeTop- rangeBottom)) / gridDivisions))).toString();
				} else {
					double val = rangeBottom + (((gridDivisions - idx) * (rangeTop - rangeBottom)) / gridDivisions); 
					text = formatValue(val);
				}

				pathOne = text;

				double textWidth = dst.getFontMetrics().stringWidth(pathOne);
				double textHeight = dst.getFontMetrics().getHeight();
				final int textX = point.x - (int)textWidth;

				dst.setColor(Color.black);

				dst.drawString(pathOne, textX, (int)(point.y - (textHeight / 2) + textHeight));

				/**
				 * Detect where the top of axis is
				 */
				if (idx == 0) {
					// Above the top label go the series name, with a unit suffix for percent or
					// per-second, and the title centred over the plot.
					pathOne = name;

					int y = point.y - (int)(textHeight * 1.5) - 1;
					
					if (percentMode != 0)
						{pathOne = pathOne+" %";}
					if (relativeMode != 0)
						{pathOne = pathOne+" /sec";}
					
					dst.drawString(pathOne, textX, y + (int)textHeight);
					
					pathOne = title;
					
					buttonRect.y = y;
					buttonRect.height = (int)textHeight;
					textWidth = dst.getFontMetrics().stringWidth(pathOne);
					buttonRect.x = plotArea.x + (plotArea.width/2) - (int)textWidth / 2 - 2;
					buttonRect.width = (int)(textWidth+4);
					
					dst.drawString(pathOne, (int)(plotArea.x + (plotArea.width/2) - (textWidth/2)), y + (int)textHeight);
				}
			} else {
				/**
				 * otherwise small line
				 */
				point.x = (int)(plotArea.x - 1 - (tickSize * 0.1));
				endpoint.x = plotArea.x - 1;
			}

			dst.setColor(green);
			dst.drawLine(point.x, point.y, endpoint.x, endpoint.y);
		}
		
		/**
		 * We may have no navigation buttons
		 */
		if (!((optionString.length() >= 3) && (optionString.charAt(2) == 'n'))) {
			/**
			 * Draw buttons
			 */
			for (int idx = 0; idx < 5; idx++) {
				int dataIndex;
	
				// Each button shows its on image or off image depending on its toggle state.
				if (toggles[idx] == 1)	{
					dataIndex = iconOnIndex[idx];
				} else {
					dataIndex = iconOffIndex[idx];
				}
				
				point.x = buttonBounds[idx].x;
				point.y = buttonBounds[idx].y;
				dst.drawImage(data.icons[dataIndex], buttonBounds[idx].x, buttonBounds[idx].y, buttonBounds[idx].width, buttonBounds[idx].height, canvas);
			}
		}

		/**
		 * Redraw the tooltip while a cursor position is set
		 */
		if (cursorPoint.x != 0) {
			// The tooltip is redrawn on each repaint as long as a click position is stored.
			drawTooltip(dst);
		}

		/**
		 * Revert to plot ranges
		 */
		rangeBottom = savedBottom;
		rangeTop = savedTop;
	}

	@Override
	public final void onMouseMove(final IntPair pos) {
		Point evpt = new Point(pos.first, pos.second);

		// Any movement clears the stored click, so the next paint omits the tooltip. Inside the
		// plot, the old tooltip box plus a 2-pixel margin is repainted to erase it.
		cursorPoint = new Point(0, 0);

		if (plotArea.contains(evpt.x, evpt.y)) {
			canvas.repaint(tooltipArea.x - 2, tooltipArea.y - 2, tooltipArea.width + (2 << 1) + 1, tooltipArea.height + (2 << 1) + 1); // remove tooltip rectangle
			
			return;
		}
	}

	@Override
	public final void onMouseDown(final IntPair pos) {
		Point ev = new Point(pos.first, pos.second);
		
		// Button clicks are checked only when the button row is shown; a click then flips that
		// button's toggle.
		if (!((optionString.length() >= 3) && (optionString.charAt(2) == 'n'))) {
			for (int idx = 0; idx < 5; idx++) {
				if (buttonBounds[idx].contains(ev.x, ev.y)) {
					if (toggles[idx] == 0) {
						toggles[idx] = 1;
					} else {
						toggles[idx] = 0;
					}

					switch (idx) {
					case BUTTON_GRID:
						repaintPlot();
						break;
					case BUTTON_LEGEND:
						// Mode 0 means the legend was not opened by the constructor, so the button
						// creates it and closes it.
						if (mode == 0) {
							if (toggles[BUTTON_LEGEND] == 1) {
								settingsFrame = new ValueWindow("BARS LEGEND", this);
							} else {
								settingsFrame.hide();
								settingsFrame.dispose();
								settingsFrame = null;
							}
						}
						break;
					case BUTTON_OPTIONS:
						// The options window exists only while its toggle is on and is released
						// when the toggle is turned off.
						if (toggles[BUTTON_OPTIONS] == 1) {
							valueFrame = new SettingsWindow("BARS OPTIONS", this);
						} else {
							valueFrame.hide();
							valueFrame.dispose();
							valueFrame = null;
						}
						break;
					case BUTTON_HELP:
						// Help opens only when the toggle turns on; turning it off does nothing
						// more.
						if (toggles[BUTTON_HELP] == 1) {
							final String filePath = FileUtil.resolvePath("@grp\\web\\grp.htm");
							MainMvConf.showHelp(filePath);
						}
						break;
					case BUTTON_FREEZE:
						// Unfreezing repaints the plot so that samples taken while frozen appear.
						if (toggles[BUTTON_FREEZE] == 0) {
							repaintPlot();
						}
						break;
					default:
						break;
					}

					/**
					 * repaint the specific button
					 */
					canvas.repaint(buttonBounds[idx].x, buttonBounds[idx].y,buttonBounds[idx].width, buttonBounds[idx].height);
				}
			}
		}

		// A click inside the plot stores the position and draws the tooltip straight onto the
		// component's graphics.
		if (plotArea.contains(ev.x, ev.y)) {
			cursorPoint.x = ev.x;
			cursorPoint.y = ev.y;
			
			drawTooltip(canvas.getGraphics());

			return;
		}
	}

	/**
	 * Draws a horizontal line on every fifth value division, 11 lines for 50 divisions. It also
	 * draws a vertical line every five of the 60 history points, 13 lines.
	 */
	private void drawGridLines(final Graphics graphics, final Color color) {
		Point startpt = new Point(0, 0);
		Point endpt = new Point(0, 0);

		/**
		 * Horizontal lines
		 */
		startpt.x = plotArea.x;
		endpt.x = plotArea.x + plotArea.width;

		graphics.setColor(color);

		for (int idx = 0; idx <= gridDivisions; idx++) {
			if ((idx % 5) == 0) {
				startpt.y = plotArea.y + ((plotArea.height * idx) / gridDivisions);
				endpt.y = startpt.y;
				graphics.drawLine(startpt.x, startpt.y, endpt.x, endpt.y);
			}
		}

		/**
		 * vertical grid lines
		 * work out start and end points for drawLine
		 */
		startpt.y = plotArea.y + plotArea.height;
		endpt.y = plotArea.y;

		for (int idx = 0; idx <= MAXPOINTS; idx++) {
			if ((idx % 5) == 0) {
				startpt.x = plotArea.x + ((plotArea.width * idx) / MAXPOINTS);
				endpt.x = startpt.x;
				graphics.drawLine(startpt.x, startpt.y, endpt.x, endpt.y);
			}
		}
	}

	/**
	 * Works out the time and value under the stored click and draws a boxed label that ends at the
	 * cursor.
	 */
	private void drawTooltip(Graphics graphics) {
		String tval;

		graphics.setFont(new Font("Helvetica", Font.BOLD, 11));

		if (optionString.charAt(0) == 't') {
			// On an elapsed-time axis the time is truncated to a whole number and split by
			// GraphGroup.splitTime. Elements 2, 1 and 0 are then joined with colons.
			final long time = (long)pixelToValue(cursorPoint.x);
			int[] datetime;
			
			datetime = GraphGroup.splitTime(time);
			tval = new StringBuilder().append("t=").append(datetime[2]).append(":").append(datetime[1]).append(":").append(datetime[0]).toString();
		} else {
			tval = formatValue(pixelToValue(cursorPoint.x));
		}

		final int y = cursorPoint.y;
		BarGraphFrame o = this;

		if (percentMode != 0) {
			o.rangeBottom = 0.0;
			o.rangeTop = 100.0;
		}

		if (o.relativeMode != 0) {
			o.rangeBottom = o.perSecBottom;
			o.rangeTop = o.perSecTop;
		}

		// The pixel is mapped back to a value using the display range. With range 0..100, plot y
		// 10 and height 200, y 60 gives 75.
		final double value = o.rangeTop - (((o.rangeTop - o.rangeBottom) * (y - o.plotArea.y)) / o.plotArea.height);

		o.rangeBottom = o.savedBottom;
		o.rangeTop = o.savedTop;
		
		final String yval = formatValue(value);
		int tw = graphics.getFontMetrics().stringWidth(tval);
		final int th = graphics.getFontMetrics().getHeight();

		int yw = graphics.getFontMetrics().stringWidth(yval);

		// The box is as wide as the wider of the time text and the value text; only the value text
		// is drawn.
		if (tw < yw)
			{tw = yw;}
		
		tooltipArea.setBounds(cursorPoint.x - tw, cursorPoint.y - th, tw, th);

		graphics.setColor(Color.white);
		graphics.drawRect(tooltipArea.x - 1, tooltipArea.y - 1, tooltipArea.width + (1 << 1) + 1, tooltipArea.height + (1 << 1) + 1);
		
		final Rectangle srcDefault = new Rectangle(tooltipArea.x - getInsets().left, tooltipArea.y - getInsets().top, tooltipArea.width, tooltipArea.height);
		
		graphics.setColor(ColorEntry.lightGray);
		graphics.fillRect(tooltipArea.x + 1, tooltipArea.y + 1, tooltipArea.width, tooltipArea.height);
		
		drawBevel(graphics, srcDefault);
		
		graphics.setColor(Color.black);
		graphics.drawString(yval, tooltipArea.x, tooltipArea.y + th);

	}
	
	/**
	 * Formats a value for axis labels and tooltips, using a K or M suffix
	 * for thousands and millions.
	 */
	public final String formatValue(double val) {
		String text;
		
		// Percent values are truncated to whole numbers without a suffix.
		if (percentMode != 0) {
			return text = new StringBuilder().append((int) val).toString();
		}
		
		final double abs = Math.abs(val);
		
		// Magnitudes of one million or more are divided by a million and marked " M", and those of
		// a thousand or more are divided by a thousand and marked " K". For example, 2500000
		// becomes the shortened 2.5 followed by " M".
		if (abs >= 1000000) {
			text = truncateToMillis(val / 1000000) + " M"; 
		} else if (abs >= 1000) {
			text = truncateToMillis(val / 1000) + " K";				
		} else {
			// Values with a magnitude up to 10 go through the formatter with three decimals; if
			// formatting throws, "?" is shown instead.
			if (abs > 10) {
				text = new StringBuilder().append(truncateToMillis(val)).toString();				
			} else {
				try {
					text = Formatter.format("%2.3Lf", val);
				} catch (Exception ex) {
					text = "?";
				}
			}
		}
		
		return text;
	}
}
