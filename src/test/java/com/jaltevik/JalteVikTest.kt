/*
 * Tests the JalteVik WebView and its modules through the example host. The tests create views with
 * props, call the WebViewClient and WebChromeClient callbacks that Robolectric's shadow records,
 * and read back the events the host captured and the last JavaScript evaluated. Work that the view
 * posts to the main looper runs only when a test idles that looper, which is why several tests
 * idle before asserting. With no attached activity, features that need one (file picking, intents,
 * permission dialogs) take their fallback paths.
 */
package com.jaltevik

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import example.host.ExampleHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.concurrent.thread
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView has no handler of its own; a WebView on a device hands out its UI thread's. */
@Implements(WebView::class)
class ShadowHandlerWebView : ShadowWebView() {
  /**
   * popUpsAndScrolling calls Message.obtain(view.handler, ...), and this main-looper handler gives
   * that message a real target.
   */
  @Implementation
  protected fun getHandler(): Handler = Handler(Looper.getMainLooper())
}

/** Jobs 16 to 27: RNJalteVikPackage's modules and the JalteVik view as the example host starts them. */
@RunWith(RobolectricTestRunner::class)
class JalteVikTest {
  private val host = ExampleHost()
  private val url = "https://dapp.test/swap"

  private fun view(vararg props: Pair<String, Any?>) = host.createView("url" to url, *props)
  /**
   * Attaching the view to an activity and idling runs the posted work, so commands and bridge
   * calls act on a settled view.
   */
  private fun attachedView() = view().also {
    host.attachActivity().setContentView(it)
    shadowOf(Looper.getMainLooper()).idle()
  }
  private fun JalteVikView.client() = shadowOf(this).webViewClient
  private fun JalteVikView.chrome() = shadowOf(this).webChromeClient
  /**
   * The script recorded by the shadow, and its result callback, are how the tests see what the
   * view injected.
   */
  private fun JalteVikView.lastScript() = shadowOf(this).lastEvaluatedJavascript
  /**
   * Stubs only the URL and the main-frame flag. Passing mainFrame false stands for a subresource
   * load, such as a script.
   */
  private fun request(link: String, mainFrame: Boolean = true) = mock(WebResourceRequest::class.java).also {
    `when`(it.url).thenReturn(Uri.parse(link))
    `when`(it.isForMainFrame).thenReturn(mainFrame)
  }
  /**
   * The bridge that the page sees under the name tronWallet. Its methods are what page scripts
   * call.
   */
  private fun bridge(view: JalteVikView) = shadowOf(view).getJavascriptInterface("tronWallet") as JalteVikView.TronWalletJSBridge

  @Test
  fun keepScreenOn() {
    val activity = host.attachActivity()
    val module = host.module<RNJalteVikModule>("RNJalteVik")
    // Reads only the keep-screen-on bit of the window flags. It is a lambda, so each call sees the
    // current state.
    val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
    module.activate()
    assertTrue(flags() != 0)
    module.deactivate()
    assertEquals(0, flags())
  }

  @Test
  fun clearBrowsingData() {
    val module = host.module<RNJalteVikModule>("RNJalteVik")
    val cache = host.app.cacheDir
    java.io.File(cache, "page/img.png").apply { parentFile!!.mkdirs() }.writeText("x")
    module.cleanCache()
    // cleanCache removes the cache directory itself, not just its contents.
    assertFalse(cache.exists())
    CookieManager.getInstance().setCookie(url, "session=1")
    module.cleanCookies()
    // Cookie removal finishes on the main looper, so the assertion needs an idle first.
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(CookieManager.getInstance().getCookie(url))
  }

