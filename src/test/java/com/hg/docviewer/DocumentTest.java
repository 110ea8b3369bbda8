/*
 * Checks PrintableDocument, Page and JpdViewer end to end on the TestDocs sample, with page 3
 * rewritten by jpd. The tests cover printing into images, text and HTML export, and round trips
 * through jpd and jar. They also cover link and tooltip hit tests, text entries, the heading tree,
 * a Page put into memory, and PNG export as one image or a zip. Each document gets its own id
 * through TestDocs.info.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DocumentTest {

	/**
	 * The sample; page 3 holds text to escape, two overlapping links, then an unknown record that
	 * ends the page before a last text.
	 */
	private static Jpd jpd(String id) throws Exception {
		Jpd jpd = TestDocs.sample();
		TestDocs.info(jpd, 3, "Sample", id, false);
		DataOutputStream out = TestDocs.begin(jpd, "3");
		TestDocs.text(out, "x<y & z", 50, 100);
		TestDocs.link(out, 60, "under", 0, 0, 100, 100);
		// This link overlaps the first on 50..100 and is added later, so it wins wherever both
		// hold a point.
		TestDocs.link(out, 60, "over", 50, 50, 100, 100);
		// 99 is no record type Page reads, so the page ends here and the text after it is never
		// read.
		out.writeInt(99);
		TestDocs.text(out, "never", 50, 200);
		return jpd;
	}

	private static String export(PrintableDocument doc, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Scales of 1 keep the page size; the bytes are read back as UTF-8 text, which suits the
		// txt and HTML exports.
		doc.export(out, format, 1, 1);
		return out.toString("UTF-8");
	}

	private static BufferedImage white(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	/**
	 * Looks only at the blue and green bytes of each pixel: a pixel with both under 128 counts, so
	 * black text passes and white does not.
	 */
	private static boolean dark(BufferedImage image, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if ((image.getRGB(x, y) & 0xff) < 128 && (image.getRGB(x, y) >> 8 & 0xff) < 128)
					return true;
		return false;
	}

	@Test
	public void printsPagesIntoImage() throws Exception {
		JpdViewer viewer = new JpdViewer();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Written as jpd and opened from those bytes, so printing runs on the viewer's own reading
		// of the file.
		new PrintableDocument(jpd("doc-print")).export(file, "jpd", 1, 1);
		viewer.open(new ByteArrayInputStream(file.toByteArray()));

		// page 1 at half size: red filled square, blue image, blue glyph
		BufferedImage image = white(397, 561);
		assertEquals(Printable.PAGE_EXISTS, viewer.print(image.getGraphics(), 0, 397, 561));
		assertEquals(Color.RED.getRGB(), image.getRGB(75, 175));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(75, 275));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(255, 70));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(200, 400));
		// text with no colour record shows in black, also on white graphics
		image = white(793, 1122);
		Graphics2D g = image.createGraphics();
		// White is set on purpose: Page.paint resets its copy of the graphics to black, so the
		// text must still come out dark.
		g.setColor(Color.WHITE);
		viewer.print(g, 1, 793, 1122);
		assertTrue(dark(image, 50, 85, 150, 101));
		assertEquals(Printable.NO_SUCH_PAGE, viewer.print(g, 3, 793, 1122));
	}

	@Test
	public void exportsTextAndHtml() throws Exception {
		PrintableDocument doc = new PrintableDocument(jpd("doc-text"));
		// One line for each text before the unknown record, with Hello page one and G from page 1;
		// \r is dropped so the check holds for either line separator.
		assertEquals("Hello page one\nG\nSecond page text\nx<y & z\n", export(doc, "txt").replace("\r", ""));
		String html = export(doc, "HTML");
		assertTrue(html.contains("<title>Sample</title>"));
		assertTrue(html.contains("font-family:Serif;font-size:20;font-weight:bold;color:#008000\">Hello&nbsp;page&nbsp;one<"));
		// Text is escaped: < becomes &lt;, & becomes &amp;, and each space becomes &nbsp;.
		assertTrue(html.contains(">x&lt;y&nbsp;&amp;&nbsp;z<"));
		// the scaled image, the image at its size and the texture
		assertEquals(4, html.split("<img src=\"data:image/png;base64,").length);
		assertTrue(!html.contains("never"));
	}

	@Test
	public void exportReopens() throws Exception {
		PrintableDocument doc = new PrintableDocument(jpd("doc-reopen"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.export(out, "jpd", 1, 1);
		PrintableDocument back = new PrintableDocument(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Sample", back.title);
		assertEquals("Ann Author", back.author);
		assertEquals(3, back.pageCount);
		assertEquals(2, back.topHeadings.size());
		assertEquals(doc.getPage(0).elements.size(), back.getPage(0).elements.size());
		// Image 0 comes back 10 pixels wide, so the images travel inside the exported file.
		assertEquals(10, back.getPage(0).getImage(new Integer(0)).getWidth());
		assertEquals("source bytes", new String(back.openSource().readAllBytes(), "UTF-8"));
		assertEquals(export(doc, "txt"), export(back, "txt"));

		out = new ByteArrayOutputStream();
		// The jar export is a zip with a manifest and a viewer class, and JpdViewer.open reads it
		// like a jpd file.
		doc.export(out, "jar", 1, 1);
		ArrayList names = new ArrayList();
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		for (ZipEntry e; (e = zin.getNextEntry()) != null;)
			names.add(e.getName());
		assertTrue(names.contains("META-INF/MANIFEST.MF"));
		assertTrue(names.contains("com/hg/jpd/JpdViewer.class"));
		JpdViewer viewer = new JpdViewer();
		viewer.open(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Sample", viewer.getTitle());
		assertEquals(3, viewer.getPageCount());
		assertEquals(export(doc, "txt"), new String(viewerSave(viewer), "UTF-8"));
		new File(System.getProperty("java.io.tmpdir"), "doc-reopen").delete();
	}

	private static byte[] viewerSave(JpdViewer viewer) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		viewer.save(out, "txt");
		return out.toByteArray();
	}

	@Test
	public void linksAndTooltipsHitTest() throws Exception {
		PrintableDocument doc = new PrintableDocument(jpd("doc-links"));
		Page page = doc.getPage(0);
		Object[] link = page.getLinkAt(100, 720);
		assertEquals("#2,0,0", link[0]);
		// assertSame holds because findAt hands back the stored array itself.
		assertSame(link, page.getLinkAt(240, 735));
		assertEquals("#:2", page.getLinkAt(60, 810)[0]);
		assertEquals("A tooltip", page.getTooltipAt(100, 720)[0]);
		assertNull(page.getLinkAt(100, 760));
		assertNull(page.getTooltipAt(100, 810));
		page = doc.getPage(2);
		// Both links hold 75,75 and findAt scans from the last one added, so over wins; 25,25 is
		// only in under, and 125,125 only in over.
		assertEquals("over", page.getLinkAt(75, 75)[0]);
		assertEquals("under", page.getLinkAt(25, 25)[0]);
		assertEquals("over", page.getLinkAt(125, 125)[0]);
	}

	@Test
	public void entriesAndHeadingTree() throws Exception {
		PrintableDocument doc = new PrintableDocument(jpd("doc-entries"));
		ArrayList entries = doc.getPage(0).getEntries();
		assertEquals(2, entries.size());
		Bookmark b = (Bookmark) entries.get(1);
		assertEquals("G", b.label);
		// Page builds each entry from the page index and the text's x and y cut to int, so G reads
		// 0, 500 and 150.
		assertArrayEquals(new int[] { 0, 500, 150 }, new int[] { b.startPage, b.endPage, b.level });
		// the unknown record ends page 3
		assertEquals(1, doc.getPage(2).getEntries().size());
		// Two entries on page 1 and one on page 3 leave one for page 2 among the four.
		assertEquals(4, doc.getAllEntries().size());

		Jpd jpd = new Jpd();
		TestDocs.info(jpd, 1, "Tree", "doc-tree", false);
		// Each record is an int level, a UTF title, then three ints; the last int carries i, which
		// comes back as offsetY.
		DataOutputStream out = TestDocs.begin(jpd, "heading");
		String[] titles = { "A", "A", "B", "B", "C", "D", "A" };
		int[] levels = { 1, 1, 2, 2, 3, 2, 1 };
		for (int i = 0; i < titles.length; i++) {
			out.writeInt(levels[i]);
			out.writeUTF(titles[i]);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(i);
		}
		out.writeInt(1);
		doc = new PrintableDocument(jpd);
		// a heading repeating the title before it at its level is dropped; C goes under the first B
		assertEquals(1, doc.topHeadings.size());
		Heading a = (Heading) doc.topHeadings.get(0);
		assertEquals(2, a.children.size());
		Heading bh = (Heading) a.children.get(0);
		assertEquals(2, bh.offsetY);
		assertEquals("C", ((Heading) bh.children.get(0)).title);
		assertEquals("D", ((Heading) a.children.get(1)).title);
	}

	@Test
	public void inMemoryDocument() throws Exception {
		Jpd jpd = jpd("doc-memory");
		Page page = new PrintableDocument(jpd("doc-other")).getPage(1);
		// A Page stored under key "0" stands for page index 0, and getPage returns that same
		// object.
		jpd.entries.put("0", page);
		PrintableDocument doc = new PrintableDocument(jpd);
		assertSame(page, doc.getPage(0));
		// Page 2 of the other document now also stands as page 1, so its text shows twice.
		assertEquals("Second page text\nSecond page text\nx<y & z\n", export(doc, "txt").replace("\r", ""));
	}

	@Test
	public void imageExportOfSeveralPagesIsZip() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PrintableDocument(jpd("doc-png")).export(out, "png", 0.5, 0.5);
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		for (int i = 1; i <= 3; i++) {
			assertEquals(i + ".png", zin.getNextEntry().getName());
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(zin.readAllBytes()));
			// 793 × 0.5 = 396.5 is cut to 396; 1122 × 0.5 = 561.
			assertEquals(396, image.getWidth());
			assertEquals(561, image.getHeight());
			if (i == 1)
				assertEquals(Color.RED.getRGB(), image.getRGB(75, 175));
		}
		assertNull(zin.getNextEntry());

		Jpd jpd = jpd("doc-png1");
		// Cut to one page, the png export is a single image rather than a zip, 793 wide at scale
		// 1.
		TestDocs.info(jpd, 1, "One", "doc-png1", false);
		out = new ByteArrayOutputStream();
		new PrintableDocument(jpd).export(out, "png", 1, 1);
		assertEquals(793, ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth());
	}
}
