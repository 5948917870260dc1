package com.telvavex.mv.kernel;

import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.gui.ColorTable;

public final class KernelContext 
{
    public DeviceList2   config;
    public DeviceList   cfgLoader = null;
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
	
	public KernelContext(CtrlWindow window) 
	{
		MainMvConf.manager = new AlarmList();
		MainMvConf.holder = new PendingList();
		MainMvConf.context = this;
		this.owner = window;
		Command.loadDefines();
		ColorTable.init();
		this.state = 0;
	}
}
