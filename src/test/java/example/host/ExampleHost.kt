/*
 * Runs React Native's Android bridge on the JVM under Robolectric, so that the native modules and
 * the JalteVik view manager from the two packages can be called as an app would call them.
 * ShadowArguments replaces the JNI-backed map factories with Java-only ones. ExampleHost builds a
 * ReactApplicationContext on a Mockito CatalystInstance, then creates the modules and the view
 * manager, and only after that stubs the instance lookups that answer with them. Every event goes
 * synchronously into `events`. Module methods receive a HostPromise, and `call` blocks until that
 * promise settles. The view helpers create a view, apply props through the manager and run
 * commands, draining the main looper after each command.
 */
package example.host

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.elvotor.sdk.RNElvotorSDKModulePackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.modules.intent.IntentModule
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.jaltevik.JalteVikManager
import com.jaltevik.JalteVikView
import com.jaltevik.RNJalteVikPackage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** React Native's JNI maps don't load on the JVM: the host hands out its Java-only maps instead. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Each call returns a new, empty Java-only map or array, so values a module builds can be read
     * back through Reply.map.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** What a promise ended with, as JavaScript would see it. */
class Reply(val value: Any?, val error: Throwable?) {
  /**
   * This is an unchecked use of the value: it throws if the promise was rejected (value is null)
   * or resolved with something other than a map.
   */
  val map get() = value as ReadableMap
}

/** A promise as the bridge gives one to a module method, waited on by the caller. */
class HostPromise : Promise {
  /**
   * The latch has a count of one, so the first settle releases it. Later countDown calls at zero
   * do nothing.
   */
  private val done = CountDownLatch(1)
  private var reply: Reply? = null

  private fun end(value: Any?, error: Throwable?) {
    // Only the first outcome is kept. A module that resolves and then rejects is reported as
    // resolved.
    if (reply == null) reply = Reply(value, error)
    done.countDown()
  }

  fun await(): Reply {
    // Waits at most 20 seconds, then fails with IllegalStateException. A module that never settles
    // its promise therefore fails the run instead of hanging it.
    check(done.await(20, TimeUnit.SECONDS)) { "promise never settled" }
    // end sets reply before counting down, and the latch's release orders that write before this
    // read, so the non-null assertion holds.
    return reply!!
  }

  override fun resolve(value: Any?) = end(value, null)
  /**
   * In every reject form, an overload that takes a throwable keeps that throwable. A message-only
   * form wraps the message in an Exception. The code-plus-userInfo form uses the code as the
   * message. Otherwise the code and userInfo are dropped.
   */
  override fun reject(code: String, message: String) = end(null, Exception(message))
  override fun reject(code: String, throwable: Throwable) = end(null, throwable)
  override fun reject(code: String, message: String, throwable: Throwable) = end(null, throwable)
  override fun reject(throwable: Throwable) = end(null, throwable)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = end(null, throwable)
  override fun reject(code: String, userInfo: WritableMap) = end(null, Exception(code))
  override fun reject(code: String, throwable: Throwable, userInfo: WritableMap) = end(null, throwable)
  override fun reject(code: String, message: String, userInfo: WritableMap) = end(null, Exception(message))
  override fun reject(code: String, message: String, throwable: Throwable, userInfo: WritableMap) = end(null, throwable)
  @Deprecated("as React Native's") override fun reject(message: String) = end(null, Exception(message))
}

/**
 * React Native's part of an app, under Robolectric: a ReactApplicationContext on a CatalystInstance
 * stand-in, both packages' modules and view managers as the host asks for them, and a recording
 * event emitter in place of JavaScript.
 */
class ExampleHost {
  val app: Application = RuntimeEnvironment.getApplication()
  val context = ReactApplicationContext(app)
  /**
   * Holds every received event in arrival order as (name, payload). The list is never cleared, so
   * event(name) sees only the latest payload for a name.
   */
  val events = mutableListOf<Pair<String, WritableMap?>>()
  val packages = listOf(RNElvotorSDKModulePackage(), RNJalteVikPackage())
  val modules: List<NativeModule>
  val manager: JalteVikManager

