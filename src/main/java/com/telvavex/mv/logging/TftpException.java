package com.telvavex.mv.logging;

// is thrown by protocol or receive operations in case of
// TFTP protocol errors
final class TftpException extends Exception
{
// constructor
public TftpException(String msg) {super(msg);}
}
