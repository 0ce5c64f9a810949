/*
 * Keeps large values as raw bytes on disk, one file per key inside filesDir/<moduleName>. put
 * turns a JSONObject, byte array or stream into bytes, creates the folder if needed and overwrites
 * the file. get turns those bytes back into whichever of the three types is asked for, so a value
 * written as one type can be read as another. All file work runs on the IO context.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One file per key, in a folder of the app's files dir named for the module. Holds JSON objects,
 * byte arrays and input streams.
 */
internal class FileStorage(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) {
    private val directory = File(appContext.filesDir, moduleName)

    /**
     * URL-encoding makes any key a single file name: for example "a/b" becomes "a%2Fb" rather than
     * a subfolder.
     */
    private fun file(key: String) = File(directory, URLEncoder.encode(key, "UTF-8"))

    /** Makes the module's folder; true when it is there. */
    suspend fun initializeAll(): Boolean = withContext(ioCoroutineContext) {
        directory.isDirectory || directory.mkdirs()
    }

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        file(key).exists()
    }

    /** False for a type it cannot keep, or when the file cannot be written. */
    suspend fun <T : Any> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        // Unsupported types return false before anything touches disk. A stream is read to its end
        // and closed here, so the caller cannot reuse it. JSON text is encoded as UTF-8, Kotlin's
        // toByteArray default.
        val bytes = when (value) {
            is JSONObject -> value.toString().toByteArray()
            is ByteArray -> value
            is InputStream -> value.use { it.readBytes() }
            else -> return@withContext false
        }
        try {
            // The store may be written before its background initialization has run.
            initializeAll()
            // writeBytes replaces the whole file. If the folder could not be made, it throws
            // FileNotFoundException, an IOException, so put returns false.
            file(key).writeBytes(bytes)
            true
        } catch (ex: IOException) {
            logger.warn(LOG_TAG, { "Failed to write the file of '$key'" }, ex)
            false
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        val file = file(key)
        // A missing file gives null whatever type is asked for.
        if (!file.exists()) return@withContext null
        when (valueType) {
            JSONObject::class -> JSONObject(file.readText())
            ByteArray::class -> file.readBytes()
            // Opens a live stream on the file that the caller must close, as KeyValueStoreTest
            // does with use; any other requested type gives null.
            InputStream::class -> file.inputStream()
            else -> null
        } as T?
    }

    suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        // False when the file was absent or could not be deleted.
        file(key).delete()
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // map tries every file before all checks the results, so one failed delete does not stop
        // the rest; a missing or empty folder gives true.
        directory.listFiles().orEmpty().map { it.delete() }.all { it }
    }

    companion object {
        private const val LOG_TAG = "FileStorage"
    }
}
