package com.linkedin.audiencenetwork.core.data

/**
 * Marker for the models that the key-value store persists as a whole.
 */
interface DataModel
