/*
 * Lists the SDK build kinds a telemetry event records as its build type.
 */
package com.linkedin.audiencenetwork.core.telemetry

import androidx.annotation.Keep

@Keep
enum class SdkBuildType {
    DEVELOPMENT,
    PRODUCTION,
}
