package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.mv.session.WebClient;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.logging.ServiceRouter;
import java.io.File;

public class ScriptCommands3 {
    public MapData config = null;

    // checkTcpIp
    //    ^var1=checkTCPIP(^var2);
    //
    static int checkTcpIp(Context ctx, Command cmd) {
        String[] args;
        int retVal;
    
        // Accepted only when the command assigns its result, the argument list starts with '^' and
        // splits into at least one field.
        if ((cmd.resultIndex != '\0')
            && (cmd.params != null)
            && (cmd.params.charAt(0) == '^')
            && ((args = AddressUtils.splitFields(' ' , cmd.params, 1)) != null)
            && (args.length > 0)) {
        
            if (ctx.context == null) {
                return -1;
            }
    
            // Simulation flag bit 2 forces the mode to 1, so the check reports success however the
            // device was set up.
            if ((MainMvConf.simFlags & 2) != 0) {
                ctx.context.mode = 1;
            }
            
            retVal = ctx.context.mode;
                
            // The mode is stored as a byte in the result slot. The return value is 1 only for mode
            // 1 and 0 for any other mode.
            ctx.variables[cmd.resultIndex] = (byte) retVal;
                
            if (retVal == 1) {
                return 1;
            } else {
                return 0;
            }
        }
    
        // Reached for every malformed call, including a call whose result is not assigned.
        return cmd.reportError(ctx,
        
            "syntax should be : ^var1=checkTCPIP(^var2);");
    }

    // resetState
    //	resetState()
    //
    static int resetState() {

        // Reinitialises the service router. This command takes no arguments and cannot fail.
        ServiceRouter.init();

        return 1;
    }

    
    // changeDeviceType
    //  changeDeviceType (devtype);
    //
    static int changeDeviceType(Context ctx, Command cmd) {
        int newdevid, comdevid = 0;
        DeviceRecord record;
        int x = 0, y = 0;
        int[] xp = new int[1];
        int[] yp = new int[1];
        xp[0] = 0;
        yp[0] = 0;
	
        ScriptVariable var;
    	
        int index = (int) (AddressUtils.parseNumberAt(cmd.params,
            (int[]) null, 1));

        String devicetypestr;

        String objectName;

        // Slot 0 of the variable group holds the new type name. Without it nothing is changed.
        if ((var=ctx.variableTable.lookup(index, 0)) == null) {
	        return cmd.reportError(ctx,
    	        "error in changeDeviceType");
        }
        // An unlicensed run leaves a device with status 1 unchanged.
        if ((ctx.context != null)   
            && (ctx.context.status == 1)
            && (!MainMvConf.licensed)) {
	   
            return 0;
        }

        devicetypestr = var.data.getBuffer().toString();

        if ((ctx.context == null) || (ctx.context.baseName == null)
            || (ctx.context.model == null)
            || (ctx.context.model.descriptor == null)) {

            return 0;
        }

        objectName = ctx.context.baseName;

        // The icon position is saved before the device is removed, so the new icon can go back to
        // the same place. This only applies when there is a GUI, that is, when runMode is NONE.
        if (MainMvConf.runMode == PlatformMode.NONE) {
            MainMvConf.mainWindow.getIconPosition(xp, yp,
            ctx.context.baseName, ctx.context.name);

            x = xp[0];
            y = yp[0];
        }
	
        // Marks the old device for teardown and bumps the pending counter before it is removed
        // from the map.
        ctx.context.phase = 1;
        MainMvConf.spareT++;
 
        MapFrame.removeDevice(ctx.context);

        //  getting id
        for (int i = 1; i <= MainMvConf.context.dataSource.types.
            size(); i++) {
            Device dtype;   

            dtype = MainMvConf.context.dataSource.typeAt(i);
            if ((dtype != null) && (dtype.typeName.
                equalsIgnoreCase(devicetypestr))) {
   
                comdevid = dtype.typeId;  
            }
        }
    
        // By this point the old device has already been removed from the map, so an unknown type
        // leaves it gone.
        if (comdevid == 0) {
            return cmd.reportError(ctx,
        	    "changeDeviceType::no such type");
        }

        record = MainMvConf.context.worker.createDevice(comdevid,
            objectName, ctx.context.name, null);
        if (record == null) {
            return (0);
        }

        // Fetches the main menu again after a device is created.
        MenuRegistry.getInstance();
        MenuRegistry.getMenu("main",true);

        newdevid = comdevid;
    
        if (MainMvConf.runMode == PlatformMode.NONE) {
            MainMvConf.context.dialogName.view.addDeviceIcon(
            record, objectName, newdevid, null);


            xp[0] = x;
            yp[0] = y;
            MainMvConf.mainWindow.setIconPosition(xp,
                yp, objectName, ctx.context.name);
            



            String _owner = record.session.sessionName;
            int _devid = record.model.descriptor.typeId;
                        
            com.telvavex.mv.logging.AlarmManager.raiseAlarm(
                _owner,
                null,
                2,
                2,
                false,
                record,
                null,
                0,
                null,
                null);
        }

        // Every interface of the new session starts with status 1, except the first, which is set
        // to 0 below.
        for (int i = 0; i < record.session.interfaceCount; i++) {

            record.session.interfaces[i].status = 1;
        }

        record.session.interfaces[0].status = 0;

        record.session.state = 1;  
    
        if (MainMvConf.licensed) {
            record.open(MainMvConf.context.dialogName, null);
        }
    
        return (1);

    }


