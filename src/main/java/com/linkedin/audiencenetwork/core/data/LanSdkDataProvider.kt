/*
 * Contract for reading this SDK instance's client record whole, as JSON text, or as its device and
 * publisher parts.
 */
package com.linkedin.audiencenetwork.core.data

/**
 * Provides the client info (session, device and publisher) of this instance of the SDK.
 */
interface LanSdkDataProvider {
    fun getLanSdkClient(): LanSdkClient

    fun getLanSdkClientInJSONFormat(): String

    fun getLanSdkDevice(): LanSdkDevice

    fun getLanSdkPublisher(): LanSdkPublisher

    fun getMobilePublisher(): MobilePublisher
}
