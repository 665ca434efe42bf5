/*
 * XmlNode subtype that adds nothing and registers with its parent unkeyed.
 */
package com.pelvera.xml;

public class XmlNodeCollections extends XmlNode {

	public XmlNodeCollections(XmlNode ParentNode, String name) {
		super(ParentNode, name);
	}

}
