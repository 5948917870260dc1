package com.telvavex.mv.kernel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.text.format.Formatter;

import org.apache.log4j.Logger;

/**
 * Parsed form of one descriptor file: a list of steps (commands), a sparse table of MibItems
 * indexed by item number, named targets, and step indices of the method markers found while
 * parsing.
 */
public class Describer {

   private static final Logger log = Logger.getLogger(Describer.class.getName()); //$NON-NLS-1$
   
    private final String name;
    private int limit;
    private Vector steps; // Commands
    private Vector entries; // MibItems
    private int firstIndex;
    private int startIndex;
    private int otherIndex;
    private int stopIndex;
    private final List targets;
    private int end;
    private int extra;
    private String names;
    private String tags;
    private int mode;
    private int phase;
    private int depth;
    private final String kind;
    private int[] slots;
    private String label;
    private int width;
    private int height;
    private int indropIndex; //INDROP() index
    private NumRange[] drops; //ranges of INDROP(...)
    private int dropCount;
    private boolean hasFront;
    private boolean hasIndrop;
    private String keyName;
    private int subDevice; // interface (sub-device) the describer addresses, set by its script
    private int selection; // selection set by the script (method code 88)
    
    /**
     * Reads the descriptor line by line; each line is "<depth>: <body>". Throws IOException when
     * the file cannot be opened, a line lacks the ':' after its number, the header is malformed, a
     * '{' is left open, or no step was parsed.
     */
    public Describer(String descriptor, String filename, DeviceDesc op) throws IOException {
       name = AddressUtils.baseName(descriptor);
       this.targets = new ArrayList();
       this.slots = new int[20];
       this.keyName = "g"; //$NON-NLS-1$
       
       BufferedReader br = null;
       String filepath = descriptor;
       File file=null; long fileSize;
       URL jarEntryURL;
       // initial capacities, replaced by the "#:" header line
       int stepCapacity = 20, entryCapacity = 20;
       // codes of the loop opener (for: its '}' becomes a continue) and of the marker switch; the "#:" header switches them
       int slotType = 21, methodType = 1;
       phase = 0;
       
       // A descriptor starting with '@' is used as the path as it stands; otherwise it is placed
       // under filename, which gets a leading '@' if it lacks one.
       if(descriptor.charAt(0) != '@')
          if (filename != null){
             if(filename.charAt(0) != '@')
                filename = "@" + filename; //$NON-NLS-1$
             filepath = filename + "/" + descriptor;
          }
       br = FileUtil.openReader(filepath, "dso", "r", false); //$NON-NLS-1$ $NON-NLS-2$
       if(br == null){
          throw new IOException("Bad describer " + filepath); //$NON-NLS-1$
       }
       BufferedReader[] readers=new BufferedReader[1];
       readers[0] = br;
       filepath = FileUtil.resolvePath(filepath, "dso"); //$NON-NLS-1$
       if(!MainMvConf.embedded){
          file = new File(filepath);
          fileSize = file.length();      //not used
       }else{
          jarEntryURL = MainMvConf.resources.getClass().getResource(filepath);
          if(jarEntryURL!=null){
          
          try{
             JarURLConnection connection = (JarURLConnection)jarEntryURL.openConnection();
             fileSize = connection.getJarEntry().getSize(); //not used
          }catch(IOException e){}               
          }
       }
      
       String displayPath = filepath;
       if(MainMvConf.platform != OsType.Windows  || MainMvConf.embedded) 
         displayPath = displayPath.replace('/', '\\');
       if(MainMvConf.embedded) 
          displayPath = "\\" + displayPath;

       this.kind = "dsc"; //$NON-NLS-1$
       
       IndexedNames list = new IndexedNames();
       this.limit = 10;
       int[] pos=new int[1];  int k=0;
       String param;
       
       lines:
       while((param = FileUtil.readContinuedLine(readers, filepath)) != null){
          k++;
          if(param.equals("")) continue; //$NON-NLS-1$

          // The leading number is the nesting depth of the line; pos[0] is left on the character
          // after it.
          int table = (int)AddressUtils.parseNumber(param, pos);
          depth = table;
          // Step and entry vectors are only created once a line deeper than 1 is read, sized from
          // the "#:" header if that came first. A ':' label or command line at depth 0 or 1 before
          // any such line finds steps still null.
          if(table > 1 && steps == null){
             steps = new Vector(stepCapacity, 10);
             entries = new Vector(entryCapacity, 10);
           }
          // Skips ':' and the single character after it, so the body starts two characters past
          // the number.
          if(param.charAt(pos[0]) == ':')
             pos[0]+=2;
          else{
             log.warn("invalid line " + k + " in file " + this.name + ".dso\n");
             if(readers[0] != null){
                FileUtil.closeQuietly(readers[0]);
                readers[0] = null;
                throw new IOException("invalid line " + k + " in file " + this.name + ".dso"); //$NON-NLS-1$ //$NON-NLS-2$
             }    
          }

          switch(param.charAt(pos[0]))   {
          case '@': //MibItem
             MainMvConf.spareP = true;
             // The item stores itself at its own items index; the vector grows so that index
             // exists, leaving any gaps as null.
             MibItem HIRANCHI=new MibItem( param.substring(pos[0]), name, kind, table, this);
             // spareP may be cleared while the item is parsed
             if(MainMvConf.spareP){
                if (HIRANCHI.itemNumber >= entries.size())
                   entries.setSize(HIRANCHI.itemNumber + 1);
                entries.setElementAt( HIRANCHI, HIRANCHI.itemNumber);
             }
             break;
             
          case ':': //label
             // A label names the index the next step will get, so a jump to it lands on the step
             // after the label.
             list.addEntry(steps.size(), param .substring(pos[0] + 1) .trim());
             break;
             
          case '#':
             // "#:" is the header line; in mode 0 any other '#' line is read as "##"
             if (param.charAt(pos[0] + 1) != ':') {
                // Stepping back one character makes the '#' itself the selector, so the line is
                // handled by the "##" target case below.
                if (mode == 0)
                   pos[0]--;
               }
             switch (param.charAt(pos[0] + 1)) {
             case ':':
                Vector flds;
                flds = new Vector();
                try{
                     // Header fields in order: line number, mode-plus-key text, a count, methods,
                     // items, vars, regs. Only the methods, items and regs values are kept. A
                     // parse error is rethrown only when fewer than 7 fields were filled.
                     Formatter.formatFields(param, "%d: #:%s %d, n_methods=%d, n_items=%d, n_vars=%d, n_regs=%d\n", flds); //$NON-NLS-1$
                } catch(IOException e){
                   if (flds.size() < 7){
                      log.warn(this.name + " invalid 1st descriptor line: "  + param); //$NON-NLS-1$
                      if(readers[0] != null){
                         FileUtil.closeQuietly(readers[0]);
                         readers[0] = null;
                      }
                      throw e;
                   }
                }
                ((Integer) flds.elementAt(0)).intValue();
                String keyField = (String) flds.elementAt(1);
                // The key text begins with the mode number; whatever follows it is the key name,
                // with "g" used when nothing follows.
                int newMode = (int)AddressUtils.parseNumber(keyField, pos);
                this.keyName = keyField.substring(pos[0]);
                if (keyName.equals(""))
                   keyName = "g"; //$NON-NLS-1$
                ((Integer) flds.elementAt(2)).intValue();
                stepCapacity = ((Integer) flds.elementAt(3)).intValue();
                entryCapacity = ((Integer) flds.elementAt(4)).intValue();
                limit = ((Integer) flds.elementAt(6)).intValue(); 
                
                // The mode is narrowed to a byte, so values outside -128..127 wrap.
                this.mode = (byte) newMode;
                slotType = 44;
                methodType = 2;
                break;
             case '$':
                // Repeated "#$" and "#^" lines accumulate into comma-joined lists.
                names = AddressUtils.joinParts(names, param.substring(pos[0] + 2), ',');
                break;
             case '@':
                label = param.substring(pos[0] + 2);
                break;
             case '^':
                tags = AddressUtils.joinParts(tags, param.substring(pos[0] + 2), ',');
                break;
             case '#':
                pos[0]++;
                // A target id of 0 means the name did not resolve and is not added.
                int targetId = MibRegistry.getInstance().addMib(param.substring(pos[0] + 1), true);
                if (targetId != 0)
                   targets.add(Integer.valueOf(targetId));
                break;
             default:
                break;
             }
             break;
          default:
             try{
                Command cmd = Command.parse(param.substring(pos[0]), this, op);
                
                // A null command, such as a comment line, adds no step.
                if( cmd == null) break;
                
                // lineNo is the step's own index, stored as a char, so it holds only 0..65535
                // correctly.
                this.steps.add(cmd); cmd.lineNo=(char)(steps.size()-1);
                if(cmd.dllIndex == 0){
                   if (cmd.icall == slotType) {
                     // The slot for the current phase stores the index one past this mark, that
                     // is, the step after it.
                     slots[phase] = steps.size();
                   } else if (cmd.icall == methodType) {
                     String[] vTok;
                     if(cmd.params == null) {
                        log.warn("file " + name + ".dsc : in line " +  k + "\nmethod must have params\n");
                        // Clearing the steps makes the empty-descriptor check after the loop
                        // throw.
                        steps.setSize(0);
                        break lines;
                     }
                     char type = cmd.params.charAt(0);
                     switch( type ){
                     case 'M':
                        // Marker fields hold index+1, so 0 means the marker is absent. For
                        // example, 'M' at step 4 gives firstIndex 5.
                        firstIndex= cmd.lineNo + 1;
                        extra = 0;                            
                        vTok = AddressUtils.splitFields(' ', cmd.params, 2);
                        if(vTok.length>1) extra=(int)AddressUtils.parseNumberDefault(vTok[1]);
                        break;
                     case 'I': /** INDROP */
                        hasIndrop = true;
                        indropIndex = cmd.lineNo+1;
                        if (dropCount != 0){
                           log.warn("file " + name + ".dsc : in line " + cmd.column +
                              "\nOnly one doWhen(INDROP...) is allowed\n");
                           
                           steps.setSize(0);
                           break lines;
                        }
                        // Up to 20 ranges are read; a non-positive count from parseRanges is
                        // stored as 0.
                        drops = new NumRange[20];
                        for(int n=0; n < 20; n++) this.drops[n] = new NumRange();
                        vTok = AddressUtils.splitFields(' ', cmd.params, 2);  
                        if (vTok.length >= 2){
                           if(vTok[1].charAt(0) == '@'){
                              log.warn("file " + name + ".dsc : in line " + cmd.column +
                                 "\nItems are not allowed for INDROP\n");
                              steps.setSize(0);
                              break lines;
                           }
                           // A leading '/' in the range text is dropped before parsing.
                           if(vTok[1].charAt(0) == '/') vTok[1] = vTok[1].substring(1);
                           dropCount = MainMvConf.context.owner.parseVarList(vTok[1], drops, 20);
                           if (dropCount <= 0) dropCount = 0;
                         }
                        break;
                     case 'P':
                        this.otherIndex= cmd.lineNo + 1;
                       break;
                      case 'T':
                         width = cmd.lineNo+1;
                         break;
                      case 'F':
                         hasFront = true;
                         height = cmd.lineNo+1;
                         break;
                      default : break;
                     }
                  }
                  }
             } catch(IOException e){
                log.warn(e.getMessage());
             }
         }
       }
       if(readers[0] != null){
          FileUtil.closeQuietly(readers[0]);
          readers[0] = null;
       }
          
          if (steps.size() > 0){
             // With no "##" targets, the loading device id becomes the only target.
             if(this.targets.isEmpty() && op != null)
                targets.add(Integer.valueOf(op.loadId));
             // The parse leaves phase nonzero while a '{' block is still open.
             if(phase != 0) {   
                log.warn("missing '}' in descriptor " + name + "\n");
                throw new IOException("missing '}' in descriptor " + name + "\n");
             }
             // Labels are resolved before jumps are linked, because linkJumps overwrites
             // branchContext on block-opening steps.
             if(list.lastIndex() >= 0)
                resolveLabels(list);
             linkJumps();
          }else{
             log.warn("invalid empty descriptor " + this.name + ".dso\n");
             throw new IOException("invalid empty descriptor " + this.name + ".dso\n");
          }
       
    }
    
