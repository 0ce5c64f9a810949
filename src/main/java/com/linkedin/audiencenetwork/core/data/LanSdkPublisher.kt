/*
 * Serializable wrapper holding the publisher record under the key mobilePublisher.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkPublisher(val mobilePublisher: MobilePublisher)
