package xone.interfaces;

/**
 * Assignable data types have assignment and array assignment operators.
 *
 */
public interface IAssignable {
	void AssignValue(Object obj) throws Exception;
	/**
	 * Indexed overload for array elements, mirroring IReadable.getValue(int[]).
	 */
	void AssignValue(Object obj, int[] indices) throws Exception;
}
