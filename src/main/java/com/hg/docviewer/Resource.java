package com.hg.docviewer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * The viewer's strings and icons, read from beside this class. The string table is the file named
 * after the default locale (zh_CN), else the English table "en"; a key it lacks gives the key.
 */
public class Resource {

	private static Properties strings = new Properties();

	static {
		try {
			InputStream in = Resource.class.getResourceAsStream(Locale.getDefault().toString());
			if (in == null)
				in = Resource.class.getResourceAsStream("en");
			strings.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (Exception e) {
		}
	}

	public static String getString(String key) {
		return strings.getProperty(key, key);
	}

	/**
	 * args fill {0}, {1} ... of the text.
	 */
	public static String getString(String key, String[] args) {
		return MessageFormat.format(getString(key), (Object[]) args);
	}

	public static ImageIcon getIcon(String name) {
		return new ImageIcon(Resource.class.getResource(name + ".gif"));
	}
}
