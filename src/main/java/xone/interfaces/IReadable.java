/*
 * Read access to a value, either whole or at given array indices.
 */
package xone.interfaces;

public interface IReadable {
	Object getValue() throws Exception;
	Object getValue(int[] indices) throws Exception;
}
