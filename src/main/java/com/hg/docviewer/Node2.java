/*
 * Holds display text returned by toString and a dirty flag read by isDirty; emptyList gives a new
 * ArrayList on each call.
 */
package com.hg.docviewer;

import java.util.ArrayList;

public class Node2 {

	public String text = "";
	protected boolean dirty = false;

	public Node2() {
	}

	public Node2(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}

	public ArrayList emptyList() {
		return new ArrayList();
	}

	public boolean isDirty() {
		return dirty;
	}

}
