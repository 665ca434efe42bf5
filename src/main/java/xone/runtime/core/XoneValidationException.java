/*
 * Validation error type; hands its code and description straight to XoneGenericException.
 */
package xone.runtime.core;

public class XoneValidationException extends XoneGenericException {

	private static final long serialVersionUID = 1L;

	public XoneValidationException(int Code, String Description) {
		super(Code, Description);
	}
	
	
}