    // getDeviceData
    //    getDeviceData(name rawConfig userName password activeFlag interfaceCount networkType tcpMode format mapName);
    static int getDeviceData(Context ctx,
        Command cmd) {
    
        // Variable group slots: 0 name, 1 rawConfig, 2 userName, 3 password, 4 active flag, 5
        // interfaceCount, 6 networkType, 7 tcpMode, 8 format, 9 mapName. Any slot may be absent
        // and is then skipped.
        int index;
        ScriptVariable session, devicewicked, activeHand, mode, format, mapname,community1, versions, rwground, pwd;
    
        index = (int) (AddressUtils.parseNumberAt(cmd.params,
            (int[]) null, 1));

        session =  ctx.variableTable.lookup(index, 0);
        devicewicked = ctx.variableTable.lookup(index, 1);
        community1 = ctx.variableTable.lookup(index, 2);
        pwd =   ctx.variableTable.lookup(index, 3);
        activeHand = ctx.variableTable.lookup(index, 4);
        versions = ctx.variableTable.lookup(index, 5);
        mode = ctx.variableTable.lookup(index, 6);
        rwground =   ctx.variableTable.lookup(index, 7);
        format  = ctx.variableTable.lookup(index, 8);
        mapname =  ctx.variableTable.lookup(index, 9);

        DeviceRecord record;
        if ((record = ctx.context) == null|| record.session == null) {

            return 0;
        }
    
        // name
        if (session != null) {
            session.data.set(record.session.sessionName);
        }

        // rawConfig

        if (devicewicked != null) {
            devicewicked.data.set(record.session.rawConfig);
        }
			



        if (community1 != null) {
            community1.data.set(record.session.userName);
        }

        if (pwd!= null) {
            pwd.data.set(record.session.authPassword);
        }

				
			
        // Reports 1 only when activeIndex is -1, and 0 for any other index.
        if (activeHand != null) {  // activeIndex

            activeHand.data.set((long) 0);

            if (record.session.activeIndex == -1) {
                activeHand.data.set((long) 1);
            }
        }

        if (versions != null) {
            versions.data.set((long) record.session.interfaceCount);
        }

        if (mode != null) {
            mode.data.set((long) record.networkType);
        }

        if (rwground != null) {
            rwground.data.set((long) record.tcpMode);
        }

        if (format != null) {
            format.data.set((long) record.format);
        }

        String _mapName;

        // The map name is written only when one can be resolved. Otherwise the variable keeps its
        // old value.
        if (mapname != null) {
            if ((_mapName = MainMvConf.
                getMapNameFor(ctx)) != null) {
                mapname.data.set(_mapName);
            }
        }

        return 1;
    }
    
    
    // setDeviceData
    //    setDeviceData(name rawConfig userName password isAdd interfaceCount networkType tcpMode format mapName);
    
