/*
 * Robolectric tests of ApiCall against a MockWebServer on a free loopback port. Each call gets a
 * fresh service from Host as its context and callback. The answer is read by idling the main
 * looper and checking the toast shown, the validity stored through isPluginValid, and whether the
 * service stopped itself. API_BASE_URL and the stored validity are shared across tests, so the
 * base URL is restored after each one.
 */
package com.zoho.remotecontrolplugin

import android.content.Context
import android.util.Base64
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ApiCallTest {

    private val api = ApiCall.INSTANCE
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val apiBaseUrl = api.API_BASE_URL

    /**
     * Port 0 lets the system pick a free port.
     */
    @Before
    fun startServer() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun stopServer() {
        api.API_BASE_URL = apiBaseUrl
        server.shutdown()
    }

    /**
     * An empty serverTokenSignature makes the call go to the server.
     */
    private fun validate(baseUrl: String, serverTokenSignature: String = ""): RemoteControlPluginService {
        val service = Host.createService()
        api.checkPluginValidation(service, "session", baseUrl, "enc", "35", "phone", "15", "true",
            "maker", "model", "Caller/1.0", serverTokenSignature, service, PluginVerifier(service))
        return service
    }

    /** Runs one refusal from a valid state: the reason is toasted, the plugin stored as not valid and the service stopped. */
    private fun assertRefused(reason: String, call: () -> RemoteControlPluginService) {
        // Starting from a stored valid state makes each refusal prove that it clears it.
        api.setPluginVerifier(context, true)
        // Clearing earlier toasts keeps showedToast to this call alone.
        ShadowToast.reset()
        val service = call()
        // The answer is delivered on the main looper, so the looper is idled until the service
        // stops itself.
        assertTrue(reason, Host.idleUntil { shadowOf(service).isStoppedBySelf })
        assertTrue(reason, ShadowToast.showedToast(reason))
        assertEquals(false, api.isPluginValid(context))
    }

    @Test
    fun serverTokenSignatureStoresValidWithoutRequestAndResetClearsIt() {
        // A TRUE signature is enough: validity is stored and no request reaches the server.
        validate(server.url("/").toString(), "TRUE")
        assertEquals(true, api.isPluginValid(context))
        assertEquals(0, server.requestCount)
        // reset clears the stored validity back to false.
        api.reset(context)
        assertEquals(false, api.isPluginValid(context))
    }

    @Test
    fun refusalsAreToastedStoredAsNotValidAndUnbind() {
        val url = server.url("/").toString()
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"errorCode":"401","message":"Session not allowed"}}"""))
        assertRefused("Session not allowed") { validate(url) }
        // A 500 with no body toasts the status code with a fixed text.
        server.enqueue(MockResponse().setResponseCode(500))
        assertRefused("500 : GateWayError") { validate(url) }
        // A body that is not the JSON error shape, whether on an error status or on 200, gives the
        // generic "Internal error.".
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"))
        assertRefused("Internal error.") { validate(url) }
        server.enqueue(MockResponse().setBody("<html>OK</html>"))
        assertRefused("Internal error.") { validate(url) }
        // These 256 bytes are ones that decryptByPublicKey cannot decrypt, so the details count as
        // corrupted.
        val undecryptable = Base64.encodeToString(ByteArray(256) { 1 }, Base64.NO_WRAP)
        server.enqueue(MockResponse().setBody("""{"representation":{"pluginDetails":"$undecryptable"}}"""))
        assertRefused("Plugin details corrupted") { validate(url) }

        // Started and then shut down, this server's port refuses connections, and the failed call
        // toasts "Internal Error", capitalised unlike the bad-body case.
        val gone = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0); shutdown() }
        assertRefused("Internal Error") { validate(gone.url("/").toString()) }
    }

    @Test
    fun validationLogsNeitherKeysNorBodies() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"errorCode":"401","message":"Session not allowed"}}"""))
        assertRefused("Session not allowed") { validate(server.url("/").toString()) }
        // Neither the key's query name nor the server's message may appear in any log line.
        assertEquals(listOf<String>(), ShadowLog.getLogs().map { it.msg }.filter { "encripKey" in it || "Session not allowed" in it })
    }

    @Test
    fun emptyBaseUrlGoesToApiBaseUrl() {
        api.API_BASE_URL = server.url("/").toString()
        server.enqueue(MockResponse().setResponseCode(401))
        // An empty baseUrl sends the request to API_BASE_URL.
        validate("")
        assertEquals("/validatePluginToken", server.takeRequest().requestUrl!!.encodedPath)
    }

    @Test
    fun validationByUrlGetsTheGivenUrl() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":{"errorCode":"401","message":"Expired token"}}"""))
        assertRefused("Expired token") {
            val service = Host.createService()
            api.checkPluginValidationWithUrl(service, "session", server.url("/check?token=t1").toString(),
                "Caller/1.0", "", service, PluginVerifier(service))
            service
        }
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        // The given URL is fetched as it is, path and query together.
        assertEquals("/check?token=t1", request.path)
    }

    @Test
    fun validAnswerCachesCallerStoresValidAndHandsOverKeys() {
        // Begins behind the server's check, which nothing here can pass.
        val service = Host.createService()
        // sendingId is the uid that a valid answer caches in verifier.
        val verifier = PluginVerifier(service).apply { sendingId = 10400 }
        val details = PluginDetails().apply { licenseKey = "licence" }
        // The private handler is found by its exact parameter types; javaPrimitiveType matches a
        // primitive boolean, not java.lang.Boolean.
        ApiCall::class.java.getDeclaredMethod("onTokenValidationResponse", Context::class.java,
            Boolean::class.javaPrimitiveType, String::class.java, ApiCall.IBoundServiceCallback::class.java,
            ApiCall.IPluginVerifer::class.java, PluginDetails::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(api, service, true, "SUCCESS", service, verifier, details, "compat")

        assertEquals(true, verifier.verifier[10400])
        assertEquals(true, api.isPluginValid(context))
        val injected = (context as RemoteControlPluginApplication).injectionMap
        assertEquals(mapOf("ELM_LICENSE_KEY" to "licence", "BACKWARD_COMPATIBILITY_KEY" to "compat"), injected)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
