/*
 * Answers a table of variables from locally enabled MIB entries, from MIB simulation, or by
 * passing the request to SNMP. processRequest walks the table, reads local entries through
 * processEntry and simulates the others. It repeats the pass while a simulation on pduType 2 asks
 * for it. When nothing is left for SNMP, the command dispatches the table to the window; otherwise
 * SnmpManager.submitRequest takes the whole request. buildErrorText formats the failures that
 * processEntry shows.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.kernel.mib.MibFile;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.kernel.alarm.NmsVarOps;
import com.telvavex.mv.kernel.snmp.SnmpManager;

public final class RequestProcessor 
{
	/**
	 * vTable.count serves as the request kind for the flag checks and the early table lookup,
	 * while pduType is the operation handed to entry and simulation code.
	 */
	public static void processRequest(Command command, CtrlWindow ctrlWindow, 
									  int pduType, VariableTable vTable, Session2 pSession) 
	{
		boolean isNonLocalRequest = false, hasLocalEntry = false;
		int nPduType, synchMode;
				
		nPduType = vTable.count;
		// Starting at 1 makes the loop run once. Each pass clears it, and only a zero simulation
		// result for pduType 2 sets it again.
		synchMode = 0x01;

        // device table requests may already be answered without a new query
        if(nPduType == 3)	
			if ( EntryRegistry.getInstance().hasEntry(pSession, vTable) )
				return;
                
        while(synchMode != 0) 
        {
            synchMode = 0x00;
            
			if (ctrlWindow != null)
				ctrlWindow.retries = 0;	
			
			for (int i = 0; i < vTable.size(); i++)
			{
				Variable   pDataEntry;
                
				pDataEntry = vTable.getVariable(i);
				// A missing variable ends the request after its index is reported; the table is
				// disposed unless its count is 3.
				if (pDataEntry == null)
				{
					if (vTable.count != 3) 
						vTable.dispose();
                    
					command.reportError(ctrlWindow, "var [" + i + "] is undefined");                    
					return;
				}

				if (pduType == 4)
					pDataEntry.status = 0;

				// processEntry sets status to 1, so a repeat pass skips variables already answered
				// locally, and pduType 4 resets them to pending.
				if (pDataEntry.status == 0)
				{
					// Bit 0x01 covers kinds 0 and 4, 0x40 covers kind 1 and 0x80 covers kind 3; a
					// match also calls logCommand.
					if (((MainMvConf.simFlags & 0x01) != 0 && (nPduType == 0 || nPduType == 4) ||
						 (MainMvConf.simFlags & 0x40) != 0 && nPduType == 1 ||
						 (MainMvConf.simFlags & 0x80) != 0 && nPduType == 3) &&
						command.logCommand(ctrlWindow) != 0) {                        
							SnmpUtil.isEnabled();
					}

					if (MibRegistry.getInstance().isEnabled(pDataEntry.row))
					{
						hasLocalEntry = true; 
						// A failed local read stops everything: nothing is dispatched or sent to
						// SNMP.
						if (!processEntry(pduType, pDataEntry, ctrlWindow))
						{   
							if (vTable.count != 3) 
								vTable.dispose();
							return;
						}
					}
					else
					{
						int nResult = 0;					
						MibFile pMib;
                        
						if ((MainMvConf.simFlags & 0x02) != 0 && (pMib = MibRegistry.getInstance().getMib(pDataEntry.row)) != null)
						{
							Command pCmd;
                            
							if (vTable.count == 4) 
								pCmd = null;
							else
								pCmd = command;
                                
							pMib.loadScopes(false);
                            
							// MIB version 0 uses the built-in simulation; other versions use the
							// MIB's own simulate, which gets no command when count is 4.
							if (pMib.version == 0)
								nResult = com.telvavex.mv.kernel.SimulationCommands.executeSim(pduType, pDataEntry);
							else
								nResult = pMib.simulate(pduType, pDataEntry, pCmd, "localsim");                                
                                
							// With pduType 2, a result of -1 sets maxItems to -1 and 0 asks for
							// another pass. A 0 for any other pduType raises a No Such Name alarm
							// at index i and stops.
							if (nResult == -1)
							{
                                if (pduType == 2 && ctrlWindow != null)
                                    ctrlWindow.maxItems = -1;
							}
							else if (nResult == 0)
							{
                                if (pduType == 2)
                                    synchMode = 0x01;
								else
								{
									AlarmManager.dispatchAlarm(2, i, "No Such Name", command, ctrlWindow, new VariableTable[] {vTable});
									return;
								}
							}
						}
						else // ездам по snmp(остаток таблицы)
                            isNonLocalRequest = true;
					}	
				}
			}
			if(ctrlWindow != null)
				ctrlWindow.ended = true;
			
			// In simulation mode, a request with no local entry on a session with no active
			// interface ends here unanswered.
			if((MainMvConf.simFlags & 0x02) != 0)
                if (!hasLocalEntry && !pSession.hasActiveInterface())
                    return;
			
            // The request finishes locally only when no variable was left for SNMP and no further
            // pass was asked; the context's helper command is never dispatched.
            if (!isNonLocalRequest && synchMode == 0)
			{
				if(command != null && command != MainMvConf.context.helper)
					if(ctrlWindow != null && vTable != null)
                        command.dispatch(ctrlWindow, vTable);                    
				
				return;
			}
		}

		// Reached only when a pass ends with no further pass asked and some variable left for
		// SNMP.
		SnmpManager.submitRequest(command, ctrlWindow, pduType, vTable, pSession);
		
		// ctrlWindow is checked for null here, as above.
		if(ctrlWindow != null && ctrlWindow != MainMvConf.auxWindow)
			ctrlWindow.maxItems = 0;	
	}
    
    /**
     * Reads the variable's column from its MIB into longArray, sets the value type from the read
     * result, then lets NmsVarOps.processVariable fill tValue. Status becomes 1 before any check,
     * so even a failed read marks the variable handled.
     */
    private static boolean processEntry(int nPduType, Variable dstVariable, CtrlWindow destination)
    {
      long[] longArray;
      int[]  intArray;
      int v;
      TypedValue tValue;
      MibFile mibFile;
      StringBuffer message;
      
      intArray  = new int[1];
      longArray = new long[100];
      
      tValue = dstVariable.data;                        
      
      dstVariable.status = 1;   
      
      if ((mibFile = MibRegistry.getInstance().getMib(dstVariable.row)) == null)
          return false;
          
     if ((v = mibFile.readValue(dstVariable.col, intArray, longArray)) == 0)
         return false;
        
     dstVariable.data.setType((short)v);
     
        message = new StringBuffer();         
        
        int nValue;
        // 0 is success and a negative result fails silently. 7 empties the value, sets maxItems to
        // -1 and returns true. 8 shows the message as it is. Other codes append buildErrorText,
        // show it and return false.
        if((nValue = NmsVarOps.processVariable(nPduType, longArray, dstVariable.values, tValue, message, destination)) != 0)
        {
            if (nValue < 0) return false;
            if (nValue == 7)
            {
                destination.maxItems = -1;
                tValue.setString("");
                    
                    return true;
            }
                
				if(nValue != 8)
					message.append(buildErrorText(destination, nValue, dstVariable, MainMvConf.context.handler));
				
				destination.view.showMessage("Message", message.toString());
            
            return false;
        }
            
        return true;
    }
    
	static long getLocalValue(int pduType, String objectName, int s1Length, int[] local, int[] out2, String destination, CtrlWindow window)
	{
		long val = 0;
		Variable var2;		
        
		if (out2[0] == 0) 
		{
			local[0] = MibRegistry.getInstance().addMib("@local", true);

			if (local[0] == 0) 
				return 0;
				
            out2[0] = MibRegistry.getInstance().getMib(local[0]).findObjectIndex(objectName, 0);
            
			if (out2[0] == 0) 
				return 0;
		}
        
		var2 = new Variable(local[0], out2[0], 1, new int[1]);
		var2.data.setLong(val);
		if (processEntry(1, var2, window)) 
			val = var2.data.getLong();

		return val;
	}
    
    /**
     * Indexed by error id minus 1, covering ids 1 to 5.
     */
    private static String[] errorMessages = {
		"value is too big = ", "operation is not supported by agent", 
		"bad value =", "is read-only", "general error = "
	};

    /**
     * Produces commandName.indices : separator text. Ids up to 5 use ":" and the fixed text plus
     * the device name when known; e.g. id 3 on device d1 ends in ": : bad value = :device=d1".
     * Larger ids use the formatted value as separator and "user defined error# id" as text.
     */
    public static String buildErrorText(CtrlWindow ctrlWindow, int ErrorMsgId, Variable pVariable, Command pCommand)
    {
        int[] tempOids;
        long[] lDiapazone;
        
        String commandName, strVal, separator;
        StringBuffer message;
        
        tempOids = new int[1];
        lDiapazone = new long[100];
        message = new StringBuffer("");
        
        commandName = MibRegistry.getInstance().getObjectName(pVariable.row, pVariable.col);
        strVal = AddressUtils.joinInts(pVariable.length, pVariable.values);
        
        // The formatted value survives only for ids above 5; for lower ids the message is rebuilt
        // below.
        if (ErrorMsgId != 2 && ErrorMsgId != 4)
        {
            int v = MibRegistry.getInstance().lookupOid(pVariable.row, pVariable.col, tempOids, lDiapazone);
            pVariable.data.formatValue(message, v, 0, 1);
        }

        if(ErrorMsgId <= 5)
        {
			String errMsg;
			separator = ":";
        	if(ctrlWindow != null && ctrlWindow.context != null && ctrlWindow.context.name != null)
				errMsg = errorMessages[ErrorMsgId - 1] + " :device=" + ctrlWindow.context.name;
			else
				errMsg = errorMessages[ErrorMsgId - 1];
			
            message = new StringBuffer(errMsg);
        }
        else
        {
            separator = message.toString();
            message = new StringBuffer("user defined error# "+ ErrorMsgId);
        }

        char col = 0;
        if(pCommand != null) col = pCommand.column;

        message = new StringBuffer(commandName + "." + strVal + " : " + separator + " " + message);
        // The sender line is added only when a window is given, as the lines above allow it to be null.
        if(ctrlWindow != null)
            message.append("\nrequest sent from " + ctrlWindow.description.getName() +":"+(int)col);

        return message.toString();
    }
}