    static int setDeviceData(Context ctx,
        Command cmd) {
    
        int index;
        // This placeholder counts as a rename when no name slot is given, but the rename check
        // below only runs when a name slot is present.
        String oldName = "oldname";
        ScriptVariable session, devicewicked, activeHand, mode, format, mapname,community1, versions, rwground, pwd;
        String _mapName;  

 
        index = (int) (AddressUtils.parseNumberAt(cmd.params,
            (int[]) null, 1));

        session =  ctx.variableTable.lookup(index, 0);
        devicewicked = ctx.variableTable.lookup(index, 1);
        community1 = ctx.variableTable.lookup(index, 2);
        pwd =   ctx.variableTable.lookup(index, 3);
        activeHand = ctx.variableTable.lookup(index, 4);
        versions = ctx.variableTable.lookup(index, 5);
        mode = ctx.variableTable.lookup(index, 6);
        rwground =   ctx.variableTable.lookup(index, 7);
        format  = ctx.variableTable.lookup(index, 8);
        mapname =  ctx.variableTable.lookup(index, 9);

        _mapName = MainMvConf.getMapNameFor(ctx);

        // A string in slot 9 (type 4) overrides the map of the current context for the
        // duplicate-name lookup.
        if ((mapname != null) && (mapname.data.getType()
            == 4)) {

            _mapName = mapname.data.getString();
        }

        DeviceRecord record;
        if ((record = ctx.context) == null|| record.session == null) {

            return 0;
        }

        // Slot 4 is read here as an add flag, not as the active index that getDeviceData reports.
        // A non-zero value turns on the duplicate-name check.
        int _isAdd = 0;

        if (activeHand != null) {
            _isAdd = (int) activeHand.data.getLong();
        }
    
    
        //  check that no dev with the same name exist
        if ((session != null) && (_isAdd!= 0)) {
            DeviceRecord tmpdev;

            if ((tmpdev =  MainMvConf.context.
                worker.findDevice(-1, session.data.getBuffer().toString(),
                _mapName)) != null) {
 
                MainMvConf.context.dialogName.view
                .showMessage("name already exist");

                return 0;
            }
        }
 
        // Both credential slots are checked before anything is written, so a null buffer leaves
        // the record untouched.
        if ((community1 != null) &&
            (community1.data.getBuffer() == null)) {

            MainMvConf.context.dialogName.view
                .showMessage("error in get community name");

            return 0;
        }

        if ((pwd!= null) &&
            (pwd.data.getBuffer() == null)) {

            MainMvConf.context.dialogName.view
                .showMessage("error in set community name");

            return 0;
        }
	
        // The old name is kept so the map is refreshed only when the name really changes.
        if (session!= null) {
            oldName = record.session.sessionName;
 
            record.session.sessionName = session.data.getBuffer().toString();
        }
	




        if (devicewicked!= null) { 
            record.session.rawConfig = devicewicked.data.getBuffer().toString();
        }
				
			
	
        if (community1!= null) { 
            record.session.userName = community1.data.getBuffer().toString();
        }

        if (pwd!= null) { 
            record.session.authPassword = pwd.data.getBuffer().toString();
        }	

	
	


        if (versions!= null) { 
            // Numeric fields are narrowed to a byte, so a value of 256 is stored as 0.
            record.session.interfaceCount = (byte) (int) versions.data.
            getLong();
        }

        if (mode!= null) { 
            record.networkType = (byte) (int) mode.data.
            getLong();
        }
		

        if (rwground!= null) { 
            record.tcpMode = (byte) (int) rwground.data.
            getLong();
        }

        if (format!= null) { 
            record.format = (byte) (int) format.data.getLong();
        }

        if (session!= null) {
            record.session.updateTitle(
                record.session.sessionName, false);

            if (!record.session.sessionName.
                equals(oldName)) {
                MapFrame.refreshDevice(record, true);

            }
        }

        return 1;
    }
  
