/*
 * Wires the core once per instance. A shared Logger, Clock and IO dispatcher feed a key-value
 * store kept under the module name "core". They also feed an authentication service that fetches
 * tokens from the given URL and caches them in that store, a client-info provider built on that
 * service, and an HTTP interceptor that reads the service. Kotlin runs property initializers top
 * to bottom, so each property may only use those declared above it.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex

/**
 * The start of the SDK's core: creates each part once and hands it its collaborators.
 *
 * @param appContext the application Context
 * @param clientAppId the host app's id
 * @param clientVersion the host app's version
 * @param accessTokenUrl where access tokens are fetched from
 */
class CoreComponent(appContext: Context, clientAppId: String, clientVersion: String, accessTokenUrl: String) {
    private val logger = Logger()
    private val clock = Clock()
    /**
     * Handed to the store, the service and the interceptor, so their file, preference and network
     * work runs on this one IO pool.
     */
    private val ioCoroutineContext = Dispatchers.IO

    /**
     * Declared before authenticationService, which is built with it; the Mutex and Gson go to the
     * store only. MODULE_NAME sets the folder filesDir/core and the preferences file that the
     * storages open.
     */
    internal val keyValueStore: KeyValueStore = KeyValueStoreImpl(
        appContext,
        MODULE_NAME,
        logger,
        ioCoroutineContext,
        LiUncaughtExceptionHandler(),
        Mutex(),
        Gson()
    )

    /**
     * Fetched tokens are written to keyValueStore. AccessTokenBuilder and the service share this
     * clock, so a token's start time and its expiry check read the same source.
     */
    val authenticationService: AuthenticationService = AuthenticationServiceImpl(
        logger,
        keyValueStore,
        AccessTokenBuilder(logger, clock),
        clock,
        ioCoroutineContext,
        accessTokenUrl
    )

    /**
     * Given the service rather than a session id, so the client JSON carries the service's
     * clientSessionUUID, as ClientInfoTest checks.
     */
    val lanSdkDataProvider: LanSdkDataProvider =
        LanSdkDataProviderImpl(clientAppId, clientVersion, LAN_SDK_VERSION, authenticationService)

    /**
     * The interceptor receives a function that returns the service, not the service itself, so it
     * reads the property only when it calls it.
     */
    val authHttpInterceptor: HttpInterceptor =
        AuthHttpInterceptor(logger, { authenticationService }, ioCoroutineContext)

    companion object {
        /** This SDK's own version. */
        const val LAN_SDK_VERSION = "1.0.0-SNAPSHOT"

        // Names the store's folder under filesDir and ends its preferences file name;
        // KeyValueStoreTest lists filesDir/core.
        private const val MODULE_NAME = "core"
    }
}
