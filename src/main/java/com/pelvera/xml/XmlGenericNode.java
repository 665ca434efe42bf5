/*
 * XmlNode subtype that adds nothing and registers with its parent unkeyed.
 */
package com.pelvera.xml;

public class XmlGenericNode extends XmlNode {

	public XmlGenericNode(XmlNode ParentNode, String name) {
		super(ParentNode, name);
	}
	
}
