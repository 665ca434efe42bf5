/*
 * Accesses a script property by forwarding reads and writes to a host object through Invoke. Reads
 * use function type 2 and writes use type 1. Index arguments set through setParameters go along
 * with every call. All array-style operations throw a script exception, and IsArray reports false.
 */
package xone.runtime.scripting;

import java.util.Vector;

import xone.interfaces.IArrayEvaluator;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.scripting.vbscript.VbsVariant;
import xone.scripting.vbscript.XoneScriptException;

public class XoneVBSPropertyManager extends XoneVBSItem implements IRuntimePropertyManager {

    /**
     * Index arguments for an indexed property, or null when there are none. They are reused by
     * every getValue and AssignValue call until replaced.
     */
    protected Object[] m_parameters;
    protected Object m_variant;
    protected IRuntimeTypeInfo m_typeInfo;

    /**
     * Every Invoke is forwarded to this host, which is taken from the ItemData argument that the
     * base class ignores.
     */
    protected IRuntimeObject m_host;

    public XoneVBSPropertyManager(String PropertyName, IRuntimeObject ItemData,IScriptRuntime Executor, IRuntimeTypeInfo TypeInfo)
    {
        super(PropertyName,ItemData,Executor);
        this.m_typeInfo = TypeInfo;
        this.m_host = ItemData;
    }


    public Object[] getParameters()
    {
        return m_parameters;
    }

    public void setParameters(Object[] params)
    {
        m_parameters = params;
    }

    // Function type 2: property read
    public Object getValue() throws Exception {
        return Invoke(getName(), 2, m_parameters);
    }

    /**
     * A VbsVariant is unwrapped to its raw value first. The write call gets the index parameters
     * followed by the value. For example, parameters {3, "a"} and value 5 give {3, "a", 5}.
     */
    public void AssignValue(Object value)throws Exception {
        Object val = value;

        if (val!=null && val instanceof VbsVariant)
            val=((VbsVariant)val).getValue();

        int nParams = 1;
        if (m_parameters!=null)
            nParams += m_parameters.length;
        
        Object[] params = new Object[nParams];
        if (m_parameters!=null)
            for (int i = 0; i < m_parameters.length; i++)
                params[i]=m_parameters[i];
        // The assigned value goes last, after any index parameters
        params[params.length-1]=val;
        // Function type 1: property write
        Invoke(getName(), 1, params);
    }

    
    
    public String getDefaultMethod() {
        return getName();
    }

    public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) {
        if (PropertyName.compareToIgnoreCase(this.getName())==0){
            
        }
        
        return null;
    }

    
    /**
     * Fails with a script exception that reports the runtime's current code line when no host is
     * set. Otherwise the host's result is returned unchanged.
     */
    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams)throws Exception {

         if (this.m_host==null)
            throw new XoneScriptException("Error de ejecución. La propiedad no tiene un objeto propietario asignado",-1,this.m_runtime.getCurrentCodeLine());

         return m_host.Invoke(FunctionName, FunctionType, FunctionParams);
    }

    /**
     * Indexed access is not supported through these overloads, so they always throw. Indices reach
     * the host only through setParameters.
     */
    public Object getValue(int[] IndexList) throws Exception {
        throw new XoneScriptException("Error de ejecución. Evaluación incorrecta de una propiedad.",-1,this.m_runtime.getCurrentCodeLine());
    }

    public void AssignValue(Object Value, int[] IndexList) throws Exception {
        throw new XoneScriptException("Error de ejecución. Asignación incorrecta a una propiedad.",-1,this.m_runtime.getCurrentCodeLine());
    }

    public int[] GetDimensions() throws Exception {
        throw new XoneScriptException("Error de ejecución. Llamada ilegal para una propiedad.",-1,this.m_runtime.getCurrentCodeLine());
    }

    public boolean IsArray() {
        return false;
    }

    public IArrayEvaluator GetEvaluator(int[] IndexList) throws Exception {
        throw new XoneScriptException("Error de ejecución. Llamada ilegal para una propiedad.",-1,this.m_runtime.getCurrentCodeLine());
    }

    public Vector<Object> GetContents() throws XoneScriptException {
        throw new XoneScriptException("Error de ejecución. Llamada ilegal para una propiedad.",-1,this.m_runtime.getCurrentCodeLine());

    }



}
