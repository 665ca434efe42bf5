/*
 * Holds one execution scope for the script runtime. It keeps lowercased name tables for formal
 * parameters and local items, and flags for break, exit and error checking. It also records the
 * current script and code line. Break and exit targets sit on stacks, so a nested construct can
 * restore the outer target when it finishes. Lookups check formal parameters before locals, and
 * formal parameters must be added before any local item.
 */
package xone.runtime.scripting;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IVariable;
import xone.interfaces.ItemPurpose;
import xone.localization.utils.XoneMessageHolder;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneScriptException;
import xone.utils.StringUtils;

public class XoneVBSRuntimeScope implements IRuntimeScope {
    
    protected boolean m_bBreakSignaled;
    protected boolean m_bErrorCheckCondition;
    protected boolean m_bExitSignaled;
    protected ExecuteItem m_breakTarget;
    protected VbsScript m_currentScript;
    protected ExecuteItem m_exitTarget;
    protected int m_nCurrentCodeLine;
    protected IRuntimeObject m_execObject;
    /**
     * Keys are lowercased names. An entry here hides a local item with the same name during
     * GetNamedItem.
     */
    protected Hashtable<String,IRuntimeObject> m_lstFormalParameters;
    protected Hashtable<String,IRuntimeObject> m_lstItems;
    protected Stack<ExecuteItem> m_stkBreakTargets;
    protected Stack<ExecuteItem> m_stkExitTargets;
    protected XoneMessageHolder m_messages;
    /**
     * Only the three-argument constructor sets this. The two-argument constructor leaves it false.
     */
    protected boolean m_bGlobalScope;

    /**
     * Error checking starts active in every new scope.
     */
    public XoneVBSRuntimeScope(IRuntimeObject ExecutingObject, XoneMessageHolder Messages, boolean Global) {
        m_execObject = ExecutingObject;
        m_bGlobalScope = Global;
        m_lstFormalParameters = new Hashtable<String, IRuntimeObject>();
        m_lstItems = new Hashtable<String,IRuntimeObject>();
        m_stkBreakTargets = new Stack<ExecuteItem>();
        m_stkExitTargets = new Stack<ExecuteItem>();
        ActivateErrorCheck();
        m_messages = Messages;

    }


    public XoneVBSRuntimeScope(IRuntimeObject ExecutingObject, XoneMessageHolder Messages) {
        m_execObject = ExecutingObject;
        m_lstFormalParameters = new Hashtable<String,IRuntimeObject> ();
        m_lstItems = new Hashtable<String,IRuntimeObject>();
        m_stkBreakTargets = new Stack<ExecuteItem>();
        m_stkExitTargets = new Stack<ExecuteItem>();
        ActivateErrorCheck();
        m_messages = Messages;

    }

    public String getName() {
        return m_execObject == null? "":m_execObject.getName();
    }

    public boolean getBreakSignaled()
    {
        return m_bBreakSignaled;
    }

    public IRuntimeObject getOwner()
    {
        return m_execObject;
    }

    public boolean getExitSignaled()
    {
        return m_bExitSignaled;
    }

    public ExecuteItem getBreakTarget() {
        return m_breakTarget;
    }

    public ExecuteItem getExitTarget() {
        return m_exitTarget;
    }

    public boolean getIsGlobal() {
        return m_bGlobalScope;
    }

    /**
     * The local variable shadows the field of the same name. With ITEM_PURPOSE_ASSIGN and a name
     * that matches the owner case-insensitively, the owner itself is returned. Otherwise the
     * parameter table is searched, then the item table, giving null when the name is absent. For
     * example, with owner "Total", assigning "total" returns the owner, while evaluating "total"
     * searches the tables.
     */
    public IRuntimeObject GetNamedItem(String ObjectName, int Purpose) {
        IRuntimeObject m_execObject =null;
        // Assigning to the owner's own name (e.g. a function result) targets the owner itself
        if (Purpose == ItemPurpose.ITEM_PURPOSE_ASSIGN && this.m_execObject!=null
                && ObjectName.compareToIgnoreCase(this.m_execObject.getName())==0)
        {
            m_execObject = this.m_execObject;
        }
        else{
            String strObjName = ObjectName.toLowerCase();
            m_execObject = this.m_lstFormalParameters.containsKey(strObjName)?this.m_lstFormalParameters.get(strObjName):(!this.m_lstItems.containsKey(strObjName)?null:this.m_lstItems.get(strObjName));
        }
        return m_execObject;
    }

