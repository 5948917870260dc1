/*
 * Builds the HTML pages and short text replies sent to a web client of the management server, and
 * interprets the links and window commands the client sends back. Each instance belongs to one
 * WebClient. writePage or writeLoginForm appends markup to a string buffer through write, which
 * refuses text once the buffer would pass 95000 characters and flags client.mode. readChunk then
 * hands the buffer out in pieces of up to 5000 characters, after filling in a Content-Length
 * placeholder. The static handleLink and handleCommand decode request paths, change the client's
 * page type, map, filter and coordinates, and pass work to ControlCommands, so the next writePage
 * renders what they selected. renderPhp runs php-cgi on a script, with the request variables
 * placed in a generated prepend file.
 */
package com.telvavex.mv.session;

import com.text.format.Formatter;
import com.telvavex.util.AddressUtils;
import com.telvavex.mv.gui.ActionContext;
import com.telvavex.mv.gui.ActionType;
import com.telvavex.mv.gui.AlarmRow;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.gui.Link;
import com.telvavex.mv.gui.MapHierarchy;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.gui.widgets.SheetFrame;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.OsType;
import com.telvavex.mv.kernel.PackedName;
import com.telvavex.mv.kernel.PlatformMode;
import com.telvavex.mv.kernel.Session2;
import com.telvavex.mv.kernel.alarm.AlarmInstance;
import com.telvavex.mv.kernel.alarm.AlarmStore;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServiceRouter;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Each instance counts itself in MainMvConf.writerCount from construction until dispose. closing
 * records that this writer was handed to a remote open or a posted action, so dispose posts its
 * removal.
 */
public final class HtmlPageWriter
{
 // names hidden from the files page
 private static String[] skipNames = {"dbg.txt", "errors.log", "audit.txt", "email.txt", "appservices.txt", "bitmaps",
            "scripts", "sounds", "utypes", "icons"};
 /**
  * Holds the whole response, header included, as it is built. readChunk may rewrite the
  * Content-Length placeholder in place.
  */
 public String buffer;
 /**
  * Kept equal to buffer.length() by write and readChunk, and compared against 95000 for the size
  * limit.
  */
 int length;
 /**
  * Position of the next character readChunk hands out. Zero means nothing has been read yet, and
  * that is when the Content-Length placeholder is filled in.
  */
 int readOffset;
 /**
  * Length of the first string written into an empty buffer, taken as the header size, so the body
  * length is length minus bodyStart.
  */
 int bodyStart;
 public WebClient client;
 /**
  * Nonzero while showXmlSnmpDialog is blocked in wait on this object; it tells dispose that it
  * must call notify.
  */
 public byte waiting;
 /**
  * Set when this writer is passed to ControlCommands.remoteOpen or placed in a posted action;
  * dispose then asks ServiceRouter to remove the item.
  */
 private boolean closing;
 CtrlWindow window;

  /**
   * Calls dispose so that writerCount is decremented even for writers never disposed explicitly;
   * the disposed flag turns a second call into a no-op.
   */
  @Override
  protected final void finalize() throws Throwable
     {
     dispose();
     super.finalize();
     }
 /**
  * Guards dispose so that the counter is decremented once per writer.
  */
 private boolean disposed= false;
 /**
  * Releases the writer once: it wakes a waiting thread, posts removal of an item opened through
  * this writer, and decrements writerCount. It is synchronized, so it shares the monitor that
  * showXmlSnmpDialog waits on.
  */
 public final synchronized void dispose() 
    {
    if (disposed)
       return;
    disposed=true;
    // Wakes a thread blocked in showXmlSnmpDialog so it does not sit out the full timeout after
    // the writer is gone.
    if (waiting!=0)
       { notify(); waiting=0; }
    if (closing)
       ServiceRouter.postRemoveItem(this);
    MainMvConf.writerCount--;
    }

  /** constructor - received information relative to current session.
   */
  public HtmlPageWriter(WebClient pa)
   {
   // Paired with the decrement in dispose.
   MainMvConf.writerCount++;
   client=pa;  // initialize state variables
   // Starting with an empty buffer makes the first write set bodyStart.
   buffer= ""; length=0; readOffset=0; bodyStart= 0;
   waiting=0;
   closing=false;
   }
   /** average health of the non-submap devices on a map, 100 when there are none
    */
public static double computeHealth(MapPage apagina)
   {
   // Scratch out-parameter required by getUtilization; its contents are not read here.
   long [] temp= new long[ 1 ];
   AlarmRow registru;
   int i, contade;
   double suma;
   suma=0; contade=0;
   for (i=0;i<apagina.shapes.size();i++)
     { registru= (AlarmRow)(apagina.shapes.elementAt( i )); // get each icon
       // Icons without a device, and icons whose device model is SUBMAP, are left out, so a map
       // holding only submaps scores 100.
       if ( (registru.device!=null) && !registru.device.model.name.equals( "SUBMAP" ) )
         {
           suma+= registru.device.getUtilization( temp );
           contade++;
           }
        }
   // Example: two devices at 90 and 70 give 80.0. When no device is counted the result is 100.0,
   // which avoids dividing by zero.
   if (contade==0)
     return 100.0;
   else
     return suma/contade;
   }

