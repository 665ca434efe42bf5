package xone.interfaces;

/**
 * Plain int kind codes of IRuntimeTypeInfo.getType(), rather than an enum.
 */
public class RuntimeTypeInfoType {
	public static final int RTTI_FUNCTION = 0;
	public static final int RTTI_PROPERTY = 1;
}
