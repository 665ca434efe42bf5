/*
 * Null-safe attribute reads. The three-argument form also substitutes the default for an empty or
 * missing value.
 */
package com.pelvera.xml;

import android.text.TextUtils;

public class XmlUtils {
	public static String GetNodeAttr(XmlNode node, String AttrName) {
		return node== null? null : node.getAttrValue(AttrName);
	}

	public static String GetNodeAttr(XmlNode node, String AttrName, String sDefault) {
		if(node!= null){
			String s = node.getAttrValue(AttrName);
			return TextUtils.isEmpty(s)? sDefault: s;
		}
		return sDefault;
	}

}
