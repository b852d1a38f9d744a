// Stand-in for the Firebase Realtime Database snapshot: a copy of one node of the in-memory tree,
// read back as Firebase does (beans through their no-arg constructor and setters).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    public DataSnapshot child(String path) {
        Object child = node;
        for (String key : FirebaseDatabase.split(path)) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
        }
        return new DataSnapshot(child);
    }

    public boolean exists() {
        return node != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Object child : children(node).values()) {
            children.add(new DataSnapshot(child));
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(node, valueType);
    }

    /** The type is the argument of the caller's anonymous GenericTypeIndicator subclass. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> t) {
        Type type = ((ParameterizedType) t.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return (T) convert(node, type);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (List.class.isAssignableFrom(raw)) {
                List<Object> list = new ArrayList<>();
                for (Object child : children(node).values()) {
                    list.add(convert(child, args[0]));
                }
                return list;
            }
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> e : children(node).entrySet()) {
                    map.put(e.getKey(), convert(e.getValue(), args[1]));
                }
                return map;
            }
        }
        if (!(type instanceof Class)) {
            throw new DatabaseException("Unsupported type " + type);
        }
        Class<?> c = (Class<?>) type;
        if (c.isInstance(node)) {
            return node;
        }
        if (node instanceof Number) {
            Number n = (Number) node;
            if (c == Integer.class || c == int.class) {
                return n.intValue();
            } else if (c == Long.class || c == long.class) {
                return n.longValue();
            } else if (c == Double.class || c == double.class) {
                return n.doubleValue();
            } else if (c == Float.class || c == float.class) {
                return n.floatValue();
            }
        }
        if (c == boolean.class && node instanceof Boolean) {
            return node;
        }
        if (!(node instanceof Map) || c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c)) {
            throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + c.getName());
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Object> properties = children(node);
            // Only public setters are filled; Firebase also fills public fields and honours
            // @PropertyName and @Exclude, which this stub ignores.
            for (Method m : c.getMethods()) {
                String name = m.getName();
                if (name.startsWith("set") && name.length() > 3 && m.getParameterTypes().length == 1) {
                    String property = FirebaseDatabase.propertyName(name, 3);
                    if (properties.containsKey(property)) {
                        m.invoke(bean, convert(properties.get(property), m.getGenericParameterTypes()[0]));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to convert to " + c.getName(), e);
        }
    }
}
