/*
 * Loads a packaged document into named byte streams from one of four sources: a Jpd's entries, a
 * zip stream, a ready map, or a classpath directory. It then decodes the metadata, heading tree,
 * background image, shapes and optional form data from them. Every later read goes through
 * openResource, which rewinds the stored stream, so a resource can be read again. Pages are built
 * lazily and cached by page number, and form items are cached per page with radio buttons grouped
 * by name. The value, query and XML methods walk every page's items in page order, while print and
 * export render or serialise the pages.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrintableDocument implements java.awt.print.Printable {

	/**
	 * Maps a resource name to an InputStream; openResource calls reset() before handing a stream
	 * out, so stored streams must support rewinding to their start, as the ByteArrayInputStreams
	 * built by the constructors do.
	 */
	private Map resources;
	/**
	 * When set, openResource reads from the classpath under this path and ignores resources
	 * entirely.
	 */
	public String resourceDir;

	public String title = "";
	public String author = "";
	public String creator = "";
	public String subject = "";
	public Date date = new Date();
	/**
	 * These defaults stay in force for any field that loadDocument fails to read from "info".
	 */
	public int pageCount = 1;
	private int imageCount;
	public int pageWidth = 793;
	public int pageHeight = 1122;
	public String documentId = "";
	public boolean hasData = false;
	public ArrayList topHeadings = new ArrayList();
	public ArrayList shapes = new ArrayList();
	/**
	 * Filled once by getFontShapes; null means not yet loaded.
	 */
	public ArrayList fontShapes = null;
	private BufferedImage backgroundImage = null;	
	public BufferedImage thumbnail = null;
	/**
	 * Keys are page numbers as decimal strings; the Jpd constructor may preload entries here, and
	 * getPage trims the map.
	 */
	private HashMap pageCache = new HashMap();
	/**
	 * getPage starts trimming only once more than this many pages are cached.
	 */
	private static final int CACHE_LIMIT = 10;
	/**
	 * Keys are Integer page numbers; a null value is cached too, so a page without items is not
	 * asked again.
	 */
	private HashMap itemCache = new HashMap();
	/**
	 * Names taken from the first line of the "viewcls" resource, split on commas; writeJarEntries
	 * copies one class file per name.
	 */
	private static String[] viewClasses;
	private static final String[] rootFiles = new String[]{
		                                  "zh_CN", "viewcls"};
	private static final String[] imageNames = new String[]{
		"print","query","slide","doc","first","pre","next","last","about","save",
		"open","err","full","page","width","fact","date","xdoc","thumb"};
	public static final String PACKAGE_PATH = "com/hg/jpd/";
	public int version;
	private HashMap canvases = new HashMap();

	/**
	 * One ButtonGroup per radio item name, created lazily by getItems, so same-named radios on
	 * different pages exclude each other.
	 */
	private HashMap radioGroups;
	static {
		try {
			// If "viewcls" is missing, the stream is null, the reader throws, and the catch leaves
			// an empty list so jar export adds no view classes.
			String names = (new BufferedReader(new InputStreamReader(
					Resource.class.getResourceAsStream("viewcls")))).readLine();
			viewClasses = names.split(",");
		} catch (Exception e) {
			viewClasses = new String[0];
		}
	}
	private static Object textAntialiasHint = null;
	static {
		try {
			// Looked up by reflection; if the field is absent, the hint stays null and
			// applyRenderingHints skips it.
			Field renderingHint = RenderingHints.class.getField("VALUE_TEXT_ANTIALIAS_LCD_HRGB");
			textAntialiasHint = renderingHint.get(RenderingHints.class);
		} catch (Exception e) {

		}
	}

	/**
	 * Byte buffers become rewindable input streams; Page values are put straight into the page
	 * cache so getPage returns them without building.
	 */
	public PrintableDocument(Jpd jpd) {
		this.resources = new HashMap();
		String key;
		for (Iterator it = jpd.entries.keySet().iterator(); it.hasNext();) {
			key = (String) it.next();
			Object value = jpd.entries.get(key);
			if (value instanceof ByteArrayOutputStream) {
				resources.put(key, new ByteArrayInputStream(((ByteArrayOutputStream) value).toByteArray()));
			} else if (value instanceof Page) {
				pageCache.put(key, value);
			}
		}
		loadDocument();
	}

	/**
	 * Only entries under PACKAGE_PATH + "0/" are kept, keyed with that prefix removed:
	 * "com/hg/jpd/0/info" becomes "info".
	 */
	public PrintableDocument(InputStream input) throws IOException {
		resources = new HashMap();
		ZipEntry entry;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(input));
		while (null != (entry = zis.getNextEntry())) {
			// Entries outside this prefix are skipped without being copied; the zip stream moves
			// past them on the next getNextEntry.
			if (entry.getName().startsWith(PACKAGE_PATH + "0/")) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				StreamUtil.copy(zis, bout);
				resources.put(entry.getName().substring((PACKAGE_PATH + "0/").length()),
						new ByteArrayInputStream(bout.toByteArray()));
			}
		}
		zis.close();
		loadDocument();
	}

	public PrintableDocument(Map resources) {
		this.resources = resources;
		loadDocument();
	}

	public PrintableDocument(String resourceDir) {
		this.resourceDir = resourceDir;
		loadDocument();
	}

	/**
	 * Each section sits in its own try, so a missing or short resource only leaves that part at
	 * its defaults and the rest still loads.
	 */
	private void loadDocument() {
		try {
			DataInputStream in = new DataInputStream(openResource("info"));
			version = in.readInt();
			pageCount = in.readInt();
			pageWidth = in.readInt();
			pageHeight = in.readInt();
			title = in.readUTF();
			author = in.readUTF();
			subject = in.readUTF();
			creator = in.readUTF();
			date = new Date(in.readLong());
			imageCount = in.readInt();
			// The date-based id is a fallback: if the id string cannot be read, documentId stays
			// the date's milliseconds.
			documentId = String.valueOf(date.getTime());
			documentId = in.readUTF();
			hasData = in.readBoolean();
			// Cleared first so a failed thumbnail read leaves null rather than an earlier image.
			thumbnail = null;
			byte[] pngData = readBlock(in);
			thumbnail = ImageIO.read(new ByteArrayInputStream(pngData));
		} catch (Exception e) {
		}

		ArrayList headings = new ArrayList();
		try {
			DataInputStream in = new DataInputStream(openResource("heading"));
			// Reads heading records until the stream runs out; the read that fails ends the loop,
			// so the tree is always built inside the catch.
			while (true)
				headings.add(new Heading(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readInt()));
		} catch (Exception e) {
			// Build the heading tree: each heading goes under the nearest earlier heading of a lower level;
			// a heading repeating the title of its predecessor is dropped.
			boolean hasParent;

			hasParent = false;
			Heading current;
			for (int i = 0; i < headings.size(); i++) {
				current = (Heading) headings.get(i);
				hasParent = false;
				// Searches backward for the nearest earlier heading of a lower level. For levels 1
				// "A", 2 "B", 2 "B", the third finds A, sees A's last child is also titled "B",
				// and is dropped.
				for (int j = i - 1; j >= 0; j--) {
					Heading prev = (Heading) headings.get(j);
					if (prev.level < current.level) {
						hasParent = true;
						if (prev.children == null) {
							prev.children = new ArrayList();
							prev.children.add(current);
						} else if (!((Heading) prev.children.get(prev.children.size() - 1)).title.equals(current.title))
							prev.children.add(current);
						else
							headings.remove(i--);
						break;
					}
				}
				if (hasParent == false) {
					if (topHeadings.size() == 0
							|| !((Heading) topHeadings.get(topHeadings.size() - 1)).title.equals(current.title)) {
						topHeadings.add(current);
					} else {
						if (topHeadings.size() > 0)
							headings.remove(i--);
					}
				}
			}
		}
		try {
			backgroundImage = null;
			backgroundImage = ImageIO.read(openResource("back"));
		} catch (Exception e) {
		}
		try {
			// The shape resource is a run of length-prefixed blocks, each parsed into one path;
			// the loop ends at the first failed read.
			DataInputStream in = new DataInputStream(openResource("shape"));
			while (true) {
				byte[] data = readBlock(in);
				shapes.add(parseShape(data));
			}
		} catch (Exception e) {
		}
		ByteArrayInputStream bin;
		if (hasData) {
			bin = (ByteArrayInputStream) openResource("data");
			// An absent data entry yields an empty stream, so available() skips parsing it.
			// Parsing it calls setItemValue, which builds every page's items during construction.
			if (bin.available() > 0)
				loadXml(bin);
		}
	}

	/**
	 * Only map-backed documents can return source bytes; the stored stream is rewound and shared,
	 * and null means there is no "src" entry.
	 */
	public InputStream openSource()
	{
		if(resources != null && resources.containsKey("src")) {
			ByteArrayInputStream bin = (ByteArrayInputStream) resources.get("src");
			bin.reset();
			return bin;
		}
		return null;
	}

	public BufferedImage getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * Reads a 4-byte length and then that many bytes. A negative length throws, which ends the
	 * callers' read loops. An early end of stream returns the shorter data without error.
	 */
	private static byte[] readBlock(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0)
			throw new IOException("Invalid block length: " + length);
		// Capacity is capped at 8192 so a large length does not preallocate; 20000 bytes arrive as
		// reads of 8192, 8192 and 3616.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				break;
			bout.write(buf, 0, n);
			remaining -= n;
		}
		return bout.toByteArray();
	}

	// Segment codes: 0 moveTo, 1 lineTo, 2 quadTo, 3 curveTo, 4 closePath
	private static Shape parseShape(byte[] pathData) {
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(pathData));
		GeneralPath result = new GeneralPath();
		int type;
		try {
			while (true) {
				// Each code is followed by its float pairs: quadTo takes a control point then an
				// end point, curveTo two control points then an end point. Unknown codes read
				// nothing more, and the path built so far is returned once the data runs out.
				type = din.readInt();
				if (type == 0)
					result.moveTo(din.readFloat(), din.readFloat());
				else if (type == 1)
					result.lineTo(din.readFloat(), din.readFloat());
				else if (type == 2)
					result.quadTo(din.readFloat(), din.readFloat(), din.readFloat(), din.readFloat());
				else if (type == 3)
					result.curveTo(din.readFloat(), din.readFloat(), din.readFloat(), din.readFloat(), din.readFloat(), din
								.readFloat());
				else if (type == 4)
					result.closePath();
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns the cached page or builds and caches one. Past the limit, it removes cached pages
	 * numbered up to pno-5 and from pno+5 to pageCount-1, keeping the window pno-4..pno+4; for pno
	 * 20, pages 16 to 24 stay.
	 */
	public Page getPage(int pno) {
		String key = String.valueOf(pno);
		if (pageCache.containsKey(key))
			return (Page) pageCache.get(key);
		Page newPage = new Page(this, pno);
		pageCache.put(key, newPage);
		if (pageCache.size() <= CACHE_LIMIT)
			return newPage;
		for (int i = pno - 5; i >= 0; i--)
			if (pageCache.containsKey(String.valueOf(i)))
				pageCache.remove(String.valueOf(i));
		for (int i = pno + 5; i < pageCount; i++)
			if (pageCache.containsKey(String.valueOf(i)))
				pageCache.remove(String.valueOf(i));
		return newPage;
	}

	/**
	 * Builds every page in turn, so the page cache is trimmed as it goes; entries are concatenated
	 * in page order.
	 */
	public ArrayList getAllEntries() {
		int i;
		ArrayList allEntries;

		allEntries = new ArrayList();
		for (i = 0; i < pageCount; i++) {
			allEntries.addAll(getPage(i).getEntries());
		}
		return allEntries;
	}

	/**
	 * Joins the non-empty values of all items with this name, in page order, with commas; values
	 * "a", "" and "c" give "a,c". Returns "" if none match.
	 */
	public String getValues(String name) {
		StringBuffer buff;
		ArrayList questionItems;
		Item nextItem;

		buff = new StringBuffer();
		for (int i = 0; i < pageCount; i++) {
			questionItems = getItems(i, true);
			if (questionItems != null)
				for (int j = 0; j < questionItems.size(); j++) {
					nextItem = (Item) questionItems.get(j);
					if (name.equals(nextItem.getName())) {
						String value = nextItem.readValue();
						if (value.length() > 0) {
							if (buff.length() > 0)
								buff.append(",");
							buff.append(value);
						}
					}
				}
		}
		return buff.toString();

	}

	/**
	 * Applies to every item with this name on all pages, not only the first.
	 */
	public void setItemEnable(String name, boolean enable) {
		ArrayList questionItems;
		Item nextItem;

		for (int i = 0; i < pageCount; i++) {
			questionItems = getItems(i, true);
			if (questionItems != null)
				for (int j = 0; j < questionItems.size(); j++) {
					nextItem = (Item) questionItems.get(j);
					if (name.equals(nextItem.getName())) {
						nextItem.setEnable(enable);
					}
				}
		}
	}

	/**
	 * Sets every same-named item on all pages; loadXml relies on this.
	 */
	public void setItemValue(String name, String value) {
		ArrayList questionItems;
		Item nextItem;

		for (int i = 0; i < pageCount; i++) {
			questionItems = getItems(i, true);
			if (questionItems != null)
				for (int j = 0; j < questionItems.size(); j++) {
					nextItem = (Item) questionItems.get(j);
					if (name.equals(nextItem.getName()))
						nextItem.setValue(value);
				}
		}
	}

	/**
	 * The value is the whole form as XML in charset. If serialising fails, the value is empty
	 * while the name is still emitted.
	 */
	public String encodeParam(String name, String charset) {
		String xml;

		xml = "";
		try {
			xml = urlEncode(transcode(charset), charset);
		} catch (Exception e) {

		}
		// The leading "&" lets the result be appended directly after an existing query string.
		return "&" + urlEncode(name, charset) + "=" + xml;
	}

	/**
	 * Emits "&name=value" for each non-button item in page order, so a repeated name appears once
	 * per item; returns "" when there are no items.
	 */
	public String encodeQuery(String charset) {
		StringBuffer buff;
		ArrayList questionItems;
		Item nextItem;

		buff = new StringBuffer();
		for (int i = 0; i < pageCount; i++) {
			questionItems = getItems(i, true);
			if (questionItems != null)
				for (int j = 0; j < questionItems.size(); j++) {
					nextItem = (Item) questionItems.get(j);
					if (!nextItem.getType().equals("button")) {
						buff.append("&").append(urlEncode(nextItem.getName(), charset)).append("=").append(
								urlEncode(nextItem.readValue(), charset));
					}
				}
		}
		return buff.toString();
	}

	/**
	 * Writes the XML bytes in charset and decodes them with the same charset, so the string
	 * matches the declared encoding.
	 */
	public String transcode(String charset) throws Exception {
		ByteArrayOutputStream bout;

		bout = new ByteArrayOutputStream();
		writeXml(charset, bout);
		return new String(bout.toByteArray(), charset);
	}

	public void loadXml(InputStream stream) {
		try {
			InputStream in = stream;
			Document document;
			DocumentBuilder builder;
			DocumentBuilderFactory factory;
			NodeList rows;
			Node fieldNode;
			String val;

			factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			try {
				// Parsers that do not know this feature throw here; the catch lets parsing go on
				// without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
			builder = factory.newDocumentBuilder();
			document = builder.parse(in);
			document.getDocumentElement().normalize();
			// The document's first child is taken as the root, and each of its children is one
			// field: the element name is the item name and the first child's value is the text.
			fieldNode = document.getFirstChild();
			rows = fieldNode.getChildNodes();
			for (int i = 0; i < rows.getLength(); i++) {
				fieldNode = rows.item(i);
				if (fieldNode.getFirstChild() != null) {
					// writeXml stores each value as a CDATA section, so its first child carries
					// the whole value; an empty element gives "".
					val = fieldNode.getFirstChild().getNodeValue();
				} else {
					val = "";
				}
				// The indented output of writeXml puts whitespace text nodes between elements;
				// they arrive here named "#text" and only affect an item with that name.
				setItemValue(fieldNode.getNodeName(), val);
			}
		} catch (Throwable thr) {
		} finally {
			try {
				// Closing a ByteArrayInputStream has no effect, so loadDocument's data stream can
				// still be reset later.
				stream.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Only names present in the map are touched; other items keep their values, and each value is
	 * cast to String.
	 */
	public void setValues(Map variables) {
		ArrayList questionItems;
		Item nextItem;

		for (int i = 0; i < pageCount; i++) {
			questionItems = getItems(i, true);
			if (questionItems != null)
				for (int j = 0; j < questionItems.size(); j++) {
					nextItem = (Item) questionItems.get(j);
					if (variables.containsKey(nextItem.getName())) {
						nextItem.setValue((String) variables.get(nextItem.getName()));
					}
				}
		}
	}

	/**
	 * Button items are skipped; when several items share a name, the last one in page order wins.
	 */
	public Map getValueMap() {
		HashMap valueMap;
		ArrayList questionItems;
		Item nextItem;

		valueMap = new HashMap();
		for (int i = 0; i < pageCount; i++) {
			questionItems = getItems(i, true);
			if (questionItems != null) {
				for (int j = 0; j < questionItems.size(); j++) {
					nextItem = (Item) questionItems.get(j);
					if (!nextItem.getType().equals("button")) {
						valueMap.put(nextItem.getName(), nextItem.readValue());
					}
				}
			}
		}
		return valueMap;
	}

	/**
	 * Builds <data id=documentId> with one child per non-button item, named after the item and
	 * holding its value as CDATA. Item names must be legal XML element names or createElement
	 * throws.
	 */
	public void writeXml(String charset, OutputStream out) throws Exception {
		Document document;
		DocumentBuilder builder;
		DocumentBuilderFactory factory;
		Element rootElement;
		Element nameElement;
		ArrayList questionItems;
		Item next;
		Transformer transformer;
		DOMSource source;
		StreamResult result;

		factory = DocumentBuilderFactory.newInstance();
		builder = factory.newDocumentBuilder();
		document = builder.newDocument();
		rootElement = document.createElement("data");
		rootElement.setAttribute("id", documentId);
		document.appendChild(rootElement);
		for (int i = 0; i < pageCount; i++) {
			questionItems = getItems(i, true);
			if (questionItems != null)
				for (int j = 0; j < questionItems.size(); j++) {
					next = (Item) questionItems.get(j);
					if (!next.getType().equals("button")) {
						nameElement = document.createElement(next.getName());
						nameElement.appendChild(document.createCDATASection(next.readValue()));
						rootElement.appendChild(nameElement);
					}
				}
		}
		transformer = TransformerFactory.newInstance().newTransformer();
		source = new DOMSource(document);
		result = new StreamResult(out);
		transformer.setOutputProperty(OutputKeys.ENCODING, charset);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
		// Flushes but does not close, so export can keep writing further zip entries after the
		// data entry.
		out.flush();
	}

	/**
	 * An unsupported charset returns the value unencoded instead of failing.
	 */
	public static String urlEncode(String value, String charset) {
		try {
			return URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException ex) {
		}
		return value;
	}

	/**
	 * Pages past the last return NO_SUCH_PAGE, which ends the print job.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		Graphics2D g2d;
		double x, y, width, height;

		if (pageIndex < pageCount) {
			g2d = (Graphics2D) g;
			if (pf != null) {
				x = pf.getImageableX();
				y = pf.getImageableY();
				width = pf.getImageableWidth();
				height = pf.getImageableHeight();
				// The copy is clipped to the imageable area and scaled on each axis to fill it. A
				// 500x700 area on a 793x1122 page gives scales of about 0.631 and 0.624. Without a
				// PageFormat the page is drawn in its own units.
				g2d = (Graphics2D) g2d.create((int) x, (int) y, (int) width, (int) height);
				g2d.scale(width / pageWidth, height / pageHeight);
			}
			getPage(pageIndex).draw(g2d);
			return Printable.PAGE_EXISTS;
		} else {
			return Printable.NO_SUCH_PAGE;
		}
	}

	/**
	 * Scans left to right and at each position the first token in array order that matches wins.
	 * Replacement text is never rescanned, so the "&" inside "&lt;" is not escaped again: "a<b"
	 * becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private static String replaceTokens(String text, String[] oldValues, String[] newValues) {
		StringBuffer result;
		int i;
		boolean matched;
		int last;

		result = new StringBuffer();
		last = 0;
		i = 0;
		while (i < text.length()) {
			matched = false;
			for (int j = 0; j < oldValues.length; j++) {
				// The bounds check prevents substring from running past the end near the tail of
				// the text.
				if (i + oldValues[j].length() <= text.length()
						&& text.substring(i, i + oldValues[j].length()).equals(oldValues[j])) {
					result.append(text.substring(last, i)).append(newValues[j]);
					last = i + oldValues[j].length();
					i += oldValues[j].length();
					matched = true;
					break;
				}
			}
			if (matched == false)
				i++;
		}
		// Appends the text after the last match, or the whole text when nothing matched.
		if (last < text.length())
			result.append(text.substring(last));
		return result.toString();
	}

	/**
	 * The extension is matched case-insensitively, and out is closed at the end of every branch
	 * that succeeds.
	 */
	public void export(OutputStream out, String extension, double scaleX, double scaleY) throws Exception {
		String[] names;
		Page page;
		String prefix;

		extension = extension.toLowerCase();
		if (extension.equals("jar") || extension.equals("jpd")) {
			ZipOutputStream zout = new ZipOutputStream(out);
			names = new String[] { "info", "heading", "font", "shape", "back" };
			prefix = PACKAGE_PATH + "0/";
			// Data is written fresh from the current item values rather than copied, so edits made
			// in the viewer are saved.
			if (hasData) {
				zout.putNextEntry(new ZipEntry(prefix + "data"));
				writeXml("utf-8", zout);
			}
			for (int i = 0; i < names.length; i++) {
				zout.putNextEntry(new ZipEntry(prefix + names[i]));
				// A missing resource becomes an empty entry, because openResource never returns
				// null.
				StreamUtil.copy(openResource(names[i]), zout);
			}
			// Page entries are named 1 to pageCount, and image entries img0 to imageCount-1.
			for (int i = 1; i <= pageCount; i++) {
				zout.putNextEntry(new ZipEntry(prefix + i));
				StreamUtil.copy(openResource(String.valueOf(i)), zout);
			}

			for (int i = 0; i < imageCount; i++) {
				zout.putNextEntry(new ZipEntry(prefix + "img" + i));
				StreamUtil.copy(openResource("img" + i), zout);
			}

			zout.putNextEntry(new ZipEntry(prefix + "src"));
			StreamUtil.copy(openResource("src"), zout);

			// Only "jar" adds the viewer classes, images and manifests.
			if (extension.equals("jar"))
				writeJarEntries(zout);
			zout.flush();
			zout.close();
		} else if (extension.equals("txt")) {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
			for (int i = 0; i < pageCount; i++) {
				page = getPage(i);
				for (int j = 0; j < page.elements.size(); j++) {
					Element2 next = (Element2) page.elements.get(j);
					// Writes the first argument of each element of type 5 or 56 as one line, in
					// page order.
					if (next.type == 5 || next.type == 56) {
						writer.println(next.args[0]);
					}
				}
			}
			writer.flush();
		} else if (extension.equals("html") || extension.equals("htm")) {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
			writer.println("<html>");
			writer.println("<head><title>" + escapeHtml(title) + "</title></head>");
			writer.println("<body>");
			Font font = null;
			Color color = null;
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < pageCount; i++) {
				page = getPage(i);
				for (int j = 0; j < page.elements.size(); j++) {
					Element2 next = (Element2) page.elements.get(j);
					// Colour and font are carried from element to element and across pages, so
					// each text div uses the most recently set style.
					if (next.type == 25 || (next.type == 12 && next.args[0] instanceof Color)) {
						color = (Color) next.args[0];
					} else if (next.type == 28) {
						font = (Font) next.args[0];
					} else if (next.type == 5 || next.type == 56) {
						buff.setLength(0);
						buff.append("<div style=\"");
						if (font != null) {
							buff.append("font-family:").append(font.getFamily()).append(";");
							// Font size is written as a bare number with no unit.
							buff.append("font-size:").append(font.getSize()).append(";");
							if (font.isItalic())
								buff.append("font-style:italic;");
							if (font.isBold())
								buff.append("font-weight:bold;");
						}
						if (color != null) {
							buff.append("color:#");
							// Each channel is padded to two hex digits: red 10, green 255 and blue
							// 0 give #0aff00.
							if (Integer.toHexString(color.getRed()).length() == 1)
								buff.append("0").append(Integer.toHexString(color.getRed()));
							else
								buff.append(Integer.toHexString(color.getRed()));
							if (Integer.toHexString(color.getGreen()).length() == 1)
								buff.append("0").append(Integer.toHexString(color.getGreen()));
							else
								buff.append(Integer.toHexString(color.getGreen()));
							if (Integer.toHexString(color.getBlue()).length() == 1)
								buff.append("0").append(Integer.toHexString(color.getBlue()));
							else
								buff.append(Integer.toHexString(color.getBlue()));
						}
						buff.append("\">");
						buff.append(escapeHtml((String) next.args[0]));
						buff.append("</div>");
						writer.println(buff.toString());
					} else if (next.type == 45 || next.type == 53 || next.type == 52
							|| next.type == 46 || next.type == 48 || next.type == 47
							|| next.type == 49 || next.type == 50 || next.type == 51
							|| (next.type == 12 && next.args[0] instanceof TexturePaint)) {
						BufferedImage bimage;
						if (next.type == 12)
							bimage = ((TexturePaint) next.args[0]).getImage();
						else
							bimage = page.getImage((Integer) next.args[0]);
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						ImageIO.write(bimage, "png", bo);
						writer.print("<img src=\"data:image/png;base64,");
						writer.print(StreamUtil.encodeBase64(bo.toByteArray()));
						writer.println("\">");
					}
				}
			}
			writer.println("</body>");
			writer.println("</html>");
			writer.flush();
		} else if (ImageIO.getImageWritersByFormatName(extension).hasNext()) {
			if (pageCount > 1)
				out = new ZipOutputStream(out);
			BufferedImage image;
			Graphics2D g2d;
			for (int i = 0; i < pageCount; i++) {
				// Size is the page size times the scale, truncated: a scale of 2 on 793x1122 gives
				// 1586x2244.
				image = new BufferedImage((int) (pageWidth * scaleX), (int) (pageHeight * scaleY), BufferedImage.TYPE_INT_RGB);
				g2d = (Graphics2D) image.getGraphics();
				if (scaleX != 1 || scaleY != 1)
					g2d.scale(scaleX, scaleY);
				applyRenderingHints(g2d);
				g2d.setColor(Color.WHITE);
				// Filled in page units after scaling, so the white background covers the whole
				// image.
				g2d.fillRect(0, 0, pageWidth, pageHeight);
				getPage(i).draw(g2d);
				g2d.dispose();
				if (pageCount > 1)
					((ZipOutputStream) out).putNextEntry(new ZipEntry(String.valueOf(i + 1) + "." + extension));
				ImageIO.write(image, extension, out);
			}
		} else if (extension.equals("xml"))
			writeXml("utf-8", out);
		else
			throw new Exception(Resource.getString("FormatNotSupport", new String[] { extension }));

		out.close();
	}

	private String escapeHtml(String input) {
		// Each space becomes &nbsp;, so runs of spaces keep their width in the HTML output.
		return replaceTokens(input, new String[] { "<", ">", " ", "&" }, new String[] { "&lt;", "&gt;", "&nbsp;", "&amp;" });
	}

	/**
	 * Never returns null. A missing classpath resource or map entry yields an empty stream. Map
	 * entries are the shared stored stream rewound, so two readers of the same name share one
	 * position.
	 */
	public InputStream openResource(String resourceFragment) {
		if (resourceDir != null) {
			ByteArrayOutputStream bout;

			bout = new ByteArrayOutputStream();
			InputStream in = Resource.class.getResourceAsStream(
					resourceDir + "/" + resourceFragment);
			try {
				// If copying fails, the bytes copied so far are returned.
				StreamUtil.copy(in, bout);
			} catch (Exception e2) 	{
			}
			return new ByteArrayInputStream(bout.toByteArray());
		} else if (resources != null) {
			try {
				InputStream in = (InputStream) resources.get(resourceFragment);
				in.reset();
				return in;
			} catch (Exception e) {
			}
		}
		return new ByteArrayInputStream(new byte[] {});
	}

	public String toString() {
		return title;
	}

	/**
	 * Parsed once from the "font" resource, the same way loadDocument parses shapes; a missing
	 * resource leaves an empty list.
	 */
	public ArrayList getFontShapes() {
		if (fontShapes == null) {
			fontShapes = new ArrayList();
			try {
				DataInputStream in = new DataInputStream(openResource("font"));
				byte[] data;
				while (true) {
					data = readBlock(in);
					fontShapes.add(parseShape(data));
				}
			} catch (Exception e) {
			}
		}
		return fontShapes;

	}

	/**
	 * Copies the view classes, the fixed images and root files, and the manifest into the jar. The
	 * manifest goes both under PACKAGE_PATH and at META-INF so the jar has a standard manifest.
	 */
	public static void writeJarEntries(ZipOutputStream zout) throws IOException {
		for (int i = 0; i < viewClasses.length; i++) {
			zout.putNextEntry(new ZipEntry(PACKAGE_PATH + viewClasses[i] + ".class"));
			InputStream in = Resource.class.getResourceAsStream(viewClasses[i] + ".class");
			StreamUtil.copy(in, zout);
		}
		for (int i = 0; i < imageNames.length; i++) {
			zout.putNextEntry(new ZipEntry(PACKAGE_PATH + imageNames[i] + ".gif"));
			InputStream in = Resource.class.getResourceAsStream(imageNames[i] + ".gif");
			StreamUtil.copy(in, zout);
		}
		for (int i = 0; i < rootFiles.length; i++) {
			zout.putNextEntry(new ZipEntry(PACKAGE_PATH + rootFiles[i]));
			InputStream in = Resource.class.getResourceAsStream(rootFiles[i]);
			StreamUtil.copy(in, zout);
		}
		zout.putNextEntry(new ZipEntry(PACKAGE_PATH + "MANIFEST.MF"));
		InputStream in = Resource.class.getResourceAsStream("MANIFEST.MF");
		StreamUtil.copy(in, zout);
		zout.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		in = Resource.class.getResourceAsStream("MANIFEST.MF");
		StreamUtil.copy(in, zout);
	}

	public Canvas getCanvas(int key) {
		return (Canvas) canvases.get(new Integer(key));
	}

	/**
	 * Replaces any canvas already stored under this key.
	 */
	public Canvas createCanvas(int key) {
		Canvas canvas = new Canvas();
		canvases.put(new Integer(key), canvas);
		return canvas;
	}

	/**
	 * Builds and caches a page's items on first request; with createIfNotExist false an uncached
	 * page gives null without building. Cached items outlive the page cache's trimming, so their
	 * values persist.
	 */
	public ArrayList getItems(int pno, boolean createIfNotExist) {
		ArrayList result = null;

		if (!itemCache.containsKey(new Integer(pno))) {
			if (createIfNotExist) {
				result = getPage(pno).getItems();
				if (result != null)
					for (int j = 0; j < result.size(); j++) {
						Item nextItem = (Item) result.get(j);
						if (nextItem.getType().equals("radio")) {
							JComponent group = nextItem.getComp();
							if (radioGroups == null) {
								radioGroups = new HashMap();
							}
							ButtonGroup buttonGroup = (ButtonGroup) radioGroups.get(nextItem.getName());
							if (buttonGroup == null) {
								buttonGroup = new ButtonGroup();
								radioGroups.put(nextItem.getName(), buttonGroup);
							}
							// A radio item's component is either a single radio button or a
							// container whose children are all treated as radio buttons of the
							// same group.
							if (!(group instanceof JRadioButton)) {
								for (int k = 0; k < group.getComponentCount(); k++) {
									buttonGroup.add((JRadioButton) group.getComponent(k));
								}
							} else
								buttonGroup.add((JRadioButton) group);
						}
					}
				itemCache.put(new Integer(pno), result);
			}
		} else
			result = (ArrayList) itemCache.get(new Integer(pno));
		return result;
	}

	/**
	 * Applies the LCD text hint only when the static lookup found it, plus quality, antialiasing
	 * and fractional-metrics hints.
	 */
	protected static void applyRenderingHints(Graphics2D g) {
		if (textAntialiasHint != null) {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasHint);
		}
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/**
	 * Stops at the first non-button item that fails validation and returns false.
	 */
	public boolean validateAll() {
		ArrayList items;
		Item next;

		for (int i = 0; i < pageCount; i++) {
			items = getItems(i, true);
			if (items != null)
				for (int j = 0; j < items.size(); j++) {
					next = (Item) items.get(j);
					if (next.getType().equals("button"))
						continue;
					if (!next.validate())
						return false;
				}
		}
		return true;
	}

	/**
	 * Unlike the value readers, this and setAllEnable also reach button items.
	 */
	public void clearAllValues() {
		ArrayList items;

		for (int i = 0; i < pageCount; i++) {
			items = getItems(i, true);
			if (items != null)
				for (int j = 0; j < items.size(); j++) {
					((Item) items.get(j)).clearValue();
				}
		}
	}

	public void setAllEnable(boolean enable) {
		ArrayList items;

		for (int i = 0; i < pageCount; i++) {
			items = getItems(i, true);
			if (items != null)
				for (int j = 0; j < items.size(); j++) {
					((Item) items.get(j)).setEnable(enable);
				}
		}
	}

	/**
	 * Returns the first item with this name in page order, or null.
	 */
	public Item getItem(String name) {
		ArrayList items;
		Item item;

		for (int i = 0; i < pageCount; i++) {
			items = getItems(i, true);
			if (items != null)
				for (int j = 0; j < items.size(); j++) {
					item = (Item) items.get(j);
					if (name.equals(item.getName()))
						return item;
				}
		}
		return null;
	}

	/**
	 * Swaps every same-named entry in the cached item lists; the radio groups built by getItems
	 * are left as they were.
	 */
	public void replaceItem(String name, Item item) {
		ArrayList items;

		for (int i = 0; i < pageCount; i++) {
			items = getItems(i, true);
			if (items != null)
				for (int j = 0; j < items.size(); j++) {
					if (name.equals(((Item) items.get(j)).getName()))
						items.set(j, item);
				}
		}
	}
}
