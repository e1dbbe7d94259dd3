/*
 * Hosts dapp pages for a React Native wallet screen. At every page start it injects bundled
 * provider scripts and then pushes the current address into the provider that matches `family`.
 * Page scripts call the `tronWallet` JavaScript interface, whose methods forward payloads to React
 * as direct events or UI-manager events. Native code answers through postSign and postAction,
 * which evaluate scripts that dispatch MessageEvents in the page. The inner Client tracks load
 * state in isLoaded and _error, which loadUrl, goBack and goForward reset, and ChromeClient
 * handles progress, popups, console output, file picking and media permissions.
 */
package com.jaltevik

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.intent.IntentModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.views.scroll.OnScrollDispatchHelper
import com.facebook.react.views.scroll.ScrollEvent
import com.facebook.react.views.scroll.ScrollEventType
import com.jaltevik.events.ChangeChainEvent
import com.jaltevik.events.ConsoleEvent
import com.jaltevik.events.ErrorEvent
import com.jaltevik.events.GetMetaDataEvent
import com.jaltevik.events.HistoryBackEvent
import com.jaltevik.events.LoadingEndEvent
import com.jaltevik.events.LoadingStartEvent
import com.jaltevik.events.RedirectToWalletEvent
import com.jaltevik.events.RequestActionEvent
import com.jaltevik.events.SignEvent
import com.jaltevik.events.StateChangeEvent

import java.net.URLEncoder

import okhttp3.HttpUrl

import org.json.JSONException
import org.json.JSONObject