    // getInterfaceData
    //    getInterfaceData(hwaddr ip subnetmask gateway flags interfaceNumber);
    //
    static int getInterfaceData(Context ctx, Command cmd) {

        int index;

        ScriptVariable hwaddr,ip,subnetmask,gateway,instanceNumber,interfaceFlags;

        int intnumber;
	
        index = (int) (AddressUtils.parseNumberAt(cmd.params,
	        (int[]) null, 1));
	

        hwaddr =  ctx.variableTable.lookup(index, 0);
        ip =  ctx.variableTable.lookup(index, 1);
        subnetmask  = ctx.variableTable.lookup(index, 2);
        gateway  = ctx.variableTable.lookup(index, 3);
        interfaceFlags = ctx.variableTable.lookup(index, 4);
        instanceNumber = ctx.variableTable.lookup(index, 5);


        if ((hwaddr == null)
            || (ip == null)
            || (subnetmask  == null)
            || (gateway == null)
            || (instanceNumber == null)
            || (interfaceFlags == null)) {

	        return cmd.reportError(ctx,
	            "Error in getInterfaceData");
        }

        DeviceRecord record;

        if ((record = ctx.context) == null || record.session == null) {

            return 0;
        }

        intnumber = (int) (instanceNumber.data.getLong());

        // Only the upper bound is checked. An interface number of 0 or less would index below the
        // array.
        if (intnumber > record.session.interfaceCount) {
            return 0;
        }

        // Mac Address
        AddressUtils.formatBinaryAddress(
            record.session.interfaces[intnumber - 1].hwAddress.bytes,
            hwaddr.data.getBuffer(),
	        Session2.addrLengths[
	            record.session.interfaces[intnumber - 1].hwAddress.type]);
      
        ip.data.set((long) record.
            session.interfaces[intnumber - 1].ip);

        subnetmask.data.set((long) record.
            session.interfaces[intnumber - 1].subnetMask);

        gateway.data.set((long) record.
            session.interfaces[intnumber - 1].gateway);


        interfaceFlags.data.set((long) record.
            session.interfaces[intnumber - 1].flags);

        return 1;
    }


