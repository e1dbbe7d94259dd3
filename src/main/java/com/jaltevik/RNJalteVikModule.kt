/*
 * Gives JS plain calls that act outside any single view: toggling the keep-screen-on flag of the
 * current activity's window, emptying the app's cache directory, and clearing the WebView cookie
 * store.
 */
package com.jaltevik

import android.os.Build
import android.view.WindowManager
import android.webkit.CookieManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class RNJalteVikModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val TAG = "JalteVikView-Module"

    var context: ReactApplicationContext = reactContext

    override fun getName(): String {
        return REACT_CLASS
    }
    @ReactMethod
    fun activate() {
        // If no activity is attached, nothing happens; the flag is changed inside runOnUiThread so
        // the window is touched only on the UI thread.
        val activity = getCurrentActivity()
        if (activity != null) {
            activity.runOnUiThread{
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

        }
    }

    @ReactMethod
    fun deactivate() {
        val activity = getCurrentActivity()
        if (activity != null) {
            activity.runOnUiThread{
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    @ReactMethod
    fun cleanCache() {
        val cacheDir: File = this.context.applicationContext.getCacheDir()
        deleteDir(cacheDir)
    }

    @ReactMethod
    fun cleanCookies() {
        // API 21 and above clear cookies asynchronously with no completion callback; older
        // versions fall back to the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null)
        } else {
            CookieManager.getInstance().removeAllCookie()
        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete, which File.delete
     * requires. The first failure stops the walk and returns false, leaving the rest in place. The
     * starting directory is removed as well, and a path that is neither a directory nor a file
     * returns false.
     */
    private fun deleteDir(dir: File): Boolean {
        if (dir.isDirectory()) {
            val children: Array<String> = dir.list()
            for (i in children.indices) {
                val success: Boolean = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            return dir.delete()
        } else if (dir.isFile()) {
            return dir.delete()
        } else {
            return false
        }
    }

    companion object {
        val REACT_CLASS = "RNJalteVik"
    }
}
