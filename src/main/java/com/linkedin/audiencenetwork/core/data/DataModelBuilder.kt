/*
 * Contract for turning a JSON object or array into a model, or building one from nothing; the last
 * method returns text instead.
 */
package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a [DataModel] from a server response, or from the builder's own sources; null when it cannot.
 */
interface DataModelBuilder {
    fun build(response: JSONObject): DataModel?

    fun build(response: JSONArray): DataModel?

    suspend fun build(): DataModel?

    suspend fun buildWithRestLiEncoding(): String?
}
