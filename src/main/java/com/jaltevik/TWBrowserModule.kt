/*
 * Connects a page's file input to the system document picker. startPhotoPickerIntent stores the
 * page's callback and launches ACTION_OPEN_DOCUMENT. The listener registered at construction sends
 * the matching result back to that callback. Only one callback is pending at a time, and a new
 * pick first answers the old one with null.
 */
package com.jaltevik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Opens the document picker for a page's file input and hands the chosen files back to the page.
 */
class TWBrowserModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * The pending page callback. It is set by startPhotoPickerIntent and cleared before it is
     * answered, so this module replies to each callback at most once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    private val activityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != PICKER_REQUEST) return
            val callback = filePathCallback ?: return
            // Cleared before the callback runs, so a later result with the same request code finds
            // nothing to answer.
            filePathCallback = null
            // Several files come as clip data, one file as the intent's data; a cancel gives null.
            val uris = if (resultCode != Activity.RESULT_OK || data == null) null else data.clipData?.let { clip ->
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            } ?: data.data?.let { arrayOf(it) }
            callback.onReceiveValue(uris)
        }
    }

    init {
        reactContext.addActivityEventListener(activityEventListener)
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    fun startPhotoPickerIntent(filePathCallback: ValueCallback<Array<Uri>>, acceptTypes: Array<String>, allowMultiple: Boolean): Boolean {
        // With no current activity this returns false before the pending callback is touched.
        val activity = getCurrentActivity() ?: return false
        val mimeTypes = acceptTypes.filter { it.isNotBlank() }.toTypedArray()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
            if (mimeTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
        // Answers any earlier unfinished pick with null before replacing it.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        activity.startActivityForResult(intent, PICKER_REQUEST)
        return true
    }

    companion object {
        val REACT_CLASS = "TWBrowserModule"
        const val PICKER_REQUEST = 1
    }
}
