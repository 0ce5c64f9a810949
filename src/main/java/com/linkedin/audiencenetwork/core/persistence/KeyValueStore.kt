package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Suspendable key-value persistence API
 */
internal interface KeyValueStore {

    // Put API

    /**
     * Stores a data model value with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param model value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, model: DataModel): Boolean

    /**
     * Stores a string value with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param value value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, value: String): Boolean

    /**
     * Stores an int value with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param value value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, value: Int): Boolean

    /**
     * Stores a long value with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param value value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, value: Long): Boolean

    /**
     * Stores a boolean value with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param value value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, value: Boolean): Boolean

    /**
     * Stores a float value with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param value value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, value: Float): Boolean

    /**
     * Stores a json object value with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param value value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, value: JSONObject): Boolean

    /**
     * Stores an input stream value with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param stream value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, stream: InputStream): Boolean

    /**
     * Store byte array with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param value value needs to be persisted
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun put(key: String, value: ByteArray): Boolean

    /**
     * Stores a generic value set with the given key in the KeyValueStore
     *
     * @param key used for persistence
     * @param set value needs to be persisted
     * @param elementClass the type of value to persist
     *
     * @return [Boolean] true if writing is successful
     */
    suspend fun <T : Any> put(key: String, set: Set<T>, elementClass: KClass<T>): Boolean

    // Get API

    /**
     * Retrieves a generic value associated with the given key from KeyValueStore
     *
     * @param key used for retrieval
     * @param modelClass the type of value to retrieve
     *
     * @return [T] DataModel retrieved
     */
    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T?

    /**
     * Retrieves a string value associated with the given key from KeyValueStore
     *
     * @param key used for retrieval
     *
     * @return [String] a string retrieved
     */
    suspend fun getString(key: String): String?

    /**
     * Retrieves an int value associated with the given key from KeyValueStore
     *
     * @param key used for retrieval
     *
     * @return [Int] an int retrieved
     */
    suspend fun getInt(key: String): Int?

    /**
     * Retrieves a long value associated with the given key from KeyValueStore
     *
     * @param key used for retrieval
     *
     * @return [Long] a long retrieved
     */
    suspend fun getLong(key: String): Long?

    /**
     * Retrieves a boolean value associated with the given key from KeyValueStore
     *
     * @param key used for retrieval
     *
     * @return [Boolean] a boolean retrieved
     */
    suspend fun getBoolean(key: String): Boolean?

    /**
     * Retrieves a float value associated with the given key from KeyValueStore
     *
     * @param key used for retrieval
     *
     * @return [Float] a float retrieved
     */
    suspend fun getFloat(key: String): Float?

    /**
     * Retrieves a json object associated with the given key from KeyValueStore
     *
     * @param key used for retrieval
     *
     * @return [JSONObject] a json object retrieved
     */
    suspend fun getJSONObject(key: String): JSONObject?

    suspend fun getByteArray(key: String): ByteArray?

    suspend fun getInputStream(key: String): InputStream?

    /**
     * Retrieves a generic value set associated with the given key from KeyValueStore
     *
     * @param key used for retrieval
     * @param elementClass the type of value to retrieve
     *
     * @return [Set<T>] set of given type retrieved
     */
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?

    /**
     * Check if the value associated with the key exists or not
     * null value will be treated as nonexistent
     *
     * @param key used for checking existence
     * @return true if the key exists and its value is not null, otherwise false
     */
    suspend fun contains(key: String): Boolean

    /**
     * Removes an object associated to a key, if available
     *
     * @param key used for retrieving
     *
     * @return [Boolean] if the key exists is true else false
     */
    suspend fun remove(key: String): Boolean

    /**
     * Clears all stored objects
     *
     * @return [Boolean] false if all data is not cleared else true
     */
    suspend fun clear(): Boolean
}