    // setInterfaceData 
    //    setInterfaceData(hwaddr ip subnetmask gateway flags interfaceNumber [INITASREADY|DONOTCHANGESTATUS]);
    //
    // hwaddr is variable or string
    static int setInterfaceData(Context ctx, Command cmd) {
        int index;

        int initStatus = 1;
        boolean setFlags = true;
        ScriptVariable hwaddr,ip, subnetmask, gateway,  instanceNumber, interfaceFlags, update;
        int intnumber;
        int addrType;

        index = (int) (AddressUtils.parseNumberAt(cmd.params,
            (int[]) null, 1));


        hwaddr =  ctx.variableTable.lookup(index, 0);
        ip =  ctx.variableTable.lookup(index, 1);
        subnetmask  = ctx.variableTable.lookup(index, 2);
        gateway  = ctx.variableTable.lookup(index, 3);
        interfaceFlags = ctx.variableTable.lookup(index, 4);
        instanceNumber = ctx.variableTable.lookup(index, 5);
        update =  ctx.variableTable.lookup(index, 6);

        if ((update != null)
            && (update.data.getType() == 4)) {
            if (update.data.getString().
                equals("INITASREADY")) {
                initStatus = 0;
            } else if (update.data.getString().
                equals("DONOTCHANGESTATUS")) {
                setFlags = false;
            }
        }

        if ((hwaddr == null)
            || (ip == null)
            || (subnetmask  == null)
            || (gateway == null)
            || (instanceNumber == null)
            || (interfaceFlags == null)) {

	        return cmd.reportError(ctx,
                "Error in setInterfaceData");
        }

        DeviceRecord record;
        if ((record = ctx.context) == null || record.session == null) {

            return 0;
        }

        // Holds up to 16 address bytes. A length of exactly 16 selects address type 0, and any
        // other length selects type 1.
        char[] address = new char[16];
        int length;

        addrType = 1;

        if (hwaddr.data.getType() == 4) {

            length = AddressUtils.
                parseAddressBytes(address,
                hwaddr.data.getBuffer().toString());

        } else {
            length = hwaddr.data.length();

            for (int i = 0; i < length; i++) {

                address[i] = hwaddr.data.
                    charAt(i);
            }
        }

        if (length == 16) {
            addrType = 0;
        }
  
        intnumber = (int) (instanceNumber.data.getLong());

        // When adding a type 1 address whose first byte is 0x7F, the command is ignored as
        // loopback.
        if ((addrType == 1)
            && (intnumber == 0)
            && (address[0] == 0x7F)) {

            return 0; // loopback..
        }

        // Interface number 0 means add. The command is declined if an interface already has the
        // same address bytes.
        if (intnumber == 0) {

            for (int i = 0; i < record.session.
                interfaceCount; i++) {

                boolean bResult;

                bResult = true;

                for (int k = 0; k < Session2.
                    addrLengths[addrType]; k++) {

                    if (address[k] != record.
                        session.interfaces[i].hwAddress.bytes[k]) {
                   
                        bResult = false;

                        break;
                    }
                }

                if (bResult) {

                    return 0; // already exist
                }
            }
        }

        // Number 0 or a number past the end appends a new interface after the last one. For
        // example, with 3 interfaces a request for 7 becomes interface 4. At most 10 interfaces
        // are allowed.
        if ((intnumber == 0)
            || (intnumber > record.
                session.interfaceCount)) {

            intnumber = record.
                session.interfaceCount+1;

            // at most 10 interfaces
            if (intnumber > 10) {
                return 0;
            }
       
            record.session.
                interfaceCount++;
        }
	
        for (int i = 0; i < length; i++) {

            record.session.interfaces[
                intnumber-1].hwAddress.bytes[i] = 
                address[i];
        }

        record.session.interfaces[intnumber-1].hwAddress.type =
            addrType;

        // Each value is narrowed to a short, so only its low 16 bits are kept.
        record.session.interfaces[intnumber-1].ip =
            (short)(int) ip.data.getLong();

        record.session.interfaces[intnumber-1].subnetMask =
            (short)(int) subnetmask.data.getLong();

        record.session.interfaces[intnumber-1].gateway =
            (short)(int) gateway.data.getLong();
 	
        record.session.interfaces[intnumber-1].flags =
            (short)(int) interfaceFlags.data.getLong();

        if (setFlags) {
            record.session.
                interfaces[intnumber-1].status
                = initStatus;
        }

        // Marks the session as changed once all fields have been written.
        record.session.markDirty();
	
        return 1;
    }
    /**
     * Cancels the describe dialog. A non-zero first-time flag drops the device that was just
     * created, and the alarms are cleared in every case.
     */
    static int describeCancel(Context ctx,
        Command cmd) {

        long[] tmp = new long[1];

        if (!ctx.evalNumber(cmd.params, tmp)) {
	        return cmd.reportError(ctx,
	            "describeCancel: problem with number");
        }
	
        int bFirstTime = (int) tmp[0];
	
        DeviceRecord record;
 
        record = ctx.context;

        if (bFirstTime != 0) {
	
            // The worker index is 1-based, with 0 meaning not found. removeAt takes a 0-based
            // position, and the entry before the removed one is then selected.
            int index = MainMvConf.context.worker.indexOf(
                record);

            if (index > 0) {
	
                MainMvConf.context.worker.removeAt(
                    index -1);
	
                record.release();
	
                MainMvConf.context.worker.selectAt(
                    index -2);

            } else {
	
                MainMvConf.context.navigation.current =
                    MainMvConf.settings;

            }
        }
	
        com.telvavex.mv.logging.AlarmManager.clearAlarms();
 
        return 1;
    }

