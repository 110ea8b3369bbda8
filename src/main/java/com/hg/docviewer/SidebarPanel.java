/*
 * Side panel with four tabs, in order: outline tree, page thumbnails, text entries and document
 * info. A document chooser is added above them only when more than one document is given. Control
 * events go to SidebarHandler objects created with small codes, and the navigation methods here
 * all end in navigateToPage, which hands a page, x, y triple to the viewer's navTo. setDocument
 * reloads the tree, thumbnails and info for a new document and empties the text list, which
 * stateChanged refills the next time the text tab is shown.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

public class SidebarPanel extends JComponent implements ChangeListener {

	private JTree outlineTree;

	/**
	 * Thumbnail grid for the page tab; its pageModel is the document currently shown here.
	 */
	protected PageGridView pagePanel;

	private JEditorPane infoPane;

	private JComboBox docCombo;

	private JList textList;

	private JTextField textSearchField;

	private JTextField treeSearchField;
	
	private JpdViewer viewer;
	
	private JTabbedPane tabs;

	private ImagePanel infoHeader;

	public PrintableDocument getSelectedDocument() {
		return pagePanel.pageModel;
	}

	public void setDocument(PrintableDocument selected) {
		outlineTree.setModel(new OutlineTreeModel(selected.topHeadings, selected.title));
		// expand tree
		for (int i = 0; i < outlineTree.getRowCount(); i++) {
			outlineTree.expandRow(i);
		}
		pagePanel.setDocument(selected);
		// Applies the ZOOM_PERCENT mode set in the constructor to the new document.
		pagePanel.updateZoom();

		StringBuffer info = new StringBuffer("<html>");
		info.append("<center><h1>").append(selected.title).append("</h1>");
		info.append(selected.author).append("<br>");
		info.append(selected.subject).append("<br>");
		info.append(DateFormat.getDateTimeInstance().format(selected.date)).append("</center><hr>");
		info.append("<span style=\"color:gray\">").append(selected.creator).append("</span>");
		info.append("</html>");

		infoPane.setText(info.toString());
		
		infoHeader.image = selected.thumbnail;
		// Without a thumbnail the header collapses to zero size with no border.
		infoHeader.setPreferredSize(selected.thumbnail != null ? new Dimension(150, 150) : new Dimension(0, 0));
		infoHeader.setBorder(selected.thumbnail != null ? BorderFactory.createEtchedBorder() : BorderFactory.createEmptyBorder());

		// Emptied so that stateChanged rebuilds the text entries for this document the next time
		// the text tab is selected.
		textList.setListData(new Object[0]);
		
		// Select the page tab if the outline has a single row, else the outline tab
		tabs.setSelectedIndex(outlineTree.getRowCount() == 1 ? 1 : 0);
	}

	public SidebarPanel(ArrayList documents, JpdViewer viewer) {
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0, 0));
		
		this.viewer = viewer;
		
		tabs = new JTabbedPane();
		outlineTree = new JTree();
		// F2 (the tree's start-editing key) is left to the viewer, which changes the view with it.
		outlineTree.getInputMap().put(KeyStroke.getKeyStroke("F2"), "none");
		outlineTree.addTreeSelectionListener(new SidebarHandler(this, 0));
		outlineTree.addMouseListener(new SidebarHandler(this, 1));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(outlineTree), BorderLayout.CENTER);
		JToolBar tools = new JToolBar(Resource.getString("Search"));
		tools.setLayout(new BorderLayout());
		tools.setRollover(true);
		treeSearchField = new JTextField();
		treeSearchField.addActionListener(new SidebarHandler(this, 5));
		JButton button = new JButton(Resource.getIcon("query"));
		button.addActionListener(new SidebarHandler(this, 5));
		tools.add(treeSearchField, BorderLayout.CENTER);
		tools.add(button, BorderLayout.EAST);
		panel.add(tools, BorderLayout.NORTH);
		tabs.addTab(Resource.getString("Bookmark"), panel);

		// Built with a null owner, unlike the main canvas, and set to fixed-percent zoom with page
		// numbers shown.
		pagePanel = new PageGridView(null);
		pagePanel.zoomMode = PageGridView.ZOOM_PERCENT;
		pagePanel.showNumbers = true;
		pagePanel.addMouseListener(new SidebarHandler(this, 2));
		tabs.addTab(Resource.getString("Page"), pagePanel.scrollPane);
		
		textList = new JList();
		panel = new JPanel(new BorderLayout());
		tools = new JToolBar(Resource.getString("Search"));
		tools.setLayout(new BorderLayout());
		tools.setRollover(true);
		textSearchField = new JTextField();
		textSearchField.addActionListener(new SidebarHandler(this, 4));
		button = new JButton(Resource.getIcon("query"));
		button.addActionListener(new SidebarHandler(this, 4));
		tools.add(textSearchField, BorderLayout.CENTER);
		tools.add(button, BorderLayout.EAST);
		panel.add(tools, BorderLayout.NORTH);
		panel.add(new JScrollPane(textList), BorderLayout.CENTER);
		textList.addListSelectionListener(new SidebarHandler(this, 0));
		tabs.addTab(Resource.getString("Text"), panel);

		infoPane = new JEditorPane();
		infoPane.setContentType("text/html");
		infoPane.setEditable(false);
		panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(infoPane), BorderLayout.CENTER);
		infoHeader = new ImagePanel();
		panel.add(infoHeader, BorderLayout.NORTH);
		tabs.addTab(Resource.getString("Info"), panel);
		
		add(tabs, BorderLayout.CENTER);
		
		docCombo = new JComboBox();
		for (int i = 0; i < documents.size(); i++) {
			docCombo.addItem(documents.get(i));
		}
		// With a single document the chooser is neither added nor listened to.
		if (docCombo.getItemCount() > 1) {
			add(docCombo, BorderLayout.NORTH);
			docCombo.addActionListener(new SidebarHandler(this, 3));
		}
		tabs.addChangeListener(this);
	}

	public void onDocumentSelected() {
		viewer.setDocument((PrintableDocument) docCombo.getSelectedItem());
	}

	public void searchList() {
		// The query is trimmed and matched case-insensitively as a substring of each Bookmark
		// label; an empty query does nothing.
		String text = textSearchField.getText().trim().toLowerCase();
		ListModel model = textList.getModel();
		if (text.length() > 0) {
			int i = 0;
			// Searching resumes after the current selection, then wraps to the start up to and
			// including the selected item. Example: with 10 items and item 7 selected, it tries 8
			// and 9, then 0 through 7. With nothing selected, it makes a single pass from 0.
			if (textList.getSelectedIndex() >= 0)
				i = textList.getSelectedIndex() + 1;
			boolean fromStart = i == 0;
			boolean success = false;
			for (; i < model.getSize(); i++) {
				if (((Bookmark) model.getElementAt(i)).label.toLowerCase().indexOf(text) >= 0) {
					textList.setSelectedIndex(i);
					success = true;
					break;
				}
			}
			if (!success && !fromStart) {
				for (i = 0; i <= textList.getSelectedIndex(); i++) {
					if (((Bookmark) model.getElementAt(i)).label.toLowerCase().indexOf(text) >= 0) {
						textList.setSelectedIndex(i);
						success = true;
						break;
					}
				}
			}
			if (success) {
				// i still holds the matched index because the loop broke on it.
				textList.ensureIndexIsVisible(i);
			} else {
				JOptionPane.showMessageDialog(this, Resource.getString("NotFound"));
			}
		}
	}

	public void searchTree() {
		String text = treeSearchField.getText().trim().toLowerCase();
		if (text.length() > 0) {
			int i = 0;
			if (outlineTree.getSelectionRows() != null && outlineTree.getSelectionRows().length > 0)
				i = outlineTree.getSelectionRows()[0] + 1;
			boolean fromStart = i == 0;
			boolean success = false;
			for (; i < outlineTree.getRowCount(); i++) {
				// Rows are expanded as they are visited, so the row count grows during the loop
				// and the search reaches every branch.
				outlineTree.expandRow(i);
				Object node = ((TreeNodeWrapper) outlineTree.getPathForRow(i).getLastPathComponent()).getUserObject();
				if (node.toString().toLowerCase().indexOf(text) >= 0) {
					outlineTree.setSelectionRow(i);
					outlineTree.scrollRowToVisible(i);
					success = true;
					break;
				}
			}
			if (!success && !fromStart) {
				// The selection has not changed yet, so this pass ends at the row the search
				// started after.
				for (i = 0; i <= outlineTree.getSelectionRows()[0]; i++) {
					outlineTree.expandRow(i);
					Object node = ((TreeNodeWrapper) outlineTree.getPathForRow(i).getLastPathComponent()).getUserObject();
					if (node.toString().toLowerCase().indexOf(text) >= 0) {
						outlineTree.setSelectionRow(i);
						outlineTree.scrollRowToVisible(i);
						success = true;
						break;
					}
				}
			}
			if (!success) {
				JOptionPane.showMessageDialog(this, Resource.getString("NotFound"));
			}
		}
	}

	public void selectTreePath(String[] path) {
		if (path.length > 0) {
			// map string to row, could be ambiguous
			int level = 0;
			int candidate = -1;
			// Rows are matched in display order. Each row equal to the current path element
			// becomes the candidate and moves the search to the next element, and the loop stops
			// when the last element matches. If a later element is never found, the deepest
			// matched prefix is selected. A match for a later element need not be a child of the
			// earlier match.
			for (int i = 0; i < outlineTree.getRowCount(); i++) {
				outlineTree.expandRow(i);
				if (((TreeNodeWrapper) outlineTree.getPathForRow(i).getLastPathComponent()).getUserObject().toString()
						.equals(path[level])) {
					candidate = i;
					if (level + 1 < path.length) {
						level++;
					} else {
						break;
					}
				}
			}
			if (candidate >= 0) {
				outlineTree.setSelectionRow(candidate);
				outlineTree.scrollRowToVisible(candidate);
			}
		}
	}

	public void navigateToPage(int[] ref) {
		// ref holds page, x offset and y offset, in that order.
		viewer.navTo(ref[0], ref[1], ref[2]);
	}

	public void navigateToPoint(java.awt.Point p) {
		navigateToPage(pagePanel.indexAt(p));
	}

	protected void selectTreeNode() {
		TreePath path = outlineTree.getSelectionPath();
		if (path != null) {
			Object selected = ((TreeNodeWrapper) path.getLastPathComponent()).getUserObject();
			if (selected instanceof OutlineUserObject) {
				Heading outline = ((OutlineUserObject) selected).heading;
				navigateToPage(new int[] { outline.page, outline.offsetX, outline.offsetY });
			} else {
				// Nodes without an OutlineUserObject navigate to page 0 at offset 0, 0.
				navigateToPage(new int[3]);
			}
		}
	}

	public void selectListItem() {
		Bookmark bookmark = (Bookmark) textList.getSelectedValue();
		// The entry's startPage, endPage and level fill the three navigation slots, in that order.
		if (bookmark != null)
			navigateToPage(new int[] { bookmark.startPage, bookmark.endPage, bookmark.level });
	}

	public void stateChanged(ChangeEvent changeEvent) {
		// Initialize text pane if current
		if (tabs.getSelectedIndex() == 2 && textList.getModel().getSize() == 0) {
			// Index 2 is the text tab. The list is filled only while it is empty, so it is built
			// once per document.
			textList.setListData(pagePanel.pageModel.getAllEntries().toArray());
		}
	}
}
