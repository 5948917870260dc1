/*
 * Sorts a script's variable table on its own thread, which starts as soon as the task is built.
 * ScriptState supplies the settings: stepValue is the key length, startValue the key offset and
 * counter the order. Afterwards the view moves to the line after the command, but only while the
 * context is still held by manager or holder.
 */
package com.telvavex.mv.kernel;

final class SortTask extends Thread {
	private ScriptState _state;

	public SortTask(ScriptState state) {
		_state = state;
		start();
	}

	@Override
	public final void run()
	{
		if (MainMvConf.shuttingDown)
			return;

		int v1;
		int offset;

		VariableTable vt = (VariableTable) _state.data;
		int len = (int)_state.stepValue;
		int off = (int)_state.startValue;
		int order = (int)_state.counter;

		int k2 = vt.size() - 1;
		// Exchange sort over every pair; descending when order is 0 (DECR), else ascending.
		for (v1 = 0; v1 <= k2 - 1; v1++) {
			for (offset = v1 + 1; offset <= k2; offset++) {
				Variable e1, e2;
				e1 = vt.getVariable(v1);
				e2 = vt.getVariable(offset);
				if (e1 == null || e2 == null) {
					continue;
				}

				// A length of 0 means the whole value. Keys are compared over the shorter length,
				// and a pair too short for the offset keeps its place.
				int len1 = len == 0 ? e1.data.getLength() : len;
				int len2 = len == 0 ? e2.data.getLength() : len;
				int len3 = Math.min(len1, len2);

				if (len3 + off <= e1.data.getLength() && len3 + off <= e2.data.getLength()) {
					String val1 = e1.data.getString().substring(off, off + len3);
					String val2 = e2.data.getString().substring(off, off + len3);
					int comparison = val2.compareTo(val1);
					if ((comparison < 0 && order != 0) || (comparison > 0 && order == 0)) {
						vt.setElementAt(e2, v1);
						vt.setElementAt(e1, offset);
					}
				}
			}
		}
		if (MainMvConf.manager.contains(_state.context)
				|| MainMvConf.holder.contains(_state.context)) {
			_state.context.view.gotoLine(_state.command.lineNo + 1);
		}
	}
}
