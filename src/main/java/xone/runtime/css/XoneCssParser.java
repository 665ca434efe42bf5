/*
 * Parses CSS text into XoneCssRule objects keyed by selector, without applying or rendering
 * styles. LoadFile drives a character-level state machine whose state persists across lines, and
 * uses a stack so comments can interrupt scanning and then resume; finished blocks go into
 * m_lstRules for getRuleBySelector. Bad selector, brace or key text returns false, while a missing
 * colon or an empty value before ';' throws.
 */
package xone.runtime.css;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Parsea información css. No la ejecuta, ni la muestra gráficamente.
 *
 */
public class XoneCssParser {
	
	/**
	 * Letters, digits, '.', '-' and '_' only, so a selector such as '#id' or 'a:hover' makes
	 * LoadFile return false.
	 */
	private static String m_strValidChars;
	static {
		// Setea qué caracteres son válidos para formar keys y selectores
		m_strValidChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_";
	}
	
	/**
	 * Keyed by the selector text exactly as read; a later block with the same selector replaces
	 * the earlier rule.
	 */
	private Hashtable<String, XoneCssRule> m_lstRules;

	public XoneCssParser() {
		m_lstRules = new Hashtable<String, XoneCssRule>();
	}
	
	private enum ParseStates {
		ExpectingSelector,
		ExpectingCommentOpenComplete,
		GettingComment,
		ExpectingCommentClose,
		GettingSelector,
		ExpectingOpenBrace,
		ExpectingRuleKey,
		GettingRuleKey,
		ExpectingRuleColon,
		ExpectingRuleValue,
		GettingRuleValue
	}

	/**
	 * Skips tabs and spaces, reading more lines from br as needed, and returns the first other
	 * char, or 0 when input ends.
	 */
	private char moveToNextToken(String line, BufferedReader br, int startPos) throws IOException {
		int pos = startPos,
			token = 0;
		char ch;
		
		while (line!=null) {
			ch = 0;
			
			int length = line.length();
			while (pos<length) {
				ch = line.charAt(pos);
				switch (ch) {
				case 9:
				case 32:
					pos++;
					break;
				default:
					token = ch;
					return (char) token;
				}
			}
			line = br.readLine();
			pos = 0;
		}
		return (char) token;
	}

