/*
 * A named value, possibly an array, readable and assignable whole or by indices, with access to
 * its dimensions, per-element evaluators and contents.
 */
package xone.interfaces;

import java.util.Vector;

import xone.scripting.vbscript.XoneScriptException;

public interface IVariable extends IReadable, IAssignable {
	
	public abstract String getName();
	
	public abstract int[] GetDimensions() throws Exception;

	public abstract IArrayEvaluator GetEvaluator(int[] indices) throws Exception;

	public abstract Vector<Object> GetContents() throws XoneScriptException;

	public abstract boolean IsArray();
}
