package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import kotlinx.serialization.json.Json

/**
 * This class is used for mapping information about the various LAN SDK data attributes and
 * returning them in appropriate object models.
 *
 * This is a hierarchical object model that assumes:
 * - LanSdkClient -> (LanSdkDevice, LanSdkPublisher)
 * - LanSdkPublisher -> MobilePublisher
 *
 * This also provides helper methods to get the client info as a JSON string.
 */
internal class LanSdkDataProviderImpl(
    @SdkProperty("CLIENT_APPLICATION_ID") private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService,
) : LanSdkDataProvider {

    /**
     * Fetches a combined object model for this instance of the SDK.
     *
     * @return a [LanSdkClient] object with appropriate attributes
     */
    override fun getLanSdkClient(): LanSdkClient {
        // A new LanSdkClient is assembled on every call, so device and publisher fields always
        // reflect current values.
        val clientSessionUUID = authenticationService.clientSessionUUID
        val lanSdkDevice = getLanSdkDevice()
        val lanSdkPublisher = getLanSdkPublisher()
        return LanSdkClient(clientSessionUUID, lanSdkDevice, lanSdkPublisher)
    }

    /**
     * Fetches the client info as a JSON string.
     *
     * @return the serialized [LanSdkClient], with appropriate attributes
     */
    override fun getLanSdkClientInJSONFormat(): String = Json.encodeToString(LanSdkClient.serializer(), getLanSdkClient())

    /**
     * Fetches an object model for this current instance of the device.
     *
     * @return a [LanSdkDevice] object with appropriate attributes
     */
    override fun getLanSdkDevice(): LanSdkDevice {
        // The comparison with "UNKNOWN" is exact and case-sensitive. If either field matches, the
        // whole model becomes "unknown".
        val deviceModel = if ((Build.MODEL == "UNKNOWN") || (Build.BRAND == "UNKNOWN")) {
            "unknown"
        } else {
            // construct device_model from brand + model.
            //
            // The brand name is left out if it is already present in Build.MODEL,
            // which avoids having redundant names in the device_model.
            if (Build.MODEL.contains(Build.BRAND, ignoreCase = true)) {
                // The containment check ignores case. For example, brand "motorola" with model
                // "Motorola Edge" yields "Motorola Edge", while brand "samsung" with model
                // "SM-G991B" yields "Samsung SM-G991B".
                Build.MODEL
            } else {
                "${Build.BRAND.replaceFirstChar(Char::titlecase)} ${Build.MODEL}"
            }
        }

        // osVersion is the numeric API level, such as "34", not the release name.
        return LanSdkDevice(
            osVersion = Build.VERSION.SDK_INT.toString(),
            osFlavor = "ANDROID",
            os = "Android OS",
            deviceModel = deviceModel,
        )
    }

    /**
     * Fetches an object model for the mobile app.
     *
     * Currently, we populate the [LanSdkPublisher] model as such:
     * - lanVersion: uses [lanSdkVersion] truncated on the first dash (-)
     * - appVersion: uses [clientVersion]
     * - appId: uses [clientAppId]
     *
     * @return a [LanSdkPublisher] object with appropriate attributes
     */
    override fun getLanSdkPublisher(): LanSdkPublisher = LanSdkPublisher(getMobilePublisher())

    /**
     * Fetches an object model for the mobile app.
     *
     * Currently, we populate the [MobilePublisher] model as such:
     * - lanVersion: uses [lanSdkVersion] truncated on the first dash (-)
     * - appVersion: uses [clientVersion]
     * - appId: uses [clientAppId]
     *
     * @return a [MobilePublisher] object with appropriate attributes
     */
    override fun getMobilePublisher(): MobilePublisher {
        // Everything from the first dash on is dropped, so "1.2.3-beta-1" becomes "1.2.3". A
        // version without a dash is kept whole. split always returns at least one element, so
        // index 0 never throws, even for an empty version.
        val lanVersion = lanSdkVersion.split("-")[0]
        return MobilePublisher(clientVersion, lanVersion, clientAppId)
    }
}
