package com.hg.docviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * One page of a document, read from the document's resource "pno + 1": a run of records to its
 * end, each an int type and then its fields (big-endian, text as writeUTF). Drawing records become
 * Element2 entries replayed in page units: 5 text (UTF, float x, y), 56 glyph text (UTF, float x,
 * y, int n, n glyph indexes into the document's font shapes), 25 colour (int ARGB), 12 paint (byte
 * 0 and int ARGB, or byte 1 and int image, float x, y, w, h of a texture), 28 font (UTF family, int
 * style, float size), 30 fill shape (int), 31 stroke shape (int, float width), 45 image at (int,
 * float x, y), 46 image scaled (int, float x, y, w, h). Not drawn: 60 link (UTF target, float x,
 * y, w, h), 61 tooltip (UTF text, float x, y, w, h), 62 form item (UTF name, UTF type, int x, y, w,
 * h, int n, n pairs of UTF key and value). An unknown type ends the page.
 */
public class Page {

	public ArrayList elements = new ArrayList();
	private PrintableDocument doc;
	private int pno;
	private ArrayList links = new ArrayList();
	private ArrayList tooltips = new ArrayList();
	private ArrayList items = new ArrayList();
	private ArrayList entries = new ArrayList();
	private HashMap images = new HashMap();
	private BufferedImage rendered;
	private double renderedX, renderedY;

	public Page(PrintableDocument doc, int pno) {
		this.doc = doc;
		this.pno = pno;
		try {
			DataInputStream in = new DataInputStream(doc.openResource(String.valueOf(pno + 1)));
			read: while (true) {
				int type = in.readInt();
				Object[] args;
				switch (type) {
				case 5:
					args = new Object[] { in.readUTF(), new Float(in.readFloat()), new Float(in.readFloat()) };
					break;
				case 56:
					args = new Object[] { in.readUTF(), new Float(in.readFloat()), new Float(in.readFloat()), null };
					int[] glyphs = new int[in.readInt()];
					for (int i = 0; i < glyphs.length; i++)
						glyphs[i] = in.readInt();
					args[3] = glyphs;
					break;
				case 25:
					args = new Object[] { new Color(in.readInt(), true) };
					break;
				case 12:
					if (in.readByte() == 0) {
						args = new Object[] { new Color(in.readInt(), true) };
					} else {
						BufferedImage image = getImage(new Integer(in.readInt()));
						args = new Object[] { new TexturePaint(image, new Rectangle2D.Float(in.readFloat(), in.readFloat(), in
								.readFloat(), in.readFloat())) };
					}
					break;
				case 28:
					args = new Object[] { new Font(in.readUTF(), in.readInt(), 1).deriveFont(in.readFloat()) };
					break;
				case 30:
					args = new Object[] { new Integer(in.readInt()) };
					break;
				case 31:
					args = new Object[] { new Integer(in.readInt()), new Float(in.readFloat()) };
					break;
				case 45:
					args = new Object[] { new Integer(in.readInt()), new Float(in.readFloat()), new Float(in.readFloat()) };
					break;
				case 46:
					args = new Object[] { new Integer(in.readInt()), new Float(in.readFloat()), new Float(in.readFloat()),
							new Float(in.readFloat()), new Float(in.readFloat()) };
					break;
				case 60:
				case 61:
					String text = in.readUTF();
					(type == 60 ? links : tooltips).add(new Object[] { text,
							new Rectangle2D.Float(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()) });
					continue;
				case 62:
					String name = in.readUTF();
					String itemType = in.readUTF();
					Rectangle rect = new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
					HashMap attributes = new HashMap();
					for (int n = in.readInt(); n > 0; n--)
						attributes.put(in.readUTF(), in.readUTF());
					items.add(new Item(name, rect, itemType, attributes));
					continue;
				default:
					break read;
				}
				elements.add(new Element2(type, args));
				if (type == 5 || type == 56)
					entries.add(new Bookmark((String) args[0], pno, ((Float) args[1]).intValue(), ((Float) args[2]).intValue()));
			}
		} catch (Exception e) {
			// the end of the page's records
		}
	}

