package xone.interfaces;

/**
 * A user object that checks its own credentials at logon.
 */
public interface IUserCredentialValidator {
	/**
	 * @param userData userData[0] is the password the user typed.
	 */
	boolean ValidateUserCredentials(Object[] userData) throws Exception;
}
