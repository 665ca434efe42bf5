/*
 * Base for script nodes, holding a code line and a text line that starts empty. setCodeLine
 * ignores negative values, so the code line stays unchanged when one is passed.
 */
package xone.interfaces;

abstract public class VbsNode 
{
	protected int codeLine;
	protected String m_line;
	
	public VbsNode(int CodeLine) {
		codeLine = CodeLine;
		m_line = "";
	}

	public VbsNode() {
		this.codeLine = 0;
		m_line = "";
	}
	
	public int getCodeLine() {
		return this.codeLine;
	}

	public void setCodeLine(int value) {
		if (value >= 0)
			this.codeLine = value;
	}
	
	public String getLine() {
		return m_line;
	}
	
	public void setLine(String value) {
		m_line = value;
	}
}
