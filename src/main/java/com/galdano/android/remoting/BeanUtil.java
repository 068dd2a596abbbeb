package com.galdano.android.remoting;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes bean properties through public getters and setters. A property "name" is read
 * by getName() (or isName() for booleans) and written by a setName(x) whose parameter accepts the
 * value; methods marked {@link Transient} are not properties.
 */
public class BeanUtil {

    /**
     * @param includeSuperClasses also read getters declared by superclasses
     * @param deepCopy            copy nested maps, collections and arrays, and turn nested beans
     *                            into maps of their properties
     */
    public static Map<String, Object> getProperties(Object object, boolean includeSuperClasses, boolean deepCopy) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        for (Method method : methods(object.getClass(), includeSuperClasses)) {
            String name = method.getName();
            if (method.getParameterTypes().length != 0 || name.equals("getClass")) {
                continue;
            }
            String property;
            if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            } else {
                continue;
            }
            Object value = invoke(object, method);
            properties.put(Character.toLowerCase(property.charAt(0)) + property.substring(1),
                    deepCopy ? copy(value, includeSuperClasses) : value);
        }
        return properties;
    }

    /**
     * Sets every entry that has a setter accepting its value.
     *
     * @return the entries no setter took
     */
    public static Map<String, Object> setProperties(Object object, Map<String, ? extends Object> properties, boolean includeSuperClasses) {
        HashMap<String, Object> rest = new HashMap<String, Object>();
        Method[] methods = methods(object.getClass(), includeSuperClasses);
        for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
            if (!setProperty(object, methods, entry.getKey(), entry.getValue())) {
                rest.put(entry.getKey(), entry.getValue());
            }
        }
        return rest;
    }

    /**
     * Builds a bean with the class's no-arg constructor and sets the map's entries on it. A bean
     * with a setCreationParameters(Map) setter (a model) also keeps the map itself. A null map
     * gives null.
     */
    public static <T> T objectFromMap(Map<String, ? extends Object> map, Class<T> type) {
        if (map == null) {
            return null;
        }
        T object;
        try {
            object = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        }
        Method[] methods = methods(type, true);
        setProperty(object, methods, "creationParameters", map);
        setProperties(object, map, true);
        return object;
    }

    private static Method[] methods(Class<?> type, boolean includeSuperClasses) {
        ArrayList<Method> methods = new ArrayList<Method>();
        for (Method method : includeSuperClasses ? type.getMethods() : type.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !method.isBridge()
                    && !method.isAnnotationPresent(Transient.class)) {
                methods.add(method);
            }
        }
        return methods.toArray(new Method[methods.size()]);
    }

    private static boolean setProperty(Object object, Method[] methods, String property, Object value) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : methods) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.getName().equals(name) && parameters.length == 1) {
                Object converted = convert(value, parameters[0]);
                if (converted != null || (value == null && !parameters[0].isPrimitive())) {
                    invoke(object, method, converted);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the value as the given parameter type, or null when it does not fit. Numbers fit
     * Integer, Long and Double (and their primitives).
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type.isPrimitive() ? wrapper(type).isInstance(value) : type.isInstance(value)) {
            return value;
        }
        if (!(value instanceof Number)) {
            return null;
        }
        Number number = (Number) value;
        Class<?> wrapper = type.isPrimitive() ? wrapper(type) : type;
        if (wrapper == Integer.class) return number.intValue();
        if (wrapper == Long.class) return number.longValue();
        if (wrapper == Double.class) return number.doubleValue();
        return null;
    }

    /**
     * The boxed class of a primitive type, read off the default element of a one-element array.
     */
    private static Class<?> wrapper(Class<?> primitive) {
        return Array.get(Array.newInstance(primitive, 1), 0).getClass();
    }

    private static Object copy(Object value, boolean includeSuperClasses) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            return value;
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue(), includeSuperClasses));
            }
            return map;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                list.add(copy(item, includeSuperClasses));
            }
            return list;
        }
        if (value.getClass().isArray()) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(copy(Array.get(value, i), includeSuperClasses));
            }
            return list;
        }
        return getProperties(value, includeSuperClasses, true);
    }

    private static Object invoke(Object object, Method method, Object... arguments) {
        try {
            return method.invoke(object, arguments);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(method.getName() + " failed", e.getCause());
        }
    }
}
