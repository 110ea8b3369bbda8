/*
 * Routes toolbar actions and mouse, wheel and key input to a ToolbarViewer's page view. Each
 * instance carries an action code fixed at construction, and only actionPerformed reads it; the
 * mouse, wheel and key handlers ignore the code and forward input straight to controller.pageView.
 * The press point is kept between mousePressed and mouseReleased so that a drag turns the page in
 * the drag's direction.
 */
package com.hg.docviewer;

import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public class CanvasInputListener implements ActionListener, MouseListener, MouseMotionListener, MouseWheelListener,
		KeyListener {

	/**
	 * Action codes compared in actionPerformed. A listener built with any other code, such as the
	 * -1 from the one-argument constructor, does nothing on action events.
	 */
	public static final int ACTION_PREV_PAGE = 0;

	public static final int ACTION_NEXT_PAGE = 1;

	public static final int ACTION_FIRST_PAGE = 4;

	public static final int ACTION_LAST_PAGE = 5;

	public static final int ACTION_GOTO_PAGE = 6;

	public static final int ACTION_PAGE_FIELD = 10;

	public static final int ACTION_TOGGLE_ANIMATE = 12;

	public static final int ACTION_TOGGLE_ASPECT = 13;

	private ToolbarViewer controller;

	private int actionCode;

	/**
	 * Static, so every instance shares one press point, and a release is compared with the last
	 * press seen by any instance. It is not cleared after a release.
	 */
	private static Point pressPoint;

	public CanvasInputListener(ToolbarViewer controller) {
		this(controller, -1);
	}

	public CanvasInputListener(ToolbarViewer controller, int action) {
		actionCode = action;
		this.controller = controller;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		if (actionCode == ACTION_PREV_PAGE)
			controller.pageView.prevPage();
		else if (actionCode == ACTION_NEXT_PAGE)
			controller.pageView.nextPage();
		else if (actionCode == ACTION_FIRST_PAGE)
			controller.pageView.firstPage();
		else if (actionCode == ACTION_LAST_PAGE)
			controller.pageView.lastPage();
		else if (actionCode == ACTION_PAGE_FIELD)
			controller.applyPageField();
		else if (actionCode == ACTION_TOGGLE_ANIMATE)
			controller.onAnimateToggled();
		else if (actionCode == ACTION_TOGGLE_ASPECT)
			controller.onAspectToggled();
		else if (actionCode == ACTION_GOTO_PAGE)
			controller.pageView.gotoPageDialog();
	}

	public void mouseClicked(java.awt.event.MouseEvent e) {
		if (e.getButton() == java.awt.event.MouseEvent.BUTTON3) {
			controller.pageView.showPopup(e.getPoint());
		} else {
			controller.pageView.followLink(e.getPoint());
		}
		// Focus goes back to the page view after either branch, so the page view receives later
		// key events.
		controller.pageView.requestFocus();
	}

	public void mousePressed(java.awt.event.MouseEvent e) {
		pressPoint = e.getPoint();
	}

	public void mouseReleased(java.awt.event.MouseEvent e) {
		// Only releases of a non-right button away from the press point turn the page. A plain
		// click leaves pressPoint equal to the release point and is left to mouseClicked.
		if (e.getButton() != java.awt.event.MouseEvent.BUTTON3 && pressPoint != null
				&& !pressPoint.equals(e.getPoint())) {
			int dx = pressPoint.x - e.getPoint().x;
			int dy = pressPoint.y - e.getPoint().y;
			// dir follows the dominant axis: a drag left or up gives +1 (next page), and a drag
			// right or down gives -1. Example: press (200,100) and release (120,110) give dx 80
			// and dy -10, so the drag is horizontal. Since 200 > 120, dir is 1, transition is 22
			// and the page shown is currentPage + 1.
			int dir = Math.abs(dx) > Math.abs(dy) ? (pressPoint.x > e.getPoint().x ? 1 : -1) : (pressPoint.y > e
					.getPoint().y ? 1 : -1);
			// transition code follows the drag direction
			controller.pageView.transition = Math.abs(dx) > Math.abs(dy) ? (dir == -1 ? 21 : 22)
					: (dir == -1 ? 23 : 24);
			controller.pageView.showPage(controller.pageView.currentPage + dir);
		}
	}

	public void mouseEntered(java.awt.event.MouseEvent e) {
	}

	public void mouseExited(java.awt.event.MouseEvent e) {
	}

	public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
		// Each wheel notch becomes a page offset, so a negative rotation gives a negative offset.
		controller.pageView.showPageOffset(e.getWheelRotation());
	}

	public void mouseDragged(java.awt.event.MouseEvent e) {
	}

	public void mouseMoved(java.awt.event.MouseEvent e) {
		controller.pageView.updateHover(e.getPoint());
	}

	public void keyTyped(java.awt.event.KeyEvent e) {
	}

	public void keyPressed(java.awt.event.KeyEvent e) {
		controller.pageView.handleKey(e);
	}

	public void keyReleased(java.awt.event.KeyEvent e) {
	}
}
