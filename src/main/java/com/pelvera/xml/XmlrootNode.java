/*
 * XmlNode subtype that adds nothing and registers with its parent unkeyed.
 */
package com.pelvera.xml;

public class XmlrootNode extends XmlNode {

	public XmlrootNode(XmlNode ParentNode, String name) {
		super(ParentNode, name);
	}

}