  @Test
  fun loadAndReport() {
    val view = view()
    assertEquals(url, shadowOf(view).lastLoadedUrl)
    // A null url prop leaves the current page in place rather than clearing or reloading it.
    host.setProps(view, "url" to null)
    assertEquals(url, shadowOf(view).lastLoadedUrl)
    // Page start reports a navigation state change and shows the progress bar, whose value
    // onProgressChanged then sets.
    view.client().onPageStarted(view, url, null)
    assertEquals(url, host.event("onNavigationStateChange")!!.getString("url"))
    assertEquals(View.VISIBLE, view.progressBar.visibility)
    view.chrome().onProgressChanged(view, 40)
    assertEquals(40, view.progressBar.progress)
    // An in-page change such as a hash update is reported as onLoadStart with the new URL.
    view.client().doUpdateVisitedHistory(view, "$url#2", false)
    assertEquals("$url#2", host.event("onLoadStart")!!.getString("url"))
    view.client().onPageFinished(view, url)
    assertEquals(url, host.event("onLoadEnd")!!.getString("url"))
    assertEquals(View.INVISIBLE, view.progressBar.visibility)
    // Page finish hides the bar with INVISIBLE and injects the metadata script, whose JSON result
    // becomes the onGetMetaData event.
    assertTrue(view.lastScript().contains("document.title"))
    shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("""{"url":"$url","title":"Swap","description":"","icon":""}""")
    assertEquals("Swap", host.event("onGetMetaData")!!.getString("title"))

    val error = mock(WebResourceError::class.java)
    `when`(error.description).thenReturn("net::ERR_NAME_NOT_RESOLVED")
    `when`(error.errorCode).thenReturn(-2)
    // Sub-frame failures, such as a broken script, are ignored. Only main-frame errors become
    // onError, carrying the WebView error code.
    view.client().onReceivedError(view, request("$url/x.js", mainFrame = false), error)
    assertNull(host.event("onError"))
    view.client().onReceivedError(view, request(url), error)
    assertEquals(-2, host.event("onError")!!.getInt("code"))
    val ssl = mock(SslError::class.java)
    `when`(ssl.primaryError).thenReturn(SslError.SSL_EXPIRED)
    val handler = mock(SslErrorHandler::class.java)
    view.client().onReceivedSslError(view, handler, ssl)
    // The SSL error cancels the load instead of going on, and its primary error is turned into
    // readable text.
    verify(handler).cancel()
    assertEquals("SSL error: The certificate has expired", host.event("onError")!!.getString("message"))
  }

  @Test
  fun navigationCommands() {
    val view = attachedView()
    shadowOf(view).setCanGoBack(true)
    host.command(view, "goBack")
    host.command(view, "goForward")
    host.command(view, "reload")
    host.command(view, "stopLoading")
    // goBack counts once because canGoBack is true. goForward and stopLoading are also issued, but
    // only the goBack and reload counts are checked.
    assertEquals(listOf(1, 1), listOf(shadowOf(view).goBackInvocations, shadowOf(view).reloadInvocations))
    host.command(view, "postMessage", "hello")
    // postMessage wraps its argument as {data: ...} before sending it into the page.
    assertTrue(view.lastScript().contains("""var data = {"data":"hello"}"""))
    host.command(view, "postSign", "7", """{"signature":"0x1"}""")
    // The sign id is appended to the event name, so each pending signature has its own event. The
    // result JSON is embedded as is.
    assertTrue(view.lastScript().contains("'signMessage7'") && view.lastScript().contains("""{ data: {"signature":"0x1"} }"""))
    host.command(view, "cleanAll")
    assertTrue(shadowOf(view).wasClearCacheCalled() && shadowOf(view).wasClearHistoryCalled())
  }

  @Test
  fun postActionRoutesByFamily() {
    val view = attachedView()
    // DOT and KSM share ksm-actions, KLV has its own event, and BSC goes to eth-actions.
    for ((family, event) in listOf("DOT" to "ksm-actions", "KSM" to "ksm-actions", "KLV" to "klv-actions", "BSC" to "eth-actions")) {
      host.command(view, "postAction", 3.0, family, """{"result":"0x2"}""")
      // The id arrives as a double, so it prints as 3.0 in the dispatched script.
      assertTrue(view.lastScript().contains("""new MessageEvent("$event", { data: { id: 3.0, payload: {"result":"0x2"} } })"""))
    }
  }

