/*
 * Stand-in for the host platform: new ids, from the store's one increasing sequence.
 */
package kd.bos.id;

import kd.bos.standin.DataStore;

public class ID {

    public static long genLongId() {
        return DataStore.nextId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }
}
