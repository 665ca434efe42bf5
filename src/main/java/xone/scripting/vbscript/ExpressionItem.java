package xone.scripting.vbscript;

import xone.interfaces.IScriptRuntime;
import xone.interfaces.VbsNode;

/**
 * Expression Items.
 */
public abstract class ExpressionItem extends VbsNode {
	
	/**
	 * Base class constructor
	 * 
	 * @param CodeLine
	 *            The code line where the current expression appears.
	 */
	public ExpressionItem(int CodeLine){
		// The code line is kept so runtime errors can report where the expression appears.
		super(CodeLine);
	}
	
	/**
	 * Utility function to generate leading tabs for the dump output
	 * 
	 * @param TabCount
	 *            How many tabs for the leader.
	 * @return A string containing the leading tabs.
	 */
	protected String GenerateLeader(int TabCount) {
		// Returns an empty string when TabCount is zero or negative.
		String strLeader = "";

		if (TabCount > 0) {
			for (int i = 0; i < TabCount; i++) {
				strLeader += "\t";
			}

			return strLeader;
		} else {
			return strLeader;
		}
	}
	
	/**
	 * Dump the current expression item to console
	 * @param TabCount How many tabs to insert in the leader 
	 */
	public abstract void Dump(int TabCount);
	
	/**
	 * Evaluate the current expression item
	 * @param Runtime The VBScript runtime object
	 * @param Purpose The usage of evaluation.
	 */
	public abstract Object Evaluate(IScriptRuntime Runtime, int Purpose) throws Exception;
}