  @Test
  fun walletProviders() {
    for (name in listOf("eventemitter", "tronweb", "tron", "eth", "ksm", "elvotor_web", "elvotor_chain", "getmetadata")) {
      // Each provider script must exist as a raw resource on the test classpath.
      assertNotNull(name, javaClass.getResource("/res/raw/$name.js"))
    }
    val address = "0x" + "1f".repeat(20)
    val eth = view("address" to address, "family" to "POLYGON")
    eth.client().onPageStarted(eth, url, null)
    // For the POLYGON family, page start injects both a chain switch that names the family and the
    // address.
    assertTrue(eth.lastScript().contains("window.ethereum.changeChain('POLYGON', '$address')"))
    assertTrue(eth.lastScript().contains("window.ethereum.setAddress('$address')"))
    val klv = view("address" to "klv1abc", "family" to "KLV")
    klv.client().onPageStarted(klv, url, null)
    assertTrue(klv.lastScript().contains("window.elvotorWeb.setWalletAddress('klv1abc')"))
    val trx = view("address" to "TXYZ", "family" to "TRX")
    trx.client().onPageStarted(trx, url, null)
    // For TRX the page first checks the address. Only a "true" result triggers setAddress, which
    // then becomes the last script.
    assertTrue(trx.lastScript().contains("window.tronWeb.isAddress('TXYZ')"))
    shadowOf(trx).lastEvaluatedJavascriptCallback.onReceiveValue("true")
    assertEquals("window.tronWeb.setAddress('TXYZ')", trx.lastScript())
  }

  @Test
  fun pageToApp() {
    val view = attachedView()
    val bridge = bridge(view)
    bridge.postMessage("ping")
    assertEquals("ping", host.event("onMessage")!!.getString("message"))
    bridge.addTab("https://other.test")
    assertEquals("https://other.test", host.event("onOpenNewTab")!!.getString("url"))
    bridge.historyBack(url)
    assertEquals(url, host.event("onHistoryBack")!!.getString("url"))
    bridge.sign("""{"id":"1","transaction":{"raw":"ab"}}""")
    // sign, changeChain and requestWallet forward their JSON strings unchanged as event fields,
    // which the tests parse back.
    assertEquals("ab", JSONObject(host.event("onSign")!!.getString("message")!!).getJSONObject("transaction").getString("raw"))
    bridge.changeChain("""{"chainId":"0x38"}""")
    assertEquals("0x38", JSONObject(host.event("onChangeChain")!!.getString("payload")!!).getString("chainId"))
    bridge.requestWallet("""{"id":2,"method":"eth_sendTransaction","params":[]}""")
    assertEquals("eth_sendTransaction", JSONObject(host.event("onRequestAction")!!.getString("payload")!!).getString("method"))
    // Cleared so that the navigation event asserted below can only come from hashChange.
    host.events.clear()
    // Called from a background thread, where WebView runs JavaScript interface calls. The view
    // hands the work to the main looper, so the event exists only after idling.
    thread { bridge.hashChange() }.join()
    shadowOf(Looper.getMainLooper()).idle()
    assertNotNull(host.event("onNavigationStateChange"))
  }

