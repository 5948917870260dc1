package com.telvavex.mv.kernel;

import com.telvavex.mv.gui.ConnectionOpener;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.SqlType;
import com.telvavex.mv.gui.StatementCloser;
import com.telvavex.mv.gui.StatementOpener;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.logging.UdpListener;
import com.telvavex.mv.net.UdpServers;
import com.telvavex.util.AddressUtils;

public class ScriptCommands3
{
  public CardSpec      config = null;

  /**
   * Sends the bytes of a script variable as a UDP response through an existing listener. Returns 1
   * when posted, 0 when no listener could be found, or the reportError result on bad syntax.
   */
  static int setUDPResponse2( CtrlWindow currentWindow, Command currentCommand )
  {
    UdpListener udpL = null;
    long[] longData = new long[ 1 ];
    String[] s = null;
    // Params are split on spaces into at most three fields: the "var,port" pair, then the optional
    // alternate host and alternate port.
    if ( ( currentCommand.params != null ) && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 3 ) ) != null ) && ( s.length > 0 ) )
    {
      String[] sarr;
      if ( ( ( sarr = AddressUtils.splitFields( ( char ) ',', s[ 0 ], ( int ) 2 ) ) != null ) && ( sarr.length > 0 ) )
      {
        Variable v;
        if ( ( v = currentWindow.resolveValue( sarr[ 0 ], false, null ) ) != null )
        {
          // A non-null aObject means an earlier step already prepared the listener, so the port
          // lookup is skipped and only the payload and optional host are set on it.
          if ( currentWindow.aObject == null )
          {
            // The port is required only when no listener is prepared yet; without it the command
            // returns 0 rather than reporting a syntax error.
            if ( ( sarr.length < 2 ) || ( !currentWindow.parseNumber( sarr[ 1 ], longData ) ) )
            {
              return ( 0 );
            }


            int port = ( int ) longData[ 0 ];

            if ( UdpServers.servers != null )
            {
              for ( int i = 0; i < UdpServers.servers.size(); i++ )
              {
                // Only entries with an open socket and the same port qualify; the first match
                // wins.
                if ( ( ( udpL = ( UdpListener ) UdpServers.servers.elementAt( i ) ) != null ) && ( udpL.socket != null ) && ( udpL.port == port ) )
                {
                  currentWindow.aObject = udpL;
                  break;
                }
              }
            }

            // No open listener on that port: return 0 quietly instead of reporting an error.
            if ( currentWindow.aObject == null )
            {
              return ( 0 );
            }

            // The listener found in UdpServers is only used as a template; a fresh UdpListener
            // sharing its socket and addresses carries this response, so the shared entry's data,
            // length and host fields are never overwritten.
            currentWindow.aObject = new UdpListener( currentWindow.aObject.port, currentWindow.aObject.queueSize, 0, currentWindow.aObject.fileName, currentWindow.aObject.owner, currentWindow.aObject.socket, null, currentWindow.aObject.address, currentWindow.aObject.remotePort ); // Make sure we won't use the active udpListener !!
          }
          currentWindow.aObject.length = v.data.getLength();
          currentWindow.aObject.data = v.data.getBytes();

          // An alternate host needs both a quoted host and a numeric port; giving only one of them
          // is an error rather than a partial override.
          if ( s.length > 1 )
          {
            StringBuffer alternateHost = new StringBuffer( "" );
            if ( ( s.length < 3 ) || ( ( !currentWindow.quoteInto( s[ 1 ], alternateHost ) || ( !currentWindow.parseNumber( s[ 2 ], longData ) ) ) ) )
            {
              return ( currentCommand.reportError( currentWindow, "setUDPResponse: error in alternative ipaddress or altport" ) );
            }
            currentWindow.aObject.hostName = alternateHost.toString();
            currentWindow.aObject.alternatePort = ( int ) longData[ 0 ];
          }
          // aObject is cleared after posting so the next setUDPResponse call starts a fresh port
          // lookup.
          ServiceRouter.postResult( currentWindow.aObject );
          currentWindow.aObject = null;
          return ( 1 );
        }
      }
    }
    return ( currentCommand.reportError( currentWindow, "syntax should be : setUDPResponse(varresp)" ) );
  }

  static int trimVarArray2( CtrlWindow currentWindow, Command currentCommand )
  {
    long[] longData = new long[ 1 ];
    String[] s = null;
    // The first field must name a table variable, marked by a leading '^'; the second is the new
    // element count.
    if ( ( currentCommand.params != null ) && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null ) && ( s.length >= 2 ) && ( s[ 0 ].charAt( 0 ) == '^' ) )
    {
      VariableTable vTable;
      if ( ( vTable = currentWindow.getVarTable( s[ 0 ], true ) ) != null )
      {
        if ( currentWindow.parseNumber( s[ 1 ], longData ) )
        {
          // Check if we are growing
          int newSize = ( int ) longData[ 0 ];
          // trimVarArray only shrinks: for a table of 5 and newSize 8 nothing changes, while
          // newSize 3 keeps elements 0 to 2.
          if ( vTable.size() <= newSize )
          {
            // Do nothing, array is not larger than newSize
            return ( 1 );
          }
          // Truncate
          vTable.truncateFrom( newSize );

          return ( 1 );
        }
      }
    }
    return ( currentCommand.reportError( currentWindow, "Syntax: trimVarArray(vararray NewNumberOfElements)" ) );
  }

  /**
   * Copies the SNMP agent settings into slots 0 to 16 of the table variable, creating any missing
   * slot. Slot order is the contract read by scripts: ports, communities, four trap hosts,
   * version, auth protocol, contact, location, name, description, security level, enabled flag,
   * password. The short argument picks the stored type, 2 for numbers and 4 for strings.
   */
  static int getSNMPAgentConfig2( CtrlWindow currentWindow, Command currentCommand )
  {
    VariableTable vTable = null;
    Variable v = null;

    if ( ( vTable = currentWindow.getVarTable( currentCommand.params, true ) ) == null )
    {
      return ( currentCommand.reportError( currentWindow, "getSNMPAgentConfig(var): error in var" ) );
    }

    v = vTable.getVariable( 0 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 0 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.snmpPort, ( short ) 2 );

    v = vTable.getVariable( 1 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 1 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.trapPort, ( short ) 2 );

    v = vTable.getVariable( 2 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 2 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.readCommunity, ( short ) 4 );

    v = vTable.getVariable( 3 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 3 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.writeCommunity, ( short ) 4 );

    v = vTable.getVariable( 4 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 4 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[0],( short )4 );

    v = vTable.getVariable( 5 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 5 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[1],( short )4 );

    v = vTable.getVariable( 6 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 6 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[2],( short )4 );

    v = vTable.getVariable( 7 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 7 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[3],( short )4 );

    v = vTable.getVariable( 8 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 8 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.snmpVersion, ( short ) 2 );

    v = vTable.getVariable( 9 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 9 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.authProtocol, ( short ) 2 );

    v = vTable.getVariable( 10 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 10 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.contact, ( short ) 4 );

    v = vTable.getVariable( 11 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 11 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.location, ( short ) 4 );

    v = vTable.getVariable( 12 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 12 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.sysName, ( short ) 4 );

    v = vTable.getVariable( 13 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 13 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.sysDescr, ( short ) 4 );

    v = vTable.getVariable( 14 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 14 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.securityLevel, ( short ) 2 );

    v = vTable.getVariable( 15 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 15 );
    }
    v.data.setLong( com.telvavex.mv.kernel.snmp.TrapSender.agentEnabled, ( short ) 2 );

    v = vTable.getVariable( 16 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 16 );
    }
    v.data.setString( com.telvavex.mv.kernel.snmp.TrapSender.authPassword, ( short ) 4 );

    return ( 1 );
  }

  /**
   * Writes back only the first eight slots in the getSNMPAgentConfig layout (ports, communities,
   * trap hosts); slots missing in the table leave the current setting unchanged.
   */
  static int setSNMPAgentConfig( CtrlWindow currentWindow, Command currentCommand )
  {
    // params is expected as one marker character followed by a decimal table index, such as "^12";
    // any other form throws NumberFormatException.
    int vIndex = Integer.parseInt( currentCommand.params.substring( 1 ) );

    Variable v0 = currentWindow.variableTable.setFieldValue( vIndex, 0 );
    Variable v1 = currentWindow.variableTable.setFieldValue( vIndex, 1 );
    Variable v2 = currentWindow.variableTable.setFieldValue( vIndex, 2 );
    Variable v3 = currentWindow.variableTable.setFieldValue( vIndex, 3 );
    Variable v4 = currentWindow.variableTable.setFieldValue( vIndex, 4 );
    Variable v5 = currentWindow.variableTable.setFieldValue( vIndex, 5 );
    Variable v6 = currentWindow.variableTable.setFieldValue( vIndex, 6 );
    Variable v7 = currentWindow.variableTable.setFieldValue( vIndex, 7 );

    if ( !MainMvConf.licensed )
    {
      int flags = MainMvConf.simFlags;
    }
    if ( v0 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.snmpPort = ( int ) v0.data.getLong();
    }
    if ( v1 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapPort = ( int ) v1.data.getLong();
    }
    if ( v2 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.readCommunity = v2.data.getString();
    }
    if ( v3 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.writeCommunity = v3.data.getString();
    }
    if ( v4 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[0] = v4.data.getString();
    }
    if ( v5 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[1] = v5.data.getString();
    }
    if ( v6 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[2] = v6.data.getString();
    }
    if ( v7 != null )
    {
      com.telvavex.mv.kernel.snmp.TrapSender.trapHosts[3] = v7.data.getString();
    }
    // Settings are persisted only when unlicensed and bit 2 of simFlags is clear.
    if ( !MainMvConf.licensed && ( ( MainMvConf.simFlags & ( int ) 2 ) == ( int ) 0 ) )
    {
      MainMvConf.saveBridgeSettings( MainMvConf.serialNumber, MainMvConf.listenPort );
    }
    return ( 1 );
  }

  /**
   * Builds a "SYSSCHED<name>" session parameter from slots 0 to 9 of a table variable. Only
   * supervisors may call it; others get -1.
   */
  static int addScheduler2( CtrlWindow currentWindow, Command currentCommand )
  {
    String params = "";

    Variable[] sched = new Variable[ 10 ];
    String name = null;
    String grp = null;

    String saddr = "";
    long lstart = 0;
    int month = 0;
    int dayOfMonth = 0;
    int dayOfWeek = 0;
    int hour = 0;
    int minute = -1;
    long timeout = 0;
    if ( !UserAuthManager.requireSupervisor( currentWindow ) )
    {
      return ( -1 );
    }
    String[] ss = null;
    if ( ( currentCommand.params != null ) && ( currentCommand.params.charAt( 0 ) == '^' ) && ( ( ss = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null ) && ( ss.length > 0 ) )
    {
      VariableTable vTable;
      if ( ( vTable = currentWindow.getVarTable( ss[ 0 ], false ) ) == null )
      {
        return ( currentCommand.reportError( currentWindow, "addScheduler: error in var" ) );
      }

      // Slots 0 to 2 (name, group, start) are mandatory; missing later slots keep their defaults,
      // such as minute -1 and an empty command.
      for ( int j = 0; j < 10; j++ )
      {
        sched[ j ] = vTable.getVariable( j );
        String s = "addScheduler: error in parameter " + j;
        if ( sched[ j ] == null )
        {
          if ( j < 3 )
          {
            return ( currentCommand.reportError( currentWindow, s ) );
          }
        }
        else // sched[j] not null
        {
          switch ( j )
          {
            case 0:
              name = sched[ j ].data.getString();
              break;
            case 1:
              grp = sched[ j ].data.getString();
              break;
            case 2:
              if ( ( lstart = sched[ j ].data.getLong() ) < 0 )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 3:
              if ( ( ( month = ( int ) sched[ j ].data.getLong() ) < 0 ) || ( month > 12 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 4:
              if ( ( ( dayOfMonth = ( int ) sched[ j ].data.getLong() ) < 0 ) || ( dayOfMonth > 31 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 5:
              if ( ( ( dayOfWeek = ( int ) sched[ j ].data.getLong() ) < 0 ) || ( dayOfWeek > 7 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 6:
              if ( ( ( hour = ( int ) sched[ j ].data.getLong() ) < 0 ) || ( hour > 24 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 7:
              // Minute allows -1, the default when slot 7 is absent.
              if ( ( ( minute = ( int ) sched[ j ].data.getLong() ) < -1 ) || ( minute > 59 ) )
              {
                return ( currentCommand.reportError( currentWindow, s ) );
              }
              break;
            case 8:
              timeout = sched[ j ].data.getLong();
              break;
            case 9:
              saddr = sched[ j ].data.getString();
              break;
          }
        }
      }

      // Fields are joined with ':' in a fixed order that a reader of the parameter depends on, for
      // example "grp:60:0:0:0:8:30:0:cmd". The name goes into the key, not the value.
      params = grp + ":" + lstart + ":" + month + ":" + dayOfMonth + ":" + dayOfWeek + ":" + hour + ":" + minute + ":" + timeout + ":" + saddr;

      Device2 ed;
      // The optional "GLOBAL" field targets the global settings device instead of the window's
      // device; this rule is shared by the other scheduler commands.
      if ( ( ss.length > 1 ) && ( ss[ 1 ].equals( "GLOBAL" ) ) )
      {
        ed = MainMvConf.settings;
      }
      else
      {
        ed = currentWindow.context;
      }

      if ( ( ed != null ) && ( ed.session != null ) )
      {
        String s = "SYSSCHED" + name;
        return ( ed.session.setParam( s, params, true ) );
      }
      return ( 0 );
    }
    return ( currentCommand.reportError( currentWindow, "syntax should be:addScheduler(var [GLOBAL]);" ) );
  }

  /**
   * Finds a schedule by exact title and copies its fields into the target table; returns 0 when
   * there are no schedules or the title is not found.
   */
  static int getSchedulerByName2( CtrlWindow currentWindow, Command currentCommand )
  {
    int currschindex = -1;
    StringBuffer schedName = new StringBuffer( "" );
    String[] s = null;
    if ( ( currentCommand.resultIndex != '\0' ) && ( currentCommand.targetVar != null ) && ( currentCommand.targetVar.charAt( 0 ) == '^' ) && ( currentCommand.params != null ) && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null ) && ( s.length > 0 ) )
    {
      Device2 ed;
      if ( ( s.length > 1 ) && ( s[ 1 ].equals( "GLOBAL" ) ) )
      {
        ed = MainMvConf.settings;
      }
      else
      {
        ed = currentWindow.context;
      }

      if ( ( ed != null ) && ( currentWindow.quoteInto( s[ 0 ], schedName ) ) )
      {
        if ( ed.schedules == null )
        {
          return ( 0 );
        }
        String Name2LocateSchedule = schedName.toString();
        for ( int j = 0; j < ed.schedules.size(); j++ )
        {
          Schedule sched = ( Schedule ) ed.schedules.elementAt( j );
          if ( sched.title.equals( Name2LocateSchedule ) )
          {
            currschindex = j;
            break;
          }
        }
        if ( currschindex == -1 )
        {
          return ( 0 ); 
        }
        return ( getSchedulerVars( currentWindow, currentCommand, currschindex, ed ) );
      }
      else
      {
        return ( currentCommand.reportError( currentWindow, "getSchedulerByName: error in name " ) );
      }
    }
    return ( currentCommand.reportError( currentWindow, "error in: toVar=getSchedulerByName(name [GLOBAL]);" ) );
  }

  static int getSchedulerByIndex2( CtrlWindow currentWindow, Command currentCommand )
  {
    return ( getSchedulerVars( currentWindow, currentCommand, -1, null ) );
  }

  /**
   * Shared by the name and index lookups. An index of -1 means the command params still hold the
   * index; a caller that has already looked up the schedule passes its index and device.
   */
  static int getSchedulerVars( CtrlWindow currentWindow, Command currentCommand, int currschindex, Device2 ed )
  {
    long[] longData = new long[ 1 ];
    VariableTable vTable = null;
    String[] s = null;

    if ( currschindex == -1 )
    {
      if ( ( currentCommand.resultIndex != '\0' ) && ( currentCommand.targetVar != null ) && ( currentCommand.targetVar.charAt( 0 ) == '^' ) && ( currentCommand.params != null ) && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null ) && ( s.length > 0 ) )
      {
        if ( ( s.length > 1 ) && ( s[ 1 ].equals( "GLOBAL" ) ) )
        {
          ed = MainMvConf.settings;
        }
        else
        {
          ed = currentWindow.context;
        }

        if ( ( ed == null ) || ( ed.schedules == null ) )
        {
          return ( 0 );
        }

        if ( currentWindow.parseNumber( s[ 0 ], longData ) )
        {
          currschindex = ( int ) longData[ 0 ];
          // If INDEX = -1: just get the current Scheduler, if exists 
          if ( currschindex == -1 )
          {
            currschindex = ed.scheduleIndex;
          }

          // Only the upper bound is checked here.
          if ( currschindex >= ed.schedules.size() )
          {
            return ( 0 );
          }
        }
        else
        {
          return ( currentCommand.reportError( currentWindow, "getSchedulerByIndex: Error in INDEX parameter" ) );
        }
      }
      else
      {
        return ( ( currentCommand.reportError( currentWindow, "error in: toVar=getSchedulerByIndex(index [GLOBAL]);" ) ) );
      }
    }

    if ( ( vTable = currentWindow.getVarTable( currentCommand.targetVar, true ) ) == null )
    {
      return currentCommand.reportError( currentWindow, "getScheduler...: error in toVar" );
    }

    if ( currschindex == -1 )
    {
      return 0;
    }


    // Slot layout: 0 title, 1 group, 2 repeat seconds, 3 month, 4 day of month, 5 day of week, 6
    // hour, 7 minute, 8 start time, 9 command, 10 next time, 11 timeout. It differs from the
    // addScheduler input layout, where slot 2 is the start time.
    Schedule sched = ( Schedule ) ed.schedules.elementAt( currschindex );

    Variable v = vTable.getVariable( 0 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 0 );
    }
    v.data.setString( sched.title, ( short ) 4 /* VTYPE_STR */ );

    v = vTable.getVariable( 1 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 1 );
    }
    v.data.setString( sched.group, ( short ) 4 /* VTYPE_STR */ );

    v = vTable.getVariable( 2 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 2 );
    }
    v.data.setLong( sched.repeatSeconds, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 3 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 3 );
    }
    v.data.setLong( ( long ) sched.month );

    v = vTable.getVariable( 4 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 4 );
    }
    v.data.setLong( sched.dayOfMonth, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 5 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 5 );
    }
    v.data.setLong( sched.dayOfWeek, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 6 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 6 );
    }
    v.data.setLong( sched.hour, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 7 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 7 );
    }
    v.data.setLong( sched.minute, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 8 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 8 );
    }
    v.data.setLong( sched.startTime, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 9 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 9 );
    }
    // A null command is stored as an empty string so slot 9 always holds a string.
    String saddr = "";
    if ( sched.command != null )
    {
      saddr = sched.command;
    }
    v.data.setString( saddr, ( short ) 4 /* VTYPE_STR */ );

    v = vTable.getVariable( 10 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 10 );
    }
    v.data.setLong( sched.nextTime, ( short ) 2 /* VTYPE_INT */ );

    v = vTable.getVariable( 11 );
    if ( v == null )
    {
      v = vTable.createVariableAt( 11 );
    }
    v.data.setLong( sched.timeout, ( short ) 2 /* VTYPE_INT */ );

    return ( 1 );
  }

  static int delSchedulerByName2( CtrlWindow currentWindow, Command currentCommand )
  {
    String[] s = null;
    Device2 ed;
    StringBuffer schedName = new StringBuffer( "" );
    if ( !(
            ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 2 ) ) != null )
            && ( s.length > 0 ) ) )
    {
      return ( currentCommand.reportError( currentWindow, "error in: delSchedulerByName(name);" ) );
    }
    if ( ( s.length > 1 ) && ( s[ 1 ].equals( "GLOBAL" ) ) )
    {
      ed = MainMvConf.settings;
    }
    else
    {
      ed = currentWindow.context;
    }

    if ( ( ed != null ) && ( ed.schedules != null ) )
    {
      if ( currentWindow.quoteInto( s[ 0 ], schedName ) )
      {
        Session2 session = ed.session;
        if ( session == null )
        {
          return ( 0 );
        }
        String Name2LocateSchedule = schedName.toString();
        String s2 = "SYSSCHED" + Name2LocateSchedule;
        // Deletion goes through the session parameter, not ed.schedules directly, keeping the same
        // "SYSSCHED" key form as addScheduler.
        return ( session.removeParam( s2, true ) );
      }
      else
      {
        return ( currentCommand.reportError( currentWindow, "delSchedulerByName: error in name" ) );
      }
    }
    else
    {
      return ( 0 );
    }
  }

  static int closeSqlResult( CtrlWindow currentWindow )
  {
    if ( MainMvConf.sqlMode == SqlType.SQL_NONE )
    {
      return 0;
    }
    if ( currentWindow.statement != null )
    {
      SqlManager.closeStatement( currentWindow.statement );
      currentWindow.statement = null;
    }
    return ( 1 );
  }

  static int sqlExec2( CtrlWindow currentWindow, Command currentCommand )
  {
    StringBuffer squery = new StringBuffer( "" );
    if ( MainMvConf.sqlMode == SqlType.SQL_NONE )
    {
      return 0;
    }
    boolean leave = false;
    String s = currentCommand.params;
    int n;
    // The flag must follow a space and cannot start params; it is stripped before the query is
    // unquoted.
    if ( ( n = currentCommand.params.indexOf( " LETOTHERSWORK" ) ) > 0 )
    {
      s = currentCommand.params.substring( 0, n );
      leave = true;
    }

    if ( !currentWindow.quoteInto( s, squery ) )
    {
      return ( currentCommand.reportError( currentWindow, "syntax should be :var=sqlExec(RequestString [LETOTHERSWORK])" ) );
    }
    String query = squery.toString();
    String nextQuery = null;
    if ( currentWindow.lastQuery == null )
    {
      currentWindow.lastQuery = "";
    }
    int len;
    // A query ending in "\n&" is continued by the next sqlExec call
    if ( ( ( len = query.length() ) >= 2 ) && ( query.charAt( len - 2 ) == '\n' ) && ( query.charAt( len - 1 ) == '&' ) )
    {
      nextQuery = query.substring( 0, len - 2 );
      currentWindow.lastQuery += nextQuery;
      return ( 1 );
    }
    currentWindow.lastQuery += query;
    // Any previous statement is closed before a new query runs, so a window holds at most one open
    // statement.
    if ( currentWindow.statement != null )
    {
      SqlManager.closeStatement( currentWindow.statement );
      currentWindow.statement = null;
    }
    // With LETOTHERSWORK the query runs through StatementOpener and -1 is returned, meaning the
    // result comes later; lastQuery is cleared in both paths so the next call starts empty.
    if ( leave )
    {
      ScriptState oldState = new ScriptState( currentCommand, currentWindow, currentWindow.lastQuery, null, null, 0, 0, currentWindow.panel );
      new StatementOpener( oldState );
      currentWindow.lastQuery = null;
      return ( -1 );
    }
    currentWindow.statement = SqlManager.execute2( currentWindow.lastQuery, false, currentWindow.panel, currentWindow );
    currentWindow.lastQuery = null;
    if ( currentWindow.statement == null )
    {
      return ( 0 );
    }
    return ( 1 );
  }

  static int sqlResults2( CtrlWindow currentWindow, Command currentCommand )
  {
    if ( MainMvConf.sqlMode == SqlType.SQL_NONE )
    {
      return 0;
    }

    if ( ( currentCommand.targetVar == null ) || ( currentCommand.targetVar.charAt( 0 ) != '^' ) )
    {
      return ( currentCommand.reportError( currentWindow, "should be : var=sqlResults()" ) );
    }

    VariableTable vt = currentWindow.getVarTable( currentCommand.targetVar, true );
    if ( vt == null )
    {
      return ( 0 );
    }

    if ( currentWindow.statement == null )
    {
      return ( 0 );
    }

    // With LETOTHERSWORK the result rows are read through StatementCloser, and -1 is returned.
    if ( ( currentCommand.params != null ) && ( currentCommand.params.indexOf( "LETOTHERSWORK" ) != -1 ) )
    {
      ScriptState oldState = new ScriptState( currentCommand, currentWindow, null, null, null, 0, 0, vt );
      new StatementCloser( oldState );
      return ( -1 );
    }

    // A fill result of 0 closes the statement, so a later sqlResults call returns 0 until sqlExec
    // runs again.
    if ( SqlManager.fillResults( currentWindow.statement, vt, true ) == 0 )
    {
      if ( currentWindow.statement != null )
      {
        SqlManager.closeStatement( currentWindow.statement );
        currentWindow.statement = null;
      }
      return ( 0 );
    }
    return ( 1 );
  }

  static int setLedImage2( CtrlWindow currentWindow, Command currentCommand )
  {
    StringBuffer strBuffer = new StringBuffer( "" );
    int controlId;
    int ledNumber;

    String[] s = null;
    long[] controlIdLong = new long[ 1 ];
    long[] ledNumberLong = new long[ 1 ];
    if ( !(
            ( currentCommand.params != null )
            && ( ( s = AddressUtils.splitFields( ( char ) ' ', currentCommand.params, ( int ) 3 ) ) != null )
            && ( s.length >= 3 ) ) )
    {
      return ( currentCommand.reportError( currentWindow, "error in: setLedImage(/controlId ledNumber BitmapName);" ) );
    }

    // Remove possible '/' prefixed to ControlId
    if ( s[ 0 ].charAt( 0 ) == '/' )
    {
      s[ 0 ] = s[ 0 ].substring( 1 );
    }

    if ( !currentWindow.parseNumber( s[ 0 ], controlIdLong ) )
    {
      return ( currentCommand.reportError( currentWindow, "setLedImage: Error in ControlId" ) );
    }
    controlId = ( int ) controlIdLong[ 0 ];

    if ( !currentWindow.parseNumber( s[ 1 ], ledNumberLong ) )
    {
      return ( currentCommand.reportError( currentWindow, "setLedImage: Error in LedNumber" ) );
    }

    ledNumber = ( int ) ledNumberLong[ 0 ];

    if ( !currentWindow.quoteInto( s[ 2 ], strBuffer ) )
    {
      return ( currentCommand.reportError( currentWindow, "setLedImage: error in bmp name" ) );
    }

    if ( currentWindow.view.setLedBitmap( controlId, ledNumber, strBuffer.toString() ) )
    {
      return ( 1 );
    }
    return ( currentCommand.reportError( currentWindow, "problems with setLedImage: cid=" + controlId + " ledn=" + ledNumber + " bmp=" + strBuffer.toString() ) );
  }

  static int sqlConnect( CtrlWindow currentWindow, Command currentCommand )
  {
    if ( MainMvConf.sqlMode == SqlType.SQL_NONE )
    {
      return 0;
    }
    // A connection already held by the window is reused; otherwise a free pooled one is tried
    // before opening one through ConnectionOpener, which returns -1.
    if ( currentWindow.panel != null )
    {
      return ( 1 );
    }
    currentWindow.panel = SqlManager.acquireFreeConnection();
    if ( currentWindow.panel != null )
    {
      return ( 1 );
    }
    ScriptState oldState = new ScriptState( currentCommand, currentWindow, null, null, null, 0, 0, null );
    new ConnectionOpener( oldState );
    return ( -1 );
  }

  /**
   * Saves the map under the name for this window; nothing is shown here despite the method name.
   */
  static int showWindow( CtrlWindow currentWindow )
  {
    String mapName = MainMvConf.getMapNameFor( currentWindow );
    MapFrame.saveMapByName( mapName );
    return ( 1 );
  }
}
