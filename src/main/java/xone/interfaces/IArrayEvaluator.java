/*
 * Gets or assigns one value, as returned by IVariable.GetEvaluator for given indices.
 */
package xone.interfaces;

public interface IArrayEvaluator {
	void AssignValue(Object obj) throws Exception;
	Object getValue() throws Exception;
}