    /** Runs the steps at once or hands them to the context's worker.
     */
    final void dispatch(CtrlWindow ctlg, int eventId, int td, int fieldNumber) {
       if(ctlg.threadMode == -1){
          ctlg.threadMode = 1;
       }
       if(ctlg.threadMode != 0) {
          execute(ctlg, eventId, td, fieldNumber);
          return;
       }
       if(ctlg.worker == null) {
          ctlg.worker = new TaskWorker(this, ctlg, eventId, td, fieldNumber);
       } else
          ctlg.worker.enqueue(new Task(this, ctlg, eventId, td, fieldNumber));
    }
    
    /**
     * Points the global listener and settings at the context's device for the run and restores
     * them afterwards. Unless showDebug is set, exceptions are logged with the descriptor, dialog,
     * method and id instead of being thrown.
     */
    final void execute(CtrlWindow ctlg, int eventId, int table, int fieldNumber) {
       if(ctlg == MainMvConf.auxWindow || ctlg == null) { 
        return;
       }
       Device2 lastListener = null; 
       if (ctlg.context != null) {
          if (ctlg.context != MainMvConf.primarySettings) {
             lastListener = MainMvConf.context.listener;
             MainMvConf.context.listener = ctlg.context;
             MainMvConf.context.settings = ctlg.context.model;
           }
        }
        if(MainMvConf.showDebug){
           executeSteps(ctlg, eventId, table, fieldNumber);
        }else{
           String errData = new StringBuilder()
    .append(name).append(" desc=") //$NON-NLS-1$
    .append(ctlg.dialogName).append(" method=") //$NON-NLS-1$
    .append(fieldNumber).append(" id=") //$NON-NLS-1$
    .append(eventId).toString();
           try{
           executeSteps(ctlg, eventId, table, fieldNumber);
           } catch(Exception e){
           log.warn(new StringBuilder().append("describe.execute exception=").append(errData).toString(), e); //$NON-NLS-1$
          }
      }
        if (lastListener != null){
           if (lastListener != MainMvConf.primarySettings) {
              MainMvConf.context.listener = lastListener;
              MainMvConf.context.settings = lastListener.model;
           }
        }
      }

