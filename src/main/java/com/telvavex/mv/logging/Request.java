package com.telvavex.mv.logging;

import java.net.DatagramPacket;
import java.net.InetAddress;

// common part of the read (RRQ) and write (WRQ) request packets:
// opcode, file name, 0, mode ("netascii" or "octet"), 0
abstract class Request extends Packet
{
String fileName;
int mode;	// 0 = netascii, 1 = octet

// making an outgoing packet, known component values.
Request(InetAddress toAddr, int toPort, int opcode, String fileNam, int mod)
  {
  super(opcode, toAddr, toPort);
  fileName = fileNam;
  mode = mod;
  }

// parses a datagram into a packet.
Request(int opcode, DatagramPacket pkt) throws TftpException
  {
  super(opcode, pkt.getAddress(), pkt.getPort());
  byte[] pktData = pkt.getData();
  int pktLength = pkt.getLength();
  if (opcode != pktData[1])
    {
    throw new TftpException("TFTP operator code does not match type.");
    }
  int i = 2;
  StringBuffer sb = new StringBuffer();
  while (i < pktLength && pktData[i] != 0) sb.append((char)(pktData[i++] & 0xff));
  if (i >= pktLength || sb.length() == 0)
    {
    throw new TftpException("Bad request packet. No file name.");
    }
  fileName = sb.toString();
  sb.setLength(0);
  i++;
  while (i < pktLength && pktData[i] != 0) sb.append((char)(pktData[i++] & 0xff));
  String modeName = sb.toString();
  if (modeName.equalsIgnoreCase("netascii")) mode = 0;
  else if (modeName.equalsIgnoreCase("octet")) mode = 1;
  else throw new TftpException("Bad request packet. Unsupported mode " + modeName);
  }

String getFileName()
  {
  return fileName;
  }

// assembles the packet into a TFTP wire format datagram packet
@Override
final DatagramPacket pack(DatagramPacket pkt, byte[] buffer)
  {
  String modeName = (mode == 0) ? "netascii" : "octet";
  byte[] name = fileName.getBytes();
  int len = Math.min(name.length, buffer.length - modeName.length() - 4);
  buffer[0] = 0;
  buffer[1] = (byte) opcode;
  System.arraycopy(name, 0, buffer, 2, len);
  int i = 2 + len;
  buffer[i++] = 0;
  System.arraycopy(modeName.getBytes(), 0, buffer, i, modeName.length());
  i += modeName.length();
  buffer[i++] = 0;
  pkt.setAddress(address);
  pkt.setPort(port);
  pkt.setData(buffer);
  pkt.setLength(i);
  return pkt;
  }
}
