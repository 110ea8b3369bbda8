/*
 * Shows one page of a PrintableDocument scaled into the component, centred on black, and animates
 * page turns on a background thread. setBounds works out the scale and allocates pageImage and
 * backBuffer. showPage clamps the target, updates the page field, then does one of three things:
 * draws into backBuffer for a FrameRenderer transition, lets an already rendered page play its own
 * slide frames, or, with animation off, paints straight into pageImage. Mouse points are mapped
 * back to page units to find links and tooltips.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class PageView extends JComponent implements Runnable {

	private boolean keepAspect = true;

	protected ToolbarViewer viewer;
	public PrintableDocument document;
	public JTextField pageField;
	/**
	 * Pixels per page unit on each axis, set by setBounds. They are equal while the aspect is
	 * kept, and 0.0 until the first positive-size setBounds.
	 */
	protected double scaleX, scaleY;
	public int currentPage = -1;
	/**
	 * Read by the next frame animation for its FrameRenderer and then reset to -1.
	 */
	protected int transition = -1;
	/**
	 * Tells run which loop to play: true plays FrameRenderer frames, false plays the page's own
	 * slide frames.
	 */
	private boolean animating;
	/**
	 * Replaced on every startAnimation. Each animation loop captures it at start and stops once
	 * the field no longer matches.
	 */
	private long renderToken;
	public BufferedImage pageImage, backBuffer;
	public JPopupMenu popupMenu;

	private static final int DEFAULT_SCALE = 1;
	private static final int DEFAULT_FPS = 24;
	private static final int FRAME_TIME = 1000 / DEFAULT_FPS;

	private Object[] hitLink; // link under mouse cursor
	private boolean animationEnabled = true;

	public PageView(ToolbarViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * With a positive size this reads document, so a document must be set first. With the aspect
	 * kept, the tighter axis sets one scale for both. For example, a 600x800 page in a 1000x500
	 * component has ratio 0.75, not above 2.0, so the scale is 500/800 = 0.625 and the images are
	 * 375x500.
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (width > 0 && height > 0) { // calculate scales and render
			Rectangle bounds = getBounds();
			if (keepAspect) {
				if ((double) document.pageWidth / document.pageHeight > (double) bounds.width
						/ bounds.height) {
					scaleX = (double) bounds.width / document.pageWidth;
				} else {
					scaleX = (double) bounds.height / document.pageHeight;
				}
				scaleY = scaleX;
			} else {
				scaleX = (double) bounds.width / document.pageWidth;
				scaleY = (double) bounds.height / document.pageHeight;
			}
			// Both buffers are reallocated at the scaled size on every positive resize, and the
			// current page is then redrawn into them.
			pageImage = new BufferedImage((int) (document.pageWidth * scaleX),
					(int) (document.pageHeight * scaleY),
					BufferedImage.TYPE_INT_RGB);
			backBuffer = new BufferedImage(
					(int) (document.pageWidth * scaleX), (int) (document.pageHeight * scaleY),
					BufferedImage.TYPE_INT_RGB);
			showPage(currentPage);
		}
	}

	/**
	 * Draws only once setBounds has allocated pageImage; until then the page is drawn on the first
	 * positive resize.
	 */
	public void setDocument(PrintableDocument document) {
		this.document = document;
		if (pageImage != null)
			showPage(currentPage);
	}

	public void nextPage() {
		showPage(currentPage + 1);
	}

	public void prevPage() {
		showPage(currentPage - 1);
	}

	public void showPage(int ref) {
		// Below 0 clamps to page 0 and past the end to the last page, doing nothing if already
		// there but dropping a drag's transition, so that the next turn does not take it.
		if (ref < 0) {
			if (currentPage == 0) {
				transition = -1;
				return;
			}
			currentPage = 0;
		} else if (ref > document.pageCount - 1) {
			if (currentPage == document.pageCount - 1) {
				transition = -1;
				return;
			}
			currentPage = document.pageCount - 1;
		} else
			currentPage = ref;
		if(pageField != null){
			pageField.setText(String.valueOf(currentPage + 1));
		}
		
		if (currentPage >= 0 && currentPage < document.pageCount
				&& (pageImage != null || backBuffer != null)) {
			final Page page = document.getPage(currentPage);
			// An already rendered page is rendered at the current scale and then plays its own
			// slide frames into pageImage. Otherwise the page is painted here.
			if (animationEnabled && page.isRendered()) {
				page.renderScaled(scaleX, scaleY);
				startAnimation(false);
			} else {
				Graphics2D g;
				// A transition of -2 draws straight into pageImage and repaints, with no animation.
				if (animationEnabled && transition != -2) {
					g = (Graphics2D) backBuffer.getGraphics();
				}else{
					g = (Graphics2D) pageImage.getGraphics();
				}
				// setBounds allocates backBuffer and pageImage at the same size, so these bounds
				// fit either target.
				Rectangle bounds = new Rectangle(0, 0, backBuffer.getWidth(),
						backBuffer.getHeight());
				Color oldColor = g.getColor();
				// The white fill comes before the scale so it covers the image in pixels; the
				// background and page are then drawn in page units.
				g.setColor(Color.WHITE);
				g.fill(bounds);
				g.setColor(oldColor);
				g.scale(scaleX, scaleY);
				PrintableDocument.applyRenderingHints(g);
				if (document.getBackgroundImage() != null) {
					g.drawImage(document.getBackgroundImage(), null, 0, 0);
				}
				page.paint(g, true);
				if (animationEnabled && transition != -2) {
					startAnimation(true);
				} else {
					repaint();
				}
			}
		}
	}

	/**
	 * Each call starts a new thread with a new token, so an animation already running ends at its
	 * next token check.
	 */
	private void startAnimation(boolean switchImages) {
		animating = switchImages;
		Random rand = new Random();
		renderToken = System.currentTimeMillis() + rand.nextInt();
		new Thread(this).start();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		PrintableDocument.applyRenderingHints(g2D);
		Rectangle bounds = getVisibleRect();
		g2D.setColor(Color.BLACK);
		g2D.fill(bounds);
		// Centres the image. For example, a 375x500 image in a 1000x500 view is drawn at (312, 0),
		// and link highlights use the same offset.
		g2D.drawImage(pageImage, null, (bounds.width - pageImage.getWidth())
				/ 2, (bounds.height - pageImage.getHeight()) / 2);
		if (hitLink != null) { // highlight hovered link
			ViewerBase.drawHighlight(g2D, (Shape) hitLink[1], new Point(
					(bounds.width - pageImage.getWidth()) / 2,
					(bounds.height - pageImage.getHeight()) / 2), scaleX,
					scaleY);
		}
	}

	public void run() {
		if (animating)
			animateFrames();
		else
			animateSlide();
	}

	/**
	 * Plays DEFAULT_FPS frames, swapping each into pageImage and painting it at once. Frames are
	 * paced to FRAME_TIME, which is 1000 / 24 = 41 ms by integer division.
	 */
	private void animateFrames() {
		// The renderer takes the prior transition value, after which it is reset to -1.
		FrameRenderer renderer = new FrameRenderer(pageImage, backBuffer,
				DEFAULT_FPS, transition);
		transition = -1;

		long lastTime = 0;
		long currentToken = renderToken;

		Rectangle bounds = getVisibleRect();
		for (int i = 0; i < DEFAULT_FPS; i++) {
			if (currentToken != renderToken)
				break;
			lastTime = System.currentTimeMillis();
			pageImage = renderer.renderFrame(i);
			paintImmediately(bounds);
			try {
				long dt = System.currentTimeMillis() - lastTime;
				if (dt < FRAME_TIME) {
					Thread.sleep(FRAME_TIME - dt);
				} else { // skip ahead
					// A slow frame skips frames. For example, 100 ms spent gives ceil((100 - 41) /
					// 41) = 2, added to i before the loop's own step.
					i += Math.ceil((double) (dt - FRAME_TIME) / FRAME_TIME);
					// Capping at DEFAULT_FPS-2 means the loop increment lands on the last frame, so
					// that frame is always drawn.
					if (i > DEFAULT_FPS - 2) { // reserve at least one frame
						i = DEFAULT_FPS - 2;
					}
				}
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Draws into pageImage through one Graphics taken at the start, clearing to white before each
	 * frame. page.renderFrame returns true once the page's animation is over.
	 */
	public void animateSlide() {
		long lastTime = 0;
		long currentToken = renderToken;
		int animationType = 0;
		boolean stopAnimation = false;
		Graphics2D animationG = (Graphics2D) pageImage.getGraphics();
		PrintableDocument.applyRenderingHints(animationG);

		Page page = document.getPage(currentPage);
		Rectangle bounds = getVisibleRect();
		// Plays each animation type in turn until the page reports done. The token is only
		// rechecked after a full pass of DEFAULT_FPS frames.
		animate: while (currentToken == renderToken) {
			for (int i = 0; i < DEFAULT_FPS; i++) {
				lastTime = System.currentTimeMillis();
				animationG.setColor(Color.WHITE);
				animationG.fillRect(0, 0, pageImage.getWidth(), pageImage
						.getHeight());
				stopAnimation = page.renderFrame(animationG, animationType, i);
				paintImmediately(bounds);
				if (stopAnimation)
					break animate;
				long dt = System.currentTimeMillis() - lastTime;
				if (dt < FRAME_TIME) {
					try {
						Thread.sleep(FRAME_TIME - dt);
					} catch (InterruptedException ex2) {
					}
				} else { // skip ahead
					i += Math.ceil((double) (dt - FRAME_TIME) / FRAME_TIME);
					if (i > DEFAULT_FPS - 2) { // reserve at least one frame
						i = DEFAULT_FPS - 2;
					}
				}
			}
			animationType++;
		}
		// Final repaint after the loop ends, either because the page finished or because a newer
		// token replaced this one.
		repaint();
	}

	public String getDocumentName() {
		return document.title;
	}

	public void showPageOffset(int offset) {
		showPage(currentPage + offset);
	}

	public void printPage() {
		viewer.viewer.print();
	}

	public void resetType() {
		viewer.viewer.setType(JpdViewer.TYPE_DOC);
	}

	public void showPopup(Point position) {
		popupMenu.show(this, position.x, position.y);
	}

	public void firstPage() {
		showPage(0);
	}

	public void lastPage() {
		showPage(document.pageCount - 1);
	}

	/**
	 * Called on each mouse move. Cursor and tooltip are set every time, but a repaint happens only
	 * when the hovered link changes.
	 */
	public void updateHover(Point position) {
		Object[] hit = findLinkAt(position);
		if (hit != null) {
			// Compares by identity, so a new array for the same link also repaints.
			if (hitLink != hit) {
				hitLink = hit;
				repaint();
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			if (hitLink != null) {
				hitLink = null;
				repaint();
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		Object[] tooltip = findTooltipAt(position);
		if (tooltip != null) {
			setToolTipText((String) tooltip[0]);
		} else {
			setToolTipText(null);
		}
	}

	/**
	 * Maps a component point to page units by removing the centring offset and dividing by the
	 * scale. For example, with offset (312, 0) and scale 0.625, point (412, 100) becomes (160,
	 * 160). Entry 0 of the result is the link text and entry 1 its shape.
	 */
	private Object[] findLinkAt(Point point) {
		if (currentPage >= 0 && currentPage < document.pageCount) {
			Rectangle bounds = getVisibleRect();
			Page page = document.getPage(currentPage);
			int x = (int) ((point.x - (bounds.width - pageImage.getWidth()) / 2) / scaleX);
			int y = (int) ((point.y - (bounds.height - pageImage.getHeight()) / 2) / scaleY);
			return page.getLinkAt(x, y);
		}
		return null;
	}

	/**
	 * Uses the same mapping as findLinkAt; entry 0 of the result is the tooltip text.
	 */
	private Object[] findTooltipAt(Point point) {
		if (currentPage >= 0 && currentPage < document.pageCount) {
			Rectangle bounds = getVisibleRect();
			Page page = document.getPage(currentPage);
			int x = (int) ((point.x - (bounds.width - pageImage.getWidth()) / 2) / scaleX);
			int y = (int) ((point.y - (bounds.height - pageImage.getHeight()) / 2) / scaleY);
			return page.getTooltipAt(x, y);
		}
		return null;
	}

	/**
	 * "#:name" goes to an outline entry, and "#n" or "#n,..." goes to 1-based page n.
	 * Bad numbers are ignored, and anything else goes to the viewer as an external link. A click
	 * on no link turns the page.
	 */
	public void followLink(Point position) {
		Object[] hit = findLinkAt(position);
		if (hit != null) {
			String link = (String) hit[0];
			if (link.startsWith("#")) { // move to page
				if (link.startsWith("#:")) { // bookmark
					Heading heading = viewer.findOutlineEntry(link.substring(2));
					if (heading != null) {
						showPage(heading.page);
					}
				} else {
					String[] parts = link.substring(1).split(",");
					if (parts.length > 0) {
						try {
							// Only the first part is read, and showPage clamps the index, so "#0"
							// lands on the first page.
							showPage(Integer.parseInt(parts[0]) - 1);
						} catch (Exception ex) {
						}
					}
				}
			} else { // external link
				viewer.viewer.go(link);
			}
		} else {
			nextPage();
		}
	}

	/**
	 * A change redraws the current page at once, if a document is set, so the new mode takes
	 * effect.
	 */
	public void setAnimationEnabled(boolean b) {
		if (animationEnabled != b) {
			animationEnabled = b;
			if (document != null)
				showPage(currentPage);
		}
	}

	/**
	 * Reapplying the current bounds runs the overridden setBounds, which recomputes scales and
	 * buffers and redraws.
	 */
	public void setKeepAspect(boolean keep) {
		if (keep != keepAspect) {
			keepAspect = keep;
			setBounds(getBounds());
		}
	}

	/**
	 * Back and forward keys each turn one page. G opens the dialog only with Control held, and
	 * other keys are ignored.
	 */
	protected void handleKey(KeyEvent e) {
		int key = e.getKeyCode();
		if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_UP
				|| key == KeyEvent.VK_PAGE_UP || key == KeyEvent.VK_BACK_SPACE) {
			prevPage();
		} else if (key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_DOWN
				|| key == KeyEvent.VK_PAGE_DOWN || key == KeyEvent.VK_ENTER) {
			nextPage();
		} else if (key == KeyEvent.VK_HOME) {
			firstPage();
		} else if (key == KeyEvent.VK_END) {
			lastPage();
		} else if (e.isControlDown() && key == KeyEvent.VK_G) {
			gotoPageDialog();
		}
	}

	/**
	 * Cancel returns null and does nothing. Text that is not a number is ignored, and numbers
	 * outside the shown range are clamped by showPage.
	 */
	public void gotoPageDialog() {
		String range = "(1~" + document.pageCount + ")";
		String pageNum = JOptionPane.showInputDialog(this,
				Resource.getString("ToPage")+range, String.valueOf(currentPage + 1));
		if (pageNum != null) {
			try {
				showPage(Integer.parseInt(pageNum) - 1);
			} catch (Exception ex) {
			}
		}
	}

}
