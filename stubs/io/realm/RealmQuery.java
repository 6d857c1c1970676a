// Stand-in for Realm's RealmQuery: conditions on fields of one model class of the in-memory
// store, found by name (link paths such as "user.userName" follow linked objects; a null link
// does not match). Conditions are ANDed; or() starts a new AND group, so AND binds tighter than
// OR; not() negates only the next condition.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {

    private final Store store;
    private final Class<E> type;
    /** OR of AND groups. */
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private boolean negateNext;
    /** The rows a query over a list looks at; null for a query over the whole store. */
    private final Supplier<List<E>> rows;

    RealmQuery(Store store, Class<E> type) {
        this(store, type, null);
    }

    RealmQuery(Store store, Class<E> type, Supplier<List<E>> rows) {
        this.store = store;
        this.type = type;
        this.rows = rows;
        groups.add(new ArrayList<>());
    }

    // ----- equality

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return add(field, Kind.TEXT, v -> sameText((String) v, value, casing));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, Kind.NUMBER, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, Kind.NUMBER, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String field, Double value) {
        return add(field, Kind.NUMBER, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, Kind.BOOLEAN, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return notEqualTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String field, String value, Case casing) {
        return add(field, Kind.TEXT, v -> !sameText((String) v, value, casing));
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return add(field, Kind.NUMBER, v -> !sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Long value) {
        return add(field, Kind.NUMBER, v -> !sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Double value) {
        return add(field, Kind.NUMBER, v -> !sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        return add(field, Kind.BOOLEAN, v -> value == null ? v != null : !value.equals(v));
    }

    // ----- other conditions

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    /** Substring match; Case.INSENSITIVE ignores case. */
    public RealmQuery<E> contains(String field, String value, Case casing) {
        // Here the case of every letter is ignored, while Realm's Case.INSENSITIVE covers only
        // Latin-1 characters.
        return add(field, Kind.TEXT, v -> v != null && value != null && (casing == Case.INSENSITIVE
                ? lower((String) v).contains(lower(value)) : ((String) v).contains(value)));
    }

    public RealmQuery<E> in(String field, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        List<String> accepted = Arrays.asList(values.clone());
        return add(field, Kind.TEXT, accepted::contains);
    }

    /** Inclusive range on a number field. */
    public RealmQuery<E> between(String field, long from, long to) {
        return add(field, Kind.NUMBER, v -> v != null && Fields.compare(v, from) >= 0 && Fields.compare(v, to) <= 0);
    }

    public RealmQuery<E> isNull(String field) {
        return add(field, Kind.ANY, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, Kind.ANY, v -> v != null);
    }

    /** An empty string or list; null counts as empty. */
    public RealmQuery<E> isEmpty(String field) {
        return add(field, Kind.SIZED, v -> size(v) == 0);
    }

    /** A non-empty string or list. */
    public RealmQuery<E> isNotEmpty(String field) {
        return add(field, Kind.SIZED, v -> size(v) > 0);
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> or() {
        negateNext = false;
        groups.add(new ArrayList<>());
        return this;
    }

    // ----- results

    public RealmResults<E> findAll() {
        Predicate<Object> filter = filter();
        return new RealmResults<>(store, type, () -> select(filter), null, null);
    }

    /** The first match in insertion order, or null. */
    public E findFirst() {
        List<E> rows = select(filter());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return select(filter()).size();
    }

    /** The largest value of a number field among the matches, or null when there is none. */
    public Number max(String field) {
        return extreme(field, 1);
    }

    /** The smallest value of a number field among the matches, or null when there is none. */
    public Number min(String field) {
        return extreme(field, -1);
    }

    /** The sum of a number field over the matches (0 when nothing matches). */
    public Number sum(String field) {
        Field[] chain = numberPath(field);
        boolean floating = Fields.isFloating(chain[chain.length - 1].getType());
        long whole = 0;
        double real = 0;
        for (E row : select(filter())) {
            Object v = Fields.follow(row, chain);
            if (v instanceof Number) {
                whole += ((Number) v).longValue();
                real += ((Number) v).doubleValue();
            }
        }
        return floating ? (Number) real : (Number) whole;
    }

    // ----- inner workings

    private enum Kind { TEXT, NUMBER, BOOLEAN, SIZED, ANY }

    private List<E> select(Predicate<Object> filter) {
        if (rows == null) return store.select(type, filter);
        List<E> found = new ArrayList<>();
        for (E row : rows.get()) if (filter.test(row)) found.add(row);
        return found;
    }

    private RealmQuery<E> add(String field, Kind kind, Predicate<Object> test) {
        // Conditions on an empty list are dropped without checking the field, while Realm throws
        // IllegalArgumentException for a field name not in the schema.
        if (type == null) return this; // a query over an empty list: there is no row to test
        Field[] chain = Fields.path(type, field);
        Class<?> t = chain[chain.length - 1].getType();
        boolean fits;
        switch (kind) {
            case TEXT: fits = t == String.class; break;
            case NUMBER: fits = Fields.isNumber(t); break;
            case BOOLEAN: fits = Fields.isBoolean(t); break;
            case SIZED: fits = t == String.class || List.class.isAssignableFrom(t) || t == byte[].class; break;
            default: fits = true;
        }
        if (!fits) {
            throw new IllegalArgumentException("Field '" + field + "' of " + type.getSimpleName() + " is "
                    + t.getSimpleName() + ", which this condition does not apply to");
        }
        boolean negate = negateNext;
        negateNext = false;
        groups.get(groups.size() - 1).add(row -> {
            Object v = Fields.follow(row, chain);
            return negate != (v != Fields.MISSING && test.test(v));
        });
        return this;
    }

    /** The conditions so far, frozen so that later calls on this query do not change results. */
    private Predicate<Object> filter() {
        List<List<Predicate<Object>>> frozen = new ArrayList<>();
        for (List<Predicate<Object>> group : groups) frozen.add(new ArrayList<>(group));
        return row -> {
            for (List<Predicate<Object>> group : frozen) {
                boolean all = true;
                for (Predicate<Object> condition : group) {
                    if (!condition.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) return true;
            }
            return false;
        };
    }

    private Number extreme(String field, int sign) {
        Field[] chain = numberPath(field);
        Number best = null;
        for (E row : select(filter())) {
            Object v = Fields.follow(row, chain);
            if (v instanceof Number && (best == null || sign * Fields.compare(v, best) > 0)) best = (Number) v;
        }
        if (best == null) return null;
        return Fields.isIntegral(best) ? (Number) best.longValue() : (Number) best.doubleValue();
    }

    private Field[] numberPath(String field) {
        Field[] chain = Fields.path(type, field);
        if (!Fields.isNumber(chain[chain.length - 1].getType())) {
            throw new IllegalArgumentException("Field '" + field + "' of " + type.getSimpleName() + " is not a number");
        }
        return chain;
    }

    private static boolean sameText(String a, String b, Case casing) {
        if (a == null || b == null) return a == b;
        // As in contains, any letter's case is ignored here, not only Latin-1 as in Realm.
        return casing == Case.INSENSITIVE ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    private static boolean sameNumber(Object v, Number value) {
        if (v == null || value == null) return v == value;
        return Fields.compare(v, value) == 0;
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private static int size(Object v) {
        if (v == null) return 0;
        if (v instanceof String) return ((String) v).length();
        if (v instanceof byte[]) return ((byte[]) v).length;
        return ((List<?>) v).size();
    }
}
