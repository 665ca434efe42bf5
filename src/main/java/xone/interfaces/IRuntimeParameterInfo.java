package xone.interfaces;

/**
 * One formal parameter of an IRuntimeTypeInfo member.
 */
public interface IRuntimeParameterInfo {
	String getName();
	/**
	 * 1 string, 2/3 integer, 5 double, 6 boolean, 7 variable parameter array, 8 item, 255 any.
	 */
	int getType();
	boolean getOptional();
}
