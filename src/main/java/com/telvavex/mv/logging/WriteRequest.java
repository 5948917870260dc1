package com.telvavex.mv.logging;

import java.net.DatagramPacket;
import java.net.InetAddress;

// indicates intent to write a file on the server
// made from a superclass and a specific opcode.
final class WriteRequest extends Request
{
// making an outgoing packet, known component values.
public WriteRequest(InetAddress toAddr, int toPort, String fileNam, int mode)
  {
  super(toAddr, toPort, 2, fileNam, mode);
  }

// parses a datagram into a packet.
WriteRequest(DatagramPacket pkt) throws TftpException
  {
  super(2, pkt);
  }
}
