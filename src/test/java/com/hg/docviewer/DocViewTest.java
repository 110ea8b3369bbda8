/*
 * Opens a six-page document through SlideViewTest.open and drives its PageViewPanel. Command codes
 * go through CommandListener with a null event, and keys and mouse events are dispatched to the
 * canvas. Each page check reads both the page index and the page field. The tests cover page
 * moves, zoom from the field, slider, keys, fit codes and double-click, drag scrolling, the
 * thumbnail grid, and the F3 and F4 keys.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.Test;

public class DocViewTest {

	private JpdViewer viewer;
	private PageViewPanel d;

	private void open() throws Exception {
		viewer = SlideViewTest.open(6);
		d = (PageViewPanel) viewer.currentView();
	}

	private void run(int code) {
		new CommandListener(d, code).actionPerformed(null);
	}

	private void assertPage(int p) {
		assertEquals(p, d.getPageRef()[0]);
		assertEquals("" + (p + 1), d.canvas.pageField.getText());
	}

	private JTextField zoomField() throws Exception {
		return (JTextField) SlideViewTest.get(d, "zoomField");
	}

	@Test
	public void pageCommandsAndKeys() throws Exception {
		open();
		// Pairs of command code and expected page index, run in order, so each result starts from
		// the page the step before left.
		int[] steps = { 20, 5, 17, 4, 19, 0, 18, 1 };
		for (int i = 0; i < steps.length; i += 2) {
			run(steps[i]);
			assertPage(steps[i + 1]);
		}
		d.canvas.pageField.setText("4");
		d.canvas.pageField.postActionEvent();
		assertPage(3);
		// A number past the last page lands on the last page, index 5.
		d.canvas.pageField.setText("999");
		d.canvas.pageField.postActionEvent();
		assertPage(5);
		SlideViewTest.press(d.canvas, KeyEvent.VK_HOME);
		assertPage(0);
		SlideViewTest.press(d.canvas, KeyEvent.VK_END);
		assertPage(5);
	}

	@Test
	public void zoomControls() throws Exception {
		open();
		zoomField().setText("50");
		zoomField().postActionEvent();
		assertEquals(0.5, d.canvas.scale, 0);
		((JSlider) SlideViewTest.get(d, "zoomSlider")).setValue(150);
		assertEquals("150", zoomField().getText());
		// Each zoom key moves ten percent: 150 goes up to 160, then down twice to 140.
		SlideViewTest.press(d.canvas, KeyEvent.VK_EQUALS);
		assertEquals(1.6, d.canvas.scale, 1e-9);
		SlideViewTest.press(d.canvas, KeyEvent.VK_MINUS);
		SlideViewTest.press(d.canvas, KeyEvent.VK_MINUS);
		assertEquals("140", zoomField().getText());
		int w = d.canvas.scrollPane.getViewport().getWidth(), h = d.canvas.scrollPane.getViewport().getHeight();
		run(26);
		// Code 26 makes the 793-unit page width fill the viewport less one margin on each side,
		// within 8 pixels.
		assertEquals(w - 2 * PageGridView.MARGIN, d.canvas.scale * 793, 8);
		run(27);
		// Code 27 fits the 1122-unit page height into the viewport less one margin, within 12
		// pixels.
		assertEquals(h - PageGridView.MARGIN, d.canvas.scale * 1122, 12);
		run(28);
		assertEquals(1.0, d.canvas.scale, 0);
		// a double-click on page 3 fits its width, the next one goes back to 100 percent; page 3 stays
		Point p = d.canvas.getPointOf(new int[] { 2, 100, 100 });
		SlideViewTest.mouse(d.canvas, MouseEvent.MOUSE_CLICKED, p.x, p.y, 2);
		assertEquals(w - 2 * PageGridView.MARGIN, d.canvas.scale * 793, 8);
		assertPage(2);
		SlideViewTest.mouse(d.canvas, MouseEvent.MOUSE_CLICKED, p.x, p.y, 2);
		assertEquals(1.0, d.canvas.scale, 0);
		assertPage(2);
		// a drag scrolls by its length
		JScrollBar bar = d.canvas.scrollPane.getVerticalScrollBar();
		int y = bar.getValue();
		// The press is at y+300 and the drag ends 100 pixels higher, so the bar must move 100
		// down.
		SlideViewTest.mouse(d.canvas, MouseEvent.MOUSE_PRESSED, 300, y + 300, 1);
		d.canvas.dispatchEvent(new MouseEvent(d.canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, 300, y + 200, 0, false));
		assertEquals(y + 100, bar.getValue());
	}

	@Test
	public void thumbnailsThenAClickShowsThatPage() throws Exception {
		open();
		JToggleButton thumbs = (JToggleButton) SlideViewTest.get(d, "thumbToggle");
		thumbs.doClick(0);
		// 15000 / 793 is integer division and gives 18, so the thumbnail zoom must round to 18
		// percent.
		assertEquals(15000 / 793, (int) Math.round(d.canvas.scale * 100));
		// a grid: page 4 beside the first three
		Point p = d.canvas.getPointOf(new int[] { 3, 10, 10 });
		assertTrue(p.x > 400 && p.y < 100);
		SlideViewTest.mouse(d.canvas, MouseEvent.MOUSE_CLICKED, p.x, p.y, 1);
		// One click leaves thumbnail mode, goes back to 100 percent and shows the clicked page.
		assertFalse(thumbs.isSelected());
		assertEquals(1.0, d.canvas.scale, 0);
		assertPage(3);
	}

	@Test
	public void f3AndF4HideAndShowTheBars() throws Exception {
		open();
		SlideViewTest.key(viewer, KeyEvent.VK_F3);
		assertNotSame(viewer, d.getToolBar().getParent());
		SlideViewTest.key(viewer, KeyEvent.VK_F3);
		assertSame(viewer, d.getToolBar().getParent());
		SlideViewTest.key(viewer, KeyEvent.VK_F4);
		assertSame(viewer, d.canvas.scrollPane.getParent());
		SlideViewTest.key(viewer, KeyEvent.VK_F4);
		assertTrue(d.canvas.scrollPane.getParent() instanceof JSplitPane);
		// Layout is forced so the sidebar has a real width to measure.
		SlideViewTest.layout(viewer);
		assertTrue(((java.awt.Component) SlideViewTest.get(viewer, "sidebar")).getWidth() > 100);
	}
}
