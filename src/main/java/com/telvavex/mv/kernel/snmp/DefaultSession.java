/*
 * Answers the ab calls with fixed values: the engine id copied from TrapSender.engineId when the
 * object is built, 1 for b() and c(); a(T) does nothing.
 */
package com.telvavex.mv.kernel.snmp;

import b.a.a.a.e.T;
import b.a.a.a.e.ab;

final class DefaultSession implements ab {

	private String engineId=TrapSender.engineId;
	private int mode=1;
	private int level=1;
	private int offset=0;
	private int extra=0;
	public DefaultSession(){};
	@Override
	public final String a() {
		return engineId;
	}

	@Override
	public final int b() {
		return mode;
	}

	@Override
	public final int c() {
		return level;
	}

	@Override
	public final void a(T out) 
	{
		return;
	}

}
