package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Directory mapping each key to the DataStorageType that holds its value, kept in its own private
 * preferences file.
 */
internal class DirectorySharedPreferences(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
) {
    private val sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences("linkedinAudienceNetworkDirectorySharedPreferences", Context.MODE_PRIVATE)

    suspend fun containsInDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    suspend fun getDirectorySharedPreferences(): SharedPreferences = withContext(ioCoroutineContext) {
        sharedPreferences
    }

    /**
     * Retrieves the storage type for a given key.
     *
     * @param key The key to look up in the directory.
     * @return The `DataStorageType` if found, or null if the key is not present.
     */
    suspend fun getFromDirectory(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        return@withContext if (containsInDirectory(key)) {
            // valueOf throws IllegalArgumentException if the stored string matches no
            // DataStorageType name.
            sharedPreferences.getString(key, null)?.let { DataStorageType.valueOf(it) }
        } else null
    }

    suspend fun removeFromDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        // commit writes synchronously and returns false on failure, which is why this runs on the
        // IO context.
        sharedPreferences.edit().remove(key).commit()
    }

    /**
     * Stores the key and the type of caching we used to store the value that corresponds to this key.
     *
     * @param key - the identifying key for stored value, used for retrieval.
     * @param type - represents how we stored the value; in [SharedPreferences] (another key-value store) or a file.
     */
    suspend fun storeInDirectory(key: String, type: DataStorageType): Boolean = withContext(ioCoroutineContext) {
        // Stores the enum name, which getFromDirectory parses back with valueOf.
        sharedPreferences.edit().putString(key, type.toString()).commit()
    }
}
