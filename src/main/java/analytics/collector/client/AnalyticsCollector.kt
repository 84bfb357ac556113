/*
 * Collects app analytics events into a local SQLite-backed queue and sends them from a single
 * background thread. initialize must run first: it loads persisted state, applies values set
 * before initialization, starts a session, and only then publishes the queue in store, which every
 * other call checks. trackEvent, setUserId and setGlobalProperty change shared state under the
 * lock. Events are stamped with a precomputed common-properties JSON, which is rebuilt whenever
 * the user, session or global properties change. Activity lifecycle callbacks count started
 * activities to detect foreground and background, starting a new session after a timeout and
 * flushing on background.
 */
package analytics.collector.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import io.garrivo.analytics.AnalyticsProvider
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object AnalyticsCollector : AnalyticsProvider {
    /**
     * Serializes initialization with setUserId, setGlobalProperty and session restarts.
     */
    private val lock = Any()

    /**
     * Non-null only after initialization fully succeeded, so it doubles as the initialized flag.
     * It is volatile so queueEvent can read it without the lock.
     */
    @Volatile
    private var store: SqliteEventQueue? = null

    private lateinit var config: CollectorConfig
    private lateinit var dispatcher: EventBatcher
    private lateinit var executor: ScheduledExecutorService
    private var flushFuture: ScheduledFuture<*>? = null
    /**
     * True while a flush is queued on the executor but not yet started, so a burst of triggers
     * adds only one task.
     */
    private val flushScheduled = AtomicBoolean(false)
    /**
     * Persisted UUID that stands in for user_id when no user ID is set, and seeds the device
     * identifiers.
     */
    private var generatedUserId = ""
    private var userId: String? = null
    /**
     * Separates a buffered null (clear the user ID) from no call at all before initialization.
     */
    private var userIdPending = false
    private var pendingUserId: String? = null
    private var sessionId = ""
    private var sessionIndex = 0L
    private var appVersion = ""
    private var buildType = "release"
    private var installTs = ""
    private val globalProperties = mutableMapOf<String, String>()
    /**
     * Values set before initialization, where null marks a removal; applyPendingState applies
     * them.
     */
    private val pendingGlobalProperties = mutableMapOf<String, String?>()
    /**
     * Wall time of the last move to background. It is 0 until the app first goes to background, so
     * the session timeout check is skipped.
     */
    private var pauseTimeMs = 0L

    /**
     * Rebuilt under the lock and read by queueEvent without it, hence volatile. Each event stores
     * the snapshot current at enqueue time.
     */
    @Volatile
    private var commonPropertiesJson = "{}"

    private lateinit var appContext: Context

    @Volatile
    private var identity: DeviceIdentifiers? = null

    @JvmStatic
    val deviceId: String?
        get() = identity?.deviceId

    private val installId: String?
        get() = identity?.toPayload()

    /**
     * Started minus stopped activities: going from 0 to 1 means foreground, and from 1 to 0 means
     * background.
     */
    private var startedActivityCount = 0

    /**
     * Does nothing if already initialized. Any failure is logged and leaves store null, so
     * trackEvent drops events while the setters keep buffering.
     */
    fun initialize(context: Context, config: CollectorConfig) {
        val appContext = context.applicationContext
        synchronized(lock) {
            if (store != null) return
            try {
                val eventQueue = SqliteEventQueue(appContext)
                val nowMs = System.currentTimeMillis()
                this.appContext = appContext
                // The stored config holds the clamped interval, e.g. 60_000 becomes 10_000, while
                // the key and endpoint are read from the parameter.
                this.config = config.copy(
                    flushIntervalMs = CollectorConfig.clampFlushIntervalMs(config.flushIntervalMs),
                )
                CollectorConfig.checkKeyEndpointMismatch(config.apiKey, config.endpoint)
                    ?.let { Log.w("GarrivoCollector", it) }
                // Falls back to an empty string if the package lookup throws or versionName is
                // null.
                appVersion = try {
                    appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
                } catch (_: Throwable) {
                    null
                } ?: ""
                buildType = "release"
                // The lambda supplies the fallback when the metadata has no entry for the key.
                installTs = eventQueue.getMetaOrDefault("install_ts") { formatTimestamp(nowMs) }
                generatedUserId = eventQueue.getMetaOrDefault("generated_user_id") { generateUserId() }
                userId = eventQueue.getMeta("user_id")
                // Persisted globals are restored first so that pending values set before
                // initialization override them.
                restoreGlobalProperties(eventQueue)
                applyPendingState(eventQueue)
                executor = Executors.newSingleThreadScheduledExecutor { newCollectorThread(it) }
                val transport = HttpTransport(config.endpoint)
                // installId is passed as a lambda, so each send reads the current identity, which
                // stays null until readDeviceIdentifiers succeeds.
                dispatcher = EventBatcher(eventQueue, transport, config.apiKey, { installId })
                // The session starts before store is published, so no event can be queued without
                // a session ID.
                startSession(eventQueue, nowMs)
                // Publishing store last means a failure above leaves the collector uninitialized,
                // and a later initialize call runs again.
                store = eventQueue
            } catch (error: Throwable) {
                Log.e("GarrivoCollector", "Failed to initialize the collector", error)
                return
            }
        }
        (appContext as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // Identifiers are read off the caller thread. The first flush then starts the
        // self-rescheduling flush chain.
        executor.execute { readIdentifiersAndFlush() }
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {
            startedActivityCount += 1
            if (startedActivityCount == 1) onFirstActivityStarted()
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            // Keeps the count from going negative when a stop arrives without a counted start.
            if (startedActivityCount == 0) return
            startedActivityCount -= 1
            if (startedActivityCount == 0) onLastActivityStopped()
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun onFirstActivityStarted() {
        // Only a return from background is timed. On the first start after launch, the session
        // from initialize is kept.
        if (pauseTimeMs == 0L) return
        val nowMs = System.currentTimeMillis()
        val elapsedMs = nowMs - pauseTimeMs
        // With sessionTimeoutMs 30_000, a return 45_000 ms after the pause starts a new session
        // with the next session_index, while a return after 10_000 ms keeps the current one.
        if (elapsedMs >= config.sessionTimeoutMs) {
            try {
                synchronized(lock) {
                    store?.let { startSession(it, nowMs) }
                }
            } catch (error: Throwable) {
                Log.e("GarrivoCollector", "Failed to start a session", error)
            }
        }
        pauseTimeMs = 0L
        // Re-read on each return to foreground; identity is replaced and logged only when the
        // result differs.
        executor.execute { readDeviceIdentifiersAsync() }
    }

    private fun readDeviceIdentifiersAsync() {
        try {
            readDeviceIdentifiers()
        } catch (error: Throwable) {
            Log.e("GarrivoCollector", "Failed to read device identifiers", error)
        }
    }

    private fun readDeviceIdentifiers() {
        // Only the seed is read under the lock; the identifier lookup runs outside it on the
        // executor thread.
        val seed = synchronized(lock) { generatedUserId }
        val fresh = DeviceIdentifiers.fromContext(appContext, seed)
        if (fresh == identity) return
        identity = fresh
        Log.i(
            "GarrivoCollector",
            "Collector device_id: ${fresh.deviceId} (${fresh.deviceIdType ?: "generated"})",
        )
    }

    private fun onLastActivityStopped() {
        pauseTimeMs = System.currentTimeMillis()
        // Sends queued events at the move to background instead of waiting for the periodic timer.
        scheduleFlush()
    }

    override fun trackEvent(name: String, params: Map<String, Any?>?) {
        queueEvent(name, params, null)
    }

    override fun setUserId(userId: String?) {
        // An empty string is treated as null, clearing the user ID so events fall back to the
        // generated ID.
        val normalized = if (userId != null && userId.isNotEmpty()) userId else null
        try {
            synchronized(lock) {
                val eventQueue = store
                // Before initialization the value is buffered, and the last call wins.
                if (eventQueue == null) {
                    userIdPending = true
                    pendingUserId = normalized
                    return
                }
                this.userId = normalized
                eventQueue.setMeta("user_id", normalized)
                refreshCommonProperties()
            }
        } catch (error: Throwable) {
            Log.e("GarrivoCollector", "Failed to set the user ID", error)
        }
    }

    override fun setGlobalProperty(name: String, value: String?) {
        // Empty names are ignored, and a null value removes the property.
        if (name.isEmpty()) return
        try {
            synchronized(lock) {
                val eventQueue = store
                if (eventQueue == null) {
                    pendingGlobalProperties[name] = value
                    return
                }
                if (value == null) globalProperties.remove(name) else globalProperties[name] = value
                // The whole map is persisted on each change so restoreGlobalProperties can reload
                // it on the next launch.
                putGlobalProperties(eventQueue)
                refreshCommonProperties()
            }
        } catch (error: Throwable) {
            Log.e("GarrivoCollector", "Failed to set a global property", error)
        }
    }

    /**
     * Drops the event when not initialized or when the name is empty; nothing is buffered for
     * later.
     */
    private fun queueEvent(
        name: String,
        params: Map<String, Any?>?,
        extraPayload: Map<String, Any?>?,
    ) {
        val eventQueue = store ?: return
        if (name.isEmpty()) return
        try {
            val nowMs = System.currentTimeMillis()
            val eventId = UuidGenerator.generate(nowMs)
            val isPriority = name in config.priorityEvents
            // The body is built inside the callback so it can include the event index handed to it
            // by the queue.
            val queued = eventQueue.enqueue(
                eventId,
                commonPropertiesJson,
                isPriority,
                nowMs,
                { eventIndex ->
                    buildEventJson(eventId, name, nowMs, extraPayload, params, eventIndex)
                },
            )
            // Priority events are sent one by one right away on the executor. Other events trigger
            // an early flush only once the queue holds 500 events or 1_000_000 bytes, and not
            // while the dispatcher is backing off.
            if (isPriority) {
                executor.execute { sendPriorityEvent(name, queued) }
            } else if (!dispatcher.isBackingOff &&
                (eventQueue.size() >= MAX_PENDING_EVENTS || eventQueue.totalBytes() >= MAX_PENDING_BYTES)
            ) {
                scheduleFlush()
            }
        } catch (error: Throwable) {
            Log.e("GarrivoCollector", "Failed to queue event \"$name\"", error)
        }
    }

    private fun buildEventJson(
        eventId: String,
        name: String,
        nowMs: Long,
        extraPayload: Map<String, Any?>?,
        params: Map<String, Any?>?,
        eventIndex: Long,
    ): String {
        // Insertion order fixes the output key order: id, name, index and client time, then any
        // extra payload and params.
        val event = linkedMapOf<String, Any?>(
            "event_id" to eventId,
            "event_name" to name,
            "event_index" to eventIndex,
            "client_ts" to formatTimestamp(nowMs),
        )
        // Extra payload keys come after the fixed keys and can overwrite them.
        extraPayload?.let { event += it }
        // Null or empty params leave out the params key entirely.
        if (!params.isNullOrEmpty()) event["params"] = params
        return JsonEncoder.toJson(event)
    }

    private fun startSession(store: SqliteEventQueue, nowMs: Long) {
        // The index comes from a stored counter, so it carries on across launches.
        sessionIndex = store.incrementMeta("session_index")
        sessionId = UuidGenerator.generate(nowMs)
        refreshCommonProperties()
    }

    private fun refreshCommonProperties() {
        // user_id falls back to the generated ID, and global_properties is null when the map is
        // empty. Later changes require another call to this method.
        commonPropertiesJson = JsonEncoder.toJson(
            linkedMapOf(
                "app_version" to appVersion,
                "os_version" to Build.VERSION.RELEASE,
                "platform" to "android",
                "build_type" to buildType,
                "user_id" to (userId ?: generatedUserId),
                "session_id" to sessionId,
                "session_index" to sessionIndex,
                "install_ts" to installTs,
                "install_ts_source" to "local",
                "global_properties" to globalProperties.takeIf { it.isNotEmpty() },
            ),
        )
    }

    private fun restoreGlobalProperties(store: SqliteEventQueue) {
        val raw = store.getMeta(META_GLOBAL_PROPERTIES) ?: return
        // A malformed stored value is logged and skipped; any keys read before the failure stay in
        // globalProperties.
        runCatching {
            val stored = JSONObject(raw)
            for (key in stored.keys()) globalProperties[key] = stored.getString(key)
        }.onFailure { Log.w("GarrivoCollector", "Ignoring unreadable global properties", it) }
    }

    private fun putGlobalProperties(store: SqliteEventQueue) {
        // An empty map clears the stored entry instead of writing an empty object.
        store.setMeta(
            META_GLOBAL_PROPERTIES,
            if (globalProperties.isEmpty()) null else JsonEncoder.toJson(globalProperties),
        )
    }

    private fun applyPendingState(store: SqliteEventQueue) {
        // Runs inside initialize's lock after the persisted state is restored, so values set
        // before initialization override stored ones.
        if (userIdPending) {
            userId = pendingUserId
            store.setMeta("user_id", userId)
            userIdPending = false
            pendingUserId = null
        }
        if (pendingGlobalProperties.isEmpty()) return
        for ((key, value) in pendingGlobalProperties) {
            if (value == null) globalProperties.remove(key) else globalProperties[key] = value
        }
        pendingGlobalProperties.clear()
        putGlobalProperties(store)
    }

    private fun formatTimestamp(timestampMs: Long): String = TimestampFormatter.formatIso(timestampMs)

    private fun generateUserId(): String = UUID.randomUUID().toString()

    /**
     * A daemon thread, so the collector's executor does not keep the process from exiting.
     */
    private fun newCollectorThread(runnable: Runnable): Thread =
        Thread(runnable, "garrivo-collector").apply { isDaemon = true }

    private fun readIdentifiersAndFlush() {
        try {
            readDeviceIdentifiers()
        } catch (error: Throwable) {
            Log.e("GarrivoCollector", "Failed to read device identifiers", error)
        }
        flushEvents()
    }

    private fun scheduleFlush() {
        // Three triggers before the flush starts queue a single task: the first compareAndSet wins
        // and the rest see true.
        if (flushScheduled.compareAndSet(false, true)) executor.execute { flushEvents() }
    }

    private fun flushEvents() {
        // The flag is cleared before sending, so a trigger that arrives during a slow send queues
        // another flush.
        flushScheduled.set(false)
        try {
            dispatcher.flushBatch()
        } catch (error: Throwable) {
            Log.e("GarrivoCollector", "Failed to send events", error)
        }
        // Cancelling the previous timer keeps one periodic flush pending even after extra
        // triggered flushes. The delay comes from the dispatcher, given the clamped interval.
        flushFuture?.cancel(false)
        flushFuture = executor.schedule(
            { flushEvents() },
            dispatcher.retryDelay(config.flushIntervalMs),
            TimeUnit.MILLISECONDS,
        )
    }

    private fun sendPriorityEvent(name: String, queued: QueuedEvent) {
        try {
            // Failures are only logged; no retry is scheduled here.
            dispatcher.sendEvent(queued.rowId)
        } catch (error: Throwable) {
            Log.e("GarrivoCollector", "Failed to send priority event \"$name\"", error)
        }
    }

    internal const val META_GLOBAL_PROPERTIES = "global_properties"
    /**
     * Thresholds for the early flush in queueEvent.
     */
    internal const val MAX_PENDING_EVENTS = 500
    internal const val MAX_PENDING_BYTES = 1_000_000L
}
