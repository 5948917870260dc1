package com.telvavex.mv.kernel;

/**
 * Sends a session's interface-switch request for a device: kind 5 carries the interface number, kind 6 the
 * address and link kind of the interface to switch to. One may be installed per device model
 * (DeviceDesc.requestSender) or for all devices (KernelContext.requestSender); without one nothing is sent.
 */
public interface RequestSender 
{
	void send(Device2 device, VariableTable vt, int row, int col, int kind);
}
