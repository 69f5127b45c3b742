// Stand-in for ObjectBox's io.objectbox.query.QueryBuilder (see io.objectbox.BoxStore). Conditions
// test the stored value of a property; a record without a value for it matches none of them.
package io.objectbox.query;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import io.objectbox.Box;

import io.objectbox.Property;

public class QueryBuilder<T> {
    /** Order flag: largest first. */
    public static final int DESCENDING = 1;

    private final Box<T> box;
    private Predicate<Map<Integer, Object>> filter = record -> true;
    private Comparator<Map<Integer, Object>> order;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    private QueryBuilder<T> where(Property<T> property, Predicate<Object> test) {
        int id = property.getId();
        filter = filter.and(record -> record.get(id) != null && test.test(record.get(id)));
        return this;
    }

    /** Booleans and dates are stored as numbers, so all of them compare as longs. */
    private static long number(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
    }

    public QueryBuilder<T> equal(Property<T> property, String value) {
        return where(property, stored -> stored.equals(value));
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        return where(property, stored -> number(stored) == value);
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return equal(property, value ? 1L : 0L);
    }

    public QueryBuilder<T> notEqual(Property<T> property, String value) {
        return where(property, stored -> !stored.equals(value));
    }

    public QueryBuilder<T> notEqual(Property<T> property, long value) {
        return where(property, stored -> number(stored) != value);
    }

    /** Case-insensitive. */
    public QueryBuilder<T> contains(Property<T> property, String value) {
        String part = value.toLowerCase(Locale.ROOT);
        return where(property, stored -> ((String) stored).toLowerCase(Locale.ROOT).contains(part));
    }

    public QueryBuilder<T> greater(Property<T> property, long value) {
        return where(property, stored -> number(stored) > value);
    }

    /** Orders by the property, smallest first unless flags hold DESCENDING; missing values come first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public QueryBuilder<T> order(Property<T> property, int flags) {
        int id = property.getId();
        Comparator<Map<Integer, Object>> by = Comparator.comparing(record -> (Comparable) record.get(id),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        if ((flags & DESCENDING) != 0) by = by.reversed();
        order = order == null ? by : order.thenComparing(by);
        return this;
    }

    public Query<T> build() {
        return new Query<>(box, filter, order);
    }
}
