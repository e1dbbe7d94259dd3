/*
 * Holds stateless helpers. parseColor turns a CSS-style color string into an Android color int.
 * The two jsonToReact overloads convert org.json objects and arrays into React Native bridge maps
 * and arrays, calling each other for nested values.
 */
package com.jaltevik

import android.graphics.Color
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONException
import org.json.JSONObject

class Utils {
    companion object Tools {

        private const val TAG = "JalteVikViewUtils-Color"

        /**
         * Accepts "#" forms and "rgb(r, g, b)"; any other string, including "rgba(...)", yields
         * Color.BLUE. An empty string throws from first(), and a "#" form that Color.parseColor
         * does not know throws IllegalArgumentException.
         */
        fun parseColor(colorString: String):Int{

            Log.v(TAG, "parseColor  " + colorString)

            val regex = Regex("rgb\\(", RegexOption.IGNORE_CASE)

            if (colorString.first() == '#'){

                // Example: "#f0a" becomes "#ff00aa".
                if (colorString.length == 4){
                    // expand shorthand "#rgb" to "#rrggbb"
                    var newColor = colorString.replace("#","")
                    newColor = "#" + newColor.map { "$it$it" }.joinToString("")
                    return Color.parseColor(newColor)
                }else{
                    return Color.parseColor(colorString)
                }
            }else{
                // The test ignores case and looks anywhere in the string, so "RGB(1,2,3)" is
                // accepted.
                if(regex.containsMatchIn(colorString)){
                    val regexFilter = Regex("rgb|\\(|\\)", RegexOption.IGNORE_CASE)
                    // "rgb(10, 20, 30)" becomes ["10"," 20"," 30"]. Spaces around a part do not
                    // count; fewer than three parts or non-numeric text throws.
                    val rgb = colorString.replace(regexFilter,"").split(",")
                    // Parts after the third are ignored.
                    return Color.rgb(rgb[0].trim().toInt(), rgb[1].trim().toInt(), rgb[2].trim().toInt())
                }else{
                    return Color.BLUE
                }
            }
        }

        /**
         * Walks the keys in the order JSONObject.keys returns them; values of any type not listed
         * below are skipped without error.
         */
        @Throws(JSONException::class)
        fun jsonToReact(jsonObject : JSONObject): WritableMap {
            val writableMap = Arguments.createMap()
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Float, Double and Long are tested before Number, because Number would also match
                // them and push them as Int.
                when (val value = jsonObject[key]) {
                    is Float -> {
                        writableMap.putDouble(key, jsonObject.getDouble(key))
                    }
                    is Double -> {
                        writableMap.putDouble(key, jsonObject.getDouble(key))
                    }
                    is Long -> {
                        // Longs travel as doubles, so values beyond 2^53 lose precision.
                        writableMap.putDouble(key, jsonObject.getDouble(key))
                    }
                    is Number -> {
                        // Remaining numbers, such as Integer, are read back through getInt.
                        writableMap.putInt(key, jsonObject.getInt(key))
                    }
                    is Boolean -> {
                        writableMap.putBoolean(key, value)
                    }
                    is String -> {
                        writableMap.putString(key, jsonObject.getString(key))
                    }
                    is JSONObject -> {
                        val newObj = jsonObject.getJSONObject(key)
                        // Nested objects and arrays recurse, so the depth of the JSON sets the
                        // depth of the call stack.
                        writableMap.putMap(key, jsonToReact(newObj))
                    }
                    is org.json.JSONArray -> {
                        val newArr = jsonObject.getJSONArray(key)
                        writableMap.putArray(key, jsonToReact(newArr))
                    }
                    // org.json represents JSON null with the JSONObject.NULL sentinel, matched
                    // here by equality.
                    JSONObject.NULL -> {
                        writableMap.putNull(key)
                    }
                }
            }
            return writableMap
        }

        /**
         * Same conversion as the object overload, applied by index from 0 to length minus 1; an
         * empty array returns an empty WritableArray.
         */
        @Throws(JSONException::class)
        fun jsonToReact(jsonArray : org.json.JSONArray): WritableArray {
            val writableArray = Arguments.createArray()
            for (i in 0 until jsonArray.length()) {
                when (val value = jsonArray[i]) {
                    is Float -> {
                        writableArray.pushDouble(jsonArray.getDouble(i))
                    }
                    is Double -> {
                        writableArray.pushDouble(jsonArray.getDouble(i))
                    }
                    is Long -> {
                        writableArray.pushDouble(jsonArray.getDouble(i))
                    }
                    is Number -> {
                        writableArray.pushInt(jsonArray.getInt(i))
                    }
                    is Boolean -> {
                        writableArray.pushBoolean(value)
                    }
                    is String -> {
                        writableArray.pushString(jsonArray.getString(i))
                    }
                    is JSONObject -> {
                        val newObj = jsonArray.getJSONObject(i)
                        writableArray.pushMap(jsonToReact(newObj))
                    }
                    is org.json.JSONArray -> {
                        val newArr = jsonArray.getJSONArray(i)
                        writableArray.pushArray(jsonToReact(newArr))
                    }
                    // Entries keep their order because each listed type pushes exactly one
                    // element; an unlisted type is skipped, so every later entry moves down one
                    // index.
                    JSONObject.NULL -> {
                        writableArray.pushNull()
                    }
                }
            }
            return writableArray
        }

    }
}
