/*
 * Runs Task objects for one control window on its own thread, which starts in the constructor with
 * a first task. The loop runs queued tasks in order, then waits on this object until enqueue or
 * wakeUp notifies it. It ends once the owner's worker field is null or shutdown is flagged.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

final class TaskWorker extends Thread 
{
	private final CtrlWindow owner;
	private final Vector queue = new Vector();
	private boolean idle;

	public TaskWorker(Describer d, CtrlWindow owner, int arg1, int arg2, int arg3)
	{
		super();
		this.owner = owner;
		queue.add(new Task(d, owner, arg1, arg2, arg3));
		start();
	}

	@Override
	public final void run()
	{
		Task t;
		while(owner.worker != null && !MainMvConf.shuttingDown)
		{
			while(queue.size() != 0 && owner.worker != null)
			{
				t = (Task)queue.elementAt(0);
				// Disposal or shutdown stops draining but leaves the remaining tasks queued.
				if(owner.worker == null || owner.disposed || MainMvConf.shuttingDown)
					break;
				t.describer.execute(t.owner, t.arg1, t.arg2, t.arg3);
				// A task leaves the queue only after it finishes, so it stays at the head while
				// running.
				queue.remove(0);
			}

			if(owner.worker != null)
			{
				synchronized(this)
				{
					if(queue.size() == 0 || owner.disposed)
					{
						idle = true;
						try 
						{
							wait();
						}
						catch(java.lang.InterruptedException e) {};
					}
				}
			}	
		}

	}   

	final void enqueue(Task t)
	{
		queue.add(t);
		// idle is read under the lock and the worker rechecks the queue there before waiting;
		// wakeUp() forces a notify.
		synchronized(this)
		{
			if(idle)
			{
				notify();
				idle = false;
			}
		}
	}

	final void wakeUp()
	{
		synchronized(this)
		{
			notify();
			idle = false;
		}
	}
}
