/*
 * Holds script source as a list of trimmed lines plus a current-line index. Source text is added
 * whole with AddLines or line by line with AddLine, and readers fetch lines by index or at the
 * current position.
 */
package xone.scripting.vbscript;

import java.util.Vector;

public class VbsLineLoader {
	public VbsLineLoader() {
		m_lines = new Vector<String>();
		Reset();
	}
	//-----------------------------------------------------------------------------------	
	public void Reset() {
		m_currentLine = 0;
		m_lines.removeAllElements();
	}
	
	public void AddLine(String NewLine ) {
		// Trimming strips leading and trailing whitespace, including the carriage return of CRLF
		// input.
		m_lines.addElement(NewLine.trim());
	}
	//-----------------------------------------------------------------------------------	
	// Splits the buffer on '\n' and adds each piece as a line
	public void AddLines( String LineBuffer ) {
		int k = 0 ;
		int pos = LineBuffer.indexOf('\n');
		while ( pos != -1 ) {
			AddLine(LineBuffer.substring(k,pos));
			k = pos + 1;
			// A trailing newline stops the loop without adding an empty last line; blank lines in
			// the middle are kept as empty strings, so a\n\nb gives a, an empty line, b.
			if ( k >= LineBuffer.length()){
				break;
			}
			pos = LineBuffer.indexOf('\n',k );
		}
		
		if (k < LineBuffer.length()){
			AddLine(LineBuffer.substring(k));
		}
	}
	//-----------------------------------------------------------------------------------	
	public int getLineCount(){
		return m_lines.size();
	}
	//-----------------------------------------------------------------------------------	
	public int getCurrentLine() {
		return m_currentLine;
	}
	//-----------------------------------------------------------------------------------	
	public void setCurrentLine(int value) {
	
		// Values above the line count become the last index and negative values become 0; a value
		// equal to the count is stored unchanged.
		if (value > m_lines.size()) {
			m_currentLine = m_lines.size() - 1;
		} else {
			m_currentLine = value;
		}
		
		if (m_currentLine < 0 ) {
			m_currentLine=0;
		}
	}
	//-----------------------------------------------------------------------------------	
	public String GetLine(int Index){
		// An index out of range gives null rather than an exception.
		return ((Index >= 0) && (Index )<m_lines.size()) ? m_lines.elementAt(Index) : null;
	
	}
	//-----------------------------------------------------------------------------------	
	public String GetLine() {
		// No range check here: with no lines, or a current index past the end, elementAt throws.
		return m_lines.elementAt(m_currentLine);
	}
	
	protected int     m_currentLine;
	protected Vector<String> m_lines;
}