      /**
       * Runs steps from fieldNumber onward. A command result of -1 stops the run, 0 follows the
       * command's branchContext, and a value above 10000 jumps to step rst-10000.
       */
      private void executeSteps(CtrlWindow ctlg, int eventId, int table, int fieldNumber){
         int rst = 0;
         ctlg.description = this;
         if ((null == ctlg.variables))
            ctlg.initVariables(this.mode, limit);  	
         if(fieldNumber == 0) ctlg.state = table;

         int source;
         int currentDepth = 100;
         int k = 0; 
         Command cmd = null;

          // eventId -4 skips the scroll lookup and leaves ctlg.flags unchanged.
          if (eventId != -4){
             if (fieldNumber == 0){ // start the scroll entry that belongs to this event
                source = eventId;
                
                CtrlWindow ctlg2 = ctlg;
                
                Vector lines = this.entries;
                if (ctlg2 != null && ctlg2.savedDescription != null)
                lines = ctlg2.savedDescription.entriesFor(null);

                int count = lines.size();
                MibItem lineEntry = null; 
                for (int i = 0; i < count; i++){
                   if((lineEntry = (MibItem)lines.elementAt(i)) == null) continue; 
                   if (source == lineEntry.rangeEnd && (lineEntry.type.charAt(0) == 's')){
                      ScrollParser.parseScroll(ctlg2, lineEntry, lineEntry.hint);
                      break;
                   }
                }
             }
             ctlg.flags = eventId;
          }
          for(k = fieldNumber; k < steps.size(); k++) {
             ctlg.ended = false;
             if ((cmd = stepAt(k)) == null){
                return;
             }
             
             ctlg.savedState = 5;
             
             if (cmd.depth < currentDepth){ //jumped up a level
                ctlg.windowId2 = 1;
                // In moded descriptors, returning to depth 0 after the first step ends the method.
                if(mode > 0 && cmd.depth == 0 && (fieldNumber != 0 || k > fieldNumber))
                   break;
             }
             
             if (cmd.depth < ctlg.nestLevel)
                ctlg.enterScope(0, null, false);
            
           rst = cmd.execute(ctlg);
          
            // Stops without any cleanup if the context was closed by the command.
            if (!MainMvConf.manager.isActive(ctlg) && !MainMvConf.holder.isActive(ctlg))             {
               return;
            }    
            currentDepth = cmd.depth;
 
               if(rst == -1) break;
               
               ctlg.windowId2 = rst;

               if (rst == 0){
                   // Subtracting one offsets the loop's k++, so the next step run is branchContext
                   // itself.
                   if(cmd.branchChar > 0)
                       k = cmd.branchChar-1;   
               }
               else if (rst > 10000){ // jump to step rst - 10000
                  // The loop's k++ still applies, so the step run next is rst-10000+1.
                  k = rst - 10000;
                  Command target = stepAt(k);
                  if (target != null)
                     currentDepth = target.depth;
               }
               
               // In mode 0, event -3 stops at the end of the 'M' block.
               if (mode == 0 && firstIndex != 0)
                  if(k >= startIndex && eventId == -3)                
                     break;
            }
            if (!ctlg.ended){              
               ctlg.savedState = 0;
               if(eventId == 2 && ctlg.closeMode == 0) {
                ctlg.closeMode = 1;
                ctlg.view.closeWindow();
                return;
               }
               if(ctlg.nestLevel > 0)                     
                  ctlg.enterScope(0, null, false);
               // After running past the 'P' block on a poll event (-2), the state resets and the
               // owning device polls its next slot.
               if(otherIndex!=0 && k>=stopIndex && eventId == -2) {
                  ctlg.state = 0;
                  if (rst == -1 && 
                        ctlg.context != null && ctlg.context.policyWindow == ctlg)                     
                     return;
                  ctlg.context.pollNextSlot();
             }
           }
         }

