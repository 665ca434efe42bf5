package com.pelvera.android.reflection;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSPropertyManager;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneScriptException;
import xone.utils.StringUtils;

/**
 * Wraps an object created by reflection for the script runtime. If creation fails, _object stays
 * null and every member returns null.
 */
public class XoneCreateObject implements IRuntimeObject{
	private IScriptRuntime _runtime;
	private Context _context;
	private Object _object;
	private String _name;
	
	/**
	 * args[0] holds the class name, so types come from args[1..]. For example, {"x", "a", 5} gives
	 * {String, Integer}. This returns null when there are fewer than two args, and a null arg gives a
	 * null type. Boxed types do not match primitive parameters in getConstructor or getMethod.
	 */
	private Class[] getClassParametersType(Object[] args){
		Class[] list = null;
		try{
			if(args!=null)
			{
				if(args.length > 1)
				{
					list = new Class[args.length-1];
					for(int i=1;i<args.length; i++)
					{
						list[i-1] = args[i] == null ? null : (Class) args[i].getClass();
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			list = null;
		}
		
		return list;
	}
	
	/**
	 * getConstructor, except that a null type (from a null argument) matches any parameter that is
	 * not primitive.
	 */
	private Constructor<?> findConstructor(Class<?> cls, Class[] types) throws NoSuchMethodException
	{
		for (Constructor<?> c : cls.getConstructors())
		{
			Class<?>[] params = c.getParameterTypes();
			boolean ok = params.length == types.length;
			for (int i = 0; i < params.length && ok; i++)
				ok = types[i] == null ? !params[i].isPrimitive() : params[i] == types[i];
			if (ok)
				return c;
		}
		return cls.getConstructor(types);
	}
	
	/**
	 * args[0] is skipped here too; only args[1..] reach the constructor.
	 */
	public XoneCreateObject(Context context, IScriptRuntime runtime, String className, Object... args){
		_context = context;
		_runtime = runtime;
		_name = className;
		
		try{
			Class<?> cls = Class.forName(className);
			
			Class[] cs = getClassParametersType(args);
			if(cs == null)
				_object = cls.newInstance();
			else
			{
				Constructor<?> cons =  findConstructor(cls, cs);
				
				// Elimina el primer parametro enviado
				cs = null;
				Object[] realValues = new Object[args.length-1];
				System.arraycopy(args, 1, realValues, 0, realValues.length);
			
				_object = cons.newInstance(realValues);
			}
		}catch(ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The class name comes from args[0]. With null or empty args, both _object and _name stay
	 * null.
	 */
	public XoneCreateObject(Context context, IScriptRuntime runtime, Object... args){
		_context = context;
		_runtime = runtime;
		_object = null;
		
		if(args==null || args.length==0)
			return;
		
		_name = StringUtils.SafeToString(args[0]);
		
		try{
			Class<?> cls = Class.forName(_name);
			
			Class[] cs = getClassParametersType(args);
			if(cs == null) 
			{
				if(cls.getConstructors().length>0)
				{// Existen constructores, intenta con null
					// A null type array is treated as empty, so this picks the public no-argument
					// constructor, and the null argument array means no arguments.
					Constructor<?> cons =  cls.getConstructor(cs);
					_object = cons.newInstance((Object [])cs);
				}
				else
					_object = cls.newInstance();
			}
			else
			{
				Constructor<?> cons =  findConstructor(cls, cs);
				Object[] realValues = new Object[args.length-1];
				System.arraycopy(args, 1, realValues, 0, realValues.length);
			
				_object = cons.newInstance(realValues);
			}
		}catch(ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getName() {
		// Returns the runtime class of the created object, not _name.
		return _object == null ? null : _object.getClass().getName();
	}

	@Override
	public String getDefaultMethod() {
		if(_object == null) return null;
		 
		return null;
	}

	@Override
	public IRuntimeScope getScope() {
		if(_object == null) return null;
		
		return null;
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
		Object o=null;
		
		if(_object == null)
			return null;
		
		Class<?> cls = _object.getClass();
		Field fld = null;
		try{
			// getField finds public fields only, inherited ones included. A field takes precedence
			// over a method with the same name.
			fld = cls.getField(FunctionName);
		}catch(NoSuchFieldException ex){
			// No es un campo, se busca como metodo
			fld = null;
		}
		
		if(fld!=null)
			return evaluateField(fld, FunctionParams, FunctionType);
		else
		{
			Class[] classParams;
			Method method = null;
			
			
			// Every non-null parameter gives its type (getClassParametersType skips the class name of a
			// constructor's arguments).
			classParams = new Class[FunctionParams == null ? 0 : FunctionParams.length];
			boolean hasNull = false;
			for (int i = 0; i < classParams.length; i++)
			{
				if (FunctionParams[i] == null)
					hasNull = true;
				else
					classParams[i] = FunctionParams[i].getClass();
			}
			// getMethod throws NoSuchMethodException when nothing matches, and that exception
			// propagates out of Invoke.
			method = hasNull ? findMethod(cls, FunctionName, FunctionParams) : cls.getMethod(FunctionName, classParams);
			
			if(method!=null)
				o = evaluateMethod(method, FunctionParams);
			else 
				throw new XoneScriptException("Function: " + FunctionName + " not found.", -100, _runtime.getCurrentCodeLine() );
		}
		
		return o;
	}
	
	private Method findMethod(Class<?> cls, String name, Object[] args)
	{
		for (Method m : cls.getMethods())
		{
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name) || types.length != args.length)
				continue;
			boolean ok = true;
			for (int i = 0; i < types.length && ok; i++)
				ok = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
			if (ok)
				return m;
		}
		return null;
	}
	
	private Object evaluateMethod(Method method, Object[] args)
	{
		Object o=null;
		try{
			// Invocation errors are printed and yield null.
			o=method.invoke(_object, args);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return o;
	}
	
	private Object evaluateField(Field fld, Object[] FunctionParams, int FunctionType ){
		Object o=null;
		
		// FunctionType 1 writes the first parameter, or null if there is none. 2 reads the field.
		// Any other value does nothing and returns null.
		switch(FunctionType)
		{
			case 1: // Asigna el valor del campo
				try {
					if (FunctionParams != null && FunctionParams.length != 0)
						fld.set(_object, FunctionParams[0]);
					else
						fld.set(_object, null);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 2: // Lee el valor del campo
				try{
					o = fld.get(_object);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
		}
		
		return o;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		IRuntimeTypeInfo typeInfo = null;
		
		if(_object == null)
			return null;

		try{
			Class<?> cls = _object.getClass();
			Field fld = null;
			try {
				fld = cls.getField(ElementName);
			} catch (NoSuchFieldException ex) {
				// Not a field: a method
			}
			
			if(fld==null)
			{
				Method method = null;
				for(int i=0; i<cls.getMethods().length; i++)
				{
					if(ElementName.equalsIgnoreCase( cls.getMethods()[i].getName().toLowerCase()) )
					{
						method = cls.getMethods()[i];
						break;
					}
				}
				
				if(method!=null){//ELEMENTO ES UN METODO
					typeInfo = createMethodTypeInfo(method);
				}
			}
			else //ELEMENTO ES UNA PROPIEDAD
				typeInfo = createFieldTypeInfo(fld);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return typeInfo;
	}

	//Crea la información de metodos para mostrar el texto del acceso a los metodos, etc.
	private IRuntimeTypeInfo createMethodTypeInfo(Method method) {
		try
		{

			//Crea TypeInfo para metodos
			XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(method.getName(), RuntimeTypeInfoType.RTTI_FUNCTION);
		
			//Agrega los parametros de tipo String
			Class[] types = method.getParameterTypes();
			for(int i=0;i<types.length; i++)
			{
				Class type = (Class)types[i];
				// Only String parameters are listed, named by position. For example, (String, int,
				// String) gives arg0 and arg2.
				if(type.getName().compareToIgnoreCase(String.class.getName().toLowerCase())==0)
					typeInfo.AddParam("arg" + i, 1, false);
			}
			
			return typeInfo;
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	//Crea la información de propiedades para mostrar el texto del acceso a las propiedades, etc.
	private IRuntimeTypeInfo createFieldTypeInfo(Field fld) {
		IRuntimeTypeInfo typeInfo = null;
		
		try{
			typeInfo = new XoneVBSTypeInfoHolder(fld.getName(), RuntimeTypeInfoType.RTTI_PROPERTY);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return typeInfo;
	}
	

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
		if(_object == null)
			return null;
		
		// The type info may be null when the name matches no public field.
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, _runtime, this.GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		
		return pm;
	}

}
