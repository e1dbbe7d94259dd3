/*
 * Converts between org.json values and React Native bridge maps and arrays in both directions,
 * recursing through nested objects and arrays. Going to the bridge, Long becomes double and
 * unknown types become strings; going to JSON, every bridge number is read as a double. parseTX
 * and parseSendResult build transaction records, with parseTX packing a map-valued specific as
 * Base64 JSON text and parseSendResult unpacking it. parseStaking turns a staking payload into
 * UTF-8 JSON bytes, with its own layout for TRX.
 */
package com.elvotor.sdk.utils

import android.util.Base64
import com.elvotor.sdk.COIN
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Charsets

// ToWritableMap
fun convertBytesToMap(data: ByteArray): WritableMap {
  // The JSONObject constructor runs before the try in convertJsonToMap, so bytes that are not a
  // UTF-8 JSON object surface as JSONException, not IllegalArgumentException.
  return convertJsonToMap(JSONObject(data.toString(Charsets.UTF_8)))
}

fun convertJsonToMap(jsonObject: JSONObject): WritableMap {
  val map: WritableMap = Arguments.createMap()
  try {
    var iterator = jsonObject.keys()
    while (iterator.hasNext()) {
      val key = iterator.next()
      val value = jsonObject.get(key)
      when (value) {
        is JSONObject -> {
          map.putMap(key, convertJsonToMap(value))
        }
        is JSONArray -> map.putArray(key, convertJsonToArray(value))
        is Boolean -> map.putBoolean(key, value)
        is Int -> map.putInt(key, value)
        is Double -> map.putDouble(key, value)
        is Long -> map.putDouble(key, value.toDouble())
        is String -> map.putString(key, value)
        JSONObject.NULL -> map.putNull(key)
        else -> {
          map.putString(key, value.toString())
        }
      }
    }
  } catch (e: JSONException) {
    throw IllegalArgumentException("Error convertJsonToMap${e.message}")
  }
  return map
}

fun convertJsonToArray(jsonArray: JSONArray): WritableArray {
  val array: WritableArray = Arguments.createArray()
  try {
    var i = 0
    // Length is read once; order is kept and each element uses the same type mapping as
    // convertJsonToMap, with Long again widened to double.
    var size = jsonArray.length()
    while (i < size) {
      val value = jsonArray.get(i)
      when (value) {
        is JSONObject -> array.pushMap(convertJsonToMap(value))
        is JSONArray -> array.pushArray(convertJsonToArray(value))
        is Boolean -> array.pushBoolean(value)
        is Int -> array.pushInt(value)
        is Double -> array.pushDouble(value)
        is String -> array.pushString(value)
        is Long -> array.pushDouble(value.toDouble())
        JSONObject.NULL -> array.pushNull()
        else -> {
          array.pushString(value.toString())
        }
      }
      i++
    }
  } catch (e: JSONException) {
    throw IllegalArgumentException("Error convertJsonToArray${e.message}")
  }
  return array
}

// FromReadableMap
fun convertMapToJson(readableMap: ReadableMap): JSONObject {
  try {
    val obj = JSONObject()
    val iterator = readableMap.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      // Every number is read with getDouble, so an integer such as 5 is stored as the double 5.0.
      when (readableMap.getType(key)) {
        ReadableType.Null ->
            obj.put(key, JSONObject.NULL)
        ReadableType.Boolean ->
            obj.put(key, readableMap.getBoolean(key))
        ReadableType.Number ->
            obj.put(key, readableMap.getDouble(key))
        ReadableType.String ->
            obj.put(key, readableMap.getString(key))
        ReadableType.Map ->
            obj.put(key, convertMapToJson(readableMap.getMap(key)!!))
        ReadableType.Array ->
            obj.put(key, convertArrayToJson(readableMap.getArray(key)!!))
        else -> throw IllegalArgumentException("Unknow type")
      }
    }
    return obj
  } catch (e: Exception) {
    throw IllegalArgumentException("Error convertMapToJson${e.message}")
  }
}

/**
 * Has no catch of its own: errors propagate as thrown, and are rewrapped only when this runs
 * inside convertMapToJson.
 */
