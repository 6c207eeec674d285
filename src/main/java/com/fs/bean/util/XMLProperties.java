package com.fs.bean.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * An XML settings file read with dom4j.
 */
public class XMLProperties {

	/**
	 * One cache for the life of the class; a file changed after its first read is not read again.
	 */
	private static final Map<String, XMLProperties> instances = new ConcurrentHashMap<String, XMLProperties>();

	private final Document document;

	public XMLProperties(String path) throws Exception {
		document = new SAXReader().read(new File(path));
	}

	private XMLProperties(Document document) {
		this.document = document;
	}

	/**
	 * One instance per file name: the file in the working directory when it is there, else the one
	 * on the classpath.
	 */
	public static XMLProperties getInstance(String file) throws Exception {
		// Two threads that miss at once may both read the file; the last put stays, and each gets
		// a complete instance.
		XMLProperties result = instances.get(file);
		if (result == null) {
			if (new File(file).exists()) {
				result = new XMLProperties(file);
			} else {
				try (InputStream is = XMLProperties.class.getClassLoader().getResourceAsStream(file)) {
					if (is == null) {
						// A missing file is not cached, so a later call looks for it again.
						throw new FileNotFoundException(file);
					}
					result = new XMLProperties(new SAXReader().read(is));
				}
			}
			instances.put(file, result);
		}
		return result;
	}

	/**
	 * The node at the XPath; null when there is none.
	 */
	public Node selectSingleNode(String xpath) {
		return document.selectSingleNode(xpath);
	}
}
