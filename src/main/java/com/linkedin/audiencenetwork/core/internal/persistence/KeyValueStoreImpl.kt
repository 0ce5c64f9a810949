/*
 * Persists values under string keys in one of two backing stores and keeps a directory that
 * records, for each key, which store holds its value. A write first removes any previous value for
 * the key, then writes to the chosen store, and only then records the store in the directory. If
 * the directory write fails, the new value is removed again. A read or a contains check asks the
 * directory first and consults only the store it names, so a key with no directory entry reads as
 * absent. Each public method switches to the IO coroutine context before doing any work.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A key value store that wraps two different key value stores: a file storage and a shared
 * preferences storage.
 *
 * JSON objects, byte arrays and input streams of 2 MB or more go to the file storage. All other
 * data goes to the shared preferences storage.
 */
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {

    /**
     * Receives only JSON objects, byte arrays and input streams whose size reaches the large-data
     * threshold, since putInFile is called from just those three put overloads.
     */
    internal val fileStorage = FileStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler
    )

    /**
     * Holds every value the file storage does not hold, including all primitives, strings, sets
     * and data models; it is the only store given the Gson instance.
     */
    internal val sharedPreferencesStorage = SharedPreferencesStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler,
        gson
    )

    /**
     * Maps each key to the DataStorageType that holds its value and is the sole authority the
     * getters and remove consult, so a value present in a store without an entry here cannot be
     * reached through this class.
     */
    private val directorySharedPreferences = DirectorySharedPreferences(
        appContext,
        ioCoroutineContext
    )

    /**
     * Measures only JSON objects and byte arrays. Input streams are read into a byte array by
     * their put overload before reaching this check.
     */
    private fun <T> dataIsLarge(data: T): Boolean {
        val size = when (data) {
            is JSONObject -> {
                // Counts the UTF-8 bytes of the serialized text, which is the default charset of
                // Kotlin's toByteArray, not the number of characters.
                data.toString().toByteArray().size
            }
            is ByteArray -> {
                data.size
            }
            else -> {
                // Any other type counts as one byte and so is never treated as large.
                1
            }
        }

        // Integer division makes the threshold two full megabytes. For example, 1572864 bytes
        // gives 1572864 / 1048576 = 1, which is not above 1, so the value goes to shared
        // preferences. 2097152 bytes gives 2, so the value goes to a file.
        return size / BytesInMb > 1
    }

    /** Initializes the file storage in the background while holding the mutex. */
    init {
        // The scope is created here and is not tied to any caller, so the constructor returns
        // without waiting for initialization. Only code that locks the same mutex is ordered after
        // it.
        CoroutineScope(ioCoroutineContext).launch {
            mutex.withLock {
                initializeStores()
            }
        }
    }

    /**
     * The Boolean returned by initializeAll is not inspected by the init block, so a failed
     * initialization is not surfaced from the constructor.
     */
    private suspend fun initializeStores(): Boolean {
        return withContext(ioCoroutineContext) {
            fileStorage.initializeAll()
        }
    }

    override suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // An unknown key short-circuits to false without touching either store.
            val storageType = getStorageInformation(key) ?: return@withContext false

            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    sharedPreferencesStorage.contains(key)
                }
                DataStorageType.FILE -> {
                    fileStorage.contains(key)
                }
            }
        }
    }

    private suspend fun <T : Any> getFromSharedPreferencesStorage(
        key: String,
        valueType: KClass<T>
    ): T? {
        return withContext(ioCoroutineContext) {
            sharedPreferencesStorage.get(
                key,
                valueType
            )
        }
    }

    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(
        key: String,
        elementClass: KClass<T>
    ): Set<T>? {
        return withContext(ioCoroutineContext) {
            sharedPreferencesStorage.getSet(
                key,
                elementClass
            )
        }
    }

    /**
     * Returns null when the directory has no entry for the key, which every caller treats as
     * absent.
     */
    private suspend fun getStorageInformation(key: String): DataStorageType? {
        return withContext(ioCoroutineContext) {
            directorySharedPreferences.getFromDirectory(key)
        }
    }

    override suspend fun getBoolean(key: String): Boolean? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            // Any type other than SHARED_PREFERENCES yields null. This class only writes booleans
            // to shared preferences, so a FILE entry here means the key holds a different kind of
            // value.
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(
                        key,
                        Boolean::class
                    )
                }
                else -> null
            }
        }
    }

    override suspend fun getByteArray(key: String): ByteArray? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            // Byte arrays can live in either store depending on their size at write time, so both
            // branches are needed.
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(
                        key,
                        ByteArray::class
                    )
                }
                DataStorageType.FILE -> {
                    fileStorage.get(
                        key,
                        ByteArray::class
                    )
                }
            }
        }
    }

    override suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            // Data models are only ever written to shared preferences, so a FILE entry yields
            // null.
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    sharedPreferencesStorage.getDataModel(
                        key,
                        modelClass
                    )
                }
                else -> null
            }
        }
    }

    override suspend fun getFloat(key: String): Float? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(
                        key,
                        Float::class
                    )
                }
                else -> null
            }
        }
    }

    override suspend fun getInputStream(key: String): InputStream? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            // A stream stored below the threshold is kept in shared preferences and read back
            // through the same type, while a larger one comes from the file storage.
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(
                        key,
                        InputStream::class
                    )
                }
                DataStorageType.FILE -> {
                    fileStorage.get(
                        key,
                        InputStream::class
                    )
                }
            }
        }
    }

    override suspend fun getInt(key: String): Int? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(
                        key,
                        Int::class
                    )
                }
                else -> null
            }
        }
    }

    override suspend fun getJSONObject(key: String): JSONObject? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            // A JSON object's location depends on its serialized size when it was last put, so a
            // key can move between stores across writes.
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(
                        key,
                        JSONObject::class
                    )
                }
                DataStorageType.FILE -> {
                    fileStorage.get(
                        key,
                        JSONObject::class
                    )
                }
            }
        }
    }

    override suspend fun getLong(key: String): Long? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(
                        key,
                        Long::class
                    )
                }
                else -> null
            }
        }
    }

    /**
     * Sets are written only through putSetInSharedPreferencesStorage, so only the shared
     * preferences branch can return one.
     */
    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getSetFromSharedPreferencesStorage(
                        key,
                        elementClass
                    )
                }
                else -> null
            }
        }
    }

    override suspend fun getString(key: String): String? {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null

            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(
                        key,
                        String::class
                    )
                }
                else -> null
            }
        }
    }

    /**
     * The && short-circuits: if clearing shared preferences returns false, the file storage is not
     * cleared and the result is false. The directory is not cleared by this method.
     */
    override suspend fun clear(): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferencesStorage.clearAll() &&
                fileStorage.clearAll()
        }
    }

    private suspend fun storeInDirectory(key: String, type: DataStorageType): Boolean {
        return withContext(ioCoroutineContext) {
            // If the directory entry cannot be written, the value just stored is removed again,
            // because no lookup could reach it without an entry, and the put reports false.
            directorySharedPreferences.storeInDirectory(
                key,
                type
            ).also { stored -> if (!stored) remove(key, type) }
        }
    }

    /** Removes the value from the storage that backs the given type. */
    private suspend fun remove(key: String, type: DataStorageType): Boolean {
        // Unlike the public remove, this overload neither reads nor changes the directory; callers
        // choose the store themselves.
        return withContext(ioCoroutineContext) {
            when (type) {
                DataStorageType.SHARED_PREFERENCES -> {
                    sharedPreferencesStorage.remove(key)
                }
                DataStorageType.FILE -> {
                    fileStorage.remove(key)
                }
            }
        }
    }

    /**
     * Removes the directory entry before the stored value. A false result can mean the key was
     * unknown, the directory removal failed, or the value removal in the chosen store failed.
     */
    override suspend fun remove(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext false

            // The type was already fetched from the directory, and this second check must also
            // pass before anything is removed.
            if (directorySharedPreferences.containsInDirectory(key)) {
                if (directorySharedPreferences.removeFromDirectory(
                        key
                    )
                ) {
                    remove(
                        key,
                        storageType
                    )
                } else {
                    false
                }
            } else {
                false
            }
        }
    }

    /**
     * Calling remove first drops an older value for the same key from whichever store held it. For
     * example, a JSON object that was over two megabytes and now fits in shared preferences leaves
     * no stale file behind. The result of that removal is ignored, so a new key is stored
     * normally.
     */
    private suspend fun <T : Any> putInSharedPreferencesStorage(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            remove(key)
            // If the store rejects the value, false is returned before any directory entry is
            // written, and the earlier remove means the key is now absent.
            if (sharedPreferencesStorage.put(
                    key,
                    value
                )
            ) {
                storeInDirectory(
                    key,
                    DataStorageType.SHARED_PREFERENCES
                )
            } else {
                false
            }
        }
    }

    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        set: Set<T>,
        elementClass: KClass<T>
    ): Boolean {
        return withContext(ioCoroutineContext) {
            // Same order as single values: clear the old entry, write the set, then record the
            // directory entry.
            remove(key)
            if (sharedPreferencesStorage.putSet(
                    key,
                    set,
                    elementClass
                )
            ) {
                storeInDirectory(
                    key,
                    DataStorageType.SHARED_PREFERENCES
                )
            } else {
                false
            }
        }
    }

    /**
     * Counterpart of putInSharedPreferencesStorage for large values; it records FILE as the key's
     * location after a successful write.
     */
    private suspend fun <T : Any> putInFile(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            remove(key)
            if (fileStorage.put(
                    key,
                    value
                )
            ) {
                storeInDirectory(
                    key,
                    DataStorageType.FILE
                )
            } else {
                false
            }
        }
    }

    /**
     * Booleans, ints, longs, floats, strings and data models always go to shared preferences
     * regardless of size; only the JSON, byte array and stream overloads measure their data.
     */
    override suspend fun put(key: String, value: Boolean): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(
                key,
                value
            )
        }
    }

    override suspend fun put(key: String, value: Int): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(
                key,
                value
            )
        }
    }

    override suspend fun put(key: String, value: Long): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(
                key,
                value
            )
        }
    }

    override suspend fun put(key: String, value: Float): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(
                key,
                value
            )
        }
    }

    /**
     * The element class travels with the set so the shared preferences storage can store and later
     * read the elements by type.
     */
    override suspend fun <T : Any> put(key: String, set: Set<T>, elementClass: KClass<T>): Boolean {
        return withContext(ioCoroutineContext) {
            putSetInSharedPreferencesStorage(
                key,
                set,
                elementClass
            )
        }
    }

    override suspend fun put(key: String, value: JSONObject): Boolean {
        return withContext(ioCoroutineContext) {
            // The condition is written as not-large here and as large in the byte array overload,
            // but both send data under the threshold to shared preferences.
            if (!dataIsLarge(value)) {
                putInSharedPreferencesStorage(
                    key,
                    value
                )
            } else {
                putInFile(
                    key,
                    value
                )
            }
        }
    }

    override suspend fun put(key: String, value: ByteArray): Boolean {
        return withContext(ioCoroutineContext) {
            // The byte array is measured directly by its length. For example, a 3145728 byte array
            // gives 3 in the division and goes to a file.
            if (dataIsLarge(value)) {
                putInFile(
                    key,
                    value
                )
            } else {
                putInSharedPreferencesStorage(
                    key,
                    value
                )
            }
        }
    }

    override suspend fun put(key: String, stream: InputStream): Boolean {
        return withContext(ioCoroutineContext) {
            // Read once: measuring the stream consumes it, so both steps use these bytes.
            val bytes = stream.use { it.readBytes() }
            // Passing fresh streams over the buffered bytes lets each store read from the start,
            // since the original stream was consumed and closed by use.
            if (!dataIsLarge(bytes)) {
                putInSharedPreferencesStorage(
                    key,
                    bytes.inputStream()
                )
            } else {
                putInFile(
                    key,
                    bytes.inputStream()
                )
            }
        }
    }

    /**
     * Stored through the generic put path of the shared preferences storage, and read back through
     * getDataModel with the model class.
     */
    override suspend fun put(key: String, model: DataModel): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(
                key,
                model
            )
        }
    }

    override suspend fun put(key: String, value: String): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(
                key,
                value
            )
        }
    }

    companion object {
        /**
         * Equals 1024 × 1024 bytes. It is used only as the divisor in dataIsLarge.
         */
        private const val BytesInMb = 1048576
    }
}
