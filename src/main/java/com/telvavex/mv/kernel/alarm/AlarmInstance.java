/*
 * Holds one raised alarm: its text, the rule and device it came from, its variable bindings, a key
 * and an ordinal.
 */
package com.telvavex.mv.kernel.alarm;

import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.VariableTable;

/**
 * A single alarm instance; it counts as cleared when its content contains "clearedAt=".
 */
public final class AlarmInstance {
	
	public String content;
	AlarmRule rule;
	public Device2 trapTarget;
	VariableTable bindings;
	String key;
	int ordinal;
	boolean cleared;
	
	AlarmInstance(String content, AlarmRule rule, Device2 trapTarget,
			VariableTable bindings, String key, int ordinal) {
		this.content = content;
		this.rule = rule;
		this.trapTarget = trapTarget;
		// The binding table is kept by reference, whereas AlarmRecord copies its own.
		this.bindings = bindings;
		this.key = key;
		this.ordinal = ordinal;
		cleared = false;
		if (content.indexOf("clearedAt=") != -1) {
			cleared = true;
		}
	}
	
}
