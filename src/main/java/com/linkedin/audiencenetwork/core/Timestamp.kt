package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable
import java.util.TimeZone
import kotlin.math.abs

/**
 * The default zone is the device zone at construction, stored as an ID string so it survives
 * serialization.
 */
@Serializable
data class Timestamp(val timestampInMillis: Long, val timeZone: String = TimeZone.getDefault().id) :
    DataModel {

    /**
     * Converts to a local timestamp using the offset of [timeZone] at [timestampInMillis].
     */
    fun toLocal(): Long {
        // An unrecognised zone ID makes getTimeZone fall back to GMT, giving a zero offset.
        val zone = TimeZone.getTimeZone(timeZone)

        // The offset includes daylight saving at that instant; +02:00 adds 7,200,000 ms.
        return timestampInMillis + zone.getOffset(timestampInMillis)
    }

    /**
     * Helper method to generate the absolute difference in milliseconds between two timestamps.
     *
     * @param anotherTimestamp The second timestamp to compare against.
     */
    fun getAbsoluteDifferenceInMillis(anotherTimestamp: Timestamp) = abs(timestampInMillis - anotherTimestamp.timestampInMillis)

    infix operator fun plus(millis: Long) = Timestamp(timestampInMillis + millis, timeZone)

    infix operator fun minus(millis: Long) = Timestamp(timestampInMillis - millis, timeZone)

    /**
     * Comparisons use only epoch millis; the zone never affects ordering.
     */
    infix fun isGreaterThan(other: Timestamp) = timestampInMillis > other.timestampInMillis

    infix fun isLessThan(other: Timestamp) = timestampInMillis < other.timestampInMillis

    infix fun isGreaterThanOrEqualsTo(other: Timestamp) = timestampInMillis >= other.timestampInMillis

    infix fun isLessThanOrEqualsTo(other: Timestamp) = timestampInMillis <= other.timestampInMillis
}
