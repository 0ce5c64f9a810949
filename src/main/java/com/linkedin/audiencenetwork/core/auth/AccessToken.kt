package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable

/**
 * A wrapper around an authentication token that is used to authenticate to the Audience Network server.
 * This access token expires as per [expiresInSeconds] parameter after [generatedTimeInMillis].
 */
@Serializable
data class AccessToken(val token: String, private val expiresInSeconds: Long, private val generatedTimeInMillis: Long) :
    DataModel {
    /**
     * Returns the expiration time of an access token.
     */
    fun expirationTimeInMillis() = generatedTimeInMillis + expiresInSeconds * 1000

    /**
     * Returns `true` if the access token has expired yet, `false` otherwise.
     */
    fun hasExpired(currentTimeInMillis: Long) = expirationTimeInMillis() < currentTimeInMillis

    /**
     * The expiresInSeconds value is converted to milliseconds by expirationTimeInMillis: 3600
     * seconds generated at 1,000 ms expires at 3,601,000 ms. hasExpired is true only after that
     * instant, not at it.
     */
    companion object {
        /**
         * Cache key that stores the authentication token received from the server.
         */
        const val ACCESS_TOKEN_CACHE_KEY = "x-li-access-token"

        /**
         * JSON key within a JSONObject that contains the authentication token that will be used by the server.
         */
        const val ACCESS_TOKEN_KEY = "token"

        /**
         * JSON key within a JSONObject that contains the expiration time (in seconds) for an authentication token.
         */
        const val ACCESS_TOKEN_EXPIRES_IN_KEY = "expiresInSeconds"
    }
}
