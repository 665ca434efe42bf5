package xone.runtime.core;

/**
 * Represents a named scope bound to a target data object.
 */
public class EvalScope {

    /**
     * Builds a new instance of EvalScope with a name and a target object.
     *
     * @param Name Name of the scope.
     * @param Target Object to use as current scope.
     */
    public EvalScope(String Name, XoneDataObject Target) {
        // Both values are stored as given with no null check, and getTarget returns exactly what
        // was passed.
        m_strName=Name;
        m_target = Target;
    }

    private String m_strName="";
	public String getName() {
		return m_strName;
	}
    
    /**
     * Gets the object used as target in this scope.
     *
     * @return Object used in the scope.
     */
    public XoneDataObject getTarget() {
        return m_target;
    }

    /**
     * Represents the XoneDataObject object to use as target of this scope.
     */
    private XoneDataObject m_target = null;
}
