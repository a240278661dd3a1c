package com.zoho.remotecontrolplugin.interfaces

/**
 * Implemented by the Application: takes the keys that a valid plugin validation hands over.
 */
interface CustomInjection {
    fun setupInjection(injectionMap: HashMap<String, Any>)
}
