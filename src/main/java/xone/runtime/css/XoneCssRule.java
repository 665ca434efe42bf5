package xone.runtime.css;

import java.util.Hashtable;

/**
 * Representa una colección de estilos con un mismo nombre. <br>
 * Ejemplo: <br>
 * 	.header {<br>
 * 	color: blue;<br>
 *  height: 20px;<br>
 * } <br>
 * El nombre de la colección sería '.header' y tendría dos estilos definidos 
 * (color y height).
 *
 */

public class XoneCssRule {
	
	private String m_strName;
	private Hashtable<String, String> m_lstRules;
	
	public XoneCssRule(String SelectorName) {
		m_strName = SelectorName;
		m_lstRules = new Hashtable<String, String>();
	}
	
	public String getName() {
		return m_strName;
	}
	
	public void addRule(String RuleKey, String RuleValue) {
		m_lstRules.put(RuleKey, RuleValue);
	}
	
	public String getRuleValue(String RuleKey) {
		if (m_lstRules.containsKey(RuleKey)) {
			return m_lstRules.get(RuleKey);
		} else return null;
	}
	
	public boolean contains(String RuleKey) {
		return m_lstRules.containsKey(RuleKey);
	}

}
