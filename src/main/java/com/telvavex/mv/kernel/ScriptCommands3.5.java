package com.telvavex.mv.kernel;

import com.telvavex.mv.kernel.alarm.AlarmRule;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.kernel.mib.MibFile;
import com.telvavex.mv.kernel.mib.MibObject;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.logging.EmailSender;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.util.AddressUtils;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class ScriptCommands3
{   
	
	public CardSpec config = null;
    WidgetKind bitmapCache = null;
    KernelTable ctx2 = null;
    
        
	static int setSmtpConfig(Context originator, Command command)
	{
		ScriptVariable[] vars    = new ScriptVariable[9];
		VarBindList      params  = null;
		
		if (command.params != null)
			params = originator.getVarTable(command.params, false);
		
		if (params == null)
		{
			return command.reportError(originator, "Error in setSMTPconfig varBind");
		}
			
		for (int i=0; i<9; i++)
		{
			vars[i] = params.getVariable(i);
			if (vars[i] == null)
			{
				originator.view.showMessage("Error in setSMTPconfig");
				return 0;
			}
			// parameters 0-2, 5 and 6 must be text without blanks
			if (i<=2 || i==5 || i==6)
			{
				if ((vars[i].data.getType() != 4) || 
					(vars[i].data.getBuffer().toString().indexOf((int)' ') != -1))
				{
					originator.view.showMessage("setSMTPconfig: error in text parameters!");
					return 0;
				}
			}
		}

		MainMvConf.smtpHost   = vars[0].data.getBuffer().toString();
		MainMvConf.smtpFrom  = vars[1].data.getBuffer().toString();
		MainMvConf.smtpTo    = vars[2].data.getBuffer().toString();
		MainMvConf.smtpTimeout   = (int)vars[3].getLong();

		MainMvConf.smtpAuth    = (int)vars[4].getLong();
		MainMvConf.settings.store.put("SYSSMTPAUTH", ""+MainMvConf.smtpAuth, false);
		
		MainMvConf.smtpUserName    = vars[5].data.getBuffer().toString();
		MainMvConf.settings.store.put("SYSSMTPUSERNAME", MainMvConf.smtpUserName, false);
		
		MainMvConf.smtpPassword    = vars[6].data.getBuffer().toString();
		MainMvConf.settings.store.put("SYSSMTPPASSWORD", MainMvConf.smtpPassword, false);
		
		MainMvConf.smtpPort   = (int)vars[7].getLong();
		MainMvConf.settings.store.put("SYSSMTPPORT", ""+MainMvConf.smtpPort, false);
		
		MainMvConf.smtpSecurity     = (int)vars[8].getLong();
		MainMvConf.settings.store.put("SYSSMTPSECURITY", ""+MainMvConf.smtpSecurity, true);
		
		if (MainMvConf.mailDisabled == false)
			MainMvConf.restartMail(MainMvConf.application, MainMvConf.mailService);
		
		return 1;
	}
	
	static int sendUdpRequest(Context originator, Command command)
	{
		String[]      params=null, serviceParams;
		ScriptVariable responseVar = null, requestVar=null;
		int           timeout, i, port, sourcePort=-1;
		long[]        lParams   = new long[1];
		StringBuffer  strParams = new StringBuffer("");
		char[]        strIp     = new char[16];
		String        strIpLong = null;
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 4)) == null) || 
			((i = params.length) < 2))
			return command.reportError(originator,"error in sendUDPRequest");
		
		if ((command.resultIndex != 0) &&
			((responseVar=originator.getResultVariable(command.resultIndex,0,true)) == null))
			return command.reportError(originator,"sendUDPRequest: problem with response variable");
		
		if ((originator.context == null) || 
				(originator.context.hosts == null) ||
				(originator.context.hosts.count <= 0))
			timeout = 3;
		else
			timeout = originator.context.hosts.items[0].timeout;
	
			serviceParams = AddressUtils.split(',', params[0], 2);
			if (originator.evalNumber(serviceParams[0], lParams) == false)
				return command.reportError(originator,"sendUDPRequest:Error in PortNumber");

			port = (int)lParams[0];
			if (serviceParams.length >= 2)
			{
				if (originator.evalNumber(serviceParams[1], lParams) == false)
					return command.reportError(originator,"sendUDPRequest:Error in Source Port");
				else
					sourcePort = (int)lParams[0];
			}

			if (((requestVar=originator.findVariable(params[1],false,null)) == null) ||
				((requestVar.data.getType() != 4) && 
				 (requestVar.data.getType() != 5)))
				return command.reportError(originator,"sendUDPRequest:error in requestVar!");
			
			if (i > 2)
			{
				if ((originator.evalNumber(params[2], lParams) == false) ||
						(lParams[0] < 0) || (lParams[0] > 10))
					return command.reportError(originator,"sendUDPRequest:Error in timeout");
				else
					timeout = (int)lParams[0];
			}
			
			if (responseVar == null)
				timeout = 0;
			
			if (i > 3)
			{
				if (originator.evalString(params[3], strParams) == false ||
                    AddressUtils.parseIp(strIp, strParams.toString()) == 0)
					return command.reportError(originator,"sendUDPRequest:Error in IP Address");
				else
					strIpLong = strParams.toString();
			}
			if ((MainMvConf.runFlags & 2) != 0)
			{
				responseVar.data.setValue("Simulation UDP response", (short)4);
				return 1;
			} 
			else
			{
				return ServiceRouter.startQuery(port, command, originator, responseVar, requestVar, timeout, 0, strIpLong, sourcePort);
			}
	}
	
	static int getService3(Context originator, Command command)
	{
		int resultId=0, resultIp=0, resultSpan=0, serviceIndex, resultMode=0, resultType=0;
		long[] lParams   = new long[1];
		if (originator.context == null)
			return 0;
		
		int i, serviceSubIndex;
		String[] serviceParams;
		ScriptVariable resVarName, resVarIndex, resVarLevel, resVarMode, resVarType;
		
		serviceParams = AddressUtils.split(' ', command.params, 3);
		if ((serviceParams.length >= 2) && (originator.evalNumber(serviceParams[0], lParams) == true))
		{
			serviceIndex    = (int)lParams[0];
			if (serviceParams.length==2 && serviceIndex >= originator.context.serviceCount)
				return 0;
		}
		else
			return command.reportError(originator,"syntax should be :getService(ServiceIndex ServiceVar)");
		
		i = (int)AddressUtils.parseIndex(serviceParams[1], (int[])null ,1);
		
		if ((resVarName = originator.variableTable.get(i,0)) == null)
			resVarName=originator.variableTable.getRow(i).ensureVariable(0);
		if ((resVarIndex = originator.variableTable.get(i,1)) == null)
			resVarIndex=originator.variableTable.getRow(i).ensureVariable(1);
		if ((resVarLevel = originator.variableTable.get(i,2)) == null)
			resVarLevel=originator.variableTable.getRow(i).ensureVariable(2);
		if ((resVarMode = originator.variableTable.get(i,3)) == null)
			resVarMode=originator.variableTable.getRow(i).ensureVariable(3);
		if ((resVarType = originator.variableTable.get(i,4)) == null)
			resVarType=originator.variableTable.getRow(i).ensureVariable(4);
		
		if (resVarName != null && resVarIndex != null && resVarLevel != null &&
			resVarMode!=null && resVarType!=null)
		{
			if (serviceParams.length > 2)
			{
				if (serviceParams[2].equals("GLOBAL"))
				{
					serviceSubIndex = serviceIndex;
					if (serviceIndex < ServiceRouter.serviceCount)
					{
						resultId    = serviceIndex;
						resultIp    =ServiceRouter.ports[serviceIndex];
					}
					else
						return 0;
				}
				else
				{
					serviceSubIndex = originator.context.serviceIds[serviceIndex];
					resultId    = serviceSubIndex;
					resultIp    = originator.context.servicePorts[serviceIndex];
					resultSpan  = originator.context.serviceLevels[serviceIndex];
				}
			}
			else
			{
				serviceSubIndex = originator.context.serviceIds[serviceIndex];
				resultId    = serviceSubIndex;
				resultIp    = originator.context.servicePorts[serviceIndex];
				resultSpan  = originator.context.serviceLevels[serviceIndex];
			}
		
			resultMode = ServiceRouter.ports[serviceSubIndex];
			resultType=ServiceRouter.serviceNames[serviceSubIndex].indexOf("UDP") != -1 ? 1 : 0;

		 	resVarName.data.setValue(ServiceRouter.serviceNames[resultId], (short)4);
		 	resVarIndex.setNumber(resultIp);
		 	resVarLevel.setNumber(resultSpan);
			resVarMode.setNumber(resultMode);
			resVarType.setNumber(resultType);
		}
		else
			return command.reportError(originator,"Error in getService");
		
		return 1;
	}
	
	static int sendTcpIpBlocking(Context originator, Command command)
	{
		int resultId=0, i, serviceIndex;
		byte serviceSubIndex;
		String[] serviceParams;
		ScriptVariable resVarName, resVarIndex, resVarLevel;
		long[] lParams   = new long[1];

		if (originator.context == null)
			return 0;
		
		serviceParams = AddressUtils.split(' ', command.params, 2);
		if ((serviceParams.length >= 2) && (originator.evalNumber(serviceParams[0], lParams) == true))
		{
			serviceIndex    = (int)lParams[0];
			if (serviceIndex >= originator.context.serviceCount)
				return 0;
			
			serviceSubIndex = originator.context.serviceIds[serviceIndex];
		}
		else
			return command.reportError(originator,"syntax should be :sendTCPIPBlocking(ServiceIndex ServiceVar)"); 

		resultId=serviceSubIndex;
		i = (int)AddressUtils.parseIndex(serviceParams[1], (int[])null,1);
		if ((resVarName   = originator.variableTable.get(i,0)) == null ||
			(resVarIndex  = originator.variableTable.get(i,1)) == null ||
			(resVarLevel  = originator.variableTable.get(i,2)) == null)
			return command.reportError(originator,"Error in sendTCPIPBlocking");
		else
		{
			ServiceRouter.sendBlocking(originator.context, serviceSubIndex);
		 	resVarName.data.setValue(ServiceRouter.serviceNames[resultId], (short)4);
		 	resVarIndex.setNumber(originator.context.servicePorts[serviceIndex]);
		 	resVarLevel.setNumber(originator.context.serviceLevels[serviceIndex]); 
		}
		return 1;
	}

	static int checkTcpIpPort(Context originator, Command command)
	{
		String[]      serviceParams;
		int           port=0;
		long[]        lParams   = new long[1];
		StringBuffer  strParams = new StringBuffer("");
		
		if (command.resultIndex == 0 || command.params == null ||
			((serviceParams=AddressUtils.split(' ', command.params, 1)) == null) || 
			(serviceParams.length <= 0))
			return command.reportError(originator,"syntax should be : reg=checkTCPIPport(^var2);");
	
		if (originator.evalNumber(command.params, lParams) == false)
			return command.reportError(originator,"syntax should be : reg=checkTCPIPport(port);");
		
		port = (int)lParams[0];
		
		if ((originator.context == null) 				|| 
			(originator.context.hosts == null)			||
			(originator.context.hosts.count == 0))
			return -1;
		
		AddressUtils.decodeAddress(originator.context.hosts.items[0].address.chars, strParams, 
				CharsetTable.charsets[originator.context.hosts.items[0].address.charset]);
		
		port = ServiceRouter.checkPort(port, strParams.toString());    	
		originator.variables[command.resultIndex] = port;
		if (port == 1)
			return 1;
		else
			return 0;
	}

	static int setVarLength2(Context originator, Command command)
	{
		String[]      params=null;
		long[]        lParams   = new long[1];
		int           length;
		ScriptVariable var;
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 2)) == null) || 
			(params.length < 2))
			return command.reportError(originator,"syntax should be : setVarLength(length ^var)");
		
		if (originator.evalNumber(params[0], lParams) == false)
			return command.reportError(originator,"setVarLength:Error in length");
		
		length = (int)lParams[0];

		if (((var=originator.findVariable(params[1],false,null)) == null) ||
			((var.data.getType() != 4) && 
			 (var.data.getType() != 5) && 
			 (var.data.getType() != 68)))
			return command.reportError(originator,"setVarLength:error in Var!");	

		if (length<0)
			return 0;
		
		short oldlen = var.data.getLength();
		
		//Check what it is shorter or longer strings
		if (length < var.data.getLength())
			var.data.setLength(length);
		
		if (length > oldlen)
		{
			if (var.data.getType() == 4)
			{
				int x = var.data.getString().length();
				String t_str = var.data.getString().substring(0, x);
				t_str += AddressUtils.repeat(' ', length-x);
				var.data.setValue(t_str, (short)4);
			}
			else
			{
				StringBuffer varBuffer = var.data.getBuffer();
				if ( varBuffer.length() < length)
					varBuffer.setLength(length);
					
				for (int a=oldlen; a<length; a++)
					varBuffer.setCharAt(a, (char)'\0');
			}
		}
		return 1;
	}	

	static int setVarType2(Context originator, Command command)
	{
		String[]      params=null;
		long[]        lParams   = new long[1];
		int           type;
		ScriptVariable var;
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 2)) == null) || 
			(params.length < 2))
			return command.reportError(originator,"syntax should be : setVarType(type ^var)");
		
		if (originator.evalNumber(params[0], lParams) == false)
			return command.reportError(originator,"setVarLength:Error in length");
		
		type = (int)lParams[0];

		var=originator.findVariable(params[1],false,null);	
		var.data.setType((short)type);
		return 1;
	}
	
	static int ping2(Context originator, Command command)
	{
		String[] params=null;
		ScriptVariable var;
		int timeout;
		
		if ((command.params == null) ||
			(command.params == "") ||
			((params=AddressUtils.split(' ', command.params, 2)) == null) || 
			(params.length <= 0))
			return command.reportError(originator,"syntax should be : ping(HostVar [timeout]) ");
		
		if ((var=originator.findVariable(params[0],false,null)) == null)
			return command.reportError(originator,"ping: error in HostVar");
		
		if (params.length > 1)
		{
			long[] timer= new long[1];
			
			if (originator.evalNumber(params[1], timer) == false)
				return command.reportError(originator,"ping:Error in timeout");
			else
				timeout = (int)timer[0];
		}
		else
			timeout = 1;
	
		ServiceRouter.ping(command, originator, var, timeout);
		return -1;
	}

	static int runScript2(Context originator, Command command)
	{
		int j, i;
		String[] params=null;
		String  name; 
		boolean isThread=false;
	
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 3)) == null) || 
			((j = params.length) <= 0))
			return command.reportError(originator,"syntax should be : runScript(var [THREAD] [LOCAL])");
		
		// 'L' (LOCAL) is accepted but has no effect
		if (j > 1)
		{
			if (params[1].charAt(0) == 'T')
				isThread = true;
			if (params[1].charAt(0) == 'L')
				;
			if (j > 2)
			{
				if (params[2].charAt(0) == 'T')
					isThread = true;
				if (params[2].charAt(0) == 'L')
					;
			}
		}
		
		VarBindList table;
	
		if ((table = originator.getVarTable(params[0], false)) == null)
			return command.reportError(originator, "Error in runScript");
			
		Writer writer;
		if ((writer=FileUtil.openWriter("@data\\script", "bat", "w", true)) == null)
			return command.reportError(originator, "Cannot create script commands file");

		ScriptVariable var;
		
		Vector v;
		for(i=0; i<table.size(); i++) 
		{
			if (((var=table.getVariable(i)) == null) || (var.data.getLength() <= 0))
				break;
			v = new Vector();
			v.addElement(var.data.getText());
			try 
			{
				com.a.a.k.a(writer, "%s\r\n", v);
			} catch (IOException e) {}
		}
		FileUtil.closeQuietly(writer);
		name = FileUtil.resolvePath("script", "bat", "@data");
		originator.view.runCommand(name, " ", isThread);
		return 1; 
	}
	
	static int getVarMibObject(Context originator, Command command)
	{
		String[] params=null;
		ScriptVariable var;
		int resultMib, resultObject;

		if ((command.params == null) ||
			((params=AddressUtils.split(' ', command.params, 3)) == null) || 
			(params.length < 3) ||	((var=originator.findVariable(params[0],false,null)) == null)||
			(params[1].charAt(0) != '$') || (params[2].charAt(0) != '$') )
			return command.reportError(originator,"getMIBobject syntax: getVarMIBobject(var i_mibreg i_objreg)");

		resultMib = (int)AddressUtils.parseIndex(params[1], (int[])null, 1);
		resultObject = (int)AddressUtils.parseIndex(params[2], (int[])null, 1);

		if (resultMib >= 0)
			originator.variables[resultMib] = var.row;
		if (resultObject >= 0)
			originator.variables[resultObject] = var.col;
		
		return 1; 
	}
	
	static int getMibObject(Context originator, Command command)
	{
		if ((originator == null) || (originator.resource == null))
			return command.reportError(originator, "Error in getMIBobject");
		
		int resultObject=0, mibId=0, objId=0, i, j;
		MibFile mib=null;
		String mibName, obName;
		String[] params=null;
		ScriptVariable var;
		int             m;
		
		if (((command.params == null)) ||
			((params=AddressUtils.split(' ', command.params, 3)) == null) || 
			((m = params.length) <= 0))
			return command.reportError(originator,"getMIBobject syntax is var=getMIBobject(object [mib] [regtype])");
			
		if ((m > 2) && (params[2].charAt(0) == '$'))
			resultObject = (int)AddressUtils.parseNumber(params[2].substring(1));
	
		StringBuffer buf = new StringBuffer(""); 

		if ((command.targetVar==null) || (command.targetVar.charAt(0) != '^') ||
			(originator.evalString(params[0], buf) == false))
			return command.reportError(originator,"getMIBobject syntax is var=getMIBobject(object [mib] [regtype])");
		
		obName = buf.toString();

		var=originator.findVariable(command.targetVar, true,null);	
		
		i=0;
		
		if (m > 1)
		{
			// limit search to mib given as paramter-1
			StringBuffer mbHolder = new StringBuffer("");
			if (originator.evalString(params[1], mbHolder) == false)
				return 0;

			mibName = mbHolder.toString();

			boolean found = false;
			for (i = 0, j = originator.resource.getMibCount(); i < j; ++i)
			{
				mibId = originator.resource.getMibId(i);
				mib = MibRegistry.getInstance().getMib(mibId);
				if (mib != null)
					if (mib.name.equalsIgnoreCase(mibName))
					{
						found = true;
						objId = mib.findObjectIndex(obName.toString(), 0);
						break;
					}
			}
			if (!found)
			{
				// no mib found ...
				mibId = MibRegistry.getInstance().addMib(mibName, true);
				if (mibId == 0)
					return 0;
				originator.resource.addMib(mibId);
				mib = MibRegistry.getInstance().getMib(mibId);
				if (mib != null)
					objId = mib.findObjectIndex(obName, 0);
			}
			if (objId == 0)
				return 0;
		}
		else
		{
			// search all mibs in the resource...
			j = originator.resource.getMibCount();
			for (i=0; i<j; i++)
			{
				mibId = originator.resource.getMibId(i);
				mib = MibRegistry.getInstance().getMib(mibId);
				if (mib != null)
					objId = mib.findObjectIndex(obName, 0);
				if (objId != 0)
					break;
			}
		}
		
		if (objId == 0)
			return command.reportError(originator, "getMIBobject: cannot find ["+obName+"] in any mib");
		
		var.data.setValue(""+mibId+"."+objId, (short)4);
		if ((mib != null) && (resultObject != 0))
		{
			MibObject obj;
			if ((obj = mib.getObject(objId)) != null )
				originator.variables[resultObject] = obj.type;
		}
		return 1; 
	}
	
	static int sendEmail2(Context originator, Command command)
	{
		String[]      params=null, subParams;
		int           i, m;
		
		StringBuffer  strParams = new StringBuffer();
		StringBuffer  strMail   = new StringBuffer();
		StringBuffer  strTitle  = new StringBuffer();
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 2)) == null) || 
			(params.length <= 0) || ((subParams = AddressUtils.split(',', params[0], 2)) == null) ||
			(subParams.length <= 0))
			return command.reportError(originator,"syntax should be : sendEmail(message[,subject] [e-mail address]);");
		
		if (originator.evalString(subParams[0], strParams) == false)
			return command.reportError(originator,"sendEmail: error in message");
		
		if ((subParams.length > 1) && 
			(originator.evalString(subParams[1], strTitle) == false))
			return command.reportError(originator,"sendEmail: error in subject");
		
		if ((params.length > 1) && 
			(originator.evalString(params[1], strMail) == false))
			return command.reportError(originator,"sendEmail: error in e-mail address");
		
		String message;
		message = strParams.toString();
		
		// a message ending in "\n&" is only written to the file, not sent
		m = 1;
		i = message.length();
		if ((i >= 2) && (message.charAt(i-2) == '\n') &&
			(message.charAt(i-1) == '&'))
		{
			m = 0;
			message = message.substring(0, i-2);
		}

		String l_data = "@data\\" + 
	    (UserAuthManager.resolveUser(originator)).homeDir+ "\\" + 
	    originator.resource.getName() +
	    "_email.txt";
		FileUtil.writeLine(l_data, message);
	
		if (m == 0)
			return 1;
		
		String strMailAdd = MainMvConf.smtpTo;
		
		if (params.length > 1)
		strMailAdd = strMail.toString();
		
		String l_file=FileUtil.getFullPath(l_data);

		String sendThis;
		sendThis = strTitle.toString();
		new EmailSender(l_file, strMailAdd, sendThis, originator, command);     
			
		return -1; 
	}

	static int sendAlarm(Context originator, Command command)
	{
		String[]      params;
		int           i, j, n, type, spec;
		long[]        lParams           = new long[1];
		VarBindList   varTable = null;
		AlarmTable    alarmTable2 = null;
		boolean       isAlarmP = true;
		
		if (MainMvConf.alarmsDisabled == true)
			return 0;
		
		// store the command and start an AlarmSender for it
		if (originator.dataSource == null)
		{
			originator.dataSource = command;
			new AlarmSender(originator);
			return -1; 
		}
		
		if ((command.params == null) ||
		    ((params=AddressUtils.split(' ', command.params, 30)) == null) || 
			((i = params.length) < 2))
			return command.reportError(originator,"Error in sendAlarm");
	
		if (params[0].startsWith("ALARM#="))
		{
			isAlarmP = false;
			n = 7;
		}
		else
			n = 0;
		
		if (originator.evalNumber(params[0].substring(n), lParams) == false)
			return command.reportError(originator,"sendAlarm:Error in AlarmNumber");

		type = (int)lParams[0];
		
		if (originator.evalNumber(params[1], lParams) == false)
			return command.reportError(originator,"sendAlarm:Error in SpecFlag");

		spec = (int)lParams[0];
		
		varTable = new VarBindList();
		ScriptVariable varTmp;
		
		if (i == 2)
		{
			varTmp = varTable.createVariable(0);
			varTmp.data.setValue("some", (short)4);
		}
		else
		{
			for (j=2; j<i; j++)
			{
				varTmp=originator.findVariable(params[j],false,null);
				
				if (varTmp == null)
					return command.reportError(originator,"sendAlarm:Error in var");
				
				varTable.setVariable(varTmp, j-2);
			}
		}

		if ((originator.context != null) && (originator.context.alarmSetup != null))
		{
			AlarmRule alarm;
			
			alarmTable2 = null;
			
			if (spec == 0)
			{
				if (originator.context.alarmSetup.genericAlarms != null)
					alarmTable2 = originator.context.alarmSetup.genericAlarms;
				else
					alarmTable2 = MainMvConf.globalAlarms.defaultTable;
			}
			else
			{
				if (originator.context.alarmSetup.specificAlarms != null)
					alarmTable2 = originator.context.alarmSetup.specificAlarms;
			}
			
			if (alarmTable2 != null)
			{
				if (isAlarmP)
				{
					alarmTable2.postAlarm(originator.context, varTable, 0, spec, type);
				}
				else
				{
					if ((alarm = alarmTable2.getRule(type)) != null)
					{
						alarmTable2.postRuleAlarm(originator.context, varTable, 0, spec, -999,
							null,alarm,null, null,false,false,null,null,null);
					}
				}
			}
		}

		varTable.release();
		return 1;
	}
	
}
