/*
 * Tests the sidebar: the outline tree built from headings, its search, the page grid, the text
 * list and its search, the info pane and the document selector. Each test opens a three-page
 * viewer through SlideViewTest.open and reaches private sidebar fields by reflection, then checks
 * where the current view has moved with docRef.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.Test;

public class SidebarTest {

	private JpdViewer viewer;
	private SidebarPanel panel;

	/**
	 * Reads a private field of the sidebar by name through reflection.
	 */
	private Object get(String name) throws Exception {
		return SlideViewTest.get(panel, name);
	}

	private void open() throws Exception {
		viewer = SlideViewTest.open(3);
		panel = (SidebarPanel) SlideViewTest.get(viewer, "sidebar");
	}

	/**
	 * Index 0 is the page; for Section A, index 2 is 100, as written in the sample's heading
	 * records.
	 */
	private int[] docRef() {
		return viewer.currentView().getPageRef();
	}

	@Test
	public void treeFromHeadings() {
		// Sub is added as the only child of One; Two has no children.
		Heading one = new Heading(1, "One", 0, 0, 0), sub = new Heading(2, "Sub", 1, 0, 9);
		one.children = new ArrayList();
		one.children.add(sub);
		ArrayList top = new ArrayList();
		top.add(one);
		top.add(new Heading(1, "Two", 2, 0, 0));
		// The title string becomes the root's user object.
		TreeModel m = new OutlineTreeModel(top, "Title");
		Object root = m.getRoot();
		assertEquals("Title", ((TreeNodeWrapper) root).getUserObject());
		assertEquals(2, m.getChildCount(root));
		// The node under the first top heading wraps Sub, and its text is the heading's title.
		TreeNodeWrapper node = (TreeNodeWrapper) m.getChild(m.getChild(root, 0), 0);
		assertSame(sub, ((OutlineUserObject) node.getUserObject()).heading);
		assertEquals("Sub", node.toString());
		assertTrue(m.isLeaf(m.getChild(root, 1)));
	}

	@Test
	public void outlineSelectClickAndSearch() throws Exception {
		open();
		JTree tree = (JTree) get("outlineTree");
		// Four rows: the root, Chapter One, Section A below it, and Chapter Two.
		assertEquals(4, tree.getRowCount());
		// Selecting a row moves the view to that heading's page and position.
		tree.setSelectionRow(2);
		assertEquals(1, docRef()[0]);
		assertEquals(100, docRef()[2], 2);
		viewer.navTo(0, 0, 0);
		// After moving to page 0, a single click at (5, 5) brings the view back to page 1.
		SlideViewTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5, 5, 1);
		assertEquals(1, docRef()[0]);
		JTextField search = (JTextField) get("treeSearchField");
		// The search ignores case and starts after the current selection, wrapping at the end.
		search.setText("CHAPTER");
		// From row 2 the search finds row 3 (Chapter Two, page 2), wraps to row 1 (Chapter One,
		// page 0), then row 3 again; the page is the row minus one.
		int[] rows = { 3, 1, 3 };
		for (int i = 0; i < rows.length; i++) {
			search.postActionEvent();
			assertEquals(rows[i], tree.getSelectionRows()[0]);
			assertEquals(rows[i] - 1, docRef()[0]);
		}
		// in the slide view too
		SlideViewTest.key(viewer, java.awt.event.KeyEvent.VK_F2);
		// In the slide view the same tree still turns pages.
		tree.setSelectionRow(1);
		assertEquals(0, ((ToolbarViewer) viewer.currentView()).pageView.currentPage);
	}

	@Test
	public void pagesTextAndInfoTabs() throws Exception {
		open();
		PageGridView pages = panel.pagePanel;
		// Converts a page ref to a point in the grid, so the click lands on page 2.
		Point p = pages.getPointOf(new int[] { 2, 5, 5 });
		SlideViewTest.mouse(pages, MouseEvent.MOUSE_CLICKED, p.x, p.y, 1);
		assertEquals(2, docRef()[0]);
		JList list = (JList) get("textList");
		// The list stays empty until its tab, index 2, is selected.
		assertEquals(0, list.getModel().getSize());
		((JTabbedPane) get("tabs")).setSelectedIndex(2);
		// Joins the rows with ";" so the order and content of text lines are checked together,
		// including the glyph text "G".
		String rows = "";
		for (int i = 0; i < list.getModel().getSize(); i++)
			rows += list.getModel().getElementAt(i) + ";";
		assertEquals("Hello page one;G;Second page text;Third page text;", rows);
		JTextField search = (JTextField) get("textSearchField");
		search.setText("PAGE T");
		// "PAGE T" matches only rows 2 and 3; searching from none finds 2, then 3, then wraps to
		// 2, and each row's page is its index minus one.
		int[] found = { 2, 3, 2 };
		for (int i = 0; i < found.length; i++) {
			search.postActionEvent();
			assertEquals(found[i], list.getSelectedIndex());
			assertEquals(found[i] - 1, docRef()[0]);
		}
		String info = ((JEditorPane) get("infoPane")).getText();
		// The info pane shows title, author, subject, a date in 1970 from the time written by
		// TestDocs.info, and creator.
		assertTrue(info.matches("(?s).*Sample.*Ann Author.*Subject.*1970.*Creator.*"));
	}

	@Test
	public void selectorSwitchesDocuments() throws Exception {
		open();
		ArrayList docs = new ArrayList();
		// A second document is placed first so the selection can switch away from the current one.
		docs.add(new PrintableDocument(TestDocs.sample()));
		docs.add(((SidebarPanel) panel).getSelectedDocument());
		// A new panel over both documents drives the same viewer.
		JComboBox combo = (JComboBox) SlideViewTest.get(new SidebarPanel(docs, viewer), "docCombo");
		combo.setSelectedIndex(0);
		// The selection reaches the viewer's document and the viewer's own sidebar.
		assertSame(docs.get(0), viewer.doc);
		assertSame(docs.get(0), panel.getSelectedDocument());
	}
}
