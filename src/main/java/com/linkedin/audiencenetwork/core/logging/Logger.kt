/*
 * Forwards debug and warning lines to Android's Log. Each message lambda runs on every call, since
 * both methods always pass its text on.
 */
package com.linkedin.audiencenetwork.core.logging

import android.util.Log

/**
 * Writes the SDK's log lines through [Log]; messages are built only when they are written.
 */
class Logger {
    fun debug(tag: String, message: () -> String) {
        Log.d(tag, message())
    }

    fun warn(tag: String, message: () -> String, throwable: Throwable? = null) {
        Log.w(tag, message(), throwable)
    }
}
