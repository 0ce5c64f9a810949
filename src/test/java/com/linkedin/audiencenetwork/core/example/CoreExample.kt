/*
 * Walks through the core under Robolectric. It builds a CoreComponent with the test app's id and
 * version, prints its client JSON and round-trips a string through the store. It then shows a
 * request refused before a token exists and authorized after, and a 401 response replacing the
 * token.
 */
package com.linkedin.audiencenetwork.core.example

import TokenServer
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.internal.CoreComponent
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.selvania.aos.starlink.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What the host app does: starts the SDK's core and uses each part once. Run it with
 * `mvn -q test -Dtest=CoreExample`; `-DtokenUrl=URL` names a running token server, else the
 * stand-in is started here.
 */
@RunWith(RobolectricTestRunner::class)
class CoreExample {
    @Test
    fun run() = runBlocking<Unit> {
        // The local TokenServer starts on a free port, with one-hour tokens, only when no tokenUrl
        // property is given.
        val server = if (System.getProperty("tokenUrl") == null) TokenServer.start(0, 3600) else null
        // server!! is reached only when the property is null, and in that case the server was
        // started above.
        val tokenUrl = System.getProperty("tokenUrl") ?: "http://127.0.0.1:${server!!.address.port}/"
        val core = CoreComponent(RuntimeEnvironment.getApplication(), BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, tokenUrl)

        println("client info: ${core.lanSdkDataProvider.getLanSdkClientInJSONFormat()}")

        core.keyValueStore.put("greeting", "hello")
        println("stored and read back: ${core.keyValueStore.getString("greeting")}")

        val request = HttpRequest("https://127.0.0.1/ads")
        // Runs before any token is stored, so the result is a refusal. This code never calls
        // fetchAccessToken; the token arrives while awaitToken polls.
        println("request before the token: ${core.authHttpInterceptor.intercept(request)}")
        val token = awaitToken(core, null)
        println("request after the token: ${core.authHttpInterceptor.intercept(request)}, Authorization: ${request.headers["Authorization"]}")

        // Hands the interceptor a 401 response; the next line then waits for a token different
        // from the old one.
        core.authHttpInterceptor.intercept(HttpResponse<String>(401))
        println("after a 401 answer, ${token.token} is revoked and ${awaitToken(core, token).token} fetched")
        server?.stop(0)
    }

    private fun awaitToken(core: CoreComponent, old: AccessToken?): AccessToken {
        while (true) {
            // Returns the first unexpired stored token that differs from old, checking every 50 ms
            // with no time limit.
            core.authenticationService.accessToken?.takeIf { it != old }?.let { return it }
            Thread.sleep(50)
        }
    }
}
