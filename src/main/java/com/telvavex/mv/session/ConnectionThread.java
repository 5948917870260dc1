/*
 * Opens a TCP connection for a script, reports the result, then serves queued send and receive
 * requests on it until stopped or shutdown. The constructor starts the thread itself, so run
 * begins with the ScriptState already set. run registers the connection through
 * MainMvConf.addHandle, stores the handle (0 on failure) in the script's variable and advances the
 * script one line. With a nonzero handle, processQueue serves requests added by enqueue in order:
 * it writes bytes built from a VariableTable, reads the reply and splits it back into that table's
 * variables.
 */
package com.telvavex.mv.session;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.ScriptState;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.util.AddressUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public final class ConnectionThread extends Thread
{
       private final ScriptState source;
       private Socket socket;
       private DataInputStream reader;
       private PrintStream writer;
       private boolean running;

       /**
        * Requests waiting to be served, oldest first; the head stays in place while it is handled
        * and is removed afterwards.
        */
       private Vector pending = new Vector(12,10);

       public ConnectionThread(ScriptState data){
             this.source = data;
             start();
       }

       public final void run(){
            if(MainMvConf.shuttingDown){
            	return ;
            }
             final CtrlWindow context = this.source.context;
             final Command place = this.source.command;
             // startValue is the port, and timeout is in seconds and becomes the socket read
             // timeout in milliseconds; data is the Variable that receives the handle.
             final int port = (int)this.source.startValue;
             final Variable handle = (Variable)this.source.data;
             final int timeout = (int)this.source.timeout;
             final String address = this.source.primaryText;
             int value = 0;
             Socket localSocket = null;
             try {
                    localSocket = new Socket(InetAddress.getByName(address), port);
                    localSocket.setSoTimeout(timeout * 1000);
                    this.reader = new DataInputStream(localSocket.getInputStream());
                    this.writer = new PrintStream(localSocket.getOutputStream());
             } catch(Exception exception){
                    localSocket = null;
                    this.reader = null;
                    this.writer = null;
             }
             this.socket = localSocket;
             // Results are stored and requests served only while the manager or the holder still
             // knows the script's window; otherwise the thread goes straight to closing what it
             // opened.
             if(MainMvConf.manager.hasWindow(context) || MainMvConf.holder.holdsWindow(context)){
                    if(this.socket != null){
                           value = MainMvConf.addHandle(this);
                    }

                    place.storeResult(context, handle, value);
                    context.view.gotoLine(place.lineNo + 1);

                    if(value != 0){
                           this.processQueue();
                    }
             }

             if(this.writer != null){
                    this.writer.close();
                    this.writer = null;
             }

             if(this.reader != null){
                    try {
                           this.reader.close();
                    } catch(IOException ex){ }
                    this.reader = null;
             }

             if(this.socket != null){
                    try {
                           this.socket.close();
                    } catch(IOException ex){ }
                    this.socket = null;
             }
       }

       private final void processQueue()
       {
        // While the queue is empty the thread sleeps 500 ms and checks again; the loop ends when
        // stopProcessing clears running or shutdown begins.
        this.running = true;
        while(this.running)
        {
        	if(MainMvConf.shuttingDown) break;
            if(this.pending.size() == 0)
            {
                try
                { this.sleep(500L); }
                catch(Exception error) { }
                continue;
            }

            final ScriptState mp = (ScriptState)this.pending.elementAt(0);
        if(!MainMvConf.shuttingDown)
        {
            final CtrlWindow context = mp.context;
            final Command place = mp.command;
            final long queryMode = mp.startValue;
            final VariableTable handle = (VariableTable)mp.data;
            final int numberOfBytes = (int)mp.option;
            final String startDelim = mp.secondaryText;
            final String endDelim = mp.tertiaryText;
            final boolean bParseByCRLF;
            // PARSEBYCRLF in primaryText selects splitting at CR LF; any other value, including
            // null, gives plain 512-byte pieces.
            if(mp.primaryText != null && mp.primaryText.equals("PARSEBYCRLF"))
                bParseByCRLF = true;
            else
                bParseByCRLF = false;

            Variable p;
            int totalbytes = 0;
            StringBuffer rdata = new StringBuffer("");
            int i;
            // queryMode picks the direction: 0 and 1 send then receive, 2 only sends, 3 only
            // receives, and higher values do neither and report a count of 0.
            if(queryMode <= 2L)
            {
                // The outgoing text is the variables' text joined from index 0, stopping at the
                // first missing or empty variable.
                for(i = 0; i < handle.size() && (p = handle.getVariable(i)) != null && p.data.length() > 0; ++i)
                {
                    rdata.append(p.data.getText());
                    totalbytes += p.data.length();
                }
            }

            int rdatasize = 0;
            byte rcvbytes[] = new byte[50000];
            int count = 0;

            try
            {
                int bytesRead;
                if(totalbytes != 0 && queryMode <= 2L)
                {
                    byte  buf[] = new byte[totalbytes];
                    for(i = 0; i < totalbytes; i++) buf[i] = (byte) rdata.charAt(i);
                    this.writer.write(buf);
                }

                if(queryMode > 1L && queryMode != 3L)
                {
                    // do nothing
                }
                else
                {
                    do
                    {
                        // Reads fill one 50000-byte buffer; the loop ends at end of stream, when
                        // the buffer is full and read returns 0, once numberOfBytes is reached, or
                        // when a delimiter appears in the bytes of the latest read. A read timeout
                        // throws into the empty catch, keeping what was received.
                        bytesRead = this.reader.read(rcvbytes, rdatasize,
                                50000 - rdatasize);

                        if(bytesRead > 0)
                        {
                            rdatasize += bytesRead;
                            if(numberOfBytes != 0 && rdatasize >= numberOfBytes)
                                break;
                            if(startDelim != null || endDelim != null)
                            {
                                String ldata = AddressUtils.bytesToString(rcvbytes, rdatasize -
                                        bytesRead, bytesRead);
                                if(startDelim != null && ldata.indexOf(startDelim) != -1)
                                    break;
                                if(endDelim != null && ldata.indexOf(endDelim) != -1)
                                    break;
                            }
                        }
                    } while(bytesRead > 0);
                }
            } catch(Exception io)
            {}
            if(MainMvConf.manager.hasWindow(context) || MainMvConf.holder.holdsWindow(context))
            {
                if(rdatasize == 0 ) { }
                else
                {
                	count = 0;
	                int offset = 0;
	                int rdataindex = 0;
	                // Split the received data into 512-byte chunks, or into CR/LF terminated lines
	                while (offset < rdatasize)
	                {
	                    // Pieces fill consecutive variables from index 0, creating missing ones;
	                    // variables beyond count keep their old contents.
	                    p = handle.getVariable(count);
	                    if (p == null)
	                    {
	                        p = handle.createVariableAt(count);
	                    }
	                    int rindex = -1;
	                    int skip = 0;
	                    if(bParseByCRLF == true)
	                    {
	                        // Looks at most 512 bytes ahead for CR followed by LF; a CR in the
	                        // last byte is not matched.
	                        for(rdataindex = offset; rdataindex <(offset + 512) &&
	                                rdataindex + 1 < rdatasize; ++rdataindex)
	                        {
	                            if(rcvbytes[rdataindex] == 0xd && rcvbytes[rdataindex + 1] ==
	                                    0xa)
	                            {
	                                rindex = rdataindex;
	                                break;
	                            }
	                        }
	                    }
	                    int length;
	                    // E.g. for the bytes A B CR LF C D, the first pass finds CR at 2, stores 2
	                    // bytes and skips to offset 4; the second stores the last 2, so count is
	                    // 2. Without CR LF parsing, 1300 bytes give 512, 512 and 276.
	                    if(rindex != -1 && (length = rindex - offset) <= 512)
	                    {
	                        skip = 2;
	                    }
	                    else if(offset + 512 >= rdatasize)
	                    {
	                        length = rdatasize - offset;
	                    }
	                    else
	                    {
	                        length = 512;
	                    }
	                    p.data.setBytes(rcvbytes, offset, length, (short) 5);
	                    offset += length + skip;
	                    ++count;
	                }
                }
                place.storeResult(context, null, count);
                context.view.gotoLine(place.lineNo + 1);
                }

            }

            this.pending.remove(0);
        }

       }

    /**
     * Adds a request after those already waiting; requests are served only once run has registered
     * the connection.
     */
    public final void enqueue(final ScriptState mp)
    {
        this.pending.add(mp);
    }

    public final void stopProcessing()
    {
        this.running = false;
    }
}
