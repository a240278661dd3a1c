package com.zoho.remotecontrolplugin

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.util.ReflectionHelpers

/**
 * The start: runs the plugin under Robolectric, its Android host here, doing the host's part.
 * It installs the calling app signed with the trusted certificate, binds
 * RemoteControlPluginService, sends it one message from the caller's uid, with what and the
 * bundle taken from the -D properties, and prints what followed. It asserts nothing, and
 * Surefire's default includes leave it out: run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class StartPlugin {

    @Test
    fun start() {
        val callerUid = 10500
        Host.installCaller("com.example.caller", callerUid, Host.trustedCert)
        val service = Host.createService()
        val data = Bundle()
        for (name in listOf("sessionKey", "baseUrl", "encripKey", "sdkVersion", "deviceType", "osVersion",
                "isPlugin", "manufacturer", "model", "header", "serverTokenSignature")) {
            System.getProperty(name)?.let { data.putString(name, it) }
        }
        ShadowBinder.setCallingUid(callerUid)
        Messenger(service.onBind(Intent())).send(Message.obtain(null, Integer.getInteger("what", 1)).apply { this.data = data })

        val app = RuntimeEnvironment.getApplication()
        Host.idleUntil { shadowOf(service).isStoppedBySelf || ApiCall.INSTANCE.isPluginValid(app) == true }
        for (toast in shadowOf(app).shownToasts) {
            println("toast: " + ReflectionHelpers.getField<String>(shadowOf(toast), "text"))
        }
        println("isPluginValid: " + ApiCall.INSTANCE.isPluginValid(app))
        println("service stopped itself: " + shadowOf(service).isStoppedBySelf)
    }
}