	public boolean LoadFile(InputStream Source) throws Exception {
		
		InputStreamReader isr = new InputStreamReader(Source, "ISO8859_1");
		BufferedReader br = new BufferedReader(isr);

		char ch;

		ParseStates state = ParseStates.ExpectingSelector;
		// Holds the state to resume after a comment closes; a '/' inside a comment is not special,
		// so comments do not nest.
		Stack<ParseStates> states = new Stack<ParseStates>();
		
		String strSelector = "",
				strRuleKey = "",
				strRuleValue = "";
		XoneCssRule rule = null;
		
		int nLine = 0;
		String line;
		
		while ((line = br.readLine())!=null) {
			int pos = 0;
			int length = line.length();
			nLine+=1;
			
			while (pos<length) {
				ch = line.charAt(pos);
				switch (state) {
				// A '/' must be followed directly by '*'; a lone slash fails the whole load.
				case ExpectingCommentOpenComplete:
						if (ch=='*') {
							pos++;
							state = ParseStates.GettingComment;
						} else return false;
					break;
				case GettingComment:
						if (ch=='*') state = ParseStates.ExpectingCommentClose;
						pos++;
					break;
				case ExpectingCommentClose:
						if (ch=='/') {
							// retorno al último estado
							state = states.pop();
							pos++;
						} else state = ParseStates.GettingComment;
					break;
				case ExpectingSelector:
						// pos is not advanced, so GettingSelector re-reads this char and appends
						// it.
						if (m_strValidChars.indexOf(ch)!=-1) { 
							state = ParseStates.GettingSelector;
						} else {
							switch (ch) {
							case 9:
							case 32:
								pos++;
								break;
							case 47:
								pos++;
								states.push(state);
								state = ParseStates.ExpectingCommentOpenComplete; 
								break;
							default: 
								return false;
							}
						}
					break;
				case GettingSelector:
						if (m_strValidChars.indexOf(ch)!=-1) {
							strSelector += ch;
							pos++;
						} else {
							switch (ch) {
							case 9:
							case 32:
								pos++;
								state = ParseStates.ExpectingOpenBrace;
								break;
							case 47:
								state = ParseStates.ExpectingOpenBrace;
								states.push(state);
								state = ParseStates.ExpectingCommentOpenComplete; 
								pos++;
								break;
							case '{':
								pos++;
								state = ParseStates.ExpectingRuleKey;
								break;
							default:
								return false;
							}
						}
					break;
				case ExpectingOpenBrace:
						switch (ch) {
						case 9:
						case 32:
							pos++;
							break;
						case 47:
							state = ParseStates.ExpectingOpenBrace;
							states.push(state);
							state = ParseStates.ExpectingCommentOpenComplete; 
							pos++;
							break;
						case 123:
							pos++;
							state = ParseStates.ExpectingRuleKey;
							break;
						default:
							return false;
						}
					break;
				case ExpectingRuleKey: 
						if (m_strValidChars.indexOf(ch)!=-1) {
							strRuleKey += ch;
							pos++;
							state = ParseStates.GettingRuleKey;
						} else {
							switch (ch) {
							case 9:
							case 32:
								pos++;
								break;
							case '/':
								states.push(state);
								state = ParseStates.ExpectingCommentOpenComplete;
								pos++;
								break;
							case '}':
								// An empty block such as 'a {}' never created a rule, so nothing
								// is stored for it.
								if (rule!=null) {
									m_lstRules.put(strSelector, rule);
									rule = null; 
								}
								strSelector = strRuleKey = strRuleValue = "";
								pos++;
								state = ParseStates.ExpectingSelector;
								break;
							default:
								return false;
							}
						}
					break;
				case GettingRuleKey:
						// Keys accept the selector chars except '.'; the first other char, e.g.
						// ':' or a blank, is left unconsumed for ExpectingRuleColon.
						if ((m_strValidChars.indexOf(ch)!=-1) && (ch!='.')) {
							strRuleKey += ch;
							pos++;
						} else {
							state = ParseStates.ExpectingRuleColon;
						}
					break;
				case ExpectingRuleColon:
						if (ch==9 || ch==32) {
							pos++;
							break;
						}
						if (ch!=':') {
							// Unlike the return-false paths, this throws; e.g. 'color blue;' fails
							// on 'b' and reports the line number.
							throw new Exception("Token Unspected in line "+String.valueOf(nLine));
						}
						state = ParseStates.ExpectingRuleValue;
						pos++;
					break;
				case ExpectingRuleValue:
						if (ch==9 || ch==32) {
							pos++;
							break;
						}
						if (ch==';') {
							throw new Exception("Blank value in line "+String.valueOf(nLine));
						}
						strRuleValue += ch;
						state = ParseStates.GettingRuleValue;
						pos++;
					break;
				case GettingRuleValue:
						// The value is stored as accumulated, without trimming: 'color: blue ;'
						// yields 'blue '.
						if (ch==';') {
							if (rule==null) rule = new XoneCssRule(strSelector);
							rule.addRule(strRuleKey, strRuleValue);
							pos++;
							state = ParseStates.ExpectingRuleKey;
							strRuleKey = strRuleValue = "";
						} else if (ch=='}') {
							if (rule==null) rule = new XoneCssRule(strSelector);
							rule.addRule(strRuleKey, strRuleValue.trim());
							m_lstRules.put(strSelector, rule);
							rule = null;
							strSelector = strRuleKey = strRuleValue = "";
							pos++;
							state = ParseStates.ExpectingSelector;
						} else {
							strRuleValue += ch;
							pos++;
						}
					break;
				}
			}
		}

		// Input ending in any state returns true; a block still open at that point is not added.
		return true;
	}
	
	/**
	 * Exact, case-sensitive selector match; null when absent.
	 */
	public XoneCssRule getRuleBySelector(String Selector) {
		if (m_lstRules.containsKey(Selector)) {
			return m_lstRules.get(Selector);
		} else return null;
	}


}
