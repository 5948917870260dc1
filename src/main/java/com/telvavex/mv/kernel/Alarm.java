package com.telvavex.mv.kernel;

/**
 * Per-slot alarm state of a device: it covers slots slot+1 through slot+slotCount, has its own
 * execution context, and holds an optional buffer sized from config2.
 */
public final class Alarm {
    public ScriptCommands3 descriptor;
    public ChildSession execution;
    public int index;
    public int first;
    public int last;
     public Device2 owner;
    public CtrlWindow frame;
    char[]    buffer;
    
    private boolean released;
    private static int createdCount = 0;
    private static int disposedCount = 0;

    @Override
    protected final void finalize()
            throws Throwable
    {
        release();
        super.finalize();
    }

    /**
     * Runs only once even if called again; it closes the session and disposes the frame.
     */
    private synchronized void release()
    {
        if(released)
            return;
        released = true;        
        if(execution != null)
        {
            execution.view.closeWindow();
            execution = null;
        }
        if(frame != null)
        {
            frame.dispose();
            frame = null;
        }
        if(buffer != null)
        {
            buffer = null;
        }
    }
    
    public Alarm(Device2 owner, int slot, int loadId, ScriptCommands3 desc) {
         this.index = loadId;
         this.first = slot+1 ;
         this.last=slot+desc.config.slotLevel;
         
         this.owner = owner;
         this.descriptor = desc;
         this.execution=null;
         this.buffer = null;        
         
         frame=new CtrlWindow(null, null, MainMvConf.context.owner, owner, null, 0, null, null, 0, null, null);
         frame.baseIndex=first;
         frame.description = desc.bitmapCache;
         frame.owner = this;
        
         if(descriptor.config2 != null){
            int bufferSize = descriptor.config2.size();            
            if(bufferSize > 0){
               buffer = new char[bufferSize+1];
               for(int i = 0; i < bufferSize + 1; i++)
                  buffer[i] = '\uFFFF';
            }
         }
      }

      public final ChildSession getExecution(CtrlWindow alarmContext){
         if(this.execution != null){
            this.execution.view.bringToFront();
            return this.execution;
         }
         String fileName = descriptor.config.nameTwo;
         if(fileName == null){
            return null;
         }
         this.execution = new ChildSession(fileName, this, alarmContext, null);
         // spareP is cleared when the session fails to load, and then no session is kept.
         if(!MainMvConf.spareP)
            this.execution = null;
         return this.execution;
      }

      /**
       * An unknown load id leaves the descriptor, buffer and index unchanged, but the open session
       * is still closed.
       */
      public final void reset(int newLoadId){
         MainMvConf.context.listener = owner;
         MainMvConf.context.settings = owner.model;

         if(this.execution != null)
            execution.view.closeWindow();
         this.execution = null;

         ScriptCommands3 nuzzle;
         if((nuzzle = owner.model.findEntry(newLoadId)) != null){
            this.descriptor = nuzzle;
            this.index = newLoadId;
            this.frame.description = null;
            this.frame.owner = this;

            CtrlWindow owners = owner.window;
            if(buffer != null) buffer = null;

            if(descriptor.config2 != null){
               int bufferSize = descriptor.config2.size();            
               if(bufferSize > 0){
                  buffer = new char[bufferSize+1];
                  for(int i = 0; i < bufferSize + 1; i++)
                     buffer[i] = '\uFFFF';
               }
            }
            if(owners != null) {
               trigger(owners);
               owner.markSlot(this.first);                  
            }            
         }
      }   

      /** Drops the slot's deferred-poll count (its frame's savedState), so the slot polls at its next turn. */
      public final void clear() {
         if (frame != null)
            frame.savedState = 0;
      }

      public final void trigger(CtrlWindow owners) {
         String url = descriptor.config.nameFour;
         if (url != null && owners != null)
            owners.view.showLed(last, url, descriptor.config2, buffer, descriptor.config.nameFive, -1);
      }
      
      /**
       * Returns 1 only when the descriptor has a 'P' method, which is run from that step with poll
       * flags -2.
       */
      public final int poll(){         
         boolean b2 = false; //return value
         int[] lastLineNo= new int[1];
         lastLineNo[0]=0;
         int[] lineno= new int[1];
         lineno[0]=0;
         Describer desc = descriptor.bitmapCache;
         if(desc != null){
            int OOR = desc.getOtherIndex();
            if(OOR > 0){
               frame.flags = -2;
               if(owner.window != null)
                  frame.frame = owner.window.frame;
               frame.description = descriptor.bitmapCache;
               frame.description.dispatch(frame, -2, 0, OOR);
               b2 = true;
            }
            RequestProcessor.getLocalValue(1, "alarmPoll", 0, lineno, lastLineNo, null, MainMvConf.context.root);
            if(MainMvConf.context.root != null)
               MainMvConf.context.root.overrideName = 0;
         }   
         return b2 ? 1 : 0;
      }
    
    
}
