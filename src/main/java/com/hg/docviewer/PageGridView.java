/*
 * Lays out the document's pages in a grid of equal cells inside its own scroll pane, sizes them by
 * the zoom scale, and paints only the cells that overlap the viewport. getPreferredSize recomputes
 * columns, rows and the horizontal origin and moves each page's items into place. paintComponent,
 * getPointOf and indexAt then rely on those fields, so layout must run again after any change of
 * scale or size before painting or hit-testing. Positions travel as {page index, unscaled x,
 * unscaled y}, converted to and from view pixels by getPointOf and indexAt. handleClick,
 * updateHover and handleKey turn points and keys into link navigation, link highlighting and
 * paging.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Paints the pages of a PrintableDocument and makes sure that zoom 
 * and scroll functions affect the correct part of the page.
 */
public class PageGridView extends JComponent
{
	public JScrollPane scrollPane;  // Pane which handles scrolling
	protected PageViewPanel controller;
	private JLabel tooltipLabel;  // Tooltip shown above a component
	protected PrintableDocument pageModel;
	/**
	 * columns, rows and originX are written only in getPreferredSize and read by painting,
	 * hit-testing and scrolling.
	 */
	private int columns = 1;
	private int rows = 0;
	private int originX = 0;
	public boolean showNumbers = false;
	public final static int MARGIN = 10;  // Margin around each page cell
	public final static int GAP = 10;  // Gap between page cells
	
	// Zoom mode constants
	public final static int ZOOM_FIXED = 0;
	public final static int ZOOM_PERCENT = 1;
	public final static int ZOOM_FIT_WIDTH = 2;
	public final static int ZOOM_FIT_PAGE = 3;
	
	public int zoomMode = ZOOM_FIT_WIDTH;
	/**
	 * Pixels per page unit; a cell is the page size times this, truncated to int.
	 */
	public double scale = 1;  // Current scale of the pages
	public int zoomPercent = 100;  // Only meaningful when zoom mode is ZOOM_PERCENT

	public JPopupMenu popupMenu;  // The popup menu shown on right click
	public JTextField pageField;  // The text box showing the page number
	
	// The cell and item currently displayed with a highlighted border: 
	// new Object[] {Integer cell_index, Object[] item}.
	private Object[] highlighted;