    /**
     * Items with an empty name are ignored. An item replaces any entry with the same lowercased
     * name. The item must be non-null.
     */
    public void SetNamedItem(IRuntimeObject item){
        if (!StringUtils.IsEmptyString(item.getName())){
            String key = item.getName().toLowerCase();
            m_lstItems.put(key,item);
        }
	}

    /**
     * When ItemName is empty, the item's own name is used. A null Item with a usable name removes
     * that entry instead. If no name can be found, nothing changes.
     */
    public void SetNamedItem(String ItemName, IRuntimeObject Item) {
        String strName =ItemName;
            if (StringUtils.IsEmptyString(strName) && Item!=null)
                strName = Item.getName();
            if (!StringUtils.IsEmptyString(strName))
                if (Item!=null)
                    this.m_lstItems.put(strName.toLowerCase(),Item);
                else
                    this.m_lstItems.remove(strName.toLowerCase());
    }

    /**
     * Throws as soon as any local item exists, so all parameters must be added first. A second
     * parameter with the same name replaces the first.
     */
    public void AddFormalParameter(IRuntimeObject Item) throws XoneScriptException {
        if (m_lstItems.size()>0)
                throw new XoneScriptException(this.m_messages.GetMessage("SYS_MSG_VBS_PARAMERROR", "VBS Runtime Error. Formal parameter addition needs to be done before any other operation. This scope has already been used to add local elements."),-1,0);

        String key = Item.getName().toLowerCase();
        m_lstFormalParameters.put(key,Item);
	}

    /**
     * BreakInit and BreakEnd only toggle the flag. The break target is tracked separately by
     * SetBreakTarget.
     */
    public void BreakInit() {
        m_bBreakSignaled = true;		
    }

    public void BreakEnd() {
        m_bBreakSignaled = false;
    }

    /**
     * A non-null target pushes the current one, if any, and takes its place. Null restores the
     * most recently pushed target, or clears it. For example, set A, then set B pushes A; null
     * restores A; null again leaves no target.
     */
    public void SetBreakTarget(ExecuteItem Target) {
        if (Target!=null)
        {
            if (this.m_breakTarget!=null)
                this.m_stkBreakTargets.push(this.m_breakTarget);
            this.m_breakTarget = Target;
        }
        else if (this.m_stkBreakTargets.size()>0)
                this.m_breakTarget = this.m_stkBreakTargets.pop();
        else
            this.m_breakTarget = null;
    }

    public void Exit()
    {
        m_bExitSignaled = true;		
    }

    /**
     * Uses the same push and restore rule as SetBreakTarget, applied to the exit target stack.
     */
    public void SetExitTarget(ExecuteItem Target)
    {
        if (Target!=null)
        {
            if (m_exitTarget!=null)
                m_stkExitTargets.push(m_exitTarget);
            m_exitTarget = Target;
        }
        else {
            if (m_stkExitTargets.size()>0)
                m_exitTarget = m_stkExitTargets.pop();
            else m_exitTarget = null;
        }
    }

    public void ExitComplete()
    {
        m_bExitSignaled = false;
    }

    public void ActivateErrorCheck()
    {
        m_bErrorCheckCondition = true;
    }

    public void DeactivateErrorCheck()
    {
        m_bErrorCheckCondition = false;
    }

    public boolean getErrorCheck() {
        return m_bErrorCheckCondition;
    }

    public int getCurrentCodeLine() {
        return m_nCurrentCodeLine;
    }

    public void setCurrentCodeLine(int value) {
        m_nCurrentCodeLine = value;
    }

    public VbsScript getCurrentScript()	{
        return m_currentScript;
    }

    public void setCurrentScript(VbsScript value){
        m_currentScript = value;
    }

    /**
     * Only names of IVariable entries are returned, in lowercase, with locals before parameters.
     * The order within each table follows Hashtable enumeration. A name present in both tables
     * appears twice.
     */
    public List<String> getLocalVariables(){

        List<String> list = new ArrayList<String>();

        Enumeration<String> enm = m_lstItems.keys();

        while (enm.hasMoreElements()){
            String strName = enm.nextElement();
            IRuntimeObject obj = m_lstItems.get(strName);
            if (obj instanceof IVariable)
                list.add(strName);
        }

        if (m_lstFormalParameters!=null){

            enm = m_lstFormalParameters.keys();

            while (enm.hasMoreElements()){
                String strName = enm.nextElement();
                IRuntimeObject obj = m_lstFormalParameters.get(strName);
                if (obj instanceof IVariable )
                    list.add(strName);
            }
        }

        return list;
    }
}
