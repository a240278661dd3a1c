/*
 * Receives validation requests over a Messenger whose handler runs on the main looper, and checks
 * each sender's uid with PluginVerifier. Depending on the message code, it passes the bundle's
 * strings to one of ApiCall's two validation calls. The service serves as both the context and the
 * callback for those calls, and unBindService lets the callback stop it. onCreate must run before
 * onBind or any message, because it creates both the verifier and the messenger.
 */
package com.zoho.remotecontrolplugin

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.zoho.remotecontrolplugin.logging.DefaultLogger

/**
 * The service that the calling app binds to. Messages from a trusted caller start the plugin's
 * validation; messages from any other uid are dropped.
 */
class RemoteControlPluginService : Service(), ApiCall.IBoundServiceCallback {

    private lateinit var pluginVerifier: PluginVerifier

    override var messenger: Messenger? = null

    override fun onCreate() {
        super.onCreate()
        pluginVerifier = PluginVerifier(this)
        messenger = Messenger(Handler(Looper.getMainLooper()) { msg -> handleMessage(msg); true })
    }

    override fun onBind(intent: Intent?): IBinder? = messenger?.binder

    override fun unBindService() = stopSelf()

    private fun handleMessage(msg: Message) {
        // The uid is recorded before the check; ApiCallTest expects a valid answer to cache this
        // id in the verifier.
        pluginVerifier.sendingId = msg.sendingUid
        if (!pluginVerifier.isSendingUidValid(msg.sendingUid)) {
            DefaultLogger.info("Message from uid ${msg.sendingUid} dropped", true)
            return
        }
        val data = msg.data
        // A missing key becomes an empty string, so a bundle without sdkVersion still calls
        // through with an empty value.
        fun arg(name: String) = data.getString(name) ?: ""
        // Any other what value is ignored.
        when (msg.what) {
            CHECK_PLUGIN_VALIDATION -> ApiCall.INSTANCE.checkPluginValidation(
                this, arg("sessionKey"), arg("baseUrl"), arg("encripKey"), arg("sdkVersion"),
                arg("deviceType"), arg("osVersion"), arg("isPlugin"), arg("manufacturer"),
                arg("model"), arg("header"), arg("serverTokenSignature"), this, pluginVerifier
            )
            CHECK_PLUGIN_VALIDATION_WITH_URL -> ApiCall.INSTANCE.checkPluginValidationWithUrl(
                this, arg("sessionKey"), arg("baseUrl"), arg("header"),
                arg("serverTokenSignature"), this, pluginVerifier
            )
        }
    }

    companion object {
        const val CHECK_PLUGIN_VALIDATION = 1
        const val CHECK_PLUGIN_VALIDATION_WITH_URL = 2
    }
}
