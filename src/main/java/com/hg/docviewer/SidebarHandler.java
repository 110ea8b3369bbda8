package com.hg.docviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Every listener of the SidebarPanel; the code picks the action: 0 a tree or list selection, 1 a
 * click on the tree, 2 a click on the page thumbnails, 3 the document selector, 4 the text search,
 * 5 the outline search.
 */
public class SidebarHandler extends MouseAdapter implements ActionListener, TreeSelectionListener,
		ListSelectionListener {

	private SidebarPanel panel;
	private int code;

	public SidebarHandler(SidebarPanel panel, int code) {
		this.panel = panel;
		this.code = code;
	}

	public void valueChanged(TreeSelectionEvent e) {
		panel.selectTreeNode();
	}

	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting())
			panel.selectListItem();
	}

	public void mouseClicked(MouseEvent e) {
		if (code == 1)
			panel.selectTreeNode();
		else if (code == 2)
			panel.navigateToPoint(e.getPoint());
	}

	public void actionPerformed(ActionEvent e) {
		if (code == 3)
			panel.onDocumentSelected();
		else if (code == 4)
			panel.searchList();
		else if (code == 5)
			panel.searchTree();
	}
}
