package com.linkedin.audiencenetwork.core.networking

/**
 * A response to a request, with a body of type [T].
 */
data class HttpResponse<T>(val statusCode: Int)
