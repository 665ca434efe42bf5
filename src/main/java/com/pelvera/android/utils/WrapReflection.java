package com.pelvera.android.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers: optional classes looked up by name (maps, GPS service, signer) and private
 * members of framework classes (ScrollView's scroller, TextView's watcher list).
 */
public class WrapReflection {

	/**
	 * Returns the class named, or null when it cannot be loaded.
	 */
	@SuppressWarnings("rawtypes")
	public static Class checkIfClassExist(String sClassName) {
		if (sClassName == null)
			return null;
		try {
			return Class.forName(sClassName);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Reads the field named from the object's class or the first of its superclasses that
	 * declares it, private or not. Returns null when no class declares it or it cannot be read.
	 */
	public static Object getSuperPrivateField(Object obj, String sFieldName) {
		if (obj == null || sFieldName == null)
			return null;
		Class<?> cls = obj.getClass();
		while (cls != null) {
			try {
				Field field = cls.getDeclaredField(sFieldName);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
			} catch (Throwable e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Calls the method named on the object, private or not, looking in its class and then its
	 * superclasses. The method is chosen by name and number of arguments, and its parameter types
	 * must accept the arguments (boxed values go to primitive parameters, for example Integer to
	 * int). A null argument array means no arguments. Returns the method's result (boxed for
	 * primitives, null for void). Throws NoSuchMethodException when none matches; an exception
	 * thrown by the method itself is passed on.
	 */
	public static Object invokePrivateMethod(Object obj, String sMethodName, Object[] args) throws Exception {
		if (obj == null)
			throw new IllegalArgumentException("invokePrivateMethod: null object");
		if (args == null)
			args = new Object[0];
		Class<?> cls = obj.getClass();
		while (cls != null) {
			for (Method method : cls.getDeclaredMethods()) {
				if (!method.getName().equals(sMethodName))
					continue;
				Class<?>[] paramTypes = method.getParameterTypes();
				if (paramTypes.length != args.length)
					continue;
				if (!isCompatible(paramTypes, args))
					continue;
				method.setAccessible(true);
				try {
					return method.invoke(obj, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof Exception)
						throw (Exception) cause;
					throw e;
				}
			}
			cls = cls.getSuperclass();
		}
		throw new NoSuchMethodException(obj.getClass().getName() + "." + sMethodName + " (" + args.length + " args)");
	}

	private static boolean isCompatible(Class<?>[] paramTypes, Object[] args) {
		for (int i = 0; i < paramTypes.length; i++) {
			Class<?> type = paramTypes[i];
			Object arg = args[i];
			if (arg == null) {
				if (type.isPrimitive())
					return false;
				continue;
			}
			if (type.isPrimitive())
				type = boxedType(type);
			if (!type.isInstance(arg))
				return false;
		}
		return true;
	}

	private static Class<?> boxedType(Class<?> type) {
		if (type == int.class)
			return Integer.class;
		if (type == long.class)
			return Long.class;
		if (type == boolean.class)
			return Boolean.class;
		if (type == float.class)
			return Float.class;
		if (type == double.class)
			return Double.class;
		if (type == short.class)
			return Short.class;
		if (type == byte.class)
			return Byte.class;
		if (type == char.class)
			return Character.class;
		return Void.class;
	}
}
