/*
 * Holds one serializable telemetry record with type, severity, millisecond timestamp and optional
 * description; build type and variant default to shared constants.
 */
package com.linkedin.audiencenetwork.core.telemetry

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, timestampInMillis is written and read under the key "timestamp".
 */
@Keep
@Serializable
data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    @SerialName("timestamp") val timestampInMillis: Long,
    val description: String? = null,
    val buildType: SdkBuildType = TelemetryEventConstants.sdkBuildType,
    val variant: SdkVariant = TelemetryEventConstants.sdkVariant,
)
