/*
 * Routes calls that arrive as a frame plus one-element arrays to the GraphGroup that MainMvConf
 * maps to that frame, in parallel families for spdm, line and bars plots. Open methods unpack an
 * argument array by fixed positions into a PlotCommand and send it with 'o'. Update sends 'u' with
 * up to 48 samples converted to doubles, add sends 'a', close sends 'c' and delete sends 'd'; add
 * and delete exist only for line and bars. Counts and styles may carry an offset of 100 or 1000
 * that is stripped before use, with 1000 selecting double-typed values. Each open and update sets
 * group.scratch before sending.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.MainMvConf;

import javax.swing.JFrame;

public class Grp
{
  /**
   * Uses findGroup and returns quietly when no group is registered for the frame; otherwise the
   * group's dialogs are closed before the frame's entry is removed from MainMvConf.
   */
  public static void grpEnd(JFrame frame) {  
		      GraphGroup group;
		   if ((group = MainMvConf.findGroup((DialogFrame)frame)) != null)
		     {
		       group.closeAllDialogs();
		         MainMvConf.removeGroup((DialogFrame) frame);
		       }
		     }
  
  /**
   * Only the first element of each array is used, narrowed to int, and nothing happens when the
   * frame has no group.
   */
  public static void grpOperation(JFrame frame, long[] operation, long[] value)
  {
    GraphGroup group;
    if ((group = MainMvConf.getGraphGroup((DialogFrame)frame)) != null)
    {
      ((GraphGroup)group).toggleOption((int)operation[0], (int)value[0]);
    }
    
  }

  public static void grpTile(JFrame frame)
  {
      GraphGroup group;
    (group = MainMvConf.getGraphGroup((DialogFrame)frame)).arrangeWindows();
  }


  /**
   * Copies the first countAndMode[0] samples into fixed 48-slot arrays and sends them with 'u'.
   * Times are divided by 100: long input uses integer division, so 250 becomes 2.0, while double
   * input 250.0 becomes 2.5. Slots past the count get value 0 and repeat the last real time, so
   * with a count of 3, slots 3 to 47 carry sampleTimes[2]; with a count of 0 every slot is zero.
   * values and times must hold at least min(count, 48) entries.
   */
  public static void spdmUpdate(JFrame frame, long[] countAndMode, long[] scratchValue, Object[] values, Object[] times)
  {
    double[] sampleValues = new double[48];
    double[] sampleTimes = new double[48];
    GraphGroup group = MainMvConf.getGraphGroup((DialogFrame)frame);
    // counts from 100 / 1000 up carry the value type: 0 and 1 are long, 2 is double
    int i = 0;
    // The offset is subtracted in the caller's own array, so after the call countAndMode[0] holds
    // the plain count; for example 1003 becomes 3 with double reads, and 103 becomes 3 with long
    // reads.
    if (countAndMode[0] >= 100L)
    {
      if (countAndMode[0] >= 1000L)
      {
        countAndMode[0] -= 1000L;
        i = 2;
      }
      else
      {
        countAndMode[0] -= 100L;
        i = 1;
      }
    }

    for (int j = 0; j < 48; j++)
    {
      if (j < countAndMode[0])
      {
        // Mode 1 reads the same long arrays as mode 0; only mode 2 switches to double arrays.
        if ((i == 0) || (i == 1))
        {
          sampleValues[j] = ((long[])values[j])[0];
          sampleTimes[j] = (((long[])times[j])[0]/100L);
        }
        else
        {
          sampleValues[j] = ((double[])values[j])[0];
          sampleTimes[j] = (((double[])times[j])[0]/100);
        }
      }
      else
      {
        sampleValues[j] = 0.0D;
        // Padding can reuse the last filled time because slots are written in index order, so that
        // slot is already set when the first padded slot is reached.
        if (countAndMode[0] > 0L)
          sampleTimes[j] = sampleTimes[((int)countAndMode[0] - 1)];
        else {
          sampleTimes[j] = 0.0D;
        }
      }
    }

    // scratch is assigned before the command is sent, so any use of it while handling 'u' sees
    // this call's value.
    group.scratch = (int)scratchValue[0];
    group.spdmCommand('u', sampleValues, sampleTimes, null);
  }

  /**
   * Builds the same 48-slot arrays as spdmUpdate but forwards them only when the first sample's
   * time, truncated to long, differs from group.currentTime. When it matches, neither the
   * recording nor the line command runs, though scratch is still updated.
   */
  public static void lineUpdate(JFrame frame, long[] countAndMode, long[] scratchValue, Object[] values, Object[] times)
  {
    double[] sampleValues = new double[48];
    double[] sampleTimes = new double[48];
    GraphGroup group = MainMvConf.getGraphGroup((DialogFrame)frame);
    int i = 0;
    if (countAndMode[0] >= 100L)
    {
      if (countAndMode[0] >= 1000L)
      {
        countAndMode[0] -= 1000L;
        i = 2;
      }
      else
      {
        countAndMode[0] -= 100L;
        i = 1;
      }
    }

    for (int j = 0; j < 48; j++)
    {
      if (j < countAndMode[0])
      {
        if ((i == 0) || (i == 1))
        {
          sampleValues[j] = ((long[])values[j])[0];
        sampleTimes[j] = ((long[])times[j])[0]/100L;
        }
        else
        {
          sampleValues[j] = ((double[])values[j])[0];
          sampleTimes[j] = (((double[])times[j])[0]/100);
        }
      }
      else
      {
        sampleValues[j] = 0d;
        if (countAndMode[0] > 0L)
        	sampleTimes[j] = sampleTimes[((int)countAndMode[0] - 1)];
        else {
        	sampleTimes[j] = 0d;
        }
      }
    }

    group.scratch = (int)scratchValue[0];
    if (group.currentTime != (long)sampleTimes[0])
    {
      group.recordSample(sampleValues, sampleTimes);
      group.lineCommand('u', sampleValues, sampleTimes, null);
    }

  }

  /**
   * Same conversion and padding as spdmUpdate, sent to the bars view without any time check.
   */
  public static void barsUpdate(JFrame frame, long[] countAndMode, long[] scratchValue, Object[] values, Object[] times)
  {
    double[] sampleValues = new double[48];
    double[] sampleTimes = new double[48];
    GraphGroup group = MainMvConf.getGraphGroup((DialogFrame)frame);
    int i = 0;
    if (countAndMode[0] >= 100L)
    {
      if (countAndMode[0] >= 1000L)
      {
        countAndMode[0] -= 1000L;
        i = 2;
      }
      else
      {
        countAndMode[0] -= 100L;
        i = 1;
      }
    }

    for (int j = 0; j < 48; j++)
    {
      if (j < countAndMode[0])
      {
        if ((i == 0) || (i == 1))
        {
          sampleValues[j] = ((long[])values[j])[0];
          sampleTimes[j] = ((long[])times[j])[0]/100L;
        }
        else
        {
          sampleValues[j] = ((double[])values[j])[0];
          sampleTimes[j] = (((double[])times[j])[0]/100);
        }
      }
      else
      {
        sampleValues[j] = 0.0D;
        if (countAndMode[0] > 0L)
        	sampleTimes[j] = sampleTimes[((int)countAndMode[0] - 1)];
        else {
        	sampleTimes[j] = 0.0D;
        }
      }
    }

    group.scratch = (int)scratchValue[0];
    group.barsCommand('u', sampleValues, sampleTimes, null);
  }

  /**
   * Reads args by position. Slots 0 to 2 are StringBuffer texts, 3 to 5 are bounds, 9 is the
   * flagged style value, 10 is the scratch value, and 11 and 12 are two more ints. The PlotCommand
   * gets an empty fourth text, zero for its two extra bounds and -1 as its index.
   */
  public static void spdmOpen(JFrame frame, long[] id, Object[] args)
  {
    GraphGroup group = MainMvConf.getGraphGroup((DialogFrame)frame);
    String str1 = ((StringBuffer)args[0]).toString();
    String str2 = ((StringBuffer)args[1]).toString();
    String str3 = ((StringBuffer)args[2]).toString();

    // args[9] is always read as long[] whatever flag it carries; for example 1005 gives style 5
    // with double bounds, and 105 gives 5 with long bounds.
    int i = (int)(((long[])args[9])[0]);
    int j = 0;
    double d1;
    double d2;
    double d3;
    // As in the update methods, the tests here are inclusive: 100 itself is treated as flagged
    // and becomes 0.
    if (i >= 100)
    {
      if (i >= 1000)
      {
        i -= 1000;
        j = 2;
      }
      else
      {
        i -= 100;
        j = 3;
      }
    }

    // j 0 and 3 read the bounds as long, as the Update functions do; j 2 reads them as double.
    if (j == 0 || j == 3)
    {
    	d1 = ((long[])args[3])[0];
    	d2 = ((long[])args[4])[0];
    	d3 = ((long[])args[5])[0];
    }
    else
    {
    	d1 = ((double[])args[3])[0];
    	d2 = ((double[])args[4])[0];
    	d3 = ((double[])args[5])[0];
    }

    int k = (int)(((long[])args[11])[0]);
    int m = (int)(((long[])args[12])[0]);
    int i1 = (int)(((long[])args[10])[0]);

    PlotCommand command = new PlotCommand(str1, str2, str3, d1, d2, d3, "", 0.0D, 0.0D, i, i1, k, m, id[0],-1);
    group.scratch = i1;
    group.spdmCommand('o', null, null, command);
  }

  /**
   * Unpacks the same positions as spdmOpen, plus args[6] as a fourth text and args[7] and args[8]
   * as two more bounds, read with the same long or double type as args[3] to args[5]. args[13]
   * supplies the command's index when the array has at least 14 entries; shorter arrays get -1.
   */
  public static void lineOpen(JFrame frame, long[] id, Object[] args)
  {
    GraphGroup group = MainMvConf.getGraphGroup((DialogFrame)frame);
    String str1 = ((StringBuffer)args[0]).toString();
    String str2 = ((StringBuffer)args[1]).toString();
    String str3 = ((StringBuffer)args[2]).toString();
    String str4 = ((StringBuffer)args[6]).toString();

    int i = (int)(((long[])args[9])[0]);
    int j = 0;
    double d1;
    double d2 ;
    double d3 ;
    double d4;
    double d5;
    if (i >= 100)
    {
      if (i >= 1000)
      {
        i -= 1000;
        j = 2;
      }
      else
      {
        i -= 100;
        j = 3;
      }
    }

    if (j == 0 || j == 3)
    {
    	d1 = ((long[])args[3])[0];
    	d2 = ((long[])args[4])[0];
    	d3 = ((long[])args[5])[0];
      d4 = ((long[])args[7])[0];
      d5 = ((long[])args[8])[0];
    }
    else
    {
    	d1 = ((double[])args[3])[0];
    	d2 = ((double[])args[4])[0];
    	d3 = ((double[])args[5])[0];
      d4 = ((double[])args[7])[0];
      d5 = ((double[])args[8])[0];
    }

    int k = (int)(((long[])args[11])[0]);
    int m = (int)(((long[])args[12])[0]);
    int i1 = (int)(((long[])args[10])[0]);

    int idx=-1;
    if (args.length >=14)
    	idx = (int)(((long[])args[13])[0]);
    PlotCommand command = new PlotCommand(str1, str2, str3, d1, d2, d3, str4, d4, d5, i, i1, k, m, id[0],idx);
    group.scratch = i1;
    group.lineCommand('o', null, null, command);
  }

  /**
   * Identical unpacking to lineOpen, sent to the bars view.
   */
  public static void barsOpen(JFrame frame, long[] id, Object[] args)
  {
    GraphGroup group = MainMvConf.getGraphGroup((DialogFrame)frame);
    String str1 = ((StringBuffer)args[0]).toString();
    String str2 = ((StringBuffer)args[1]).toString();
    String str3 = ((StringBuffer)args[2]).toString();
    String str4 = ((StringBuffer)args[6]).toString();

    int i = (int)(((long[])args[9])[0]);
    int j = 0;
    double d1;
    double d2;
    double d3 ;
    double d4 ;
    double d5;
    if (i >= 100)
    {
      if (i >= 1000)
      {
        i -= 1000;
        j = 2;
      }
      else
      {
        i -= 100;
        j = 3;
      }
    }

    if (j == 0 || j == 3)
    {
      d1 = ((long[])args[3])[0];
      d2 = ((long[])args[4])[0];
      d3 = ((long[])args[5])[0];
      d4 = ((long[])args[7])[0];
      d5 = ((long[])args[8])[0];
    }
    else
    {
      d1 = ((double[])args[3])[0];
      d2 = ((double[])args[4])[0];
      d3 = ((double[])args[5])[0];
      d4 = ((double[])args[7])[0];
      d5 = ((double[])args[8])[0];
    }

    int k = (int)(((long[])args[11])[0]);
    int m = (int)(((long[])args[12])[0]);
    int i1 = (int)(((long[])args[10])[0]);
    int idx=-1;
    if (args.length >=14)
    	idx = (int)(((long[])args[13])[0]);

    PlotCommand command = new PlotCommand(str1, str2, str3, d1, d2, d3, str4, d4, d5, i, i1, k, m, id[0],idx);
    group.scratch = i1;
    group.barsCommand('o', null, null, command);
  }

  /**
   * Ignores ids of 48 or more, the same limit as the 48 sample slots the update methods fill.
   * Otherwise it builds a short PlotCommand from the text in args[0], the ints at args[11] and
   * args[12] and the optional index at args[13].
   */
  public static void lineAdd(JFrame frame, long[] id, Object[] args)
  {
    GraphGroup group = MainMvConf.getGraphGroup((DialogFrame)frame);
    if (id[0] >= 48L)
    {
      return;
    }

    String str = ((StringBuffer)args[0]).toString();

    int i = (int)(((long[])args[11])[0]);
    int j = (int)(((long[])args[12])[0]);
    int idx=-1;
    if (args.length >=14)
    	idx = (int)(((long[])args[13])[0]);
    PlotCommand command = new PlotCommand(str, i, j, id[0],idx);
    group.lineCommand('a', null, null, command);
  }

  /**
   * Same id check and argument layout as lineAdd, sent to the bars view.
   */
  public static void barsAdd(JFrame frame, long[] id, Object[] args)
  {
    GraphGroup group = MainMvConf.getGraphGroup((DialogFrame)frame);
    if (id[0] >= 48L)
    {
      return;
    }

    String str = ((StringBuffer)args[0]).toString();

    int i = (int)(((long[])args[11])[0]);
    int j = (int)(((long[])args[12])[0]);
    int idx=-1;
    if (args.length >=14)
        	idx = (int)(((long[])args[13])[0]);
    PlotCommand command = new PlotCommand(str, i, j, id[0],idx);
    group.barsCommand('a', null, null, command);
  }

  /**
   * Close and delete commands carry only the id, with -1 as the index.
   */
  public static void spdmClose(JFrame frame, long[] id)
  {
    MainMvConf.getGraphGroup((DialogFrame)frame).spdmCommand('c', null, null, new PlotCommand(id[0],-1));
  }

  public static void lineClose(JFrame frame, long[] id)
  {
    MainMvConf.getGraphGroup((DialogFrame)frame).lineCommand('c', null, null, new PlotCommand(id[0],-1));
  }

  public static void barsClose(JFrame frame, long[] id)
  {
    MainMvConf.getGraphGroup((DialogFrame)frame).barsCommand('c', null, null, new PlotCommand(id[0],-1));
  }

  /**
   * Delete exists for line and bars only and sends 'd' where close sends 'c'.
   */
  public static void lineDelete(JFrame frame, long[] id)
  {
    MainMvConf.getGraphGroup((DialogFrame)frame).lineCommand('d', null, null, new PlotCommand(id[0],-1));
  }

  public static void barsDelete(JFrame frame, long[] id)
  {
    MainMvConf.getGraphGroup((DialogFrame)frame).barsCommand('d', null, null, new PlotCommand(id[0],-1));
  }
}
