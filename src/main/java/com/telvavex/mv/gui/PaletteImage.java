/*
 * Decodes a palette-based image from a BinaryReader and renders it as ARGB. paint reads the
 * palette, lets the subclass fill indices through readPixels, and then has a PixelReader read from
 * the same reader, so these three reads must stay in this order. getImage maps each index through
 * the palette and takes per-pixel opacity from that PixelReader.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.gui.image.ImageBase;
import com.telvavex.mv.gui.image.PixelReader;

import java.awt.Color;
import java.awt.image.BufferedImage;

public abstract class PaletteImage extends ViewBase {

   private Color[] palette;
   /**
    * Field initializers run after ViewBase's constructor, so getSize() and adjustedSize() already
    * reflect the base image here. indices is row-major.
    */
   protected int[] indices = new int[getSize() * adjustedSize()];
   private PixelReader pixelReader;

   public PaletteImage(final ImageBase base) {
      super(base);
   }

   @Override
   public final void paint(final BinaryReader reader) {
      this.palette = new Color[paletteSize()];
      for (int i = 0, n = paletteSize(); i < n; i++) {
         // Each palette entry is four bytes: blue, green, red and one skipped byte.
         final int b = reader.readByte();
         final int g = reader.readByte();
         final int r = reader.readByte();
         reader.readByte();
         this.palette[i] = new Color(r, g, b);
      }
      readPixels(reader);
      (this.pixelReader = new PixelReader(this.m_ImageBase)).read(reader);
   }

   abstract public void readPixels(BinaryReader reader);

   /**
    * The palette holds at least 2^bitCount entries, or getChildSize() entries when that is larger.
    * For example, 4 bits gives 16 entries, or 20 if the child size is 20.
    */
   private int paletteSize() {
      int maxIndex = getChildSize();
      final int depth = m_ImageBase.getBitCount();
      final int maxCut = 1 << depth;
      if (maxIndex < maxCut) {
         maxIndex = maxCut;
      }
      return maxIndex;
   }

   /**
    * Rounds the byte count up to a multiple of four; for example, width 3 at 24 bits is 9 bytes,
    * which is padded to 12.
    */
   protected static int paddedRowSize(final int imageWidth, final int pixelDepth) {
      double fRowBytes = imageWidth * (pixelDepth / 8.0);
      int rowBytes = (int) Math.ceil(fRowBytes);
      if ((rowBytes & 3) != 0) {
         rowBytes = (rowBytes & ~3) + 4;
      }
      return rowBytes;
   }

   @Override
   public final BufferedImage getImage() {
      final BufferedImage image = new BufferedImage(getSize(), adjustedSize(), BufferedImage.TYPE_INT_ARGB);
      for (int y = 0; y < adjustedSize(); y++) {
         for (int x = 0; x < getSize(); x++) {
            final int index = pixelIndex(x, y);
            // An index outside the palette stops rendering with an exception instead of producing
            // a color.
            if (index >= paletteSize()) throw new IllegalArgumentException("Color index out of range: is " + index + ", max. " + paletteSize());

            int pixelColor = this.palette[index].getRGB();
            if (this.pixelReader.isOpaque(x, y)) {
               pixelColor |= 0xff000000; // alpha
            } else {
               pixelColor &= 0x00ffffff; // transparent
            }
            image.setRGB(x, y, pixelColor);
         }
      }
      return image;
   }

   public final int pixelIndex(final int x, final int y) {
      return this.indices[y * getSize() + x];
   }
}
