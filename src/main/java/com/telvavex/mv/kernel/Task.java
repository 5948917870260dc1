package com.telvavex.mv.kernel;

/**
 * One queued run of a Describer for its window: TaskWorker calls describer.execute(owner, arg1, arg2, arg3).
 */
final class Task 
{
	final Describer describer;
	final CtrlWindow owner;
	final int arg1;
	final int arg2;
	final int arg3;

	Task(Describer describer, CtrlWindow owner, int arg1, int arg2, int arg3)
	{
		this.describer = describer;
		this.owner = owner;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
	}
}
