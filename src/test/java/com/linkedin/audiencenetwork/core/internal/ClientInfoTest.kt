/*
 * Checks the client JSON the data provider builds. The session id must come from the
 * authentication service and the host app id and version from the package. The device model is
 * derived from the build's brand and model, which the test sets through Robolectric's ShadowBuild.
 */
package com.linkedin.audiencenetwork.core.internal

import com.selvania.aos.starlink.BuildConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ClientInfoTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only client info is read here, so the token URL is never used.
     */
    private val core = CoreComponent(app, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, "http://127.0.0.1:1/")

    /**
     * Sets the shadow brand and model, then returns the model string the provider derives from
     * them.
     */
    private fun deviceModel(brand: String, model: String): String {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
        return core.lanSdkDataProvider.getLanSdkDevice().deviceModel
    }

    @Test
    fun clientInfoJsonCarriesSessionHostAppAndDevice() {
        ShadowBuild.setBrand("samsung")
        ShadowBuild.setModel("SM-G991B")
        val client = JSONObject(core.lanSdkDataProvider.getLanSdkClientInJSONFormat())
        assertEquals(core.authenticationService.clientSessionUUID, client.getString("clientSessionUUID"))
        val publisher = client.getJSONObject("lanSdkPublisher").getJSONObject("mobilePublisher")
        assertEquals(app.packageName, publisher.getString("appId"))
        // appVersion must equal the installed package's versionName.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, publisher.getString("appVersion"))
        assertEquals("1.0.0", publisher.getString("lanVersion"))
        val device = client.getJSONObject("lanSdkDevice")
        // A lower-case brand comes out capitalized, before the model.
        assertEquals("Samsung SM-G991B", device.getString("deviceModel"))
        assertEquals("35", device.getString("osVersion"))
    }

    @Test
    fun deviceModelRules() {
        // A model that already starts with the brand, ignoring case, is not prefixed again.
        assertEquals("Motorola Edge", deviceModel("motorola", "Motorola Edge"))
        // "UNKNOWN" as the brand or the model gives "unknown".
        assertEquals("unknown", deviceModel("UNKNOWN", "Pixel"))
        assertEquals("unknown", deviceModel("google", "UNKNOWN"))
    }
}
