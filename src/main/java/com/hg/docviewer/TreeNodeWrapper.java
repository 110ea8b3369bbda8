package com.hg.docviewer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the outline tree; its user object is the document title at the root, else an
 * OutlineUserObject.
 */
public class TreeNodeWrapper extends DefaultMutableTreeNode {

	public TreeNodeWrapper(Object userObject) {
		super(userObject);
	}
}
