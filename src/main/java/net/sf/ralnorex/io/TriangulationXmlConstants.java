/*
 * Holds the names, namespace strings and element tags shared by the triangulation XML code.
 */
package net.sf.ralnorex.io;

import java.util.HashMap;

interface TriangulationXmlConstants {

	static final String SPACE = " ";
	static final String INDENT = "\t";
	static final String NS_URI = "";
	static final String PREFIX = "";
	static final String XSI = "xsi";
	static final String SCHEMA_LOCATION = "schemaLocation";
	static final String TRIANGULATION_SCHEMA_LOCATION
			= "http://ralnorex.sf.net/aw-triangulation"
			+ SPACE + "http://ralnorex.sf.net/aw-triangulation.xsd";
	static final String TRIANGULATION_PREFIX = "ns";
	static final String TRIANGULATION_NS_URI
			= "http://ralnorex.sf.net/aw-triangulation";

	public static enum Tags {

		triangulation,
		vertices,
		cells,
		components,

		vertex,
		cell,
		component,

		v,
		c,
		k,
		r,
		g,
		id,
		count;

		/**
		 * Keyed by each constant's name, so findTag resolves an element's local name to its tag
		 * and returns null for any name not listed.
		 */
		private static final HashMap<String, Tags> TAGS_MAP;

		static {
			Tags[] values = values();
			TAGS_MAP = new HashMap<>(values.length * 2);
			for (Tags t : values) {
				TAGS_MAP.put(t.toString(), t);
			}
		}

		public static Tags findTag(String name) {
			return TAGS_MAP.get(name);
		}
	}

}
