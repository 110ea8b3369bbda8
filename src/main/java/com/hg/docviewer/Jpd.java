package com.hg.docviewer;

import java.util.HashMap;

/**
 * A document in memory: resource name to ByteArrayOutputStream, or page number to Page.
 */
public class Jpd {

	public HashMap entries = new HashMap();
}