  @Test
  fun browserSettings() {
    val view = view("devMode" to false, "userAgent" to "ElvotorBrowser/2")
    val message = ConsoleMessage("oops", "app.js", 3, ConsoleMessage.MessageLevel.ERROR)
    view.chrome().onConsoleMessage(message)
    // Console messages are dropped while devMode is false. Once it is true they are forwarded with
    // a lowercase level.
    assertNull(host.event("onConsole"))
    host.setProps(view, "devMode" to true)
    view.chrome().onConsoleMessage(message)
    assertEquals(listOf("oops", "error"), host.event("onConsole")!!.let { listOf(it.getString("payload"), it.getString("type")) })
    // base is the default agent of a plain view with any trailing " TronWallet" removed. The
    // userAgent prop is appended to base, and a new prop replaces the old suffix.
    val base = view().settings.userAgentString.removeSuffix(" TronWallet")
    assertEquals("$base ElvotorBrowser/2", view.settings.userAgentString)
    host.setProps(view, "userAgent" to "ElvotorBrowser/3")
    assertEquals("$base ElvotorBrowser/3", view.settings.userAgentString)
    host.setProps(view, "cacheEnabled" to false)
    assertEquals(WebSettings.LOAD_NO_CACHE, view.settings.cacheMode)
    host.setProps(view, "cacheEnabled" to true)
    assertEquals(WebSettings.LOAD_DEFAULT, view.settings.cacheMode)
    CookieManager.getInstance().setCookie(url, "session=1")
    host.setProps(view, "incognito" to false)
    shadowOf(Looper.getMainLooper()).idle()
    // Turning incognito off keeps the existing cookies and leaves the cache mode at its default.
    assertEquals("session=1", CookieManager.getInstance().getCookie(url))
    assertEquals(WebSettings.LOAD_DEFAULT, view.settings.cacheMode)
    host.setProps(view, "incognito" to true, "progressBarColor" to Color.RED, "activityIndicatorColor" to Color.GREEN)
    // Turning incognito on clears history and turns off the cache. The colour props are stored as
    // given.
    assertTrue(view.incognito && shadowOf(view).wasClearHistoryCalled())
    assertEquals(WebSettings.LOAD_NO_CACHE, view.settings.cacheMode)
    assertEquals(listOf(Color.RED, Color.GREEN), listOf(view.progressBarColor, view.activityIndicatorColor))
  }

  @Test
  fun linksOut() {
    val view = view()
    // http and https links stay in the WebView and return false. Other schemes are taken over and
    // return true.
    assertFalse(view.client().shouldOverrideUrlLoading(view, request("https://dapp.test/next")))
    assertTrue(view.client().shouldOverrideUrlLoading(view, request("elvotor://send?to=T1")))
    assertEquals("elvotor://send?to=T1", host.event("onRedirectToWallet")!!.getString("url"))
    assertTrue(view.client().shouldOverrideUrlLoading(view, request("market://details?id=x")))
    assertEquals("Link not found", ShadowToast.getTextOfLatestToast())
    val activity = host.attachActivity()
    assertTrue(view.client().shouldOverrideUrlLoading(view, request("intent://scan/#Intent;end")))
    assertEquals("https://scan/#Intent;end", shadowOf(activity).nextStartedActivity.dataString)
  }

  @Test
  fun isMarketIsEveryNonHttpScheme() {
    val view = view()
    // isMarket is true for any scheme other than http and https, not only for market:.
    assertEquals(listOf(false, false, true, true), listOf("http://a.test", "https://a.test", "elvotor://x", "tel:123").map { view.isMarket(it) })
  }

