package com.zoho.remotecontrolplugin

/**
 * The decrypted plugin details of a successful validation. expiry is in milliseconds.
 */
class PluginDetails {
    var screenShare: String? = null
    var appID: String? = null
    var certificate: String? = null
    var expiry: Long = 0
    var licenseKey: String? = null
}