	/**
	 * Replays the elements in page units; withItems also draws each form item's component into its
	 * rectangle.
	 */
	public void paint(Graphics2D g, boolean withItems) {
		Graphics2D g2 = (Graphics2D) g.create();
		// A page starts in black, whatever colour the caller's graphics carries.
		g2.setColor(Color.BLACK);
		for (int i = 0; i < elements.size(); i++) {
			Element2 e = (Element2) elements.get(i);
			Object[] args = e.args;
			switch (e.type) {
			case 5:
				g2.drawString((String) args[0], ((Float) args[1]).floatValue(), ((Float) args[2]).floatValue());
				break;
			case 56:
				AffineTransform old = g2.getTransform();
				g2.translate(((Float) args[1]).doubleValue(), ((Float) args[2]).doubleValue());
				int[] glyphs = (int[]) args[3];
				ArrayList fontShapes = doc.getFontShapes();
				for (int j = 0; j < glyphs.length; j++) {
					if (glyphs[j] >= 0 && glyphs[j] < fontShapes.size())
						g2.fill((Shape) fontShapes.get(glyphs[j]));
				}
				g2.setTransform(old);
				break;
			case 25:
				g2.setColor((Color) args[0]);
				break;
			case 12:
				g2.setPaint((Paint) args[0]);
				break;
			case 28:
				g2.setFont((Font) args[0]);
				break;
			case 30:
				g2.fill((Shape) doc.shapes.get(((Integer) args[0]).intValue()));
				break;
			case 31:
				g2.setStroke(new BasicStroke(((Float) args[1]).floatValue()));
				g2.draw((Shape) doc.shapes.get(((Integer) args[0]).intValue()));
				break;
			case 45:
			case 46:
				BufferedImage image = getImage((Integer) args[0]);
				AffineTransform at = AffineTransform.getTranslateInstance(((Float) args[1]).doubleValue(), ((Float) args[2])
						.doubleValue());
				if (e.type == 46)
					at.scale(((Float) args[3]).doubleValue() / image.getWidth(), ((Float) args[4]).doubleValue()
							/ image.getHeight());
				g2.drawImage(image, at, null);
				break;
			}
		}
		if (withItems) {
			ArrayList pageItems = doc.getItems(pno, true);
			for (int i = 0; pageItems != null && i < pageItems.size(); i++) {
				Item item = (Item) pageItems.get(i);
				if (item.getType().equals("hidden"))
					continue;
				Rectangle r = item.getRect();
				JComponent comp = item.getComp();
				// A component laid out in the document view keeps its zoomed size; it is scaled back
				// into the item's rectangle.
				if (comp.getWidth() <= 0 || comp.getHeight() <= 0)
					comp.setSize(r.width, r.height);
				Graphics2D ig = (Graphics2D) g2.create(r.x, r.y, r.width, r.height);
				ig.scale((double) r.width / comp.getWidth(), (double) r.height / comp.getHeight());
				Item.printComp(ig, comp);
				ig.dispose();
			}
		}
		g2.dispose();
	}

	/**
	 * The page with its background and its form items, as print and the image export want it.
	 */
	public void draw(Graphics2D g) {
		if (doc.getBackgroundImage() != null)
			g.drawImage(doc.getBackgroundImage(), null, 0, 0);
		paint(g, true);
	}

	/**
	 * The document's image "img" + i, read once.
	 */
	public BufferedImage getImage(Integer i) {
		BufferedImage image = (BufferedImage) images.get(i);
		if (image == null) {
			try {
				image = ImageIO.read(doc.openResource("img" + i));
			} catch (Exception e) {
			}
			if (image == null)
				image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			images.put(i, image);
		}
		return image;
	}

	/**
	 * {target, area} of the topmost link holding the point, or null.
	 */
	public Object[] getLinkAt(int x, int y) {
		return findAt(links, x, y);
	}

	/**
	 * {text, area} of the topmost tooltip holding the point, or null.
	 */
	public Object[] getTooltipAt(int x, int y) {
		return findAt(tooltips, x, y);
	}

	private static Object[] findAt(ArrayList areas, int x, int y) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			Object[] area = (Object[]) areas.get(i);
			if (((Shape) area[1]).contains(x, y))
				return area;
		}
		return null;
	}

	public ArrayList getItems() {
		return items;
	}

	public ArrayList getEntries() {
		return entries;
	}

	public boolean isRendered() {
		return rendered != null;
	}

	/**
	 * Keeps the whole page, background included, drawn at this scale; made again only when the
	 * scale changes.
	 */
	public void renderScaled(double sx, double sy) {
		if (rendered == null || sx != renderedX || sy != renderedY) {
			BufferedImage image = new BufferedImage((int) (doc.pageWidth * sx), (int) (doc.pageHeight * sy),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.scale(sx, sy);
			PrintableDocument.applyRenderingHints(g);
			draw(g);
			g.dispose();
			renderedX = sx;
			renderedY = sy;
			rendered = image;
		}
	}

	/**
	 * Draws the rendered page; the format has no animation steps, so the first frame ends it.
	 */
	public boolean renderFrame(Graphics2D g, int type, int frame) {
		g.drawImage(rendered, 0, 0, null);
		return true;
	}
}