fun convertArrayToJson(readableArray: ReadableArray): JSONArray {
  val array = JSONArray()
  var i = 0
  while (i < readableArray.size()) {
    when (readableArray.getType(i)) {
      ReadableType.Null -> array.put(JSONObject.NULL)
      ReadableType.Boolean -> array.put(readableArray.getBoolean(i))
      ReadableType.Number -> array.put(readableArray.getDouble(i))
      ReadableType.String -> array.put(readableArray.getString(i))
      ReadableType.Map -> array.put(convertMapToJson(readableArray.getMap(i)!!))
      ReadableType.Array -> array.put(convertArrayToJson(readableArray.getArray(i)!!))
      else -> throw IllegalArgumentException("Unknow type")
    }
    i++;
  }
  return array
}

fun parseTX(map: ReadableMap): WritableMap {
  // hasKey only checks presence, so these three keys may still hold null; the other fields are
  // read without a presence check.
  if (!map.hasKey("coin") || !map.hasKey("txID") || !map.hasKey("rawTX")) {
    throw Exception("coin, txID and rawTX is required.")
  }
  val result  = Arguments.createMap()
  result.putString("address", map.getString("address"))
  result.putInt("coin", map.getInt("coin"))
  result.putString("txID", map.getString("txID"))
  result.putString("rawTX", map.getString("rawTX"))
  result.putString("signature", map.getString("signature"))
  // specific is always sent as a string: null gives empty text, a map becomes Base64 of its JSON
  // text, and anything else is read as a string.
  result.putString("specific", when {
    map.isNull("specific") -> ""
    map.getType("specific") == ReadableType.Map -> {
        val spec = map.getMap("specific")!!
        val str = convertMapToJson(spec).toString()
        val data = str.toByteArray(Charsets.UTF_8)
        // Base64.DEFAULT wraps lines and ends with a newline; parseSendResult decodes with DEFAULT
        // too, which skips that whitespace.
        Base64.encodeToString(data, Base64.DEFAULT)
      }
      else -> {
        map.getString("specific")!!
      }
  })
  result.putBoolean("result", map.getBoolean("result"))
  result.putString("resultMessage", map.getString("resultMessage"))
  return result
}

fun parseStaking(coin: Int, payload: ReadableMap): ByteArray {
  if (coin == COIN.TRX.value ) {
    // For TRX every key/count pair in every vote object is merged into one Votes object, e.g.
    // votes [{"A":3},{"B":2}] yields {"Votes":{"A":3,"B":2}}.
    val votes = JSONArray("${payload.getArray("votes")}")
    val votesStrings = mutableListOf<String>();
    var i = 0;
    var len = votes.length();
    while (i < len) {
      val vote = votes.getJSONObject(i);
      val keys = vote.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        val count = vote.getInt(key)
        votesStrings.add("\"$key\":$count")
      }
      i++;
    }
    return ("{\"Votes\":{" + votesStrings.joinToString(",") + "}}").toByteArray(Charsets.UTF_8);
  }
  // Every other coin sends the whole payload as its JSON text, with numbers as doubles from
  // convertMapToJson.
  return convertMapToJson(payload).toString().toByteArray(Charsets.UTF_8);
}

/**
 * Reverses the parseTX encoding: specific is decoded from Base64 to JSON, and null or empty text
 * yields an empty map. Success is set to true on every return.
 */
fun parseSendResult(jsonObject: JSONObject): WritableMap {
  // Only JSONException is rewrapped; a Base64 decode error escapes as thrown, since Base64.decode
  // throws IllegalArgumentException for bad input.
  try {
    var result = Arguments.createMap()
    result.putString("address", jsonObject.getString("address"));
    result.putInt("coin", jsonObject.getInt("coin"));
    result.putString("txID", jsonObject.getString("txID"));
    result.putString("rawTX", jsonObject.getString("rawTX"));
    result.putString("signature", jsonObject.getString("signature"));
    val specific = Arguments.createMap()
    // A missing, null or empty specific gives the empty map below instead of a decode attempt.
    if (!jsonObject.isNull("specific") && jsonObject.getString("specific").isNotEmpty()) {
      val data = Base64.decode(jsonObject.getString("specific"), Base64.DEFAULT)
      val str = data.toString(Charsets.UTF_8)
      result.putMap("specific", convertJsonToMap(JSONObject(str)))
    } else {
      result.putMap("specific", specific)
    }
    result.putBoolean("result", jsonObject.getBoolean("result"));
    result.putBoolean("success", true);
    result.putString("resultMessage", jsonObject.getString("resultMessage"));
    return result
  } catch (e: JSONException) {
    throw IllegalArgumentException("Error parseSendResult ${e.message}")
  }
}
