// Stand-in for Realm's file format: writes the objects of an in-memory store to a file
// (Realm.writeCopyTo) and reads them back when a store of that name is first opened. Models are
// not Serializable, so each object is dumped as a map of field name to value, with links and
// list members written as references to other dumped objects.
package io.realm;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StoreFile {

    private static final String HEADER = "io.realm stand-in store v1";

    private StoreFile() {
    }

    /** A link to the dumped object with this index. */
    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final int id;

        Ref(int id) {
            this.id = id;
        }
    }

    /** A RealmList: its members, each a plain value or a Ref. */
    private static final class Items implements Serializable {
        private static final long serialVersionUID = 1L;
        final ArrayList<Object> values = new ArrayList<>();
    }

    /** The file of this store name in the app's files dir, or null when no app is running. */
    static File locate(String name) {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            File dir = app instanceof Context ? ((Context) app).getFilesDir() : null;
            return dir == null ? null : new File(dir, name);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    static void write(Store store, File file) throws IOException {
        Map<Class<?>, List<Object>> tables = store.snapshot();
        Map<Object, Integer> ids = new IdentityHashMap<>();
        List<Object> order = new ArrayList<>();
        LinkedHashMap<String, ArrayList<Integer>> tableIds = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) {
            ArrayList<Integer> rowIds = new ArrayList<>();
            for (Object row : e.getValue()) rowIds.add(id(row, ids, order));
            tableIds.put(e.getKey().getName(), rowIds);
        }
        ArrayList<String> classNames = new ArrayList<>();
        ArrayList<HashMap<String, Object>> values = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {  // order grows as links are found
            Object object = order.get(i);
            HashMap<String, Object> fields = new HashMap<>();
            for (Field f : Fields.all(object.getClass())) {
                if (fields.containsKey(f.getName())) continue;
                Object encoded = encode(Fields.get(f, object), ids, order);
                if (encoded != SKIP) fields.put(f.getName(), encoded);
            }
            classNames.add(object.getClass().getName());
            values.add(fields);
        }
        // This stub writes the snapshot with Java object serialization, as field-name maps with
        // Ref links, so its file can be read back only by this stub; Realm.writeCopyTo writes a
        // file in Realm's own database format instead.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeUTF(HEADER);
            out.writeLong(store.schemaVersion);
            out.writeObject(classNames);
            out.writeObject(values);
            out.writeObject(tableIds);
        }
    }

    private static final Object SKIP = new Object();

    private static int id(Object object, Map<Object, Integer> ids, List<Object> order) {
        Integer id = ids.get(object);
        if (id == null) {
            id = order.size();
            ids.put(object, id);
            order.add(object);
        }
        return id;
    }

    private static Object encode(Object value, Map<Object, Integer> ids, List<Object> order) {
        if (value instanceof RealmObject) return new Ref(id(value, ids, order));
        if (value instanceof RealmList) {
            Items items = new Items();
            for (Object item : (RealmList<?>) value) {
                Object encoded = encode(item, ids, order);
                items.values.add(encoded == SKIP ? null : encoded);
            }
            return items;
        }
        boolean plain = value == null || value instanceof String || value instanceof Boolean
                || value instanceof Character || value instanceof Date || value instanceof byte[]
                || value instanceof Enum || (value instanceof Number && value.getClass().getName().startsWith("java."));
        return plain ? value : SKIP;
    }

    /** Reads a file written by write() into tables; returns the schema version it was written with. */
    @SuppressWarnings("unchecked")
    static long read(File file, Map<Class<?>, List<Object>> tables) {
        ClassLoader loader = StoreFile.class.getClassLoader();
        try (ObjectInputStream in = new LoaderStream(new BufferedInputStream(new FileInputStream(file)), loader)) {
            if (!HEADER.equals(in.readUTF())) throw new IOException("not a file written by Realm.writeCopyTo");
            long version = in.readLong();
            List<String> classNames = (List<String>) in.readObject();
            List<Map<String, Object>> values = (List<Map<String, Object>>) in.readObject();
            Map<String, List<Integer>> tableIds = (Map<String, List<Integer>>) in.readObject();
            Object[] objects = new Object[classNames.size()];
            for (int i = 0; i < objects.length; i++) {
                Class<?> type = load(classNames.get(i), loader);
                objects[i] = type == null ? null : Fields.newInstance(type);
            }
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] == null) continue;
                for (Map.Entry<String, Object> e : values.get(i).entrySet()) {
                    Field f = Fields.find(objects[i].getClass(), e.getKey());
                    // A stored field that the model no longer has is skipped here, and one whose
                    // type no longer fits is left at its default below, so reading goes on. Realm
                    // does not go on like this: when the stored schema differs from the model and
                    // no migration is set, it throws RealmMigrationNeededException.
                    if (f == null) continue;  // field no longer in the model
                    try {
                        Fields.set(f, objects[i], decode(e.getValue(), objects));
                    } catch (IllegalArgumentException typeChanged) {
                        // left at its default; a migration may fill it
                    }
                }
            }
            for (Map.Entry<String, List<Integer>> e : tableIds.entrySet()) {
                Class<?> type = load(e.getKey(), loader);
                if (type == null) continue;
                List<Object> rows = tables.computeIfAbsent(type, t -> new ArrayList<>());
                for (int id : e.getValue()) {
                    if (objects[id] != null) rows.add(objects[id]);
                }
            }
            return version;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalStateException("Could not read Realm file " + file, e);
        }
    }

    private static Object decode(Object value, Object[] objects) {
        if (value instanceof Ref) return objects[((Ref) value).id];
        if (value instanceof Items) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : ((Items) value).values) list.add(decode(item, objects));
            return list;
        }
        return value;
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Resolves classes (Ref, Items, app enums) through the loader of the stand-in. */
    private static final class LoaderStream extends ObjectInputStream {
        private final ClassLoader loader;

        LoaderStream(InputStream in, ClassLoader loader) throws IOException {
            super(in);
            this.loader = loader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
