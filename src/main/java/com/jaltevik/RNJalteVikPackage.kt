/*
 * Registers this library with React Native: two native modules, both built on the given context,
 * and the single JalteVikManager view manager.
 */
package com.jaltevik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class RNJalteVikPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules : ArrayList<NativeModule> = arrayListOf()
        modules.add(RNJalteVikModule(reactContext))
        modules.add(TWBrowserModule(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<JalteVikManager> {
        // The view's JS name comes from JalteVikManager.getName.
        return listOf(JalteVikManager())
    }
}
