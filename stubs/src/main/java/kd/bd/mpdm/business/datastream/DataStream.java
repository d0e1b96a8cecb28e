/*
 * Stand-in for the sibling module: a stream of rows (value arrays in the order of a RowMeta) of a
 * local job, held in memory. Each operation works its rows out when it is called and gives a new
 * stream laid out as its function's result RowMeta. Keys compare by value (RowDataSet.keyOf); a row
 * with a null key joins no other row.
 */
package kd.bd.mpdm.business.datastream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.standin.RowDataSet;

public class DataStream {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    DataStream(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Object[]> rows() {
        return rows;
    }

    /** A second stream of the same rows, independent of this one. */
    public DataStream copy() {
        List<Object[]> copied = new ArrayList<>();
        for (Object[] values : rows) {
            copied.add(values.clone());
        }
        return new DataStream(rowMeta, copied);
    }

    public DataStream map(CommonMapFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows) {
            result.add(function.map(values));
        }
        return new DataStream(function.getResultRowMeta(), result);
    }

    /** reduce is called once per group of rows with the same key values (null is a key value too). */
    public DataStream reduceGroup(String[] keys, CommonGroupReduceFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups(rows, rowMeta, keys).values()) {
            function.reduce(group.iterator(), result::add);
        }
        return new DataStream(function.getResultRowMeta(), result);
    }

    /** combine runs on the rows of each key group, then reduce on the combined rows of each group. */
    public DataStream combineReduceGroup(String[] keys, CommonGroupCombineReduceFunction function) {
        List<Object[]> combined = new ArrayList<>();
        for (List<Object[]> group : groups(rows, rowMeta, keys).values()) {
            function.combine(group.iterator(), combined::add);
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups(combined, rowMeta, keys).values()) {
            function.reduce(group.iterator(), result::add);
        }
        return new DataStream(function.getResultRowMeta(), result);
    }

    /**
     * coGroup is called once per key of either side (item1 a field of this stream, item2 of the
     * right one) with the rows of both sides; a side without the key gives no rows, and a key with a
     * null value meets no rows of the other side.
     */
    public DataStream coGroup(DataStream right, List<Tuple<String, String>> on, CommonCoGroupFunction function) {
        String[] leftKeys = new String[on.size()];
        String[] rightKeys = new String[on.size()];
        for (int i = 0; i < on.size(); i++) {
            leftKeys[i] = on.get(i).item1;
            rightKeys[i] = on.get(i).item2;
        }
        Map<List<Object>, List<Object[]>> leftGroups = groups(rows, rowMeta, leftKeys);
        Map<List<Object>, List<Object[]>> rightGroups = groups(right.rows, right.rowMeta, rightKeys);
        List<Object[]> result = new ArrayList<>();
        List<Object[]> none = Collections.emptyList();
        for (Map.Entry<List<Object>, List<Object[]>> left : leftGroups.entrySet()) {
            List<Object[]> matched = left.getKey().contains(null) ? none : rightGroups.getOrDefault(left.getKey(), none);
            function.coGroup(left.getValue().iterator(), matched.iterator(), result::add);
        }
        for (Map.Entry<List<Object>, List<Object[]>> rightGroup : rightGroups.entrySet()) {
            if (rightGroup.getKey().contains(null) || !leftGroups.containsKey(rightGroup.getKey())) {
                function.coGroup(none.iterator(), rightGroup.getValue().iterator(), result::add);
            }
        }
        return new DataStream(function.getResultRowMeta(), result);
    }

    /** A join of this stream (left) with another; the broadcast flag changes nothing here. */
    public JoinedDataStream join(DataStream right, JoinType joinType, boolean broadcast) {
        return new JoinedDataStream(this, right, joinType);
    }

    private static Map<List<Object>, List<Object[]>> groups(List<Object[]> rows, RowMeta rowMeta, String[] keys) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] values : rows) {
            groups.computeIfAbsent(key(values, rowMeta, keys), k -> new ArrayList<>()).add(values);
        }
        return groups;
    }

    private static List<Object> key(Object[] values, RowMeta rowMeta, String[] keys) {
        List<Object> key = new ArrayList<>(keys.length);
        for (String field : keys) {
            int index = rowMeta.getFieldIndex(field);
            if (index < 0) {
                throw new IllegalArgumentException("No field " + field + " in the stream");
            }
            key.add(RowDataSet.keyOf(values[index]));
        }
        return key;
    }

    /** The join being set up: on adds a pair of key fields (left, right); with makes the stream. */
    public static class JoinedDataStream {
        private final DataStream left;
        private final DataStream right;
        private final JoinType joinType;
        private final List<String> leftKeys = new ArrayList<>();
        private final List<String> rightKeys = new ArrayList<>();

        JoinedDataStream(DataStream left, DataStream right, JoinType joinType) {
            this.left = left;
            this.right = right;
            this.joinType = joinType;
        }

        public JoinedDataStream on(String leftField, String rightField) {
            leftKeys.add(leftField);
            rightKeys.add(rightField);
            return this;
        }

        /** Inner join: one output row per left row and matching right row, in the left rows' order. */
        public DataStream with(CommonJoinFunction function) {
            if (joinType != JoinType.INNER) {
                throw new UnsupportedOperationException("Join type not supported by the stand-in: " + joinType);
            }
            Map<List<Object>, List<Object[]>> rightGroups = groups(right.rows, right.rowMeta, rightKeys.toArray(new String[0]));
            String[] keys = leftKeys.toArray(new String[0]);
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : left.rows) {
                List<Object> key = key(values, left.rowMeta, keys);
                if (key.contains(null)) {
                    continue;
                }
                for (Object[] rightValues : rightGroups.getOrDefault(key, Collections.emptyList())) {
                    result.add(function.join(values, rightValues));
                }
            }
            return new DataStream(function.getResultRowMeta(), result);
        }
    }
}