      final Vector entriesFor(CtrlWindow ctlg){
         if (ctlg != null && ctlg.savedDescription != null)
            return ctlg.savedDescription.entriesFor(null);
        
         return entries;
      }
		
     public final MibItem entryAt(int n, CtrlWindow ctlg){
          Vector lines = entries;
          if (ctlg != null && ctlg.savedDescription != null)
             lines = ctlg.savedDescription.entriesFor(null);
          if (n >= lines.size())
             return null;
          return (MibItem)lines.elementAt(n);
       }

       /**
        * Returns the entry whose itemId equals position or whose range itemId..rangeEnd contains
        * it; the first match in table order wins.
        */
       final MibItem findEntry(int position, CtrlWindow ctlg){
          MibItem currentEntry = null;
          Vector lines = this.entries;
          if (ctlg != null && ctlg.savedDescription != null)
             lines = ctlg.savedDescription.entriesFor(null);
          for(int i = 0; i < lines.size(); i++){
             currentEntry = (MibItem)lines.elementAt(i);
            if(currentEntry == null) continue; 
                if(currentEntry.itemId == position)
                    return currentEntry; 
                else if(currentEntry.rangeEnd != 0 && position >= currentEntry.itemId &&
                   position <= currentEntry.rangeEnd)
                    return currentEntry;
         }
         return null;
      }
       
