package com.telvavex.mv.logging;

import java.net.DatagramSocket;
import java.net.SocketException;

// owns the datagram socket of a TFTP channel and its receive timeout.
class SocketBase
{
DatagramSocket socket = null;
// receive timeout in milliseconds, applied when the socket is opened
private int timeout = 0;

// stores the timeout for the socket; values <= 0 keep the current one.
public final void setTimeout(int ms)
  {
  if (ms <= 0) return;
  timeout = ms;
  }

// opens the socket on a free local port (the transfer ID of this side).
public void openSocket() throws SocketException
  {
  socket = new DatagramSocket();
  socket.setSoTimeout(timeout);
  }

public final int getSocketTimeout() throws SocketException
  {
  return socket.getSoTimeout();
  }

public final void setSocketTimeout(int ms) throws SocketException
  {
  socket.setSoTimeout(ms);
  }
}
