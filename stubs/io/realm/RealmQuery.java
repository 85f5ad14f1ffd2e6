// Stand-in for Realm Java's io.realm.RealmQuery: conditions on model fields, read by reflection.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object object);
    }

    private final Class<E> clazz;
    // Each group is a list of or-ed terms, each term a list of and-ed conditions.
    private final Deque<List<List<Condition>>> groups = new ArrayDeque<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        beginGroup();
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static Condition matchAny(final List<List<Condition>> group) {
        return new Condition() {
            @Override
            public boolean test(Object object) {
                for (List<Condition> term : group) {
                    boolean all = true;
                    for (Condition condition : term) {
                        all = all && condition.test(object);
                    }
                    if (all) return true;
                }
                return false;
            }
        };
    }

    /** Null values equal only null; numbers compare by value, so an int matches a long field. */
    public RealmQuery<E> equalTo(final String fieldName, final Object value) {
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                return Realm.same(Realm.field(object, fieldName), value);
            }
        });
    }

    /** A null field is not equal to a non-null value, so it matches. */
    public RealmQuery<E> notEqualTo(final String fieldName, final Object value) {
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                return !Realm.same(Realm.field(object, fieldName), value);
            }
        });
    }

    public RealmQuery<E> isNull(final String fieldName) {
        return equalTo(fieldName, null);
    }

    public RealmQuery<E> greaterThan(final String fieldName, final long value) {
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                Object fieldValue = Realm.field(object, fieldName);
                return fieldValue instanceof Number && Realm.compare(fieldValue, value) > 0;
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        List<List<Condition>> group = new ArrayList<>();
        group.add(new ArrayList<Condition>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(matchAny(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<Condition>());
        return this;
    }

    public RealmResults<E> findAll() {
        Condition condition = matchAny(groups.peekLast());
        List<E> found = new ArrayList<>();
        for (E object : Realm.snapshot(clazz)) {
            if (condition.test(object)) found.add(object);
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
