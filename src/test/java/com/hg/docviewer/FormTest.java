/*
 * Tests the form items of a one-page document built by openForm, which every test here and
 * PrintTest opens fresh. Each item is read back through the viewer after values are set, checked,
 * formatted, cleared, disabled, written to XML and encoded for submission. The raw value from
 * getItemValue is compared against the text the component shows, and a failed check is detected by
 * a LineBorder on the component. The state id is new on each run, so no saved state from an
 * earlier run reaches a test.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import org.junit.Test;

public class FormTest {

	/** One page holding an item of each type, formats and checks; the state id is new per run. */
	static JpdViewer openForm() throws Exception {
		// Builds the document in memory, exports it to a temporary .jpd file and opens that path,
		// so items are loaded the way a real file is.
		Jpd jpd = new Jpd();
		// The last argument is true because the page holds items with data; the unique id keeps
		// saved view state from applying.
		TestDocs.info(jpd, 1, "Form", "formtest-" + System.nanoTime(), true);
		// From here on TestDocs.out writes into page resource "1", so the text and item records
		// below land on that page.
		TestDocs.begin(jpd, "1");
		TestDocs.text(TestDocs.out, "Form", 50, 40);
		// Each row holds a name, a type, then attribute name/value pairs; the order of rows is the
		// order the items are written and later encoded.
		String[][] items = {
			{"name", "text", "notNull", "true", "length", "5", "tooltip", "Your name"},
			{"age", "text", "dataType", "int"},
			{"born", "date", "dataType", "date"},
			{"note", "textarea"},
			{"ok", "check", "option", "yes,Yes"},
			{"fruit", "check", "option", "a,Apple\nb,Banana\nc,Cherry"},
			{"agree", "radio", "option", "Agree"},
			{"sex", "radio", "option", "m,Male\nf,Female"},
			{"size", "select", "option", "s,Small\nl,Large"},
			{"city", "combo", "option", "bj,Beijing\nsh,Shanghai"},
			{"langs", "list", "option", "j,Java\nc,C\ng,Go"},
			{"pw", "password"},
			{"reset", "button", "value", "Reset", "option", "act:reset"},
			{"doc", "file"},
			{"pic", "image"},
			{"key", "hidden", "value", "k1"},
			{"caption", "label", "value", "Label", "color", "#00ff00"},
			{"amount", "text", "format", "n", "value", "1234.5"},
			{"day", "text", "format", "d:yyyy/MM/dd"},
			{"cn", "text", "format", "cn"},
			{"cbn", "text", "format", "cbn"},
			{"rmb", "text", "format", "rmb"},
		};
		// Lays the 22 items out in two columns of 300 units by rows of 60; for example caption at
		// index 16 gets x 50 + 0 and y 60 + 8 * 60 = 540, the spot PrintTest checks for green.
		for (int i = 0; i < items.length; i++) {
			// Strips name and type so only the attribute pairs reach TestDocs.item, which writes
			// their count as half the array length.
			String[] attrs = new String[items[i].length - 2];
			System.arraycopy(items[i], 2, attrs, 0, attrs.length);
			TestDocs.item(TestDocs.out, items[i][0], items[i][1], 50 + i % 2 * 300, 60 + i / 2 * 60, 200, 40, attrs);
		}
		File file = File.createTempFile("form", ".jpd");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		// Writes the first page only (from 1 to 1) in the jpd format.
		new PrintableDocument(jpd).export(out, "jpd", 1, 1);
		out.close();
		JpdViewer viewer = new JpdViewer();
		viewer.open(file.getPath());
		return viewer;
	}

	/**
	 * Returns the text the component displays, which for formatted items differs from
	 * getItemValue.
	 */
	static String shown(JpdViewer viewer, String name) {
		return ((JTextField) viewer.getItem(name).getComp()).getText();
	}

	/**
	 * A failed check is seen as a LineBorder on the component; for a date item the border sits on
	 * its first child.
	 */
	static boolean marked(JpdViewer viewer, String name) {
		JComponent comp = viewer.getItem(name).getComp();
		if (comp instanceof DatePickerField)
			comp = (JComponent) comp.getComponent(0);
		return comp.getBorder() instanceof LineBorder;
	}

	@Test
	public void readsAndWritesEachItemType() throws Exception {
		// Each item value must come back unchanged, including two checked options as "a,c" and
		// multi-line text.
		JpdViewer viewer = openForm();
		String[][] values = {
			{"name", "Ann"}, {"age", "42"}, {"born", "2024-03-05"}, {"note", "two\nlines"},
			{"ok", "yes"}, {"fruit", "a,c"}, {"agree", "true"}, {"sex", "f"}, {"size", "l"},
			{"city", "sh"}, {"langs", "j,g"}, {"pw", "secret"}, {"key", "k2"}, {"caption", "New"},
		};
		for (int i = 0; i < values.length; i++) {
			viewer.setItemValue(values[i][0], values[i][1]);
			assertEquals(values[i][0], values[i][1], viewer.getItemValue(values[i][0]));
		}
		// A combo accepts text outside its options, while a select ignores an unknown option and
		// keeps "l".
		viewer.setItemValue("city", "Hangzhou");
		viewer.setItemValue("size", "xl");
		assertEquals("Hangzhou", viewer.getItemValue("city"));
		assertEquals("l", viewer.getItemValue("size"));
		// The button "reset" carries no value, so it is left out of the map.
		Map map = viewer.getItemValues();
		assertEquals("f", map.get("sex"));
		assertFalse(map.containsKey("reset"));
		Map in = new HashMap();
		in.put("fruit", "b");
		in.put("langs", "c");
		// Only the keys in the map change; other items keep their values.
		viewer.setItemValues(in);
		assertEquals("b", viewer.getItemValue("fruit"));
		assertEquals("c", viewer.getItemValue("langs"));

		// Clearing empties user items, turns the single-option radio "agree" to "false", and
		// leaves the hidden key and the label at their original values.
		viewer.clearItemsValue();
		assertEquals("", viewer.getItemValue("name"));
		assertEquals("", viewer.getItemValue("langs"));
		assertEquals("", viewer.getItemValue("sex"));
		assertEquals("false", viewer.getItemValue("agree"));
		assertEquals("k1", viewer.getItemValue("key"));
		assertEquals("Label", viewer.getItemValue("caption"));

		// Disabling all then enabling one shows per-item state overrides the earlier bulk call.
		viewer.setItemsEnable(false);
		assertFalse(viewer.getItem("name").getComp().isEnabled());
		viewer.setItemEnable("name", true);
		assertTrue(viewer.getItem("name").getComp().isEnabled());
		assertFalse(viewer.getItem("age").getComp().isEnabled());

		HashMap attrs = new HashMap();
		attrs.put("value", "fresh");
		// Replacing an item takes its value from the new item's "value" attribute.
		viewer.setItem("name", new Item("name", new Rectangle(0, 0, 10, 10), "text", attrs));
		assertEquals("fresh", viewer.getItemValue("name"));
		// An unknown name gives null rather than an exception.
		assertNull(viewer.getItem("nothing"));
	}

	@Test
	public void checksMarkFailuresAndPassOnceMended() throws Exception {
		JpdViewer viewer = openForm();
		// The required name is empty, so validation fails and marks it.
		assertFalse(viewer.validateItems());
		assertTrue(marked(viewer, "name"));

		// "toolong" has 7 characters against a length of 5, so it is rejected, stays marked and
		// the old empty value remains.
		viewer.setItemValue("name", "toolong");
		assertTrue(marked(viewer, "name"));
		assertEquals("", viewer.getItemValue("name"));
		// A value that passes removes the mark at once.
		viewer.setItemValue("name", "Bob");
		assertFalse(marked(viewer, "name"));

		// empty optional typed fields pass; a wrong type fails and keeps the old value
		viewer.setItemValue("age", "7");
		// A non-integer fails and "7" stays as the value.
		viewer.setItemValue("age", "seven");
		assertTrue(marked(viewer, "age"));
		assertEquals("7", viewer.getItemValue("age"));
		viewer.setItemValue("born", "March");
		assertTrue(marked(viewer, "born"));
		// With age empty and born still holding its old empty value, every check passes and
		// validateItems clears the remaining marks.
		viewer.setItemValue("age", "");
		assertTrue(viewer.validateItems());
		assertFalse(marked(viewer, "age"));
		assertFalse(marked(viewer, "born"));
	}

	@Test
	public void formatsShowFormattedTextAndKeepTheRawValue() throws Exception {
		JpdViewer viewer = openForm();
		// The "n" format displays through the default-locale NumberFormat, so the expected text
		// follows the machine locale while the raw value stays "1234.5".
		assertEquals(NumberFormat.getInstance().format(1234.5), shown(viewer, "amount"));
		assertEquals("1234.5", viewer.getItemValue("amount"));
		// Each row is item, raw value, then the text expected on screen.
		String[][] cases = {
			{"day", "2024-03-05", "2024/03/05"},
			{"cn", "1005", "\u4e00\u5343\u25cb\u4e94"},
			{"cn", "-0.12", "\u8d1f\u25cb\u70b9\u4e00\u4e8c"},
			{"cbn", "12", "\u62fe\u8d30"},
			{"rmb", "12.5", "\u62fe\u8d30\u5143\u4f0d\u89d2"},
			{"rmb", "100200", "\u62fe\u4e07\u96f6\u8d30\u4f70\u5143\u6574"},
		};
		for (int i = 0; i < cases.length; i++) {
			viewer.setItemValue(cases[i][0], cases[i][1]);
			// The raw value is the assertion message so a failing row is easy to spot.
			assertEquals(cases[i][1], cases[i][2], shown(viewer, cases[i][0]));
			assertEquals(cases[i][1], viewer.getItemValue(cases[i][0]));
		}
		// typing: focus shows the raw text, leaving it the formatted text
		Item day = viewer.getItem("day");
		JTextField field = (JTextField) day.getComp();
		// Focus events are sent straight to the item's listener, so no window or focus owner is
		// needed.
		day.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
		assertEquals("2024-03-05", field.getText());
		field.setText("2025-12-31");
		// Leaving the field stores the typed raw value and formats it again for display.
		day.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		assertEquals("2025/12/31", field.getText());
		assertEquals("2025-12-31", viewer.getItemValue("day"));
	}

	@Test
	public void xmlRoundTrip() throws Exception {
		JpdViewer viewer = openForm();
		viewer.setItemValue("name", "A&<b");
		viewer.setItemValue("fruit", "a,b");
		viewer.setItemValue("note", "x\ny");
		// The XML root carries the document's state id.
		String xml = viewer.getXmlData();
		assertTrue(xml, xml.indexOf("<data id=\"formtest-") >= 0);
		viewer.clearItemsValue();
		assertEquals("", viewer.getItemValue("fruit"));
		// Loading the XML back must restore markup characters, a two-option value and a newline
		// exactly.
		viewer.setXmlData(xml);
		assertEquals("A&<b", viewer.getItemValue("name"));
		assertEquals("a,b", viewer.getItemValue("fruit"));
		assertEquals("x\ny", viewer.getItemValue("note"));

		File file = File.createTempFile("form", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<data><name>Url</name><sex>m</sex></data>".getBytes("UTF-8"));
		// Reads data from a URL; the later .xml open below updates only the name, so sex keeps "m"
		// from this read.
		viewer.readXmlData(file.toURI().toString());
		assertEquals("Url", viewer.getItemValue("name"));
		Files.write(file.toPath(), "<data><name>Xml</name></data>".getBytes("UTF-8"));
		// Opening an .xml path fills the current form instead of replacing the document.
		viewer.open(file.getPath());
		assertEquals("Xml", viewer.getItemValue("name"));
		assertEquals("m", viewer.getItemValue("sex"));
	}

	@Test
	public void submitValidatesThenEncodesTheForm() throws Exception {
		JpdViewer viewer = openForm();
		// invalid: go returns before navigating (which would fail headless)
		viewer.go("http://host/submit\n_self\nget");
		// Both calls stop at validation because the name is empty; the mark shows the check ran.
		viewer.go("http://host/submit\n_self\nform");
		assertTrue(marked(viewer, "name"));

		viewer.setItemValue("name", "A B&");
		// Items are encoded in their declaration order, each as "&name=value" in form encoding, so
		// "A B&" becomes "A+B%26" and empty items still appear.
		String query = viewer.doc.encodeQuery("UTF-8");
		assertTrue(query, query.startsWith("&name=A+B%26&age=&born=&note="));
		// Hidden items are sent; the button is not.
		assertTrue(query, query.indexOf("&key=k1&") > 0);
		assertTrue(query, query.indexOf("reset") < 0);
		// The whole form goes as one parameter whose value is the URL-encoded XML, with each value
		// in a CDATA section.
		String param = viewer.doc.encodeParam("form", "UTF-8");
		assertTrue(param.startsWith("&form="));
		assertTrue(URLDecoder.decode(param.substring(6), "UTF-8").indexOf("<name><![CDATA[A B&]]></name>") > 0);
	}

	@Test
	public void fileItemsHoldADataUrl() throws Exception {
		JpdViewer viewer = openForm();
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// The file name in the data URL is "a+b.png"; the bar shows it with the plus turned into a
		// space.
		String url = "data:a+b.png;base64," + StreamUtil.encodeBase64(png.toByteArray());
		viewer.setItemValue("pic", url);
		assertEquals(url, viewer.getItemValue("pic"));
		JComponent comp = viewer.getItem("pic").getComp();
		JComponent bar = (JComponent) comp.getComponent(0);
		// The first child of the item is a bar whose first child shows the file name.
		assertEquals("a b.png", ((JTextField) bar.getComponent(0)).getText());
		// The bar's third child is visible only while a file is held.
		assertTrue(bar.getComponent(2).isVisible());
		// An image item previews the decoded PNG, 4 pixels wide here.
		assertEquals(4, ((ImagePanel) comp.getComponent(1)).image.getWidth());

		viewer.setItemValue("doc", "data:x.txt;base64,aGk=");
		viewer.setItemValue("doc", "");
		assertEquals("", viewer.getItemValue("doc"));
		// Setting an empty value clears the file and hides the bar's third child again.
		assertFalse(((JComponent) viewer.getItem("doc").getComp().getComponent(0)).getComponent(2).isVisible());
	}
}
