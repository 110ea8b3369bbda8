package com.hg.docviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.junit.Test;

/**
 * Tests the slide view and gives the shared helpers other tests use: open builds a laid-out
 * viewer, get reads private fields, and key, mouse and press send input without a window. Each
 * page is told apart by the colour at page units (350, 350), so assertPage checks the page index,
 * its number field and that pixel together. Tests switch to the slide view with F2, turn animation
 * off so pages draw at once, then turn pages by menu, page field, keys, wheel, drags, clicks and
 * links.
 */
public class SlideViewTest {

	/**
	 * A viewer of 1000 x 700 showing the sample grown to n pages (unique id, so no saved state
	 * applies). At page units (350, 350) page 0 shows its blue texture, page p its own colour(p);
	 * page 0 also links "#3".
	 */
	static JpdViewer open(int n) throws Exception {
		// Starts from the three-page sample and writes a new info resource with n pages under a
		// fresh id.
		Jpd jpd = TestDocs.sample();
		TestDocs.info(jpd, n, "Sample", "viewtest" + System.nanoTime(), false);
		// Appends to page resource "1" an extra link to "#3".
		DataOutputStream o = new DataOutputStream((OutputStream) jpd.entries.get("1"));
		TestDocs.link(o, 60, "#3", 300, 700, 200, 40);
		for (int p = 1; p < n; p++) {
			// Pages 2 and 3 exist in the sample and are appended to; from page 4 on a new resource
			// is started.
			o = p < 3 ? new DataOutputStream((OutputStream) jpd.entries.get("" + (p + 1))) : TestDocs.begin(jpd, ""
					+ (p + 1));
			// Each page after the first gets its own colour, the one colour(p) gives.
			TestDocs.color(o, new Color(colour(p)));
			o.writeInt(30);
			o.writeInt(1);
		}
		JpdViewer viewer = new JpdViewer();
		viewer.setDocument(new PrintableDocument(jpd));
		// Sets a size and lays out every level by hand, since without a window no layout runs.
		viewer.setSize(1000, 700);
		layout(viewer);
		return viewer;
	}

	static int colour(int p) {
		// Page 0 is blue (0xff); page p mixes p * 40 red with 200 green, for example p = 1 gives
		// 0x28c800. The mask drops the alpha byte so it compares with pixels masked the same way.
		return p == 0 ? 0xff : new Color(p * 40, 200, 0).getRGB() & 0xffffff;
	}

	/**
	 * Recurses so nested containers get sizes as well.
	 */
	static void layout(Container c) {
		c.doLayout();
		for (int i = 0; i < c.getComponentCount(); i++)
			if (c.getComponent(i) instanceof Container)
				layout((Container) c.getComponent(i));
	}

	static Object get(Object o, String name) throws Exception {
		// Looks only at fields declared by the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Runs what the viewer binds to a function key, as Swing does on the key. */
	static void key(JpdViewer viewer, int code) {
		// Finds the action bound to the key in the window-wide input map and runs it directly.
		Object name = viewer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(code, 0));
		viewer.getActionMap().get(name).actionPerformed(new ActionEvent(viewer, ActionEvent.ACTION_PERFORMED, null));
	}

