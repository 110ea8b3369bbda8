/*
 * Paints the public image scaled to fit inside the component, keeping its aspect ratio and
 * centring it, after filling the whole area with the background colour.
 */
package com.hg.docviewer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImagePanel extends JComponent
{
	public BufferedImage image;
	
	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) 
		{
			double scale;
			// If the image is relatively wider than the panel, it fits the width, otherwise the
			// height. For example, a 400x200 image in a 100x100 panel gives 2 > 1, so scale is
			// 0.25 and it is drawn 100x50 at y 25.
			if ((double)image.getWidth() / image.getHeight() > (double)getWidth() / getHeight())
			{
				scale = (double)getWidth() / image.getWidth();
			}
			else
			{
				scale = (double)getHeight() / image.getHeight();
			}
			
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			g.drawImage(image, 
				(getWidth() - (int)(image.getWidth() * scale)) / 2,
				(getHeight() - (int)(image.getHeight() * scale)) / 2,
				(int)(image.getWidth() * scale), (int)(image.getHeight() * scale), null);
		}
	}
}
