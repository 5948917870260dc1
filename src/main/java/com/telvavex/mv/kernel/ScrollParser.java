package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import org.apache.log4j.Logger;

public class ScrollParser {
	private static final Logger logger = Logger.getLogger(ScrollParser.class.getName());
	/**
	 * Layout: up/down steps, down/up steps, high limit, low limit, and unused slots; index 6 is
	 * the maximum, 7 the minimum.
	 */
	private static int[] scrollDefaults = { 1, -1, -10, 10, 0, 0, 255, 0, 0 };

	/**
	 * Returns -1 on a bad spec or format failure, otherwise 1, including when no step is taken.
	 */
	static int parseScroll(CtrlWindow context, MibItem mobjItem, String scrollSpec) {
		String string, number;
		int position, index;
		TypedValue value = new TypedValue();
		int count, rangeIndex, numValue;
		int rangeCount = 0;
		char delimiter;

		int[] scroll = new int[9];
		NumRange[] rangedef = new NumRange[20];
		for (int i = 0; i < 20; i++)
			rangedef[i] = new NumRange();
		long[] llval = new long[1];

		// copy the default scroll settings so we don't modify the actual
		for (int i = 0; i < 9; i++) {
			scroll[i] = scrollDefaults[i];
		}

		// parse the scroll string if one was specified
		if (scrollSpec != null) {
			// select the field delimiter
			if (context.description.getMode() == 0) {
				delimiter = ',';
			}
			else {
				delimiter = '.';
			}

			string = scrollSpec;

			// parse scroll range spec if one is present
			position = scrollSpec.indexOf('_');
			if (position != -1) {
				string = scrollSpec.substring(0, position);
				number = scrollSpec.substring(position + 1);
				rangeCount = context.parseVarList(number, rangedef, 20);
			}

			/*** process each field of the scroll configuration **********/
			String[] rawFields = AddressUtils.splitFields(delimiter, string, 4);
			if (rawFields.length < 4) {
				logger.warn("invalid scroll=" + SnmpUtil.expandVariables(scrollSpec,context) + " in item " + mobjItem.getName());
				return -1;
			}

			index = 0;
			for (int i = 0; i < 4; i++) {
				if (!context.parseNumber(rawFields[i], llval)) {
					logger.warn("invalid scroll=" + SnmpUtil.expandVariables(scrollSpec,context) + " in item " + mobjItem.getName());
					return -1;
				}

				numValue = (int) llval[0];
				// Each step value fills two slots, its positive and negative, so four fields fill
				// six slots.
				if (i < 2) {
					// scroll args 0 and 1 map to valid +values and -values
					scroll[index++] = numValue;
					scroll[index++] = -numValue;
				} else {
					// scroll args 2 and 3 map to high limit and low limit
					scroll[2 + index++] = numValue;
				}
			}
		} else {
			/*** active scroll settings are derived from mib item ********/

			if (mobjItem.minimum != 0) {
				scroll[7] = (int) mobjItem.minimum;
			}
			if (mobjItem.maximum != 0) {
				scroll[6] = (int) mobjItem.maximum;
			}

			// compensate offsets for types that support them
			char subType = '\0';
			if (mobjItem.type.length() >= 2) {
				subType = mobjItem.type.charAt(1);
			}

			// Limits are shifted by the item offset so they compare against raw values, except for
			// subtype 'm'.
			if (mobjItem.offset != 0 && subType != 'm') {
				scroll[7] -= mobjItem.offset;
				scroll[6] -= mobjItem.offset;
			}
		}

		/*** dont process the item unless auto scroll toggle is ON ***/

		if ((rangeIndex = scroll[context.scrollPos]) == 0) {
			return 1;
		}

		StringBuffer sb = new StringBuffer("");
		if (mobjItem.writeValueChecked(context, value, true) == 0) {
			return 1;
		}

		// start from the current value
		count = (int) value.getLong();
		do {
			// increment to next value - bounds check new value
			count += rangeIndex;
			// Leaving the limits stops the scroll without changing the value.
			if (count < scroll[7] || count > scroll[6]) {
				return 1;
			}

			// without ranges, or at the end points, the value is taken as is
			if (rangeCount == 0 || count == scroll[6]
					|| count == scroll[7]) {
				break;
			}

			// accept the value if it lies in one of the ranges
			if (AddressUtils.findRange(rangedef, rangeCount, count) != 0) {
				break;
			}

			// move by as much as a step as possible and look again
			if (rangeIndex > 1)
				rangeIndex = 1;
			if (rangeIndex < -1)
				rangeIndex = -1;
		} while (true);

		/*** valid new value was found, set it on the item ************/

		value.setLong(count, (short) 2);
		if (mobjItem.formatValue(context, value, sb) == 0) {
			return -1;
		}

		return 1;
	}

}
