/*
 * Turns a server JSON response into an AccessToken stamped with the current clock time. A missing
 * or malformed field is logged and yields null, and the other build entry points always return
 * null.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builder implementation for building an instance of [AccessToken] from a JSONObject.
 */
internal open class AccessTokenBuilder(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val clock: Clock,
) : DataModelBuilder {

    override fun build(response: JSONObject): DataModel? {
        return try {
            // getString and getLong throw JSONException when a key is absent or its value can't be
            // converted, which the catch below handles.
            val token = response.getString(AccessToken.ACCESS_TOKEN_KEY)
            val expiresInSeconds = response.getLong(AccessToken.ACCESS_TOKEN_EXPIRES_IN_KEY)
            // The issue time is taken when the token is built, in milliseconds, while the lifetime
            // above is in seconds.
            val timestamp = clock.currentTimestamp.timestampInMillis
            AccessToken(token, expiresInSeconds, timestamp)
        } catch (ex: JSONException) {
            logger.warn(LOG_TAG, { "Failed to map JSON element for response: $response while building 'AccessToken'" }, ex)
            // Null tells the caller that no token could be built.
            null
        }
    }

    override suspend fun build(): DataModel? = null

    override suspend fun buildWithRestLiEncoding(): String? = null

    override fun build(response: JSONArray): DataModel? = null

    companion object {
        private const val LOG_TAG = "AccessTokenBuilder"
    }
}
