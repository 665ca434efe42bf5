/*
 * Splits one line of script into tokens, each with an integer type code and a text value. c holds
 * the one-character lookahead already read from m_line, pos the index of the next unread
 * character, and nextT consumes characters until a token is complete, leaving the following
 * character in c. Some keywords read the next token to form compound types such as End If or Exit
 * For. NextToken copies the result into one shared VbsToken, and PushBack makes the next call
 * return that same token again without reading.
 */
package xone.scripting.vbscript;

import xone.utils.NumberUtils;

//----------------------------------------------------------------------------
public class VbsLexAnn {
	private String m_line;
	private int m_type;// Token type code of the last token read
	private String m_value;// The string literal, number or identifier text of the last token
 	/**
 	 * One token object reused for every call; its contents change on each NextToken, so callers
 	 * must copy what they need to keep.
 	 */
 	private VbsToken current;
	private int pos;
	/**
	 * Lookahead character; 0 means none read yet since SetString, -1 means end of line.
	 */
	private int c;
	/**
	 * Set by PushBack; the next NextToken then skips lexing and returns current unchanged.
	 */
	private boolean m_bBack;
	// Characters allowed inside an identifier
	public static final String ALLOW_WORD = "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ1234567890_"; 
	
	// Characters an identifier may start with
	public static final String ALLOW_WORD_START = "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ";
	
//-----------------------------------------------------------------------------------	
	public VbsLexAnn(){
		// m_line stays null here, so SetString must be called before reading tokens.
		ClearBuffer();
		current = new VbsToken(7,"");
		pos =0;
		c=0;
		m_bBack = false;
	}
//-----------------------------------------------------------------------------------	
	public VbsLexAnn(String FirstLine ){
		current = new VbsToken(7,"");
		m_bBack = false;
		SetString(FirstLine);
	}
//-----------------------------------------------------------------------------------	
	private void ClearBuffer(){
		m_value="";
	}
//-----------------------------------------------------------------------------------	
	public void SetString(String Line){
		// Resets position and lookahead so lexing restarts at the start of Line; the pushback flag
		// is not cleared.
		m_line = Line;
		pos = 0;
		c = 0;
	}
//-----------------------------------------------------------------------------------	
	public VbsToken NextToken(){
		if (!m_bBack) {
			current.Load(nextT(),m_value);
		} else {
			m_bBack = false;
		}
		return current;
	}
//-----------------------------------------------------------------------------------	
	private int nextT(){
		// The first call after SetString primes the lookahead; later calls reuse the character the
		// previous token left in c.
		if (c == 0)
			c = GetChar();
		ClearBuffer();
		String buf = "";
		
		// Only space, tab, newline and carriage return are skipped between tokens.
		while ( c == ' ' || c == '\t' || c == '\n' || c == '\r' ){
			c = GetChar();
		}
		if (c == -1){
			// end of line
			m_type = 7;
		} else if (c == '\'') {
			/* Skip comments */
			while (c != -1){
				c = GetChar();
			}
			// Generate new token
			nextT();
			nextT();
		} else if (c == '"') {
			/* Lex a string literal */
			c = GetChar();
			// The text between the quotes becomes m_value, without the quotes; a literal with no
			// closing quote takes the rest of the line.
			while (c != -1 && c != '"') {
				buf += (char)c;
				c = GetChar();
				}
			m_value = buf;
			c = GetChar();
			m_type = 8;
		} else if ( ALLOW_WORD_START.indexOf(c) != -1){
			/* Lex an identifier */
			while (-1 != ALLOW_WORD.indexOf(c)){
				buf += (char)c;
				c = GetChar();
				}
			m_value = buf;
			
			// Keywords are matched case-insensitively against the whole word, so IF, if and If all
			// give type 14.
			if (m_value.compareToIgnoreCase("if") == 0){
				m_type = 14;
			} else if (m_value.compareToIgnoreCase("Then") == 0){
				m_type = 21;
			} else if (m_value.compareToIgnoreCase("End") == 0){
				// End reads the following word and combines it; for End If the result is 19 and
				// m_value becomes the text of the second word. When the second word matches none
				// of the four, m_type and m_value are those of that word.
				m_type = nextT();
				if (m_type == 14){
					// End If
					m_type = 19;
				} else if (m_type == 22){
					// End Function
					m_type = 23;
				} else if (m_type == 15){
					// End Select
					m_type = 18;
				} else if (m_type == 43){
					// End Sub
					m_type = 44;
				}
			} else if (m_value.compareToIgnoreCase("Else") == 0){
				m_type = 20;
			} else if (m_value.compareToIgnoreCase("While") == 0){
				m_type = 24;
			} else if (m_value.compareToIgnoreCase("For") == 0){
				m_type = 29;
			} else if (m_value.compareToIgnoreCase("To") == 0){
				m_type = 31;
			} else if (m_value.compareToIgnoreCase("Exit") == 0){
				
				// Exit must be followed by Function, While, Do, For or Sub; anything else,
				// including end of line, yields the error type 69.
				m_type = nextT();
				switch(m_type ){
					case 22:
						// Exit Function
						m_type = 34;
						break;
					case 24:
						// Exit While
						m_type = 37;
						break;
					case 28:
						// Exit Do
						m_type = 35;
						break;
					case 29:
						// Exit For
						m_type = 33;
						break;
					case 43:
						// Exit Sub
						m_type = 36;
						break;
					default:
						// error
						m_type = 69;
				}

			} else if (m_value.compareToIgnoreCase("Step") == 0){
				m_type = 38;
			} else if (m_value.compareToIgnoreCase("Next") == 0){
				m_type = 32;
			} else if (m_value.compareToIgnoreCase("Until") == 0){
				m_type = 25;
			} else if (m_value.compareToIgnoreCase("Wend") == 0){
				m_type = 39;
			} else if (m_value.compareToIgnoreCase("Loop") == 0){
				// A bare Loop with end of line next gives 27, and Loop followed by While or Until
				// gives 30, leaving the condition to be read as further tokens.
				m_type = nextT();
				if (m_type == 7){
					m_type = 27;
				} else if (m_type == 24 || m_type == 25){
					// Loop While / Loop Until
					m_type = 30;
				} else {
					m_type = 69;
				}
			} else if (m_value.compareToIgnoreCase("Do") == 0){
				m_type = nextT();
				if (m_type == 7){
					m_type = 28;
				} else if (m_type == 24 || m_type == 25){
					// Do While / Do Until
					m_type = 26;
				}else {
					m_type = 69;
				}
			} else if (m_value.compareToIgnoreCase("Function") == 0){
				m_type = 22;
			} else if (m_value.compareToIgnoreCase("Sub") == 0){
				m_type = 43;
			} else if (m_value.compareToIgnoreCase("Return") == 0){
				m_type = 42;
			} else if (m_value.compareToIgnoreCase("Dim") == 0){
				m_type = 40;
			} else if (m_value.compareToIgnoreCase("Set") == 0){
				m_type = 41;
			} else if (m_value.compareToIgnoreCase("on") == 0){
				m_type = 45;
			} else if (m_value.compareToIgnoreCase("error") == 0){
				m_type = 46;
			} else if (m_value.compareToIgnoreCase("resume") == 0){
				m_type = 47;
			} else if (m_value.compareToIgnoreCase("goto") == 0){
				m_type = 48;
			} else if (m_value.compareToIgnoreCase("Not") == 0){
				m_type = 67;
			} else if (m_value.compareToIgnoreCase("Is") == 0){
				m_type = 61;
			}else if (m_value.compareToIgnoreCase("Nothing") == 0){
				m_type = 1;
			}else if (m_value.compareToIgnoreCase("OR") == 0){
				m_type = 60;
			}else if (m_value.compareToIgnoreCase("MOD") == 0){
				m_type = 53;
			}else if (m_value.compareToIgnoreCase("AND") == 0){
				m_type = 59;
			} else if (m_value.compareToIgnoreCase("true") == 0){
				m_type = 12;
			} else if (m_value.compareToIgnoreCase("false") == 0){
				m_type = 13;
			} else if (m_value.compareToIgnoreCase("Select") == 0){
				// Select peeks one token ahead and rewinds if it is not Case. Example: in End
				// Select, this nextT sees end of line (7), so pos and c are restored, the type
				// becomes 15, and End then maps 15 to 18.
				int selPos = pos;
				int selC = c;
				m_type = nextT();
				if (m_type == 17) {
					// Select Case
					m_type = 16;
				} else {
					m_type = 15;
					m_value = buf;
					pos = selPos;
					c = selC;
				}
			} else if (m_value.compareToIgnoreCase("Case") == 0){
				m_type = 17;
			} else if (c == ' ') {
				//White Space => Identifier or Instruction
				m_type = 2;
				do {
					c = GetChar();
					if (' ' == c ) // several white spaces
						continue;
					if (c == '(') {
						//White Space followed by Parenthesys => METHOD
						m_type = 9;
						break;
					} 
					if (c != -1) {
						m_type = 2;
						break;
					}
				} while (c != -1);
			} else if (c == '(') {
				//Parenthesis => METHOD
				m_type = 9;
	
			} else {
				// identifier
				m_type = 2;
			}
	
		} else if ((char)c >= '0' && (char)c <= '9'){
			// integer literal
			m_type = 4;
			while ((char)c >= '0' && (char)c <= '9'){
				buf += (char)c;
				c = GetChar();
				}
			// One decimal point turns the literal into a double; digits after it are optional, so
			// 5. is accepted.
			if ((char)c == '.'){
				// double literal
				m_type = 5;
				buf += (char)c;
				c = GetChar();
	
			}
			while ((char)c >= '0' && (char)c <= '9'){
				
				buf += (char)c;
				c = GetChar();
				}
			// A second point, as in 1.2.3, returns the error type 69 at once with m_value left
			// empty.
			if ((char)c == '.'){
				m_type = 69;
				return m_type;
				
			} else if (m_type == 4){
				// m_value is replaced by the text of the parsed number rather than the raw digits.
				m_value = buf;
				int intValue = NumberUtils.SafeToInt(m_value);
				m_value=String.format("%d",intValue);
			} else {
				m_value = buf;
				Double doubleValue = NumberUtils.SafeToDoubleObj(m_value);
				m_value = doubleValue.toString();
			}
		} else {
			
			if (c == '+'){
				m_type = 49;
			} else if (c == '-'){
				m_type = 50;
			} else if (c == '*'){
				m_type = 51;
			} else if (c == '/'){
				m_type = 52;
			} else if (c == '\\'){
				m_type = 56;
			} else if (c == '^'){
				m_type = 57;
			} else if (c == '&'){
				m_type = 58;
			} else if (c == '>'){
				// PeekChar(1) is the character right after c, so the second character of >= is
				// checked before it is consumed.
				if (PeekChar(1) == '=') {
					c = GetChar();
					m_type = 65;
					m_value = ">=";
				} else {
					m_type = 63;
				}
	
			} else if (c == '<'){
				if (PeekChar(1) == '=') {
					c = GetChar();
					m_type = 66;
					m_value = "<=";
				} else if (PeekChar(1) == '>') {
					c = GetChar();
					m_type = 62;
					m_value = "<>";
				} else {
					m_type = 64;
				}
	
			} else if (c == '='){
				m_type = 68;
			} else if (c == '|'){
				m_type = 55;
			} else {
				// any other symbol
				m_type = 71;
				m_value = "";
				m_value += (char)c;
			}
			// Single-character operators set no text above, so their value is the character
			// itself.
			if (m_value.length() == 0 ){
				m_value = "";
				m_value += (char)c;
			}
			// Moves past the operator so that c holds the lookahead for the next token.
			c = GetChar();
		}
	
		return m_type;
	}
//-----------------------------------------------------------------------------------	
	public VbsToken GetCurrentToken(){
		return current;
	}
//-----------------------------------------------------------------------------------	
	public void PushBack() {
		m_bBack = true;
	}
//-----------------------------------------------------------------------------------	
	public int GetChar(){
		
		// Returns -1 once pos reaches the end of m_line, and keeps returning -1 after that.
		return pos < m_line.length() ? (int)m_line.charAt(pos++) : -1;
			
	}
//-----------------------------------------------------------------------------------	
	public int PeekChar(final int Offset) {
		// Offset 1 means the character right after the lookahead c, since pos already points past
		// c; beyond the end a fixed code is returned instead of -1.
		int n = pos + Offset - 1;
		return n >= m_line.length() ? 70 :  (int)m_line.charAt(n);
	}
//-----------------------------------------------------------------------------------	
	
	public String toString(){
		return m_value+":"+m_type;
	}
//-----------------------------------------------------------------------------------
	boolean IsPushBack() {
		return m_bBack;
	}
//----------------------------------------------------------------------------   
}// Lexical Analyzer
