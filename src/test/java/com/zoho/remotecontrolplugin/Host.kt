package com.zoho.remotecontrolplugin

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import com.zoho.remotecontrolplugin.util.ValidationUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of running the plugin under Robolectric: the calling app installed in the
 * package manager, the bound service and the main looper.
 */
object Host {

    /** The certificate that ValidationUtil trusts. */
    val trustedCert: ByteArray
        get() = ValidationUtil::class.java.getDeclaredField("callerCert")
            .apply { isAccessible = true }.get(null) as ByteArray

    fun installCaller(packageName: String, uid: Int, cert: ByteArray) {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        shadowOf(packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.uid = uid }
            it.signatures = arrayOf(Signature(cert))
        })
    }

    fun createService(): RemoteControlPluginService =
        Robolectric.buildService(RemoteControlPluginService::class.java).create().get()

    /** Runs the main looper, where the answers are delivered, until done() or 10 seconds. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > deadline) return done()
            Thread.sleep(10)
        }
    }
}
