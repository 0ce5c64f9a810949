/*
 * Both values are fixed here, so every event built with defaults reports them.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 * Build type and variant of this SDK, the defaults of every [TelemetryEvent].
 */
object TelemetryEventConstants {
    val sdkBuildType = SdkBuildType.PRODUCTION
    val sdkVariant = SdkVariant.THIRD_PARTY
}
