package com.hg.docviewer;

/**
 * The user object of an outline node: shown as the heading's title.
 */
public class OutlineUserObject {

	public Heading heading;

	public OutlineUserObject(Heading heading) {
		this.heading = heading;
	}

	public String toString() {
		return heading.title;
	}
}
