/*
 * Exposes a native browser view to React Native under the name JalteVik. JS props are copied onto
 * a JalteVikView through the @ReactProp setters. JS commands arrive by name, are turned into
 * integer ids through getCommandsMap, and are dispatched by receiveCommand. The events the view
 * may send up are registered in getExportedCustomBubblingEventTypeConstants. React Native creates
 * one view per mounted component through createViewInstance and hands it back to
 * onDropViewInstance on unmount, where its lifecycle listener is removed before it is torn down.
 */
package com.jaltevik

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.scroll.ScrollEventType

class JalteVikManager() : SimpleViewManager<JalteVikView>() {

    /**
     * Command ids must stay distinct, because receiveCommand picks the action by id alone; only
     * ids listed in getCommandsMap can be sent from JS by name.
     */
    companion object {
        val REACT_CLASS = "JalteVik"
        val COMMAND_GO_BACK = 1
        val COMMAND_GO_FORWARD = 2
        val COMMAND_RELOAD = 3
        val COMMAND_STOP_LOADING = 4
        val COMMAND_POST_MESSAGE = 5
        val COMMAND_INJECT_JAVASCRIPT = 6
        val COMMAND_LOAD_URL = 7
        val COMMAND_FOCUS = 8
        val COMMAND_POST_SIGN = 9
        val COMMAND_POST_ACTION = 10
        val COMMAND_CLEAN_ALL = 11
    }

    private val TAG = "JalteVik"

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun createViewInstance(context: ThemedReactContext): JalteVikView {
        return JalteVikView(context)
    }

    /**
     * When JS removes a boolean prop, React Native calls the setter with the annotation's default,
     * false.
     */
    @ReactProp(name="devMode")
    fun setDevMode(browser: JalteVikView, prop: Boolean) {
        browser.devMode = prop
    }

    @ReactProp(name="cacheEnabled")
    fun setCacheEnabled(browser: JalteVikView, prop: Boolean) {
        browser.cacheEnabled = prop
    }

    @ReactProp(name="incognito")
    fun setIncognito(browser: JalteVikView, prop: Boolean) {
        browser.incognito = prop
    }

    /**
     * Colors arrive as plain integers, and a removed prop is passed as 0.
     */
    @ReactProp(name="activityIndicatorColor")
    fun setActivityIndicatorColor(browser: JalteVikView, prop: Int){
        browser.activityIndicatorColor = prop
    }

    @ReactProp(name="progressBarColor")
    fun setProgressBarColor(browser: JalteVikView, prop: Int){
        browser.progressBarColor = prop
    }

    @ReactProp(name = "url")
    fun setUrl(browser: JalteVikView, prop: String?) {
        // Runs on every change of the url prop, so each new value starts a fresh load; a removed
        // url leaves the page as it is.
        prop?.let { browser.loadUrl(it) }
    }

    /**
     * A null or removed address is stored as an empty string, so this setter never stores null.
     */
    @ReactProp(name = "address")
    fun setAddress(browser: JalteVikView, prop: String?) {
        browser.address = prop ?: ""
    }

    /**
     * Null becomes an empty string here too.
     */
    @ReactProp(name = "family")
    fun setFamily(browser: JalteVikView, prop: String?) {
        browser.family = prop ?: ""
    }

    /**
     * Unlike address, a null userAgent is ignored and the previous value stays in place.
     */
    @ReactProp(name = "userAgent")
    fun setUserAgent(browser: JalteVikView, prop: String?) {
        prop?.let { browser.userAgent = it }
    }


    /**
     * Maps the JS command names to the ids that receiveCommand switches on. Eight names are
     * listed; the last is joined with Kotlin's plus operator, which returns a new read-only map
     * holding all entries.
     */
    override fun getCommandsMap(): Map<String, Int> {
        return MapBuilder.of(
            "goBack",
            COMMAND_GO_BACK,
            "goForward",
            COMMAND_GO_FORWARD,
            "reload",
            COMMAND_RELOAD,
            "stopLoading",
            COMMAND_STOP_LOADING,
            "postMessage",
            COMMAND_POST_MESSAGE,
            "postSign",
            COMMAND_POST_SIGN,
            "postAction",
            COMMAND_POST_ACTION
            ) + ("cleanAll" to COMMAND_CLEAN_ALL)
    }

    /**
     * Arguments are read by position: postMessage expects one string, postSign two strings, and
     * postAction a number followed by two strings. A null args array makes the cast fail with an
     * exception, while an unknown id matches no branch and does nothing.
     */
    override fun receiveCommand(root: JalteVikView, commandId: Int, args: ReadableArray?) {
        when (commandId) {
            COMMAND_GO_BACK -> root.goBack()
            COMMAND_GO_FORWARD -> root.goForward()
            COMMAND_RELOAD -> root.reload()
            COMMAND_STOP_LOADING -> root.stopLoading()
            COMMAND_POST_MESSAGE -> root.postMessage(args?.getString(0) as String)
            COMMAND_POST_SIGN -> root.postSign(args?.getString(0) as String, args?.getString(1) as String)
            COMMAND_POST_ACTION -> root.postAction(args?.getDouble(0) as Double, args?.getString(1) as String, args?.getString(2) as String)
            COMMAND_CLEAN_ALL -> root.cleanAll()
        }
    }

    /**
     * Registers fourteen bubbling events; for each one, the JS handler prop named under "bubbled"
     * is the one invoked when the view emits that event name. All but scroll use the same string
     * for both. The scroll entry takes its key from ScrollEventType, so it matches the name React
     * Native scroll events are dispatched under, while JS receives it as onScroll.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any>? {
        return MapBuilder.builder<String, Any>()
            .put(
                "onLoadStart",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onLoadStart")
                )
            )
            .put(
                "onNavigationStateChange",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onNavigationStateChange")
                )
            )
            .put(
                "onLoadEnd",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onLoadEnd")
                )
            )
            .put(
                "onMessage",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onMessage")
                )
            )
            .put(
                "onSign",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onSign")
                )
            )
            .put(
                "onError",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onError")
                )
            )
            .put(
                "onConsole",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onConsole")
                )
            )
            .put(
                "onGetMetaData",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onGetMetaData")
                )
            )
            .put(
                "onChangeChain",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onChangeChain")
                )
            )
            .put(
                "onOpenNewTab",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onOpenNewTab")
                )
            )
            .put(
                "onHistoryBack",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onHistoryBack")
                )
            )
            .put(
                "onRequestAction",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onRequestAction")
                )
            )
            .put(
                "onRedirectToWallet",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onRedirectToWallet")
                )
            )
            .put(
                ScrollEventType.getJSEventName(ScrollEventType.SCROLL),
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onScroll")
                )
            )
            .build()
    }

    /**
     * Called when the component unmounts. The cast assumes the view's context is the
     * ThemedReactContext it was created with in createViewInstance. Removing the listener before
     * destroying the view stops host lifecycle callbacks from reaching a view that is being torn
     * down.
     */
    override fun onDropViewInstance(webView: JalteVikView) {
        super.onDropViewInstance(webView)
        (webView.context as ThemedReactContext).removeLifecycleEventListener(webView)
        webView.cleanupCallbacksAndDestroy()
    }
}
