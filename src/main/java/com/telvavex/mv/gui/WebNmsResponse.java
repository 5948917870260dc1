/*
 * Handles one incoming message whose type has already been read, reading any body from the shared
 * stream inside the constructor. Type 101 reads a host and a path and stores them as string
 * variables 0 and 1 of a new table. It then registers the table through MainMvConf.addHandle and
 * opens a new CtrlWindow for "@local\webnm" with that handle prefixed by '^'. Type 102 only logs;
 * any other type is logged as unknown without reading a body.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;

import java.io.DataInputStream;

final class WebNmsResponse
{
    private final int messageType;
    private DataInputStream input;
 
    public WebNmsResponse(int msgType, DataInputStream input) 
    {
        messageType = msgType;
        this.input = input;
        
        try 
        {
            if(messageType == 101/*MVJ_OPENWIN*/) 
            {      
                String host = input.readUTF();   
                String path = input.readUTF();
                if(WebNmsConnection.log.isTraceEnabled())
                    WebNmsConnection.log.trace("Got message: MVJ_OPENWIN " + host +"/" +path);
                VariableTable table = new VariableTable();
                Variable host_ = table.createVariableAt(0);
                host_.data.setString(host, (short) 4); 
                Variable path_ = table.createVariableAt(1);
                path_.data.setString(path, (short) 4);
                String filename = "^" + MainMvConf.addHandle(table);
                new CtrlWindow(null, "@local\\webnm", MainMvConf.context.owner, null, null, 0, filename, null, 0, null, null);
            }          
            else if(messageType == 102/*MVJ_CLOSE*/) 
            {     	
                WebNmsConnection.log.trace("Got message: MVJ_CLOSE");
            }
            else
            {
                  WebNmsConnection.log.warn("Got unknown message: " + messageType);
            }
        }   
        catch(Exception ioe)
        {
                WebNmsConnection.log.warn("exception in WebNMSResponse", ioe);
        }
    }
}
