/*
 * The durable queue that EventBatcher drains: rows are read from the front and removed by row id.
 */
package io.garrivo.analytics.collector

import analytics.collector.client.QueuedEvent

interface EventQueue {
    /** The oldest rows, at most [limit], sharing the first row's context and within [byteLimit]. */
    fun frontBatch(limit: Int, byteLimit: Int): List<QueuedEvent>

    /** The row with [rowId], or null when it is gone. */
    fun getEvent(rowId: Long): QueuedEvent?

    fun deleteByRowIds(rowIds: Collection<Long>)

    /** The number of queued rows. */
    fun size(): Int

    /** Deletes the rows created before [cutoffMs] and returns how many there were. */
    fun pruneOld(cutoffMs: Long): Int
}
