package com.hg.docviewer;

/**
 * A page handed to code that holds a JpdViewer, keyed by page index in PrintableDocument.
 */
public class Canvas {

	public JpdViewer viewer;
}
