package com.telvavex.mv.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

// this thread repeatedly waits for incoming TFTP UDP packets and assigns a
// new transfer task (RequestHandler) to serve up each one.
final class ServerThread extends Thread
{
// the server that this thread is serving.
private Transfer transfer = null;

// constructor
ServerThread(Transfer trans)
  {
  // The field is set before start() so run() sees it.
  transfer = trans;
  start();
  }

// run method repeatedly serves incoming requests.
@Override
public final void run()
  {
  // tag holds the id on success and 0 on failure; ids start at 1, so 0 never matches a real
  // transfer.
  long tag = transfer.id;
  DatagramPacket incoming = new DatagramPacket(new byte[516], 516);

  DatagramSocket sock = null;

  // open the datagram socket on the specified port
  try
    {
    // Binding fails if the port is in use or not permitted.
    sock = new DatagramSocket(transfer.port);
    }
  catch (Exception oops)
    {
    tag = 0; // indicates couldn't do it.
    }

  if (tag == 0)
    {
    ServiceRouter.postMessage("Cannot start TFTP Server on port " + transfer.port, 1);
    }
  else
    {
    ServiceRouter.postMessage("TFTP Server started on UDP port " + transfer.port +
                              "; server directory: " + transfer.directory, 2);

    // have successfully opened socket, store it to control thread shutdown.
    tag = transfer.id;
    // It is stored so stopTransfer can close it and unblock the receive below.
    transfer.socket = sock;
    }

  // tell the caller whether we were successful or not.
  transfer.finish(tag);
  // finish runs before the loop, so the caller resumes once the server is up, not when it stops.
  if (tag == 0)
    {
    ServiceRouter.postCancel(transfer);
    return;
    }

  // handle incoming requests until the server is stopped.
  try
    {
    // running is checked only between packets; a stop during a blocked receive relies on the
    // socket being closed.
    while (transfer.running)
      {
      // wait for a request packet
      sock.receive(incoming);

      // unpack it
      Packet pack = null;
      try
        {
        pack = Packet.parse(incoming);
        }
      catch (TftpException oops)
        {
        String mess = "TFTP Server: Received wrong TFTP packet " + oops.getMessage();
        System.out.println(mess);
        ServiceRouter.postMessage(mess, 1);
        // A malformed packet is logged and skipped, and the server keeps serving.
        continue;
        }

      // spawn off a handler to serve the request
      new RequestHandler(transfer, pack, this);
      // rest will happen in background.  This loop continues.
      }
    }
  catch (IOException oops)
    {
    // if not running, we have just been shut down.
    if (transfer.running)
      {
      // This is reported only while running; after stopTransfer the exception from the closed
      // socket is expected.
      String mess = "TFTP Server I/O exception " + oops.getMessage();
      System.out.println(mess);
      ServiceRouter.postMessage(mess, 1);
      }
    }

  // release the socket to allow another server to re-use it.
  if (transfer.socket != null)
    {
    // The socket may already be null if stopTransfer closed it.
    transfer.socket.close();
    transfer.socket = null;
    }

  ServiceRouter.postMessage("TFTP Server stopped on UDP port " + transfer.port +
                            "; server directory: " + transfer.directory, 2);
  // The cancel is posted on both exits, the failed start and the normal stop.
  ServiceRouter.postCancel(transfer);
  }



// Method called by RequestHandler (spawned from this server), to receive file
// from client or send to client as requested.  Returns 0 if successful,
// a negative error code if not.
final int handleRequest(Packet pktrcv)
  {
  // make a transfer object for this transaction.
  TransferSession trans = new TransferSession(transfer);

  // open this transfer's privately owned connection
  trans.setTimeout(transfer.timeout * 1000);	// set milliseconds
  // Each transaction gets its own socket, apart from the listening port; the timeout is given in
  // seconds and converted here.
  try {
    trans.openSocket();
  } catch (SocketException oops)
    {
    String mess = "TFTP Server error: cannot open local socket" + oops.getMessage();
    ServiceRouter.postMessage(mess, 1);
    System.out.println(mess);
    return -1;
    }

  FileInputStream infile = null;
  FileOutputStream out = null;
  // Opcode 2 is handled as a write; every other packet is treated as a read.
  if (pktrcv.opcode == 2)	// write request
    {
    WriteRequest req = (WriteRequest) pktrcv;

    // prefix the served directory
    String whole = req.getFileName();
    whole = resolvePath(whole);

    // The canonical check runs after prefixing, so a name such as "../x" that climbs out of the
    // served directory is refused.
    if (!isInsideDirectory(whole))
      {
      reportError(null, "TFTP Server Error: could not open local file for writing: " + whole, trans, 1);
      return -1;
      }

    File fout = new File(whole);
    try {
      // An existing file of that name is truncated.
      out = new FileOutputStream(fout);
    } catch (IOException oops)
      {
      reportError(oops, "TFTP Server Error: could not open local file for writing: " + whole, trans, 1);
      return -1;
      }

    try {
      trans.receiveFile(req.getFileName(), 1, out, req.address, req.port);
    } catch (UnknownHostException oops)
        {
        reportError(oops, "Error: could not resolve hostname.", trans, 1);
        return -1;
        }
    catch(IOException oops)
        {
        reportError(oops, "Error: I/O exception occurred while receiving file.", trans, 1);
        return -1;
        }
    finally
        {
        // The file is closed whether the receive succeeded or failed.
        try {
          out.close();
        } catch (IOException oops)
          {
          reportError(oops, "Error: error closing file.", trans, 1);
          return -1;
          }
        }
    }
  else if (pktrcv.opcode == 1)
    {
    ReadRequest req = (ReadRequest) pktrcv;

    // prefix the served directory
    String whole = req.getFileName();
    whole = resolvePath(whole);

    // check to see if the file is local, else try the name as given
    File myFile = new File(whole);
    // The prefixed name is tried first, then the name as given; either way it must exist and lie
    // inside the served directory.
    if (myFile.exists() == false || !isInsideDirectory(whole))
      {
      whole = req.getFileName();
      File myFile2 = new File(whole);
      if (myFile2.exists() == false || !isInsideDirectory(whole))
        {
        try {
          trans.send(new ErrorPacket(req.address, req.port, 1, "File not found"));
        } catch (IOException oops)
          {
          }
        reportError(null, "TFTP Server Error: no file=" + whole, trans, 1);
        return -1;
        }
      }


    try {
      infile = new FileInputStream(whole);
    } catch (IOException oops)
      {
      reportError(oops, "TFTP Server Error: could not open local file for reading " + whole, trans, 1);
      return -1;
      }

    try {
      trans.sendFile(req.getFileName(), 1, infile, req.address, req.port);
    } catch (UnknownHostException oops)
        {
        reportError(oops, "TFTP Server Error: could not resolve hostname.", trans, 1);
        return -1;
        }
    catch(IOException oops)
        {
        reportError(oops, "TFTP Server Error: I/O exception occurred while sending file.", trans, 1);
        return -1;
        }
    finally
        {
        try {
          infile.close();
        } catch (IOException oops)
          {
          reportError(oops, "TFTP Server Error: error closing file.", trans, 1);
          return -1;
          }
        }
    }

  // server task is done.
  trans.shutdown();
  // Success returns 0; every error path has already shut the session down through reportError.
  return 0;
  }

// in this context, the exception is not reported to the user but is used to
//  diagnose TFTP communication errors.
private static void reportError(Exception oops, String msg, TransferSession trans, int severity)
  {
  // make sure the transfer session is shut down.
  trans.shutdown();

  // if there is an exception, reference it.
  if (oops != null) msg += " " + oops.getMessage();

  ServiceRouter.postMessage(msg, 1);
  System.out.println(msg);
  }

// Prefixes the name with the directory this server is serving, using the
// platform's file separator.  Without a directory the name is returned unchanged.
private String resolvePath(String whole)
  {
  char lastc;
    if (transfer.directory != null)
    {
    int lenlast;
    lenlast = transfer.directory.length();
    // The directory must be non-empty. With '/' as separator, "/srv/tftp" and "a.txt" give
    // "/srv/tftp/a.txt".
    lastc = transfer.directory.charAt(lenlast - 1);
    if (lastc != '\\' && lastc != '/')
      {
      whole = transfer.directory + File.separatorChar + whole;
      }
    else if (lastc != File.separatorChar)
      {
      // A trailing separator of the other style is replaced by the platform one.
      whole = transfer.directory.substring(0, lenlast - 1) + File.separatorChar + whole;
      }
    else
      {
      whole = transfer.directory + whole;
      }
    }
  return whole;
  }

// Tells whether the path lies within the directory this server is serving.
// Without a directory every path is accepted.
private boolean isInsideDirectory(String path)
  {
  if (transfer.directory == null) return true;
  try
    {
    // Canonical forms resolve ".." and links, so the comparison is made on real locations.
    File base = new File(transfer.directory).getCanonicalFile();
    // The walk goes up through the parents; reaching the root without a match means the path is
    // outside.
    for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile())
      {
      if (f.equals(base)) return true;
      }
    }
  catch (IOException oops)
    {
    }
  // A failed canonicalisation also counts as outside.
  return false;
  }
}
