/*
 * Runs one command off the calling thread: the constructor stores the command and starts the
 * thread, and run hands it to WindowCommands.runProgram.
 */
package com.telvavex.mv.gui.widgets;

public final class BackgroundTask extends Thread{
   private String command;

   public BackgroundTask(String cmd){
      command  = cmd;
      start();
   }

   public final void run(){
	   WindowCommands.runProgram(command);
   }

}