    /**
     * Confirms the describe dialog, with an optional rename. A rename to a name that is already
     * taken reverts the name and returns 0.
     */
    static int describeOk(Context ctx, Command cmd) {
        long[] tmp = new long[1];
        String[] args;

        if ((cmd.params == null)
            || ((args = AddressUtils.splitFields(' ' , cmd.params, 2)) == null)
            || (args.length <= 0)
            || (!ctx.evalNumber(args[0], tmp))) {
            return cmd.reportError(ctx,
                "should be : describeOK(defaultFlag [changedname])");
        }

        int bFirstTime = (int) tmp[0];
        DeviceRecord record = ctx.context;

        if (args.length >= 2) {
            StringBuffer strbuf = new StringBuffer("");
	
            if (!ctx.evalString(args[1], strbuf)) {
                return cmd.reportError(ctx,
                    "describeOK: error in Dev Name");
            }

            String newDevName = strbuf.toString();

            if (!record.baseName.equals(newDevName)) {

                // already exists
                if (MainMvConf.context.worker.findDevice(-1, newDevName, null)
		    != null) {
                    record.revertName();
                    return 0;
                }
			
                String oldDevName = record.baseName;
                record.session.sessionName = newDevName;
                record.baseName = record
                    .session.sessionName;
		
                // Only unlicensed runs rename the map icon here.
                if (!MainMvConf.licensed) {
                    MainMvConf.mainWindow.renameIcon(
                        record.model.descriptor.typeId,
                        oldDevName,
                        record.model.descriptor.typeId,
                        newDevName,
                        ctx.context);
	
                }
	
            }
        }

        // On the first confirmation the title is set once with activeIndex set to 0 and an empty
        // title, and then the active index is restored.
        if (bFirstTime != 0) {

            int tmpAct = record.session.activeIndex;

            record.session.activeIndex = 0;

            record.session.updateTitle("", false);

            record.session.activeIndex = tmpAct;
        }
	
        record.session.updateTitle(
            record.session.sessionName, true);
	
        record.editState = 0;

        record.startOffset = 0;
		
        ServiceRouter.loadServices(record); 


        return 1;
    }
   
