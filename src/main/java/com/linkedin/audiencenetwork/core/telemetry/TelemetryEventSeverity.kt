/*
 * Grades telemetry events; declaration order runs from INFO up to CRITICAL.
 */
package com.linkedin.audiencenetwork.core.telemetry

import androidx.annotation.Keep

@Keep
enum class TelemetryEventSeverity {
    INFO,
    WARNING,
    CRITICAL,
}
