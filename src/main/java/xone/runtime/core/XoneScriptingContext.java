/*
 * Holds the state of script runs: a global scope, a current scope with a stack of outer ones, the
 * line being run and the last parsed script. ParseScript must succeed before Execute, which runs
 * the parsed script against the host. EnterScope and LeaveScope are called in pairs so the stack
 * unwinds back to the global scope.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IXoneApp;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IScriptRuntime;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSRuntimeScope;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneScriptException;

public class XoneScriptingContext {

	private boolean m_bExecuting;
	private IRuntimeScope m_currentScope;
	private int m_nCurrentLine;
	private VbsScript m_parsedScript;
	private VbsFScript m_parser;
	private IScriptRuntime m_host;
	private IRuntimeScope m_globalScope;
	private Stack<IRuntimeScope> m_stkScopes;	
	private Vector<VbsScript> m_lstIncludedScripts;
	private XoneMessageHolder m_messages;

	/**
	 * The owner must also implement IXoneApp, since it is cast to reach the message holder.
	 */
	public XoneScriptingContext(IScriptRuntime Owner) {
		m_host = Owner;
		IXoneApp app = (IXoneApp)m_host;
		m_messages = app.getMessageHolder();
		m_globalScope = new XoneVBSRuntimeScope(null, m_messages, true);
		m_stkScopes = new Stack<IRuntimeScope>();
		m_lstIncludedScripts = new Vector<VbsScript>();
	}

	public IRuntimeScope getGlobalScope() {
		return m_globalScope;
	}

	public IRuntimeScope getCurrentScope() {
		// A null current scope means code runs in the global scope.
		return (m_currentScope != null ? m_currentScope : m_globalScope);
	}

	public int getCurrentCodeLine() {
		return m_nCurrentLine;
	}

	public void setCurrentCodeLine(int value) {
		m_nCurrentLine = value;
	}

	public VbsScript getCurrentScript() {
		return m_parsedScript;
	}

	public VbsFScript getParsedScript() {
		return m_parser;
	}

	// Entrar y salir de scopes
	public void EnterScope(IRuntimeObject Item) {
		// The global scope is never pushed: the first EnterScope pushes nothing, so its matching
		// LeaveScope finds an empty stack and sets the current scope back to null.
		if (m_currentScope != null) {
			m_stkScopes.push(m_currentScope);
		}
		m_currentScope = new XoneVBSRuntimeScope(Item, m_messages);
		setCurrentCodeLine(-1);
	}

	public void LeaveScope() throws Exception {
		if (m_stkScopes.size() <= 0) {
			m_currentScope = null;
		} else {
			m_currentScope = m_stkScopes.pop();
		}
		m_nCurrentLine = -1;
	}

	public void SetNamedItem(IRuntimeObject Item) {
		if (m_currentScope != null) {
			m_currentScope.SetNamedItem(Item);
		} else {
			m_globalScope.SetNamedItem(Item);
		}
	}

	public boolean ParseScript(String ModuleName, String ScriptText)
			throws XoneScriptException {
		m_parser = new VbsFScript(ModuleName, m_messages);
		m_parser.AddLines(ScriptText);
		// A null result from RunCode makes this return false, and Execute then fails until a later
		// parse succeeds.
		m_parsedScript = m_parser.RunCode();
		return (m_parsedScript != null);
	}

	public void Execute() throws Exception {
		if (m_parsedScript == null) {
			throw new XoneScriptException(
					"No se puede ejecutar este contexto porque no tiene script asignado.",
					-1, getCurrentCodeLine());
		}

		// The flag is cleared in finally so IsExecuting reports false even after the script
		// throws.
		m_bExecuting = true;
		try {
			m_parsedScript.Execute(m_host);
		} finally {
			m_bExecuting = false;
		}
	}

	public boolean IsExecuting() {
		return m_bExecuting;
	}

	/**
	 * Empties the stack and replaces the global scope, dropping its named items; the current scope
	 * is left as it is, so the next LeaveScope sets it to null.
	 */
	public void Clear() {
		m_stkScopes.removeAllElements();
		m_globalScope = new XoneVBSRuntimeScope(null, m_messages, true);
	}

	public void AddIncludedScript(VbsScript script) {
		m_lstIncludedScripts.addElement(script);
	}

	Vector<VbsScript> GetIncludedScripts() {
		return m_lstIncludedScripts;
	}
}
