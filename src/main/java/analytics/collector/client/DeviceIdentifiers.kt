/*
 * Chooses one device identifier and its source tag from the advertising ID, App Set ID and
 * ANDROID_ID, and serializes the result as JSON members. fromContext reads the three raw values
 * from the device and passes them to create. Each read is wrapped so that a failure yields null.
 * create drops unusable values and picks the identifier by priority. fromContext blocks the
 * calling thread on the advertising lookup and for up to five seconds on the App Set lookup.
 */
package analytics.collector.client

import android.content.Context
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

internal data class DeviceIdentifiers(
    /** The device identifier: the GAID, App Set ID or ANDROID_ID, else the fallback identifier. */
    val deviceId: String,
    /** The [deviceId] source: `gaid`, `asid`, or `aid` — or null when the fallback identifier is used. */
    val deviceIdType: String?,
    /** The advertising identifier. */
    val gaid: String?,
    /** The App Set ID. */
    val asid: String?,
    /** The ANDROID_ID setting. */
    val androidId: String?,
) {
    /** The identifier fields serialized as a top-level JSON members fragment (no braces). */
    fun toPayload(): String = JsonEncoder.stripBraces(JsonEncoder.toJson(mapOf(
        "device_id" to deviceId,
        "device_id_type" to deviceIdType,
        "gaid" to gaid,
        "asid" to asid,
        "android_id" to androidId,
    )))

    companion object {
        /**
         * Resolves the identifiers for one device.
         *
         * An identifier is used only where it is present and not blank. The GAID is ignored
         * when the user has limit-ad-tracking enabled. When no identifier is available,
         * [fallbackId] becomes `device_id`, with `device_id_type` null.
         */
        fun create(
            advertisingId: String?,
            limitAdTracking: Boolean,
            appSetId: String?,
            androidId: String?,
            fallbackId: String,
        ): DeviceIdentifiers {
            // The limit-ad-tracking flag discards the GAID outright but leaves the App Set ID and
            // ANDROID_ID eligible; a value equal to ZERO_ID counts as missing, just like a blank
            // one.
            val gaid = advertisingId?.takeIf { !limitAdTracking && it.isNotBlank() && it != ZERO_ID }
            val asid = appSetId?.takeIf { it.isNotBlank() && it != ZERO_ID }
            val aid = androidId?.takeIf { it.isNotBlank() }
            // Priority is GAID, then App Set ID, then ANDROID_ID; the chosen source and every
            // lower-priority value are kept, and higher ones are null by construction. Example:
            // advertisingId "g1" with limitAdTracking true, appSetId "s1" and androidId "a1" gives
            // deviceId "s1", type "asid", gaid null, asid "s1" and androidId "a1".
            return when {
                gaid != null -> DeviceIdentifiers(gaid, "gaid", gaid, asid, aid)
                asid != null -> DeviceIdentifiers(asid, "asid", null, asid, aid)
                aid != null -> DeviceIdentifiers(aid, "aid", null, null, aid)
                else -> DeviceIdentifiers(fallbackId, null, null, null, null)
            }
        }

        /**
         * Reads the identifiers from the device. Every lookup is best-effort —
         * a missing or failing identifier is simply omitted rather than failing the call.
         */
        fun fromContext(context: Context, fallbackId: String): DeviceIdentifiers {
            // Any exception leaves info null, so limitAdTracking falls back to false and
            // advertisingId to null.
            val info = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }.getOrNull()
            val appSetId = runCatching {
                // Tasks.await blocks for up to five seconds; a timeout or a failed task throws,
                // and runCatching turns that into a null App Set ID.
                Tasks.await(AppSet.getClient(context).appSetIdInfo, 5, TimeUnit.SECONDS).id
            }.getOrNull()
            val androidId = runCatching {
                @Suppress("HardwareIds")
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()
            return create(
                advertisingId = info?.id,
                limitAdTracking = info?.isLimitAdTrackingEnabled ?: false,
                appSetId = appSetId,
                androidId = androidId,
                fallbackId = fallbackId,
            )
        }

        /** An all-zero identifier, treated as absent. */
        private const val ZERO_ID = "00000000-0000-0000-0000-000000000000"
    }
}