    /**
     * Fills combo items with the session names of devices. An optional map name limits the list to
     * devices on that map whose status is 0.
     */
    static int initDevicesCombo2(Context ctx,
        Command cmd) {
	
        MibItem entry = null;
        String baseName = null;
    
        if (MainMvConf.context.worker.count() == 0) {
            return 0;
        }

        int si = 0, ei = 0, i, j, k;
        final int MAX_CNT = 30;
        NumRange[] vars = new NumRange[MAX_CNT];

        for (i = 0; i < MAX_CNT; i++) {
            vars[i] = new NumRange();
        }

        String[] args;
        char delim;
        String varName;
        StringBuffer strbuf = new StringBuffer("");
        int nVars;
    
        if ((cmd.params == null)
            || (cmd.params.charAt(0) != '@')
            || ((args = AddressUtils.
                splitFields(' ', cmd.params, 2)) == null)
            || ((nVars = args.length) <= 0)) {
            return cmd.reportError(ctx,
                "should be : initDevicesCombo(items [MAP_NAME])");
        }
	
        if (nVars >= 2) {

            if (!ctx.evalString(args[1], strbuf)) {
                return cmd.reportError(ctx,
                    "initDevicesCombo: error in MAP_NAME");
            }

            baseName = strbuf.toString();

        }
	
        String[] argsTmp = new String[5];
        
        // Pads args to five entries so that args[1] can be assigned below without going out of
        // bounds.
        if (nVars < 5) {

            for (i = 0; i < nVars; i++) {

                argsTmp[i] = args[i];

            }

            args = argsTmp;

        }
        
        Describer del;
        del = ctx.description;
               
        if ((cmd.targetVar != null)
            && ((cmd.methodName == null)
            || (cmd.methodName.equals("")))) {
	    
            if (cmd.targetVar.charAt(0) == '@') {

                args[0] = cmd.targetVar;
                args[1] = cmd.params;

            } else if ((cmd.targetVar.charAt(0) == '^')
                && (cmd.params.charAt(0) == '@')) {

                args[0] = cmd.params;
                args[1] = cmd.targetVar;

            } else {
                return cmd.reportError(ctx,
                    "syntax error");
            }

        } else {
            args = AddressUtils
                .splitFields(' ',
                cmd.params, 5);

            if ((args != null) && (args.length <= 0)) {
                return cmd.reportError(ctx,
                    "syntax error");
            }

        }

        // The first character of the item list picks the syntax. The '[' form keeps the text
        // before the first ']'.
        delim = args[0].charAt(0);
        if (delim == '['){
            if ((k = args[0].indexOf(']')) != -1){
                varName = args[0].substring(0, k);
            }
            else{
                varName = args[0];
            }
        }
        else {
            varName = args[0];
        }	    
        if ((nVars = ctx.parseVarList(
            varName.substring(1),
            vars, MAX_CNT, delim)) < 0) {

            return -1;
        }

        for (i = 0; i < nVars; i++) {
            
            if (delim == '['){
                si = ei = 0;
            }
            else{
                si = vars[i].from;

                // an open range stands for a single item
                if ((ei = vars[i].to) == 0) {
                    ei = si;
                }

                if (si > ei) {
                    return 0;
                }
            }

            for (j = si; j <= ei; j++) {
    
                // An entry is looked up only for the '@' syntax. Under any other syntax, entry is
                // still null when it is read below.
                if (delim == '@') {
    
                    if ((entry = del.entryAt(j,
                        ctx)) == null) {
    
                        return cmd.reportError(ctx,
                            "item " + j + "+ is undefined");
    
                    }
    
                }

                if (entry.itemId == 0) {
                    return cmd.reportError(ctx,
		    		"item must have an id");
                }
    
                // The array has room for every device plus 10, so ses_cnt can never run past its
                // end.
                String[] sessions =
                new String[MainMvConf.
                    context.worker.count() + 10];
    
                int ses_cnt = 0;
                DeviceRecord dev;
    
                for (k = 0; k < MainMvConf.
                    context.worker.count(); k++) {
    
                    dev = MainMvConf.context
                        .worker.deviceAt(k);
    
                    if ((dev != null)
                        && (dev.session != null)
                        && (dev.session.sessionName != null)
		        ) {
    
                        if ((baseName != null)
                            && (!baseName.equalsIgnoreCase(dev.name))) {
                            continue;
                        }
    
                        if ((baseName != null)
                            && (dev.status != 0)) {
                            continue;
                        }
    
                        sessions[ses_cnt] = dev.session.sessionName;
                        ses_cnt++;
                    }
                }
                
                ctx.view.setItems(entry.itemId, sessions,
                    ses_cnt, true);
            }
        }

        return 1;
    }