  @Test
  fun fileUpload() {
    val view = view()
    val params = mock(WebChromeClient.FileChooserParams::class.java)
    `when`(params.acceptTypes).thenReturn(arrayOf("image/png", "application/pdf"))
    `when`(params.mode).thenReturn(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
    var chosen: Array<Uri>? = arrayOf()
    val callback = ValueCallback<Array<Uri>> { chosen = it }
    // No activity is attached yet, so the picker cannot start and the chooser returns false,
    // leaving the callback unanswered.
    assertFalse(view.chrome().onShowFileChooser(view, callback, params))

    val activity = host.attachActivity()
    assertTrue(view.chrome().onShowFileChooser(view, callback, params))
    val started = shadowOf(activity).nextStartedActivityForResult
    assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    // The two accept types go through EXTRA_MIME_TYPES, and open-multiple mode sets
    // EXTRA_ALLOW_MULTIPLE.
    assertEquals(listOf("image/png", "application/pdf"), started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    val picked = Intent().apply {
      clipData = ClipData.newRawUri("a", Uri.parse("content://docs/1")).apply { addItem(ClipData.Item(Uri.parse("content://docs/2"))) }
    }
    // The result goes through the React context to the module's listener, and the clip data yields
    // both URIs in order.
    host.context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, picked)
    assertEquals(listOf("content://docs/1", "content://docs/2"), chosen!!.map { it.toString() })

    view.chrome().onShowFileChooser(view, callback, params)
    host.context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    // chosen started as an empty array, so null here proves that the cancel reached the callback.
    assertNull(chosen)
  }

  @Test
  fun cameraAndMicrophone() {
    val view = view()
    val request = mock(PermissionRequest::class.java)
    `when`(request.resources).thenReturn(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    `when`(request.origin).thenReturn(Uri.parse("https://dapp.test/"))
    view.chrome().onPermissionRequest(request)
    verify(request).deny()
    // Without the camera permission the request is denied at once, and a toast says so.
    assertEquals("Camera permission Denied", ShadowToast.getTextOfLatestToast())
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
    host.attachActivity()
    view.chrome().onPermissionRequest(request)
    // With the permission granted, the page is not granted access straight away. A dialog naming
    // the origin asks first.
    verify(request, never()).grant(any())
    val ask = ShadowAlertDialog.getLatestAlertDialog()
    assertTrue(shadowOf(ask).message.contains("https://dapp.test/"))
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // Only video capture is granted, even though audio was requested too.
    verify(request).grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
    view.chrome().onPermissionRequest(request)
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // Declining the dialog denies again, making two denials in all.
    verify(request, times(2)).deny()
  }

  @Test
  @Config(shadows = [ShadowHandlerWebView::class])
  fun popUpsAndScrolling() {
    val view = attachedView()
    val transport = view.WebViewTransport()
    val message = Message.obtain(view.handler, 1, transport)
    // A window opened with a user gesture is allowed, and a popup WebView is handed back through
    // the transport.
    assertTrue(view.chrome().onCreateWindow(view, false, true, message))
    val popup = transport.webView!!
    assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://popup.test/")))
    // The popup does not navigate itself. Its link load is redirected into the main view.
    assertEquals("https://popup.test/", shadowOf(view).lastLoadedUrl)
    // Without a user gesture no popup is created.
    assertFalse(view.chrome().onCreateWindow(view, false, false, Message.obtain()))

    view.scrollTo(0, 120)
    // Scrolling reports the new offset as a topScroll event.
    assertEquals(120.0, host.event("topScroll")!!.getMap("contentOffset")!!.getDouble("y"), 0.0)
  }

  @Test
  fun parseColorForms() {
    assertEquals(Color.parseColor("#aabbcc"), Utils.parseColor("#abc"))
    assertEquals(Color.parseColor("#123456"), Utils.parseColor("#123456"))
    // rgb() accepts any letter case and optional spaces after commas, and short hex expands each
    // digit.
    assertEquals(Color.rgb(10, 20, 30), Utils.parseColor("rgb(10, 20, 30)"))
    assertEquals(Color.rgb(1, 2, 3), Utils.parseColor("RGB(1,2,3)"))
    assertEquals(Color.BLUE, Utils.parseColor("hsl(0, 0%, 0%)"))
  }

  @Test
  fun jsonToReactTypes() {
    val map = Utils.jsonToReact(JSONObject("""{"i":3,"d":2.5,"s":"x","b":false,"t":1765000000000,"n":null,"o":{"a":[true,1,"b",{"c":"d"},1765000000000]}}"""))
    // Whole numbers that fit an int stay ints. A millisecond timestamp too large for an int comes
    // back as a double, in objects and arrays alike.
    assertEquals(listOf(3, 2.5, "x", false, 1765000000000.0), listOf(map.getInt("i"), map.getDouble("d"), map.getString("s"), map.getBoolean("b"), map.getDouble("t")))
    assertTrue(map.isNull("n"))
    val list = map.getMap("o")!!.getArray("a")!!
    assertEquals(listOf(true, 1, "b", 1765000000000.0), listOf(list.getBoolean(0), list.getInt(1), list.getString(2), list.getDouble(4)))
    assertEquals("d", list.getMap(3)!!.getString("c"))
  }
}
