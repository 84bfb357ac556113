/*
 * A pool of the ids 1..size: alloc hands out the lowest free id, or -1 when all are taken, and
 * free returns an id to the pool.
 */
package com.privonor.android.mobile;

public final class FreeIdList {
    private final boolean[] used;

    public FreeIdList(int size) {
        used = new boolean[size];
    }

    public synchronized int alloc() {
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return i + 1;
            }
        }
        return -1;
    }

    public synchronized void free(int id) {
        if (id > 0 && id <= used.length) {
            used[id - 1] = false;
        }
    }
}
