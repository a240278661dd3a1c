/*
 * Sends the service the same validation message from two installed callers, one signed with the
 * trusted certificate and one not. It checks that only the trusted caller's request reaches the
 * MockWebServer, with the bundle's values as query parameters and its header as User-Agent. Two
 * answers are queued so that a forwarded stranger message would also be served and seen.
 */
package com.zoho.remotecontrolplugin

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class RemoteControlPluginServiceTest {

    private val server = MockWebServer()

    @Before
    fun startServer() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun trustedCallersMessageReachesTheValidationServer() {
        Host.installCaller("com.example.trusted", 10300, Host.trustedCert)
        Host.installCaller("com.example.stranger", 10301, byteArrayOf(7))
        repeat(2) { server.enqueue(MockResponse().setResponseCode(401)) }
        val messenger = Messenger(Host.createService().onBind(Intent()))
        fun send(uid: Int, sessionKey: String) {
            val data = Bundle()
            data.putString("sessionKey", sessionKey)
            data.putString("baseUrl", server.url("/").toString())
            data.putString("encripKey", "enc")
            data.putString("isPlugin", "true")
            data.putString("model", "Pixel")
            data.putString("header", "Caller/1.0")
            // Robolectric reports this uid as the next message's sendingUid.
            ShadowBinder.setCallingUid(uid)
            messenger.send(Message.obtain(null, RemoteControlPluginService.CHECK_PLUGIN_VALIDATION).apply { this.data = data })
            // The handler runs on the main looper, so idling delivers the message.
            shadowOf(Looper.getMainLooper()).idle()
        }

        send(10301, "from-stranger")
        send(10300, "from-trusted")

        // The stranger sent first, so the first request to arrive must be the trusted one.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/validatePluginToken", request.requestUrl!!.encodedPath)
        assertEquals("from-trusted", request.requestUrl!!.queryParameter("sessionKey"))
        assertEquals("enc", request.requestUrl!!.queryParameter("encripKey"))
        assertEquals("true", request.requestUrl!!.queryParameter("isPlugin"))
        assertEquals("Pixel", request.requestUrl!!.queryParameter("model"))
        assertEquals("Caller/1.0", request.getHeader("User-Agent"))
        // No second request within half a second shows the stranger's message was dropped.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }
}
