/*
 * Holds one service's configuration and its check-timing state. pollServices calls updateState,
 * which records when the service was last checked and adds up seconds each time the service enters
 * state 3.
 */
package com.telvavex.mv.kernel;

public final class ServiceEntry {

   String name;
   String type;
   String arguments;
   String path;
   int state;
   int maxRetries;
   int intervalMinutes;
   String command;
   int pollCounter;
   String output;
   String errorText;
   long lastCheckTime;
   long lastSuccessTime;
   long accumulatedSeconds;
   long startTime;
   long startSeconds;
   private int lastState;

   /**
    * Null strings become empty strings, and the entry starts in state 4, which updateState ignores
    * until another state is set.
    */
   ServiceEntry(String name, String type, String arguments, String path, int maxRetries, int intervalMinutes, String command, String output, String errorText) {
      if(name != null) {
         this.name = name;
      } else {
         this.name = "";
      }

      if(type != null) {
         this.type = type;
      } else {
         this.type = "";
      }

      if(arguments != null) {
         this.arguments = arguments;
      } else {
         this.arguments = "";
      }

      if(path != null) {
         this.path = path;
      } else {
         this.path = "";
      }

      if(output != null) {
         this.output = output;
      } else {
         this.output = "";
      }

      if(errorText != null) {
         this.errorText = errorText;
      } else {
         this.errorText = "";
      }

      this.state = 4;
      this.maxRetries = maxRetries;
      this.intervalMinutes = intervalMinutes;
      // The counter starts at a negated value from randomBelow(60), so the first interval in
      // pollServices can take extra ticks and entries loaded together need not fire together.
      this.pollCounter = -((int)MainMvConf.randomBelow(60));
      if(command != null) {
         this.command = command;
      } else {
         this.command = "";
      }

      this.resetTimers();
   }

   final void resetTimers() {
      this.lastCheckTime = 0L;
      this.lastSuccessTime = 0L;
      this.startTime = System.currentTimeMillis();
      this.accumulatedSeconds = 0L;
      this.startSeconds = this.startTime / 1000L;
      this.lastState = 4;
   }

   final void updateState(int interval) {
      if(this.state != 4) {
         if(this.lastCheckTime == 0L) {
            this.resetTimers();
         }

         this.lastCheckTime = System.currentTimeMillis();
         if(this.state == 3) {
            if(interval != 0) {
               // In state 3, lastSuccessTime is pushed forward to no earlier than interval seconds
               // before this check. For example, with interval 60 at time T, it becomes no earlier
               // than T minus 60000 ms.
               long ms = this.lastCheckTime - (long)(interval * 1000);
               if(this.lastSuccessTime <= ms) {
                  this.lastSuccessTime = ms;
               }
            } else {
               this.lastSuccessTime = System.currentTimeMillis();
            }
         }

         if(this.lastState != this.state) {
            if(this.state != 3) {
               this.startTime = System.currentTimeMillis();
            } else {
               // On entering state 3, the seconds from startTime to lastSuccessTime are added,
               // floored at zero; on entering any other state, startTime restarts.
               this.accumulatedSeconds += Math.max(0L, this.lastSuccessTime - this.startTime) / 1000L;
            }

            this.lastState = this.state;
         }

      }
   }
}
