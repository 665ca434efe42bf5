/*
 * Checked exception that carries a message, an SQL state string and an optional wrapped throwable.
 * It also has static factories that build either this exception or an Error whose message starts
 * with a numeric code.
 */
package com.pelvera.db.commons;

public class SQLException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public String sqlState ;
    /**
     * This public field is separate from the standard cause chain. Within this class only
     * createException(Throwable, String) sets it, and printStackTrace prints it after this
     * exception's own trace.
     */
    public Throwable cause ;
    public SQLException(String Message, String State) {
        super(Message);
        this.sqlState = State ;
    }

    public String getSQLState() {
        return sqlState ;
    }
    public static Error createError(int ErrorCode, String Message) {
        return new Error(ErrorCode + " " + Message);
    }
    
    public static Error createError(int ErrorCode) {
        return new Error(Integer.toString(ErrorCode));
    }
    
    /**
     * The message is "10 ", then the throwable's class name, a slash and its message. For example,
     * an IllegalStateException with message "boom" gives "10
     * java.lang.IllegalStateException/boom".
     */
    public static Error createError(Throwable th) {
    	return new Error("10 " + th.getClass().getName() + "/" + th.getMessage());
    }
    
    public static SQLException createException(int ErrorCode) {
    	String Message = Integer.toString(ErrorCode);
    	// The code text serves as both message and SQL state, so code 7 gives message "7" and
    	// state "7".
    	return new SQLException( Message, Message) ;
    }
    
    
    public static SQLException createException(Throwable th, String SqlState) {
    	String Message = th.getMessage() ;
    	SQLException e = new SQLException(Message, "") ;
    	e.cause = th ;
    	return e ;
    }
    
    public static Error createError() {
        // Produces an Error whose message is "4".
        return createError(4);
    }
    
    @Override
    public void printStackTrace() {
    	super.printStackTrace() ;
    	if (cause != null) {
    		cause.printStackTrace() ;
    	}
    }
}
