package com.telvavex.mv.logging;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.SocketException;

// This class sends and receives TFTP packets in wire format.
class PacketChannel extends SocketBase
{
// buffers and objects to be allocated only once.
private byte[] receiveBuffer;
private DatagramPacket receivePacket;
private DatagramPacket sendPacket;
byte[] sendBuffer;

public PacketChannel()
  {
  // set a default (pretty short) timeout on this connection
  setTimeout(5000);

  // The buffers stay null until open(), so open() must come before receive() or send().
  receiveBuffer = null;
  receivePacket = null;
  }

// drains any extraneous packets from the line
public final void drain() throws IOException
  {
  // 516 is the 4-byte header plus the 512 data bytes of the largest TFTP packet.
  DatagramPacket pkt = new DatagramPacket(new byte[516], 516);

  // set a super short timeout for this operation
  int oldTimeout = getSocketTimeout();
  // With a 1 ms timeout, receive throws as soon as nothing is queued. The loop ends only through
  // an exception, and both handlers restore the old timeout.
  setSocketTimeout(1);
  try
    {
    while (true) socket.receive(pkt);
    }
  catch (SocketException oops)
  {
    // timeout has occurred
    setSocketTimeout(oldTimeout);
  }
 catch (InterruptedIOException oops)
  {
    // timeout has occurred
    setSocketTimeout(oldTimeout);
  }
  }

// receives a packet, blocking until it is available or an error occurs.
public final Packet receive() throws TftpException, IOException
  {
  // receive the packet.
  receivePacket.setData(receiveBuffer);
  // Reset the length to the full buffer each time, because receive shrinks it to the size of the
  // previous datagram.
  receivePacket.setLength(receiveBuffer.length);
  socket.receive(receivePacket);

  // unpack it and return the result
  return Packet.parse(receivePacket);
  }

// sends a packet.  Blocks until the packet is completely sent
// or an error occurs.
public final void send(Packet pkt) throws IOException
  {
  // pack fills the shared sendBuffer, so sends on one channel must not overlap.
  socket.send(pkt.pack(sendPacket, sendBuffer));
  }

// creates the buffers and packets to be reused for each transfer.
public final void open()
  {
  receiveBuffer = new byte[516];
  receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
  sendBuffer = new byte[516];
  sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length);
  }

// clears the buffers and packets
public final void close()
  {
  receiveBuffer = null;
  receivePacket = null;
  sendBuffer = null;
  sendPacket = null;
  }
}
