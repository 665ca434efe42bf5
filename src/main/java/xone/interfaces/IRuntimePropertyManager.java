package xone.interfaces;

/**
 *  interface for property assignment / usage
 *  i.e. XoneFormObject.Property("Text") = "Test"
 *  is translated into an object of this type during execution.
 *
 */
public interface IRuntimePropertyManager extends IVariable {

	/**
	 * These are the arguments inside Property(...), such as "Text" in the example above.
	 */
	public abstract Object[] getParameters();
	public abstract void setParameters(Object[] parms);
}
