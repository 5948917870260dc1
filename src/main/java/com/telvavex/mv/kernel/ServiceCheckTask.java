/*
 * Copies files matching a pattern from one path to another on a thread started by the constructor,
 * then resumes the owning script at the command's own line.
 */
package com.telvavex.mv.kernel;

public final class ServiceCheckTask extends Thread {

   private ScriptState source;

   public ServiceCheckTask(ScriptState source) {
      this.source = source;
      this.start();
   }

   public final void run() {
      if(!MainMvConf.fileOpsDisabled) {
         CtrlWindow context = this.source.context;
         Command command = this.source.command;
         String sourcePath = this.source.primaryText;
         String targetPath = this.source.secondaryText;
         String pattern = this.source.tertiaryText;
         boolean subdirs = this.source.startValue != 0L;
         boolean success = FileUtil.copyFiles(sourcePath, targetPath, subdirs, pattern);
         // Success gives 2 here and a stored count of 3; failure gives 1 and 2.
         int count = (success?1:0) + 1;
         if(MainMvConf.manager.isTracked(context) || MainMvConf.holder.contains(context)) {
            context.count = count + 1;
            context.view.gotoLine(command.lineNo);
         }
      }
   }
}
