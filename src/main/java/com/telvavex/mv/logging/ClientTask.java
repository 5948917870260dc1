package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.FileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

// a TFTP client transfer on its own thread: remoteHost starting with 'S' or 's'
// sends the file remoteUser to the server remoteFile as remotePath (WRQ); else
// the file remoteUser is fetched from the server into remotePath (RRQ).
final class ClientTask extends Thread
{
private Transfer transfer;

ClientTask(Transfer trans)
  {
  transfer = trans;
  start();
  }

@Override
public final void run()
  {
  long status = 0;
  boolean sending = transfer.remoteHost.length() > 0
      && (transfer.remoteHost.charAt(0) == 'S' || transfer.remoteHost.charAt(0) == 's');
  String local = sending ? transfer.remoteUser : transfer.remotePath;
  String remote = sending ? transfer.remotePath : transfer.remoteUser;
  if (local.length() > 0 && local.charAt(0) == '@') local = FileUtil.resolvePath(local);

  TransferSession trans = new TransferSession(transfer);
  trans.setTimeout(transfer.timeout * 1000);
  try
    {
    trans.openSocket();
    // stopTransfer closes this socket to end the transfer
    transfer.socket = trans.socket;
    InetAddress host = InetAddress.getByName(transfer.remoteFile);
    if (sending)
      {
      InputStream in = new FileInputStream(local);
      try
        {
        trans.sendFile(remote, 1, in, host, transfer.port);
        }
      finally
        {
        in.close();
        }
      }
    else
      {
      OutputStream out = new FileOutputStream(local);
      try
        {
        trans.receiveFile(remote, 1, out, host, transfer.port);
        }
      finally
        {
        out.close();
        }
      }
    status = transfer.id;
    }
  catch (IOException oops)
    {
    String msg = "TFTP Client Error: " + (sending ? "sending " : "receiving ") + remote + " " + oops.getMessage();
    ServiceRouter.postMessage(msg, 1);
    System.out.println(msg);
    }
  trans.shutdown();
  transfer.socket = null;

  transfer.finish(status);
  ServiceRouter.postCancel(transfer);
  }
}
