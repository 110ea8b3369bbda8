/*
 * Holds a label, a start and end page and a nesting level; toString returns the label alone.
 */
package com.hg.docviewer;

public class Bookmark {

	public String label;
	public int startPage, endPage, level;
	
	public Bookmark(String label, int startPage, int endPage, int level){
		this.label = label;
		this.startPage = startPage; 
		this.endPage = endPage;
		this.level = level;
	}
	
	public String toString(){
		return label;
	}
}
