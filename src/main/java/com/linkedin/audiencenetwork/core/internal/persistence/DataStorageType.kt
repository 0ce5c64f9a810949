package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * The storage type used to store or retrieve a value of a given key
 */
enum class DataStorageType {
    /**
     * These names are stored as strings and parsed with valueOf, so renaming one orphans saved
     * entries.
     */
    SHARED_PREFERENCES,
    FILE,
}
