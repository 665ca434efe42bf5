/*
 * Runs a script-defined function or sub when invoked. It enters a new runtime scope, binds the
 * arguments as formal parameter variables, and sets the definition as the exit target. It then
 * executes the body and reads the result from the variable "XONEFUNC.<name>.RESULT" before leaving
 * the scope. Assigning to the function name is allowed only while the body runs, and it writes
 * that same variable. On an exception, the exit target, the executing flag and the scope are
 * restored before rethrowing.
 */
package xone.runtime.scripting;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IAssignable;
import xone.interfaces.IReadable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.VbsVar;
import xone.scripting.vbscript.XoneScriptException;

public class XoneVBSUserFunction extends XoneVBSItem implements IAssignable, IReadable {

    /**
     * True only while this function's body runs. Each Invoke saves the previous value and restores
     * it, so nested calls return the flag to its outer state.
     */
    boolean m_bIsExecuting;
    protected Object m_result;
    protected VbsDefFuncSub m_parserData;

    /**
     * ItemData must be a VbsDefFuncSub or the cast throws. The base class receives no ItemData.
     */
    public XoneVBSUserFunction(String ItemName, ExecuteItem ItemData, IScriptRuntime Executor){
        super(ItemName,null,Executor);
        m_parserData = (VbsDefFuncSub)ItemData;
    }

    public void AssignValue(Object value) throws Exception {
        IAssignable ias = GetOutputVariable();

        if (ias!=null)
            ias.AssignValue(value);
    }


    /**
     * The result name is built from the function name, so "Sum" gives "XONEFUNC.Sum.RESULT". The
     * variable is added, looked up, added again if missing, and looked up again. If it is still
     * missing, a script exception is thrown. The item found must be IAssignable.
     */
    private IAssignable GetOutputVariable() throws XoneScriptException {


        if (!m_bIsExecuting)
                throw new XoneScriptException("No se puede asignar valor a un nombre de función si no es dentro de la propia función.",-1,m_runtime.getCurrentCodeLine());

        String resultName= "XONEFUNC." + this.getName() + ".RESULT";

        m_runtime.AddVariable(resultName,null);
        IRuntimeObject result = m_runtime.GetNamedItem(resultName,ItemPurpose.ITEM_PURPOSE_ASSIGN);
        if (result==null)
        {
            m_runtime.AddVariable(resultName,null);
        }

        result = m_runtime.GetNamedItem(resultName,ItemPurpose.ITEM_PURPOSE_ASSIGN);
        if (result==null)
            throw new XoneScriptException("Error asignando el resultado de la función '" + this.getName() + "'",-1,this.m_runtime.getCurrentCodeLine());

        IAssignable ias = (IAssignable)result;

        return ias;
    }

    public String getDefaultMethod() {
        return getName();
    }

    public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) {
        return null;
    }

    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams)throws Exception {

        // The name check is case-sensitive, unlike the scope's lookups.
        if (!FunctionName.equals(getName()))
        {
            String message = this.m_runtime.GetMessage("SYS_MSG_VBS_INVALIDNAME","VBS Runtime Error. Invalid function name. Expected: '{0}'");

            message=message.replace("{0}",this.getName());

            throw new XoneScriptException(message,-1,this.m_runtime.getCurrentCodeLine());
        }

        // bPop records that the scope was entered and must be left on failure. bExit records that
        // the exit target was pushed. bWasExecuting keeps the flag to restore.
        boolean bPop = false;
        boolean bExit = false;
        boolean bWasExecuting = m_bIsExecuting;


        m_runtime.EnterScope(this);

        try
        {
            if (m_parserData instanceof VbsScript) {
                m_runtime.getCurrentScope().setCurrentScript((VbsScript)m_parserData);
            }


            // When the debugger propagates breaks, it is told of the scope change and breaks on
            // entry. The same happens again after the scope is left.
            if (m_runtime.getDebugger() != null && m_runtime.getDebugger().getPropagateBreak()) {
                m_runtime.getDebugger().ScopeChanged();
                m_runtime.getDebugger().Break(true);
            }
            bPop = true;

            // Arguments bind by position to the definition's variables. Each becomes a fresh
            // XoneVBSVariable added as a formal parameter. This runs before the body adds any
            // local item, which AddFormalParameter requires.
            if (FunctionParams!=null){
                for (int i =0; i < FunctionParams.length; i++)
                {
                    VbsVar variable = (VbsVar)m_parserData.getVariables().elementAt(i);
                    XoneVBSVariable parameter = new XoneVBSVariable(variable.GetName(),null,m_runtime);
                    parameter.AssignValue(FunctionParams[i]);
                    m_runtime.getCurrentScope().AddFormalParameter(parameter);
                }
            }


            // Exit statements in the body stop at this definition. The executing flag is set just
            // before Execute so that assigning to the function name succeeds.
            m_runtime.getCurrentScope().SetExitTarget(m_parserData);
            bExit = true;
            this.m_bIsExecuting = bExit;
            m_parserData.Execute(m_runtime);
            m_bIsExecuting = bWasExecuting;
            m_runtime.getCurrentScope().SetExitTarget(null);
            bExit = false;

            String resultName= "XONEFUNC." + this.getName() + ".RESULT";

            // The result is read while the function's scope is still current, before LeaveScope. A
            // readable item yields its value; otherwise the item itself, possibly null, is
            // returned.
            IRuntimeObject result = m_runtime.GetNamedItem(resultName,ItemPurpose.ITEM_PURPOSE_EVAL);

            this.m_result = result;

            if (result!=null && result instanceof IReadable){
                IReadable ird = (IReadable)result;
                m_result = ird.getValue();
            }

            m_runtime.LeaveScope();

            if (m_runtime.getDebugger() != null && m_runtime.getDebugger().getPropagateBreak()) {
                m_runtime.getDebugger().ScopeChanged();
                m_runtime.getDebugger().Break(true);
            }

            // Clearing bPop here stops the catch block from leaving the scope a second time if the
            // debugger call throws.
            bPop = false;

            return m_result;

        }
        catch(Exception e)
        {
            // Only steps that actually happened are undone, and the original exception is
            // rethrown.
            if (bExit)
                    m_runtime.getCurrentScope().SetExitTarget(null);
            if (bExit)
                    m_bIsExecuting = bWasExecuting;
            if (bPop)
                    m_runtime.LeaveScope();
            throw e;
        }
    }

    /**
     * Reading the function name calls it with function type 0 and no arguments.
     */
    public Object getValue()throws Exception {
        return Invoke(getName(),0,null);
    }

    /**
     * Indexed access through a function name is rejected with a script exception.
     */
    public void AssignValue(Object Value, int[] IndexList) throws Exception {
        throw new XoneScriptException("Error de ejecución. Llamada incorrecta a asignación de un vector.",-1,m_runtime.getCurrentCodeLine());
    }

    public Object getValue(int[] IndexList) throws Exception {
        throw new XoneScriptException("Error de ejecución. Llamada incorrecta a lectura de un vector usando un nombre de función.",-1,m_runtime.getCurrentCodeLine());
    }
}
