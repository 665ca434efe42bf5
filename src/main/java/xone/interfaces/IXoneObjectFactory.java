package xone.interfaces;

/**
 * Basically interface to create runtime objects without
 * referencing their assemblies explicitly.
 * 
 */
public interface IXoneObjectFactory {
	IRuntimeObject CreateObject(String name);
	/**
	 * Extended form that takes a parameter array instead of just a name.
	 */
	IRuntimeObject CreateObjectEx(Object[] parameters);
}
