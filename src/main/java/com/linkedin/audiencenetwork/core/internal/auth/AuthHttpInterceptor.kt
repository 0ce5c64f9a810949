package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import dagger.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Auth interceptor to add the access token to the headers of the
 * intercepted network call.
 */
internal class AuthHttpInterceptor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val authenticationService: Lazy<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
) : HttpInterceptor {

    /**
     * Every request is intercepted, so each call either gets the Authorization header or fails
     * when no token is cached.
     */
    override fun shouldIntercept(httpRequest: HttpRequest): Boolean {
        return true
    }

    /**
     * Intercept network request to add the accessToken to the headers. If accessToken can not be
     * fetched from cache, an asynchronous service network request will be triggered to fetch the
     * new access token and save it in the cache.
     */
    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        val accessToken = authenticationService.get().accessToken
        // Only the token's presence is logged, never its value.
        logger.debug(LOG_TAG, { "Intercepting network request: ${httpRequest.url} to add accessToken: ${accessToken?.let { "<redacted>" }}" })
        return if (accessToken != null) {
            httpRequest.headers["Authorization"] = "Bearer ${accessToken.token}"
            logger.debug(LOG_TAG, { "httpRequest: $httpRequest" })
            HttpInterceptResult(isSuccess = true, null)
        } else {
            // if we cannot provide an access token to the caller, we trigger a request to fetch one
            // in the background and return the failure result to the user.
            val scope = CoroutineScope(ioCoroutineContext)
            // This is fire-and-forget. A new scope is created per call and nothing awaits or
            // cancels it, so each cache miss launches its own fetchAccessToken call.
            scope.launch {
                authenticationService.get().fetchAccessToken()
            }
            // The request is not sent and not retried here. The caller must resend it after the
            // background fetch has had time to fill the cache.
            HttpInterceptResult(
                isSuccess = false,
                errorMsg = "Failed to fetch 'AccessToken' from cache. Triggered the request to fetch 'AccessToken' from server, so retry this network request again after some time.",
            )
        }
    }

    /**
     * On receiving a 401 UNAUTHORIZED response, remove the accessToken from the cache.
     */
    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        // The revoke runs synchronously before the fetch is launched, so the fetch cannot complete
        // first and have its new token removed by this revoke.
        if (httpResponse.statusCode == 401) {
            logger.debug(LOG_TAG, { "Intercepting network response: $httpResponse to revoke accessToken" })
            // if we receive 401 UNAUTHORIZED response, we revoke the accessToken from the cache
            // and trigger a request to fetch a new accessToken in the background.
            authenticationService.get().revokeAccessToken()

            val scope = CoroutineScope(ioCoroutineContext)
            scope.launch {
                authenticationService.get().fetchAccessToken()
            }
        }
    }

    companion object {
        private const val LOG_TAG = "AuthHttpInterceptor"
    }
}
