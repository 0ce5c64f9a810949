package com.linkedin.audiencenetwork.core.networking

/**
 * Whether an interceptor let a request go on, and why not when it did not.
 */
data class HttpInterceptResult(val isSuccess: Boolean, val errorMsg: String?)
