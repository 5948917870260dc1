/*
 * Creates printable writers and routes output either to them or to ordinary writers. Writers from
 * createWriter are kept in a static list: writeLine adds to their header text or body lines, and
 * closeWriter prints them and drops them from the list. Any other writer gets each line followed
 * by CRLF and is closed quietly.
 */
package com.telvavex.mv.gui;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class WriterRegistry 
{
    static final Logger log=Logger.getLogger(WriterRegistry.class.getName());
    /**
     * Membership in this list, not just the type, decides whether a writer is treated as
     * printable; closeWriter removes the writer after printing.
     */
    private static Vector buffers = new Vector(10, 12);

    public static BufferedReader openReader() { return null; }
    public static Writer createWriter(CtrlWindow panel)
    {
        PrintableWriter printablewriter = new PrintableWriter(panel);
        buffers.add(printablewriter);
        return printablewriter;
    }
    
    public static boolean writeLine(Writer writer, int nWidths, int widths[], String line, boolean break2lines)
    {
        boolean result = false;
        if(!(writer instanceof PrintableWriter) || buffers.indexOf(writer) == -1)
            try {
                writer.append(line).append("\r\n");
                result = true;
            }
            catch(IOException ioexception) {
                log.error("IO error writing to file");
            }
        else
        {
            PrintableWriter printablewriter = (PrintableWriter)writer;
            line = nWidths != 0 ? alignString(nWidths, widths, line) : line;
            // With break2lines, the line joins the header text with '\n'. Otherwise it is split at
            // each '\n' into separate body lines, so "a\nb" adds "a" and "b".
            if(break2lines)
                printablewriter.text = AddressUtils.joinParts(printablewriter.text, line, '\n');
            else
            {              
                int newline;
                for(; (newline = line.indexOf('\n')) != -1; line = line.substring(newline + 1))
                    printablewriter.lines.add(line.substring(0, newline));
                printablewriter.lines.add(line);
            }
            result = true;
        }
        return result;
    }

     /**
      * Leading newlines are kept. Each of the first nWidths tab-separated fields is trimmed and,
      * when shorter than widths[i], padded to widths[i] + 1 characters; every other field gets one
      * trailing space. For example, widths {5} and "ab\tcd" give "ab    cd ". widths must hold at
      * least nWidths entries when there are that many fields.
      */
     private static String alignString(int nWidths, int widths[], String line)
      {
         String outLine = "";
             // keep the leading newlines
         int currentPos = 0;
         for(; currentPos < line.length() && line.charAt(currentPos) == '\n'; currentPos++)
                outLine += "\n";

            
             // parse the line 
         String arrParts[] = AddressUtils.splitFields('\t', line.substring(currentPos), 30);
         int realParts = arrParts.length;
         if(realParts > nWidths)
             realParts = nWidths;
         for(int partIndex = 0; partIndex < arrParts.length; partIndex++)
         {
              // pad to the widths, if we have them
             int space = 0;
             if(partIndex < realParts)
                 {
                        arrParts[partIndex] = arrParts[partIndex].trim();
                        int stringpartLength = arrParts[partIndex].length();
                         space = widths[partIndex] - stringpartLength;
                 }
             if(space > 0)
                 {
                        outLine += arrParts[partIndex];
                        for(int i = 0; i < space + 1; i++)
                         
                            outLine += " ";
                 }
                 else
                 {
                        outLine += arrParts[partIndex] + " ";
                   }
         }
	  return outLine;
     }

    public static void closeWriter(Writer writer)
    {
        int i;
        // A registered printable writer is printed and then removed. Anything else, including a
        // printable writer that was already closed, is closed quietly through FileUtil.
        if(writer instanceof PrintableWriter && (i = buffers.indexOf(writer)) != -1)
        {
            ((PrintableWriter)writer).printDocument();
            buffers.remove(i);
        } else
        {
            FileUtil.closeQuietly(writer);
        }
    }

    
}
