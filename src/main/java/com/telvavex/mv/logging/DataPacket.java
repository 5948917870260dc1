package com.telvavex.mv.logging;

import java.net.DatagramPacket;
import java.net.InetAddress;

// a block of file data (at most 512 bytes; a shorter block ends the transfer)
final class DataPacket extends Packet
{
int block;
byte[] data;
int length;

// making an outgoing packet, known component values.
public DataPacket(InetAddress toAddr, int toPort, int blockNo, byte[] buf, int len)
  {
  super(3, toAddr, toPort);	// 3 = data opcode
  block = blockNo & 0xffff;
  data = buf;
  length = len;
  }

// parses a datagram into a packet.
DataPacket(DatagramPacket pkt) throws TftpException
  {
  super(3, pkt.getAddress(), pkt.getPort());
  byte[] pktData = pkt.getData();
  int pktLength = pkt.getLength();
  if (opcode != pktData[1])
    {
    throw new TftpException("TFTP operator code does not match type.");
    }
  if (pktLength > 516)
    {
    throw new TftpException("Bad data packet. More than 512 bytes.");
    }
  block = ((pktData[2] << 8) & 0xff00) | (pktData[3] & 0xff);
  length = pktLength - 4;
  data = new byte[length];
  System.arraycopy(pktData, 4, data, 0, length);
  }

// assembles the packet into a TFTP wire format datagram packet
@Override
final DatagramPacket pack(DatagramPacket pkt, byte[] buffer)
  {
  buffer[0] = 0;
  buffer[1] = (byte) opcode;
  buffer[2] = (byte) (block >> 8);
  buffer[3] = (byte) block;
  System.arraycopy(data, 0, buffer, 4, length);
  pkt.setAddress(address);
  pkt.setPort(port);
  pkt.setData(buffer);
  pkt.setLength(length + 4);
  return pkt;
  }
}
