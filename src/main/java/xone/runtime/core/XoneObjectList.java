/*
 * Wraps a string-keyed Hashtable and adds position-based access that walks the key enumeration.
 * Positions follow that enumeration order, which Hashtable does not define and which can change as
 * keys are added or removed.
 */
package xone.runtime.core;

import java.util.Enumeration;
import java.util.Hashtable;

// Utilizado en colecciones en memoria supuestamente ordenadas.
// En realidad, sirve para cualquier colección de elementos
// por una clave de tipo string
public class XoneObjectList
{
	private Hashtable<String, Object> 	m_lstInnerList;

	public XoneObjectList()
	{
		m_lstInnerList = new Hashtable<String, Object>();
	}

	// La propiedad se accede por una clave de tipo string
	public Object get(String Key)
	{
		if (m_lstInnerList.containsKey(Key)) {
			return m_lstInnerList.get(Key);
		}
		return null;
	}

	/**
	 * Storing null removes the key instead, since Hashtable accepts no null values.
	 */
	public void put(String Key, Object value)
	{
		if (value == null) {
			m_lstInnerList.remove(Key);
		} else {
			m_lstInnerList.put(Key, value);
		}
	}

	/**
	 * Returns null for indexes at or past the size, and for negative ones, which never match the
	 * counter.
	 */
	public Object get(int Index) 
	{
		Object o = null;
		
		if (Index < m_lstInnerList.size()) {
			Enumeration<String> e = m_lstInnerList.keys();
	
			int i = 0;
			while (e.hasMoreElements()) {
				String strKey = e.nextElement();
				if (i == Index) {
					return m_lstInnerList.get(strKey);
				}
				i++;
			}
		}
		return o;
	}

	/**
	 * An index with no matching position changes nothing; otherwise the key found there keeps its
	 * name and takes the new value.
	 */
	public void put(int Index, Object value) 
	{
		Enumeration<String> e = m_lstInnerList.keys();

		int i = 0;
		while (e.hasMoreElements()) {
			String strKey = e.nextElement();
			if (i == Index) {
				m_lstInnerList.put(strKey,value);
				break;
			}
			i++;
		}
	}

	public boolean containsKey(String Key) 
	{
		return m_lstInnerList.containsKey(Key);
	}

	public int size()
	{
		return m_lstInnerList.size();
	}

	public Enumeration<String> keys() 
	{
		return m_lstInnerList.keys();
	}

	public void clear() 
	{
		m_lstInnerList.clear();
	}

	public void remove(String Key) 
	{
		if (m_lstInnerList.containsKey(Key)) {
			m_lstInnerList.remove(Key);
		}
	}
}
