/*
 * Tests the viewer as a whole on exported sample files: opening by path, a file holding two
 * documents, navigation by page ref and outline path, saving and restoring view state, saving to a
 * stream, and small helpers for resources, file filters and colours. Each test uses a fresh id so
 * state files from other runs do not interfere, and deletes the state files it leaves in the temp
 * directory.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ViewerTest {

	/** The sample under its own id and title, written as a .jpd file. */
	private static File file(String id, String title) throws Exception {
		// Rewrites the sample's info with the given title and id, keeping three pages.
		Jpd jpd = TestDocs.sample();
		TestDocs.info(jpd, 3, title, id, false);
		File f = File.createTempFile(id, ".jpd");
		f.deleteOnExit();
		new PrintableDocument(jpd).export(new FileOutputStream(f), "jpd", 1, 1);
		return f;
	}

	/** A viewer laid out at a window's size, showing the file. */
	private static JpdViewer viewer(File f) {
		// Sizes and validates before and after opening, so the views have a layout when the test
		// reads them.
		JpdViewer viewer = new JpdViewer();
		viewer.setSize(1000, 750);
		viewer.validate();
		viewer.open(f.getPath());
		viewer.validate();
		return viewer;
	}

	/**
	 * The viewer keeps a document's view state in the temp directory under the document id.
	 */
	private static File stateFile(String id) {
		return new File(System.getProperty("java.io.tmpdir"), id);
	}

	@Test
	public void startsEmptyAndOpensByPath() throws Exception {
		// A viewer with nothing opened reports one page and an empty title.
		JpdViewer viewer = new JpdViewer();
		assertEquals(1, viewer.getPageCount());
		assertEquals("", viewer.getTitle());

		String id = "viewer-open-" + System.nanoTime();
		viewer.open(file(id, "First").getPath());
		assertEquals("First", viewer.getTitle());
		assertEquals(3, viewer.getPageCount());

		// a file holding two documents shows the first
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		// Copies two exported documents into one zip; entry paths holding "/0/" are renamed with
		// the document's index so the two do not collide.
		ZipOutputStream zout = new ZipOutputStream(two);
		String[] titles = { "Doc A", "Doc B" };
		for (int d = 0; d < 2; d++) {
			Jpd jpd = TestDocs.sample();
			// Doc A gets one page and Doc B two, so the page count shows which one opened.
			TestDocs.info(jpd, d + 1, titles[d], id + d, false);
			ByteArrayOutputStream one = new ByteArrayOutputStream();
			new PrintableDocument(jpd).export(one, "jpd", 1, 1);
			ZipInputStream zin = new ZipInputStream(new java.io.ByteArrayInputStream(one.toByteArray()));
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				zout.putNextEntry(new ZipEntry(e.getName().replace("/0/", "/" + d + "/")));
				StreamUtil.copy(zin, zout);
			}
		}
		zout.close();
		File f = File.createTempFile(id, ".jar");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		two.writeTo(out);
		out.close();
		// The combined file is opened as a .jar.
		viewer.open(f.getPath());
		assertEquals("Doc A", viewer.getTitle());
		assertEquals(1, viewer.getPageCount());
		// and offers both in the sidebar's selector
		Object sidebar = SlideViewTest.get(viewer, "sidebar");
		// The selector lists both documents.
		assertEquals(2, ((javax.swing.JComboBox) SlideViewTest.get(sidebar, "docCombo")).getItemCount());
		// Removes the state files of the documents this test opened.
		stateFile(id).delete();
		stateFile(id + "0").delete();
	}

	@Test
	public void navigatesByPageAndOutlinePath() throws Exception {
		String id = "viewer-nav-" + System.nanoTime();
		JpdViewer viewer = viewer(file(id, "Nav"));
		// A page ref is page index, then two ints; {1, 0, 100} is Section A's position.
		viewer.navTo(1, 0, 100);
		assertArrayEquals(new int[] { 1, 0, 100 }, viewer.currentView().getPageRef());
		// A path of heading titles, from the top level down, finds the heading to show.
		viewer.navTo(new String[] { "Chapter Two" });
		assertEquals(2, viewer.currentView().getPageRef()[0]);
		viewer.navTo(new String[] { "Chapter One", "Section A" });
		assertArrayEquals(new int[] { 1, 0, 100 }, viewer.currentView().getPageRef());
		stateFile(id).delete();
	}

	@Test
	public void viewStateComesBack() throws Exception {
		String id = "viewer-state-" + System.nanoTime();
		File f = file(id, "State");
		JpdViewer viewer = viewer(f);
		((PageViewPanel) viewer.currentView()).setZoomPercent(150);
		// Zoom and page are both part of the saved state.
		viewer.navTo(2, 0, 0);
		// Writes the state file named after the id.
		viewer.writeState();
		assertTrue(stateFile(id).exists());

		// A second viewer opening the same file restores zoom 150 and page 2.
		JpdViewer again = viewer(f);
		assertEquals(150, ((PageViewPanel) again.currentView()).getZoomPercent());
		assertEquals(2, again.currentView().getPageRef()[0]);

		// leaving a document keeps its state too
		again.navTo(1, 0, 0);
		// Opening another document saves the one being left, so page 1 comes back below.
		again.open(file(id + "b", "Other").getPath());
		again.navTo(0, 0, 0);
		again.open(f.getPath());
		assertEquals(1, again.currentView().getPageRef()[0]);
		stateFile(id).delete();
		stateFile(id + "b").delete();
	}

	@Test
	public void savesToStreamAndRefusesUnknownFormat() throws Exception {
		String id = "viewer-save-" + System.nanoTime();
		JpdViewer viewer = viewer(file(id, "Save"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Plain text output starts with the first page's text.
		viewer.save(out, "txt");
		assertTrue(out.toString("UTF-8").startsWith("Hello page one"));
		try {
			// An unknown format throws, and the message names that format.
			viewer.save(new ByteArrayOutputStream(), "xyz");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("xyz"));
		}
		stateFile(id).delete();
	}

	@Test
	public void resourceStrings() {
		// A known key maps to text other than the key.
		assertNotEquals("ToolBar", Resource.getString("ToolBar"));
		// An unknown key comes back unchanged.
		assertEquals("no such key", Resource.getString("no such key"));
		// The argument replaces the {0} placeholder.
		String text = Resource.getString("FormatNotSupport", new String[] { "abc" });
		assertTrue(text.contains("abc"));
		assertFalse(text.contains("{0}"));
		assertTrue(Resource.getIcon("open").getIconWidth() > 0);
	}

	@Test
	public void extensionFilter() throws Exception {
		ExtensionFileFilter filter = new ExtensionFileFilter(new String[] { "jar", "jpd" });
		// Directories pass so the chooser can browse into them.
		assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
		// The extension match ignores case.
		assertTrue(filter.accept(new File("a/B.JPD")));
		assertFalse(filter.accept(new File("a/b.txt")));
		// The extension must follow a dot; a name merely ending in "jpd" fails.
		assertFalse(filter.accept(new File("a/bjpd")));
		assertTrue(filter.getDescription().contains("*.jar"));
	}

	@Test
	public void colorParser() {
		// "#rrggbb" is read as hex red, green and blue.
		assertEquals(new Color(0x12, 0x34, 0x56), ColorParser.parseColor("#123456", Color.RED));
		// Empty text, a colour name and null all give the default passed in.
		assertEquals(Color.RED, ColorParser.parseColor("", Color.RED));
		assertEquals(Color.RED, ColorParser.parseColor("blue", Color.RED));
		assertEquals(Color.RED, ColorParser.parseColor(null, Color.RED));
	}
}
