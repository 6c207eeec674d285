package com.fs.bean.util;

/**
 * The variables of global_config.xml: each is a top-level element of the file.
 */
public class GlobalVariable {

	/**
	 * The text of the top-level element of that name; null when it is absent or empty, or when the
	 * file cannot be read.
	 */
	public static Object getVariable(String name) {
		try {
			org.dom4j.Node node = XMLProperties.getInstance("global_config.xml").selectSingleNode("/*/" + name);
			String value = (node == null) ? null : node.getText().trim();
			return (value == null || value.length() <= 0) ? null : value;
		} catch (Exception ex) {
			// Any failure, such as a missing file or a bad name, gives null just as an absent
			// element does.
			return null;
		}
	}
}
