/*
 * Runs one SNMP request on its own thread and reduces the outcome to status: 0 on success, 1 when
 * no responses came back or an I/O or null-pointer failure occurred, 2 when an error state was
 * reported or found in a value. The responses come from the a_2 session, whose field a also
 * supplies state and index. Whatever happens, the finally block releases transport and target and
 * then hands this object on, to the GUI queue or to SnmpManager.dispatch.
 */
package com.telvavex.mv.kernel.snmp;

import b.a.a.a.d.a_2;
import b.a.a.a.e.J;
import b.a.a.a.e.M;
import b.a.a.a.e.S;
import b.a.a.a.e.W;
import b.a.a.a.e.ad;
import b.a.a.a.e.n;

import com.telvavex.mv.logging.TaskEntry;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SnmpRequest extends Thread 
{
    private static Logger logger =
            Logger.getLogger(SnmpRequest.class.getName());

	final TaskEntry task;
	private final a_2 session;
	private final M transport;
	private final S target;
	int state=0;
	int index=0;
	ad[] responses=null;
	int status=1;
	
	private final int timeoutSeconds;
	private final int count;

	
	public SnmpRequest(TaskEntry task,a_2 session, M transport, S target, int timeout, int howMany)
	{
		this.task=task;
		this.session=session;
		this.transport=transport;
		this.target=target;
		timeoutSeconds= timeout;
		// A howMany of 0 becomes 1, so the timeout array below has at least one entry; start()
		// comes last so that run sees every field already assigned.
		if(howMany != 0)
			count = howMany;
		else
			count = 1;
		
		this.start();
	}

    @Override
    public void run() 
    {
        try {
			// One millisecond value per entry, all equal: a timeout of 5 with count 3 gives {5000,
			// 5000, 5000}.
			int[] to = new int[count];
			for(int i=0;i<count;i++)
				to[i] = timeoutSeconds*1000 ;
			this.session.a(to);
        	responses = session.a();
        	if(responses == null){
        		//This is a time out case
        		logger.trace("retry timeout...");
        		status = 1;
        		return;
        	}
            state = this.session.a.j();
            index = this.session.a.i(); 
            
            if((task.profile != null) && (task.profile.snmpVersion > 0))
            {
            	if(state == 0 ) // no fatal error found
            	{
                	n nv;
            		for(int i=0;i<responses.length;i++)
					{
						nv=responses[i].b();
						byte s = nv.g();
						// an error code in a returned value fails the request
						if(s == -128 || s == -127 ||
								s == -126)
						{
		            		state = s;
		            		index = i;
		            		break;
						}
					}
            	}
            }
            
            if(state == 0)
            {
            	status = 0;
            	// After the first successful request, a v3 profile without a handle gets one built
            	// from the target's values, and later requests then find it set.
            	if((task.profile != null) && (task.profile.snmpVersion >= 3) && (task.profile.handle == null))
            	{
            		task.profile.handle = W.a().a(target.c(), target.e());
            	}
            }
            else
            {
            	status = 2;
            }
        }
        catch (J pduException) {
        	String msg = pduException.getMessage();
        	state = this.session.a.j();
            index = this.session.a.i();
            // A failure before any response counts as a timeout (status 1) when no error state was
            // set or the message is exactly "Timed out"; otherwise it is an error (status 2).
            if((state == 0 || "Timed out".equals(msg)) && responses == null){
            	status =1;
            }
            else{
            	status=2;
            }
    	}
        catch (IOException ioException) {
		logger.warn("IOException",ioException);
			status=1;
    	} catch(NullPointerException nullException){
		logger.warn("null exception deep in getResponse",nullException);
    		status=1;
    	}
    	finally {
    		if (this.session != null && this.session.a != null)
    			this.session.a.a = true;
    		if(transport!=null) transport.i();
    		if(target!=null) target.i();
    		// with the main window up the result is handed to the GUI queue
    		if(MainMvConf.mainWindow != null)
    		{
    			MapFrame f = MainMvConf.mainWindow;
    			GuiTask t = new GuiTask("snmp",1234567,null,0L, this);
    			MainMvConf.ui.post(t);
    		}
    		else
    			SnmpManager.dispatch(this);
	    }
    }
}
