package com.zoho.remotecontrolplugin

/**
 * The validation server's answer: a representation on success, an error otherwise.
 */
class AuthenticateResponse {
    var representation: Representation? = null
    var error: Error? = null

    class Representation {
        var backwardCompatibilityKey: String? = null
        var pluginDetails: String? = null
    }

    class Error {
        var errorCode: String? = null
        var message: String? = null
    }
}