  /**
   * Both the dispatcher and getJSModule hand events to this object. It drops the target tag, so
   * events from different views cannot be told apart, and it ignores touches.
   */
  private val emitter = object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
      events.add(eventName to event)
    }

    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
  }

  init {
    // The queue configuration's exception handler rethrows, so a failure on a bridge queue thread
    // is raised there rather than swallowed.
    val catalyst = mock(CatalystInstance::class.java)
    `when`(catalyst.reactQueueConfiguration)
      .thenReturn(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
    context.initializeWithInstance(catalyst)
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(app)
    // The list holds every package's modules in package order, with an IntentModule appended. A
    // lookup by class returns the first matching instance.
    modules = packages.flatMap { it.createNativeModules(context) } + IntentModule(context)
    // single() throws unless exactly one JalteVikManager comes out of all the packages.
    manager = packages.flatMap { it.createViewManagers(context) }.filterIsInstance<JalteVikManager>().single()
    // Events go straight to the emitter: the real dispatcher waits for frames that never come here.
    val dispatcher = object : EventDispatcher(context) {
      // Dispatches on the calling thread, so an event is in `events` before the call that fired it
      // returns.
      override fun dispatchEvent(event: Event<*>) = event.dispatch(emitter)
      // Left empty, so resuming the host through attachActivity starts nothing in the dispatcher.
      override fun onHostResume() {}
    }
    val uiManager = mock(UIManagerModule::class.java)
    `when`(uiManager.eventDispatcher).thenReturn(dispatcher)
    // A lookup for UIManagerModule gets the mock that carries the recording dispatcher. Any other
    // class gets the first created module of that type, and first() throws NoSuchElementException
    // when there is none.
    `when`(catalyst.getNativeModule(any<Class<NativeModule>>())).thenAnswer { call ->
      val type = call.getArgument<Class<*>>(0)
      if (type == UIManagerModule::class.java) uiManager else modules.first { type.isInstance(it) }
    }
    // Modules that emit through the context's JS module reach the same recording emitter.
    `when`(catalyst.getJSModule(RCTEventEmitter::class.java)).thenReturn(emitter)
  }

  /**
   * single() throws when no module, or more than one, has that name. Because T is reified, the
   * cast is checked and throws ClassCastException on the wrong type.
   */
  inline fun <reified T : NativeModule> module(name: String): T = modules.single { it.name == name } as T

  /** Calls a module method as JavaScript does and waits for its promise. */
  fun call(method: (Promise) -> Unit): Reply = HostPromise().also(method).await()

  /**
   * setup() takes the activity through create, start and resume. onHostResume then makes it the
   * context's current activity for modules that need one.
   */
  fun attachActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
    context.onHostResume(it)
  }

  /** A JalteVik view as the UI manager makes one, with its props. */
  fun createView(vararg props: Pair<String, Any?>): JalteVikView {
    // The three null arguments give the view no initial props. Props are applied afterwards
    // through setProps, as an update would apply them.
    val view = manager.createView(ThemedReactContext(context, app), null, null, null)
    setProps(view, *props)
    return view
  }

  fun setProps(view: JalteVikView, vararg props: Pair<String, Any?>) {
    // The pairs are flattened into alternating key and value arguments. For example, ("url" to u,
    // "family" to "TRX") becomes of("url", u, "family", "TRX"), and each prop goes through the
    // manager's setters.
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props.flatMap { listOf(it.first, it.second) }.toTypedArray())))
  }

  fun command(view: JalteVikView, name: String, vararg args: Any?) {
    // The command id is looked up by name, and !! throws if the manager has no commands map or no
    // such command. Idling the main looper afterwards runs any work the command posted to it
    // before this returns.
    manager.receiveCommand(view, manager.commandsMap!![name]!!, JavaOnlyArray.of(*args))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Returns the payload of the most recent event with that name, or null when there was none or
   * its payload was null.
   */
  fun event(name: String): WritableMap? = events.lastOrNull { it.first == name }?.second
}
