package xone.runtime.core;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSPropertyManager;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/*
 * Implementación de interfaces al usuario. (Mensajes, Diálogos, etc)
 */
public class XoneUserInterface implements IRuntimeObject {

	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
	
	private IScriptRuntime m_runtime;
    
	private Hashtable<String, IRuntimePropertyManager> m_propManagers;
	
	public XoneUserInterface(IScriptRuntime Runtime) {
		m_runtime = Runtime;
		m_propManagers = new Hashtable<String, IRuntimePropertyManager>();
		CreateTypeInfoData();
	}
	
	private void CreateTypeInfoData() {
		// TypeInfo de los métodos y propiedades
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
		
		XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION); 
												// Integer MsgBox (MessageText as String, Caption as String, Options as Integer)
		ti.AddParam("MessageText", 1, false);
		ti.AddParam("Caption", 1, false);
		ti.AddParam("Options", 3, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION); 
		// Integer MsgBoxEx (MessageText as String, Caption as String, Options as Integer)
		ti.AddParam("MessageText", 1, false);
		ti.AddParam("Caption", 1, false);
		ti.AddParam("Options", 3, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

		ti = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
				// ShowCollection (CollName as String, Options as Integer)
			// CollName: Nombre de la colección a mostrar.	
		ti.AddParam("CollName", 1, false);
		ti.AddParam("Options", 3, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
						// GetInputString (MessageText as String, Caption as String, Options as Integer)
		ti.AddParam("MessageText", 1, false);
		ti.AddParam("Caption", 1, false);
		ti.AddParam("Options", 3, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

		ti = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION); 
						// MsgBoxWithSound (MessageText, Caption, Options, Sound, Vibrate, Repeat)
		ti.AddParam("MessageText", 1, false);
		ti.AddParam("Caption", 1, false);
		ti.AddParam("Options", 3, false);
		ti.AddParam("Sound", 1, false);
		ti.AddParam("Vibrate", 1, false);
		ti.AddParam("Repeat", 3, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION); 
				// sub PlaySoundAndVibrate (Sound, Vibrate, Repeat)
		ti.AddParam("Sound", 1, false);
		ti.AddParam("Vibrate", 1, false);
		ti.AddParam("Repeat", 3, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION); 
				// sub StopPlaySoundAndVibrate ()
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);		
		
		ti = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION); 
				// sub StartGPS ()
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);		
		
		ti = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION); 
				// sub StopGPS ()
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);		
				
		ti = new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION); 
				// SignDataObject ()
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
	}
	
	
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
		String key = PropertyName.toLowerCase();
		Object result = null; 
		if (m_propManagers.containsKey(key)) {
			// Asumo q se está intentando obtener el puntero al objeto directamente
			result = m_propManagers.get(key);
		} else {
			/* Se lo crea genericamente. En este objeto no hay necesidad de montar propertyManagers
			 * específicos para obtener el valor correspondientes. 
			 */
			XoneVBSPropertyManager manager = new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
			result = manager;
			manager.setParameters(PropertyParams);
			m_propManagers.put(key, manager);
		}
		return result;
	}

	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		String key = ElementName.toLowerCase(); 
		if (m_lstTypeInfoList.containsKey(key)) {
			return m_lstTypeInfoList.get(key);
		} else return null;
	}

	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
		Object result = null;
		String functionName = FunctionName.toLowerCase();

		if (functionName.equals("msgbox") || functionName.equals("msgboxex")) {
			result = WrapMessageBox(FunctionParams);
		} else {
			if (functionName.equals("msgboxwithsound") || (functionName.equals("playsoundandvibrate")) 
					|| (functionName.equals("stopplaysoundandvibrate"))
					|| (functionName.equals("startgps"))
					|| (functionName.equals("stopgps"))) {
				// Sin efecto en esta implementación
			} else {
				if (functionName.equals("showcollection") || functionName.equals("getinputstring") || functionName.equals("openmenu")) {
					System.out.println("No está implementado '"+ FunctionName+"' en esta versión.");
				} else {
					throw new xone.scripting.vbscript.XoneScriptException("Funci\u2014n/M\u017dtodo/Propiedad '"+FunctionName+"' no implementada.",
							-1, m_runtime.getCurrentCodeLine());
				}
			}
		}
		return result;		
	}
	
	/**
	 * 
	 * Función MessageBox. Firma:
	 * 0: String: MessageText
	 * 1: String: Caption
	 * 2: int: MessageType
	 * @throws Exception 
	 * 
	 */
	private Object WrapMessageBox(Object[] FunctionParams) throws Exception {
		String FunctionName = "MessageBox";
		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
		String strMsg = StringUtils.SafeToString(FunctionParams[0]);
		String strCaption = StringUtils.SafeToString(FunctionParams[1]);
		int options = NumberUtils.SafeToInt(FunctionParams[2]);
		return new Integer(MessageBox(strMsg, strCaption, options));
	}

	public String getDefaultMethod() {
		return "";
	}

	public String getName() {
		return "UserInterface";
	}

	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}

	/*
	 * Controla que la cantidad de parámetros sean los esperados.
	 */
	private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception {
		if (FunctionParams.length!=ExpectedCount) 
			throw new XoneGenericException(-92119, "Error de ejecución. Número incorrecto de parámetros para '"+FunctionName+"'");
	}
	
	private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws Exception {
		if (FunctionParams==null) 
			throw new XoneGenericException(-92113, "Error de ejecución. Faltan parámetros para '"+FunctionName+"'");		
	}
	
	
	public int MessageBox(String Message, String Caption, int Options) {
		// Muestra el mensaje por consola
		String text = Caption + ":::" + Message;
		System.out.println(text);
		return 0;
	}

}
