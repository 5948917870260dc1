package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.FileUtil;

import java.util.Vector;

// This class is called externally (entry points), uses other classes in this
// package.
public final class TransferRegistry
{
/** Registry of all TFTP transfers (servers and clients) that were started.
  */
public static Vector transfers = null;	// just one registry

// next transfer ID number to hand out
public static int nextId = 1;


// starts a TFTP server on the specified port.  Files will be served
// to and from the specified directory on the server.
public static Transfer startServer(int port, String directory, int timeout, int retries, CtrlWindow state, Command slot, boolean beVerbose)
  {
  // resolve directory name if possible
  if (directory.charAt(0) == '@')
    {
    // A leading '@' marks a name for FileUtil to resolve, so directory must be non-null and
    // non-empty.
    directory = FileUtil.resolvePath(directory);
    }

  // make a transfer object
  Transfer trans = new Transfer(port, directory, timeout, retries, null,
   null, null, null, state, slot, beVerbose);

  // put it into the required local (static) registry, create if necessary
  if (transfers == null) transfers = new Vector(12, 10);
  // It is registered before the thread starts so stopTransfer can find it at once; its id came
  // from nextId in the Transfer constructor.
  transfers.add(trans);

  // initiate it (background execution)
  new ServerThread(trans);

  // return the transfer so the caller can track it
  return trans;
  }


// starts a TFTP client on the specified port.
public static Transfer startClient(int port, String remoteFilename, int timeout,
                                   int retries, String dest, String username,
                                   String directory, CtrlWindow state, Command slot,
                                   boolean beVerbose)
  {
  // fill in a local "transfer" for this transaction.
  Transfer trans = new Transfer(port, null, timeout, retries, remoteFilename,
     dest, username, directory, state, slot, beVerbose);

  // register it, create if needed
  if (transfers == null) transfers = new Vector(12, 10);
  // The Vector starts with room for 12 and grows by 10.
  transfers.add(trans);

  // initiate it (background execution)
  new ClientTask(trans);

  // This returns immediately; the outcome arrives later through Transfer.finish.
  return trans;
  }


/** stops a TFTP server or client.
  * return 1 = server was stopped by this call, 0 = did not exist.
  */
public static int stopTransfer(int tag)
  {
  // find a server with the specified id tag in our registry
  if (transfers == null) return 0;
  for (int i = 0; i < transfers.size(); i++)
    {
    Transfer snoid;
    snoid = (Transfer) transfers.elementAt(i);
    // The first transfer with a matching id is stopped.
    if (snoid.id == tag)
      {
      // disable the server.  Server function can see this flag change....
      snoid.running = false;

      // knock out the socket immediately rather than waiting for server thread.
      if (snoid.socket != null)
        {
        // running is cleared first, so when closing the socket makes a blocked receive throw, the
        // worker treats it as a shutdown rather than an I/O error.
        snoid.socket.close();
        snoid.socket = null;
        }
      return 1;
      }
    }
  // 0 means no registered transfer has this id. Stopped transfers stay registered, so repeating
  // the call returns 1 again.
  return 0;
  }
}
