package com.hg.docviewer;

import javax.swing.JApplet;

/**
 * The viewer as an applet, the class a hosting page loads.
 */
public class JpdApplet extends JApplet {

	public void init() {
		getContentPane().add(new JpdViewer(this));
	}
}
