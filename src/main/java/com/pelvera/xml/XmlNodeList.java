/*
 * Ordered, growable list of XmlNode results, as returned by the select methods. get returns null
 * for any index outside 0 to count minus 1 instead of throwing.
 */
package com.pelvera.xml;

import java.io.Serializable;
import java.util.Vector;

public class XmlNodeList implements Serializable {

	private static final long serialVersionUID = 5978891532056835360L;
	private Vector<XmlNode> m_nodes= new Vector<XmlNode>(); 
	
	public void addNode(XmlNode value) {
		m_nodes.addElement(value);		
	}

	public int count() {		
		return m_nodes.size();
	}
	public void clear() {		
		if(m_nodes!= null)
			m_nodes.clear();			
	}

	public XmlNode get(int Index) {
		if((Index < 0) || (Index >= m_nodes.size()) || m_nodes.size() == 0)
			return null;
		else
			return m_nodes.elementAt(Index);		
	}
	
}
