/*
 * Serializable host-app record of app version, lanVersion and app id.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class MobilePublisher(val appVersion: String, val lanVersion: String, val appId: String)
