/*
 * Deletes a key's value from whichever backing store the given storage type names, shared
 * preferences or file.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

internal suspend fun KeyValueStoreImpl.removeFromStorage(
    storage: DataStorageType,
    key: String
): Boolean {
    // The when covers both enum values with no else, so a new storage type must get its own branch
    // here.
    return when (storage) {
        DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
        DataStorageType.FILE -> fileStorage.remove(key)
    }
}
