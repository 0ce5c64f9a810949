/*
 * Names a tracking event and its topic for serialization.
 */
package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * sdkId has a fixed default and is serialized under the key appId.
 */
@Serializable
internal data class EventInfo(
    @SerialName("appId")
    val sdkId: String = "com.linkedin.android.LinkedinAudienceNetwork",
    val eventName: String,
    val topicName: String
)
