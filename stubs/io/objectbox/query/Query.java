// Stand-in for ObjectBox's io.objectbox.query.Query (see io.objectbox.BoxStore). Each run reads the
// records committed at that moment.
package io.objectbox.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.objectbox.Box;

public class Query<T> {
    private final Box<T> box;
    private final Predicate<Map<Integer, Object>> filter;
    private final Comparator<Map<Integer, Object>> order;

    Query(Box<T> box, Predicate<Map<Integer, Object>> filter, Comparator<Map<Integer, Object>> order) {
        this.box = box;
        this.filter = filter;
        this.order = order;
    }

    public List<T> find() {
        return find(0, 0);
    }

    /** The matches after the first offset ones, at most limit of them (0 = no limit). */
    public List<T> find(long offset, long limit) {
        Stream<Map<Integer, Object>> matches = box.records().stream().filter(filter);
        if (order != null) matches = matches.sorted(order);
        matches = matches.skip(offset);
        if (limit > 0) matches = matches.limit(limit);
        return matches.map(box::entity).collect(Collectors.toCollection(ArrayList::new));
    }

    /** The first match, or null. */
    public T findFirst() {
        List<T> first = find(0, 1);
        return first.isEmpty() ? null : first.get(0);
    }
}