      /** Same as stepAt. */
      public final Command getCommand(int lineno){ return stepAt(lineno); }

      public final Command stepAt(int lineno){
            if(lineno >= 0 && lineno < steps.size())
               return (Command)steps.elementAt(lineno);
            return null;
        }
       
/**
 * Links every command that opens a block to the step after the block,
 * using the depth column of the commands.
 */
  private void linkJumps(){               
        int prevCall = 1;
        int level;
        int alm__depth = 0;
        int prev = 0;
        int[] fields =  new  int[20];
        Command opener = null, cmd = null, prevCmd = null;
       if (steps.size() > 1){
        for(int k = 1; k <= steps.size(); k++){
           int j;
           if(k < steps.size())
              j = (cmd = stepAt(k)).depth;
           else
              j = 0;

           if (j > alm__depth){
              fields[alm__depth] = k-1;
           }else if(j < alm__depth){
                   for (level = alm__depth-1; level >= j; level--)
                     if (level < 20 && (opener = stepAt(fields[level])) != null)
                       opener.branchChar = (char)k;
	               }
           else if(mode>0 && prevCall == 0
              && ( prev==5||prev==6))
              prevCmd.branchChar = (char)(k+1);
         alm__depth = j;
         prev = cmd.icall;
         prevCmd = cmd;
         prevCall = cmd.dllIndex;
         }
       }
        
        // start/stop indices are the end of the 'M' and 'P' blocks: the opener's branchContext
        // minus one.
        if(firstIndex != 0)
           startIndex = (int)stepAt(firstIndex-1).branchChar-1;
        if(otherIndex != 0)
           stopIndex = (int)stepAt(otherIndex-1).branchChar-1;
      }
       
