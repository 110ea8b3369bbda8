/*
 * Routes Swing input to the viewer. Each instance carries one command code, and actionPerformed
 * dispatches on it either to a PageViewPanel controller (zoom, paging, fit modes, thumbnails) or
 * to the JpdViewer (open, save, print, about, view toggles). The same class also acts as mouse,
 * key and change listener, forwarding clicks, drags, hover, key presses and slider changes to the
 * controller. Drag state lives in static fields, so every instance shares it.
 */
package com.hg.docviewer;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CommandListener implements Action, ActionListener,
		MouseMotionListener, MouseListener, KeyListener, ChangeListener {

	public static final int CMD_ZOOM_FIELD = 0;
	public static final int CMD_ZOOM_OUT = 1;
	public static final int CMD_ZOOM_IN = 2;
	public static final int CMD_PRINT = 3;
	public static final int CMD_SELECT = 6;
	public static final int CMD_CHANGE_TYPE = 12;
	public static final int CMD_TOGGLE_BAR = 13;
	public static final int CMD_TOGGLE_NAV = 14;
	public static final int CMD_ABOUT = 15;
	public static final int CMD_SAVE = 16;
	public static final int CMD_PREV_PAGE = 17;
	public static final int CMD_NEXT_PAGE = 18;
	public static final int CMD_FIRST_PAGE = 19;
	public static final int CMD_LAST_PAGE = 20;
	public static final int CMD_GOTO_PAGE = 21;
	public static final int CMD_OPEN = 22;

	public static final int CMD_FULL_SCREEN = 24;

	public static final int CMD_FIT_WIDTH = 26;
	public static final int CMD_FIT_PAGE = 27;
	public static final int CMD_ACTUAL_SIZE = 28;

	public static final int CMD_TOGGLE_THUMBS = 29;
	
	/**
	 * Fixed at construction and compared against the CMD_ constants; a value matching none of them
	 * does nothing.
	 */
	private int command;
	/**
	 * Null when the instance is built from a JpdViewer alone. Such an instance must only carry
	 * viewer commands, since zoom, paging, thumbnails and every mouse, key and change handler call
	 * through this field.
	 */
	private PageViewPanel controller;
	private JpdViewer viewer;

	/**
	 * Point of the last press. It and dragging are static, so a press seen by one instance sets
	 * the origin and flag for drags seen by any other.
	 */
	private static Point dragStart;

	private static boolean dragging = false;

	public CommandListener(JpdViewer viewer, int command) {
		this.viewer = viewer;
		this.command = command;
	}

	public CommandListener(PageViewPanel controller, int command) {
		this.controller = controller;
		viewer = controller.viewer;
		this.command = command;
	}

	public void actionPerformed(ActionEvent e) {
		if (command == CMD_ZOOM_FIELD) {
			controller.applyZoomField();
			return;
		} else if (command == CMD_ZOOM_OUT) {
			controller.zoomOut();
			return;
		} else if (command == CMD_ZOOM_IN) {
			controller.zoomIn();
			return;
		} else if (command == CMD_PREV_PAGE) {
			controller.canvas.previousPage();
			return;
		} else if (command == CMD_NEXT_PAGE) {
			controller.canvas.nextPage();
			return;
		} else if (command == CMD_FIRST_PAGE) {
			controller.canvas.firstPage();
			return;
		} else if (command == CMD_LAST_PAGE) {
			controller.canvas.lastPage();
			return;
		} else if (command == CMD_GOTO_PAGE) {
			controller.canvas.goToFieldPage();
			return;
		} else if (command == CMD_FIT_WIDTH) {
			controller.setViewMode(PageGridView.ZOOM_FIT_WIDTH);
			return;
		}else if (command == CMD_FIT_PAGE) {
			controller.setViewMode(PageGridView.ZOOM_FIT_PAGE);
			return;
		}else if (command == CMD_ACTUAL_SIZE) {
			controller.setViewMode(PageGridView.ZOOM_FIXED);
			return;
		}

		if (command == CMD_ABOUT) {
			viewer.about();
		} else if (command == CMD_CHANGE_TYPE) {
			viewer.changeType();
		} else if (command == CMD_TOGGLE_NAV) {
			// The source check box's selection is inverted by hand. The new visibility is worked
			// out from the current view's state, not read from the item.
			if (e.getSource() instanceof JCheckBoxMenuItem) {
				((JCheckBoxMenuItem) e.getSource()).setSelected(!((JCheckBoxMenuItem) e
						.getSource()).isSelected());
			}
			viewer.setNavVisible(!viewer.currentView().isNavigationVisible());
		} else if (command == CMD_TOGGLE_BAR) {
			if (e.getSource() instanceof JCheckBoxMenuItem) {
				((JCheckBoxMenuItem) e.getSource()).setSelected(!((JCheckBoxMenuItem) e
						.getSource()).isSelected());
			}
			viewer.setBarVisible(!viewer.currentView().isToolbarVisible());
		} else if (command == CMD_SAVE) {
			viewer.save();
		} else if (command == CMD_OPEN) {
			viewer.open();
		} else if (command == CMD_PRINT) {
			viewer.print();
		} else if(command == CMD_FULL_SCREEN){
			viewer.fullScreen();
		} else if (command == CMD_TOGGLE_THUMBS) {
			controller.applyThumbZoom();
		}
	}

	public void mouseClicked(MouseEvent e) {
		// A right click opens the popup whatever the click count. For other buttons, exactly two
		// clicks toggle zoom, and any other count is handled as a plain click.
		if (e.getButton() == MouseEvent.BUTTON3) {
			controller.canvas.showPopup(e.getPoint());
		} else {
			if (e.getClickCount() == 2) { // double click
				controller.toggleZoomAt(e.getPoint());
			} else { // normal click
				controller.handleClick(e.getPoint());
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		// Every press moves keyboard focus to the controller's focus component before the drag
		// origin is recorded.
		controller.getFocusComponent().requestFocus();
		dragStart = e.getPoint();
		dragging = true;
	}

	public void mouseReleased(MouseEvent e) {
		dragging = false;
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		// The offset is taken from the press point, which does not move during the drag, so each
		// call passes the whole movement so far. For example, pressed at (10, 10) and now at (15,
		// 30), scrollBy gets (5, 20).
		if (dragging) {
			Point position = e.getPoint();
			controller.scrollBy(position.x - dragStart.x, position.y - dragStart.y);
		}
	}

	public void mouseMoved(MouseEvent e) {
		controller.updateHover(e.getPoint());
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		controller.canvas.handleKey(e);
	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Action properties are not stored: getValue always returns null and putValue drops its value.
	 */
	public Object getValue(String key) {
		return null;
	}

	public void putValue(String key, Object value) {
	}

	/**
	 * The enabled state is fixed: setEnabled has no effect, isEnabled always answers true, and
	 * property change listeners are not kept.
	 */
	public void setEnabled(boolean b) {
	}

	public boolean isEnabled() {
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
	}

	/**
	 * Any change event reapplies the controller's zoom slider value, whatever its source.
	 */
	public void stateChanged(ChangeEvent e) {
		controller.applyZoomSlider();
	}

}
