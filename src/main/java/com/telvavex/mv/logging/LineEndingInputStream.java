package com.telvavex.mv.logging;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// This class is a component of a TFTP Client (as a client that converts
// line endings on transfer outbound).
final class LineEndingInputStream extends FilterInputStream
{
/**
 * 0 means nothing is pending, 1 means the last byte was CR, and 2 means an LF is owed after a CR
 * already returned.
 */
private int pendingState = 0;

// constructor
public LineEndingInputStream(InputStream fromFile)
  {
  super(fromFile);
  }

// method read: return a TFTP NETASCII data of the file
@Override
public final int read() throws IOException
  {
  // The CR for a bare LF was already returned, so the LF comes now without reading the source.
  if (pendingState == 2)
    {
    pendingState = 0;
    return 10;
    }
  int c = in.read();
  switch (c)
    {
    case 10:
      // A bare LF becomes CR LF, but an LF right after a CR passes through, so "a\nb" gives
      // "a\r\nb" and an existing CR LF is not doubled.
      if (pendingState != 1)
        {
        pendingState = 2;
        return 13;
        }
      break;
    case 13:
      pendingState = 1;
      return 13;
    }
  pendingState = 0;
  return c;
  }

// this method grabs valid accessible data in chunks somewhat consistent with
// the expectations of the callers.
@Override
public final int read(byte[] buffer) throws IOException
  {
  return read(buffer, 0, buffer.length);
  }

/** this method grabs valid accessible data in chunks somewhat consistent with the expectations of the callers.
  */
@Override
public final int read(byte[] buffer, int offset, int len) throws IOException
  {
  if (len <= 0) return 0;
  int posn = offset;
  // The read asks for no more than available() reports, to limit blocking, yet always reads at
  // least one byte so a zero estimate cannot return 0.
  int maxPossible = available();
  if (len > maxPossible) len = maxPossible;
  if (len <= 0) len = 1;	// just in case it says zero for some strange reason

  // read at least one byte.
  int val = read();
  if (val == -1) return -1;

  do
    {
    buffer[posn++] = (byte) val;
    if (--len <= 0) break;
    val = read();
    }
  while (val != -1);
  return (posn-offset);
  }

// this implementation returns 'false' for the method markSupported().
@Override
public final boolean markSupported()
  {
  // reset() would not restore pendingState, so mark is refused.
  return false;
  }

// estimated number of bytes that can be read (or skipped over) from this input stream without blocking by the next invocation of a method for this input stream.
@Override
public final int available() throws IOException
  {
  int sourceAvail = in.available();
  // A pending LF counts as one available byte.
  if (pendingState == 2) sourceAvail++;
  return sourceAvail;
  }
}
