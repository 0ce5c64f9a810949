/*
 * Each read of currentTimestamp builds a new Timestamp from System.currentTimeMillis().
 */
package com.linkedin.audiencenetwork.core

/**
 * Source of the current time, in the device zone.
 */
class Clock {
    val currentTimestamp: Timestamp
        get() = Timestamp(System.currentTimeMillis())
}
