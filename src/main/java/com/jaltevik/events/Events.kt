/*
 * Defines the view events that JalteVik sends to JavaScript. Each subclass only fixes an event
 * name. The shared base returns that name, turns off coalescing and hands the payload map to the
 * emitter under the view's tag.
 */
package com.jaltevik.events

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * A JalteVik view event: dispatches its map to JS under the name that JalteVikManager exports.
 */
abstract class JalteVikEvent<T : Event<T>>(viewId: Int, private val name: String, private val data: WritableMap) :
  Event<T>(viewId) {
  override fun getEventName(): String = name

  /**
   * Never coalesced, so rapid events such as successive navigation changes all reach JS instead of
   * being merged into the latest one.
   */
  override fun canCoalesce(): Boolean = false

  override fun dispatch(rctEventEmitter: RCTEventEmitter) {
    // viewTag comes from the viewId given to the constructor, and JS receives the map under the
    // subclass's name.
    rctEventEmitter.receiveEvent(viewTag, name, data)
  }
}

class ChangeChainEvent(viewId: Int, data: WritableMap) : JalteVikEvent<ChangeChainEvent>(viewId, "onChangeChain", data)

class ConsoleEvent(viewId: Int, data: WritableMap) : JalteVikEvent<ConsoleEvent>(viewId, "onConsole", data)

class ErrorEvent(viewId: Int, data: WritableMap) : JalteVikEvent<ErrorEvent>(viewId, "onError", data)

class GetMetaDataEvent(viewId: Int, data: WritableMap) : JalteVikEvent<GetMetaDataEvent>(viewId, "onGetMetaData", data)

class HistoryBackEvent(viewId: Int, data: WritableMap) : JalteVikEvent<HistoryBackEvent>(viewId, "onHistoryBack", data)

/**
 * For some events the class name and the JS name differ: LoadingEndEvent goes out as onLoadEnd and
 * StateChangeEvent as onNavigationStateChange.
 */
class LoadingEndEvent(viewId: Int, data: WritableMap) : JalteVikEvent<LoadingEndEvent>(viewId, "onLoadEnd", data)

class LoadingStartEvent(viewId: Int, data: WritableMap) : JalteVikEvent<LoadingStartEvent>(viewId, "onLoadStart", data)

class RedirectToWalletEvent(viewId: Int, data: WritableMap) :
  JalteVikEvent<RedirectToWalletEvent>(viewId, "onRedirectToWallet", data)

class RequestActionEvent(viewId: Int, data: WritableMap) : JalteVikEvent<RequestActionEvent>(viewId, "onRequestAction", data)

class SignEvent(viewId: Int, data: WritableMap) : JalteVikEvent<SignEvent>(viewId, "onSign", data)

class StateChangeEvent(viewId: Int, data: WritableMap) :
  JalteVikEvent<StateChangeEvent>(viewId, "onNavigationStateChange", data)
