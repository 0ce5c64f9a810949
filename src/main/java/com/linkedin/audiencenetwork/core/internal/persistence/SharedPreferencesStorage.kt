/*
 * Keeps small values in one private SharedPreferences file per module. Primitives use the typed
 * preference slots; everything else becomes a String. A key written as a DataModel or by putSet
 * therefore reads back as its JSON text through get(key, String::class), and must be read with
 * getDataModel or getSet to get the object. Each write commits synchronously on the IO context and
 * returns commit's result, so false means the write to disk failed.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The module's own private preferences file. JSON objects are kept as their text, byte arrays and
 * streams as Base64 text, data models and sets as Gson JSON.
 */
internal class SharedPreferencesStorage(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson
) {
    /**
     * The file name ends in the module name, so each module's keys stay apart and clearAll empties
     * only this module's file.
     */
    private val sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences("linkedinAudienceNetwork_$moduleName", Context.MODE_PRIVATE)

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    /** False for a type it cannot keep. */
    suspend fun <T : Any> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        val editor = sharedPreferences.edit()
        // Each branch returns the Editor, so the commit below applies to whichever put ran. Types
        // not listed, such as Double or Set, return false and commit nothing.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            is JSONObject -> editor.putString(key, value.toString())
            is ByteArray -> editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP))
            is InputStream -> editor.putString(key, Base64.encodeToString(value.use { it.readBytes() }, Base64.NO_WRAP))
            is DataModel -> editor.putString(key, gson.toJson(value))
            else -> return@withContext false
        }.commit()
    }

    /**
     * The element class gives Gson the full Set type, so getSet can read the JSON array back with
     * the same element type.
     */
    suspend fun <T : Any> putSet(key: String, set: Set<T>, elementClass: KClass<T>): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().putString(key, gson.toJson(set, setType(elementClass))).commit()
    }

    /** Null when the key is absent, or holds a value of another type. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        // Checked first because the typed getters return their defaults for a missing key. Without
        // it, an absent Int key would read as 0, not null.
        if (!sharedPreferences.contains(key)) return@withContext null
        // Android's typed getters throw ClassCastException when the stored value has another type,
        // for example getInt on a key put as "text"; the catch below turns that into null.
        try {
            when (valueType) {
                Boolean::class -> sharedPreferences.getBoolean(key, false)
                Int::class -> sharedPreferences.getInt(key, 0)
                Long::class -> sharedPreferences.getLong(key, 0L)
                Float::class -> sharedPreferences.getFloat(key, 0f)
                String::class -> sharedPreferences.getString(key, null)
                // JSONObject, ByteArray and InputStream reread the string that put wrote for them.
                JSONObject::class -> sharedPreferences.getString(key, null)?.let { JSONObject(it) }
                ByteArray::class -> sharedPreferences.getString(key, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
                // The stream wraps bytes already decoded in memory, so it holds no file open.
                InputStream::class -> sharedPreferences.getString(key, null)?.let { Base64.decode(it, Base64.NO_WRAP).inputStream() }
                else -> null
            } as T?
        } catch (ex: ClassCastException) {
            logger.warn(LOG_TAG, { "Value of '$key' is not a ${valueType.simpleName}" }, ex)
            null
        }
    }

    /**
     * Reads the stored JSON text and lets Gson fill modelClass, for example the AccessToken stored
     * under the token key; an absent key gives null.
     */
    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T? = withContext(ioCoroutineContext) {
        get(key, String::class)?.let { gson.fromJson(it, modelClass.java) }
    }

    /**
     * Uses the same Set type as putSet, so the elements come back as elementClass instances.
     */
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? = withContext(ioCoroutineContext) {
        get(key, String::class)?.let { gson.fromJson<Set<T>>(it, setType(elementClass)) }
    }

    suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().remove(key).commit()
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().clear().commit()
    }

    /**
     * javaObjectType maps Int::class to java.lang.Integer, because a parameterized type cannot
     * take a primitive. With Integer as the element type, Gson reads [1,2] back as Ints; an
     * untyped read would give the Doubles 1.0 and 2.0.
     */
    private fun setType(elementClass: KClass<*>) = TypeToken.getParameterized(Set::class.java, elementClass.javaObjectType).type

    companion object {
        private const val LOG_TAG = "SharedPreferencesStorage"
    }
}
