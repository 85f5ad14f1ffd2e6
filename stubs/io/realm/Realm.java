// Stand-in for Realm Java's io.realm.Realm: one in-memory object store per process, shared by all threads.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

/**
 * Stored objects are copies of what was written; objects read back are the stored ones, so a
 * change made to them in a transaction stays, and a later write with the same key shows in them.
 */
public class Realm implements Closeable {

    private static final Map<Class<?>, Map<Object, RealmObject>> STORE = new HashMap<>();
    // Write transactions run one at a time, across threads.
    private static final ReentrantLock WRITE = new ReentrantLock();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void beginTransaction() {
        WRITE.lock();
    }

    public void commitTransaction() {
        WRITE.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void insertOrUpdate(RealmObject object) {
        copyToRealmOrUpdate(object);
    }

    /** Stores a copy, replacing the fields of the stored object with the same @PrimaryKey value. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (STORE) {
            Map<Object, RealmObject> table = STORE.get(object.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                STORE.put(object.getClass(), table);
            }
            Field key = primaryKey(object.getClass());
            Object id = key == null ? new Object() : get(key, object);
            RealmObject stored = table.get(id);
            if (stored == null) {
                stored = newInstance(object.getClass());
                table.put(id, stored);
            }
            copy(object, stored);
            return (E) stored;
        }
    }

    /** An unmanaged copy: changes to it reach the store only when it is written again. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (STORE) {
            return (E) copy(object, newInstance(object.getClass()));
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (STORE) {
            STORE.remove(clazz);
        }
    }

    @Override
    public void close() {
    }

    static void remove(RealmObject object) {
        synchronized (STORE) {
            Map<Object, RealmObject> table = STORE.get(object.getClass());
            if (table != null) table.values().remove(object);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> snapshot(Class<E> clazz) {
        synchronized (STORE) {
            Map<Object, RealmObject> table = STORE.get(clazz);
            return table == null ? new ArrayList<E>() : new ArrayList<>((java.util.Collection<E>) table.values());
        }
    }

    static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return get(c.getDeclaredField(name), object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "'");
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }

    static int compare(Object a, Object b) {
        return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) return f;
            }
        }
        return null;
    }

    private static RealmObject copy(RealmObject from, RealmObject to) {
        for (Class<?> c = from.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object value = get(f, from);
                try {
                    f.set(to, value instanceof byte[] ? ((byte[]) value).clone() : value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return to;
    }

    private static Object get(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
