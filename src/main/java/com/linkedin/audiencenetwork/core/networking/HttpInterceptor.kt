/*
 * Contract where shouldIntercept picks requests for intercept, whose result says whether sending
 * may go on; responses arrive separately.
 */
package com.linkedin.audiencenetwork.core.networking

/**
 * Sees requests before they are sent and responses when they arrive.
 */
interface HttpInterceptor {
    fun shouldIntercept(httpRequest: HttpRequest): Boolean

    fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    fun <T> intercept(httpResponse: HttpResponse<T>)
}
