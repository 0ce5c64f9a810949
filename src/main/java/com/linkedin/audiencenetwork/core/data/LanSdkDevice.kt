/*
 * Serializable device record: operating system, its version and flavor, and model.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkDevice(val osVersion: String, val osFlavor: String, val os: String, val deviceModel: String)
