package xone.interfaces;

import java.util.Hashtable;

/**
 * Type information of one scriptable member (a function or a property) and its formal parameters.
 */
public interface IRuntimeTypeInfo {
	String getName();
	/**
	 * One of RuntimeTypeInfoType's codes.
	 */
	int getType();
	Hashtable<String,IRuntimeParameterInfo> getParameters();
	boolean SupportsParamCount(int ParamCount);
	int getParamCount();
}
