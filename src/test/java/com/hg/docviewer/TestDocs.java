/*
 * Writes test documents in the JPD format: a Jpd holds named resources, and each is filled by
 * writing records through a DataOutputStream. begin sets the shared buf and out to a new resource,
 * so helpers that write to out fill whatever resource was begun last, and calls must run in that
 * order. sample builds the three-page document other tests grow or rewrite, and info writes the
 * metadata every document needs.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes documents in the JPD format for the tests: resources in a Jpd, pages as records.
 */
public class TestDocs {

	/**
	 * The resource begun last; it is replaced on each begin.
	 */
	public static ByteArrayOutputStream buf;
	public static DataOutputStream out;

	/** Starts a resource; the records written through out go into it. */
	public static DataOutputStream begin(Jpd jpd, String name) {
		buf = new ByteArrayOutputStream();
		out = new DataOutputStream(buf);
		// The buffer itself is stored as the resource, so later writes to out still reach it.
		jpd.entries.put(name, buf);
		return out;
	}

	/**
	 * Writes, in order, an int 1, the page count, a page size of 793 by 1122, title, author,
	 * subject, creator, a time of 86400000 ms (a day after the epoch), an int 1, the id, the data
	 * flag and an int 0. The id also names the view state file in the temp directory, as
	 * ViewerTest checks.
	 */
	public static void info(Jpd jpd, int pages, String title, String id, boolean hasData) throws IOException {
		begin(jpd, "info");
		out.writeInt(1);
		out.writeInt(pages);
		out.writeInt(793);
		out.writeInt(1122);
		out.writeUTF(title);
		out.writeUTF("Ann Author");
		out.writeUTF("Subject");
		out.writeUTF("Creator");
		out.writeLong(86400000L);
		out.writeInt(1);
		out.writeUTF(id);
		out.writeBoolean(hasData);
		out.writeInt(0);
	}

	/**
	 * Four floats: x, y, width, height.
	 */
	public static void rect(DataOutputStream o, float x, float y, float w, float h) throws IOException {
		o.writeFloat(x);
		o.writeFloat(y);
		o.writeFloat(w);
		o.writeFloat(h);
	}

	/** A path block: a closed rectangle. */
	public static void square(DataOutputStream o, float x, float y, float s) throws IOException {
		// The path goes to its own buffer first so its byte length can be written ahead of it.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0); d.writeFloat(x); d.writeFloat(y);
		d.writeInt(1); d.writeFloat(x + s); d.writeFloat(y);
		d.writeInt(1); d.writeFloat(x + s); d.writeFloat(y + s);
		d.writeInt(1); d.writeFloat(x); d.writeFloat(y + s);
		d.writeInt(4);
		o.writeInt(b.size());
		b.writeTo(o);
	}

	/**
	 * Code 5, then the string and its position as floats.
	 */
	public static void text(DataOutputStream o, String text, float x, float y) throws IOException {
		o.writeInt(5);
		o.writeUTF(text);
		o.writeFloat(x);
		o.writeFloat(y);
	}

	public static void color(DataOutputStream o, Color c) throws IOException {
		o.writeInt(25);
		// The colour is written with its alpha byte, as one ARGB int.
		o.writeInt(c.getRGB());
	}

	/**
	 * Code 62, name, type, bounds as ints, then the number of attribute pairs and the strings
	 * themselves; for example six strings give a count of 3.
	 */
	public static void item(DataOutputStream o, String name, String type, int x, int y, int w, int h, String[] attrs)
			throws IOException {
		o.writeInt(62);
		o.writeUTF(name);
		o.writeUTF(type);
		o.writeInt(x); o.writeInt(y); o.writeInt(w); o.writeInt(h);
		o.writeInt(attrs.length / 2);
		for (int i = 0; i < attrs.length; i++)
			o.writeUTF(attrs[i]);
	}

	/**
	 * The type comes first; sample uses 60 with targets starting "#" and 61 with the tooltip text.
	 */
	public static void link(DataOutputStream o, int type, String target, float x, float y, float w, float h)
			throws IOException {
		o.writeInt(type);
		o.writeUTF(target);
		rect(o, x, y, w, h);
	}

	/**
	 * Three pages: page 1 has text in two fonts and colours, a filled (red) and a stroked shape, an
	 * image, a texture, glyph text, links and a tooltip; pages 2 and 3 hold one line each; two
	 * headings with a child.
	 */
	public static Jpd sample() throws IOException {
		Jpd jpd = new Jpd();
		// Title "Sample" and id "test-sample"; callers that need a unique id call info again on
		// the result.
		info(jpd, 3, "Sample", "test-sample", false);
		begin(jpd, "heading");
		// Each heading is a level, a title and three ints that make up its page ref; Section A's
		// {1, 0, 100} is what navigating by outline path returns.
		out.writeInt(1); out.writeUTF("Chapter One"); out.writeInt(0); out.writeInt(0); out.writeInt(0);
		out.writeInt(2); out.writeUTF("Section A"); out.writeInt(1); out.writeInt(0); out.writeInt(100);
		out.writeInt(1); out.writeUTF("Chapter Two"); out.writeInt(2); out.writeInt(0); out.writeInt(0);
		// Two 100-unit squares side by side at y 300.
		begin(jpd, "shape");
		square(out, 100, 300, 100);
		square(out, 300, 300, 100);
		// One 20-unit square rising from the baseline.
		begin(jpd, "font");
		square(out, 0, -20, 20);
		// A 10 by 10 blue PNG stored as resource "img0".
		BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics ig = img.getGraphics();
		ig.setColor(Color.BLUE);
		ig.fillRect(0, 0, 10, 10);
		ImageIO.write(img, "png", begin(jpd, "img0"));
		begin(jpd, "src").writeBytes("source bytes");
		// Page 1's records follow; pages 2 and 3 each hold one text line.
		begin(jpd, "1");
		out.writeInt(28); out.writeUTF("Serif"); out.writeInt(1); out.writeFloat(20);
		color(out, new Color(0, 128, 0));
		text(out, "Hello page one", 50, 100);
		out.writeInt(28); out.writeUTF("SansSerif"); out.writeInt(2); out.writeFloat(12);
		color(out, Color.RED);
		out.writeInt(30); out.writeInt(0);
		out.writeInt(31); out.writeInt(1); out.writeFloat(3);
		out.writeInt(46); out.writeInt(0); rect(out, 100, 500, 100, 100);
		out.writeInt(45); out.writeInt(0); out.writeFloat(300); out.writeFloat(500);
		out.writeInt(12); out.writeByte(1); out.writeInt(0); rect(out, 0, 0, 10, 10);
		out.writeInt(30); out.writeInt(1);
		out.writeInt(56); out.writeUTF("G"); out.writeFloat(500); out.writeFloat(150); out.writeInt(1); out.writeInt(0);
		// The two link targets and the tooltip area; the tooltip shares the first link's
		// rectangle.
		link(out, 60, "#2,0,0", 50, 700, 200, 40);
		link(out, 60, "#:2", 50, 800, 200, 40);
		link(out, 61, "A tooltip", 50, 700, 200, 40);
		begin(jpd, "2");
		text(out, "Second page text", 50, 100);
		begin(jpd, "3");
		text(out, "Third page text", 50, 100);
		return jpd;
	}

	/** Writes the sample as a .jpd file (for a try by hand). */
	public static void main(String[] args) throws Exception {
		// Exports pages 1 to 1 of the sample to the path given as the first argument.
		new PrintableDocument(sample()).export(new FileOutputStream(args[0]), "jpd", 1, 1);
	}
}
