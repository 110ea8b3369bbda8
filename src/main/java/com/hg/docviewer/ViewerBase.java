package com.hg.docviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Base class for the document views
 */
public class ViewerBase {
	// Viewer instance
	protected JpdViewer viewer;

	// List of documents
	protected ArrayList documents;

	// Parent frame
	private JFrame frame;

	// Current document
	protected PrintableDocument document;

	protected JToolBar toolBar;

	protected JMenuItem toolbarItem = new JCheckBoxMenuItem(Resource.getString("ToolBar"));

	protected JMenuItem navigationItem = new JCheckBoxMenuItem(Resource.getString("Navigation"));

	/**
	 * @param controller
	 *            Viewer object
	 * @param docs
	 *            List of documents
	 */
	public ViewerBase(JpdViewer controller, ArrayList docs) {
		viewer = controller;
		documents = docs;
	}

	/**
	 * A fresh panel that is in no window, so the requestFocus in setDocument has no visible effect
	 * unless a subclass returns a real component.
	 */
	public javax.swing.JComponent getFocusComponent() {
		return new JPanel();
	}

	/**
	 * Store reference to parent frame and set title
	 */
	public void setFrame(JFrame parent) {
		// document must already be set, because its title is read here.
		frame = parent;
		frame.setTitle(document.title);
	}

	/**
	 * Get title of current document
	 */
	public String getDocumentTitle() {
		return document.title;
	}

	public void navigateTo(int pgno, int ofsx, int ofsy) {
	}

	public int[] getPageRef() {
		// Page, x offset and y offset, all zero.
		return new int[3];
	}

	public java.awt.geom.Point2D getScaleFactor() {
		return new java.awt.geom.Point2D.Double(1, 1);
	}

	/**
	 * Select current document (a derived class may also need to update its
	 * own view).
	 */
	public void setDocument(PrintableDocument doc) {
		document = doc;
		// frame stays null until setFrame is called, so the title is only updated once a frame
		// exists.
		getFocusComponent().requestFocus();
		// Update frame title
		if (frame != null)
			frame.setTitle(document.title);
	}

	/**
	 * Return toolbar, provide a default toolbar if necessary
	 */
	public JToolBar getToolBar() {
		// Subclasses that build no toolbar get an empty one, created once.
		if (toolBar == null)
			toolBar = new JToolBar();
		return toolBar;
	}

	public boolean isNavigationVisible() {
		return navigationItem.isSelected();
	}

	public boolean isToolbarVisible() {
		return toolbarItem.isSelected();
	}

	public void setToolbarVisible(boolean visible) {
		toolbarItem.setSelected(visible);
	}

	public void setNavigationVisible(boolean visible) {
		navigationItem.setSelected(visible);
	}

	/**
	 * Draw highlighted shape
	 * 
	 * @param g
	 *            Graphics context
	 * @param shape
	 *            Shape to draw
	 * @param offset
	 *            Scroll offset
	 * @param xscale
	 *            Horizontal scale factor
	 * @param yscale
	 *            Vertical scale factor
	 */
	public static void drawHighlight(Graphics2D g, Shape shape, Point offset, double xscale, double yscale) {
		// Two half-transparent passes: white shifted 1 pixel right and down, then black at the
		// offset itself, so the outline shows on light and dark pages. The stroke width scales
		// with xscale: 2.0 gives 10 pixels. The shape is scaled before it is moved, so offset is
		// in device pixels. Only the stroke is reset afterwards.
		g.setColor(new Color(255, 255, 255, 128));
		g.setStroke(new BasicStroke((float) (5.0 * xscale), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
		AffineTransform at = new AffineTransform();
		at.scale(xscale, yscale);
		shape = at.createTransformedShape(shape);
		at = new AffineTransform();
		at.translate(offset.x + 1, offset.y + 1);
		Shape shadow = at.createTransformedShape(shape);
		g.draw(shadow);
		at = new AffineTransform();
		at.translate(-1, -1);
		shadow = at.createTransformedShape(shadow);
		g.setColor(new Color(0, 0, 0, 128));
		g.draw(shadow);
		g.setStroke(new BasicStroke());
	}

	/**
	 * Find outline entry given position IDs separated by comma
	 * 
	 * @param positions
	 */
	protected Heading findOutlineEntry(String positions) {
		// Positions are 1-based per level: "2,3" is the third child of the second top heading. A
		// non-numeric token counts as 1. An out-of-range token is skipped, and the next one
		// indexes the same level. Returns the last entry found, or null if none.
		String[] tok = positions.split(",");

		Heading item = null;

		ArrayList list = document.topHeadings;

		if (list == null)
			return null;

		for (int level = 0; level < tok.length; level++) {
			int no;
			try {
				no = Integer.parseInt(tok[level]);
			} catch (Exception e) {
				no = 1;
			}
			if (no > 0 && no <= list.size()) {
				item = (Heading) list.get(no - 1);
				list = item.children;
			}
		}
		return item;
	}
}
