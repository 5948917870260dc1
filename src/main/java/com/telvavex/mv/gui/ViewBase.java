/*
 * Base for views that paint from a BinaryReader into an image and expose that image, with size
 * helpers read from the wrapped ImageBase.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.gui.image.ImageBase;

import java.awt.image.BufferedImage;

public abstract class ViewBase
{
    protected ImageBase m_ImageBase;

    public ViewBase(ImageBase image) 
    {
        m_ImageBase = image;
    }

    public abstract void paint(BinaryReader reader);
    public abstract BufferedImage getImage();

    protected final int adjustedSize()
    {
        int width = m_ImageBase.getWidth();
        int height = m_ImageBase.getHeight();
        // Returns the width only when it is exactly half the height, otherwise the height; for
        // example, 32x64 gives 32 and 32x48 gives 48.
        return width == (height / 2) ? width : height;
    }

    protected final int getSize() { return m_ImageBase.getWidth(); }
    protected final int getChildSize() { return m_ImageBase.getChild().getWidth(); }
    @Override
    public String toString() { return this.getClass().toString(); }
}
