/*
 * Script error that carries a numeric code and the script line it was raised on, readable after
 * catching; VbsWhile passes code -1.
 */
package xone.scripting.vbscript;

public class XoneScriptException extends Exception {
	private static final long serialVersionUID = 1L;
	public final static int E_SHOULDTRYDEFAULT = -179001;
	
	private int m_code = 0;
	private int m_line = 0;

	public XoneScriptException(String Message, int Code, int Line) {
		super(Message);
		m_code = Code;
		m_line = Line;
	}
	
	public int getCode() {
		return m_code;
	}
	
	public int getLine() {
		return m_line;
	}
}
