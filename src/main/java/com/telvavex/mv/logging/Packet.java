package com.telvavex.mv.logging;

import java.net.DatagramPacket;
import java.net.InetAddress;

// Packet is the superclass of the different TFTP wire format packets
abstract class Packet
{
int opcode;
int port;
InetAddress address;

// parse a datagram into a packet
public static final Packet parse(DatagramPacket pkt) throws TftpException
  {
  // Every packet has a 2-byte opcode and at least 2 more bytes, so shorter datagrams are rejected
  // before any indexing.
  if (pkt.getLength() < 4) {throw new TftpException("Bad packet. Datagram data length is too short.");}
  Packet returnvalue;
  byte[] pktData = pkt.getData();
  // Only the low byte of the big-endian opcode is inspected.
  switch (pktData[1])
    {
    case 1:	// read request
      returnvalue = new ReadRequest(pkt);
      break;
    case 2:	// write request
      returnvalue = new WriteRequest(pkt);
      break;
    case 3:	// data
      returnvalue = new DataPacket(pkt);
      break;
    case 4:	// acknowledgement
      returnvalue = new AckPacket(pkt);
      break;
    case 5:	// error
      returnvalue = new ErrorPacket(pkt);
      break;
    default:
      throw new TftpException("Bad packet.  Invalid TFTP operator code=" + pktData[1]);
    }
  return returnvalue;
  }

// All packets have these values in common.  Packet is never instantiated
Packet(int pktType, InetAddress toAddr, int toPort)
  {
  // Subclasses pass opcodes 1 to 5, matching the cases in parse().
  opcode = pktType;
  address = toAddr;
  port = toPort;
  }

// formats the packet as a datagram in the specified buffer.
// buffer must be large enough to hold the data (516 bytes)
abstract DatagramPacket pack(DatagramPacket pkt, byte[] buffer);
}
