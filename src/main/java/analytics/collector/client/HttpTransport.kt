/*
 * Posts a body to a path under a base URL with HttpURLConnection and condenses the reply into an
 * HttpResult holding the status, a numeric Retry-After and the error body. Every IOException,
 * whether it occurs while creating the connection or during the exchange, becomes a null-status
 * result. Once a connection is opened, it is disconnected in finally.
 */
package analytics.collector.client

import io.garrivo.analytics.collector.Transport
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * [Transport] over `HttpURLConnection`. An I/O failure never throws:
 * it returns a null-status [HttpResult].
 */
class HttpTransport(
    /** The collector's base URL; a trailing slash is trimmed. */
    private val baseUrl: String,
    private val timeoutMs: Int = 30_000,
) : Transport {

    override fun post(path: String, body: ByteArray, headers: Map<String, String>): HttpResult {
        val connection = try {
            // Trimming the trailing slash keeps paths like /v1/events from producing a double
            // slash; a malformed URL throws MalformedURLException, an IOException, so it is caught
            // too.
            URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            return HttpResult(status = null, error = e.toString())
        }
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.useCaches = false
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Fixed-length mode sends Content-Length from body.size and streams the bytes without
            // buffering them in the connection.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }

            val status = connection.responseCode
            // Only a numeric Retry-After is used; the HTTP-date form fails toLongOrNull and
            // becomes null.
            val retryAfter = connection.getHeaderField("Retry-After")
                ?.trim()?.toLongOrNull()
            // For statuses of 400 and above, inputStream throws, so the body is read from
            // errorStream, which may be null.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            HttpResult(
                status = status,
                retryAfterSeconds = retryAfter,
                // The body is kept only for error statuses.
                error = if (status >= 400) text else null,
            )
        } catch (e: IOException) {
            // Connect failure, timeout, or broken pipe.
            HttpResult(status = null, error = e.toString())
        } finally {
            connection.disconnect()
        }
    }
}
