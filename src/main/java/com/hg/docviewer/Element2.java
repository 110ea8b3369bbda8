package com.hg.docviewer;

/**
 * One drawing record of a page: its type and its values.
 */
public class Element2 {

	public int type;
	public Object[] args;

	public Element2(int type, Object[] args) {
		this.type = type;
		this.args = args;
	}
}