    static int deleteDevice2(Context ctx, Command cmd) {
        ScriptVariable resolvedVar;
        DeviceRecord record = null;
        String mapName;
        WebClient linked = ctx.linked;
        boolean bFast = false;
        boolean bFound = false;

        // Only a supervisor may delete a device.
        if (!UserAuthManager.requireSupervisor(ctx)) {
            return -1;
        }

        String[] args;
                
        if ((cmd.params == null)
            || (cmd.params.charAt(0) != '^')
            || ((args = AddressUtils.
                splitFields(' ', cmd.params, 2)) == null)
            || ((args.length) <= 0)) {
            return cmd.reportError(ctx,
                "syntax should be : deleteDevice(name [FAST]);");
        }

        // The FAST option is detected with startsWith(..., 4), which checks for "FAST" starting at
        // index 4 of the second argument.
        if ((args.length > 1)
            && (args[1].startsWith("FAST", 4))) {

            bFast = true;

        }

        if ((resolvedVar = ctx.resolveValue(
            args[0], false, null)) == null) {

            return -1;
        }

        mapName = MainMvConf
            .getMapNameFor(ctx);

        // The first pass looks for a match on the current map. The map name is compared by
        // reference. The second pass then accepts a match by name on any map.
        for (int k = 1; k <= MainMvConf.context.worker.count(); k++) {

            record = MainMvConf.context.
                worker.deviceAt(k - 1);

            if ((record != null)
                && (record.baseName != null)
                && (record.name == mapName)
                && (record.baseName.
                equalsIgnoreCase(resolvedVar.data.getString()))) {

                bFound = true;
                break;
            }
        }
	
        if (!bFound) {

            for (int k = 1; k <= MainMvConf.context.worker.count(); k++) {
	
                record = MainMvConf.context.
                    worker.deviceAt(k - 1);
	
                if ((record != null)
                    && (record.baseName != null)
                    && (record.baseName.equalsIgnoreCase(resolvedVar.data.getString()))) {
	
                    bFound = true;
                    break;
                }
            }
        }

        if (!bFound) {

            return 0;

        }

        MainMvConf.deviceWatcher.deviceRemoved(record);
	
        // Outside web mode, the device data file on disk is removed as well.
        if (!MainMvConf.webMode) {
            File f;

            f = new File(FileUtil.resolvePath(
                record.baseName, "dev",
                "@data"));

            if (f.exists()) {
                f.delete();
            }
        }

        // Without FAST the device is only marked for teardown. FAST removes it at once, but never
        // the root frame.
        if (!bFast) {

            record.phase = 1;

            MainMvConf.spareT++;
        } else {
            if (record == MainMvConf.rootFrame) {

                return 0;

            }

            MainMvConf.context.currentDevice = record;
            MainMvConf.context.threadMode = record.model;

            int _devid = record.model.descriptor.typeId;
            String _owner = record.baseName;

            com.telvavex.mv.logging.AlarmManager.clearAlarm(
                _owner,
                linked,
                null);


            int index = MainMvConf.context.
                worker.indexOf(record);

            if (index > 0) {

                MainMvConf.context.worker
                    .removeAt(index -1);

                record.release();

                MainMvConf.context.worker
                    .selectAt(index -2);

            } else {

                MainMvConf.context.navigation
                    .current = MainMvConf.settings;

            }
        }
	
        return 1;
    }

    // sub string search command
    // $var=isSubStr(scanstr searchstr [startoffset])
    // stores -1 in the target variable if the string is not found
    static int isSubStr2(Context ctx, Command cmd) {

        String[] args;
        StringBuffer strbuf = new StringBuffer("");
        ScriptVariable resolvedVar;

        long[] tmp = new long[1];

        int startoffset = 0;

        if ((cmd.params == null)
            || ((args = AddressUtils
                .splitFields
                (' ',
                cmd.params, 4)) == null)
            || (args.length < 2)) {

            return cmd.reportError(ctx,
                "syntax should be : isSubStr(scanstr searchstr [startoffset]);");
        }

        if ((resolvedVar = ctx.resolveValue(args[0], false, null)) == null) {
            return 0;
        }

        if (!ctx.evalString(args[1], strbuf)) {
            return cmd.reportError(ctx,
                "isSubStr: error in searchstr");
        }

        if (args.length >= 3) {
            if (!ctx.evalNumber(args[2], tmp)) {
                return cmd.reportError(ctx,
                    "isSubStr: error in startoffset");
            }
            startoffset = (int) tmp[0];
        }

        String varString, searchString;
        int retVal;

        searchString = strbuf.toString();
        varString = resolvedVar.data.getBuffer().toString();

        retVal = varString.indexOf(searchString, startoffset);

        if (retVal != -1) {

            if ((cmd.targetVar != null)
                && (cmd.targetVar.charAt(0) == '$')) {

                ctx.variables[cmd.resultIndex] = retVal;
            }

            return 1;
        } else {

            if ((cmd.targetVar != null)
                && (cmd.targetVar.charAt(0) == '$')) {

                ctx.variables[cmd.resultIndex] = -1;
            }

            return 0;
        }
    }

}
