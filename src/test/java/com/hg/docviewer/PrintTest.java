/*
 * Tests printing of the form from FormTest.openForm: print() validates before it shows a dialog,
 * and the page is drawn onto images at full and half size. Drawing is checked by reading the green
 * background of the caption label.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.Test;

public class PrintTest {

	@Test
	public void printChecksTheFormBeforeTheDialog() throws Exception {
		JpdViewer viewer = FormTest.openForm();
		viewer.print();	// the required name is empty: returns quietly
		viewer.setItemValue("name", "Ann");
		try {
			viewer.print();	// valid: goes on to the dialog, which headless refuses
			fail("no print dialog");
		} catch (HeadlessException e) {
		}
	}

	@Test
	public void printDrawsPagesWithTheirItemsAndEnds() throws Exception {
		JpdViewer viewer = FormTest.openForm();
		// The image matches the 793 by 1122 page size written by TestDocs.info, so page units map
		// one to one.
		BufferedImage img = new BufferedImage(793, 1122, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The form has one page, so page index 1 reports NO_SUCH_PAGE.
		assertEquals(Printable.PAGE_EXISTS, viewer.doc.print(g, new PageFormat(), 0));
		assertEquals(Printable.NO_SUCH_PAGE, viewer.doc.print(g, new PageFormat(), 1));
		assertEquals(Printable.PAGE_EXISTS, viewer.print(g, 0, 0, 0, 793, 1122));
		// the label "caption" has a green background at (50, 540, 200, 40)
		assertEquals(Color.GREEN.getRGB(), img.getRGB(150, 560));
		// At 400 by 561 the page scales by about 0.504 across and exactly 0.5 down, so the caption
		// centre lands near (75, 280).
		img = new BufferedImage(400, 561, BufferedImage.TYPE_INT_RGB);
		viewer.print(img.createGraphics(), 0, 400, 561);
		assertEquals(Color.GREEN.getRGB(), img.getRGB(75, 280));
		assertEquals(Printable.NO_SUCH_PAGE, viewer.print(img.createGraphics(), 1, 400, 561));
	}
}
