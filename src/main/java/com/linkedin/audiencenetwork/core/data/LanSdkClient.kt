/*
 * Serializable client record joining session id, device and publisher records.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkClient(val clientSessionUUID: String, val lanSdkDevice: LanSdkDevice, val lanSdkPublisher: LanSdkPublisher)
