package com.telvavex.mv.logging;

import java.net.DatagramPacket;
import java.net.InetAddress;

// indicates intent to read a file from the server
// made from a superclass and a specific opcode.
final class ReadRequest extends Request
{
// making an outgoing packet, known component values.
public ReadRequest(InetAddress toAddr, int toPort, String fileNam, int mode)
  {
  // Opcode 1 is the TFTP read request, and parse() routes opcode 1 datagrams to the other
  // constructor.
  super(toAddr, toPort, 1, fileNam, mode);
  }

// parses a datagram into a packet.
ReadRequest(DatagramPacket pkt) throws TftpException
  {
  super(1, pkt);
  }
}
