// Stand-in for Realm's OrderedCollectionChangeSet: what changed in results of the in-memory store
// between two commits, found by comparing rows by identity (moved rows count as deleted and
// inserted) and, for rows in both, by a fingerprint of their fields.
package io.realm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class OrderedCollectionChangeSet {

    /** A run of adjacent indices. */
    public static final class Range {
        public final int startIndex;
        public final int length;

        Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }

        @Override
        public String toString() {
            return "Range{startIndex=" + startIndex + ", length=" + length + "}";
        }
    }

    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    private OrderedCollectionChangeSet(int[] deletions, int[] insertions, int[] changes) {
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    /** Indices in the old collection of the rows that left it. */
    public int[] getDeletions() {
        return deletions.clone();
    }

    /** Indices in the new collection of the rows that joined it. */
    public int[] getInsertions() {
        return insertions.clone();
    }

    /** Indices in the new collection of the rows whose fields changed. */
    public int[] getChanges() {
        return changes.clone();
    }

    public Range[] getDeletionRanges() {
        return ranges(deletions);
    }

    public Range[] getInsertionRanges() {
        return ranges(insertions);
    }

    public Range[] getChangeRanges() {
        return ranges(changes);
    }

    @Override
    public String toString() {
        return "OrderedCollectionChangeSet{deletions=" + java.util.Arrays.toString(deletions)
                + ", insertions=" + java.util.Arrays.toString(insertions)
                + ", changes=" + java.util.Arrays.toString(changes) + "}";
    }

    boolean isEmpty() {
        return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
    }

    static OrderedCollectionChangeSet diff(List<?> before, List<String> beforePrints, List<?> after, List<String> afterPrints) {
        Map<Object, Integer> oldAt = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) oldAt.put(before.get(i), i);
        Map<Object, Integer> newAt = new IdentityHashMap<>();
        for (int i = 0; i < after.size(); i++) newAt.put(after.get(i), i);

        // Rows in both, in old and in new order; a row whose place among them differs has moved
        // (so does a row that a list holds more or fewer times than before).
        List<Object> keptOld = new ArrayList<>();
        for (Object row : before) if (newAt.containsKey(row)) keptOld.add(row);
        List<Object> keptNew = new ArrayList<>();
        for (Object row : after) if (oldAt.containsKey(row)) keptNew.add(row);
        Map<Object, Boolean> moved = new IdentityHashMap<>();
        for (int k = 0; k < Math.max(keptNew.size(), keptOld.size()); k++) {
            Object now = k < keptNew.size() ? keptNew.get(k) : null;
            Object then = k < keptOld.size() ? keptOld.get(k) : null;
            if (now == then) continue;
            if (now != null) moved.put(now, true);
            if (then != null) moved.put(then, true);
        }

        List<Integer> deletions = new ArrayList<>();
        for (int i = 0; i < before.size(); i++) {
            Object row = before.get(i);
            if (!newAt.containsKey(row) || moved.containsKey(row)) deletions.add(i);
        }
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        for (int j = 0; j < after.size(); j++) {
            Object row = after.get(j);
            Integer i = oldAt.get(row);
            if (i == null || moved.containsKey(row)) {
                insertions.add(j);
            } else if (beforePrints == null || !beforePrints.get(i).equals(afterPrints.get(j))) {
                changes.add(j);
            }
        }
        return new OrderedCollectionChangeSet(toArray(deletions), toArray(insertions), toArray(changes));
    }

    private static int[] toArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    private static Range[] ranges(int[] indices) {
        List<Range> out = new ArrayList<>();
        int i = 0;
        while (i < indices.length) {
            int start = indices[i];
            int length = 1;
            while (i + length < indices.length && indices[i + length] == start + length) length++;
            out.add(new Range(start, length));
            i += length;
        }
        return out.toArray(new Range[0]);
    }
}