	static void mouse(Component c, int id, int x, int y, int count) {
		// A button 1 event with the given click count at (x, y) in the component.
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, count, false, MouseEvent.BUTTON1));
	}

	/** A key pressed where the focus is: its listeners (dispatchEvent needs a focus owner). */
	static void press(Component c, int code) {
		// Sent to the listeners directly, as dispatchEvent would need a focus owner.
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		for (int i = 0; i < c.getKeyListeners().length; i++)
			c.getKeyListeners()[i].keyPressed(e);
	}

	/** F2 to the slide view; its animation turned off through the menu before it first draws. */
	private static ToolbarViewer slides(JpdViewer viewer) {
		key(viewer, KeyEvent.VK_F2);
		ToolbarViewer t = (ToolbarViewer) viewer.currentView();
		// Toggles animation off before the first draw, so later page turns show the new page at
		// once.
		menu(t, "EnableAnimate");
		layout(viewer);
		return t;
	}

	private static void menu(ToolbarViewer t, String key) {
		// Matches a menu item by its localized text and clicks it without a pause.
		Component[] items = t.pageView.popupMenu.getComponents();
		for (int i = 0; i < items.length; i++)
			if (items[i] instanceof JMenuItem && ((JMenuItem) items[i]).getText().equals(Resource.getString(key)))
				((JMenuItem) items[i]).doClick(0);
	}

	private static int shown(PageView v) {
		// Scales page units to image pixels and drops alpha.
		return v.pageImage.getRGB((int) (350 * v.scaleX), (int) (350 * v.scaleY)) & 0xffffff;
	}

	private static void assertPage(PageView v, int p) {
		assertEquals(p, v.currentPage);
		assertEquals("" + (p + 1), v.pageField.getText());
		assertEquals(colour(p), shown(v));
	}

	private static void click(PageView v, int x, int y) {
		// The page image is centred in the view, so half the free space is added to the scaled
		// page point.
		mouse(v, MouseEvent.MOUSE_CLICKED, (v.getWidth() - v.pageImage.getWidth()) / 2 + (int) (x * v.scaleX),
				(v.getHeight() - v.pageImage.getHeight()) / 2 + (int) (y * v.scaleY), 1);
	}

	private static String quads(BufferedImage img) {
		// Four sample points, one in each quarter of a 20 by 20 image.
		int[] xy = { 5, 5, 15, 5, 5, 15, 15, 15 };
		String s = "";
		for (int i = 0; i < xy.length; i += 2) {
			int rgb = img.getRGB(xy[i], xy[i + 1]) & 0xffffff;
			// R for the red source, B for the blue target, M for anything else such as a blend.
			s += rgb == 0xff0000 ? "R" : rgb == 0xff ? "B" : "M";
		}
		return s;
	}

	private static BufferedImage fill(Color c) {
		BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 20, 20);
		return img;
	}

	@Test
	public void framesSlideInFollowingTheDragOrBlend() {
		BufferedImage from = fill(Color.RED), to = fill(Color.BLUE);
		// Each transition code maps to the same-index row of half; -1 blends both images.
		int[] codes = { 21, 22, 23, 24, -1 };
		// points (5,5) (15,5) (5,15) (15,15) halfway: 21 from the left, 22 right, 23 top, 24 bottom
		String[] half = { "BRBR", "RBRB", "BBRR", "RRBB", "MMMM" };
		for (int i = 0; i < codes.length; i++) {
			// Three frames: 0 shows the source, 1 the midway frame, 2 the target.
			FrameRenderer r = new FrameRenderer(from, to, 3, codes[i]);
			assertEquals("RRRR", quads(r.renderFrame(0)));
			assertEquals(half[i], quads(r.renderFrame(1)));
			BufferedImage last = r.renderFrame(2);
			assertEquals("BBBB", quads(last));
			// The last frame is a new image, not the target image itself.
			assertNotSame(to, last);
		}
	}

	@Test
	public void menuAndPageFieldTurnPagesAndToggle() throws Exception {
		ToolbarViewer t = slides(open(3));
		PageView v = t.pageView;
		assertPage(v, 0);
		menu(t, "LastPage");
		assertPage(v, 2);
		menu(t, "PrePage");
		assertPage(v, 1);
		menu(t, "FirstPage");
		assertPage(v, 0);
		menu(t, "NextPage");
		assertPage(v, 1);
		// past the end: the last page, drawn and numbered
		v.pageField.setText("999");
		// A number past the end moves to the last page.
		v.pageField.postActionEvent();
		assertPage(v, 2);
		// The first toggle stretches the page to the whole view, within one pixel on each axis.
		menu(t, "MaintainAspectRatio");
		assertEquals(v.getWidth(), v.pageImage.getWidth(), 1);
		assertEquals(v.getHeight(), v.pageImage.getHeight(), 1);
		assertPage(v, 2);
		// Toggling again restores a single scale for both axes.
		menu(t, "MaintainAspectRatio");
		assertEquals(v.scaleX, v.scaleY, 0);
	}

	@Test
	public void keysWheelDragsClicksAndLinksTurnPages() throws Exception {
		ToolbarViewer t = slides(open(3));
		PageView v = t.pageView;
		// Pairs of key and expected page, each starting from the page the previous key left.
		int[] keys = { KeyEvent.VK_END, 2, KeyEvent.VK_LEFT, 1, KeyEvent.VK_UP, 0, KeyEvent.VK_DOWN, 1,
				KeyEvent.VK_PAGE_UP, 0, KeyEvent.VK_PAGE_DOWN, 1, KeyEvent.VK_BACK_SPACE, 0, KeyEvent.VK_ENTER, 1,
				KeyEvent.VK_HOME, 0, KeyEvent.VK_RIGHT, 1 };
		for (int i = 0; i < keys.length; i += 2) {
			press(v, keys[i]);
			assertPage(v, keys[i + 1]);
		}
		for (int r = 1; r >= -1; r -= 2) {
			// A rotation of 1 turns to the next page (2) and -1 back (1).
			v.dispatchEvent(new MouseWheelEvent(v, MouseEvent.MOUSE_WHEEL, 0, 0, 9, 9, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, r));
			assertPage(v, r == 1 ? 2 : 1);
		}
		// release point, transition, page: left, right, up, down
		int[] drags = { 400, 310, 22, 2, 600, 300, 21, 1, 500, 200, 24, 2, 510, 400, 23, 1 };
		for (int i = 0; i < drags.length; i += 4) {
			mouse(v, MouseEvent.MOUSE_PRESSED, 500, 300, 1);
			mouse(v, MouseEvent.MOUSE_RELEASED, drags[i], drags[i + 1], 1);
			assertEquals(drags[i + 2], v.transition);
			assertPage(v, drags[i + 3]);
		}
		// A click near the corner turns to the next page.
		mouse(v, MouseEvent.MOUSE_CLICKED, 2, 2, 1);
		assertPage(v, 2);
		// a drag past the end turns nothing and leaves no transition for the next turn
		mouse(v, MouseEvent.MOUSE_PRESSED, 500, 300, 1);
		// Dragging left on the last page would turn past it.
		mouse(v, MouseEvent.MOUSE_RELEASED, 400, 300, 1);
		assertEquals(-1, v.transition);
		assertPage(v, 2);
		// links on page 0: "#2,0,0", "#3" and "#:2" (Chapter Two, page 2)
		int[] links = { 50, 700, 1, 300, 700, 2, 50, 800, 2 };
		for (int i = 0; i < links.length; i += 3) {
			menu(t, "FirstPage");
			click(v, links[i] + 10, links[i + 1] + 10);
			assertPage(v, links[i + 2]);
		}
		// animated again: the transition ends on the new page
		menu(t, "EnableAnimate");
		// A right drag turns back to page 1, now animated.
		mouse(v, MouseEvent.MOUSE_PRESSED, 500, 300, 1);
		mouse(v, MouseEvent.MOUSE_RELEASED, 600, 300, 1);
		// Waits up to 100 times 50 ms for the animation to reach page 1's colour.
		for (int i = 0; i < 100 && shown(v) != colour(1); i++)
			Thread.sleep(50);
		assertPage(v, 1);
	}

	@Test
	public void f2SwitchesViewsOnTheSamePage() throws Exception {
		JpdViewer viewer = open(6);
		PageViewPanel d = (PageViewPanel) viewer.currentView();
		// The slide view then shows page index 3, as asserted below.
		d.canvas.goToPage(4);
		key(viewer, KeyEvent.VK_F2);
		ToolbarViewer t = (ToolbarViewer) viewer.currentView();
		assertEquals(3, t.pageView.currentPage);
		t.pageView.lastPage();
		key(viewer, KeyEvent.VK_F2);
		// F2 again returns the same page panel instance, moved to the slide view's last page,
		// index 5.
		assertSame(d, viewer.currentView());
		assertEquals(5, d.getPageRef()[0]);
	}
}
