package com.hg.docviewer;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The frames of a page change: the new page slides in following a drag (21 from the left, 22 from
 * the right, 23 from the top, 24 from the bottom), any other transition blends the old page into
 * the new.
 */
public class FrameRenderer {

	private BufferedImage from, to, frame;
	private int frames;
	private int transition;

	public FrameRenderer(BufferedImage from, BufferedImage to, int frames, int transition) {
		this.from = from;
		this.to = to;
		this.frames = frames;
		this.transition = transition;
		frame = new BufferedImage(to.getWidth(), to.getHeight(), BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Frame i of frames: the first shows the old page, the last exactly the new one.
	 */
	public BufferedImage renderFrame(int i) {
		double t = frames > 1 ? Math.min(1.0, (double) i / (frames - 1)) : 1.0;
		int w = frame.getWidth();
		int h = frame.getHeight();
		Graphics2D g = frame.createGraphics();
		g.drawImage(from, 0, 0, null);
		if (transition == 21)
			g.drawImage(to, (int) (-w * (1 - t)), 0, null);
		else if (transition == 22)
			g.drawImage(to, (int) (w * (1 - t)), 0, null);
		else if (transition == 23)
			g.drawImage(to, 0, (int) (-h * (1 - t)), null);
		else if (transition == 24)
			g.drawImage(to, 0, (int) (h * (1 - t)), null);
		else {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) t));
			g.drawImage(to, 0, 0, null);
		}
		g.dispose();
		return frame;
	}
}
