/*
 * Tests ValidationUtil's uid check against callers installed in Robolectric's package manager, and
 * PluginVerifier's cache of its result.
 */
package com.zoho.remotecontrolplugin

import com.zoho.remotecontrolplugin.util.ValidationUtil
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ValidationUtilTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Upper-case hex; the check still passes it, as it passes the mixed-case package name.
     */
    private fun sha256Hex(data: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02X".format(it) }

    @Test
    fun packageAndCertificateShaMustMatch() {
        val cert = byteArrayOf(1, 2, 3)
        Host.installCaller("com.example.caller", 10100, cert)
        // Two packages share uid 10100, so a match needs both the name and the certificate hash of
        // the same package.
        Host.installCaller("com.example.other", 10100, byteArrayOf(4, 5, 6))

        assertTrue(ValidationUtil.isValidUid(context, 10100, "COM.Example.Caller", sha256Hex(cert)))
        assertTrue(ShadowToast.showedToast("SHA matched"))
        assertFalse(ValidationUtil.isValidUid(context, 10100, "com.example.caller", sha256Hex(byteArrayOf(4, 5, 6))))
        // A uid that owns no installed package fails.
        assertFalse(ValidationUtil.isValidUid(context, 10999, "com.example.caller", sha256Hex(cert)))
        assertFalse(ValidationUtil.isValidUid(context, 10100, "com.example.other", sha256Hex(cert)))
    }

    @Test
    fun onlyTheTrustedCertificatePassesAndIsCached() {
        // The same certificate with its last byte raised by one, so its hash differs.
        val forged = Host.trustedCert.copyOf().also { it[it.size - 1]++ }
        Host.installCaller("com.example.trusted", 10200, Host.trustedCert)
        Host.installCaller("com.example.forged", 10201, forged)
        val verifier = PluginVerifier(context)

        assertTrue(verifier.isSendingUidValid(10200))
        assertEquals(true, verifier.verifier[10200])
        assertFalse(verifier.isSendingUidValid(10201))
        // A failed check leaves no cache entry, while the passing uid 10200 was stored as true.
        assertNull(verifier.verifier[10201])
    }
}
