package com.hg.docviewer;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * The outline: the document's title at the root, the headings with their children under it.
 */
public class OutlineTreeModel extends DefaultTreeModel {

	public OutlineTreeModel(ArrayList topHeadings, String title) {
		super(new TreeNodeWrapper(title));
		addHeadings((TreeNodeWrapper) getRoot(), topHeadings);
	}

	private static void addHeadings(TreeNodeWrapper parent, ArrayList headings) {
		for (int i = 0; headings != null && i < headings.size(); i++) {
			Heading heading = (Heading) headings.get(i);
			TreeNodeWrapper node = new TreeNodeWrapper(new OutlineUserObject(heading));
			parent.add(node);
			addHeadings(node, heading.children);
		}
	}
}
