/*
 * Carries a request body to the collector and reports the outcome; EventBatcher sends through it.
 */
package io.garrivo.analytics.collector

import analytics.collector.client.HttpResult

interface Transport {
    /** Posts [body] to [path] under the collector's base URL with [headers]; never throws for I/O. */
    fun post(path: String, body: ByteArray, headers: Map<String, String>): HttpResult
}
