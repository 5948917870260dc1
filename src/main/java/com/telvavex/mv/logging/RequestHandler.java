package com.telvavex.mv.logging;

// serves one request received by a TFTP server on its own thread.
final class RequestHandler extends Thread
{
private Transfer transfer;
private Packet packet;
private ServerThread server;

RequestHandler(Transfer trans, Packet pkt, ServerThread serverThread)
  {
  transfer = trans;
  packet = pkt;
  server = serverThread;
  start();
  }

@Override
public final void run()
  {
  if (transfer.running) server.handleRequest(packet);
  }
}
