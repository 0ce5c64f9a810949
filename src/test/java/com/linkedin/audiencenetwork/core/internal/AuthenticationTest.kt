/*
 * Tests authentication end to end against a local TokenServer. A request is refused until a token
 * is fetched and then gains a Bearer header, and a 401 response drops that token and brings a
 * different one. It also checks that an unreachable URL makes fetchAccessToken throw IOException,
 * and how AccessTokenBuilder and AccessToken compute expiry.
 */
package com.linkedin.audiencenetwork.core.internal

import TokenServer
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port
     * and a component aimed at it.
     */
    private val server = TokenServer.start(0, 3600)
    private val core = CoreComponent(RuntimeEnvironment.getApplication(), "app", "1", "http://127.0.0.1:${server.address.port}/")

    @After
    fun stop() = server.stop(0)

    private fun awaitToken(other: AccessToken? = null): AccessToken {
        // 200 checks 50 ms apart give the fetch about 10 seconds before the test fails.
        repeat(200) {
            core.authenticationService.accessToken?.takeIf { it != other }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no token was fetched")
    }

    @Test
    fun requestsAreAuthenticatedOnceTheTokenArrives() {
        val request = HttpRequest("https://127.0.0.1/ads")
        val interceptor = core.authHttpInterceptor
        // Before any token exists, the interceptor refuses the request and adds no header.
        assertFalse(interceptor.intercept(request).isSuccess)
        assertNull(request.headers["Authorization"])
        val token = awaitToken()
        assertTrue(interceptor.intercept(request).isSuccess)
        // Once a token is stored, the header is "Bearer " followed by its text.
        assertEquals("Bearer ${token.token}", request.headers["Authorization"])

        interceptor.intercept(HttpResponse<String>(401))
        // Right after the 401, accessToken no longer returns the old token, and the next token to
        // arrive differs from it.
        assertNotEquals(token, core.authenticationService.accessToken)
        assertNotEquals(token, awaitToken(token))
    }

    @Test
    fun fetchFailsWhenTheServerCannotBeReached() {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val unreachable = CoreComponent(RuntimeEnvironment.getApplication(), "app", "1", "http://127.0.0.1:$port/")
        assertThrows(IOException::class.java) { runBlocking { unreachable.authenticationService.fetchAccessToken() } }
    }

    @Test
    fun tokensAreBuiltFromTheAnswerAndTheClock() {
        val builder = AccessTokenBuilder(Logger(), Clock())
        val before = System.currentTimeMillis()
        val token = builder.build(JSONObject("""{"token":"abc","expiresInSeconds":60}""")) as AccessToken
        assertEquals("abc", token.token)
        // Expiry minus 60 s must fall between the times read before and after build, so the start
        // time comes from the clock during build.
        assertTrue(token.expirationTimeInMillis() - 60_000 in before..System.currentTimeMillis())
        // Without expiresInSeconds the builder gives null, which fetchAccessToken turns into an
        // IOException.
        assertNull(builder.build(JSONObject("""{"token":"abc"}""")))

        val expiry = AccessToken("t", 3600, 1000).expirationTimeInMillis()
        // 3600 s × 1000 + 1000 ms start = 3 601 000.
        assertEquals(3_601_000, expiry)
        // At exactly the expiry millisecond the token is still valid; one millisecond later it has
        // expired.
        assertFalse(AccessToken("t", 3600, 1000).hasExpired(expiry))
        assertTrue(AccessToken("t", 3600, 1000).hasExpired(expiry + 1))
    }
}
