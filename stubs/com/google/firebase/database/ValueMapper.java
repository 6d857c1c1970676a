// Stand-in for Firebase Realtime Database: converts app values to the stored tree and back.
// Stored form: LinkedHashMap<String, Object> for objects and lists (lists keyed "0", "1", ...),
// String, Long (any whole number), Double, Boolean. Empty maps and nulls are absent.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts app values into the stored tree on write, and stored data back into maps, lists, leaves
 * or model objects on read, using reflection over public getters, setters and fields. This differs
 * from the library in three ways. Reading a stored Double into an int or long throws here, where
 * the library narrows an in-range value. A map that is not list-like yields its values when read
 * as a List, where the library fails. Stored properties that have no setter or field on the model
 * are dropped silently, without the warning the library logs.
 */
final class ValueMapper {
    private ValueMapper() {
    }

    // ---- app value -> stored tree ----

    static Object toTree(Object value, long now) {
        return toTree(value, now, 0);
    }

    private static Object toTree(Object value, long now, int depth) {
        if (depth > 500) {
            throw new DatabaseException("Exceeded maximum depth of 500, which likely indicates an object cycle");
        }
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return normalizeNumber((Number) value);
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (ServerValue.isTimestamp(map)) return now;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                putIfPresent(out, (String) e.getKey(), toTree(e.getValue(), now, depth + 1));
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putIfPresent(out, String.valueOf(i++), toTree(item, now, depth + 1));
            }
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            for (Map.Entry<String, Object> p : readBean(value).entrySet()) {
                putIfPresent(out, p.getKey(), toTree(p.getValue(), now, depth + 1));
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    static Object normalizeNumber(Number n) {
        if (n instanceof Double || n instanceof Float || n instanceof java.math.BigDecimal) {
            double d = n.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
            return d;
        }
        return n.longValue();
    }

    /** Bean properties: public getters (getX, isX for booleans) and public fields, minus @Exclude. */
    private static Map<String, Object> readBean(Object bean) {
        Class<?> type = bean.getClass();
        Map<String, Object> props = new LinkedHashMap<>();
        try {
            for (Method m : type.getMethods()) {
                String name = getterProperty(m);
                if (name == null || m.isAnnotationPresent(Exclude.class) || fieldExcluded(type, name)) continue;
                m.setAccessible(true);
                props.put(name, m.invoke(bean));
            }
            for (Field f : type.getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Exclude.class)
                        || props.containsKey(f.getName())) continue;
                props.put(f.getName(), f.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to read properties of " + type.getName(), e);
        }
        return props;
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge()
                || m.getDeclaringClass() == Object.class) return null;
        String name = m.getName();
        Class<?> r = m.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && r != void.class) return propertyName(name.substring(3));
        if (name.startsWith("is") && name.length() > 2 && (r == boolean.class || r == Boolean.class)) {
            return propertyName(name.substring(2));
        }
        return null;
    }

    /** "Name" -> "name", "URL" -> "url": the leading capitals are lowered. */
    private static String propertyName(String rest) {
        char[] chars = rest.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static boolean fieldExcluded(Class<?> type, String name) {
        Field f = findField(type, name);
        return f != null && f.isAnnotationPresent(Exclude.class);
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) return f;
            }
        }
        return null;
    }

    // ---- stored tree -> app value ----

    /** A copy the app may change: HashMap, ArrayList for list-like maps, or the leaf itself. */
    static Object plain(Object data) {
        if (!(data instanceof Map)) return data;
        Map<?, ?> map = (Map<?, ?>) data;
        int size = listSize(map);
        if (size >= 0) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < size; i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    /** A map whose keys are all indexes, mostly dense, reads back as a list of (max + 1) items. */
    private static int listSize(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            int index = arrayIndex((String) key);
            if (index < 0) return -1;
            max = Math.max(max, index);
        }
        return max < 2 * map.size() ? max + 1 : -1;
    }

    private static int arrayIndex(String key) {
        if (key.isEmpty() || key.length() > 9 || (key.length() > 1 && key.charAt(0) == '0')) return -1;
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return -1;
        }
        return Integer.parseInt(key);
    }

    static Object fromTree(Object data, Type type) {
        if (data == null) return null;
        if (type instanceof WildcardType) return fromTree(data, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return plain(data);
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            if (Map.class.isAssignableFrom(raw)) return toMap(data, p.getActualTypeArguments()[1]);
            if (Collection.class.isAssignableFrom(raw)) return toList(data, p.getActualTypeArguments()[0]);
            return toBean(data, raw);
        }
        if (!(type instanceof Class)) throw new DatabaseException("Type " + type + " is not supported");
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return plain(data);
        if (c == String.class) return expect(data, String.class, c);
        if (c == Boolean.class || c == boolean.class) return expect(data, Boolean.class, c);
        if (c == Integer.class || c == int.class) {
            long l = wholeNumber(data, c);
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + l);
            }
            return (int) l;
        }
        if (c == Long.class || c == long.class) return wholeNumber(data, c);
        if (c == Double.class || c == double.class) return expect(data, Number.class, c).doubleValue();
        if (c == Float.class || c == float.class) return expect(data, Number.class, c).floatValue();
        if (c == Number.class) return expect(data, Number.class, c);
        if (c.isEnum()) return toEnum(expect(data, String.class, c), c);
        if (Map.class.isAssignableFrom(c)) return toMap(data, Object.class);
        if (Collection.class.isAssignableFrom(c)) return toList(data, Object.class);
        if (c.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        return toBean(data, c);
    }

    private static <V> V expect(Object data, Class<V> stored, Class<?> target) {
        if (stored.isInstance(data)) return stored.cast(data);
        throw new DatabaseException("Failed to convert value of type " + data.getClass().getName()
                + " to " + target.getName());
    }

    private static long wholeNumber(Object data, Class<?> target) {
        Number n = expect(data, Number.class, target);
        if (n instanceof Double) {
            throw new DatabaseException("Failed to convert a value of type java.lang.Double to " + target.getName());
        }
        return n.longValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toEnum(String name, Class<?> c) {
        try {
            return Enum.valueOf((Class<Enum>) c, name);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + name + "\"");
        }
    }

    private static Map<String, Object> toMap(Object data, Type valueType) {
        Map<?, ?> map = expect(data, Map.class, Map.class);
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), fromTree(e.getValue(), valueType));
        return out;
    }

    private static List<Object> toList(Object data, Type itemType) {
        Map<?, ?> map = expect(data, Map.class, List.class);
        int size = listSize(map);
        List<Object> out = new ArrayList<>();
        if (size >= 0) {
            for (int i = 0; i < size; i++) out.add(fromTree(map.get(String.valueOf(i)), itemType));
        } else {
            for (Object item : map.values()) out.add(fromTree(item, itemType));
        }
        return out;
    }

    /** No-argument constructor, then each stored property through its setter or a field. */
    private static Object toBean(Object data, Class<?> type) {
        Map<?, ?> map = expect(data, Map.class, type);
        Object bean;
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create an instance of " + type.getName(), e);
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = (String) e.getKey();
            try {
                Method setter = findSetter(type, key);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, fromTree(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, key);
                if (field != null && !Modifier.isTransient(field.getModifiers())
                        && !field.isAnnotationPresent(Exclude.class)) {
                    field.setAccessible(true);
                    field.set(bean, fromTree(e.getValue(), field.getGenericType()));
                }
                // Properties the class has no place for are skipped.
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set property " + key + " on " + type.getName(), ex);
            }
        }
        return bean;
    }

    private static Method findSetter(Class<?> type, String property) {
        for (Method m : type.getMethods()) {
            String name = m.getName();
            if (name.startsWith("set") && name.length() > 3 && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()
                    && !m.isAnnotationPresent(Exclude.class) && propertyName(name.substring(3)).equals(property)) {
                return m;
            }
        }
        return null;
    }
}
