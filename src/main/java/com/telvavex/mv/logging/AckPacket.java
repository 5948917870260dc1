package com.telvavex.mv.logging;

import java.net.DatagramPacket;
import java.net.InetAddress;

// acknowledges a data block (block 0 accepts a write request)
final class AckPacket extends Packet
{
int block;

// making an outgoing packet, known component values.
public AckPacket(InetAddress toAddr, int toPort, int blockNo)
  {
  super(4, toAddr, toPort);	// 4 = acknowledgement opcode
  block = blockNo & 0xffff;
  }

// parses a datagram into a packet.
AckPacket(DatagramPacket pkt) throws TftpException
  {
  super(4, pkt.getAddress(), pkt.getPort());
  byte[] pktData = pkt.getData();
  if (opcode != pktData[1])
    {
    throw new TftpException("TFTP operator code does not match type.");
    }
  block = ((pktData[2] << 8) & 0xff00) | (pktData[3] & 0xff);
  }

// assembles the packet into a TFTP wire format datagram packet
@Override
final DatagramPacket pack(DatagramPacket pkt, byte[] buffer)
  {
  buffer[0] = 0;
  buffer[1] = (byte) opcode;
  buffer[2] = (byte) (block >> 8);
  buffer[3] = (byte) block;
  pkt.setAddress(address);
  pkt.setPort(port);
  pkt.setData(buffer);
  pkt.setLength(4);
  return pkt;
  }
}