 /**
  * Copies a text file, resolved by FileUtil from appPath and fName, into the buffer line by line.
  * If the file cannot be opened, nothing is written.
  */
 private void appendFile( String appPath, String fName )
   {
   String fPath= FileUtil.resolvePath(appPath, fName );
   BufferedReader[] buff;
   String line1;
   int ind;
   BufferedReader OReader1;
   if ( (OReader1= FileUtil.openReader(appPath, fName, "r", false ))==null)
     return;
   // The reader is passed to readContinuedLine inside a one-element array, and the slot is checked
   // for null before closing.
   buff= new BufferedReader[1];
   buff[0]= OReader1;
   // try to read all lines successively - each line can be continuous or not
   while (true)
     {
      if ( (line1=FileUtil.readContinuedLine(buff, fPath, false))==null)
       break;
        // Everything from the first "//" on a line is cut off, wherever it appears in the line.
        ind= line1.indexOf("//");
        if (ind!=-1)  //remove comments
           line1=line1.substring(0,ind);
        // Lines left empty after the cut are skipped rather than written as blank lines.
        if ((line1.length() == 0) || line1.startsWith("//"))
           continue;
  
        // Lines are written with CRLF endings. Each one goes through the size limit, so a long
        // file can be copied only in part once the buffer is full.
        line1 += "\r\n";
        write(line1, true);
    }
   if (buff[0]!=null) {
       FileUtil.closeReader(buff[0]);
       buff[0] = null;
   }
  }

/**
 * Appends addOn unless that would push the buffer past 95000 characters while allowBufferLimit is
 * true. In that case nothing is appended, client.mode goes from 0 to 1, and 0 is returned so page
 * loops can stop. Passing false always appends; the page writers use it for closing tags and
 * totals.
 */
public final int write(String addOn, boolean allowBufferLimit)
  {
  // The first string written into an empty buffer is taken as the header, so its length marks
  // where the body begins.
  if (length==0)
    bodyStart= addOn.length();
  int newLength;
  // Example: at length 94990, a 20-character string with the limit on is refused. Only a mode of 0
  // is raised to 1; other mode values stay as they are.
  if (((newLength=length+addOn.length()) > 95000) && allowBufferLimit)
    { if (client.mode==0)
        client.mode=1;
      return 0;
      }
  length=newLength;
  buffer+=addOn;
   return 1;
  }

public final int write(String addOn)
  {
  return write(addOn, true);
  }

/**
 * Hands the buffer out through mem[0] in pieces of at most 5000 characters. It returns 1 while
 * text remains and 0 once everything has been read.
 */
public final int readChunk(String[] mem)
  {
  // pull a few bytes from output
  if (readOffset>=length)
    return 0;
  // this code assumes header goes into buffer exactly as received!
  int j;
  // Only on the first call is the text searched for the placeholder "Content-Length: 1 " (with its
  // trailing space), and the single "1" replaced by the body length.
  if (readOffset==0 /* i.e. just began */)
    if ((j=buffer.indexOf("Content-Length: 1 "))!=-1) // the blank-padded placeholder only
      {
      // Example: length 1200 with bodyStart 200 gives "1000". j+16 is the index of the "1", so the
      // text before it and the text from the following space onward are kept.
      String newlen= length-bodyStart+"";
      buffer=buffer.substring(0, j+16)+newlen+buffer.substring(j+17);
      // The substitution changes the buffer size, so length is re-read before chunking.
      length=buffer.length();
      }
  // Example: with 12000 characters the calls return 5000, 5000 and 2000 characters, then 0.
  int amount=Math.min(5000, length-readOffset);
  mem[0]=buffer.substring(readOffset, readOffset+amount);
  readOffset+=amount;
  return 1;
  }
   /** writes the page selected by the client's page type; agent is the host used in the form actions
    * @throws UnsupportedEncodingException
    */
public final void writePage(String agent) throws UnsupportedEncodingException
   {
   String daux;
   HtmlPageWriter io;
   // An empty client.lang falls back to the server's NMS address, and the chosen text is stored in
   // client.name.
   if (client.lang.equals("")) client.lang= MainMvConf.nmsAddress;
   // Addresses containing ':' are wrapped in brackets, the form IPv6 literals take in URLs; for
   // example "fe80::1" becomes "[fe80::1]".
   if (client.lang.indexOf( ':' )!=-1) // addresses holding ':' are bracketed
     client.name= "[" + client.lang + "]";
   else
      client.name= client.lang;
   // The expiry warning is shown only while lastCheckIndex is between 0 and 10 inclusive; a
   // negative value hides it.
   if ((client.user!=null) && (client.user.lastCheckIndex>=0) ) {
                    if (client.user.lastCheckIndex<=10)
                          {
                     io= this;
                     daux="<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n";
                     io.write( daux, true ); daux="Warning: your password will expire in "+client.user.lastCheckIndex+" days, use ";
                     io.write( daux, true );
                     daux="<a href=\"CHANGE_PASSWORD\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=BLUE>Change Password</FONT></a>";
                     io.write( daux, true );
                     daux=" to update it.";
                     io.write( daux, true );
                     daux="</FONT><p>\n";
                     io.write( daux, true );
                    }
        }
   // Every page type below reads client.map, so a client without one is first placed on the
   // default map.
   if (client.map==null)
     client.enterMap(MainMvConf.getDefaultMap());
   // client.type selects the page: 0 alarm log, 1 device list, 2 map view, 3 map list followed by
   // the alarm table, 4 help topics, 5 custom page, 6 files. handleLink sets it from the clicked
   // link.
   if (client.type==0)
     writeAlarmList( true );
   else
    if (client.type==1)
       writeDeviceList();
    else
      if (client.type==2)
        writeMapView();
      else
        if (client.type==3)
          {
          writeMapList();
          writeAlarmList( false );
          }
        else
          if (client.type==4) // help docs
            {
            appendFile("@web\\myscript","htm" );
            if (MainMvConf.debug)
               { daux="<a href=\"DEBUG\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>Debug</FONT></a><BR CLEAR=ALL>"; write(daux,true); }
            daux="<TABLE BORDER=1><CAPTION><FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD>Help Topics List</FONT></CAPTION>\n"; write(daux,true);
            daux="<TR><TD>======== Click on desired topic name =======</TD></TR>\n"; write(daux,true);
            // Vendor name Nbase gets four product manuals; any other vendor gets the application
            // manual and the XML interface manual.
            if (MainMvConf.getVendorName().equalsIgnoreCase("Nbase"))
               {
               daux="<TD><a href=\"%40megavision_mcc_application.pdf\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=blue> MCC Cluster App Manual </FONT></a></TD></TR>\n"; write(daux,true);
               daux="<TD><a href=\"%40megavision_lambdadriver_mgt.pdf\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=blue> LambdaDriver Manual </FONT></a></TD></TR>\n"; write(daux,true);
               daux="<TD><a href=\"%40megavision_wdm_service_monitor.pdf\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=blue> LambdaDriver WDM Service Monitor Manual </FONT></a></TD></TR>\n"; write(daux,true);
               daux="<TD><a href=\"%40megavision_fiberdriver_mgt.pdf\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=blue> FiberDriver Manual </FONT></a></TD></TR>\n"; write(daux,true);
               }
            else
              {
                  daux="<TD><a href=\"%40manual.pdf\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=blue>"+MainMvConf.appName+" Manual </FONT></a></TD></TR>\n"; write(daux,true);
                  daux="<TD><a href=\"%40northbound_xml_interface.pdf\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=blue> XML NorthBound Interface and XML-SNMP Convertor </FONT></a></TD></TR>\n"; write(daux,true);
              }
            daux="</TABLE>\n";
            // The closing tag bypasses the size limit, so the table is always terminated.
            write(daux,false );
            }
          else
            if (client.type == 6)
              {
              writeFileList();
              }
            else
             if (client.type==5)
               {
               // For the custom page, the user's SYSCUSTOMWEB setting holds '!'-separated fields
               // and the first four go to remoteOpen. Nothing is opened when the user or the
               // setting is missing.
               if ( (client.user!=null) && ((daux=client.user.getSetting( "SYSCUSTOMWEB", false ))!=null))
                 {
                 String[] prum= AddressUtils.splitFields('!', daux, 5);
                 // client.encoding holds the parameters stored by the descriptor branch of
                 // handleLink; it is URL-decoded here before the open.
                 client.encoding=decodeUrl(client.encoding);
                 // the opened item is removed again on dispose
                 closing= true;
                 ControlCommands.remoteOpen( prum[0], prum[1], prum[2], prum[3], client,this);
                 }
               }
   // Types 5 and 6 get no refresh form. The form posts to "http" plus client.kind, the agent host,
   // client.maxSessions as the port and client.port in the MPR segment. The current interval is
   // prefilled from client.inactivityTimeout.
   if ((client.type!=5) && (client.type!=6))
     {
     daux="<FORM NAME=\"intervalform\" METHOD=\"POST\" ACTION=\"http"+client.kind+"://"+agent+":"+client.maxSessions+"/MPR="+client.port+":/\">\n"; write(daux,true );
     daux="Refresh Interval(sec): <INPUT TYPE=TEXT NAME=web_poll_int SIZE=10 VALUE="+client.inactivityTimeout+">\n"; write(daux,true );
     daux="<INPUT TYPE=SUBMIT VALUE=\"Change Refresh Interval\">\n</FORM><p>\n"; write(daux,true );
     }
   // The device list and the map view also get the device search form, with the alarm table below
   // it.
   if ((client.type==1) || (client.type==2))
     {
     daux="<FORM NAME=\"searchform\" METHOD=\"POST\" ACTION=\"http"+client.kind+"://"+agent+":"+client.maxSessions+"/MPR="+client.port+":/\">\n"; write(daux,true );
     daux="Enter DeviceName/IP Address/Notepad (use wildcard '*' for partial text): <INPUT TYPE=TEXT NAME=loc_dev_name SIZE=20 VALUE= > \n"; write(daux,true );
     daux="<INPUT TYPE=SUBMIT NAME=\"serachbutton\" VALUE=\"Locate Device on Maps\">\n</FORM><p>\n"; write(daux,true );
     writeAlarmList( false );
     }
   }
   /** write login form
   */
public final void writeLoginForm(String message, String agent)
   {
   String daux, name1;
   // A non-null message is shown in red above the form.
   if (message!=null)
     {
     daux="<FONT FACE=\"Times New Roman\" SIZE=4 COLOR=RED WEIGHT=BOLD><p>"+
                message+
               "</FONT>\n";
     write( daux, true );
     }
   // Each login form takes the next RequestDispatcher.version value as its MPR segment, so every
   // form posts to a distinct path.
   int verThis= RequestDispatcher.version++;
   name1=client.lang;
   if (name1.equals("")) name1=MainMvConf.nmsAddress;
   if (name1.indexOf( ':' )!=-1)
     client.name= "[" + name1 + "]";
   else
      client.name= name1;
   daux="<FORM NAME=\"myform\" METHOD=\"POST\" ACTION=\"http"+client.kind+"://"+agent+":"+client.maxSessions+"/MPR="+verThis+":/\">\n"; write(daux,true );
   daux="User Name:<INPUT TYPE=TEXT NAME=\"username\" SIZE=20 VALUE= > \n"; write(daux,true );
   daux="Password :<INPUT TYPE=PASSWORD NAME=\"password\" SIZE=20 VALUE= > \n"; write(daux,true );
   daux="Purpose:<INPUT TYPE=TEXT NAME=\"purpose\" SIZE=25 VALUE=\"optional text for auditing\"> \n"; write(daux,true );
   daux="<INPUT TYPE=SUBMIT NAME=\"mybutton\" VALUE=\"Login!\">\n</FORM><p>\n"; write(daux,true );
   daux="<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=BLUE WEIGHT=BOLD><p>\n"; write(daux,true );
   daux="First time defaults: \n"; write(daux,true );
   daux="enter SUPERVISOR as 'User Name' and leave 'Password' empty.\n"; write(daux,true );
   daux="<p>If you are behind a firewall, the following TCP port(s) should be open:\n"; write(daux,true );
   // client.maxSessions is printed as the TCP port to open; it is the same value used as the port
   // in the form URL.
   daux=" " + client.maxSessions+ "."; write(daux,true );
   daux="</FONT><p>\n"; write(daux,true );
   name1= MainMvConf.settings.session.getParam( "SYSAPPJ" );
   // The standalone-configurator links appear only for vendor Nbase, only when no SYSAPPJ
   // parameter is set, and only when bit 2 of simFlags is clear or debug is on.
   if ( (((MainMvConf.simFlags & 2)==0) || MainMvConf.debug) && (name1==null) && ( MainMvConf.getVendorName().equalsIgnoreCase("Nbase") ) )
      {
      daux="<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=GREEN WEIGHT=BOLD><p>\n"; write(daux,true );
      daux="<p>You may also choose not to login to the server but manage devices independently:\n"; write(daux,true );
      daux="<a href=\"nms.jnlp\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=red>Click here to manage via "+MainMvConf.appName+"J Configurator</FONT></a>"; write(daux,true );
      daux="<br>If the above does not work: probably Sun Java Runtime Environment / Sun Java Web Start is not installed:\n"; write(daux,true );
      daux="<br><a href=\"download.htm\">Click here to download/install</a>"; write(daux,true );
      daux="</FONT><p>\n"; write(daux,true );
      }

   }

public static void init() {
}
// escapes text for use inside HTML content or a quoted attribute
private static String escapeHtml(String value)
   {
   // '&' is replaced first so the entities added afterwards are not escaped again; "a<b&c" becomes
   // "a&lt;b&amp;c".
   return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }
/**
 * Fixed for the run and paired with imageCounter in the map image file name, so each rendered map
 * page refers to a different image URL.
 */
private static int randomSeed= (int)MainMvConf.randomBelow( 10000 );
/**
 * Wrapped back to 0 in writeMapView once it reaches 999999999.
 */
private static int imageCounter=0;
/**
 * Writes the current alarm log table from MainMvConf.spareVector, newest first. The table is
 * optionally filtered to client.agent and limited to maps the user may see; onPage adds the page
 * header and the per-device action links. Each entry's content string is cut at ':' separators
 * into the table columns, and the table stops early when write reports the buffer full.
 */
private void writeAlarmList( boolean onPage )
   {
   int i, ind1=-1, ind2, ind3, indezs, ackIndex, acked, shown;
   String daux, range, portion, ackLink;
   AlarmInstance replica;
   int prior;
   String identity;
   MainMvConf.alarmListStatus=0;
   // Cell colours indexed by the severity rank prior computed for each alarm: 0 red, 1 yellow, 2
   // magenta, 3 lightgreen, 4 gray, 5 orange.
   String[] workers={"red","yellow","magenta","lightgreen","gray","orange"};
   if (onPage)
     {
     appendFile("@web\\myscript", "htm" );
     if (MainMvConf.debug)
        { daux="<a href=\"DEBUG\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>Debug</FONT></a><BR CLEAR=ALL>"; write(daux,true ); }
     // The device action links are offered only when the log is filtered to one device.
     if (client.agent != null) {
         daux = "<TABLE BORDER=2  BGCOLOR=gray><TR>\n";
         write(daux, true);
         daux = "<TD><a href=\"CLEAR_DEVLOG\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>Clear Alarms for " + escapeHtml(client.agent) + "</FONT></a></TD>\n";
         write(daux, true);
         daux = "<TD><a href=\"ACK_DEVLOG\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>Acknowledge Alarms for " + escapeHtml(client.agent) + "</FONT></a></TD>\n";
         write(daux, true);
         daux = "<TD><a href=\"HISTORY_DEVALARMS\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>History Alarms for " + escapeHtml(client.agent) + "</FONT></a></TD>\n";
         write(daux, true);
     }
     }
   // Device names shown in the caption and in the links are HTML-escaped.
   if (client.agent!=null) range="Current Alarms log, filtered for device \""+escapeHtml(client.agent)+"\""; else range="Current Alarms Log";
   daux="<TABLE BORDER=2 BGCOLOR=black><CAPTION><FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD>"+range+"</FONT></CAPTION>\n"; write(daux,true );
   daux="<TR><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>ACK</TD>\n"; write(daux,true );
   daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>DupNumb/Date/Time</TD>\n"; write(daux,true );
   daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>Map</TD>\n"; write(daux,true );
   daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>Device</TD>\n"; write(daux,true );
   daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>Severity</TD>\n"; write(daux,true );
   daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>Alarm Description</TD></TR>\n"; write(daux,true );
   shown=0;
   for (i=0;i<MainMvConf.spareVector.size();i++) // newest first
     {
     // Counting i up from 0 and reading index size-i-1 walks the log from its last element to its
     // first.
     replica= (AlarmInstance)MainMvConf.spareVector.elementAt(MainMvConf.spareVector.size()-i-1);
     identity= replica.content;
     // Rank 4 is the default when no severity text is found.
     prior=4;
     // In-reach alarms test severity names in the order 0, 5, 2, 4, 3, 1, also accepting the words
     // MINOR, INDETERMINATE and CLEARED, so the first match in that order wins. Other alarms rank
     // 3 when they carry clearedAt=; otherwise they take the first of severity names 0 to 5 that
     // is found.
     if (identity.indexOf( "IN-REACH" )!=-1) // in-reach alarm
       {
        if (identity.indexOf(AlarmManager.alarmSeverityNames[0])!=-1)
           prior= 0;
        else
          if (identity.indexOf(AlarmManager.alarmSeverityNames[5])!=-1)
             prior= 5;
          else
            if ( (identity.indexOf( "MINOR" )!=-1) || (identity.indexOf(AlarmManager.alarmSeverityNames[2])!=-1) )
               prior= 2;
            else
              if ( (identity.indexOf( "INDETERMINATE" )!=-1) || (identity.indexOf(AlarmManager.alarmSeverityNames[4])!=-1) )
                 prior= 4;
              else
                if ( (identity.indexOf( "CLEARED" )!=-1) || (identity.indexOf(AlarmManager.alarmSeverityNames[3])!=-1) )
                   prior= 3;
                else
                  if (identity.indexOf(AlarmManager.alarmSeverityNames[1])!=-1)
                    prior= 1;
        }
      else
        if (identity.indexOf( "clearedAt=" )!=-1)
          prior= 3;
        else
          if (identity.indexOf(AlarmManager.alarmSeverityNames[0])!=-1)
             prior= 0;
           else
             if (identity.indexOf(AlarmManager.alarmSeverityNames[1])!=-1)
               prior= 1;
             else
                if (identity.indexOf(AlarmManager.alarmSeverityNames[2])!=-1)
                  prior= 2;
                else
                   if (identity.indexOf(AlarmManager.alarmSeverityNames[3])!=-1)
                     prior= 3;
                   else
                      if (identity.indexOf(AlarmManager.alarmSeverityNames[4])!=-1)
                        prior= 4;
                      else
                         if (identity.indexOf(AlarmManager.alarmSeverityNames[5])!=-1)
                           prior= 5;
      // match alarm to filter for agent
      if ((client.agent==null) || (identity.indexOf(client.agent+":")!=-1))
        {
        // Finds the third ':' in the content. After the loop, indezs is just past it, and ind1 is
        // -1 when fewer than three colons exist, in which case the alarm is skipped.
        indezs=0;
        for (ind2=0;ind2<3;ind2++)
          {
          ind1=identity.indexOf(':', indezs );
          if (ind1!=-1)
            indezs= ind1+1;
          }
        if (ind1!=-1)
          {
          ind2= indezs;
          // The field between the third and fourth colons, with leading spaces dropped, is the map
          // name checked against the user's components. A null user sees nothing, and an empty or
          // missing component list allows every map.
          if ((ind3= identity.indexOf(':', ind2 ))!=-1)
            {
            while (identity.charAt(ind2)==' ') ind2++;
            range= identity.substring(ind2, ind3);
            if ((client.user!=null) && ((client.user.components==null) || (client.user.components.size()==0) || (client.user.findComponent(range)!=null)))
              {
              acked=0;
              // ackIndex keeps the position of "acknowledgedBy=" in the untouched content, for the
              // cut below.
              if ((ackIndex=identity.indexOf( "acknowledgedBy=" ))!=-1) acked=1;
              ackLink= null;
              // The text from "identity=" up to the next space becomes ackLink, the link target of
              // the ACK cell, and is removed from the displayed content. Example: "... identity=42
              // x" gives ackLink "identity=42".
              if ((ind1=identity.indexOf( "identity=" ))!=-1)
                {
                portion="identity="+identity.substring(ind1+9);
                identity= identity.substring(0,ind1);
                if ( (ind2=portion.indexOf( ' ' ))!=-1)
                  ackLink= portion.substring(0, ind2);
                else
                  ackLink= portion;
                }
              // Acknowledged alarms also lose the acknowledgedBy= part and anything from whenAck=
              // on, so only the alarm text remains for the columns.
              if ((ackIndex!=-1) && ((ind2=(identity=identity.substring(0,ackIndex)).indexOf( "whenAck=" ))!=-1))
                identity= identity.substring(0,ind2);
              // Without an identity there is no link and the cell reads N/A. Otherwise the link
              // shows ACK in red once acknowledged, or *** while still unacknowledged.
              if (ackLink==null)
                daux="<TR><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>N/A</FONT></TD>\n";
              else
                if (acked!=0)
                  daux="<TR><TD><a href=\""+ackLink+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=red>ACK</FONT></TD>\n";
                else
                  daux="<TR><TD><a href=\""+ackLink+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>***</FONT></TD>\n";
              // A 0 from write means the buffer limit was hit; break leaves the whole alarm loop,
              // and the table is closed below.
              if (write( daux, true )==0) break;
              // The first three fields, with their trailing colon, form the DupNumb/Date/Time
              // column.
              portion= identity.substring(0,indezs);
              daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+workers[prior]+">"+portion+"</FONT></TD>\n";
              if (write( daux, true )==0) break;
              if ((ind1=identity.indexOf(':', indezs ))!=-1)
                 {
                 range= identity.substring(indezs, ind1); // map name
                 daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+workers[prior]+">"+range+"</FONT></TD>\n";
                 if (write( daux, true )==0) break;
                 ind2=ind1+1;
                 if ((ind1=identity.indexOf(':', ind2))!=-1)
                   {
                   // The device field is taken as a fixed 18 characters after the map name. It is
                   // widened to the full trap target name when that name is longer than 18
                   // characters and differs from the cut text.
                   ind3=ind2+18;
                   portion=identity.substring(ind2, ind3);
                   if ( (replica.trapTarget!=null) && (!portion.equals(replica.trapTarget.name)) && (replica.trapTarget.name.length()>18) )
                     { ind3=ind2+replica.trapTarget.name.length(); portion=replica.trapTarget.name; }
                   // Alarms without an identity link the device name itself, except those with "
                   // NMS" after the map field, which stay plain text. In-reach alarms instead link
                   // IN-REACH=<log index>, which handleLink reads back into MainMvConf.statusV.
                   if (ackLink==null)
                     {
                     if ( identity.indexOf(" NMS",ind2)!=-1)
                       daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+workers[prior]+">"+portion+"</FONT></TD>\n";
                     else
                       {
                       range= portion;
                       if (identity.indexOf(":IN-REACH",ind3+1)!=-1)
                         range="IN-REACH="+(MainMvConf.spareVector.size()-i-1);
                       daux="<TD><a href=\""+range+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>"+portion+"</FONT></a></TD>\n";
                       }
                     }
                   else
                     {
                     // Alarms with an identity link ALRIDENT= followed by the text after
                     // "identity="; handleLink resolves it by searching the log.
                     range="ALRIDENT="+ackLink.substring(9);
                     daux="<TD><a href=\""+range+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>"+portion+"</FONT></a></TD>\n";
                     }
                   if (write( daux, true )==0) break;
                   // The severity column runs from one past the device field to the next colon,
                   // and everything after that colon is the description.
                   ind2=ind3+1;
                   ind1=identity.indexOf(':', ind2);
                   range= identity.substring( ind2, ind1 );
                   daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+workers[prior]+"> "+range+"</FONT></TD>\n";
                   if (write(daux, true )==0) break;
                   daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+workers[prior]+"> "+identity.substring(ind1+1)+"</FONT></TD></TR>\n";
                   if (write(daux, true )==0) break;
                   // shown counts only rows that were written completely.
                   shown++;
                   }
                 }
              }
            }
          }
        }
     }
   // The closing tag and the summary bypass the limit, so the table ends properly even after an
   // early break. The summary compares the rows shown with the full log size.
   write("</TABLE>\n", false);
   write("<FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD COLOR=blue><p>Displayed "+shown+" alarms of "+MainMvConf.spareVector.size()+" in the current log.</FONT>\n", false);
  }
/**
 * Writes a table of the devices on client.map with communication status, alarm status, health and
 * notepad columns. Each device links back to handleLink through SELECT_DEVICE, OPEN_DEVICE,
 * ALARM_PAGE and DEVICE_STAT paths.
 */
private void writeDeviceList()
   {
   int i, ipType;
   String daux, curent, fileName;
   long [] temp= new long[ 1 ];
   Device2 entry;
   AlarmRow registru;
   PackedName saddr;
   StringBuffer buffer1;
   // colors and state are indexed by ipType: 0 Bad, 1 Good, 2 Unknown, 3 N/A.
   String[] colors={"red","green","black","black"};
   String[] state={"Bad","Good","Unknown","N/A"};
   // livDe and the severity labels are indexed by the device's pollInterval value for the alarm
   // status cell.
   String[] livDe={"red","yellow","purple","green","gray","brown"};
   String[] alrType=AlarmManager.alarmSeverityLabels;
   MapPage map;
   appendFile("@web\\myscript", "htm" );
   if (MainMvConf.debug)
      { daux="<a href=\"DEBUG\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>Debug</FONT></a><BR CLEAR=ALL>"; write(daux,true ); }
   // Devices are listed only when their name field equals fileName. fileName is "main" unless
   // runMode is PlatformMode.NONE, in which case it is the map's name.
   fileName= "main";
   // A client with state 0, or without a map, gets only the header and the optional debug link,
   // with no table.
   if (client.state==0) return;
   if ( (map=client.map)==null) return;
   if (MainMvConf.runMode==PlatformMode.NONE)
     fileName= map.name;
   try {
        // Formatter's IOException is caught at the end of the try, so a failure stops the table
        // rows but the closing tag and the total are still written.
        daux= Formatter.formatNumber( "%.3f", computeHealth( map ) );
        // The final "%" is passed as an argument so the format string needs no escaped percent
        // sign.
        daux= Formatter.format( "<TABLE BORDER=2><CAPTION><FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD>"+"Devices List, "+
                                                        "Current Map=\"%s\" , Map Health/SLA=%s %s</FONT></CAPTION>\n", new Object[]{ fileName, daux, "%" } );
        write(daux, true );
        daux="<TR><TD>Select</TD><TD>Device Name</TD><TD>Device Type</TD><TD>IP Address</TD><TD>Comm. Status</TD><TD>Alarms Status</TD><TD>Health/SLA %</TD><TD>Notepad</TD></TR>\n";
        write(daux, true );
        for (i=0;i<map.shapes.size();i++)
          {
          registru= (AlarmRow)(map.shapes.elementAt( i )); // get each icon
          if (registru==null)
             continue;
          entry= registru.device;
          if (entry==null) continue;
          // An icon is skipped unless its device has a session with a name and a model.
          // findInterface returning more than 0 marks it Good; TCPIP devices take pendingFlag
          // instead, and format 0 overrides everything with N/A.
          if ( (entry.session!=null) && (entry.session.sessionName!=null) && (entry.model!=null) && entry.name.equals(fileName))
            {
            if (entry.session.findInterface( 0, 0, true)>0)
                  ipType=1;
            else
               ipType=0;
            if (entry.model.name.equalsIgnoreCase("TCPIP"))
              {
              ipType=entry.pendingFlag;
              }
            if (entry.format==0)
              ipType=3;
            // The selected icon's select mark is blue; all others are gray.
            if (registru==map.selected)
               curent= "blue";
            else
               curent= "gray";
            // Rows carry the id "icon" plus the shape index and the session name, the same pattern
            // as the AREA entries of the map view.
            daux=Formatter.format( "<TR title=\"right click for functions\"   id=\"icon%d\" name=\"%s\"><TD><a href=\"SELECT_DEVICE:%s\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=%s>X</FONT></a></TD>",
                                                new Object[]{i, entry.session.sessionName, entry.session.sessionName, curent} );
            if (write( daux, true )==0) break;
            daux=Formatter.format( "<TD><a href=\"OPEN_DEVICE:%s\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=%s> %s </FONT></a></TD>",
                                                                 new Object[]{ entry.session.sessionName, "black", entry.session.sessionName} );
            if (write( daux, true )==0) break;
            daux=Formatter.format( "<TD><FONT FACE=\"Times New Roman\" SIZE=2> %s</FONT></TD>\n", new Object[]{ entry.model.name } );
            if (write( daux, true )==0) break;
            saddr=entry.getAddress();
            buffer1= new StringBuffer( 0 );
            // The binary address is formatted with the length that Session2.addrLengths gives for
            // its length code; format 0 devices show N/A instead.
            AddressUtils.formatBinaryAddress( saddr.chars, buffer1, Session2.addrLengths[ saddr.length ] );
            curent= buffer1.toString();
            if (entry.format==0)
              curent= "N/A";
            daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2>"+curent+"</FONT></TD>\n";
            if (write( daux, true )==0) break;
            daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+colors[ipType]+">"+state[ipType]+"</FONT></TD>\n";
            if (write( daux, true )==0) break;
            daux="<TD><a href=\"ALARM_PAGE:"+entry.session.sessionName+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+livDe[entry.pollInterval]+">"+alrType[entry.pollInterval]+"</FONT></a>";
            if (write( daux, true )==0) break;
            // Devices with dirty set get the blinking image next to their alarm status.
            if (entry.dirty!=0)
               daux="<img src=\"myblink.gif\" width=12 height=12 border=0></TD>\n";
            else
               daux="</TD>\n";
            if (write( daux, true )==0) break;
            curent= Formatter.formatNumber( "%.3f", entry.getUtilization( temp ) );
            daux= Formatter.format( "<TD><a href=\"DEVICE_STAT:%s\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=%s>%s</FONT></a>",
                                                new Object[]{entry.session.sessionName, "blue", curent} );
            if (write( daux, true )==0) break;
            // The notepad text is prefixed with '*'.
            daux="<TD><FONT FACE=\"Times New Roman\" SIZE=2>*"+entry.session.rawConfig+"</FONT></TD></TR>\n";
            if (write( daux, true )==0) break;
            }
          }
        } catch ( IOException avi ) {}
   daux="</TABLE>\n"; write(daux,false);
   // The total counts every shape on the map, including those not listed above.
   daux="<FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD><p>Total Number of devices on this map: "+map.shapes.size()+"</FONT>\n";
   write( daux, false );
   }
/**
 * Writes the map picture in one of two forms. When map.visible is set, which MOVE_DEVICE and
 * MOVE_LINK do, it is a plain server-side clickable image. Otherwise it is a client-side image map
 * with an AREA for each listed device and link, plus blinking markers for flagged devices.
 */
private void writeMapView()
  {
  int k, contade1, i1, width, height;
  String daux, fileName;
  Device2 entry;
  AlarmRow registru;
  Link link;
  Vector unPrel;
  MapPage map;
  // Templates filled by Formatter. The two image tags name the image by imageCounter and
  // randomSeed, aspect3 places a 12-pixel marker, and aspect2 and aspect1 are image-map areas for
  // devices and links.
  String imageTag="<a NOHREF><img id=\"mapimage\" src=\"%d%dmapimage.gif\" USEMAP=\"#map1\" align=TOP width=%d height=%d border=0>\n",
         clickTag="<A href=\"MAPIMAGECLICK\"><IMG SRC=\"%d%dmapimage.gif\" ISMAP></A>",
         aspect3="<DIV STYLE=\"position:relative;left:%dpx;top:%dpx;height:%dpx;width:%dpx;border-style: none;\"><img src=\"myblink.gif\" border=0></DIV>\n",
         aspect2="<AREA id=\"icon%d\" name=\"%s\" HREF=\"OPEN_DEVICE:%s\" SHAPE=\"RECT\" COORDS=\"%d,%d,%d,%d\" TITLE=\"%s; IP=%s\nClick to open; right click for functions\" >\n",
         aspect1="<AREA id=\"link%d\" name=\"%d\" HREF=\"OPEN_LINK:%d\" SHAPE=\"RECT\" COORDS=\"%d,%d,%d,%d\" TITLE=\"Click to open; right click for functions\" >\n";
  int [] dimW= new int[1];
  int [] dimH= new int[1];
  // 1045 by 700 is used when there is no map; otherwise computeBounds overwrites the one-element
  // arrays with the map's size.
  width=1045; height=700;
  dimW[0]=1045;
  dimH[0]=700;
  map= client.map;
  if (map!=null) {
                 map.computeBounds(dimW, dimH);
                 width= dimW[ 0 ]; height= dimH[ 0 ];
                 }
   appendFile("@web\\myscript", "htm" );
   if (MainMvConf.debug)
      { daux="<a href=\"DEBUG\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>Debug</FONT></a><BR CLEAR=ALL>"; write(daux,true ); }
   // The wrap keeps the counter below its limit before the increments below.
   if (imageCounter>=999999999) imageCounter=0;
   try {
        // A visible map gets only the ISMAP link, whose clicks arrive in handleLink as
        // MAPIMAGECLICK?x,y. Returning here skips the markers and the image map.
        if (map!=null && map.visible) {
            daux=Formatter.format( clickTag, new Object[]{imageCounter++, randomSeed});
            write(daux, true /* limit check */);
            return;
        }
        daux=Formatter.format( imageTag, new Object[]{imageCounter++, randomSeed, width,height} );
        write( daux, true );
        // Markers are drawn only while client.mask is 0, which handleCommand sets from the SJV
        // value, and only for logged-in clients.
        if (client.mask==0 && client.state!=0 && map!=null) {  // blinking markers for flagged devices
            fileName= "main";
            contade1=0;
            if (MainMvConf.runMode==PlatformMode.NONE)
              fileName= map.name;
            for (k=0;k<map.shapes.size();k++) {
                registru= (AlarmRow)(map.shapes.elementAt( k )); // get each icon
                if (registru==null) continue;
                if (registru.device==null) continue;
                if (registru.device.dirty==0) continue;
                entry= registru.device;
                if ( (entry.session!=null) && (entry.session.sessionName!=null) && (entry.model!=null) && entry.name.equals(fileName)) {
                   // Each marker sits a fifth of the icon size into the icon. It is moved up by
                   // the image height plus 12 pixels per earlier marker, because each relatively
                   // positioned DIV follows the image and the previous markers. Example: icon at
                   // (100,50), size 20, height 700: the first marker gets left 104 and top -646,
                   // and the next one 12 less.
                   i1= registru.size/5;
                   daux= Formatter.format( aspect3, new Object[]{registru.bounds.x+i1, registru.bounds.y+i1-height-contade1, 12,12} );
                   contade1+=12;
                   write(daux, true /* limit check */);
                    }
            }
        }
        // Closes the anchor opened by the image tag.
        daux="</a>\n";
        write(daux, true);

        if (map!=null)  {
           fileName= "main";
           if (MainMvConf.runMode==PlatformMode.NONE)
                fileName= map.name;
           daux="<MAP NAME=\"map1\">\n"; write( daux, true );
           // unPrel is reused for every area; setSize(0) clears it so the values line up with the
           // template's placeholders in order.
           unPrel= new Vector();
           for (k=0;k<map.shapes.size();k++) {
                registru= (AlarmRow)(map.shapes.elementAt( k )); // get each icon
                if (registru==null) continue;
                if (registru.device==null) continue;
                entry= registru.device;
                if ((entry.session!=null) && (entry.session.sessionName!=null) && (entry.model!=null) && entry.name.equals(fileName))
                  {
                   unPrel.setSize( 0 );
                   unPrel.add(k);
                   unPrel.add( entry.session.sessionName );
                   unPrel.add( entry.session.sessionName );
                   // Device areas cover the icon's bounds rectangle: left x, top y, right x+width,
                   // bottom y+height.
                   unPrel.add( registru.bounds.x );
                   unPrel.add( registru.bounds.y );
                   contade1=registru.bounds.x+registru.bounds.width;
                   i1=registru.bounds.y+registru.bounds.height;
                   unPrel.add( contade1 );
                   unPrel.add( i1 );
                   unPrel.add( entry.session.sessionName );
                   // The tooltip shows the session name and the device IP.
                   unPrel.add( entry.getIp() );
                   daux= Formatter.formatVector( aspect2, unPrel );
                   write(daux, true /* limit check */);
                   }
              }
            // Link areas are 60 by 20 boxes centred on the label position and identified by link
            // index, which the link commands in handleLink parse back. Example: a label at
            // (200,300) gives COORDS 170,290,230,310.
            if (map.links!=null)
                for (k=0;k<map.links.size();k++) {
                    link=(Link)(map.links.elementAt( k ));
                    unPrel.setSize( 0 );
                    unPrel.add(k);
                    unPrel.add(k);
                    unPrel.add(k);
                    unPrel.add( link.labelPos.x-30 );
                    unPrel.add( link.labelPos.y-10 );
                    unPrel.add( link.labelPos.x+30);
                    unPrel.add( link.labelPos.y+10 );

                    daux=Formatter.formatVector( aspect1, unPrel );
                    write(daux, true /* limit check */);
                    }

            daux= "</MAP>\n"; // end of image map
            write(daux, true);
           }
        } catch ( IOException avi ) {}
  }
/**
 * Writes the list of maps the user may open, with device counts and health. Each name links
 * through OPEN_DEVICE:, which handleLink accepts as a map name when no device matches.
 */
private void writeMapList()
   {
   String daux;
   int k, contade;
   MapPage map;
   MapPage
                       abc;
   String fileName="", healthR;
   appendFile("@web\\myscript", "htm" );
   if (MainMvConf.debug)
      { daux="<a href=\"DEBUG\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>Debug</FONT></a><BR CLEAR=ALL>"; write(daux,true ); }
   fileName= "main";
   // Without a map, nothing beyond the header is written.
   if ( (map=client.map)==null) return;
   if (MainMvConf.runMode==PlatformMode.NONE) fileName= map.name;
   // A Formatter failure leaves the health text empty rather than aborting the page.
   healthR= ""; try { healthR= Formatter.formatNumber( "%.3f", computeHealth( map ) ); } catch ( IOException avi ){}
   daux="<TABLE BORDER=1><CAPTION><FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD>"+"Maps List, "+
                                                        "Current Map=\""+fileName+"\", Map Health/SLA="+healthR+" %</FONT></CAPTION>\n";
   write(daux,true);
   daux="<TR><TD>=== Click on a Map Name to open the corresponding map ===</TD><TD>Devices</TD><TD>Health/SLA %</TD></TR>\n";
   write(daux,true);
   contade=0;
   for (k=0;k<MainMvConf.mapList.size();k++) {
            abc= (MapPage)MainMvConf.mapList.elementAt(k);
            // A map is skipped when there is no user, or when the user has a non-empty component
            // list that does not include it.
            if ((client.user==null) || ((client.user.components!=null) && (client.user.components.size()!=0) && (client.user.findComponent(abc.name)==null))) continue;
            // contade is counted before the write, so a row refused by the limit is still included
            // in the total.
            contade++;
            try { daux=Formatter.formatNumber( "%.3f", computeHealth( abc ) ); } catch ( IOException avi ) {daux="";}
            daux="<TD><a href=\"OPEN_DEVICE:"+abc.name+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=blue> "+abc.name+" </FONT></a></TD><TD>"+abc.shapes.size()+"</TD><TD>"+daux+"</TD></TR>\n";
            if (write( daux, true )==0) break;
            }
    // The closing tag and the total bypass the limit.
    write("</TABLE>\n",false);
    if (client.user!=null)
      {
      daux="<FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD><p>Total Number of maps available for "+client.user.getGroupNames()+": "+contade+"</FONT>\n";
      write( daux, false );
      }
    }

/**
 * Lists a folder below dataDir/data, with FILES_PAGE: links to its subfolders and '@'-prefixed
 * links to its text files. The current folder is kept in client.message between requests.
 */
private void writeFileList() throws UnsupportedEncodingException
    {
    String daux, label1, curent, fullPath, pagin, msg, msg2, modified, positive="black";
    int i;
    File fi;
    boolean infiltrated;
    int index, skipLen;
    String[] lista;
    appendFile("@web\\myscript", "htm" );
    if (MainMvConf.debug)
      { daux="<a href=\"DEBUG\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=cyan>Debug</FONT></a><BR CLEAR=ALL>"; write(daux,true ); }
    // msg2 is the data directory and pagin the folder to list; a client without a stored folder
    // starts at dataDir/data.
    msg2= MainMvConf.dataDir;
    pagin= MainMvConf.dataDir+File.separator+"data";
    if (client.message==null)
       client.message=pagin;
    else
       pagin=client.message;
    // A stored folder outside dataDir/data, or one whose canonical path cannot be resolved, is
    // replaced by that root and saved back, so later requests start there.
    if (!isWithinFolder(msg2+File.separator+"data", pagin))
       {
       pagin= msg2+File.separator+"data";
       client.message= pagin;
       }
    fi=new File(pagin);
    // If the path is not a listable directory, a single error row is written instead of the table.
    if ( fi.exists() && fi.isDirectory() && 
      ( lista=fi.list() )!=null )
      {
        daux= "<TABLE BORDER=1><CAPTION><FONT FACE=\"Times New Roman\" SIZE=3 WEIGHT=BOLD>Directory \""+pagin+"\" list of text files and subdirectories</FONT></CAPTION>\n";
        write(daux, true);
        daux="<TR><TD><FONT FACE=\"Times New Roman\" SIZE=2>=== Click on a name to get the corresponding file or open the directory ===</FONT></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2>Last modified</FONT></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2>Size /bytes/</FONT></TD></TR>\n";
        write(daux,true);
        skipLen=skipNames.length;
        daux=msg2+File.separator+"data";
        // Below the root, a "..." row links to the parent folder, cut at the last separator.
        // Separators become '@' in the link and handleLink turns them back; for example
        // /d/data/logs/old gives FILES_PAGE:@d@data@logs.
        if ( !daux.equals(pagin) )
          {
            // link to the parent directory
            daux=pagin;
            if ( (index=pagin.lastIndexOf(File.separatorChar))!=-1)
               daux=daux.substring(0, index);
            daux=daux.replace( File.separatorChar, '@');
            label1= "<TD><a href=\"FILES_PAGE:"+daux+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=white>...</FONT></a></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=black>*</FONT></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=black>*</FONT></TD></TR>\n";
            write(label1, true);
          }
        for (i=0;i<lista.length;i++)
           {
           daux=lista[i];
           infiltrated=false;
           // Entries whose names match skipNames, ignoring case, are hidden in every folder.
           for (index=0;index<skipLen;index++)
              if (skipNames[index].equalsIgnoreCase(daux))
                { infiltrated=true; break; }
           if (infiltrated)
              continue;
           fullPath=pagin+File.separator+daux;
           fi=new File(fullPath);
           // Directories whose names do not start with '.' get a folder link, and alrbck is
           // labelled as the alarm database backup folder.
           if ( fi.isDirectory() && (daux.charAt(0)!='.') )
              {
              daux= fullPath;
              daux=daux.replace( File.separatorChar, '@');
              if (lista[i].equalsIgnoreCase("alrbck"))
                label1="<TD><a href=\"FILES_PAGE:"+daux+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+"white"+"> "+lista[i]+" ... </FONT></a>"+
                "<FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+"purple"+"> *** History Alarms SQL DB backups directory</FONT></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+positive+">...</FONT></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+positive+">...</FONT></TD></TR>\n";
              else
                 label1="<TD><a href=\"FILES_PAGE:"+daux+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+"white"+"> "+lista[i]+" ... </FONT></a></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+positive+">*</FONT></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+positive+">*</FONT></TD></TR>\n";
              if (write(label1, true)==0) break;
              }
           else
              {
              curent= fullPath.toLowerCase();
              daux= "";
              // The extension is the last four characters, taken only when the name after the last
              // separator has at least four characters. "x.txt" gives ".txt", while "abc" gives ""
              // and is not listed.
              if ( ((index=curent.lastIndexOf(File.separatorChar))!=-1) && (curent.length()-index)>=5)
                 daux=curent.substring(curent.length()-4);
              // Files with no extension or with one of the listed extensions are not shown, nor is
              // any entry whose lowercased full path begins with '.'.
              if (!daux.equals("") && !daux.equals(".all") && !daux.equals(".dev") && !daux.equals(".def") && !daux.equals(".map") && !daux.equals(".bmp") && !daux.equals(".gif") && !daux.equals(".coo") && !daux.equals(".lnk") && !daux.equals(".php") && !daux.equals(".bat") && !daux.equals(".trp") && !daux.equals(".als") && !daux.equals(".trp") && (curent.charAt(0)!='.') )
                {
                modified= MainMvConf.formatTimeMillis(fi.lastModified());
                daux= String.valueOf( fi.length() );
                // The link is '@' plus the lowercased path relative to dataDir, URL-encoded as
                // UTF-8. Example: dataDir /opt/app and file /opt/app/data/Notes.txt give
                // "@data/notes.txt", encoded as "%40data%2Fnotes.txt".
                msg= URLEncoder.encode( "@"+curent.substring( msg2.length()+1 ), "UTF-8" );
                label1="<TD><a href=\""+msg+"\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+"blue"+">"+lista[i]+"</FONT></a></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+positive+">"+modified+"</FONT></TD><TD><FONT FACE=\"Times New Roman\" SIZE=2 COLOR="+positive+">"+AddressUtils.formatWithCommas(daux)+"</FONT></TD></TR>\n";
                if (write(label1, true)==0) break;
                }
              }
           }
        write("</TABLE>\n", true );
        }
    else
        { 
          label1= new StringBuilder().append("</TR>Problem not directory?").append(pagin).append("</TR>\n").toString();
          write( label1, true );
        }

    }
  // tells whether path names the folder base or something below it
  private static boolean isWithinFolder(String base, String path)
    {
    try {
        // Canonical paths resolve '.' and '..' segments, so "data/../x" is judged by where it
        // actually points.
        String root= new File(base).getCanonicalPath();
        String target= new File(path).getCanonicalPath();
        // Matching against root plus a separator keeps a sibling such as /d/data2 from passing as
        // inside /d/data.
        String prefix= root.endsWith(File.separator) ? root : root+File.separator;
        return target.equals(root) || target.startsWith(prefix);
    } catch (IOException e) {
        // Any resolution failure counts as outside.
        return false;
    }
    }
  /**
   * Accumulates request text in client.encoding, capped at 512 characters, and looks for a
   * "descriptor:" entry. When its first four ':'-separated fields differ from the user's stored
   * SYSCUSTOMWEB fields, it opens that descriptor through remoteOpen and returns true; otherwise
   * it returns false.
   */
  public final boolean handleDescriptor( String request1)
    {
     String daux, dddt;
     String[] intf;
     boolean foi= false;
     int index, index1;
         if (client.user!=null)
           daux= client.user.getSetting( "SYSCUSTOMWEB", false );
         else
           daux=null;
         if (daux!=null)
           intf= AddressUtils.splitFields('!', daux, 5);
         else
           intf= null;
         dddt=request1;
         client.encoding+=dddt;
         // Truncation happens before decoding, so the cap applies to the escaped text.
         if (client.encoding.length( ) > 512 )
           client.encoding=client.encoding.substring(0, 512);
         client.encoding=decodeUrl( client.encoding );
         index=  client.encoding.indexOf("descriptor:");
         // The descriptor value ends at the first space, '=', '&', CR, LF or tab after it; 11 is
         // the length of "descriptor:".
         if ( (index1= AddressUtils.indexOfAnyCharFrom( client.encoding, " =&\r\n\t", index ))!=-1)
           {
           String[] intf1= AddressUtils.splitFields(':', client.encoding.substring(index+11, index1), 5);
           // Matching ignores case and compares only when the stored setting has at least four
           // fields; with no setting, any descriptor is opened.
           if ( !((intf!=null) && (intf.length>=4) && intf1[0].equalsIgnoreCase(intf[0]) && intf1[1].equalsIgnoreCase(intf[1]) && intf1[2].equalsIgnoreCase(intf[2]) && intf1[3].equalsIgnoreCase(intf[3])) )
             { foi=true;
                 // This writer is handed to remoteOpen, so closing is set to make dispose post its
                 // removal.
                 closing= true;
                 ControlCommands.remoteOpen(intf1[0], intf1[1], intf1[2], intf1[3], client,this);
              }
           }
         return foi;
    }
/**
 * Posts an XMLSNMP action carrying the client and this writer, then blocks on this object for up
 * to 100 seconds, until notify is called, for instance by dispose.
 */
public final void showXmlSnmpDialog() {
        ActionContext req;
       closing= true;
       req= new ActionContext( ActionType.XMLSNMP );
       req.panel= client;
       req.window= this;
       // Any thread already waiting on this writer is released first.
       if (waiting!=0) {
           synchronized(this) {
               notify();
               waiting=0;
           }
       }
       ControlCommands.postAction( req );
       // waiting is raised before the wait so dispose knows to notify. It is cleared afterwards,
       // whether the wait ended by notify or by timeout.
       waiting=1;
       synchronized (this){
           try{wait(100000);} catch (InterruptedException ie){}
           }
       if (waiting!=0)
           waiting=0;
    }


/**
 * Finds param in a ':'-separated request and stores its value, up to the next ':' or the end, in
 * mem[0]. Example: "COM=CLICK:PRT=3:" with "PRT=" gives "3". It returns false and leaves mem
 * unchanged when param is absent.
 */
public static boolean extractParam(String request, String[] mem, String param)
   {
   int i1, i2;
   if ((i1=request.indexOf(param))==-1)
      return false;
   i1+=param.length();
   if ((i2=request.indexOf(':',i1))!=-1)
     mem[0]= request.substring(i1, i2);
   else
     mem[0]= request.substring(i1);
   return true;
   }

// opens a dialog for the device named in the request, or for the selected icon
private static int openDeviceDialog(AlarmRow selected, WebClient client, String request, String dialogPath, String dialogName)
   {
   // Always returns 1; nothing is opened unless the client is logged in with a user.
   if ((client.state!=0) && (client.user!=null))
     {
     // An escaped colon is decoded first, so "DESCRIBE_DEVICE%3Ar1" names device r1 with type "-".
     // Without a colon, the selected icon's name and type are used, and nothing happens if it
     // lacks either.
     String decoded= AddressUtils.replaceAll(request, "%3A", ":");
     String type= "-";
     int index;
     String device;
     if ((index=decoded.indexOf(':'))!=-1)
       {
       index++;
       device= decoded.substring(index);
       }
     else
       {
       if ((selected==null) || (selected.name==null) || (selected.type==null))
          return 1;
       device= selected.name;
       type= selected.type;
       }
     ControlCommands.remoteOpen(device, type, dialogPath, dialogName, client, null);
     return 1;
     }
   return 1;
   }

/** handles a link clicked on a page: 0 = not handled, 1 = handled, 2 = handled and the page changed */
public static int handleLink(String request, String[] target, String[] action, WebClient client)
   {
   AlarmRow selected= null;
   AlarmRow row;
   MapPage map;
   String page, decoded, type, device;
   int index;
   // selected stays null when the client has no map.
   if ((map=client.map)!=null)
      selected= map.selected;
   // Nothing is handled until the device context exists.
   if ((MainMvConf.context==null) || (MainMvConf.context.devices==null))
      return 0;
   // Requests that name these file types anywhere are left unhandled by returning 0.
   if ((request.indexOf(".gif")!=-1) || (request.indexOf(".class")!=-1) || (request.indexOf(".htm")!=-1)
           || (request.indexOf(".avi")!=-1) || (request.indexOf(".wav")!=-1))
      return 0;
   // page drops the first character of request. Offsets taken from request below (10 for
   // IN-REACH=, 15 for MAPIMAGECLICK?) count that character.
   page= request.substring(1);
   if (page.equals("MYREFRESH") || page.equals("autorefresh"))
     {
     // Returning mode to 0 clears the flag that write raises on overflow.
     client.mode= 0;
     return 2;
     }
   // Page switches clear the custom-page setting when leaving type 5, set client.type for
   // writePage, and return 2 so the page is rebuilt.
   if (page.equals("DEVLIST_PAGE"))
     {
     if ((client.type==5) && (client.user!=null))
        client.user.clearSetting("SYSCUSTOMWEB", true, false);
     client.type= 1;
     client.mode= 0;
     return 2;
     }
   if (page.equals("MAPLIST_PAGE"))
     {
     if ((client.type==5) && (client.user!=null))
        client.user.clearSetting("SYSCUSTOMWEB", true, false);
     client.type= 3;
     client.mode= 0;
     return 2;
     }
   // The exact FILES_PAGE is matched here, before the FILES_PAGE: form below that carries a
   // folder.
   if (page.equals("FILES_PAGE"))
     {
     if ((client.type==5) && (client.user!=null))
        client.user.clearSetting("SYSCUSTOMWEB", true, false);
     client.type= 6;
     client.mode= 0;
     return 2;
     }
   if (page.equals("MAPVIEW_PAGE"))
     {
     if ((client.type==5) && (client.user!=null))
        client.user.clearSetting("SYSCUSTOMWEB", true, false);
     client.type= 2;
     client.mode= 0;
     return 2;
     }
   if (page.equals("HELP_PAGE"))
     {
     if ((client.type==5) && (client.user!=null))
        client.user.clearSetting("SYSCUSTOMWEB", true, false);
     client.type= 4;
     client.mode= 0;
     return 2;
     }
   if (page.startsWith("ALARM_PAGE"))
     {
     if ((client.type==5) && (client.user!=null))
        client.user.clearSetting("SYSCUSTOMWEB", true, false);
     client.type= 0;
     client.mode= 0;
     // ALARM_PAGE alone clears the device filter; ALARM_PAGE:name filters the alarm log to that
     // device.
     if (client.agent!=null)
        client.agent= null;
     decoded= AddressUtils.replaceAll(page, "%3A", ":");
     if ((index=decoded.indexOf(':'))!=-1)
        client.agent= decoded.substring(index+1);
     return 2;
     }
   if (page.startsWith("FILES_PAGE"))
     {
     if ((client.type==5) && (client.user!=null))
        client.user.clearSetting("SYSCUSTOMWEB", true, false);
     client.type= 6;
     client.mode= 0;
     if (client.message!=null)
        client.message= null;
     // Both escaped '@' and escaped ':' are decoded, and the '@' separators from writeFileList's
     // links are turned back into file separators. writeFileList later checks that the folder lies
     // under the data root.
     decoded= AddressUtils.replaceAll(AddressUtils.replaceAll(page, "%40", "@"), "%3A", ":");
     if ((index=decoded.indexOf(':'))!=-1)
       {
       client.message= decoded.substring(index+1);
       client.message= client.message.replace('@', File.separatorChar);
       }
     return 2;
     }
   if (page.equals("CLEAR_LOG"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       // Level 1 is required for this and for the other destructive operations; other users get a
       // message instead.
       if (client.user.level!=1)
          client.showMessage("Regular \"USER\" is not allowed to delete alarms\n Login as \"SUPERVISOR\".");
       else
         {
         ControlCommands.remoteOpen("-", "-", "@local\\alrclrlg", "-", client, null);
         action[0]= "CLEAR_LOG";
         }
       }
     return 1;
     }
   if (page.equals("ACK_LOG"))
     {
     if (client.state!=0)
       {
       ControlCommands.remoteOpen("-", "-", "@local\\alrackal", "-", client, null);
       action[0]= "ACK_LOG";
       }
     return 1;
     }
   if (page.equals("HISTORY_ALARMS"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@extdir\\alarmhis", "DLG_ALARMHIS", client, null);
     return 1;
     }
   if (page.equals("CHANGE_PASSWORD"))
     {
     if ((client.state!=0) && (client.user!=null))
        ControlCommands.remoteOpen("-", "-", "@extdir\\chpass", "DLG_PASSWORD", client, null);
     return 1;
     }
   if (page.startsWith("CLEAR_DEVLOG"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       if (client.user.level!=1)
         {
         client.showMessage("Regular \"USER\" is not allowed to delete devices.\n Login as \"SUPERVISOR\".");
         return 1;
         }
       decoded= AddressUtils.replaceAll(page, "%3A", ":");
       type= "-";
       device= null;
       // Without a device in the link, the filtered device client.agent must match an icon name on
       // the current map; otherwise nothing happens.
       if ((index=decoded.indexOf(':'))==-1)
         {
         if ((client.agent==null) || (map==null))
            return 1;
         for (int i=0;i<map.shapes.size();i++)
           {
           if ((row=(AlarmRow)map.shapes.elementAt(i)).name.equals(client.agent))
             {
             device= row.name;
             type= row.type;
             break;
             }
           }
         if (device==null)
            return 1;
         }
       else
         {
         index++;
         device= decoded.substring(index);
         }
       // Only a confirmed clear opens the dialog and reports the action and the device to the
       // caller.
       if (client.confirm("This will clear 'Current Alarms Log' for device '"+device+"'. Please confirm."))
         {
         ControlCommands.remoteOpen(device, type, "@local\\alarmclr", "-", client, null);
         action[0]= "CLEAR_DEVLOG";
         target[0]= device;
         return 2;
         }
       return 1;
       }
     return 1;
     }
   if (page.startsWith("ACK_DEVLOG"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       if (client.user.level!=1)
         {
         client.showMessage("Regular \"USER\" is not allowed akcmowledge all the alsrms for device.\n Login as \"SUPERVISOR\".");
         return 1;
         }
       decoded= AddressUtils.replaceAll(page, "%3A", ":");
       type= "-";
       index= decoded.indexOf(':');
       device= null;
       if (index==-1)
         {
         if ((client.agent==null) || (map==null))
            return 1;
         for (int i=0;i<map.shapes.size();i++)
           {
           if ((row=(AlarmRow)map.shapes.elementAt(i)).name.equals(client.agent))
             {
             device= row.name;
             type= row.type;
             break;
             }
           }
         if (device==null)
            return 1;
         }
       else
         {
         index++;
         device= decoded.substring(index);
         }
       // Acknowledging needs no confirmation, unlike clearing.
       ControlCommands.remoteOpen(device, type, "@local\\alrackdv", "-", client, null);
       action[0]= "ACK_DEVLOG";
       target[0]= device;
       return 2;
       }
     return 1;
     }
   if (page.startsWith("HISTORY_DEVALARMS"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       decoded= AddressUtils.replaceAll(page, "%3A", ":");
       type= "-";
       index= decoded.indexOf(':');
       device= null;
       if (index==-1)
         {
         if ((client.agent==null) || (map==null))
            return 1;
         for (int i=0;i<map.shapes.size();i++)
           {
           if ((row=(AlarmRow)map.shapes.elementAt(i)).name.equals(client.agent))
             {
             device= row.name;
             type= row.type;
             break;
             }
           }
         if (device==null)
            return 1;
         }
       else
         {
         index++;
         device= decoded.substring(index);
         }
       ControlCommands.remoteOpen(device, type, "@local\\alarmhdv", "-", client, null);
       return 1;
       }
     return 1;
     }
   if (page.equals("ADD_MES"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@local\\addmes", "DLG_ADDMES", client, null);
     return 1;
     }
   // LOG_OUT sends the command with the current window count and marks the client as logged out.
   if (page.startsWith("LOG_OUT"))
     {
     if (client.state!=0)
       {
       ControlCommands.sendCommand("-", "-", "-", "-", client, "LOG_OUT", 0, client.count);
       client.state= 0;
       action[0]= "LOG_OUT";
       }
     return 1;
     }
   if (page.equals("ADD_DEVICE"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@local\\addevice", "DLG_ADD_DEVICE", client, null);
     return 1;
     }
   if (page.startsWith("SELECT_DEVICE") || page.startsWith("MOVE_DEVICE"))
     {
     int moving= 0;
     // MOVE_DEVICE additionally needs level 1 and unfrozen maps, and it sets map.visible so
     // writeMapView switches to the clickable image. The device is then selected as for
     // SELECT_DEVICE, but the action is not reported.
     if (page.startsWith("MOVE_DEVICE"))
       {
       if ((client.state==0) || (client.user==null))
          return 1;
       if (client.user.level!=1)
         {
         client.showMessage("Regular \"USER\" is not allowed to do this operation.\n Login as \"SUPERVISOR\".");
         return 1;
         }
       if (MainMvConf.mapFrozen!=0)
         {
         client.showMessage("The maps are frozen, unfreeze first");
         return 1;
         }
       moving= 1;
       map.visible= true;
       }
     decoded= AddressUtils.replaceAll(page, "%3A", ":");
     if ((index=decoded.indexOf(':'))!=-1)
       {
       device= decoded.substring(index+1);
       ControlCommands.sendCommand(device, "-", "-", "-", client, "SELECT_DEVICE", 0, client.count);
       if (moving==0)
         {
         action[0]= "SELECT_DEVICE";
         target[0]= device;
         }
       }
     return 1;
     }
   if (page.startsWith("ARRANGE_"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       if (client.user.level!=1)
         {
         client.showMessage("Regular \"USER\" is not allowed to do this operation.\n Login as \"SUPERVISOR\".");
         return 1;
         }
       if (MainMvConf.mapFrozen!=0)
         {
         client.showMessage("The maps are frozen, unfreeze first.");
         return 1;
         }
       // spareS is set in MainMvConf before the localset dialog opens: 9999 for an ARRANGE_ link
       // containing EQUAL, 10000 otherwise; SAVE_MAP uses 9993.
       if (page.indexOf("EQUAL")!=-1)
          MainMvConf.spareS= 9999;
       else
          MainMvConf.spareS= 10000;
       ControlCommands.remoteOpen("-", "-", "@extdir\\localset", "-", client, null);
       action[0]= "ARRANGE_";
       return 2;
       }
     return 1;
     }
   if (page.startsWith("SAVE_MAP"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       if (client.user.level!=1)
         {
         client.showMessage("Regular \"USER\" is not allowed to do this operation.\n Login as \"SUPERVISOR\".");
         return 1;
         }
       MainMvConf.spareS= 9993;
       ControlCommands.remoteOpen("-", "-", "@extdir\\localset", "-", client, null);
       action[0]= "SAVE_MAPS";
       return 2;
       }
     return 1;
     }
   if (page.startsWith("DELETE_DEVICE"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       if (client.user.level!=1)
         {
         client.showMessage("Regular \"USER\" is not allowed to delete devices.\n Login as \"SUPERVISOR\".");
         return 1;
         }
       decoded= AddressUtils.replaceAll(page, "%3A", ":");
       type= "-";
       if ((index=decoded.indexOf(':'))!=-1)
         {
         index++;
         device= decoded.substring(index);
         }
       else
         {
         // Without a device name in the link, the selected icon is deleted after confirmation; the
         // reported target is prefixed with "device ".
         if ((selected==null) || (selected.name==null) || (selected.type==null))
            return 1;
         device= selected.name;
         type= selected.type;
         }
       if (client.confirm("This will delete '"+device+"' from the map. Please confirm."))
         {
         ControlCommands.sendCommand(device, type, "-", "-", client, "DELETE_DEVICE", 0, client.count);
         action[0]= "DELETE_DEVICE";
         target[0]= "device "+device;
         return 2;
         }
       return 1;
       }
     return 1;
     }
   if (page.startsWith("DESCRIBE_DEVICE"))
      return openDeviceDialog(selected, client, page, "@local\\describe", "DLG_DESCRIBE");
   if (page.equals("AUTODISCOVERY"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       if (client.user.level!=1)
          client.showMessage("Regular \"USER\" is not allowed to perform this opeartion\nLogin as \"SUPERVISOR\".");
       else
          ControlCommands.remoteOpen("-", "-", "@extdir\\discnew", "DLG_DISCNEW", client, null);
       }
     return 1;
     }
   if (page.equals("SUB_POL"))
     {
     if ((client.state!=0) && (client.user!=null))
       {
       if (client.user.level!=1)
          client.showMessage("Regular \"USER\" is not allowed to perform this opeartion\nLogin as \"SUPERVISOR\".");
       else
          ControlCommands.remoteOpen("-", "-", "@extdir\\subpol", "DLG_SUBPOL", client, null);
       }
     return 1;
     }
   if (page.equals("OPEN_PREV"))
     {
     if (client.state!=0)
       {
       action[0]= "SUBMAP";
       target[0]= "Upper";
       String parent;
       // Going up uses MapHierarchy's parent of the current map. When there is no parent, or
       // entering it fails, a CLICK is sent with both coordinates set to 32767 and count 0.
       if ((map!=null) && ((parent=MapHierarchy.parentOf(map.name))!=null))
         {
         target[0]= parent;
         if (client.enterMap(parent))
            return 1;
         }
       client.x1= 32767;
       client.x2= 32767;
       client.count= 0;
       ControlCommands.sendCommand("-", "-", "-", "-", client, "CLICK", 0, 0);
       }
     return 1;
     }
   if (page.startsWith("SERVICES_MONITOR"))
      return openDeviceDialog(selected, client, page, "@local\\services", "DLG_SERVICES");
   if (page.startsWith("DEVICE_IDENTIFY"))
      return openDeviceDialog(selected, client, page, "@local\\identify", "DLG_IDENTIFY");
   if (page.startsWith("TRACEROUTE_DEVICE"))
      return openDeviceDialog(selected, client, page, "@extdir\\traceroute", "DLG_TRACEROUTE");
   if (page.startsWith("PING_DEVICE"))
      return openDeviceDialog(selected, client, page, "@local\\mping", "-");
   if (page.equals("FIND_HOST"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@local\\reshost", "DLG_RESHOST", client, null);
     return 1;
     }
   if (page.equals("ALIAS_MANAGER"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@local\\alman", "DLG_ALMAN", client, null);
     return 1;
     }
   if (page.startsWith("DEVICE_MIBVIEW"))
      return openDeviceDialog(selected, client, page, "@local\\mibview", "MibView");
   if (page.startsWith("DEVICE_MIBAPP"))
      return openDeviceDialog(selected, client, page, "@extdir\\mibapp", "DLG_MIBAPP");
   if (page.equals("MULTIFGR"))
     {
     // MULTIFGR opens for the selected icon and does nothing when no icon with a name and type is
     // selected.
     if ((client.state!=0) && (selected!=null) && (selected.name!=null) && (selected.type!=null))
        ControlCommands.remoteOpen(selected.name, selected.type, "@local\\multifgr", "DLG_MULTIFGR", client, null);
     return 1;
     }
   if (page.startsWith("ALARMS_CONFIG"))
      return openDeviceDialog(selected, client, page, "@local\\alarms", "Alarms");
   if (page.startsWith("ACTIONS_CONFIG"))
      return openDeviceDialog(selected, client, page, "@extdir\\alract", "DLG_ALRACT");
   if (page.equals("WEBMNU_CONFIG"))
     {
     if (client.state!=0)
       {
       // With no selected icon, the menu opens with "-" for name and type.
       if (selected==null)
          ControlCommands.remoteOpen("-", "-", "@extdir\\webmnu", "DLG_WEBMNU", client, null);
       else
          ControlCommands.remoteOpen(selected.name, selected.type, "@extdir\\webmnu", "DLG_WEBMNU", client, null);
       }
     return 1;
     }
   if (page.equals("OSNETMNU_CONFIG"))
     {
     if ((client.state!=0) && (selected!=null) && (selected.name!=null) && (selected.type!=null))
        ControlCommands.remoteOpen("-", "-", "@iswitch\\osnetmnu", "DLG_OSNETMNU", client, null);
     return 1;
     }
   if (page.equals("OS900NET_CONFIG"))
     {
     if ((client.state!=0) && (selected!=null) && (selected.name!=null) && (selected.type!=null))
        ControlCommands.remoteOpen("-", "-", "@os900\\web900mnu", "DLG_WEB900MNU", client, null);
     return 1;
     }
   if (page.equals("LDNETMNU_CONFIG"))
     {
     if ((client.state!=0) && (selected!=null) && (selected.name!=null) && (selected.type!=null))
        ControlCommands.remoteOpen("-", "-", "@ld\\ldnetmnu", "DLG_LDNETMNU", client, null);
     return 1;
     }
   if (page.equals("MRNETMNU_CONFIG"))
     {
     if ((client.state!=0) && (selected!=null) && (selected.name!=null) && (selected.type!=null))
        ControlCommands.remoteOpen("-", "-", "@davinci\\mrwebnetwide", "DLG_MRWEBNETWIDE", client, null);
     return 1;
     }
   if (page.equals("IRWEB_CONFIG"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@ir\\irweb", "DLG_IRWEB", client, null);
     return 1;
     }
   if (page.equals("FDWEB_CONFIG"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@cmmc\\webmenu", "DLG_WEBMENU", client, null);
     return 1;
     }
   if (page.equals("MCC_CONFIG"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@mcc\\mcccall", "-", client, null);
     return 1;
     }
   if (page.equals("EMAIL_CONFIG"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@extdir\\smtp", "DLG_SMTP", client, null);
     return 1;
     }
   if (page.equals("ABOUT"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@local\\about", "DLG_ABOUT", client, null);
     return 1;
     }
   if (page.equals("DEBUG"))
     {
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@local\\debug", "DEBUG", client, null);
     return 1;
     }
   // The coordinates follow "MAPIMAGECLICK?" in request. Example: "/MAPIMAGECLICK?120,45" sets x1
   // to 120 and x2 to 45.
   if (page.startsWith("MAPIMAGECLICK?"))
     {
     if (client.state!=0)
       {
       Vector coords= new Vector();
       try { Formatter.scan(request.substring(15), "%d,%d", coords); } catch (IOException e) {}
       client.x1= (Integer)coords.elementAt(0);
       client.x2= (Integer)coords.elementAt(1);
       Point point= new Point(client.x1, client.x2);
       // A click inside a SUBMAP icon's bounds enters that map. Otherwise, or if entering fails, a
       // CLICK is sent with the stored coordinates.
       for (int i=0;i<map.shapes.size();i++)
         {
         if (!(row=(AlarmRow)map.shapes.elementAt(i)).type.equals("SUBMAP") || !row.bounds.contains(point))
            continue;
         action[0]= "SUBMAP";
         target[0]= row.name;
         if (client.enterMap(target[0]))
            return 1;
         break;
         }
       client.count= 0;
       ControlCommands.sendCommand("-", "-", "-", "-", client, "CLICK", 0, 0);
       return 1;
       }
     return 1;
     }
   if (page.startsWith("IN-REACH="))
     {
     // The log index after "IN-REACH=" is stored in statusV for the irtemp dialog; it is stored
     // even for logged-out clients.
     MainMvConf.statusV= (int)AddressUtils.parseLong(request, null, 10);
     if (client.state!=0)
        ControlCommands.remoteOpen("-", "-", "@local\\irtemp", "-", client, null);
     return 1;
     }
   if (page.startsWith("identity=") || page.startsWith("ALRIDENT="))
     {
     // Both prefixes are 9 characters long, so wanted is "identity=" plus the id in either case.
     String wanted= "identity="+page.substring(9);
     String content= null;
     index= -1;
     // statusV gets the log position of the first alarm that contains that identity.
     for (int i=0;i<MainMvConf.spareVector.size();i++)
       {
       AlarmInstance alarm= (AlarmInstance)MainMvConf.spareVector.elementAt(i);
       if ((index=(content=alarm.content).indexOf(wanted))!=-1)
         {
         MainMvConf.statusV= i;
         break;
         }
       }
     // An identity= link with no matching alarm still opens the acknowledge dialog, with statusV
     // set to AlarmStore.defaultCapacity plus the parsed id.
     if ((index==-1) && page.startsWith("identity="))
       {
       long number= AddressUtils.parseLong(wanted, null, 9);
       MainMvConf.statusV= (int)(AlarmStore.defaultCapacity+number);
       ControlCommands.remoteOpen("-", "-", "@local\\alrack", "-", client, null);
       target[0]= String.valueOf(number);
       action[0]= "ALR_ACK";
       return 2;
       }
     // For a found alarm, identity= opens acknowledgement and reports the id, while ALRIDENT=
     // opens the alarm line dialog without changing the page.
     if ((index!=-1) && (client.state!=0))
       {
       if (!page.startsWith("ALRIDENT="))
         {
         ControlCommands.remoteOpen("-", "-", "@local\\alrack", "-", client, null);
         target[0]= content.substring(index+9);
         action[0]= "ALR_ACK";
         return 2;
         }
       ControlCommands.remoteOpen("-", "-", "@local\\alarmlin", "ALARM_LINE", client, null);
       }
     return 1;
     }
   if (page.startsWith("DEVICE_STAT"))
     {
     decoded= AddressUtils.replaceAll(page, "%3A", ":");
     if ((index=decoded.indexOf(':'))!=-1)
        ControlCommands.remoteOpen(decoded.substring(index+1), "-", "@local\\devstat", "DLG_DEVSTAT", client, null);
     return 1;
     }
   if (page.startsWith("IF_DETAILS"))
     {
     // IF_DETAILS carries four ','-separated fields, possibly escaped as %2C. The second and
     // fourth become the dialog parameters, and the third names the device.
     String[] fields= AddressUtils.splitFields(',', decodeUrl(AddressUtils.replaceAll(page, "%2C", ",")), 4);
     client.encoding= "currentif="+fields[1]+",current="+fields[3];
     ControlCommands.remoteOpen(fields[2], "-", "@local\\iftabed", "DLG_IFTABED", client, null);
     return 1;
     }
   // A descriptor link stores the text after the '!' (searched from position 11) as the user's
   // SYSCUSTOMWEB setting, keeps the text before it as client.encoding, and switches to page type
   // 5. Without a '!', processing falls through to the checks below.
   if (page.startsWith("descriptor") && (client.user!=null))
     {
     decoded= decodeUrl(page);
     if ((index=decoded.indexOf('!', 11))!=-1)
       {
       client.encoding= decoded.substring(11, index);
       client.user.putSetting("SYSCUSTOMWEB", decoded.substring(index+1), false, false);
       client.type= 5;
       client.mode= 0;
       return 2;
       }
     }
   else
     if (page.startsWith("calldescriptor") && (client.user!=null))
       {
       String[] fields;
       // calldescriptor needs five '!'-separated fields after its prefix: the parameters, then the
       // four remoteOpen arguments. Fewer fields return 0.
       if (((fields=AddressUtils.splitFields('!', decodeUrl(AddressUtils.replaceAll(page, "%2C", ",")).substring(15), 5))!=null)
               && (fields.length>=5))
         {
         client.encoding= fields[0];
         ControlCommands.remoteOpen(fields[1], fields[2], fields[3], fields[4], client, null);
         return 1;
         }
       return 0;
       }
   if (page.startsWith("OPEN_DEVICE"))
     {
     decoded= AddressUtils.replaceAll(page, "%3A", ":");
     if ((index=decoded.indexOf(':'))!=-1)
       {
       String name= decoded.substring(index).substring(1);
       // Names longer than 17 characters are rejected with 0 when parseAddress returns 0 for them.
       if ((name.length()>17) && (AddressUtils.parseAddress(new StringBuffer(""), name)==0))
          return 0;
       Device2 entry;
       // The device is looked up on the current map, or on the default map when there is none, and
       // then by name alone. A result lacking a session, session name or model falls back to a
       // search by map name.
       if (map!=null)
          entry= MainMvConf.context.devices.findDevice(-1, name, map.name);
       else
          entry= MainMvConf.context.devices.findDevice(-1, name, MainMvConf.getDefaultMap());
       if ((entry==null) && (((entry=MainMvConf.context.devices.lookupDevice(-1, name))==null) || (entry.session==null)
               || (entry.session.sessionName==null) || (entry.model==null)))
         {
         // not a device: maybe a map name
         for (int i=0;i<MainMvConf.mapList.size();i++)
           {
           MapPage other= (MapPage)MainMvConf.mapList.elementAt(i);
           if (name.equalsIgnoreCase(other.name))
             {
             if (client.user==null)
                return 0;
             if ((client.user.components!=null) && (client.user.components.size()!=0) && (client.user.findComponent(other.name)==null))
                return 0;
             // Opening from the map list switches the page to the map view; both outcomes of
             // entering the map return 2.
             if (client.type==3)
                client.type= 2;
             action[0]= "SUBMAP";
             target[0]= other.name;
             if (client.enterMap(target[0]))
                return 2;
             return 2;
             }
           }
         return 0;
         }
       if ((entry.session!=null) && (entry.session.sessionName!=null) && (entry.model!=null))
         {
         if (client.type==3)
            client.type= 2;
         target[0]= entry.session.sessionName;
         action[0]= entry.model.name;
         // A SUBMAP device enters its map, returning 1 when entering succeeds and 2 otherwise.
         // Other devices open their dialog if the user's components allow it.
         if (entry.model.name.equalsIgnoreCase("SUBMAP"))
           {
           if (client.enterMap(target[0]))
              return 1;
           return 2;
           }
         if ((client.state!=0) && (client.user!=null))
           {
           if ((client.user.components!=null) && (client.user.components.size()!=0) && (client.user.findComponent(entry.name)==null))
              client.showMessage("You are not allowed to open this device");
           else
              ControlCommands.remoteOpen(entry.session.sessionName, entry.model.name, " ", " ", client, null);
           }
         return 1;
         }
       return 0;
       }
     return 1;
     }
   // Anything not matched so far that is not a link command returns 0.
   if (!page.startsWith("OPEN_LINK") && !page.startsWith("DELETE_LINK") && !page.startsWith("HISTORY_LINKALARMS")
           && !page.startsWith("CURRENT_LINKALARMS") && !page.startsWith("MOVE_LINK"))
      return 0;
   decoded= AddressUtils.replaceAll(page, "%3A", ":");
   if ((index=decoded.indexOf(':'))==-1)
      return 1;
   if ((map!=null) && (client.state!=0) && (client.user!=null))
     {
     // The link index follows the colon and must be below the number of links. The link is stored
     // as map.selectedLink before any dialog opens.
     int linkIndex= (int)AddressUtils.parseLong(decoded, null, index+1);
     if ((map.links!=null) && (linkIndex<map.links.size()))
       {
       Link link= (Link)map.links.elementAt(linkIndex);
       map.selectedLink= link;
       if (decoded.startsWith("OPEN_LINK"))
          ControlCommands.remoteOpen("-", "-", "@extdir\\desclink", "DLG_DESCLINK", client, null);
       else
         if (decoded.startsWith("DELETE_LINK"))
           {
           if (client.confirm("This will delete link '"+link.label+"' from the map. Please confirm."))
             {
             ControlCommands.remoteOpen("-", "-", "@extdir\\dellink", "-", client, null);
             action[0]= "DELETE_DEVICE";
             target[0]= "link "+link.label;
             return 2;
             }
           }
         else
           if (decoded.startsWith("HISTORY_LINKALARMS"))
              ControlCommands.remoteOpen("-", "-", "@extdir\\alhislnk", "-", client, null);
           else
             if (decoded.startsWith("CURRENT_LINKALARMS"))
                ControlCommands.remoteOpen("-", "-", "@extdir\\alcurlnk", "-", client, null);
             else
               if (decoded.startsWith("MOVE_LINK"))
                 {
                 if ((client.state==0) || (client.user==null))
                    return 1;
                 if (client.user.level!=1)
                   {
                   client.showMessage("Regular \"USER\" is not allowed to do this operation.\n Login as \"SUPERVISOR\".");
                   return 1;
                   }
                 if (MainMvConf.mapFrozen!=0)
                   {
                   client.showMessage("The maps are frozen, unfreeze first");
                   return 1;
                   }
                 // MOVE_LINK switches the map to the clickable image and locks it.
                 map.visible= true;
                 map.locked= true;
                 }
       return 1;
       }
     return 1;
     }
   return 1;
   }

/**
 * Searches the window manager, skipping the auxiliary window, for a window linked to this client
 * whose dialog model, or failing that dialog view, has id desiredSheet. It returns the first
 * match, or null.
 */
public static SheetFrame findControlWindow(int desiredSheet, WebClient client) {
    CtrlWindow buffer;
    // lastIndex() is used as an inclusive bound, hence <=.
    for (int i=0;i<=MainMvConf.manager.lastIndex();i++) {
        buffer= (CtrlWindow)MainMvConf.manager.elementAt(i);
        if (buffer==MainMvConf.auxWindow) continue;
        SheetFrame modl, vw;
        if ((buffer.dialogModel!=null) && (buffer.linked!=null) && (buffer.linked==client))
            if ((modl=buffer.dialogModel).id==desiredSheet)
                return modl;
        if ((buffer.dialogView!=null) && (buffer.linked!=null) && (buffer.linked==client))
             if ((vw=buffer.dialogView).id==desiredSheet)
                 return vw;
    }
    return null;
}

/**
 * Returns the first managed window, other than the auxiliary one, that is linked to this client
 * with linkedId equal to index, or null.
 */
public static CtrlWindow findWindowByIndex(int index, WebClient client) {
   CtrlWindow obt;
   for (int i=0;i<=MainMvConf.manager.lastIndex();i++)
        {
        obt=(CtrlWindow)MainMvConf.manager.elementAt(i);
        if (obt==MainMvConf.auxWindow) continue;
        if ((obt.linkedId==index) && (obt.linked!=null) && (obt.linked==client))
             return obt;
        }
   return null;
}
// interprets a window command received from a web client and writes the response
public static boolean handleCommand(String request, WebClient client, HtmlPageWriter[] bWriter1) {
    String command, dsc, ipAddr, ifName, window, printVal, id, xco, yco, lnd, wid, hig, scr, sjv, sheet;
    String[] drum;
    CtrlWindow ctrlWin;
    int index, index1, x, y, width, height, xs, ys, diw, dih;
    // Every command, even a rejected one, refreshes the client's last activity time in seconds.
    client.lastActive = System.currentTimeMillis() / 1000L;
    drum = new String[ 1 ];
    // Requests without COM= are rejected with false. Missing text fields default to " " and
    // missing numeric fields to "-1".
    if ( !extractParam( request, drum, "COM=" ) )
        return false;  //rejected
    command = drum[ 0 ];
    if ( !extractParam( request, drum, "DSC=" ) )
        dsc = " ";
    else
        dsc = drum[ 0 ];
    if ( !extractParam( request, drum, "DEV=" ) )
        ipAddr = " ";
    else
        ipAddr = drum[ 0 ];
    if ( !extractParam( request, drum, "TYP=" ) )
        ifName = " ";
    else
        ifName = drum[ 0 ];
    if ( !extractParam( request, drum, "DLG=" ) )
        window = " ";
    else
        window = drum[ 0 ];
    if ( !extractParam( request, drum, "PRT=" ) )
        printVal = " ";
    else
        printVal = drum[ 0 ];
    extractParam( request, drum, "MPR=" );
    if ( !extractParam( request, drum, "IDN=" ) )
        id = " ";
    else
        id = drum[ 0 ];
    if ( !extractParam( request, drum, "XCO=" ) )
        xco = "-1";
    else
        xco = drum[ 0 ];
    if ( !extractParam( request, drum, "YCO=" ) )
        yco = "-1";
    else
        yco = drum[ 0 ];
    if ( !extractParam( request, drum, "LND=" ) )
        lnd = "-1";
    else
        lnd = drum[ 0 ];
    if ( !extractParam( request, drum, "WID=" ) )
        wid = "-1";
    else
        wid = drum[ 0 ];
    if ( !extractParam( request, drum, "HIG=" ) )
        hig = "-1";
    else
        hig = drum[ 0 ];
    if ( !extractParam( request, drum, "SCR=" ) )
        scr = "-1";
    else
        scr = drum[ 0 ];
    if ( !extractParam( request, drum, "SJV=" ) )
        sjv = "-1";
    else
        sjv = drum[ 0 ];
    if ( !extractParam( request, drum, "SHEET=" ) )
        sheet = "-1";
    else
        sheet = drum[ 0 ];
    // PRT becomes the window index and IDN the command id. XCO, YCO, LND, WID, HIG and SCR end up
    // in client.x1 to x6 for click commands, and SJV and SHEET give diw and dih.
    index = (int)AddressUtils.parseNumberDefault( printVal );
    index1 = (int)AddressUtils.parseNumberDefault( id );
    x = (int)AddressUtils.parseNumberDefault( xco );
    y = (int)AddressUtils.parseNumberDefault( yco );
    width = (int)AddressUtils.parseNumberDefault( lnd );
    height = (int)AddressUtils.parseNumberDefault( wid );
    xs = (int)AddressUtils.parseNumberDefault( hig );
    ys = (int)AddressUtils.parseNumberDefault( scr );
    diw = (int)AddressUtils.parseNumberDefault( sjv );
    dih = (int)AddressUtils.parseNumberDefault( sheet );
    // SJV 0 or 1 is stored as client.flags with mask 0; larger values clear flags and set mask 1,
    // which hides map markers. An absent or negative value leaves both unchanged.
    if (diw >= 0) {
        if ( diw <= 1 ) {
            client.flags =(byte)diw;
            client.mask= 0;
        } else {
            client.flags = 0;
            client.mask= 1;
        }
    }
    if ( command.equals( "OPENWINDOW" ) ) {
        // The caller's writer is created on first use and returned through bWriter1[0]; replies
        // are short tokens ending in a tab and CRLF.
        if (bWriter1[0]==null)
           bWriter1[0]= new HtmlPageWriter( client );
        client.count = index;
        bWriter1[0].write("OK\t\r\n", true);
        return true;
    }
    // Closing the main window logs out and returns false, so no reply is written.
    if ( command.equals( "CLOSEMAINWINDOW" ) ) {
        ControlCommands.logout( client );
        return false;
    }
    if ( command.equals( "CLOSEWINDOW" ) ) {
        if (bWriter1[0]==null)
           bWriter1[0]= new HtmlPageWriter( client );
        client.count = index;
        // Without SHEET, the window given by PRT is closed if it exists, and BAD is replied if it
        // does not. With SHEET, that sheet is closed through CLOSESHEET.
        if ( dih == -1 ) {
            if ( ( ctrlWin = findWindowByIndex( index, client ) ) == null ) {
                if ( MainMvConf.debug )
                    ServiceRouter.postMessage( "Debug: no ctrlWin " + index + " to close, webclient ip=" + client.ip, 1 );
                bWriter1[0].write("BAD\t\r\n", true);
                return true;
            }
            ControlCommands.remoteClose( ipAddr, ifName, dsc, window, client, index );
            bWriter1[0].write("OK\t\r\n", true);
        } else {
            ControlCommands.remoteClose( ipAddr, ifName, "CLOSESHEET", window, client, dih );
            bWriter1[0].write("OK\t\r\n", true);
        }
        return true;
    }
    if ( command.equals( "CLICK" ) || command.equals( "DCLICK" ) || command.equals( "MENU" ) || command.equals( "RCLICK" ) || command.equals( "TBLED" ) )
    {
        if (bWriter1[0]==null)
             bWriter1[0]= new HtmlPageWriter( client );
        client.count = index;
        client.x1 = x;
        client.x2 = y;
        client.x3 = width;
        client.x4 = height;
        client.x5 = xs;
        client.x6 = ys;
        ctrlWin = findWindowByIndex( index, client );
        if ( ctrlWin == null ) {
            if ( MainMvConf.debug )
                ServiceRouter.postMessage( "Debug: no ctrlWin " + index + ", webclient ip=" + client.ip, 1 );
            // A DCLICK with SCR 9999 for a missing window is still answered OK.
            if ( ( client.x6 == 9999 ) && command.equals( "DCLICK" ) )
                bWriter1[0].write("OK\t\r\n", true);
            else
                bWriter1[0].write("BAD\t\r\n", true);
        } else {
            ControlCommands.sendCommand( ipAddr, ifName, dsc, window, client, command, index1, index );
            bWriter1[0].write("OK\t\r\n", true);
        }
        return true;
    }
    return false;
}


/**
 * Example: "a%20b%3Ac+d" becomes "a b:c d". %25 is decoded after the other codes, so "%2540"
 * yields "%40", not "@".
 */
public static String decodeUrl(String aux)
   {
    // undo the URL escapes used by the pages; '+' stands for a space
    return AddressUtils.replaceAll( AddressUtils.replaceAll( AddressUtils.replaceAll( AddressUtils.replaceAll( AddressUtils.replaceAll( AddressUtils.replaceAll( AddressUtils.replaceAll( AddressUtils.replaceAll( AddressUtils.replaceAll( 
                   aux, "%21", "!"), "%20", " " ), "%40", "@"), "%3A", ":"), "%5C", "\\"), "%26", "&"), "%25", "%"), "%23", "#" ), "+", " ");
   }
 
 
/**
 * Returns the value after "dat=" up to the next '&' or the end, or null when it is absent.
 * Example: "a=1&b=2" with "b" gives "2".
 */
public static String getParam(String request, String dat)
   {
   int index, fi;
   String daux= null;
   dat+="=";
   if ((index=request.indexOf(dat))!=-1)
     {
     index+=dat.length();
     if ((fi=request.indexOf('&', index))!=-1)
        daux=request.substring(index, fi);
     else
        daux=request.substring(index);
     }
   return daux;
   }

// same as getParam
public static String getFormParam(String request, String dat)
   {
   return getParam(request, dat);
   }

// escapes a value for a single-quoted PHP string literal
private static String phpQuote(String value)
   {
   if (value==null)
      return null;
   // Backslashes are doubled before quotes are escaped, so O'Brien becomes O\'Brien and a\ becomes
   // a\\.
   return value.replace("\\", "\\\\").replace("'", "\\'");
   }
    
/**
 * Runs a PHP script through php-cgi and returns its output bytes. The request method and
 * parameters are turned into a prepend script that fills $_SERVER, $_POST or $_GET, and the output
 * is also written to pdfPath when one is given.
 */
public static byte[] renderPhp(String verb, String path, String xParams, String pdfPath)
   {
     String cchan, folder;
     int index;
     // '@' paths are expanded by FileUtil before the folder is cut from them.
     if (path.charAt(0)=='@')
        folder = FileUtil.expandPath( path );
     else
        folder = path;
     if ( (index = folder.lastIndexOf( File.separatorChar) )!=-1)
       folder= folder.substring(0, index); // cut off the file name
     cchan="<?php ";
    // With null xParams, the prepend script is just an empty PHP block.
    if (xParams!=null)
     {
     cchan+= "$_SERVER['REQUEST_METHOD']='"+phpQuote(verb)+"'; ";
     if (verb.equalsIgnoreCase("POST"))
       {
       cchan+= "$_SERVER['QUERY_STRING']='"+phpQuote(xParams)+"'; ";
       // POST bodies are split on '&' into at most 255 pairs, and each pair on '=' into at most
       // two parts, all quoted with phpQuote. Example: "a=1&b=x'y" adds $_POST['a']='1' and
       // $_POST['b']='x\'y'.
       String[] buff= AddressUtils.splitFields('&', xParams, 255);
       for (int i=0;i<buff.length;i++) {
           String[] sobj= AddressUtils.splitFields('=', buff[i], 2);
           cchan+= "$_POST['"+phpQuote(sobj[0])+"']='"+phpQuote(sobj[1])+"'; ";
           }
       }
     else
       if (verb.equalsIgnoreCase("GET") && (xParams.charAt(0)=='?'))
         {
         // GET parameters are taken only when they start with '?', which is removed here; pairs
         // with an empty name are skipped.
         xParams= xParams.substring(1);
         cchan+= "$_SERVER['QUERY_STRING']='"+phpQuote(xParams)+"'; ";
         String[] buff= AddressUtils.splitFields('&', xParams, 255);
         String[] sobj;
         for (int i=0;i<buff.length;i++) {
             if (!(sobj= AddressUtils.splitFields('=', buff[i], 2))[0].equals(""))
                cchan+= "$_GET['"+phpQuote(sobj[0])+"']='"+phpQuote(sobj[1])+"'; ";
              }
         }
       }

    cchan+=  " ?>";
    File zoca;
    // mkdir creates only the last folder level.
    if ( !(zoca=new File(folder)).exists() )
       zoca.mkdir();
    byte[] buff;
    buff= runPhpCgi(cchan, folder, path);
    // The copy is written as text converted from the returned bytes.
    if (pdfPath!=null)
       {  // keep a copy of the output
       Writer fout = FileUtil.openWriter( pdfPath, null, "w", true );
       try {
           Formatter.print(fout, "%s", new Object[]{new String(buff)});
       } catch (IOException ignored) {}
       FileUtil.closeWriter( fout );
       }
    return buff;
   }
private static int phpCounter=0;
    
/**
 * Writes the prepend script to a numbered file and runs php-cgi in the script's folder, with that
 * file as auto_prepend_file and the script path given with -f. It collects standard output until
 * none arrives for about 3 seconds.
 */
private static byte[] runPhpCgi( String serverprog, String folder, String path )
  {
      BufferedReader out = null;
      Process z = null;
      String totalTxt = "", text, subdir;
      int len;
      char [] charbuf;
      // The counter cycles through 1 to 39, so up to 39 prepend files are reused in turn; after 39
      // comes 1.
      if (++phpCounter>=40)
            phpCounter=1;
      // The name is the folder path followed directly by "a", the counter and ".php".
      subdir= folder+"a"+phpCounter+".php"; // prepended script holding the request variables
      Writer phpCgi=FileUtil.openWriter( subdir, null, "w", true );
    try
       {
       Formatter.print(phpCgi, "%s", new Object[]{serverprog});
       } catch ( IOException avi ) {  }
       FileUtil.closeWriter( phpCgi );
    try
          {
          if (path.charAt(0)=='@')
            path = FileUtil.expandPath( path );
          // The GD extension is loaded as a .dll on Windows and as a .so elsewhere.
          text = "php_gd2.dll";
          if (MainMvConf.platform != OsType.Windows)
            text = "php_gd2.so";
          z= Runtime.getRuntime().exec( new String[]{ "php-cgi", "-d", "extension=" + text, "-d", "auto_prepend_file="+FileUtil.expandPath(subdir), "-f", path }, null, new File(folder) );
          out= new BufferedReader( new InputStreamReader( z.getInputStream() ) );
          charbuf= new char[100000];
          // Each round waits up to 3000 ms for ready output and reads up to 100000 characters; a
          // quiet stretch longer than that ends collection.
          while ( waitForOutput(3000, out, z)!=null) //collect all
             {
             len=out.read(charbuf);
                  text = new String(charbuf, 0, len);
                  totalTxt+= text;
             }
          }
    catch ( IOException avi )
          { System.out.println( new StringBuilder().append("error running php-cgi").append(avi.toString()).toString() ); }
    try
      {
      if (out!=null) out.close();
      } catch ( IOException avi )
           {}
    // The process is destroyed after reading, whether or not it has finished.
    if (z!=null)
          z.destroy();

    // The text is converted back to bytes with the platform default charset.
    return  totalTxt.getBytes();
  }


/**
 * Polls the reader every 10 ms for up to maxWait ms and returns it as soon as it is ready. It
 * returns null on timeout, for a null process, or if the sleep is interrupted.
 */
private static BufferedReader waitForOutput(int maxWait, BufferedReader out, Process z)
  {
      BufferedReader result = null;
      int timer;
      if(z==null)
         return null;
      try{
      timer=0;
      while(timer<=maxWait)
      {
          if(out.ready())
          {
              result=out;
              break;
          }
          Thread.sleep(10);
          timer+=10;
      }
      } catch (Exception ex) {}
      return result;
  }
}
