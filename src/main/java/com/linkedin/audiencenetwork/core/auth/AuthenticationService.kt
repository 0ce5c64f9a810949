package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.Service

/**
 * fetchAccessToken suspends and always returns a token, while accessToken is read without
 * suspending and may be null.
 */
interface AuthenticationService : Service {
    /**
     * Id that indicates which clients created which common networking requests.
     */
    val clientSessionUUID: String
    /**
     * Access token returned by the server, or null if there is none.
     */
    val accessToken: AccessToken?

    /**
     * Actively fetch access token from the server so that we are able to authenticate to the server.
     */
    suspend fun fetchAccessToken(): AccessToken

    /**
     * Revokes an access token that was previously fetched from the server.
     */
    fun revokeAccessToken(): Boolean
}
