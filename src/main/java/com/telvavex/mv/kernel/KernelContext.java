package com.telvavex.mv.kernel;

import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.gui.ColorTable;

public final class KernelContext 
{
    public DeviceList2   config;
    public DeviceList   devices = null;
    public DeviceDesc  settings = null;
    public CtrlWindow owner = null;

    public Device2      listener = null;
    public Command   handler = null;
    public AlarmTable   store = null;

    public boolean ready = false;
    public int state = 0;
    int   x1;
    int   y1;
    int   z1;
    public Command   helper = null;
    public CtrlWindow   root = null;
    /** Handle of the MIB-2 file and the object ids of ifOperStatus and ifDescr in it */
    public int mibHandle, operStatusOid, descrOid;
    /** Device whose requests are traced (simulation flag 0x80) */
    public Device2 traceDevice;
    /** Sender of interface-switch requests for all devices, if one is installed */
    public RequestSender requestSender;
    /** Seconds counted by the background monitor */
    public int cycle;
    /** Link and map last picked on a map page */
    public com.telvavex.mv.gui.Link currentLink;
    public String currentMap;
    /** Window whose command runs now, and that command */
    public CtrlWindow currentContext;
    public Command lastCommand;
    /** Map icon of the device a script selected last, and the window given the focus by a script */
    public com.telvavex.mv.gui.AlarmRow currentNode;
    public CtrlWindow focusWindow;
    /** Run mode of the logged-in session; cleared at logout */
    public PlatformMode runMode;
	
	public KernelContext(CtrlWindow window) 
	{
		MainMvConf.manager = new AlarmList();
		MainMvConf.holder = new PendingList();
		MainMvConf.context = this;
		this.owner = window;
		this.root = window;
		Command.loadDefines();
		ColorTable.init();
		this.state = 0;
	}
}
