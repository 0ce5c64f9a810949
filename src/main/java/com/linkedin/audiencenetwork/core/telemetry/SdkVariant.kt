/*
 * Lists the SDK variants a telemetry event can record in its variant field.
 */
package com.linkedin.audiencenetwork.core.telemetry

import androidx.annotation.Keep

@Keep
enum class SdkVariant {
    LINKEDIN_FIRST_PARTY,
    THIRD_PARTY,
    CUSTOM,
}
