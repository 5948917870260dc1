package com.telvavex.mv.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

// one file transfer in TFTP lock-step (RFC 1350): each DATA block is answered by
// an ACK of the same number before the next block is sent.  On the server side
// the peer is the sender of the request; on the client side the request is sent
// first and the peer is whoever answers it.
final class TransferSession extends PacketChannel
{
private Transfer transfer;
private InetAddress peerAddress;
private int peerPort;

TransferSession(Transfer trans)
  {
  transfer = trans;
  }

// opens this transfer's private socket and the packet buffers.
@Override
public final void openSocket() throws SocketException
  {
  super.openSocket();
  open();
  }

// closes the socket and drops the buffers.
final void shutdown()
  {
  close();
  if (socket != null)
    {
    socket.close();
    socket = null;
    }
  }

// receives a file into out: a client first sends the read request, a server
// accepts the write request with ACK 0.
final void receiveFile(String fileName, int mode, OutputStream out, InetAddress host, int port)
    throws IOException, UnknownHostException
  {
  Packet reply;
  if (transfer.serverSide)
    {
    peerAddress = host;
    peerPort = port;
    reply = new AckPacket(host, port, 0);
    }
  else
    {
    peerPort = 0;
    reply = new ReadRequest(host, port, fileName, mode);
    }
  int block = 1;
  while (true)
    {
    DataPacket data = (DataPacket) exchange(reply, true, block);
    out.write(data.data, 0, data.length);
    transfer.bytesTransferred += data.length;
    transfer.updateProgress(block);
    reply = new AckPacket(peerAddress, peerPort, block);
    if (data.length < 512)
      {
      send(reply);	// last block
      return;
      }
    block++;
    }
  }

// sends the file read from in: a client first sends the write request and
// waits for ACK 0, a server answers the read request with block 1.
final void sendFile(String fileName, int mode, InputStream in, InetAddress host, int port)
    throws IOException, UnknownHostException
  {
  if (mode == 0) in = new LineEndingInputStream(in);
  if (transfer.serverSide)
    {
    peerAddress = host;
    peerPort = port;
    }
  else
    {
    peerPort = 0;
    exchange(new WriteRequest(host, port, fileName, mode), false, 0);
    }
  int block = 1;
  byte[] buf = new byte[512];
  while (true)
    {
    int len = 0;
    int n;
    while (len < 512 && (n = in.read(buf, len, 512 - len)) != -1) len += n;
    exchange(new DataPacket(peerAddress, peerPort, block, buf, len), false, block);
    transfer.bytesTransferred += len;
    transfer.updateProgress(block);
    if (len < 512) return;
    block++;
    }
  }

// sends pkt and waits for the DATA (or ACK) of the given block, sending pkt
// again at each timeout up to transfer.retries times.  Packets from others are
// refused; an ERROR packet or a stopped transfer ends the transfer.
private Packet exchange(Packet pkt, boolean wantData, int block) throws IOException
  {
  block &= 0xffff;
  int tries = 0;
  send(pkt);
  while (true)
    {
    if (!transfer.running) throw new IOException("TFTP transfer stopped");
    Packet in;
    try
      {
      in = receive();
      }
    catch (InterruptedIOException oops)
      {
      if (++tries > transfer.retries) throw new IOException("TFTP timeout, no answer for block " + block);
      send(pkt);
      continue;
      }
    catch (TftpException oops)
      {
      continue;
      }
    if (peerPort == 0)
      {
      // the first answer to a request fixes the peer's transfer ID
      peerAddress = in.address;
      peerPort = in.port;
      }
    else if (in.port != peerPort || !in.address.equals(peerAddress))
      {
      send(new ErrorPacket(in.address, in.port, 5, "Unknown transfer ID"));
      continue;
      }
    if (in instanceof ErrorPacket)
      {
      throw new IOException("TFTP error " + ((ErrorPacket) in).errorCode + ": " + ((ErrorPacket) in).message);
      }
    if (wantData && in instanceof DataPacket)
      {
      if (((DataPacket) in).block == block) return in;
      // a repeated earlier block: our ACK was lost
      send(new AckPacket(peerAddress, peerPort, ((DataPacket) in).block));
      }
    else if (!wantData && in instanceof AckPacket && ((AckPacket) in).block == block)
      {
      return in;
      }
    }
  }
}
