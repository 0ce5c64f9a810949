package com.linkedin.audiencenetwork.core.exceptionhandler

/**
 * Handler for the SDK's uncaught exceptions, handed to the storages.
 */
class LiUncaughtExceptionHandler
