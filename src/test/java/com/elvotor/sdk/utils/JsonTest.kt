/*
 * Checks the shared helpers that convert between React Native maps and org.json, and the parsers
 * that shape transactions: parseTX, parseStaking and parseSendResult. android.util.Base64 works
 * under Robolectric, so the tests decode encoded fields themselves and compare the JSON text.
 */
package com.elvotor.sdk.utils

import android.util.Base64
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversions and transaction shapes that every MobileSDKManager job rests on. */
@RunWith(RobolectricTestRunner::class)
class JsonTest {
    /**
     * Builds a valid parseTX input and appends any extra key-value pairs. JavaOnlyMap.of reads its
     * arguments as alternating keys and values.
     */
    private fun tx(vararg extra: Any?) = JavaOnlyMap.of("coin", 1, "txID", "t1", "rawTX", "{}", "address", "a", "signature", "",
        "result", true, "resultMessage", "m", *extra)

    @Test
    fun conversionsKeepNullsAndNesting() {
        val json = convertMapToJson(JavaOnlyMap.of("a", null, "list", JavaOnlyArray.of(1, null, JavaOnlyArray.of("x")), "m", JavaOnlyMap.of("b", true)))
        assertEquals("""{"a":null,"list":[1,null,["x"]],"m":{"b":true}}""", json.toString())
        val map = convertJsonToMap(JSONObject("""{"n":null,"big":12345678901,"d":1.5,"m":{"l":[true,"s",2]}}"""))
        assertTrue(map.isNull("n"))
        // big is beyond the Int range, so it must come back as a double with no precision lost.
        assertEquals(12345678901.0, map.getDouble("big"), 0.0)
        assertEquals(1.5, map.getDouble("d"), 0.0)
        assertEquals("s", map.getMap("m")!!.getArray("l")!!.getString(1))
        assertEquals("ok", convertBytesToMap("""{"v":"ok"}""".toByteArray()).getString("v"))
    }

    @Test
    fun parseTXNeedsItsKeysAndEncodesSpecific() {
        // A missing rawTX is enough to throw, with exactly this message.
        assertEquals("coin, txID and rawTX is required.", runCatching { parseTX(JavaOnlyMap.of("coin", 1, "txID", "t")) }.exceptionOrNull()!!.message)
        assertEquals("", parseTX(tx("specific", null)).getString("specific"))
        assertEquals("raw", parseTX(tx("specific", "raw")).getString("specific"))
        // A map in specific is turned into JSON and then Base64. A null gives an empty string, and
        // a string passes through unchanged.
        val encoded = parseTX(tx("specific", JavaOnlyMap.of("fee", "1"))).getString("specific")
        assertEquals("""{"fee":"1"}""", String(Base64.decode(encoded, Base64.DEFAULT)))
    }

    @Test
    fun parseStakingMergesTronVotesOnly() {
        val votes = JavaOnlyMap.of("votes", JavaOnlyArray.of(JavaOnlyMap.of("A", 10), JavaOnlyMap.of("B", 5, "C", 1)))
        // For coin 1 the list of vote maps is flattened into one Votes object, keeping the keys in
        // order. Other coins get the map as plain JSON.
        assertEquals("""{"Votes":{"A":10,"B":5,"C":1}}""", String(parseStaking(1, votes)))
        assertEquals("""{"validator":"V"}""", String(parseStaking(3, JavaOnlyMap.of("validator", "V"))))
    }

    @Test
    fun parseSendResultDecodesSpecific() {
        val base = """{"address":"a","coin":1,"txID":"t","rawTX":"{}","signature":"s","result":true,"resultMessage":"m""""
        val withSpecific = parseSendResult(JSONObject(base + ""","specific":"${Base64.encodeToString("""{"k":"v"}""".toByteArray(), Base64.DEFAULT)}"}"""))
        assertEquals("v", withSpecific.getMap("specific")!!.getString("k"))
        assertTrue(withSpecific.getBoolean("success"))
        // A null specific and an empty specific both give an empty map rather than null. Missing
        // required keys throw IllegalArgumentException.
        assertEquals(0, parseSendResult(JSONObject("$base,\"specific\":null}")).getMap("specific")!!.toHashMap().size)
        assertEquals(0, parseSendResult(JSONObject("$base,\"specific\":\"\"}")).getMap("specific")!!.toHashMap().size)
        assertTrue(runCatching { parseSendResult(JSONObject("""{"coin":1}""")) }.exceptionOrNull() is IllegalArgumentException)
    }
}