class JalteVikView(context: ThemedReactContext) : WebView(context),
  LifecycleEventListener {
  private val TAG: String = "JalteVikView"
  /**
   * Horizontal bar wrapped in a 10-pixel container pinned to the top of the view in init. Client
   * shows and hides it, and ChromeClient.onProgressChanged feeds it values from 0 to 100.
   */
  val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

  /**
   * Decides whether a scroll change is worth reporting and supplies the fling velocities that
   * onScrollChanged puts into ScrollEvent.
   */
  var mOnScrollDispatchHelper: OnScrollDispatchHelper = OnScrollDispatchHelper()

  var _address: String = ""
  /**
   * The setter reloads only after a page has finished loading. Before that, the next onPageStarted
   * runs initScripts, and loadChainData reads the new address from there anyway.
   */
  var address: String
    get() = _address
    set(value) {
      _address = value
      if (isLoaded) {
        reload()
      }
    }

  var _family: String = ""
  /**
   * Unlike address, a family change does not reload. It re-runs loadChainData against the provider
   * scripts already injected into the loaded page.
   */
  var family: String
    get() = _family
    set(value) {
      _family = value
      if (isLoaded) {
        loadChainData()
      }
    }

  var _url: String = ""

  /**
   * The setter strips the previous value (with its leading space) from the end of the user agent
   * string and appends the new one, so repeated sets replace rather than pile up. For example,
   * "Base TronWallet" set to "Foo" becomes "Base Foo".
   */
  var userAgent: String = "TronWallet"
    set(value) {
      settings.userAgentString = "${settings.userAgentString.removeSuffix(" $field")} $value"
      field = value
    }

  var _cacheEnabled: Boolean = true
  /**
   * Enabling needs a non-null context for the app cache directory, and without one nothing
   * changes. Disabling forces LOAD_NO_CACHE. This setter does not look at incognito.
   */
  var cacheEnabled: Boolean
    get() = _cacheEnabled
    set(value) {
      _cacheEnabled = value
      if (value) {
        context?.let {
          settings.setAppCachePath(it.cacheDir.absolutePath)
          settings.cacheMode = WebSettings.LOAD_DEFAULT
          settings.setAppCacheEnabled(true)
        }
      } else {
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setAppCacheEnabled(false)
      }
    }

  var _incognito: Boolean = false
  /**
   * Turning incognito on wipes all cookies and disables caching. Turning it off restores
   * LOAD_DEFAULT only if cacheEnabled is still true. Either way history and form data are cleared,
   * and clearCache(value) also deletes disk files only when value is true.
   */
  var incognito: Boolean
    get() = _incognito
    set(value) {
      _incognito = value
      settings.apply {
        if (value) {
          CookieManager.getInstance().removeAllCookies(null)
        }
        cacheMode = if (value || !cacheEnabled) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
        setAppCacheEnabled(!value)
      }
      clearHistory()
      clearCache(value)
      clearFormData()
    }

  var _devMode: Boolean = false
  /**
   * setWebContentsDebuggingEnabled is static on WebView, so this affects every WebView in the
   * process. The same flag also gates console forwarding in ChromeClient.onConsoleMessage.
   */
  var devMode: Boolean
    get() = _devMode
    set(value) {
      _devMode = value
      setWebContentsDebuggingEnabled(value)
    }

  var _activityIndicatorColor: Int = Color.WHITE
  var activityIndicatorColor: Int
    get() = _activityIndicatorColor
    set(value) {
      _activityIndicatorColor = value
    }

  var _progressBarColor: Int = Color.BLUE
  /**
   * Tints the progress drawable with SRC_IN, so the drawable's shape is kept and its pixels take
   * the given colour.
   */
  var progressBarColor: Int
    get() = _progressBarColor
    set(value) {
      _progressBarColor = value
      @Suppress("DEPRECATION") progressBar.progressDrawable.setColorFilter(value,
        PorterDuff.Mode.SRC_IN)
    }
  /**
   * Both lateinit fields are assigned by createCatalystInstance at the end of init, so reading
   * them from code that runs earlier in construction would throw.
   */
  lateinit var reactContext: ReactContext
  lateinit var mCatalystInstance: CatalystInstance

  /**
   * Kept so cleanupCallbacksAndDestroy can drop the reference before destroying the view.
   */
  var chromeClientInstance : ChromeClient? = null
  /**
   * True after onPageFinished. It becomes false on a new loadUrl and on main-frame errors, and it
   * decides whether the address and family setters act immediately.
   */
  var isLoaded: Boolean = false
  /**
   * Set while the file chooser is open and cleared on host resume.
   */
  var fileView: Boolean = false
  /**
   * Set by main-frame network, HTTP and SSL errors, after which onPageStarted and onPageFinished
   * stop emitting events. It is cleared by loadUrl with a new URL, goBack and goForward.
   */
  var _error: Boolean = false

  /**
   * Settings and clients are installed before userAgent is reassigned, and createCatalystInstance
   * runs last so that reactContext exists before any lifecycle callback can arrive.
   */
  init {
    layoutParams = LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    )
    setBackgroundColor(Color.WHITE)
    setWebSettings()
    setClient()
    userAgent = userAgent // appends the default name to the WebView's own user agent
    overScrollMode = OVER_SCROLL_ALWAYS

    with(progressBar) {
      isIndeterminate = false
      visibility = VISIBLE
      bringToFront()
      setBackgroundColor(Color.TRANSPARENT)
      layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT
      )
    }

    // The container is added as a child of the WebView, with gravity TOP and height 10, so the bar
    // overlays the top edge of the page instead of taking layout space.
    val container = FrameLayout(context).apply {
      addView(progressBar)
      setBackgroundColor(Color.TRANSPARENT)
    }
    addView(
      container,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        10, Gravity.TOP
      ).apply {
        topMargin = 0
      }
    )
    container.bringToFront()
    setWebContentsDebuggingEnabled(devMode)

    createCatalystInstance()
  }

  /**
   * Loading the URL that is already current does nothing, so a refresh of the same page has to use
   * reload(). On pre-KitKat devices, evaluateJavascriptWithFallback also comes through here with a
   * javascript: URL, which likewise resets isLoaded, _url and _error.
   */
  override fun loadUrl(url: String) {
    if (url != this.url) {
      super.loadUrl(url)
      isLoaded = false
      _url = url
      this._error = false
    }
  }

  /**
   * Scroll reports go through the UI manager's event dispatcher, carrying content ranges and view
   * size so React can work out relative position.
   */
  override fun onScrollChanged(x: Int, y: Int, oldx: Int, oldy: Int) {
    super.onScrollChanged(x, y, oldx, oldy)
    if (mOnScrollDispatchHelper.onScrollChanged(x, y)) {
      val event = ScrollEvent.obtain(
        id,
        ScrollEventType.SCROLL,
        x,
        y,
        mOnScrollDispatchHelper.xFlingVelocity,
        mOnScrollDispatchHelper.yFlingVelocity,
        computeHorizontalScrollRange(),
        computeVerticalScrollRange(),
        width,
        height
      )
      dispatchUIEvent(event)
    }
  }

  fun setClient() {
    webViewClient = Client()
    chromeClientInstance = ChromeClient()
    webChromeClient = chromeClientInstance
  }

  /**
   * JavaScript and DOM storage are on, while file and content access are off. Multiple-window
   * support routes window.open and target=_blank through ChromeClient.onCreateWindow instead of
   * navigating this view directly.
   */
  fun setWebSettings() {
    settings.apply {
      javaScriptEnabled = true
      useWideViewPort = true
      setSupportZoom(true)
      builtInZoomControls = true
      displayZoomControls = false
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
    }
    addJavascriptInterface(TronWalletJSBridge(), "tronWallet")
    // Multiple windows
    settings.setSupportMultipleWindows(true);
    settings.javaScriptCanOpenWindowsAutomatically = true;
  }

  /**
   * The cast relies on the constructor's ThemedReactContext, which is a ReactContext. Registering
   * this view as a lifecycle listener is what lets onHostDestroy tear it down.
   */
  protected fun createCatalystInstance() {
    val reactContext = context as ReactContext
    this.mCatalystInstance = reactContext.getCatalystInstance()
    this.reactContext = reactContext
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * On KitKat and later, the callback receives the script's result as a JSON-encoded string, and a
   * null script is evaluated as the text "null". On older versions the script runs through a
   * javascript: URL, the callback is never invoked, and encoding failures are silently dropped.
   */
  private fun evaluateJavascriptWithFallback(script: String?, callback: ((String) -> Unit)? = null) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      evaluateJavascript(script.toString(), callback?.let { cb -> ValueCallback { value -> cb(value) } })
    } else {
      try {
        loadUrl("javascript:" + URLEncoder.encode(script, "UTF-8"))
      } catch (e: Exception) {
        return
      }
    }
  }

  /**
   * Putting the message into a JSONObject escapes it as a string, giving a literal such as
   * {"data":"hi"}. The script tries the MessageEvent constructor first and falls back to
   * initMessageEvent, then dispatches on document.
   */
  fun postMessage(message: String) {
    try {
      val data = JSONObject()
      data.put("data", message)

      val script = """(function () {var event;var data = $data;try {event = new MessageEvent('message', data);} catch (e) {event = document.createEvent('MessageEvent');event.initMessageEvent('message', true, true, data.data, data.origin, data.lastEventId, data.source);}document.dispatchEvent(event);})();"""

      evaluateJavascriptWithFallback(script) {}
    } catch (e: JSONException) {
      return
    }
  }

  /**
   * The event name is the literal prefix plus id, so id "7" fires "signMessage7" on window. The
   * payload is inserted unquoted and must be a valid JS expression. Evaluation is posted to the
   * view's thread because callers may be elsewhere.
   */
  fun postSign(id: String, payload: String) {
    val script = """
            try {
                var eventId = 'signMessage$id'
                window.dispatchEvent(
                    new MessageEvent(eventId, { data: $payload })
                );
            } catch (e) {
                console.log('error', e.message);
            }
        """.trimIndent()

    this.post {
      evaluateJavascriptWithFallback(script) { }
    }
  }

  /**
   * Picks the event channel by family: DOT and KSM go to "ksm-actions", KLV to "klv-actions", and
   * every other family, TRX included, to "eth-actions". The Double id is printed by Kotlin, so 3.0
   * appears in the script as 3.0, which JS reads as the number 3.
   */
  fun postAction(id: Double, family: String, payload: String) {
    val selectedActionId = when (family) {
      "DOT", "KSM" -> "ksm-actions"
      "KLV" -> "klv-actions"
      else -> "eth-actions"
    }

    val script = """
      try {
          window.dispatchEvent(
              new MessageEvent("$selectedActionId", { data: { id: $id, payload: $payload } })
          )
      } catch (e) {
          console.error(e)
      }
    """.trimIndent()


    this.post {
      evaluateJavascriptWithFallback(script) { }
    }
  }

  /* Sends an event to the JS side */
  fun dispatchEvent(eventName: String, message: WritableMap) {
    val reactApplicationContext: ReactContext = context as ReactContext
    reactApplicationContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
      this.id,
      eventName,
      message
    )
  }

  /**
   * Used for the typed Event subclasses (scroll, state, loading, error, sign and similar), which
   * the UI manager's dispatcher queues for React.
   */
  fun dispatchUIEvent(event: Event<*>) {
    val reactApplicationContext: ReactContext = context as ReactContext
    reactApplicationContext.getNativeModule(UIManagerModule::class.java).eventDispatcher.dispatchEvent(
      event
    )
  }

  /**
   * Runs on every onPageStarted, so each navigation gets fresh provider objects, and the resources
   * are re-read from the classpath each time. A missing resource arrives as null and is evaluated
   * as "null" rather than failing. loadChainData is queued last so the address is applied after
   * the providers.
   */
  private fun initScripts() {
    val eventEmitter = getScripts("/res/raw/eventemitter.js")
    val tronWeb = getScripts("/res/raw/tronweb.js")
    val tron = getScripts("/res/raw/tron.js")
    val eth = getScripts("/res/raw/eth.js")
    val ksm = getScripts("/res/raw/ksm.js")
    val klvweb = getScripts("/res/raw/elvotor_web.js")
    val klvchain = getScripts("/res/raw/elvotor_chain.js")
    evaluateJavascriptWithFallback(eventEmitter) { }
    evaluateJavascriptWithFallback(tronWeb) { }
    evaluateJavascriptWithFallback(tron) { }
    evaluateJavascriptWithFallback(eth) { }
    evaluateJavascriptWithFallback(ksm) { }
    evaluateJavascriptWithFallback(klvweb) { }
    evaluateJavascriptWithFallback(klvchain) { }

    loadChainData()
  }

  /**
   * Does nothing while address is empty or family is unlisted. For TRX, the page first checks the
   * address with isAddress, and setAddress runs only if the returned string parses as true. A
   * result such as "null" or "false" skips it. The EVM group switches chain before setting the
   * address. The address is placed inside single quotes in each script.
   */
  private fun loadChainData() {
    if (address != "") {
    if (family == "TRX") {
      val tronWebAddressCode = "window.tronWeb.setAddress('$address')"
      evaluateJavascriptWithFallback("(function () { return window.tronWeb.isAddress('$address') })();") { inject ->
      try {
          val valid = inject.toBoolean()
          if (valid) {
            evaluateJavascriptWithFallback(tronWebAddressCode) { }
          }
        } catch (e: Exception) {
          throw RuntimeException(e)
        }
      }
    }

    // Inject chain
    if (family == "ETH" || family == "POLYGON" || family == "BSC" || family == "HT") {
      val script = """
              window.ethereum.changeChain('$family', '$address')

              window.ethereum.setAddress('$address')
            """
      evaluateJavascriptWithFallback(script) { }
    }

    if (family == "KSM" || family == "DOT") {
      val script = """
              window.ksmProvider.setAddress('$address')
            """
      evaluateJavascriptWithFallback(script) { }
    }

    if (family == "KLV") {
      val script = """
                window.elvotorWeb.setWalletAddress('$address')
            """
      evaluateJavascriptWithFallback(script) { }
    }
    }
  }

  public fun cleanAll() {
    clearHistory()
    clearCache(true)
    clearFormData()
  }

  fun isValidUrl(url: String): Boolean {
    if (!Patterns.WEB_URL.matcher(url).matches()) {
      return false
    }

    if (HttpUrl.parse(url) == null) {
      return false
    }

    if (!URLUtil.isValidUrl(url)) {
      return false
    }

    var httpPrefix = url.substring(0, 7).contains("http://")
    var httpsPrefix = url.substring(0, 8).contains("https://")

    return httpPrefix || httpsPrefix
  }

  /**
   * Looks the file up as a classpath resource. An absent resource returns null, and a read failure
   * is rethrown with the file name in the message.
   */
  private fun getScripts(fileName: String): String? {
    try {
      val fileContent = javaClass.getResource(fileName)
      fileContent ?: return null
      return String(fileContent.readBytes(), Charsets.UTF_8)
    } catch (ex: Exception) {
      throw RuntimeException(String.format("Failed to load resource=%s!", fileName), ex)
    }
  }

  /**
   * Builds a fresh map on each call. Callers overwrite "url" with the URL their callback received.
   */
  fun getStatus(): WritableMap {
    val webViewStatus = Arguments.createMap()
    webViewStatus.putString("url", url)
    webViewStatus.putString("title", title)
    webViewStatus.putBoolean("canGoBack", canGoBack())
    webViewStatus.putBoolean("canGoForward", canGoForward())
    return webViewStatus
  }

  /**
   * Clearing _error before navigating lets the restored page emit its start and finish events
   * again.
   */
  override fun goBack() {
    this._error = false
    super.goBack()
  }

  override fun goForward() {
    this._error = false
    super.goForward()
  }

  /* Intercept when the scheme is different than http or https, to open deep links */
  fun isMarket(url: String): Boolean {
    val scheme: String = Uri.parse(url).scheme!!
    return !scheme.contains("http") && !scheme.contains("https")
  }

  private fun openDeepLink(url: String) {
    val activity: Activity? = reactContext.currentActivity
        if (url.startsWith("elvotor://")) {
          val params = Arguments.createMap().apply {
            putString("url", url)
          }

          dispatchUIEvent(RedirectToWalletEvent(id, params))
        } else {
          if (activity != null) {
            val intentModule: IntentModule = reactContext.getNativeModule(IntentModule::class.java)
            intentModule.openURL(
              if (url.startsWith("intent://")) url.replaceFirst("intent", "https") else url,
              object : Promise {
                override fun resolve(value: Any?) {}
                override fun reject(code: String) {
                  showToast("Link not found")
                }

                override fun reject(code: String, message: String) {
                  showToast("Link not found")
                }

                override fun reject(code: String, throwable: Throwable) {
                  showToast("Link not found")

                }

                override fun reject(code: String, message: String, throwable: Throwable) {
                  showToast("Link not found")

                }

                override fun reject(throwable: Throwable) {
                  showToast("Link not found")

                }

                override fun reject(throwable: Throwable, userInfo: WritableMap) {
                  showToast("Link not found")

                }

                override fun reject(code: String, userInfo: WritableMap) {
                  showToast("Link not found")

                }

                override fun reject(code: String, throwable: Throwable, userInfo: WritableMap) {
                  showToast("Link not found")
                }

                override fun reject(code: String, message: String, userInfo: WritableMap) {
                  showToast("Link not found")
                }

                override fun reject(
                  code: String,
                  message: String,
                  throwable: Throwable,
                  userInfo: WritableMap
                ) {
                  showToast("Link not found")

                }
              })

          } else {
            showToast("Link not found")
          }
        }
  }

  fun showToast(msg: String) {
    Toast.makeText(reactContext, msg, Toast.LENGTH_SHORT).show()
  }

  /**
   * Runs the bundled metadata script and parses its result as a JSON object. A result that is not
   * an object, such as "null", raises JSONException and is dropped. Pages whose reported url is
   * about:blank produce no GetMetaDataEvent.
   */
  fun requestMetaData() {
    evaluateJavascriptWithFallback(getScripts("/res/raw/getmetadata.js")) { result ->
      try {
        val data = Utils.Tools.jsonToReact(JSONObject(result))
        val url = data.getString("url") as String
        if (url != "about:blank") {
          dispatchUIEvent(GetMetaDataEvent(id, data))
        }
      } catch (e: JSONException) {
        return@evaluateJavascriptWithFallback
      }
    }
  }

  fun getModule(reactContext: ReactContext): TWBrowserModule {
    return reactContext.getNativeModule(TWBrowserModule::class.java) as TWBrowserModule
  }

  /**
   * Returning to the host ends the file-chooser state that onShowFileChooser set.
   */
  override fun onHostResume() {
    fileView = false
  }

  override fun onHostPause() {
  }

  /**
   * Destroying the React host destroys this WebView, after which it must not be used.
   */
  override fun onHostDestroy() {
    cleanupCallbacksAndDestroy();
  }

  /**
   * A fresh Client replaces the current one rather than null, and the chrome client is detached
   * before destroy().
   */
  fun cleanupCallbacksAndDestroy() {
    webViewClient = Client()
    chromeClientInstance = null
    webChromeClient = null
    destroy()
  }

  inner class Client : WebViewClient() {
    /**
     * initScripts runs before the _error check, so providers are injected even when the previous
     * load failed. Start events and the progress bar apply only to http(s) URLs.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      super.onPageStarted(view, url, favicon)
      initScripts()
      if (_error) return

      if (URLUtil.isNetworkUrl(url)) {
        if (!isMarket(url)) {
          progressBar.visibility = View.VISIBLE

          val webViewStatus = getStatus()
          webViewStatus.putString("url", url)
          dispatchUIEvent(StateChangeEvent(id, webViewStatus.copy()))
        }
      }
    }

    /**
     * isLoaded is set before the _error check, so the address and family setters act even after a
     * failed load. The metadata request and LoadingEndEvent only follow error-free network loads.
     */
    override fun onPageFinished(webView: WebView, url: String) {
      isLoaded = true
      super.onPageFinished(webView, url)
      if (_error) return

      if (URLUtil.isNetworkUrl(url)) {
        if (!isMarket(url)) {
          requestMetaData()

          progressBar.visibility = View.INVISIBLE
          val webViewStatus: WritableMap = getStatus()
          webViewStatus.putString("url", url)
          val event = LoadingEndEvent(webView.id, webViewStatus)
          dispatchUIEvent(event)
        }
      }
    }

    /**
     * Each history update emits LoadingStartEvent and then StateChangeEvent, each built from its
     * own status map with the URL given here.
     */
    override fun doUpdateVisitedHistory(webView: WebView, url: String, isReload: Boolean) {
      super.doUpdateVisitedHistory(webView, url, isReload)

      if (URLUtil.isNetworkUrl(url)) {
        if (!isMarket(url)) {
          val webViewStatus: WritableMap = getStatus()
          webViewStatus.putString("url", url)
          dispatchUIEvent(LoadingStartEvent(webView.id, webViewStatus))
          val stateStatus: WritableMap = getStatus()
          stateStatus.putString("url", url)
          dispatchUIEvent(StateChangeEvent(id, stateStatus))
        }
      }
    }

    /**
     * Any non-http(s) scheme is passed to openDeepLink and the navigation is cancelled by
     * returning true. Returning false lets the WebView load the URL itself.
     */
    override fun shouldOverrideUrlLoading(
      view: WebView,
      request: WebResourceRequest
    ): Boolean {
      val url = request.url.toString()
      if (isMarket(url)) {
        openDeepLink(url)
        return true
      }

      return false
    }

    /**
     * Returning true tells the WebView the crash was handled so the app process survives. Below O
     * it returns false and leaves handling to the framework. The view is destroyed and cannot be
     * reused.
     */
    override fun onRenderProcessGone(
      view: WebView?,
      detail: RenderProcessGoneDetail?
    ): Boolean {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
      super.onRenderProcessGone(view, detail)
      cleanupCallbacksAndDestroy()
      return true
    }

    /**
     * Only main-frame failures on http(s) URLs count. Subresource errors leave state alone, while
     * a page failure hides the bar, reports the description and code, and marks the view as
     * errored.
     */
    override fun onReceivedError(
      webView: WebView,
      request: WebResourceRequest,
      error: WebResourceError
    ) {
      super.onReceivedError(webView, request, error)
      val url = request.url.toString()

      if (URLUtil.isNetworkUrl(url)) {
        if (!isMarket(url)) {
          if (request.isForMainFrame) {
            progressBar.visibility = View.INVISIBLE
            val params = Arguments.createMap().apply {
              putString("message", error.description as String)
              putInt("code", error.errorCode)
            }

            dispatchUIEvent(
              ErrorEvent(
                webView.id,
                params
              )
            )
            _error = true
            isLoaded = false
          }
        }
      }
    }

    /**
     * No event is sent for an HTTP error status. Setting _error makes onPageFinished skip
     * LoadingEndEvent and metadata for that page.
     */
    override fun onReceivedHttpError(
      view: WebView,
      request: WebResourceRequest,
      errorResponse: WebResourceResponse
    ) {
      super.onReceivedHttpError(view, request, errorResponse)
      if (request.isForMainFrame) {
        progressBar.visibility = View.INVISIBLE
        isLoaded = false
        _error = true
      }
    }

    /**
     * Every certificate error cancels the load. Only the five known codes also mark the view
     * errored and emit ErrorEvent with type "ssh". For example, SSL_EXPIRED sends "SSL error: The
     * certificate has expired". A null or unknown error cancels silently.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
      val errorCode = error?.primaryError

      val errorMessage = when (errorCode) {
        SslError.SSL_DATE_INVALID -> "The date of the certificate is invalid"
        SslError.SSL_EXPIRED -> "The certificate has expired"
        SslError.SSL_INVALID -> "A generic error occurred"
        SslError.SSL_NOTYETVALID -> "The certificate is not yet valid"
        SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted"
        else -> ""
      }

      if (errorMessage.isEmpty()) {
        handler.cancel()
      } else {
        handler.cancel()
        _error = true
        val params = Arguments.createMap().apply {
          putString("message", "SSL error: $errorMessage")
          putInt("code", errorCode as Int)
          putString("type", "ssh")
        }

        dispatchUIEvent(ErrorEvent(id, params))
      }
    }
  }

  inner class ChromeClient : WebChromeClient(), LifecycleEventListener {
    override fun onProgressChanged(webView: WebView, newProgress: Int) {
      progressBar.progress = newProgress
    }

    /**
     * requestFocusNodeHref fills the message with the focused link's URL. With a user gesture and
     * a known URL, that URL loads here and no window is created. With no URL, a throwaway WebView
     * is handed back through the transport: its first navigation is loaded in this view and the
     * popup is then destroyed. Popups without a gesture are refused.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
      super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
      val href = view.handler.obtainMessage();
      view.requestFocusNodeHref(href);
      val url = href.data.getString("url");
      if (isUserGesture){
        if (url == null){
          val newWebView = WebView(view.context)
          // Popup navigations are loaded in this view
          newWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
              this@JalteVikView.loadUrl(request.url.toString())
              this@JalteVikView.post { popupView.destroy() }
              return true
            }
          }
          newWebView.webChromeClient = ChromeClient()
          val transport = resultMsg.obj as WebView.WebViewTransport
          transport.webView = newWebView
          resultMsg.sendToTarget()
          return true
        }else{
          loadUrl(url)
          return false
        }
      }else {
        return false
      }
    }

    /**
     * Console output reaches React only in devMode. ERROR maps to "error", WARNING to "warn", and
     * all other levels to "log".
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
      if (devMode) {
        val params = Arguments.createMap().apply {
          putString("payload", consoleMessage.message())
        }

        val typeName = when (consoleMessage.messageLevel()) {
          ConsoleMessage.MessageLevel.ERROR -> "error"
          ConsoleMessage.MessageLevel.WARNING -> "warn"
          else -> "log"
        }

        params.putString("type",typeName)

        dispatchUIEvent(ConsoleEvent(id, params))
      }

      return super.onConsoleMessage(consoleMessage)
    }

    /**
     * Delegates picking to TWBrowserModule with the page's accepted MIME types and a multi-select
     * flag, and returns its result as this method's answer.
     */
    override fun onShowFileChooser(
      webView: WebView,
      filePathCallback: ValueCallback<Array<Uri>>,
      fileChooserParams: FileChooserParams
    ): Boolean {

      fileView = true
      val module = getModule(reactContext)
      val mimeTypes = fileChooserParams.acceptTypes
      val allowMultiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE

      return module.startPhotoPickerIntent(filePathCallback, mimeTypes, allowMultiple)
    }

    /** Callback when permission is required */
    override fun onPermissionRequest(request: PermissionRequest) {
      // Audio capture maps to RECORD_AUDIO and video capture to CAMERA, and any other resource is
      // ignored. Only resources whose Android permission the app already holds are offered. If
      // video and audio are requested but only CAMERA is held, the user is asked about "camera"
      // and only video capture can be granted. Cancelling the dialog denies.
      val requestedResources = request.resources
      val grantedPermissions: MutableList<String> = ArrayList()
      val originalAndroidPermissions: MutableList<String> = ArrayList()
      for (r in requestedResources) {
        when (r) {
          PermissionRequest.RESOURCE_AUDIO_CAPTURE -> originalAndroidPermissions.add(
            Manifest.permission.RECORD_AUDIO
          )
          PermissionRequest.RESOURCE_VIDEO_CAPTURE -> originalAndroidPermissions.add(
            Manifest.permission.CAMERA
          )
        }
      }

      for (p in originalAndroidPermissions) {
        if (ContextCompat.checkSelfPermission(reactContext,
            p) == PackageManager.PERMISSION_GRANTED
        ) {

          when (p) {
            Manifest.permission.RECORD_AUDIO -> {
              grantedPermissions.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            }
            Manifest.permission.CAMERA -> {
              grantedPermissions.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            }
          }
        }
      }

      if (grantedPermissions.isEmpty()) {
        request.deny()
        showToast("Camera permission Denied")

      } else {
        // The page's origin is shown, and nothing is granted before the user allows it.
        val activity = reactContext.currentActivity
        if (activity == null) {
          request.deny()
          return
        }
        val names = grantedPermissions.joinToString(" and ") {
          if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) "camera" else "microphone"
        }
        AlertDialog.Builder(activity)
          .setMessage("${request.origin} wants to use your $names")
          .setPositiveButton("Allow") { _, _ -> request.grant(grantedPermissions.toTypedArray()) }
          .setNegativeButton("Deny") { _, _ -> request.deny() }
          .setOnCancelListener { request.deny() }
          .show()
      }
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
    }

    override fun onHostDestroy() {
    }
  }

  /** Bridge exposed to page scripts as `tronWallet` */
  inner class TronWalletJSBridge {
    /**
     * JavascriptInterface methods run on a background thread owned by WebView. This one only
     * builds a map and sends it as a direct onMessage event.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
      val event = Arguments.createMap()
      event.putString("message", message)
      dispatchEvent("onMessage", event)
    }

    @JavascriptInterface
    fun addTab(url: String) {
      val params = Arguments.createMap()
      params.putString("url", url)
      dispatchEvent("onOpenNewTab", params)
    }

    @JavascriptInterface
    fun historyBack(url: String) {
      val params = Arguments.createMap()
      params.putString("url", url)
      dispatchUIEvent(
        HistoryBackEvent(
          id,
          params
        )
      )
    }

    @JavascriptInterface
    fun sign(transaction: String) {
      val jsonObject = JSONObject(transaction)
      val params = Arguments.createMap()
      params.putString("message", jsonObject.toString())
      dispatchUIEvent(
        SignEvent(
          id,
          params
        )
      )
    }

    @JavascriptInterface
    fun changeChain(payload: String) {
      val jsonObject = JSONObject(payload)
      val params = Arguments.createMap()
      params.putString("payload", jsonObject.toString())
      dispatchUIEvent(
        ChangeChainEvent(
          id,
          params
        )
      )
    }

    @JavascriptInterface
    fun requestWallet(payload: String) {
      val jsonObject = JSONObject(payload)
      val params = Arguments.createMap()
      params.putString("payload", jsonObject.toString())
      dispatchUIEvent(
        RequestActionEvent(
          id,
          params
        )
      )
    }

    @JavascriptInterface
    fun hashChange() = post {
      if (URLUtil.isNetworkUrl(url) && !isMarket(url.toString())) {
        val webViewStatus: WritableMap = getStatus()
        webViewStatus.putString("url", url)
        dispatchUIEvent(StateChangeEvent(id, webViewStatus))
        requestMetaData()
      }
    }
  }
}