	public PageGridView(PageViewPanel controller)
	{
		this.controller = controller;
		
		scrollPane = new JScrollPane(this);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.setMinimumSize(new Dimension(0, 0));
		
		tooltipLabel = new JLabel();
		tooltipLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		tooltipLabel.setOpaque(true);
		tooltipLabel.setBackground(new Color(255, 255, 192));
		tooltipLabel.setVisible(false);    // Hidden until needed
	}
	
	
	public int[] getIndexAtViewOrigin()
	{
		return indexAt(getVisibleRect().getLocation());
	}
	
	
	public void setZoom(double zoom)
	{
		// Records the page position at the viewport's top-left before rescaling and scrolls back
		// to it afterwards, so the same part of the page stays in view.
		int[] pos = getIndexAtViewOrigin();
		scale = zoom;
		tooltipLabel.setVisible(false);
		// The tooltip font grows with the zoom, for example 12 * 1.5 gives 18 pt.
		tooltipLabel.setFont(new Font(tooltipLabel.getFont().getName(), Font.PLAIN, (int)(12 * zoom)));
		refresh();
		scrollToIndex(pos);
	}
	
	
	public Dimension getPreferredSize()
	{
		// Scale the page size and calculate the number of columns
		if (pageModel != null)
		{
			double width = getViewportWidth() - 2 * MARGIN;
			// Example: viewport width 1000, cell 300 and GAP 10 give width 980 and 980 / 310 =
			// 3.16, so 3 columns and originX = 310 * 0.16 / 2, about 25, to centre the leftover. A
			// single page is instead centred by (980 - 300) / 2 = 340.
			if (width > (getCellWidth() + GAP))
			{
				double exactColumns = width / (getCellWidth() + GAP);
				columns = (int)Math.floor(exactColumns);
				if (pageModel.pageCount == 1)
				{
					originX = (int)((width - getCellWidth()) / 2);
					if (originX < 0) originX = 0;
				}
				else
				{
					originX = (int)((getCellWidth() + GAP) * (exactColumns - columns) / 2);
				}
			}
			else
			{
				originX = 0;
				columns = 1;
			}
			// Keeps columns positive, because the modulo and division by columns below and in
			// getPointOf and indexAt need it.
			if (columns <= 0) columns = 1;

			// Rounds up so a partly filled last row counts, for example 7 pages in 3 columns gives
			// 3 rows.
			rows = (int)Math.ceil((double)pageModel.pageCount / (double)columns);
			
			// Move the items of each page to their page cell
			if (!showNumbers && pageModel.hasData)
			{
				for (int index=0;index<pageModel.pageCount;index++)
				{
					ArrayList items = pageModel.getItems(index, true);
					if (items != null)
					{
						for (int i=0;i<items.size();i++)
						{
							((Item)items.get(i)).setLocation(
								this, 
								originX + MARGIN + ((index % columns) * (getCellWidth() + GAP)), 
								MARGIN + (index / columns) * (getCellHeight() + GAP),
								scale);
						}
					}
				}
			}
			
			// Every column and row, including the last, is counted with a trailing GAP.
			return new Dimension(2 * MARGIN + columns * (getCellWidth() + GAP), 2 * MARGIN + rows * (getCellHeight() + GAP));
		}
		else
		{
			return new Dimension(0, 0);
		}
	}
	
	
	protected void paintComponent(Graphics g)
	{
		// Clear to the view background color, excluding scrollbars
		Rectangle viewRect = scrollPane.getViewport().getViewRect();
		// Draws through a child graphics context that is disposed at the end, so colours and hints
		// set here do not carry over to the caller's Graphics.
		Graphics2D g2 = (Graphics2D)g.create(0, 0, getWidth(), getHeight());
		g2.setColor(UIManager.getColor("Label.background"));
		g2.fill(viewRect);
		
		if (showNumbers) g2.setFont(new Font("", Font.PLAIN, 12));
		PrintableDocument.applyRenderingHints(g2);
		if (zoomMode == ZOOM_PERCENT) g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		if (pageField != null) {
			// Shows the first page of the top visible row. For example, viewRect.y 700 with cell
			// height 400 + GAP 10 is row 1, and 1 * 3 columns + 1 gives page 4.
			pageField.setText(String.valueOf(viewRect.y / (getCellHeight() + GAP) * columns + 1));
		}
		
		Color c = g2.getColor();
		for (int row=0;row<rows;row++)
		{
			for (int column=0;column<columns;column++)
			{
				// Skips cells outside the viewport and the empty trailing cells of the last row,
				// where the index reaches pageCount.
				if (viewRect.intersects(
						originX + MARGIN + column * (getCellWidth() + GAP), 
						MARGIN + row * (getCellHeight() + GAP), 
						getCellWidth(), getCellHeight())
					&& row * columns + column < pageModel.pageCount)
				{
					// A copy offset by 4 pixels is filled gray as a drop shadow, then moved back
					// and filled white as the page itself.
					Rectangle pageRect = new Rectangle(
						originX + MARGIN + column * (getCellWidth() + GAP) + 4, 
						MARGIN + row * (getCellHeight() + GAP) + 4, 
						getCellWidth(), getCellHeight());
					g2.setColor(Color.GRAY);
					g2.fill(pageRect);
					pageRect.setFrame(pageRect.getX() - 4, pageRect.getY() - 4, pageRect.getWidth(), pageRect.getHeight());
					g2.setColor(Color.WHITE);
					g2.fill(pageRect);
					g2.setColor(c);
					// The per-cell context is translated and clipped to the cell and then scaled,
					// so the page and background image paint in unscaled page coordinates.
					Graphics2D cellGraphics = (Graphics2D)g2.create(
							originX + MARGIN + column * (getCellWidth() + GAP), 
							MARGIN + row * (getCellHeight() + GAP),
							getCellWidth(), getCellHeight());
					cellGraphics.scale(scale, scale);
					if (pageModel.getBackgroundImage() != null)
					{
						cellGraphics.drawImage(pageModel.getBackgroundImage(), null, 0, 0);
					}
					pageModel.getPage(row * columns + column).paint(cellGraphics, false);
					cellGraphics.dispose();
					
					g2.setColor(Color.BLACK);
					g2.draw(pageRect);
					if (showNumbers) 
					{
						String number = String.valueOf(row * columns + column + 1);
						g2.drawString(number, 
							pageRect.x + (pageRect.width / 2) - (number.length() * 10 / 4), 
							pageRect.y + pageRect.height + 10);
					}
				}
			}
		}
		if (highlighted != null)
		{
			Object[] item = (Object[])(highlighted[1]);
			// The highlight shape item[1] is in page coordinates; it is offset to its page's cell
			// origin through getPointOf and scaled by the current scale.
			ViewerBase.drawHighlight(g2, (Shape)item[1], getPointOf(new int[]{((Integer)highlighted[0]).intValue(), 0, 0}), 
				scale, scale);
		}
		g2.dispose();
	}
	
	
	public void updateZoom()
	{
		if (zoomMode == ZOOM_PERCENT)
		{
			// Makes the cell exactly zoomPercent pixels wide, for example zoomPercent 100 with
			// pageWidth 500 gives scale 0.2.
			scale = (double)zoomPercent / pageModel.pageWidth;
		}
		else if (zoomMode == ZOOM_FIT_WIDTH)
		{
			// Fits the page width to the viewport less the margins on both sides.
			scale = (double)(getViewportWidth() - 2 * MARGIN) / pageModel.pageWidth;
		}
		else if (zoomMode == ZOOM_FIT_PAGE)
		{
			Dimension size = getViewportSize();
			// Compares aspect ratios to decide which side limits the fit. A 600x800 page (0.75) in
			// a 1000x500 viewport (2) takes the height branch, (500 - 10) / 800.
			if ((double)pageModel.pageWidth / (double)pageModel.pageHeight > (double)size.width / (double)size.height)
			{
				scale = (double)(size.width - MARGIN) / pageModel.pageWidth;
			}
			else
			{
				scale = (double)(size.height - MARGIN) / pageModel.pageHeight;
			}
		}
	}
	
	
	private int getViewportWidth()
	{
		return (int)getViewportSize().getWidth();
	}
	
	
	/**
	 * Subtracts a scroll bar's thickness when that bar is hidden; when it is showing, the viewport
	 * already excludes it, so the result is the same either way.
	 */
	private Dimension getViewportSize()
	{
		Dimension size = scrollPane.getViewport().getSize();
		if (! scrollPane.getVerticalScrollBar().isVisible())
		{
			size.width -= scrollPane.getVerticalScrollBar().getWidth();
		}
		if (! scrollPane.getHorizontalScrollBar().isVisible())
		{
			size.height -= scrollPane.getHorizontalScrollBar().getHeight();
		}
		return size;
	}
	
	
	private int getCellHeight() 
	{
		return (int)(pageModel.pageHeight * scale);
	}
	
	
	private int getCellWidth() 
	{
		return (int)(pageModel.pageWidth * scale);
	}
	
	
	/** Changes the PrintableDocument being displayed and refreshes the view. */
	public void setDocument(PrintableDocument pageModel)
	{
		// Removing all children drops the previous document's item components; the hidden tooltip
		// label is added back so showTooltip can position it.
		this.pageModel = pageModel;
		removeAll();
		tooltipLabel.setVisible(false);
		add(tooltipLabel);
		refresh();
	}
	
	
	public void refresh()
	{
		// Needs a parent. It lays out the parent and reinstalls the scroll pane's UI so that it
		// lays out and repaints with the new preferred size.
		getParent().doLayout();
		scrollPane.updateUI();
	}
	
	
	public void scrollToIndex(int[] pos)
	{
		// Asking for a viewport-sized rectangle at the point scrolls that point to the top-left
		// corner when the content is large enough.
		Point point = getPointOf(pos);
		scrollRectToVisible(new Rectangle(
			point.x, point.y, 
			scrollPane.getViewport().getWidth(), scrollPane.getViewport().getHeight()));
	}
	
	
	public Point getPointOf(int[] pos)
	{
		int index = pos[0];
		Point point = new Point();
		// Example: with 3 columns, index 4 lies in column 1 of row 1; the in-page offsets are
		// multiplied by scale.
		point.x = ((index % columns) * (getCellWidth() + GAP)) + originX + MARGIN + (int)(pos[1] * scale);
		point.y = (index / columns) * (getCellHeight() + GAP) + MARGIN + (int)(pos[2] * scale);
		return point;
	}
	
	
	/** 
	 * Returns the page index and the unscaled position within that page at the specified point. 
	 * @return int[] {page_index, x, y}
	 */
	protected int[] indexAt(Point point)
	{
		// The inverse of getPointOf. With cell 300x400, GAP 10, originX 25 and 3 columns, point
		// (360, 420) becomes (335, 410), so row 1, column 1 and index 4. The remainders 25 and 0
		// are divided by scale to give page units.
		point = new Point(point.x - originX - MARGIN, point.y - MARGIN);
		int index = (point.y / (getCellHeight() + GAP)) * columns + (point.x / (getCellWidth() + GAP));
		point.x %= getCellWidth() + GAP;
		point.y %= getCellHeight() + GAP;
		return new int[]{index, (int)(point.x / scale), (int)(point.y / scale)};
	}
	
	
	private static int parseIntSafe(String str)
	{
		// Returns 0 for any text that does not parse, so a missing or bad coordinate becomes 0.
		try {return Integer.parseInt(str);} catch (Exception err) {return 0;}
	}
	
	
	public void handleClick(Point point)
	{
		requestFocus();
		int[] pos = indexAt(point);
		if (pos[0] < pageModel.pageCount)
		{
			Page page = pageModel.getPage(pos[0]);
			Object[] item = page.getLinkAt(pos[1], pos[2]);
			if (item != null)
			{
				String text = (String)item[0];
				// Targets starting with "#:" name an outline heading. Other "#" targets are
				// "page,x,y" with a 1-based page. Anything else goes to the viewer's go method.
				if (text.startsWith("#"))
				{
					if (text.startsWith("#:"))
					{
						Heading heading = controller.findOutlineEntry(text.substring(2));
						if (heading != null)
						{
							scrollToIndex(new int[]{heading.page, heading.offsetX, heading.offsetY});
						}
					}
					else
					{
						String[] split = text.substring(1).split(",");
						int[] indices = new int[3];
						for (int i=0;i<indices.length;i++)
						{
							if (split.length > i) indices[i] = parseIntSafe(split[i]);
						}
						// For example, "#3,10,20" scrolls to index 2 at (10, 20); omitted parts
						// stay 0.
						if (indices[0] > 0) indices[0]--;  // Page numbers start at 1
						scrollToIndex(indices);
					}
				}
				else
				{
					controller.viewer.go(text);
				}
			}
		}
	}
	
	
	public void updateHover(Point point)
	{
		int[] index = indexAt(point);
		if (index[0] < pageModel.pageCount)
		{
			Page page = pageModel.getPage(index[0]);
			Object[] item = page.getLinkAt(index[1], index[2]);
			if (item != null)
			{
				// Compares by identity and repaints only when the hovered link changes, not on
				// every mouse move.
				if (highlighted == null || highlighted[1] != item)
				{
					highlighted = new Object[]{new Integer(index[0]), item};
					repaint();
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			else
			{
				if (highlighted != null)
				{
					highlighted = null;
					repaint();
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			// The tooltip is looked up separately from the link, so a spot can have either one
			// without the other.
			item = page.getTooltipAt(index[1], index[2]);
			if (item != null) setToolTipText((String)item[0]); else setToolTipText(null);
		}
	}
	
	
	public void showPopup(Point point)
	{
		popupMenu.show(this, point.x, point.y);
	}
	
	
	private int getPageFromField() 
	{
		// Falls back to page 1 when the field is empty or not a number.
		try {return Integer.parseInt(pageField.getText());} catch (Exception err) {return 1;}
	}
	
	
	/** Displays the preceding page. */
	public void previousPage()
	{
		goToPage(getPageFromField() - 1);
	}
	
	
	/** Displays the next page. */
	public void nextPage()
	{
		goToPage(getPageFromField() + 1);
	}
	
	
	/** Displays the first page. */
	public void firstPage()
	{
		goToPage(1);
	}
	
	
	/** Displays the last page. */
	public void lastPage()
	{
		goToPage(pageModel.pageCount);
	}
	
	
	/** Displays the page number given in the page number text field. */
	public void goToFieldPage()
	{
		goToPage(getPageFromField());
	}
	
	
	/** Displays the given page. Page number starts at 1. */
	public void goToPage(int number)
	{
		// Clamps the number to 1..pageCount before converting it to a 0-based index.
		if (number <= 0) number = 1;
		if (number > pageModel.pageCount) number = pageModel.pageCount;
		pageField.setText(String.valueOf(number));
		number--;  // Page number 1 is page index 0
		int[] pos = new int[3];
		pos[0] = number;
		scrollToIndex(pos);
	}
	
	
	protected void handleKey(KeyEvent e)
	{
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_HOME) firstPage();
		else if (code == KeyEvent.VK_END) lastPage();
		else if (code == KeyEvent.VK_EQUALS) controller.zoomIn();
		else if (code == KeyEvent.VK_MINUS) controller.zoomOut();
	}
	
	
	/** Hides the tooltip label. */
	public void hideTooltip()
	{
		tooltipLabel.setVisible(false);
	}
	
	
	/** 
	 * Shows a tooltip label just above itemComponent; a null tooltip hides it.
	 * @param tooltip A plain text tooltip.
	 */
	public void showTooltip(String tooltip, JComponent itemComponent)
	{
		if (tooltip != null)
		{
			tooltipLabel.setText(tooltip);
			tooltipLabel.setSize(tooltipLabel.getPreferredSize());
			// The label is a child of this view, so the item component's coordinates place it
			// directly above that component.
			tooltipLabel.setLocation(itemComponent.getX(), itemComponent.getY() - tooltipLabel.getHeight());
		}
		tooltipLabel.setVisible(tooltip != null);
	}
}
