/*
 * Builds a page-at-a-time viewer around a PageView. The constructor wires CanvasInputListener and
 * CommandListener instances to the view, a right-click popup menu and a toolbar, and hands the
 * toolbar's page field to the view so page turns appear there. setDocument passes the document on
 * and sizes the page field and count label. The remaining methods forward navigation, printing,
 * type changes and the animate and aspect settings to the view or the JpdViewer.
 */
package com.hg.docviewer;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class ToolbarViewer extends ViewerBase {
	/**
	 * Created with this as owner while field initialisers run, which is after the ViewerBase
	 * constructor returns, so it is still null during that constructor.
	 */
	public PageView pageView = new PageView(this);
	private JTextField pageInput;
	private JLabel pageCountLabel;
	private JCheckBoxMenuItem animateItem, aspectItem;

	/**
	 * Builds a three-slot reference with only slot 0 set, to the field's number minus one: "7"
	 * gives {6, 0, 0}. Text that does not parse falls back to the base class's reference.
	 */
	public int[] getPageRef() {
		try {
			int[] ref = new int[3];
			ref[0] = Integer.parseInt(pageInput.getText()) - 1;
			return ref;
		} catch (Exception ex) {
			return super.getPageRef();
		}
	}

	public ToolbarViewer(JpdViewer viewer, ArrayList documents) {
		super(viewer, documents);

		// Each listener registration gets its own CanvasInputListener instance.
		pageView.addMouseListener(new CanvasInputListener(this));
		pageView.addMouseWheelListener(new CanvasInputListener(this));
		pageView.addMouseMotionListener(new CanvasInputListener(this));
		pageView.addKeyListener(new CanvasInputListener(this));

		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem item;

		item = popupMenu.add(new JMenuItem(Resource.getString("PrePage")));
		item.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_PREV_PAGE));
		item = popupMenu.add(new JMenuItem(Resource.getString("NextPage")));
		item.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_NEXT_PAGE));
		item = popupMenu.add(new JMenuItem(Resource.getString("FirstPage")));
		item.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_FIRST_PAGE));
		item = popupMenu.add(new JMenuItem(Resource.getString("LastPage")));
		item.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_LAST_PAGE));
		item = popupMenu.add(new JMenuItem(Resource.getString("ToPage")));
		item.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_GOTO_PAGE));

		popupMenu.addSeparator();

		item = popupMenu.add(new JMenuItem(Resource.getString("DocumentView")));
		item.addActionListener(new CommandListener(viewer,
				CommandListener.CMD_CHANGE_TYPE));
		// The toolbar and navigation check items come from the base class; they get their
		// CommandListeners here and then join the popup.
		item = toolbarItem;
		item.addActionListener(new CommandListener(viewer,
				CommandListener.CMD_TOGGLE_BAR));
		popupMenu.add(item);
		item = navigationItem;
		item.addActionListener(new CommandListener(viewer,
				CommandListener.CMD_TOGGLE_NAV));
		popupMenu.add(item);

		// Both check items start selected, matching PageView's defaults of animation on and aspect
		// kept.
		animateItem = new JCheckBoxMenuItem(Resource
				.getString("EnableAnimate"), true);
		animateItem.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_TOGGLE_ANIMATE));
		popupMenu.add(animateItem);

		aspectItem = new JCheckBoxMenuItem(Resource
				.getString("MaintainAspectRatio"), true);
		aspectItem.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_TOGGLE_ASPECT));
		popupMenu.add(aspectItem);
		
		popupMenu.addSeparator();

		item = popupMenu.add(new JMenuItem(Resource.getString("Open")));
		item.addActionListener(viewer.openAction);
		item = popupMenu.add(new JMenuItem(Resource.getString("Save")));
		item.addActionListener(viewer.saveAction);
		item = popupMenu.add(new JMenuItem(Resource.getString("Print")));
		item.addActionListener(viewer.printAction);

		popupMenu.addSeparator();

		item = popupMenu.add(new JMenuItem(Resource.getString("About")));
		item.addActionListener(new CommandListener(viewer,
				CommandListener.CMD_ABOUT));
		pageView.popupMenu = popupMenu;

		JButton button;
		toolBar = new JToolBar(Resource.getString("ToolBar"));
		toolBar.setRollover(true);

		// The full-screen button is added only when the viewer has an applet.
		if (viewer.applet != null) {
			button = new JButton(Resource.getIcon("full"));
			button.setToolTipText(Resource.getString("FullScreenSwitch"));
			button.addActionListener(new CommandListener(viewer,
					CommandListener.CMD_FULL_SCREEN));
			toolBar.add(button);
		}

		button = new JButton(Resource.getIcon("open"));
		button.setToolTipText(Resource.getString("Open"));
		button.addActionListener(viewer.openAction);
		toolBar.add(button);
		button = new JButton(Resource.getIcon("save"));
		button.setToolTipText(Resource.getString("Save"));
		button.addActionListener(viewer.saveAction);
		toolBar.add(button);
		button = new JButton(Resource.getIcon("print"));
		button.setToolTipText(Resource.getString("Print"));
		button.addActionListener(viewer.printAction);
		toolBar.add(button);
		button = new JButton(Resource.getIcon("doc"));
		button.setToolTipText(Resource.getString("DocumentView"));
		button.addActionListener(new CommandListener(viewer,
				CommandListener.CMD_CHANGE_TYPE));
		toolBar.add(button);

		toolBar.addSeparator();

		button = new JButton(Resource.getIcon("first"));
		button.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_FIRST_PAGE));
		toolBar.add(button);
		button = new JButton(Resource.getIcon("pre"));
		button.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_PREV_PAGE));
		toolBar.add(button);
		pageInput = new JTextField("1");
		// Handing the field to the view lets showPage write each new 1-based page number into it.
		pageView.pageField = pageInput;
		pageInput.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_PAGE_FIELD));
		toolBar.add(pageInput);
		pageCountLabel = new JLabel("/1");
		toolBar.add(pageCountLabel);
		button = new JButton(Resource.getIcon("next"));
		button.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_NEXT_PAGE));
		toolBar.add(button);
		button = new JButton(Resource.getIcon("last"));
		button.addActionListener(new CanvasInputListener(this, CanvasInputListener.ACTION_LAST_PAGE));
		toolBar.add(button);

		toolBar.addSeparator();

		button = new JButton(Resource.getIcon("about"));
		button.setToolTipText(Resource.getString("About"));
		button.addActionListener(new CommandListener(viewer,
				CommandListener.CMD_ABOUT));
		toolBar.add(button);
	}

	public void setDocument(PrintableDocument document) {
		super.setDocument(document);
		pageView.setDocument(document);
		// Width is 10 pixels per digit of the page count plus 10, so 250 pages gives 40. The
		// height stays at the field's current maximum.
		pageInput.setMaximumSize(new Dimension(10 + String
				.valueOf(document.pageCount).length() * 10, (int) pageInput
				.getMaximumSize().getHeight()));
		pageCountLabel.setText("/" + document.pageCount);
	}

	/**
	 * @see com.hg.docviewer.ViewerBase#getFocusComponent()
	 */
	public JComponent getFocusComponent() {
		return pageView;
	}

	/**
	 * @see com.hg.docviewer.ViewerBase#printPage()
	 */
	public void printPage() {
		viewer.print();
	}

	/**
	 * @see com.hg.docviewer.ViewerBase#resetType()
	 */
	public void resetType() {
		// Switches the owning viewer back to the document type.
		viewer.setType(JpdViewer.TYPE_DOC);
	}

	/**
	 * @see com.hg.docviewer.ViewerBase#navigateTo(int, int, int)
	 */
	public void navigateTo(int page, int left, int top) {
		// Only the page is used and the left and top offsets are ignored. The page is taken as a
		// zero-based index, which showPage clamps.
		pageView.showPage(page);
	}

	public void applyPageField() {
		try {
			// the field shows 1-based page numbers
			int ref = Integer.parseInt(pageInput.getText()) - 1;
			// Out-of-range numbers are clamped by showPage, and text that does not parse is
			// ignored.
			pageView.showPage(ref);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the item's state after a click; setAnimate below sets item and view together so they
	 * stay in step.
	 */
	public void onAnimateToggled() {
		pageView.setAnimationEnabled(animateItem.isSelected());
	}

	public void onAspectToggled() {
		pageView.setKeepAspect(aspectItem.isSelected());
	}

	public void setAnimate(boolean animate) {
		animateItem.setSelected(animate);
		pageView.setAnimationEnabled(animate);
	}

	public void setKeepAspect(boolean keepAspect) {
		aspectItem.setSelected(keepAspect);
		pageView.setKeepAspect(keepAspect);
	}

	/**
	 * The view's current pixels-per-page-unit scales, which are 0.0 on both axes until its first
	 * positive-size layout.
	 */
	public Point2D getScaleFactor(){
		return new Point2D.Double(pageView.scaleX, pageView.scaleY);
	}
}
