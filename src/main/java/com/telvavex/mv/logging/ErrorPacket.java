package com.telvavex.mv.logging;

import java.net.DatagramPacket;
import java.net.InetAddress;

// A message indicating that an error occurred during data transfer
final class ErrorPacket extends Packet
{
int errorCode;
String message;

// making an outgoing packet, known component values.
public ErrorPacket(InetAddress toAddr, int toPort, int errCode, String errMessage)
  {
  super(5, toAddr, toPort);	// 5 = error opcode
  errorCode = errCode;
  message = errMessage;
  }

// parses a datagram into a packet.
ErrorPacket(DatagramPacket pkt) throws TftpException
  {
  super(5, pkt.getAddress(), pkt.getPort());
  byte[] pktData = pkt.getData();
  int pktLength = pkt.getLength();
  // verify this is a packet of the expected type (to find coding errors)
  if (opcode != pktData[1])
    {
    throw new TftpException("TFTP operator code does not match type.");
    }
  // The code is read big-endian from bytes 2 and 3, and the masks stop sign extension: bytes 0x01
  // and 0xFF give 511.
  errorCode = ((pktData[2] << 8) & 0xff00) | (pktData[3] & 0xff);
  // A valid packet has the 4-byte header plus at least the terminating zero, so anything under 5
  // bytes is rejected.
  if (pktLength < 5)
    {
    throw new TftpException("Bad error packet. No message.");
    }
  // extract the error message field
  int i = 4;
  StringBuffer sb = new StringBuffer();
  // Scanning stops at the first zero byte or at the datagram length, so a message without a
  // terminator is still accepted, one char per byte.
  try
    {
    while (i < pktLength && pktData[i] != 0) sb.append((char)pktData[i++]);
    }
  catch (Exception ex)
    {
    }
  message = sb.toString();
  }

// assembles the packet into a TFTP wire format datagram packet
@Override
final DatagramPacket pack(DatagramPacket pkt, byte[] buffer)
  {
  int msgLength = message.length();

  // fill in the buffer
  buffer[0] = 0;
  buffer[1] = (byte) opcode;
  // This is the high byte of the 16-bit code; buffer[3] keeps only the low byte.
  buffer[2] = (byte)(((errorCode & 0xffff) >> 8));
  buffer[3] = (byte) errorCode;
  System.arraycopy(message.getBytes(), 0, buffer, 4, msgLength);
  buffer[msgLength+4] = 0;    // 0 terminates message

  // fill in and return the packet
  pkt.setAddress(address);
  pkt.setPort(port);
  pkt.setData(buffer);
  // The length is 4 header bytes, the message and the zero: a 10-char message gives 15.
  pkt.setLength(msgLength+5);
  return pkt;
  }
}
