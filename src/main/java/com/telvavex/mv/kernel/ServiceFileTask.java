/*
 * Moves or copies one file for a script command on a thread started by the constructor, then
 * resumes the script at the command's own line with count 3 on success or 2 on failure.
 */
package com.telvavex.mv.kernel;

import java.io.File;

public final class ServiceFileTask extends Thread {

   private ScriptState source;

   public ServiceFileTask(ScriptState source) {
      this.source = source;
      this.start();
   }

   public final void run() {
      if(!MainMvConf.fileOpsDisabled) {
         CtrlWindow context = this.source.context;
         Command command = this.source.command;
         boolean moveMode = this.source.startValue != 0L;
         boolean failIfExists = this.source.stepValue != 0L;
         String sourcePath = this.source.primaryText;
         String targetPath = this.source.secondaryText;
         boolean success;
         if(moveMode) {
            File file = new File(sourcePath);
            // Move mode renames the file; with failIfExists set, an existing target makes the move
            // fail without renaming.
            success = (!failIfExists || !new File(targetPath).exists()) && file.renameTo(new File(targetPath));
         } else {
            success = FileUtil.copyFile(sourcePath, targetPath, failIfExists, false);
         }

         int count = (success?1:0) + 1;
         if(MainMvConf.manager.isTracked(context) || MainMvConf.holder.contains(context)) {
            context.count = count + 1;
            context.view.gotoLine(command.lineNo);
         }
      }
   }
}
