/*
 * A Swing file-chooser filter that passes folders, and files whose lower-cased names end in a dot
 * and one of the given extensions; the description lists the patterns as given.
 */
package com.hg.docviewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and files ending in one of the extensions, in any case.
 */
public class ExtensionFileFilter extends FileFilter {

	private String[] extensions;

	public ExtensionFileFilter(String[] extensions) {
		this.extensions = extensions;
	}

	public String[] getExtensions() {
		return extensions;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			// The dot is required: with extension "pdf", "A.PDF" passes but "apdf" does not.
			if (name.endsWith("." + extensions[i].toLowerCase()))
				return true;
		}
		return false;
	}

	public String getDescription() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < extensions.length; i++) {
			if (buff.length() > 0)
				buff.append(", ");
			buff.append("*.").append(extensions[i]);
		}
		return buff.toString();
	}
}
