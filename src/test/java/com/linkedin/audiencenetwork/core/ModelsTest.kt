/*
 * Checks the serialized shape of shared models. It covers Timestamp's conversion to local time,
 * and the JSON keys and enum names that TelemetryEvent, EventHeader and EventInfo produce with
 * kotlinx.serialization, including a round trip back to an equal event.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.tracking.EventHeader
import com.linkedin.audiencenetwork.core.tracking.EventInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest {
    @Test
    fun timestampsToLocalAddTheZoneOffset() {
        // "Etc/GMT-2" is two hours ahead of UTC, because Etc zone signs are inverted, so 1 000 ms
        // becomes 1 000 + 7 200 000.
        assertEquals(1_000 + 7_200_000L, Timestamp(1_000, "Etc/GMT-2").toLocal())
        // An unknown zone id adds no offset, leaving 1 000 ms unchanged.
        assertEquals(1_000L, Timestamp(1_000, "No/Such_Zone").toLocal())
    }

    @Test
    fun telemetryEventIsEncodedWithItsKeysAndEnumNames() {
        val event = TelemetryEvent(TelemetryEventType.MODEL_COMPILE_FAILED, TelemetryEventSeverity.CRITICAL, 42)
        // Encodes the event, then parses the text back so single keys can be read as JSON values.
        val json = Json.parseToJsonElement(Json.encodeToString(TelemetryEvent.serializer(), event)).jsonObject
        // The third constructor argument is written under the key "timestamp".
        assertEquals(42L, json.getValue("timestamp").jsonPrimitive.long)
        assertEquals("MODEL_COMPILE_FAILED", json.getValue("type").jsonPrimitive.content)
        assertEquals("CRITICAL", json.getValue("severity").jsonPrimitive.content)
        // Decoding the encoded text must give an equal event, so encoding loses nothing.
        assertEquals(event, Json.decodeFromString(TelemetryEvent.serializer(), json.toString()))
    }

    @Test
    fun trackingHeadersAreEncodedWithTheirKeys() {
        // Only timestampInMillis is passed, so the other header parameters have defaults; it is
        // written under the key "time".
        val header = Json.parseToJsonElement(Json.encodeToString(EventHeader.serializer(), EventHeader(timestampInMillis = 7))).jsonObject
        assertEquals(7, header.getValue("time").jsonPrimitive.int)
        val info = Json.encodeToString(EventInfo.serializer(), EventInfo("com.example.host", "e", "t"))
        // Compares the exact text: keys in declaration order, no spaces and no other fields.
        assertEquals("""{"appId":"com.example.host","eventName":"e","topicName":"t"}""", info)
    }
}
