/*
 * Manages the access token's life. fetchAccessToken POSTs to the token URL, turns the JSON answer
 * into an AccessToken with AccessTokenBuilder and saves it in the key-value store. The accessToken
 * getter reads it back and hides it once the Clock says it has expired, and revokeAccessToken
 * deletes it. The store is the only state these calls share, so every reader using the same store
 * sees the token a fetch saved.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches access tokens from the token server at [accessTokenUrl] and keeps the latest in the
 * [KeyValueStore] under [AccessToken.ACCESS_TOKEN_CACHE_KEY].
 */
internal class AuthenticationServiceImpl(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val keyValueStore: KeyValueStore,
    private val accessTokenBuilder: AccessTokenBuilder,
    private val clock: Clock,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @SdkProperty("ACCESS_TOKEN_URL") private val accessTokenUrl: String,
) : AuthenticationService {

    /**
     * A new random id for each instance, fixed for its lifetime; the client-info JSON repeats it.
     */
    override val clientSessionUUID: String = UUID.randomUUID().toString()

    /**
     * The stored token, or null when there is none or it has expired.
     */
    override val accessToken: AccessToken?
        get() = runBlocking(ioCoroutineContext) {
            // A missing key and an expired token both give null. Expiry is checked against the
            // clock at each read, so a token can turn null between two reads with nothing removed.
            keyValueStore.getDataModel(AccessToken.ACCESS_TOKEN_CACHE_KEY, AccessToken::class)
        }?.takeUnless { it.hasExpired(clock.currentTimestamp.timestampInMillis) }

    /**
     * POSTs to the token server and stores the token it answers with; throws when there is none.
     */
    override suspend fun fetchAccessToken(): AccessToken = withContext(ioCoroutineContext) {
        val connection = URL(accessTokenUrl).openConnection() as HttpURLConnection
        try {
            // Must be set before responseCode is read, because reading it opens the connection and
            // sends the request; no body is written.
            connection.requestMethod = "POST"
            // Any status but 200 fails, other 2xx codes included. An unreachable host throws from
            // responseCode itself, as AuthenticationTest shows with a closed port.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Token server answered ${connection.responseCode}")
            }
            // Reads the whole body as one string and closes the reader before parsing.
            val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // A null or non-AccessToken result becomes an IOException; AuthenticationTest shows
            // the builder gives null when expiresInSeconds is missing.
            val accessToken = accessTokenBuilder.build(response) as? AccessToken
                ?: throw IOException("Token server answered no 'AccessToken'")
            // A failed save is only logged. The caller still gets the token, but accessToken keeps
            // returning whatever was stored before, or null.
            if (!keyValueStore.put(AccessToken.ACCESS_TOKEN_CACHE_KEY, accessToken)) {
                logger.warn(LOG_TAG, { "Failed to store the fetched 'AccessToken'" })
            }
            accessToken
        } finally {
            // Runs on every path, including the thrown ones, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Deletes the stored token, blocking until done, and returns the store's result; accessToken
     * then gives null until the next fetch.
     */
    override fun revokeAccessToken(): Boolean = runBlocking(ioCoroutineContext) {
        keyValueStore.remove(AccessToken.ACCESS_TOKEN_CACHE_KEY)
    }

    companion object {
        private const val LOG_TAG = "AuthenticationService"
    }
}
