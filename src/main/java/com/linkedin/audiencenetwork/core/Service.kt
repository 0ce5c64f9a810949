package com.linkedin.audiencenetwork.core

/**
 * Supertype of the SDK's services.
 */
interface Service
