/*
 * Base for executable script nodes: subclasses run through Execute and print through Dump, while
 * this class keeps the owning VbsFScript and a readiness flag.
 */
package xone.interfaces;

import xone.scripting.vbscript.VbsFScript;

public abstract class ExecuteItem extends VbsNode {
	protected boolean m_bReady;
	protected VbsFScript m_owner;
	protected String m_szLeaderBuf;
	
	public ExecuteItem(int CodeLine) {
		super(CodeLine);
	}

	public abstract void Execute(IScriptRuntime runtime) throws Exception;
	
	public abstract void Dump(int tabCount);
	
	public boolean IsReady() {
		return m_bReady;
	}
	
	/**
	 * Returns TabCount tab characters, so 3 gives three tabs, and zero or a negative count gives
	 * an empty string.
	 */
	public String GenerateLeader(int TabCount) {
		String strLeader = "";		
		if (TabCount > 0) {
			for (int i = 0; i < TabCount; i++) 
				strLeader += "\t";
			return strLeader;
		} else
			return strLeader;
	}
	public VbsFScript getOwner() {
		return m_owner;
	}
	public void setOwner(VbsFScript value) {
		m_owner = value;
		// A null owner leaves m_bReady as it was.
		if (value != null)
			m_bReady = true;
	}
}
