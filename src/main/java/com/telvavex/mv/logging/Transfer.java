package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.net.DatagramSocket;

// state of one TFTP transfer (server or client)
public final class Transfer
{
int port;
boolean running;
String directory;
int retries;
int timeout;
boolean serverSide;
String remoteFile;
String remoteHost;
String remoteUser;
String remotePath;
CtrlWindow kernelState;
private Command slots;
boolean verbose;
boolean waiting;

  /** Number of bytes transferred so far.	*/
int bytesTransferred;

  /** Last block number reported by the transfer.	*/
int lastBlock;
private long lastUpdate;
DatagramSocket socket;
  /** TFTP file transfer (client or server) ID number */
int id;

// set once the socket has been released
private boolean closed = false;

// collect the destructor to run the close method.
@Override
protected final void finalize() throws Throwable
  {
  // The closed flag makes this harmless after an explicit close().
  close();
  super.finalize();
  }

// releases this object's socket (only once)
final void close()
  {
  // Only the first call releases the socket.
  if (closed) return;
  closed = true;

  if (socket != null)
    {
    socket.close();
    socket = null;
    }
  }

// constructor
Transfer(int prt, String dir, int timeout, int reties, String remoteIP, String host,
         String user, String path, CtrlWindow state, Command slot, boolean beVerbose)
  {
  port = prt;
  directory = dir;
  this.timeout = timeout;
  retries = reties;
  running = true;
  lastBlock = 0;
  lastUpdate = 0L;
  kernelState = state;
  slots = slot;
  verbose = beVerbose;
  bytesTransferred = 0;
  socket = null;
  waiting = beVerbose;
  // A non-null remote file name marks a client; servers pass null.
  if (remoteIP != null)
      {
      remoteFile = remoteIP;
      serverSide = false;
      }
  else
      {
      remoteFile = null;
      serverSide = true;
      }
  remoteHost = host;
  remoteUser = user;
  remotePath = path;
  // get an ID number
  id = TransferRegistry.nextId++;
  }

// verify that this object still refers to a valid state
final boolean validate()
  {
  if (kernelState != null && slots != null)
    {
    // The context counts as valid while the manager or the holder still knows it; otherwise the
    // references are dropped so later calls stop writing to it.
    if (MainMvConf.manager.hasContext(kernelState) || MainMvConf.holder.holdsContext(kernelState)) return true;
    }
  kernelState = null;
  slots = null;
  return false;
  }

  /** this method is called at each block of transfer data to report progress.	*/
final void updateProgress(int block)
  {
  // report status to the Command structure about every 2 seconds.
  long now = System.currentTimeMillis() / 1000;
  // now is in seconds. Only block 1 is throttled: with lastUpdate 100 and now 101 it is skipped,
  // and every other block always reports.
  if ((now - lastUpdate) < 2 && block == 1)
    {
    // if it is the first block that has not broken the 2-second mark
    return;
    }
  lastUpdate = now;

  String side, direction;
  if (serverSide)
    {
    side = "Server";
    direction = "copied";
    }
  else
    {
    side = "Client";
    // For a client, the first letter of remoteHost decides the wording: 'S' or 's' means sent, and
    // remoteHost must be non-empty.
    if (remoteHost.charAt(0) != 'S' && remoteHost.charAt(0) != 's') direction = "received";
    else direction = "sent";
    }

  if (waiting)
    {
    ServiceRouter.postSendToFrame("Wait, TFTP " + side + ": bytes " + direction + ":  " + bytesTransferred + "  ....", kernelState);
    }
  else if (validate())
    {
    // The result slot receives the id so the script can see which transfer progressed.
    kernelState.variables[slots.resultIndex] = id;
    lastBlock = block;
    ServiceRouter.postSetFrameValue(kernelState, 32763, 1);
    }
  }

// this method is called as the transfer finishes, with the transfer ID number
// (or 0 on failure) as a parameter.
final void finish(long status)
  {
  if (waiting)
    {
    ServiceRouter.postFrameRefresh(kernelState);
    }
  // waiting is cleared even when the state is no longer valid.
  waiting = false;

  // make sure this is still a valid object
  if (validate())
    {
    // status is the transfer id on success and 0 on failure; lastBlock becomes 0 or -1 to match.
    kernelState.variables[slots.resultIndex] = status;
    if (status != 0) lastBlock = 0; else lastBlock = -1;
    // resume
    kernelState.view.gotoLine(slots.lineNo + 1);
    }
  }
}