      private void resolveLabels(IndexedNames list){
         // Call and goto codes differ by mode: call 112 in mode 0, call 43 and goto 205 otherwise.
         int callGoto=112, goTonum=0;

         if (this.mode != 0){
            callGoto = 43;
            goTonum = 205;                  
         }        
         String cmdText;
         int k2;
         Command cmd3;
         
         for(k2=0; k2 < this.steps.size(); k2++){
            if ((cmd3 = stepAt(k2)).dllIndex == 0)
               cmdText = cmd3.params;
            else
               continue;
            if (cmdText == null) continue;

            // goto commands carry the label as their whole text, others after "goto:"
            boolean isGoto = (cmd3.icall == callGoto) || (cmd3.icall == goTonum);
            int flag = 0;            
            if (isGoto || (flag = cmdText.indexOf("goto:")) != -1) {             

            if(!isGoto)     
               flag += 5;
            // For "goto:" texts, everything after the marker, which is 5 characters long, is the
            // label name.
            cmdText = cmdText.substring(flag);                     
            
            int iLabel = list.indexOfName(cmdText);
            if(iLabel >= 0) 
               cmd3.branchChar = (char)iLabel; 
            else{
               log.warn("invalid label " + "\"" + cmdText + "\"" + " in descriptor "
                  + this.name + " line " + cmd3.column + "\n");
               // An unknown label clears params so the command carries no target.
               cmd3.params = null;
            }
          }          
        }
     }
    
      public final int getTargetCount() {
         return targets.size();
      }

       public final void addTarget(int target) {
          targets.add(Integer.valueOf(target));
       }

       public final int getTarget(int nIndex) {               
          return nIndex < targets.size() ? ((Integer)targets.get(nIndex)).intValue() : 0;
       }
       
       /** The interface (sub-device) set by setSubDevice. */
       public final int getInterfaceIndex() {
          return subDevice;
       }

       public final void setSubDevice(int n) {
          subDevice = n;
       }

       public final void setSelection(int n) {
          selection = n;
       }

       /** Number of '@' items. */
       public final int getRowCount() {
          int n = 0;
          for (int i = 0; entries != null && i < entries.size(); i++)
             if (entries.elementAt(i) != null) n++;
          return n;
       }

       public final String getText() {
          return getName();
       }

       public final String getName() {
          return name;
       }

       public final int getLimit() {
          return limit;
       }

       public final int getFirstIndex() {
          return firstIndex;
       }

       public final int getOtherIndex() {
          return otherIndex;
       }

       public final int getEnd() {
          return end;
       }

       public final int getExtra() {
          return extra;
       }

       public final String getNames() {
          return names;
       }

       public final String getTags() {
          return tags;
       }

       public final int getMode() {
          return mode;
       }

       public final void setMode(int value) {
          mode = value;
       }

       public final int getPhase() {
          return phase;
       }

       public final int getDepth() {
          return depth;
       }

       public final void setPhase(int value) {
          phase = value;
       }

       public final void setEnd(int closeOffset) {
          end = closeOffset;
       }

       public final String getKind(){
          return kind;
      }
       
       final int getSlot(int nIndex){
          return slots[nIndex];
       }
       
       /**
        * The value argument is ignored; the slot is always set to 0.
        */
       final void clearSlot(int nIndex, int value) {
          slots[nIndex] = 0;
       }

       public final String getLabel() {
          return label;
       }

       public final void clearLabel(String name) {
          this.label = null;
       }

       public final int getWidth() {
          return width;
       }

       public final int getHeight() {
          return height;
       }                      

       public final NumRange[] getDrops() {
           return this.drops;
       }

       public final int getIndropIndex() {          
           return indropIndex;
       }

       public final int getDropCount() {
           return dropCount;
       }

       public final boolean hasFront() {
           return hasFront;
       }

       public final boolean hasIndrop() {
           return hasIndrop;
       }

       public final String getKeyName() {          
           return keyName;
       }
       
       @Override
       public String toString(){
          return name;
       }
    }
