/*
 * Exercises the key-value store through CoreComponent. Every supported type reads back as written,
 * 2 MB values go to files in filesDir/core while small ones stay in shared preferences, and
 * streams of either size come back whole. Contains, remove and clear must cover both storages. The
 * file count shows where a value went.
 */
package com.linkedin.audiencenetwork.core.internal

import com.linkedin.audiencenetwork.core.auth.AccessToken
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = CoreComponent(app, "app", "1", "http://127.0.0.1:1/").keyValueStore
    /**
     * Lists the files in the store's folder, or none when the folder does not exist yet.
     */
    private val files get() = File(app.filesDir, "core").list().orEmpty()

    @Test
    fun valuesOfEachTypeAreReadBack() = runBlocking {
        val token = AccessToken("t", 60, 1000)
        assertTrue(store.put("b", true) && store.put("i", 7) && store.put("l", 8L) && store.put("f", 1.5f))
        // A Set needs its element class, so its elements come back with the same type.
        assertTrue(store.put("s", "text") && store.put("m", token) && store.put("set", setOf(1, 2), Int::class))
        assertTrue(store.put("j", JSONObject().put("a", 1)) && store.put("bytes", byteArrayOf(1, 2)))
        assertEquals(true, store.getBoolean("b"))
        assertEquals(7, store.getInt("i"))
        assertEquals(8L, store.getLong("l"))
        assertEquals(1.5f, store.getFloat("f"))
        assertEquals("text", store.getString("s"))
        assertEquals(token, store.getDataModel("m", AccessToken::class))
        assertEquals(setOf(1, 2), store.getSet("set", Int::class))
        assertEquals(1, store.getJSONObject("j")!!.getInt("a"))
        assertArrayEquals(byteArrayOf(1, 2), store.getByteArray("bytes"))
        assertNull(store.getString("never"))
        // A key holding a String, read as an Int, gives null rather than throwing.
        assertNull(store.getInt("s"))
    }

    @Test
    fun valuesOfTwoMegabytesGoToFilesAndBackWhole() = runBlocking {
        // Exactly 2 MB (2 097 152 bytes) is enough to go to a file, as the count of 2 below shows.
        val big = ByteArray(2 * 1024 * 1024) { it.toByte() }
        assertTrue(store.put("big", big))
        assertArrayEquals(big, store.getByteArray("big"))
        val json = JSONObject().put("a", "x".repeat(2 * 1024 * 1024))
        assertTrue(store.put("json", json))
        assertEquals(json.getString("a"), store.getJSONObject("json")!!.getString("a"))
        // Two values of at least 2 MB give two files.
        assertEquals(2, files.size)
        // A value that shrinks moves back to shared preferences and leaves no file behind.
        assertTrue(store.put("big", byteArrayOf(3)))
        assertArrayEquals(byteArrayOf(3), store.getByteArray("big"))
        // The file for "big" is gone once the key holds one byte, leaving only the JSON file.
        assertEquals(1, files.size)
    }

    @Test
    fun streamsAreStoredWhole() = runBlocking {
        val small = byteArrayOf(4, 5, 6)
        // 2 MB + 1 bytes, so this stream goes to a file while the three-byte one stays in
        // preferences.
        val big = ByteArray(2 * 1024 * 1024 + 1) { 9 }
        assertTrue(store.put("small", small.inputStream()) && store.put("big", big.inputStream()))
        assertArrayEquals(small, store.getInputStream("small")!!.readBytes())
        // Closed with use, since the stream may hold a file open.
        assertArrayEquals(big, store.getInputStream("big")!!.use { it.readBytes() })
    }

    @Test
    fun containsRemoveAndClear() = runBlocking {
        assertTrue(store.put("a", "1") && store.put("big", ByteArray(2 * 1024 * 1024)))
        assertTrue(store.contains("a") && store.contains("big"))
        assertTrue(store.remove("a"))
        // After the first remove, contains is false and a second remove of the same key returns
        // false.
        assertFalse(store.contains("a") || store.remove("a"))
        assertTrue(store.put("b", 2) && store.clear())
        // clear empties both storages, the file-backed key included.
        assertFalse(store.contains("b") || store.contains("big"))
        assertNull(store.getByteArray("big"))
        // No file remains in the folder after clear.
        assertEquals(0, files.size)
    }
}
