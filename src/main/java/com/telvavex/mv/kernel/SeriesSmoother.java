/*
 * Reduces a script's x/y point series to a requested number of evenly spaced points on a
 * background thread started by the constructor, and reports the x range and y extremes back into
 * script variables. The run reads the points and targets from the ScriptState fields and sorts a
 * private copy by x. It then widens the range bounds and resamples only when fewer points are
 * requested than exist. Results are written back, and the script resumed at the following line,
 * only if the owning control window is still tracked or held.
 */
package com.telvavex.mv.kernel;

final class SeriesSmoother extends Thread {

   private ScriptState source;

   public SeriesSmoother(ScriptState source) {
      this.source = source;
      this.start();
   }

   public final void run() {
      Variable maxResult = (Variable)this.source.resultE;
      Variable minResult = (Variable)this.source.resultF;
      Variable minBound = (Variable)this.source.data;
      Variable maxBound = (Variable)this.source.resultA;
      Variable countVar = (Variable)this.source.resultD;
      VariableTable xs = (VariableTable)this.source.resultB;
      VariableTable ys = (VariableTable)this.source.resultC;
      int count = (int)countVar.getLong();
      int target = (int)this.source.startValue;
      // The arrays are sized for the larger of the two counts so they can hold both the input
      // points and the grid.
      int size = target > count? target:count;
      double[] xValues = new double[size];
      double[] yValues = new double[size];
      double[] gridX = new double[size];
      double[] gridY = new double[size];
      CtrlWindow context = this.source.context;
      Command command = this.source.command;
      int last = count - 1;
      int lastTarget = target - 1;
      double minY = 0.0D;
      double maxY = 0.0D;

      int k;
      for(k = 0; k <= last; ++k) {
         xValues[k] = xs.getVariable(k).data.getDouble();
         yValues[k] = ys.getVariable(k).data.getDouble();
         if(k == 0) {
            minY = maxY = yValues[k];
         } else {
            if(yValues[k] < minY) {
               minY = yValues[k];
            }

            if(yValues[k] > maxY) {
               maxY = yValues[k];
            }
         }
      }

      double mn = minBound.data.getDouble();
      double mx = maxBound.data.getDouble();

      int m;
      double tempX;
      double tempY;
      // Exchange sort on x that moves each y with its x; its cost grows with the square of the
      // point count.
      for(k = 0; k <= last - 1; ++k) {
         for(m = k + 1; m <= last; ++m) {
            if(xValues[m] < xValues[k]) {
               tempX = xValues[k];
               xValues[k] = xValues[m];
               xValues[m] = tempX;
               tempY = yValues[k];
               yValues[k] = yValues[m];
               yValues[m] = tempY;
            }
         }
      }

      // A bound of 0.0 counts as unset and is replaced by the data's extreme; a nonzero bound is
      // only widened, never narrowed.
      if(last >= 0 && mn == 0.0D) {
         mn = xValues[0];
      } else if(last >= 0 && xValues[0] < mn) {
         mn = xValues[0];
      }

      // Guarded because xValues[last] would be out of range when count is zero; the lower-bound
      // step above is guarded the same way.
      if(last >= 0) {
         if(mx == 0.0D) {
            mx = xValues[last];
         } else if(xValues[last] > mx) {
            mx = xValues[last];
         }
      }

      // Resample the sorted points onto evenly spaced x positions, averaging the y values of each bucket
      if(target < count) {
         double curX = xValues[0];
         double span = xValues[last] - xValues[0];
         double step = span / (double)target;

         for(k = 0; k <= lastTarget; ++k) {
            gridX[k] = curX;
            curX += step;
         }

         // Example: x from 0 to 10 with target 5 gives a step of 2, grid x values 0, 2, 4, 6 and
         // 8, and a half-window of 1. The bucket at 4 therefore averages the points with x from 3
         // to 5.
         double windowHalf = step / 2.0D;
         int startIndex = 0;

         int idx;
         for(m = 0; m <= lastTarget; ++m) {
            double sum = 0.0D;
            double nValues = 0.0D;

            for(idx = startIndex; idx <= last; ++idx) {
               if(!(xValues[idx] < gridX[m] - windowHalf)) {
                  if(xValues[idx] > gridX[m] + windowHalf) {
                     break;
                  }

                  sum += yValues[idx];
                  ++nValues;
                  // The next bucket's scan resumes at the last counted point, so a point lying
                  // exactly on a shared bucket edge is averaged into both buckets.
                  startIndex = idx;
               }
            }

            // An empty bucket is filled from a neighbour. The last bucket takes the final y, a
            // middle bucket takes the previous bucket's value, and the first bucket takes the
            // first y.
            if(nValues != 0.0D) {
               gridY[m] = sum / nValues;
            } else if(m == lastTarget) {
               gridY[m] = yValues[last];
            } else if(m > 0) {
               gridY[m] = gridY[m - 1];
            } else {
               gridY[m] = yValues[0];
            }
         }

         for(k = 0; k <= lastTarget; ++k) {
            xValues[k] = gridX[k];
            yValues[k] = gridY[k];
         }
      }

      if(MainMvConf.manager.isTracked(context) || MainMvConf.holder.contains(context)) {
         minBound.data.setDouble(mn);
         maxBound.data.setDouble(mx);
         if(target < count) {
            // The stored series gets target grid points plus, at index target, the original
            // largest-x point; xValues[last] still holds that point because only the first target
            // slots were overwritten.
            countVar.setLong(target + 1);
            xs.getVariable(target).data.setDouble(xValues[last]);
            ys.getVariable(target).data.setDouble(yValues[last]);

            for(k = 0; k <= lastTarget; ++k) {
               xs.getVariable(k).data.setDouble(gridX[k]);
               ys.getVariable(k).data.setDouble(gridY[k]);
               // The reported y extremes are recomputed from the grid values alone.
               if(k == 0) {
                  minY = maxY = gridY[k];
               } else {
                  if(gridY[k] < minY) {
                     minY = gridY[k];
                  }

                  if(gridY[k] > maxY) {
                     maxY = gridY[k];
                  }
               }
            }
         }

         if(minResult != null) {
            minResult.data.setDouble(minY);
         }

         if(maxResult != null) {
            maxResult.data.setDouble(maxY);
         }

         // Resumes the script at the line after the command that started this smoothing.
         context.view.gotoLine(command.lineNo + 1);
      }
   }
}
