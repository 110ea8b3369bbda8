package com.hg.docviewer;

import java.util.ArrayList;

/**
 * One outline entry; PrintableDocument fills children with the entries of higher level after it.
 */
public class Heading {

	public int level;
	public String title;
	public int page;
	public int offsetX;
	public int offsetY;
	public ArrayList children;

	public Heading(int level, String title, int page, int offsetX, int offsetY) {
		this.level = level;
		this.title = title;
		this.page = page;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
