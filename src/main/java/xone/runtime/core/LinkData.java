package xone.runtime.core;

import java.util.Hashtable;

/**
 * Holds the field relations of a link to a main object.
 */
public class LinkData {

    /**
     * Creates a new instance of LinkData with a reference to the main object.
     *
     * @param MainObject Parent object reference.
     */
    public LinkData(XoneDataObject MainObject) {
        m_main = MainObject;
        // The map starts empty. getFields returns the live table for callers to fill, and
        // Hashtable rejects null keys and values.
        m_lstFields = new Hashtable<String, String>();
    }

    /**
     * Stands for a collection containing field relations.
     */
    private Hashtable<String, String> m_lstFields;

    public Hashtable<String, String> getFields() {
        return m_lstFields;
    }
    private XoneDataObject m_main;

    public XoneDataObject getMain() {
        return m_main;
    }
}
