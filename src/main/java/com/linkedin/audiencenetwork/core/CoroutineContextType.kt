package com.linkedin.audiencenetwork.core

/**
 * Names which of several instances of a type a constructor parameter takes.
 */
annotation class CoroutineContextType(val value: String)
