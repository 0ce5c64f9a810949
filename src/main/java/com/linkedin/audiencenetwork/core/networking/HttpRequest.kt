package com.linkedin.audiencenetwork.core.networking

/**
 * A request to be sent; interceptors may add [headers]. Not a data class, so header values stay out of log lines.
 */
class HttpRequest(val url: String, val headers: MutableMap<String, String> = mutableMapOf())
