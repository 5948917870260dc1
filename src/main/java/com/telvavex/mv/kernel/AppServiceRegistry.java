/*
 * Keeps a process-wide list of service entries read from the tab-separated @data\appservices.txt
 * file, writes that list back in the same column order, and drives periodic checks of each entry.
 * The list is built on the first lookup. A missing file still leaves an empty, non-null list.
 * pollServices does nothing until something has loaded the list. Each poll call advances every
 * entry's counter. When an entry's interval is reached, the call updates that entry's timing state
 * and may launch its configured command in a new control window.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.text.format.Formatter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public final class AppServiceRegistry {

   /**
    * Null until loadServices runs; each load replaces the whole vector, so lookups after a reload
    * see only the entries read from the file.
    */
   public static Vector services = null;


   /**
    * Linear search returning the first entry whose name equals the argument exactly; when out is
    * given, out[0] receives that entry's index or -1 if none matches.
    */
   static ServiceEntry findService(String name, int[] out) {
      int i;
      if(services == null) {
         loadServices();
      }

      for(i = 0; i < services.size(); ++i) {
         ServiceEntry esName = (ServiceEntry)services.elementAt(i);
         if(esName != null && esName.name.equals(name)) {
            if(out != null) {
               out[0] = i;
            }

            return esName;
         }
      }

      if(out != null) {
         out[0] = -1;
      }

      return null;
   }

   public static int loadServices() {
      // The list is replaced before the file is opened, so a missing file leaves an empty list and
      // a return value of 0.
      services = new Vector(10, 2);
      BufferedReader reader = FileUtil.openReader("@data\\appservices", "txt", "r", false);
      if(reader == null) {
         return 0;
      } else {
         BufferedReader[] readers = new BufferedReader[]{reader};
         String filePath = FileUtil.resolvePath("appservices", "txt", "@data");
         CommandHandlers.log.trace("Loading app services");

         String text;
         while((text = FileUtil.readContinuedLine(readers, filePath, false)) != null) {
            // Columns in order are name, type, arguments, path, retries, interval, command, output
            // and error text; columns missing from the end keep the empty or zero defaults below.
            String[] dataStr = AddressUtils.splitFields('\t', text, 10);
            if(dataStr != null) {
               try {
                  int i = dataStr.length;
                  // Blank lines and lines starting with CR or LF add no entry.
                  if(i > 0 && !text.equals("") && text.charAt(0) != 13 && text.charAt(0) != 10) {
                     String type = "";
                     String args = "";
                     String path = "";
                     int maxRetries = 0;
                     int intervalMinutes = 0;
                     String command = "";
                     String output = "";
                     String errorText = "";
                     String eName = dataStr[0];
                     if(i >= 2) {
                        type = dataStr[1];
                     }

                     if(i >= 3) {
                        args = dataStr[2];
                     }

                     if(i >= 4) {
                        path = dataStr[3];
                     }

                     if(i >= 5) {
                        // A non-numeric value here throws, which the catch below logs and turns
                        // into skipping the whole line.
                        maxRetries = Integer.parseInt(dataStr[4]);
                     }

                     if(i >= 6) {
                        intervalMinutes = Integer.parseInt(dataStr[5]);
                     }

                     if(i >= 7) {
                        command = dataStr[6];
                     }

                     if(i >= 8) {
                        // An output or error column that starts with CR or LF is stored as empty.
                        if(dataStr[7].length() > 0 && (dataStr[7].charAt(0) == 10 || dataStr[7].charAt(0) == 13)) {
                           output = "";
                        } else {
                           output = dataStr[7];
                        }
                     }

                     if(i >= 9) {
                        if(dataStr[8].length() > 0 && (dataStr[8].charAt(0) == 10 || dataStr[8].charAt(0) == 13)) {
                           errorText = "";
                        } else {
                           errorText = dataStr[8];
                        }
                     }

                     ServiceEntry service = new ServiceEntry(eName, type, args, path, maxRetries, intervalMinutes, command, output, errorText);
                     services.add(service);
                  }
               } catch (Exception e) {
                  CommandHandlers.log.warn("Bad @data\\appservices.txt file line?", e);
               }
            }
         }

         FileUtil.closeQuietly(reader);
         return services.size();
      }
   }

   /**
    * Returns false only when nothing was ever loaded or the file cannot be opened; a write failure
    * is reported by message and the method still returns true.
    */
   static boolean saveServices() {
      if(services == null) {
         return false;
      } else {
         Writer writer = FileUtil.openWriter("@data\\appservices", "txt", "w", true);
         if(writer == null) {
            return false;
         } else {
            Vector args = new Vector(10, 1);

            try {
               for(int i = 0; i < services.size(); ++i) {
                  ServiceEntry service = (ServiceEntry)services.elementAt(i);
                  if(service != null) {
                     args.setSize(0);
                     args.add(service.name);
                     args.add(service.type);
                     args.add(service.arguments);
                     args.add(service.path);
                     args.add(Integer.valueOf(service.maxRetries));
                     args.add(Integer.valueOf(service.intervalMinutes));
                     args.add(service.command);
                     args.add(service.output);
                     args.add(service.errorText);
                     // Columns follow the order loadServices reads, and each line ends with a tab
                     // and CRLF.
                     Formatter.format(writer, "%s\t%s\t%s\t%s\t%d\t%d\t%s\t%s\t%s\t\r\n", args);
                  }
               }
            } catch (IOException e) {
               MainMvConf.showMessage("cannot write to @data\\appservices.txt");
            }

            FileUtil.closeQuietly(writer);
            return true;
         }
      }
   }

   /**
    * Each call counts one tick for every entry, and an interval of 0 means 60 ticks. For example,
    * an entry with interval 5 calls updateState(5) on every fifth tick once its counter has
    * climbed to zero. Only entries with a nonzero interval and a command other than empty or "-"
    * launch that command.
    */
   public static void pollServices() {
      if(services != null) {
         for(int i = 0; i < services.size(); ++i) {
            ServiceEntry service = (ServiceEntry)services.elementAt(i);
            if(service != null) {
               ++service.pollCounter;
               int maxValue = service.intervalMinutes;
               if(maxValue == 0) {
                  maxValue = 60;
               }

               if(service.pollCounter >= maxValue) {
                  service.updateState(maxValue);
                  service.pollCounter = 0;
                  if(service.intervalMinutes != 0 && !service.command.equals("") && !service.command.equals("-")) {
                     // The service name goes into variable 0 of a new table, and that table's
                     // handle, prefixed with ^, is passed as the command's arguments.
                     VariableTable variables = new VariableTable();
                     Variable var = variables.createVariableAt(0);
                     var.data.setString(service.name, (short)4);
                     String arguments = "^" + MainMvConf.addHandle(variables);
                     new CtrlWindow(null, service.command, MainMvConf.context.owner, null, null, 0, arguments, null, 0, null, null);
                  }
               }
            }
         }

      }
   }
}
