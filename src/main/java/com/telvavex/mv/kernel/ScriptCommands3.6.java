package com.telvavex.mv.kernel;

import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.UdpServerManager;
import com.telvavex.mv.kernel.snmp.TrapSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

// Static handlers that run script commands such as sending traps, reading files,
// and packing or unpacking variables.
public class ScriptCommands3 {
	public CardSpec config = null; // card type attributes
	WidgetKind bitmapCache = null;
	KernelTable config2 = null;
	
	/**
	 * Parameters are the trap number, the quoted address, and up to 30 variables that are placed
	 * at indexes 0 and upward in a temporary table.
	 */
	static int sendTrap( Context c, Command k )
	{
		StringBuffer sb = new StringBuffer("");
		String varDesc[]; 
		VariableTable varTable;
		Variable v;
		long TrapNumber[] = new long[1];
		int ind, count, TrpId, varStart;
		
		if ( k.params != null &&
		     (varDesc = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 32 )) != null &&
		     (count = varDesc.length) >= 2 ) {}
		else
		    return k.reportError( c, "Error in sendTrap" );
		
		if( !c.parseNumber( varDesc[0], TrapNumber ) )
			return k.reportError( c, "sendTrap:Error in TrapNumber" );
		TrpId = (int)(TrapNumber[0]);
		if( !c.quoteInto(  varDesc[1], sb) )
			return k.reportError( c, "sendTrap:Error in IP_Address" );
		
