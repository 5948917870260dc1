/*
 * The base for image views that hold one int per pixel, sized width times adjusted height.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.gui.image.ImageBase;

public abstract class PixelBuffer extends ViewBase {
   protected int[] pixels = new int[getSize() * adjustedSize()];

   public PixelBuffer(final ImageBase base) {
      super(base);
   }
}
