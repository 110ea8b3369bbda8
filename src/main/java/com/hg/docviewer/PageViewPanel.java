/*
 * Builds the paged document view: a PageGridView canvas plus a toolbar and popup menu. Their
 * controls are wired either to CommandListener instances tagged with command codes or to the
 * viewer's open, save and print actions. Zoom is held in three places (the slider, the zoom text
 * field and canvas.scale), and setZoom is the one method that writes all three; applyZoomSlider
 * and applyZoomField both go through it. setDocument must run before the page count or thumbnail
 * zoom is used, because both read the document field stored by the base class.
 */
package com.hg.docviewer;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class PageViewPanel extends ViewerBase {
	public PageGridView canvas;

	private JTextField zoomField, pageField;

	private JLabel pageCountLabel;

	private JSlider zoomSlider;

	private JToggleButton thumbToggle;

	/**
	 * True means the next toggleZoomAt call switches to fit width; false means it returns to 100
	 * percent.
	 */
	private boolean zoomToggled = true;

	/**
	 * Zoom field text saved when thumbnail mode turns on and put back when it turns off.
	 */
	private String savedZoom = "100";

	public int[] getPageRef() {
		try {
			// Any exception from the canvas falls back to the base class's zero triple.
			return canvas.getIndexAtViewOrigin();
		} catch (Exception e1) {
			return super.getPageRef();
		}
	}

	public PageViewPanel(JpdViewer viewer, ArrayList docs) {
		super(viewer, docs);
		
		canvas = new PageGridView(this);
		canvas.addMouseListener(new CommandListener(this, CommandListener.CMD_SELECT));
		canvas.addMouseMotionListener(new CommandListener(this, CommandListener.CMD_SELECT));
		canvas.addKeyListener(new CommandListener(this, CommandListener.CMD_SELECT));

		toolBar = new JToolBar(Resource.getString("ToolBar"));
		toolBar.setRollover(true);
		
		JButton button;
		// The full-screen button is added only when the viewer has an applet.
		if (viewer.applet != null) {
			button = new JButton(Resource.getIcon("full"));
			button.setToolTipText(Resource.getString("FullScreenSwitch"));
			button.addActionListener(new CommandListener(this, CommandListener.CMD_FULL_SCREEN));
			toolBar.add(button);
		}
		
		button = new JButton(Resource.getIcon("open"));
		button.setToolTipText(Resource.getString("Open"));
		button.addActionListener(viewer.openAction);
		toolBar.add(button);
		
		button = new JButton(Resource.getIcon("save"));
		button.setToolTipText(Resource.getString("Save"));
		button.addActionListener(viewer.saveAction);
		toolBar.add(button);
		
		button = new JButton(Resource.getIcon("print"));
		button.setToolTipText(Resource.getString("Print"));
		button.addActionListener(viewer.printAction);
		toolBar.add(button);

		button = new JButton(Resource.getIcon("slide"));
		button.setToolTipText(Resource.getString("SlideView"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_CHANGE_TYPE));
		toolBar.add(button);
		
		toolBar.addSeparator();
		
		button = new JButton(Resource.getIcon("width"));
		button.setToolTipText(Resource.getString("AdaptToWidth"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_FIT_WIDTH));
		toolBar.add(button);
		
		button = new JButton(Resource.getIcon("page"));
		button.setToolTipText(Resource.getString("AdaptToPage"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_FIT_PAGE));
		toolBar.add(button);
		
		button = new JButton(Resource.getIcon("fact"));
		button.setToolTipText(Resource.getString("FactSize"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_ACTUAL_SIZE));
		toolBar.add(button);
		
		zoomSlider = new JSlider();
		
		zoomSlider.setMaximum(250);
		zoomSlider.setMinimum(10);
		zoomSlider.setValue(100);
		zoomSlider.addChangeListener(new CommandListener(this, CommandListener.CMD_ZOOM_FIELD));

		// Height of the last button added, so the slider and zoom field match the toolbar buttons.
		int h = button.getPreferredSize().height;

		setFixedSize(zoomSlider, 120, h);

		toolBar.add(zoomSlider);
		
		zoomField = new JTextField("100");
		zoomField.addActionListener(new CommandListener(this, CommandListener.CMD_ZOOM_FIELD));
		setFixedSize(zoomField, 32, h);
		toolBar.add(zoomField);
		toolBar.add(new JLabel("%"));

		zoomField.setMaximumSize(zoomField.getPreferredSize());
		
		toolBar.addSeparator();
		
		button = new JButton(Resource.getIcon("first"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_FIRST_PAGE));
		toolBar.add(button);
		
		button = new JButton(Resource.getIcon("pre"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_PREV_PAGE));
		toolBar.add(button);
		
		pageField = new JTextField("1");
		canvas.pageField = pageField;
		pageField.addActionListener(new CommandListener(this, CommandListener.CMD_GOTO_PAGE));
		toolBar.add(pageField);
		
		pageCountLabel = new JLabel("/1");
		toolBar.add(pageCountLabel);
		
		button = new JButton(Resource.getIcon("next"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_NEXT_PAGE));
		toolBar.add(button);
		
		button = new JButton(Resource.getIcon("last"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_LAST_PAGE));
		toolBar.add(button);

		thumbToggle = new JToggleButton(Resource.getIcon("thumb"));
		thumbToggle.setToolTipText(Resource.getString("Thumb"));
		thumbToggle.addActionListener(new CommandListener(this, CommandListener.CMD_TOGGLE_THUMBS));
		toolBar.add(thumbToggle);

		toolBar.addSeparator();

		button = new JButton(Resource.getIcon("about"));
		button.setToolTipText(Resource.getString("About"));
		button.addActionListener(new CommandListener(this, CommandListener.CMD_ABOUT));
		toolBar.add(button);

		JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem(Resource.getString("SlideView"))).addActionListener(new CommandListener(this, CommandListener.CMD_CHANGE_TYPE));
		// toolbarItem and navigationItem come from ViewerBase; selecting them here makes
		// isToolbarVisible and isNavigationVisible start out true.
		toolbarItem.addActionListener(new CommandListener(this, CommandListener.CMD_TOGGLE_BAR));
		toolbarItem.setSelected(true);
		menu.add(toolbarItem);
		navigationItem.addActionListener(new CommandListener(this, CommandListener.CMD_TOGGLE_NAV));
		navigationItem.setSelected(true);
		menu.add(navigationItem);
		menu.addSeparator();
		menu.add(new JMenuItem(Resource.getString("Open"))).addActionListener(viewer.openAction);
		menu.add(new JMenuItem(Resource.getString("Save"))).addActionListener(viewer.saveAction);
		menu.add(new JMenuItem(Resource.getString("Print"))).addActionListener(viewer.printAction);
		menu.addSeparator();
		menu.add(new JMenuItem(Resource.getString("About"))).addActionListener(new CommandListener(this, CommandListener.CMD_ABOUT));
		canvas.popupMenu = menu;
	}

	private void setFixedSize(JComponent c, int w, int h) {
		// setSize runs first so that getSize can feed the three size hints. It also makes
		// getHeight return h before any layout, which setDocument relies on when it sizes the page
		// field.
		c.setSize(new Dimension(w, h));
		c.setMinimumSize(c.getSize());
		c.setMaximumSize(c.getSize());
		c.setPreferredSize(c.getSize());
	}

	public void setDocument(PrintableDocument doc) {
		// super.setDocument stores document, which the following lines read for pageCount.
		super.setDocument(doc);
		canvas.setDocument(doc);
		// Page field width is ten pixels per digit of the page count plus one spare: 250 pages
		// gives (3 + 1) * 10 = 40.
		setFixedSize(pageField, (String.valueOf(document.pageCount).length() + 1) * 10, zoomField.getHeight());

		pageCountLabel.setText("/" + document.pageCount);
	}

	public void printDocument() {
		viewer.print();
	}

	public Point2D getScaleFactor() {
		return new Point2D.Double(canvas.scale, canvas.scale);
	}

	public int getZoomPercent() {
		// Truncates: a scale of 0.755 gives 75.
		return (int) (canvas.scale * 100.0);
	}

	public void setZoomPercent(int zoom) {
		// The value goes through the field text so it takes the same path, and gets the same
		// clamping, as typed input.
		zoomField.setText(String.valueOf(zoom));
		applyZoomField();
	}

	public javax.swing.JComponent getFocusComponent() {
		return canvas.scrollPane;
	}

	public void scrollBy(int dx, int dy) {
		// The canvas location inside the viewport is the negated scroll position, so its
		// coordinates are kept at or below zero.
		java.awt.Point location = canvas.getLocation();
		location.translate(dx, dy);

		if (location.x > 0)
			location.move(0, location.y);
		if (location.y > 0)
			location.move(location.x, 0);

		int hmax = canvas.scrollPane.getHorizontalScrollBar().getMaximum();
		int vmax = canvas.scrollPane.getVerticalScrollBar().getMaximum();

		java.awt.Dimension size = canvas.scrollPane.getViewport().getSize();

		// Clamp to the far edge so the view never runs past the scroll bar maximum. Example:
		// viewport width 500, hmax 1200 and location.x -900 give 500 + 900 = 1400 > 1200, so x
		// becomes 500 - 1200 = -700.
		if (size.width - location.x > hmax)
			location.move(size.width - hmax, location.y);
		if (size.height - location.y > vmax)
			location.move(location.x, size.height - vmax);

		canvas.scrollPane.getVerticalScrollBar().setValue(-location.y);
		canvas.scrollPane.getHorizontalScrollBar().setValue(-location.x);
	}

	public void focusCanvas() {
		canvas.scrollPane.requestFocus();
	}

	public void handleClick(java.awt.Point point) {
		if (thumbToggle.isSelected()) {
			// The page is read before doClick deselects the toggle and fires its action listeners.
			// indexAt gives a zero-based page, hence the + 1.
			int page = canvas.indexAt(point)[0] + 1;
			thumbToggle.doClick();
			canvas.goToPage(page);
		} else {
			canvas.handleClick(point);
		}
	}

	public void updateHover(java.awt.Point point) {
		canvas.updateHover(point);
	}

	public void navigateTo(int pgno, int ofsx, int ofsy) {
		canvas.scrollToIndex(new int[] { pgno, ofsx, ofsy });
	}

	public void applyZoomSlider() {
		setZoom(zoomSlider.getValue());
	}

	private void setZoom(double percent) {
		// The slider clamps its value to 10..250, but the field shows the unclamped percent and
		// only the canvas factor is floored at 0.1. Example: 5 percent leaves the slider at 10,
		// the field at 5 and the factor at 0.1.
		zoomSlider.setValue((int) percent);
		zoomField.setText(String.valueOf((int) percent));
		double factor = percent / 100.0;
		if (factor < 0.1)
			factor = 0.1;
		canvas.setZoom(factor);
	}

	public void zoomOut() {
		// Steps of ten from the truncated current percent. At 10 percent, zoomOut asks for 0,
		// which setZoom turns into a factor of 0.1.
		setZoom(getZoomPercent() - 10);
	}

	public void zoomIn() {
		setZoom(getZoomPercent() + 10);
	}

	/**
	 * ZOOM_FIXED resets to 100 percent; any other mode lets the canvas compute its scale first, then
	 * the controls are synced to it.
	 */
	public void setViewMode(int mode) {
		int percent = 100;
		canvas.zoomMode = mode;
		if (mode != PageGridView.ZOOM_FIXED) {
			// zoomMode must be set before updateZoom, and updateZoom must run before scale is
			// read, since the percent is taken from the scale that results.
			canvas.updateZoom();
			// update zoom factor
			percent = (int) (canvas.scale * 100);
		}
		setZoom(percent);
	}

	public void applyZoomField() {
		// Default when the text is not an integer, so typing abc resets the zoom to 100.
		int percent = 100;
		try {
			percent = Integer.parseInt(zoomField.getText());
		} catch (Exception e) {
			// leave percent unchanged
		}
		setZoom(percent);
	}

	public void toggleZoomAt(java.awt.Point point) {
		// The page under the point is read before zooming and shown again afterwards; each call
		// alternates between fit width and 100 percent.
		int[] ref = canvas.indexAt(point);
		if (zoomToggled)
			setViewMode(PageGridView.ZOOM_FIT_WIDTH);
		else
			setZoomPercent(100);
		zoomToggled = !zoomToggled;
		// ref[0] is zero-based, hence the + 1, as in handleClick.
		canvas.goToPage(ref[0] + 1);
	}

	public void applyThumbZoom() {
		if (thumbToggle.isSelected()) {
			// Saved before the field is overwritten, so leaving thumbnail mode restores the
			// previous zoom.
			savedZoom = zoomField.getText();
			// Thumbnail zoom is 15000 divided by the page width, so wider pages get a smaller
			// percent.
			zoomField.setText(String.valueOf(15000 / document.pageWidth));
		} else {
			zoomField.setText(savedZoom);
		}
		applyZoomField();
	}
}
