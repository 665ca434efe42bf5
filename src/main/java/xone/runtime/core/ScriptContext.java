package xone.runtime.core;

import java.util.Vector;

import xone.scripting.vbscript.VbsScript;

/**
 * Represents the context of a script to be executed by a Xone object or
 * collection.
 */
public class ScriptContext {

    /**
     * Gets the local list of scripts included by this context.
     */
    public Vector<VbsScript> getLocalIncludes() {
        // Returns the live vector, not a copy, so callers add includes to it directly.
        return m_lstLocalIncludes;
    }
    /**
     * Stands for a collection of script objects included by this context.
     */
    private Vector<VbsScript> m_lstLocalIncludes;

    /**
     * Gets the collection containing this ScriptContext.
     */
    public XoneDataCollection getCollectionHost() {
        return m_coll;
    }
    /**
     * Stands for the collection containing this context.
     */
    private XoneDataCollection m_coll;

    /**
     * Gets the object containing this ScriptContext. Returns null if this
     * context is bound to a collection.
     */
    public XoneDataObject getObjectHost() {
        return m_object;
    }
    /**
     * Stands for the object containing this context.
     */
    private XoneDataObject m_object;

    /**
     * Creates a new instance of ScriptContext with an associated collection.
     *
     * @param HostCollection Collection reference.
     */
    public ScriptContext(XoneDataCollection HostCollection) {
        // Only the collection is set here. getObjectHost returns null for this context.
        m_coll = HostCollection;
        m_lstLocalIncludes = new Vector<VbsScript>();
    }

    /**
     * Creates a new instance of ScriptContext with an associated object.
     *
     * @param HostObject Object reference.
     */
    public ScriptContext(XoneDataObject HostObject) {
        // Only the object is set here. getCollectionHost returns null for this context.
        m_object = HostObject;
        m_lstLocalIncludes = new Vector<VbsScript>();
    }
}
