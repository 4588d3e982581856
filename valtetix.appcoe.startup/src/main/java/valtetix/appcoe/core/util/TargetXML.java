/*
 * Parses the bundle's targets.xml once into a shared list of lib elements. Each lookup scans that
 * list for the first element whose product and version attributes both match. All four getters
 * share the scan and differ only in the attribute they return.
 */
package valtetix.appcoe.core.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The targets and libraries listed in the plug-in's targets.xml: one lib element for each product
 * and version, with the library folder of a target and the prefix, name and suffix of its file.
 */
public class TargetXML {
	private static TargetXML instance;
	private final NodeList libs;

	private TargetXML() {
		try (InputStream in = FrameworkUtil.getBundle(TargetXML.class).getEntry("targets.xml").openStream()) {
			libs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("lib");
		} catch (Exception e) {
			// The exception leaves instance null, so the next getInstance parses the file again.
			throw new IllegalStateException("Could not read targets.xml", e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create and parse only one instance.
	 */
	public static synchronized TargetXML getInstance() {
		if (instance == null) {
			instance = new TargetXML();
		}
		return instance;
	}

	private String get(String product, String version, String attribute) {
		for (int i = 0; i < libs.getLength(); i++) {
			Element lib = (Element) libs.item(i);
			if (lib.getAttribute("product").equals(product) && lib.getAttribute("version").equals(version)) {
				return lib.getAttribute(attribute);
			}
		}
		// No matching element gives null; when several elements share product and version, the
		// first one wins.
		return null;
	}

	/**
	 * The target argument is compared with the product attribute, the same as the other getters'
	 * product argument.
	 */
	public String getLibPath(String target, String version) {
		return get(target, version, "path");
	}

	public String getLibPrefix(String product, String version) {
		return get(product, version, "prefix");
	}

	public String getLibName(String product, String version) {
		return get(product, version, "name");
	}

	public String getLibSuffix(String product, String version) {
		return get(product, version, "suffix");
	}
}
