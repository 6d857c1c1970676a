// Stand-in for Realm's schema access, used by the in-memory store: finds model fields by name
// (private ones and those of superclasses included), follows link paths such as "user.userName",
// compares values and makes detached copies.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

final class Fields {

    /** What follow() gives when a link on the path is null. */
    static final Object MISSING = new Object();

    private static final Map<Class<?>, List<Field>> ALL = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Field>> KEYS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Field[]>> PATHS = new ConcurrentHashMap<>();

    private Fields() {
    }

    /** The instance fields of a model class and its superclasses. */
    static List<Field> all(Class<?> type) {
        return ALL.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            return Collections.unmodifiableList(fields);
        });
    }

    static Field find(Class<?> type, String name) {
        for (Field f : all(type)) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    /** The field marked @PrimaryKey, or null. */
    static Field primaryKey(Class<?> type) {
        return KEYS.computeIfAbsent(type, t -> all(t).stream()
                .filter(f -> f.isAnnotationPresent(PrimaryKey.class)).findFirst()).orElse(null);
    }

    /** Resolves "a.b.c" from type; every step but the last must be a link to a RealmObject. */
    static Field[] path(Class<?> type, String path) {
        if (path == null) throw new IllegalArgumentException("Non-null field name required");
        return PATHS.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).computeIfAbsent(path, p -> {
            String[] names = p.split("\\.", -1);
            Field[] chain = new Field[names.length];
            Class<?> current = type;
            for (int i = 0; i < names.length; i++) {
                if (i > 0 && !RealmObject.class.isAssignableFrom(current)) {
                    throw new IllegalArgumentException("'" + names[i - 1] + "' in '" + p + "' is not a link");
                }
                Field f = find(current, names[i]);
                if (f == null) {
                    throw new IllegalArgumentException("Invalid field name: '" + names[i] + "' in '" + p
                            + "' does not exist in class " + current.getSimpleName());
                }
                chain[i] = f;
                current = f.getType();
            }
            return chain;
        });
    }

    /** The value at the end of the path, or MISSING when a link on the way is null. */
    static Object follow(Object object, Field[] chain) {
        Object value = object;
        for (Field f : chain) {
            if (value == null) return MISSING;
            value = get(f, value);
        }
        return value;
    }

    static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isNumber(Class<?> t) {
        return t == int.class || t == long.class || t == short.class || t == byte.class
                || t == float.class || t == double.class || Number.class.isAssignableFrom(t);
    }

    static boolean isFloating(Class<?> t) {
        return t == float.class || t == double.class || t == Float.class || t == Double.class;
    }

    static boolean isBoolean(Class<?> t) {
        return t == boolean.class || t == Boolean.class;
    }

    static boolean isIntegral(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    /** Orders values of one field: null first, numbers by value, then booleans, strings, others. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            return isIntegral(x) && isIntegral(y) ? Long.compare(x.longValue(), y.longValue())
                    : Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return 0;
    }

    static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    /** A deep copy that shares nothing managed: linked objects and lists are copied too. */
    @SuppressWarnings("unchecked")
    static Object detach(Object value, Map<Object, Object> done) {
        if (!(value instanceof RealmObject) && !(value instanceof RealmList)) return value;
        Object copy = done.get(value);
        if (copy != null) return copy;
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            done.put(value, list);
            for (Object item : (List<Object>) value) list.add(detach(item, done));
            return list;
        }
        copy = newInstance(value.getClass());
        done.put(value, copy);
        for (Field f : all(value.getClass())) set(f, copy, detach(get(f, value), done));
        return copy;
    }

    /**
     * A text that changes when the object, the objects it links to, or the members of its lists
     * change; results use it to tell which rows changed between commits.
     */
    static String print(Object object) {
        StringBuilder out = new StringBuilder();
        print(object, 0, out);
        return out.toString();
    }

    private static void print(Object value, int depth, StringBuilder out) {
        if (value instanceof RealmObject) {
            out.append('@').append(Integer.toHexString(System.identityHashCode(value)));
            if (depth < 2) {
                out.append('{');
                for (Field f : all(value.getClass())) {
                    print(get(f, value), depth + 1, out);
                    out.append('\u0001');
                }
                out.append('}');
            }
        } else if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                print(item, depth, out);
                out.append('\u0002');
            }
            out.append(']');
        } else if (value instanceof byte[]) {
            out.append(Arrays.toString((byte[]) value));
        } else if (value == null || value instanceof CharSequence || value instanceof Number
                || value instanceof Boolean || value instanceof Character || value instanceof Enum
                || value instanceof Date) {
            out.append(value);
        } else {
            out.append('#').append(Integer.toHexString(System.identityHashCode(value)));
        }
    }
}
