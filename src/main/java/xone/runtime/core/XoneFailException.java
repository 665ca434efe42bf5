/*
 * Exception subtype that passes its code and message to the base class unchanged.
 */
package xone.runtime.core;

public class XoneFailException extends XoneGenericException
{
	private static final long serialVersionUID = 1L;

	public XoneFailException(int Code, String Description)
	{
		super(Code,Description);
	}
}