		v = null;
		varTable = new VariableTable();
		for( ind = 2, varStart=0; ind < count; ind++, varStart++ ) {
			// The temporary table is disposed on every exit after it is created, including when a
			// variable fails to resolve.
			if( (v = c.resolveValue( varDesc[ind], false, null)) == null ) {
				varTable.dispose();
				return k.reportError( c, "sendTrap:Error in var" );
			}
			varTable.setVariable (v, varStart);
        }
		TrapSender.send( varTable, sb.toString(), TrpId, null);
		varTable.dispose();
		return 1;
	}
	
	/**
	 * The script variable may hold a type name (type 4), which is looked up and loaded if needed,
	 * or an OID matched by findDevice. The result is the device linkId, or 0 when the type is not
	 * found.
	 */
	static int findDeviceType2( Context c , Command k)
	{
		DeviceType device;
		String pars[];
		VariableTable vt;
		Variable v, devType;
		DeviceDesc session;
		int retVal;
		
		if(k.resultIndex == '\0' ||
		   k.params == null || k.params.charAt(0) != '^' ||
		   (pars = com.telvavex.util.AddressUtils.splitFields(' ', k.params, 1)) == null || pars.length <= 0) // 'var' or register required
			return k.reportError( c, "syntax should be : $1=findDeviceType(^varOID | ^varDevTypeName);");
		
		// A missing variable returns 0 without reporting an error.
		v = c.resolveValue( pars[0], false, null ); // ask for a local var and don't create it if not found
		if( v == null )
			return 0;
			
		device = null;
		if( v.data.getType() == 4 ) {
			String devTypeName;
			
			devTypeName = v.data.getString();
				    
			session = MainMvConf.context.dataSource.findDesc(-1, devTypeName);
			if (session == null) {
				session = MainMvConf.context.dataSource.loadDesc(-1, devTypeName);
			}
			if( session != null) {
				device = session.config;
			}

		} else {
			device = SimulationCommands.findDevice(v.data.getLength(), v.data.getCharValues());
		}
		if( device == null )
			retVal = 0;
		else
			retVal = device.linkId;
		
		// Assign result: either a var table ('^') or a register
		if( k.targetVar != null && k.targetVar.charAt(0) == '^' )
		{
			// For a table target, entry 0 receives the id and entry 1 the title, or "UNKNOWN" when
			// no device was found.
			vt = c.getVarTable( k.targetVar, true );
			if( (devType = vt.getVariable( 0 )) == null ) // id
				devType = vt.createVariableAt( 0 );
			devType.data.setLong((long)retVal);
			if( (devType = vt.getVariable( 1 )) == null ) // name
				devType = vt.createVariableAt( 1 );
				if (device != null) {
					devType.data.setString(device.title);
				} else {
					devType.data.setString("UNKNOWN");
				}
		} else {
			c.variables[ k.resultIndex ] = (long)retVal;
		}
		
		// The return value is 1 only when a device with a nonzero linkId was found.
		return retVal==0?0:1;
	}
	
	static int getFileLine(Context c, Command k) {
		int ind;
	    String pars[];
	    long length[] = new long[1];
	    StringBuffer fileName;
	    String inputLine;
	    Object fdesc = null;
		Variable varBuff = null;
		boolean binFile = false;
		String strBuff;
	    int hndl = -1, len=0;
	
	    fileName = new StringBuffer("");
	
	    if (null == k.params
	        || null == (pars = com.telvavex.util.AddressUtils.splitFields(' ', k.params, 3))
	        || 0 >= pars.length
	        || !c.quoteInto(  pars[0], fileName) )
	        return k.reportError( c, "syntax error in getFileLine, see commands.h" );
	
	    if( k.targetVar != null && (varBuff = c.resolveValue( k.targetVar, true, null )) == null )
	        return k.reportError( c, "getFileLine: error in 'into' var" );
	
	    if( pars.length >= 3 )
	    {
	        // The handle must be a register reference '$n' with n in the range 1 to registerCount
	        // minus 1; register 0 is rejected.
	        if( pars[2].charAt( 0 ) != '$' ||  // who has used not a variable?
	            (hndl = (int)com.telvavex.util.AddressUtils.parseNumberDefault( pars[2].substring(1) )) <= 0 ||  // not registerNum?
	            hndl >= c.description.registerCount() ) // register not exist?
	            return k.reportError( c, "getFileLine: 3rd param must be handle register" );
	
	        // The register holds a handle index, not the stream itself; the stream is looked up
	        // from the handle table.
	        ind = (int)c.variables[hndl];
	        fdesc = MainMvConf.getHandle ( ind );
	    }
	    else
	        fdesc = c.input;
	
	    if( pars.length >= 2 )
	        if( pars[1].equals( "CLOSE" ) )
	        {
	            if( fdesc != null )
	              if( fdesc instanceof BufferedReader )
	                FileUtil.closeQuietly((BufferedReader)fdesc);
	              else if( fdesc instanceof FileInputStream )
	                try{
	                  ((FileInputStream)fdesc).close();
	                } catch( IOException e ){}
	            // A handle value of 0 or less means the context input is in use, so closing clears
	            // that input instead of releasing a handle.
	            if( hndl <= 0 )
	                c.input = null;
	            else
	            {
	              MainMvConf.releaseHandle ((int)c.variables[hndl]);
	              c.variables[hndl] = 0;
	            }
	            return 1;
	        }
	        else
	        {
	            String oper[] = com.telvavex.util.AddressUtils.splitFields( ',', pars[1], 2 );
	            if( oper[0].equals( "READBIN" ) )
	            {
	                binFile = true;
	                if( oper.length < 2 )
	                    return k.reportError( c, "getFileLine READBIN without length" );
	                // Binary reads are limited to between 1 and 512 bytes.
	                if( !c.parseNumber( oper[1], length ) ||
	                    length[0] <= 0 ||
	                    length[0] > 512 )
	                    return k.reportError( c, "getFileLine READBIN - length" );
	                len = (int)length[0];
	            }
	        }
	
	    // The file is opened only when there is no open stream, so repeated calls continue reading
	    // where the last call stopped.
	    if( null == fdesc ) {
	        // A name that contains '@' is expanded through resolvePath before it is opened.
	        if( -1 != fileName.toString().indexOf('@') ) {
	            strBuff = FileUtil.resolvePath( fileName.toString() );
	        } else
	            strBuff = fileName.toString();
	
	        if( binFile ) {
	            try {
	                fdesc = new FileInputStream(new File(strBuff));
	            } catch( Exception e ) {
	                fdesc = null;
	            }
	        } else {
	            fdesc = FileUtil.openReader(strBuff, null, "r", false);
	        }
	
	        // The stream is stored before the null check, so a failed open leaves the context
	        // input null.
	        if( hndl <= 0 )
	            c.input = fdesc;
	        else if( null != fdesc )
	        {
	            c.variables[hndl] = MainMvConf.addHandle(fdesc);
	        }
	
	        if( fdesc == null ) {
	            return 0;
	        }
	    }
	    
	    if (binFile) {
	        int cnt;
	        byte[] bBuf = new byte[len];
	
	        try {
	          cnt = ((FileInputStream)fdesc).read( bBuf );
	        } catch( IOException e ) {
	          cnt = 0;
	        }
	        if( cnt > 0 ) {
	          varBuff.data.setBytes( bBuf, 0, cnt, (short) 5 );
	          // A short read stores the bytes it got, but it falls through to close the stream and
	          // returns 0, which marks the end of the file.
	          if( cnt == len )
	            return 1;
	        }
	    } else {
	        try {
	          inputLine = ((BufferedReader)fdesc).readLine();
	        } catch( IOException e ) {
	            inputLine = null;
	        }
	        if( inputLine != null ) {
	          // readLine removes the line terminator, so a newline is added back to keep each line
	          // whole.
	          inputLine += "\n";
	          varBuff.data.setTypedString(inputLine, (short) 4);
	          return 1;
	        }
	    }
	
	    // At end of file or on a read error, the stream is closed and its handle or context input
	    // is cleared, so the next call opens the file again.
	    if( fdesc != null )
	        if( fdesc instanceof BufferedReader )
	            FileUtil.closeQuietly((BufferedReader)fdesc);
	        else if( fdesc instanceof FileInputStream )
	            try{
	                ((FileInputStream)fdesc).close();
	            }
	            catch( IOException e ){}
	
	    if( hndl <= 0 )
	        c.input = null;
	    else {
	        MainMvConf.releaseHandle ((int)c.variables[hndl]);
	        c.variables[hndl] = 0;
	    }
	
	    return 0;
	}

	/** writeToDeviceLog( String ) - write to proper device log the string
	 * performs evaluting of input parameter;
	 * performs writing to log;
	 * return 1 if ok, or 0 otherwise
	 * @param c - running context
	 * @param k - running command
	 */
	static int writeToDeviceLog2(Context c, Command k) {
		StringBuffer sb;
		DeviceRecord dev;
		
		sb = new StringBuffer("");
		
		if( (dev = c.context) == null) 
			return 0;
		
		
		if( !c.quoteInto( k.params, sb )
		  )
			return k.reportError( c, "syntax should be :var=writeToDeviceLog(String)");

		String devLogFileName = "@data\\"+dev.session.name + ".log";
	    dev.errorCount++;
	    // After 12000 writes, the log is moved to a ".old" file, replacing any earlier one, and
	    // the count starts again at 1.
	    if( dev.errorCount > 12000 ) {
	      dev.errorCount = 1;
	      // error log is too long - start again
	      File fl1, fl;
	      String str1;
	                  
	      str1 = FileUtil.resolvePath(devLogFileName);
	      fl = new File( str1 );
	      str1 += ".old";
	      fl1 = new File( str1 );
	      fl1.delete();
	      fl.renameTo(fl1);
	    }
	    // Only the first 19 characters of the formatted date are kept as the line prefix.
	    String outStr = MainMvConf.formatDate(new java.util.Date()).substring(0, 19) + ": " + sb.toString();
	    FileUtil.writeLine(devLogFileName, outStr);
		return 1;
	}

	/**
	* assigns variables according to the device type (slots names etc)
	* usage:
	* 	$2 = getCardTypeInfo( $3 );
	* 	where $3 holds the card type. 
	* 	command returns 1 if ok and 0 otherwise (no device, wrong cardtype etc...)
	* 	$2 holds 
	* 		0 base card name
	* 		1 card slot level
	* 		2 nameone,
	* 		3 nametwo,
	* 		4 namethree,
	* 		5 nameFour,
	* 		6 descr
	*/
	
	static int getCardTypeInfo2( Context c, Command k)
	{
		DeviceRecord dev;
		EntryRegistry table;
		DeviceDesc spec;
		ScriptCommands3 cardSpec = null;
		int cardType;
		Variable v[];
		long tmpLong[];
		
		v = new Variable[7];
		tmpLong = new long[1];
		// All seven result slots are created before any input is checked, so they exist even when
		// the command later fails.
		for( int i=0; i<7; i++ ) {
			v[i] = c.resolveIndexedValue( k.resultIndex, i, true);
			if( v[i] == null )
				return k.reportError( c, "getCardTypeInfo: no var!");
		}
		
		// get the card Type 
		if( !c.parseNumber( k.params, tmpLong ) )
			return k.reportError( c, "syntax should be :var=getCardTypeInfo(CardType)");
		 
		cardType = (int)tmpLong[0];
		
		dev = c.context;
		if (dev == null || dev.model == null || dev.session.name == null || dev.model.config == null) {
			if (dev != null)
				AlarmManager.raiseAlarm(dev.session.name, "getCardTypeInfo:bad device",
						2, 2, false, dev, null, 0, null, null);
			return 0;
		}
		
		spec = dev.model;
		// The search walks up the parent chain to the first description that has an index; spec is
		// left pointing at that description.
		while( (table = spec.index) == null )
		{
			if( (spec = spec.parent) == null )
				break;
		}
		// find to get first card type that match't this cardType
		if( table == null )
		{
			int linkId = dev.model.config.linkId;
			AlarmManager.raiseAlarm(dev.session.name, "getCardTypeInfo:no cards",
					2, 2, false, dev, null, 0, null, null);
			return 0;
		}
		
		// The index is tried first, then the description's own entries.
		if( (cardSpec = table.findByIndex( cardType )) == null &&
			(cardSpec = spec.findEntry( cardType )) == null ) {
			int linkId = dev.model.config.linkId;
			AlarmManager.raiseAlarm(dev.session.name, "getCardTypeInfo:wrong cards type",
					2, 2, false, dev, null, 0, null, null);
			return 0;
		}
		
		v[0].data.setTypedString( cardSpec.config.baseName, (short) 4);
		v[1].data.setTypedLong(  cardSpec.config.slotLevel, (short) 2);
		v[2].data.setTypedString( cardSpec.config.nameOne, (short) 4);
		v[3].data.setTypedString( cardSpec.config.nameTwo, (short) 4);
		v[4].data.setTypedString( cardSpec.config.nameThree, (short) 4);
		v[5].data.setTypedString( cardSpec.config.nameFour, (short) 4);
		// A null fifth name is replaced by the text "no description".
		v[6].data.setTypedString((cardSpec.config.nameFive==null)?"no description" : cardSpec.config.nameFive, (short) 4); // description
		return 1;
	}

	/** arg = makeDateTime( Month Day Year Hour Min Sec )
	 *        all args are integers !!!
	 * @param c - current context
	 * @param k - current command
	 */
	static int makeDateTime2( Context c, Command k)
	{
		int Month, Day, Year, Hour, Min, Sec;
		Variable resultVar;
		String args[];
		long res[], resVal;
		Date date;
		
		res= new long[1];
		resultVar = null;
		
		if( k.resultIndex == '\0' ||
			k.targetVar == null ||
			k.params == null ||
			(args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 6 )) == null ||
			args.length < 6 )
			return k.reportError( c, "syntax should be : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)" );
		
		// A '^' target receives the value in a variable; any other target is written to the
		// register at resultIndex.
		if( k.targetVar.charAt( 0 ) == '^' &&
			(resultVar =c.resolveValue( k.targetVar, true, null)) == null )
			return k.reportError( c, "makeDateTime: error in result var");
		
		// Month   
		if( !c.parseNumber( args[0], res) )
			return k.reportError( c, "month error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Month = (int)res[0];
		
		// Day   
		if( !c.parseNumber( args[1], res) )
			return k.reportError( c, "day   error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Day = (int)res[0];
				
		// Year  
		if( !c.parseNumber( args[2], res) )
			return k.reportError( c, "year  error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Year = (int)res[0];
		
		// Hour  
		if( !c.parseNumber( args[3], res) )
			return k.reportError( c, "hour  error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Hour = (int)res[0];
		
		// Min   
		if( !c.parseNumber( args[4], res) )
			return k.reportError( c, "min   error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Min = (int)res[0];
		
		// Sec   
		if( !c.parseNumber( args[5], res) )
			return k.reportError( c, "sec   error : ^var/reg=makeDateTime(Month Day Year Hour Min Sec)");
		Sec = (int)res[0];
		
		
		date = new Date();
		// Date.UTC treats Month as zero-based and Year as an offset from 1900, so the script must
		// pass values in that form; they are not adjusted here.
		resVal = Date.UTC(Year, Month, Day, Hour, Min, Sec);
		// adjust by the default time zone offset and convert to seconds
		resVal = (resVal) + date.getTimezoneOffset()*60*1000;
		resVal = resVal/1000;
			
		if( resultVar == null )
			c.variables[ k.resultIndex ] = resVal;
		else
		  resultVar.data.setTypedLong( resVal, (short) 2 );
		return 1;
	}
	
	static int packIntoVar2( Context c, Command k )
	{
		String args[]; 
		TypedValue fromVal = new TypedValue();
		Variable v;
		String st1;
		long numbers[] = new long[1];
		long offset;
		int length, ind;

		if( k.params == null ||
			(args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 4 )) == null ||
			(ind = args.length) < 3 )
			return k.reportError( c, "syntax should be : packIntoVar(toVar offset from [len /TEXT or OstetStr only/]);");
		
		if( (v =c.resolveValue( args[0], true, null)) == null )
			return k.reportError( c, "packIntoVar: error in toVar");
			
		if( !c.parseNumber( args[1], numbers) )
			return k.reportError( c, "packIntoVar: Error in OFFSET parameter");
		offset = numbers[0];
		
		if( evaluateOperand( c, fromVal, args[2] ) != 1 )
			return k.reportError( c, "packIntoVar: Error in FROM parameter");
		
		if( ind > 3 )
		{ // user pointed length parameter 
			if( fromVal.getType() != 4 &&
				fromVal.getType() != 5 )
				return k.reportError( c, "packIntoVar: LEN parameter may be indicated only for TEXT or OctetString");
			
			if( !c.parseNumber( args[3], numbers) )
				return k.reportError( c, "packIntoVar: error in LENGTH parameter");
			length = (int)numbers[0];
			
			fromVal.setLength2( length);
		}
		
		// The target is always turned into an OctetString, whatever type it held before.
		v.data.setType( (short) 5 );
		// The required size is offset plus the source length; for example, offset 10 with a 4-byte
		// value needs 14 bytes, and a variable shorter than that is grown.
		length = (int)offset + fromVal.getLength();
		if( length > v.data.getLength() )
		{
			// The target is grown only when it is too short, and never beyond 512 characters,
			// which is the same cap used for binary reads.
			if( length > 512 )
				return k.reportError( c, "packIntoVar: the result LENGTH is to big");
			v.data.setLength2( length);
		}
		
		st1 = "";
		if( fromVal.isString() )
		{
			// Only the first getLength characters are copied, so a LEN argument given earlier
			// truncates the text before it is packed.
			st1 = fromVal.getStringBuffer().toString().substring(0, fromVal.getLength());
		} else
			if( fromVal.isInteger() )
		{
			long tmpLong;

			tmpLong = fromVal.getLong();
			// These numeric types are encoded with longToBytes, while other integers keep only the
			// part of encodeLong after its first four characters.
			if( (fromVal.getType() == 70)  || 
				(fromVal.getType() == 74) ||
				(fromVal.getType() == 75 ) )
				st1 = TypedValue.longToBytes( tmpLong);
			else
				st1 = TypedValue.encodeLong( tmpLong).substring(4);

		} else if( fromVal.isDouble() )
			st1 = TypedValue.encodeLong( Double.doubleToLongBits(fromVal.getDouble()) );

		v.data.setStringAt(st1, (int)offset);

		return 1;		
	}
	
	static int unpackFromVar2( Context c, Command k)
	{
		String args[];
		Variable from, to;
		long numbers[] = new long[1];
		String proc;
		long offset;
		int length, ind;

		if( k.resultIndex == '\0' ||
			k.targetVar == null ||
			k.targetVar.charAt( 0 ) != '^' ||  // var required, may be string or OctetString
			k.params == null ||
			k.params.charAt( 0 ) != '^' ||  // var required
			(args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 4 )) == null ||
			(ind = args.length) < 3 )
			return k.reportError( c, "syntax should be:toVar=unpackFromVar(fromVar offset TEXT|OctetStr|NUMBER|NUMBER64|FLOAT [len /TEXT or OstetStr only/]);");
		
		if( (to =c.resolveValue( k.targetVar, true, null)) == null )
			return k.reportError( c, "unpackFromVar: error in toVar");
			
		if( (from =c.resolveValue( args[0], false, null )) == null )
			return k.reportError( c, "unpackFromVar: error in fromVar");
		
		if( !c.parseNumber( args[1], numbers) )
			return k.reportError( c, "unpackFromVar: Error in OFFSET parameter");
		offset = numbers[0];
		
		
		// getting type
		if( args[2].equalsIgnoreCase("TEXT") )
			to.data.setType((short) 4 );
		else if( args[2].equalsIgnoreCase("OctetStr") )
			to.data.setType((short) 5 );
		else if( args[2].equalsIgnoreCase("NUMBER") )
		{
			// NUMBER takes 4 characters and NUMBER64 and FLOAT take 8; text types keep their
			// current length unless LEN is given.
			to.data.setType((short) 2 );
			to.data.setLength2(4);
		} else if( args[2].equalsIgnoreCase("NUMBER64") )
		{
			to.data.setType((short) 74 );
			to.data.setLength2(8);
		} else if( args[2].equalsIgnoreCase("FLOAT") )
		{
			to.data.setType((short) 73 );
			to.data.setLength2(8);
		} else
			return k.reportError( c, "unpackFromVar: Error in TYPE parameter");
		
		if( ind > 3 )
		{ // user pointed length parameter 
			if( to.data.getType() != 4 &&
				to.data.getType() != 5)
				return k.reportError( c, "unpackFromVar: LENGTH parameter may be indicated only for TEXT or OctetString");
			
			if( !c.parseNumber( args[3], numbers) )
				return k.reportError( c, "unpackFromVar: error in LENGTH parameter");
			length = (int)numbers[0];
		
			to.data.setLength2( length);
		}
		
		// The bounds check must come after the type and the optional length are set, because both
		// change the target length it compares against.
		if( offset + to.data.getLength() > from.data.getLength() )
			return k.reportError( c, "unpackFromVar: offset="+offset+" is too big: toVar_len="+to.data.getLength()+" fromVar_len="+from.data.getLength());
		
		// The extracted slice runs from offset up to offset plus the target length, so a NUMBER
		// read at offset 4 takes characters 4 to 7 of the source buffer.
		proc = from.data.getStringBuffer().substring((int)offset, (int)offset + to.data.getLength() );
		switch( to.data.getType() )
		{
		case 2: 
		case 74: to.data.setLong( TypedValue.stringToLong( proc)); break;
		case 4:
		case 5: to.data.setString(proc ); break;
		// A FLOAT is rebuilt from the raw long bits, which mirrors the doubleToLongBits encoding
		// used when packing.
		case 73: to.data.setDouble(Double.longBitsToDouble( TypedValue.stringToLong( proc) ) ); break;
		default: break;
		}
		return 1;
	}
	
	static int  startUDPServer2(  Context c, Command k)
	{
		String args[]; 
		String prgPath, serviceName;
		StringBuffer sb = new StringBuffer(""), serv;
		long port[] = new long[1];
		int udp;
		
		serviceName = null;
		serv = new StringBuffer("");
		
		if( k.params == null ||
		    (args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 3 )) == null ||
		    args.length < 2 ||
		    !c.parseNumber( args[0], port ) ||
		    !c.quoteInto(  args[1], sb) )
			return k.reportError( c, "syntax should be : startUDPServer(port descriptor_path)" );
		
		// The third argument, the service name, is optional and stays null when it is not given.
		if( args.length >= 3)
		{
			if( !c.quoteInto(  args[2], serv) )
				return k.reportError( c, "startUDPServer: error in service_name" );
			serviceName = serv.toString();
		}
		prgPath = sb.toString();
		udp = (int)port[0];

		// A nonzero result from startServer counts as success.
		if( UdpServerManager.startServer(udp, prgPath, serviceName) != 0 )
			return 1;
		return 0;
	}
	
	static int getUDPRequest2(  Context c, Command k)
	{
		VariableTable vTab;
		Variable v;
		String args[];
		int reqLen, len, offs, ind;
		
		if( c.udpRequest == null )
			return 0;
		
		reqLen = c.udpRequest.length;
		ind = offs = 0;
		if( k.targetVar == null ||             
		    k.targetVar.equals("") ||          
		    (vTab = c.getVarTable( k.targetVar, true )) == null )
			return k.reportError( c, "error in getUDPRequest");
		
		// parameters look as: $handleRegister sourceHostVar
		if( k.params != null )
		{
			// The first parameter is read as a register only when it starts with '$'; otherwise it
			// is skipped and only the host variable is set.
			if( (args = com.telvavex.util.AddressUtils.splitFields( ' ', k.params, 2 )).length > 0 &&
			    args[0].charAt( 0 ) == '$' )
			{
				ind = (int)com.telvavex.util.AddressUtils.parseNumberAt( args[0], null, 1);
				// The register receives the request id, so a later command can refer to this
				// request.
				c.variables[ ind ] = c.udpRequest.id;
			}
			if(args.length >= 2 && (v =c.resolveValue( args[1], true, null)) != null)
				
				v.data.setTypedString(c.udpRequest.address.getHostAddress(), (short) 4);
		} 

		// split the request into chunks of at most 512 characters
		ind = 0;
		// Each 512-character chunk goes into the next index of the table; for example, a
		// 1100-character request fills entries 0, 1 and 2 with 512, 512 and 76 characters.
		while( reqLen > 0 )
		{
			if( (v = vTab.getVariable( ind)) == null )
				v = vTab.createVariableAt( ind );
            ind++;
			len = 512;
			if( len > reqLen )
				len = reqLen;
			v.data.setTypedString(c.udpRequest.data.substring( offs, offs + len ), (short) 5);
			reqLen -= len;
			offs += len;
		}
		
		// Entries left over from an earlier, longer request are removed, so the table holds only
		// the chunks of this request.
		vTab.truncateFrom( ind );
		return 1;
	}
}
