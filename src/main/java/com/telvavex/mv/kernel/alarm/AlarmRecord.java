package com.telvavex.mv.kernel.alarm;

import com.telvavex.mv.kernel.VariableTable;

/**
 * Snapshot of an alarm rule's index, fixed value and threshold together with
 * a copy of its variable bindings and descriptive texts.
 */
public final class AlarmRecord {
	public int fixedValue;
	public int alarmIndex;
	public int[] ranges;
	public String extraText;
	public VariableTable bindings;
	public String nameText;
	public String message;

	AlarmRecord(AlarmRule rule, VariableTable bindings, String nameText, int rangeEnd, String oidText, String extraText) {
		// ranges[0] holds the rule's threshold and ranges[1] the rangeEnd passed in.
		ranges = new int[2];
		this.extraText = extraText;
		fixedValue = rule.fixedValue;
		alarmIndex = rule.index;
		ranges[0] = rule.threshold;
		ranges[1] = rangeEnd;
		// The bindings are copied, so the record is independent of later changes to the caller's
		// table.
		if (bindings != null) {
			this.bindings = new VariableTable();
			this.bindings.copyFrom(bindings);
		} else {
			this.bindings = null;
		}
		this.nameText = nameText;
		this.message = oidText;
	}
}
