/*
 * Tree node holding a name, text, a copy of the SAX attributes and an ordered list of children. It
 * also has a lookup map from a formatted key to children added with a non-empty default attribute.
 * Constructors register the new node with its parent through addChild. The select methods search
 * only direct children by tag name, optionally filtered by an attribute.
 */
package com.pelvera.xml;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class XmlNode implements Serializable {
	private static final long serialVersionUID = 5009966220209540301L;
	private XmlNode m_parent;
	private Vector<XmlNode> m_children= new Vector<XmlNode>();
	private Hashtable<String, String> m_attributes= new Hashtable<String, String>();
	/**
	 * Snapshot built on the first getChildNodes call; children added later do not appear in it.
	 */
	private XmlNodeList m_allChildren;
	/**
	 * Keyed by formatKey. A later child with the same key replaces the earlier entry, while
	 * m_children keeps both.
	 */
	private java.util.LinkedHashMap<String, XmlNode> m_childrenNodes= new LinkedHashMap<String, XmlNode>();
	private String m_strName;
	private String m_strText;
	/**
	 * Copy of the parser's attributes. getAttrValue and attrExists read only this, so setAttrs
	 * must have run first.
	 */
	private AttributesImpl m_attrs;
	
	public XmlNode(XmlNode  ParentNode, String name) {
		if(ParentNode!= null)
		{
		 ParentNode.addChild(this, name, null, null);
		}
		this.m_strName= name;
		this.m_parent= ParentNode;
	}
	
	public XmlNode(XmlNode  ParentNode, String nodeName, String defaultAttr, String defaultAttrValue) {
		if(ParentNode!= null)
		{
		 ParentNode.addChild(this, nodeName, defaultAttr, defaultAttrValue);
		}
		this.m_strName= nodeName;
		this.m_parent= ParentNode;
	}

	/**
	 * For example, ("prop", "name", "x") gives "##prop##name##x##", and a null part appears as
	 * "null".
	 */
	public static String formatKey(String nodeName, String defaultAttr, String defaultAttrValue){
		return "##"+ nodeName+ "##"+ defaultAttr+ "##"+ defaultAttrValue+ "##";
	}

	public void addChild(XmlNode node, String nodeName, String defaultAttr, String defaultAttrValue)
	{
		// The child is keyed only if both parts are non-empty, but it is always appended to the
		// ordered list.
		if((!TextUtils.isEmpty(defaultAttr))&& (!TextUtils.isEmpty(defaultAttrValue))){
			m_childrenNodes.put(formatKey( nodeName, defaultAttr, defaultAttrValue), node );
		}
		m_children.add(node);
	}

	public String getName() {
		return m_strName;
	}
	public void setName(String value) {
		this.m_strName= value;
	}

	public String getText() {
		return m_strText;
	}
	public void setText(String value) {
		this.m_strText= value;
	}

	public Hashtable<String, String> getAttributes() {
		return this.m_attributes;
	}

	public Vector<XmlNode> getChildren() {
		return this.m_children;
	}

	/**
	 * Looks up the attribute with an empty namespace URI, which is how a namespace-aware parser
	 * reports an unprefixed attribute. Returns null if the attribute is absent.
	 */
	public String getAttrValue(String AttrName) {
		return m_attrs.getValue("", AttrName);
	}
	
	/**
	 * Writes to the table returned by getAttributes, not to the SAX copy that getAttrValue reads.
	 */
	public void setAttrValue(String AttrName, String value) {
		m_attributes.put(AttrName, value);
	}

	public XmlNode SelectSingleNode(String NodeName) {
		for(int i=0; i< this.m_children.size(); i++)
		{
			XmlNode node= m_children.elementAt(i); 
			if(TextUtils.equals(node.getName(), NodeName))
			{
				return node;
			}
		}
		return null;
	}

	public XmlNodeList SelectNodes(String NodeName) {
		XmlNodeList list= new XmlNodeList();
		for(int i=0; i< this.m_children.size(); i++)
		{
			XmlNode node= m_children.elementAt(i); 
			if(TextUtils.equals(node.getName(), NodeName))
			{
				list.addNode(node);
			}
		}
		return list;
	}

	public XmlNode SelectSingleNode(String NodeName, String AttrName, String AttrValue) {
		String strAttr= "";

		// For "name", a map lookup replaces the scan. It finds only children keyed when they were
		// added and, among duplicates, the last one. Other attributes return the first match in
		// order.
		if (!TextUtils.equals("name", AttrName)) {
			for (int i = 0; i < this.m_children.size(); i++) {
				XmlNode node = m_children.elementAt(i);
				if (node.getName().equals(NodeName)) {
					strAttr = node.getAttrValue(AttrName);
					if (TextUtils.equals(strAttr, AttrValue)) {
						return node;
					}
				}
			}
			return null;
		} else {
			return m_childrenNodes.get(formatKey(NodeName, AttrName, AttrValue));
		}

	}

	public XmlNode SelectSingleNode(String NodeName, String AttrName, boolean Exists) {
		for(int i=0; i< this.m_children.size(); i++)
		{
			XmlNode node= m_children.elementAt(i); 
			if(node.getName().equals(NodeName))
			{
				String strAttr= node.getAttrValue(AttrName);
				// With Exists true this picks the first child with a non-empty value; with false,
				// the first whose value is empty or missing.
				if((Exists && (!TextUtils.isEmpty(strAttr))) || (!Exists && TextUtils.isEmpty(strAttr)))
					return node;
			}
		}
		return null;
	}

	public XmlNodeList SelectNodes(String NodeName, String AttrName, String AttrValue) {
		XmlNodeList list= new XmlNodeList();
		String strAttr= "";
		
		for(int i=0; i< this.m_children.size(); i++)
		{
			XmlNode node= m_children.elementAt(i); 
			if(node.getName().equals(NodeName))
			{
				strAttr= node.getAttrValue(AttrName);
				if(TextUtils.equals(strAttr, AttrValue))
					list.addNode(node);
			}
		}
		return list;
	}

	public XmlNodeList SelectNodes(String NodeName, String AttrName, String AttrValue, boolean Exist) {
		XmlNodeList list= null;

		// A non-empty value means an exact match. Otherwise the flag selects children that have,
		// or lack, a non-empty value.
		if(!TextUtils.isEmpty(AttrValue))
		{
			list= SelectNodes(NodeName, AttrName, AttrValue);
		}else
		{
			list= new XmlNodeList();
			for(int i=0; i< this.m_children.size(); i++)
			{
				XmlNode node= m_children.elementAt(i); 
				if(node.getName().equals(NodeName))
				{
					String strAttr= node.getAttrValue(AttrName);
					if(TextUtils.isEmpty(strAttr)){
						if(!Exist)
							list.addNode(node);
					}
					else if (Exist) {
							list.addNode(node);
					}
				}
			}
		}
		return list;
	}

	public XmlNode getParentNode() {
		return this.m_parent;
	}

	public void setParentNode(XmlNode parentNode)
	{
		this.m_parent= parentNode;
	}

	public XmlNodeList getChildNodes() {
		if (m_allChildren== null){
			m_allChildren= new XmlNodeList();
			for(int i=0; i< this.m_children.size(); i++)
			{
				XmlNode node= m_children.elementAt(i);
				m_allChildren.addNode(node);
			}
			return m_allChildren;
		}
		else return m_allChildren;
	}

	/**
	 * Checks the cached snapshot first and falls back to the live list, so children added after
	 * the snapshot still count.
	 */
	public boolean hasChildNodes() {
		try {
			boolean hasChildren = false;
			
			if( m_allChildren!= null )
				hasChildren= m_allChildren.count() > 0;
			
			if(!hasChildren && (m_children!= null))
				hasChildren = m_children.size() > 0;
			
			return hasChildren;
		
		}catch (Exception e){}
		return false;
	}

	public boolean attrExists(String AttrName) {
		return (m_attrs.getIndex("", AttrName) >= 0)? true: false;
	}
	
	public void setAttrs(Attributes m_attrs) {
		this.m_attrs = new AttributesImpl(m_attrs);
	}

	public Attributes getAttrs() {
		return this.m_attrs;
	} 
}
