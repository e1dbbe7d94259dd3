/*
 * Exposes a wallet core library to React Native JavaScript under the module name MobileSDKManager,
 * turning each JavaScript call into a Kleversdk or CoreSDK call and settling a Promise with the
 * result. Construction configures and starts the library with the app's files directory and the
 * device's ANDROID_ID. Later calls use either static Kleversdk functions or a CoreSDK handle
 * fetched through the API getter. Every bridged method works on its own new thread, so calls may
 * finish in any order. Arguments go out as UTF-8 JSON bytes and responses come back as JSON bytes
 * converted into bridge maps or arrays.
 */
package com.elvotor.sdk

import android.provider.Settings
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.elvotor.sdk.utils.compareString
import com.elvotor.sdk.utils.convertBytesToMap
import com.elvotor.sdk.utils.convertJsonToArray
import com.elvotor.sdk.utils.convertJsonToMap
import com.elvotor.sdk.utils.convertMapToJson
import com.elvotor.sdk.utils.parseSendResult
import com.elvotor.sdk.utils.parseStaking
import com.elvotor.sdk.utils.parseTX
import kleversdk.CoreSDK
import kleversdk.Kleversdk
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class RNElvotorSDKModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private val TAG = "RNElvotorSDKModule-Module"
    /**
     * Holds the same ReactApplicationContext that was passed to the superclass; it is assigned in
     * init, which runs before any bridged method can be called.
     */
    var context: ReactApplicationContext

    /**
     * Library startup happens once, when React Native creates the module, and before any bridged
     * call can reach the library.
     */
    init {
        context = reactContext
        try {
            // ANDROID_ID is read from the secure settings through the app's content resolver and
            // passed to the library as the device identifier.
            val deviceId = Settings.Secure.getString(reactContext.contentResolver, Settings.Secure.ANDROID_ID)
            val path = context.filesDir.toString()

            // The storage path and the device id are handed over before startSDK2 is called, so
            // the start already has both values; the app label string is passed through unchanged.
            Kleversdk.setCoreOptions(path, deviceId, "ElvotorApp")
            // Starts the library with the numeric argument 0 and false; API below also passes 0 to
            // startSDK, so both entry points use the same first argument.
            Kleversdk.startSDK2(0, false )
        } catch (e: Exception) {
            // SDK startup errors are ignored here
        }
    }

    /**
     * Each read of API calls Kleversdk.startSDK(0) again and does not cache the result, which is
     * why several methods copy it once into selectedAPI. A null result becomes an Exception that
     * the caller's try block turns into a rejection.
     */
    @get:Throws(Exception::class)
    private val API: CoreSDK
        private get() = Kleversdk.startSDK(0)
                ?: throw Exception("could not start database")

    /**
     * React Native registers the module under this name, so JavaScript reaches it by
     * MobileSDKManager rather than by the Kotlin class name.
     */
    override fun getName(): String {
        return REACT_CLASS
    }

    /**
     * Builds a keystore document from the mnemonic and password, passes it with the PIN to
     * Kleversdk.startKeystore, and resolves the returned bytes as a map. Any exception, including
     * one from the library, rejects the promise.
     */
    @ReactMethod
    fun generateKeyStore(pin: String, mnemonic: String?, password: String?, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // The keystore JSON is assembled by hand. JSONObject.quote escapes quotes,
                    // backslashes and newlines in the mnemonic and password so they cannot break
                    // the document. A null mnemonic or password is stored as a JSON null.
                    val keystoreContent = ("{\n" +
                                "                \"Mnemonic\": ${mnemonic?.let(JSONObject::quote)},\n" +
                                "                \"Pass\": ${password?.let(JSONObject::quote)},\n" +
                                "                \"SamsungHash\": \"\",\n" +
                                "                \"SBK\": false,\n" +
                                "                \"SBKInitialized\": false,\n" +
                                "                \"Legacy\": true\n" +
                                "                }").trimIndent()

                    // trimIndent strips the shared leading indentation of the literal, so the
                    // library receives compact lines of JSON encoded as UTF-8 bytes.
                    val keystore = Kleversdk.startKeystore(pin, keystoreContent.toByteArray())
                    // convertBytesToMap turns the keystore bytes returned by the library into the
                    // WritableMap that JavaScript receives.
                    promise.resolve(convertBytesToMap(keystore))

                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Reads the stored keystore with the PIN and resolves it as a map. A null result from the
     * library is turned into an Exception so that the promise is rejected instead of being
     * resolved with an empty value.
     */
    @ReactMethod
    fun getKeyStore(pin: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // The elvis operator throws inside the try block, so a null keystore reaches
                    // promise.reject rather than convertBytesToMap.
                    val keystore = Kleversdk.getKeystore(pin)
                        ?: throw Exception("could not start database")
                    promise.resolve(convertBytesToMap(keystore))
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Passes the PIN to Kleversdk.validatePIN and resolves its return value directly, without
     * wrapping it in a map.
     */
    @ReactMethod
    fun validatePIN(pin: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // Whatever validatePIN returns becomes the resolved JavaScript value; an
                    // exception it throws rejects the promise instead.
                    val data = Kleversdk.validatePIN(pin)
                    promise.resolve(data)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Adds an account for the given coin and type. The options map is serialised to JSON bytes and
     * passed as the request, and the account data the library returns is resolved as a map.
     */
    @ReactMethod
    fun addAccount(pin: String, coin: Int, type: Int, options: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // The ReadableMap becomes a JSONObject, then its text, then UTF-8 bytes; this
                    // same three-step encoding is used for every map argument in this module.
                    val accountRequest = convertMapToJson(options).toString().toByteArray()
                    // JavaScript numbers arrive as Int and are widened to Long because the library
                    // takes Long coin and type values.
                    val accountData = Kleversdk.addAccount(pin, coin.toLong(), type.toLong(), accountRequest)
                            ?: throw Exception("could not start database")

                    promise.resolve(convertBytesToMap(accountData))
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Deletes one account by coin and address and resolves {success: Boolean} with the library's
     * return value.
     */
    @ReactMethod
    fun deleteAccount(pin: String, coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // The fourth argument is passed as null here, and getAccount also passes null
                    // in the same position.
                    val success = Kleversdk.deleteAccount(pin, coin.toLong(), address, null)
                    val writableMap = Arguments.createMap()
                    writableMap.putBoolean("success", success)
                    promise.resolve(writableMap)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches one stored account by coin and address and resolves it as a map; a null result
     * rejects the promise.
     */
    @ReactMethod
    fun getAccount(pin: String, coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val accountData = Kleversdk.getAccount(pin, coin.toLong(), address, null)
                        ?: throw Exception("could not start database")

                    promise.resolve(convertBytesToMap(accountData))
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Lists the accounts for a coin. The library returns JSON text that must hold an array, and
     * each element is converted for JavaScript.
     */
    @ReactMethod
    fun listAccounts(pin: String, coin: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val accounts = Kleversdk.getAccountList(pin, coin.toLong())
                        ?: throw Exception("could not start database")
                    // If the bytes are not a JSON array, JSONArray throws a JSONException and the
                    // promise is rejected.
                    val jsonArray = JSONArray(String(accounts))
                    promise.resolve(convertJsonToArray(jsonArray))
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Erases the keystore, but only after the PIN has been used to read it, and resolves {status:
     * true} when that succeeds.
     */
    @ReactMethod
    fun deleteAlldata(pin: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // The result of this read is discarded; it acts as a gate, because a null
                    // value or an exception stops the method before destroyKeystore runs.
                    Kleversdk.getKeystore(pin)
                        ?: throw Exception("could not start database")

                    // destroyKeystore takes no PIN, so the getKeystore call above is the only PIN
                    // check on this path.
                    Kleversdk.destroyKeystore()
                    val success = Arguments.createMap()
                    success.putBoolean("status", true)
                    promise.resolve(success)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Asks the library whether the address is valid for the coin and resolves the raw return
     * value, with no map around it.
     */
    @ReactMethod
    fun validateAddress(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.validateAddress(coin.toLong(), address)
                    promise.resolve(data)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Checks an address through the CoreSDK handle instead of a static Kleversdk function, and
     * resolves the returned bytes as a map.
     */
    @ReactMethod
    fun isContract(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // Reading API here can itself throw when startSDK returns null, and that
                    // exception rejects the promise like any other failure.
                    val isContract = API .isContract(coin.toLong(), address)
                    promise.resolve(convertBytesToMap(isContract))
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Reverses encryptInfo: the Base64 text from JavaScript is decoded to bytes, decrypted with
     * the PIN, and the plaintext is resolved as {message: String}.
     */
    @ReactMethod
    fun decryptInfo(pin: String, data: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // Android Base64 with DEFAULT flags skips line breaks while decoding, so
                    // wrapped output from encryptInfo decodes correctly. Input that is not valid
                    // Base64 throws IllegalArgumentException, which rejects the promise.
                    val decodedMessage = Base64.decode(data, Base64.DEFAULT)
                    val decrypted = Kleversdk.decryptInfo(pin, decodedMessage)
                    val writableMap = Arguments.createMap()
                    // String(ByteArray) decodes with the platform default charset, which is UTF-8
                    // on Android and matches the toByteArray encoding used in encryptInfo.
                    writableMap.putString("message",String(decrypted))
                    promise.resolve(writableMap)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Encrypts UTF-8 text with the PIN and resolves the ciphertext as Base64 text in {message:
     * String}.
     */
    @ReactMethod
    fun encryptInfo(pin: String, data: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val plainMessage = data.toByteArray()
                    val encrypted = Kleversdk.encryptInfo(pin, plainMessage)
                    // With DEFAULT flags the Android encoder inserts a newline after every 76
                    // output characters and at the end, so JavaScript receives multi-line text
                    // that decryptInfo accepts unchanged.
                    val encryptedData = Base64.encodeToString(encrypted, Base64.DEFAULT)
                    val writableMap = Arguments.createMap()
                    writableMap.putString("message",encryptedData)
                    promise.resolve(writableMap)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Saves configuration text for the PIN through CoreSDK and resolves {message: true}. Unlike
     * the other methods, the message field here is a Boolean.
     */
    @ReactMethod
    fun saveConfigs(pin: String, data: String ,promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    API.kConfigSave(pin,data.toByteArray())
                    val writableMap = Arguments.createMap()
                    writableMap.putBoolean("message",true)
                    promise.resolve(writableMap)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }
    /**
     * Loads configuration for an address through CoreSDK and resolves the returned bytes as text
     * in {message: String}.
     */
    @ReactMethod
    fun loadConfigs(address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = API.kConfigLoad(address)
                    val writableMap = Arguments.createMap()
                    writableMap.putString("message",String(data))
                    promise.resolve(writableMap)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Derives an address from a private key for the coin and resolves {address}; a null result
     * rejects the promise.
     */
    @ReactMethod
    fun getAddressFromPK(coin: Int, privateKey: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val address = Kleversdk.getAddressFromPK(coin.toLong(), privateKey)
                        ?: throw Exception("could not start database")
                    val writableMap = Arguments.createMap()
                    writableMap.putString("address", address)
                    promise.resolve(writableMap)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Sends an amount between two addresses. It copies a fixed set of known keys from
     * payload.jsonOptions into a fresh map, serialises that map, and resolves the parsed result.
     * Failures are routed through handleTXErrors, so known balance and fee errors resolve as
     * result maps.
     */
    @ReactMethod
    fun send(payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // Reading API once here means a single startSDK call per send.
                    val selectedAPI = API
                    // jsonOptions is optional; when it is absent, parsedJsonOptions stays null and
                    // null is what the library receives as options.
                    val jsonOptions = if (payload.hasKey("jsonOptions")) payload.getMap("jsonOptions") else null
                    var parsedJsonOptions: ByteArray? = null

                    if (jsonOptions != null) {
                        val options = Arguments.createMap()

                        if (jsonOptions.hasKey("tokenID")) {
                            // tokenID and nonce are trimmed, so a value of "  ABC " reaches the
                            // library as "ABC". A null value makes the !! operator throw, which is
                            // then passed to handleTXErrors.
                            options.putString("tokenID", jsonOptions.getString("tokenID")!!.trim())
                        }
                        if (jsonOptions.hasKey("nonce")) {
                            options.putString("nonce", jsonOptions.getString("nonce")!!.trim())
                        }
                        if (jsonOptions.hasKey("gasPrice")) {
                            // All the other keys are copied unchanged with their original types.
                            // Keys outside this list are dropped, so a new option has to be added
                            // here before the library can see it.
                            options.putString("gasPrice", jsonOptions.getString("gasPrice"))
                        }
                        if (jsonOptions.hasKey("gasLimit")) {
                            options.putString("gasLimit", jsonOptions.getString("gasLimit"))
                        }
                        if (jsonOptions.hasKey("satsPerBytes")) {
                            options.putInt("satsPerBytes", jsonOptions.getInt("satsPerBytes"))
                        }
                        if (jsonOptions.hasKey("sendAll")) {
                            options.putBoolean("sendAll", jsonOptions.getBoolean("sendAll"))
                        }
                        if (jsonOptions.hasKey("optimize")) {
                            options.putInt("optimize", jsonOptions.getInt("optimize"))
                        }
                        if (jsonOptions.hasKey("noDust")) {
                            options.putBoolean("noDust", jsonOptions.getBoolean("noDust"))
                        }
                        if (jsonOptions.hasKey("memo")) {
                            options.putString("memo", jsonOptions.getString("memo"))
                        }
                        if (jsonOptions.hasKey("tag")) {
                            options.putString("tag", jsonOptions.getString("tag"))
                        }
                        if (jsonOptions.hasKey("fee")) {
                            options.putInt("fee", jsonOptions.getInt("fee"))
                        }
                        if (jsonOptions.hasKey("feeLimit")) {
                            options.putInt("feeLimit", jsonOptions.getInt("feeLimit"))
                        }
                        if (jsonOptions.hasKey("rbf")) {
                            options.putBoolean("rbf", jsonOptions.getBoolean("rbf"))
                        }
                        if (jsonOptions.hasKey("allowOtherNotarizedAssetInputs")) {
                            options.putBoolean("allowOtherNotarizedAssetInputs", jsonOptions.getBoolean("allowOtherNotarizedAssetInputs"))
                        }
                        if (jsonOptions.hasKey("priority")) {
                            options.putInt("priority", jsonOptions.getInt("priority"))
                        }
                        if (jsonOptions.hasKey("transferWithoutKeepAlive")) {
                            options.putBoolean("transferWithoutKeepAlive", jsonOptions.getBoolean("transferWithoutKeepAlive"))
                        }
                        if (jsonOptions.hasKey("tip")) {
                            options.putString("tip", jsonOptions.getString("tip"))
                        }
                        if (jsonOptions.hasKey("publicKey")) {
                            options.putString("publicKey", jsonOptions.getString("publicKey"))
                        }
                        if (jsonOptions.hasKey("currency")) {
                            options.putString("currency", jsonOptions.getString("currency"))
                        }
                        if (jsonOptions.hasKey("forceMinimalFee")) {
                            options.putBoolean("forceMinimalFee", jsonOptions.getBoolean("forceMinimalFee"))
                        }

                        // Only keys that were present in jsonOptions end up in the JSON, so an
                        // empty jsonOptions map serialises to {}.
                        parsedJsonOptions = convertMapToJson(options).toString().toByteArray()
                    }

                    // coin, from, to and amount are required keys of the payload; amount is passed
                    // as a string and is never parsed as a number on this side.
                    val bytes = selectedAPI.send(
                        payload.getInt("coin").toLong(),
                        payload.getString("from"),
                        payload.getString("to"),
                        payload.getString("amount"),
                        parsedJsonOptions
                    )

                    // The response must be a JSON object; parseSendResult shapes it into the value
                    // that JavaScript receives.
                    val response = JSONObject(String(bytes))
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    // handleTXErrors either resolves a coded failure map or rejects, depending on
                    // the exception's message.
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Signs a transaction with the PIN and resolves the signed transaction as a map, without
     * broadcasting it.
     */
    @ReactMethod
    fun signTransaction(pin: String, payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // parseTX reshapes the bridge payload before it is serialised; broadcast and
                    // signAndBroadcast encode their payloads the same way.
                    val rawJsonTx = convertMapToJson(parseTX(payload)).toString().toByteArray()
                    val bytes = Kleversdk.signTransaction(pin, rawJsonTx)
                    // The library's reply must be a JSON object, and it is converted whole for
                    // JavaScript.
                    val rawTx = convertJsonToMap(JSONObject(String(bytes)))
                    promise.resolve(rawTx)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Signs a text message for an address and resolves {signature, raw}, where raw echoes the
     * unchanged input message.
     */
    @ReactMethod
    fun signMessage(pin: String, coin: Int, address: String, message: String, options: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val bytesSignOptions = convertMapToJson(options).toString().toByteArray()
                    val signatureBytes = Kleversdk.signMessages(pin, coin.toLong(), address, message, bytesSignOptions)

                    // A null signature is turned into an Exception whose text includes the
                    // message, and the catch block below rejects the promise with it.
                    if (signatureBytes != null) {
                        val writableMap = Arguments.createMap()
                        // Each byte becomes two lowercase hex digits after a 0x prefix. Negative
                        // bytes are formatted as unsigned, so the bytes 10 and -1 give "0x0aff".
                        val signatureHex = signatureBytes.joinToString(prefix = "0x", separator = "") {
                            "%02x".format(it)
                        }
                        writableMap.putString("signature", signatureHex)
                        // raw carries the original message text, not a hash or an encoded form of
                        // it.
                        writableMap.putString("raw", message)
                        promise.resolve(writableMap)
                    } else {
                        throw Exception("could not signMessage " + message)
                    }
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Broadcasts an already signed transaction for the coin and resolves the parsed send result.
     */
    @ReactMethod
    fun broadcast(coin: Int, payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API
                    val rawJsonTx = convertMapToJson(parseTX(payload)).toString().toByteArray()
                    // The reply is treated as JSON text, and parseSendResult receives the object
                    // parsed from it.
                    val txID: ByteArray = selectedAPI.broadcast(coin.toLong(), rawJsonTx)
                    val response = JSONObject(String(txID))
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Signs with the PIN and broadcasts in a single CoreSDK call.
     */
    @ReactMethod
    fun signAndBroadcast(pin: String, payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API
                    val rawJsonTx = convertMapToJson(parseTX(payload)).toString().toByteArray()
                    val txID: ByteArray = selectedAPI.signAndBroadcastTransaction(pin, rawJsonTx)
                    val response = JSONObject(String(txID));
                    // Unlike send and broadcast, the reply is converted as-is with
                    // convertJsonToMap and does not pass through parseSendResult.
                    promise.resolve(convertJsonToMap(response));
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches network fees for the coin through CoreSDK and resolves the JSON object as a map.
     */
    @ReactMethod
    fun getNetworkFee(coin: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val fees: ByteArray = API .getNetworkFees(coin.toLong())
                    val response = JSONObject(String(fees));
                    promise.resolve(convertJsonToMap(response));
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Runs a banking operation with the payload serialised to JSON. Two fee-related error messages
     * resolve as a code 4 result; every other error rejects the promise.
     */
    @ReactMethod
    fun banking(coin: Int, from: String, payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API
                    // The payload goes to the library unchanged apart from JSON encoding, with no
                    // key filtering of the kind send performs.
                    val data: ByteArray = selectedAPI.banking(
                        coin.toLong(),
                        from,
                        convertMapToJson(payload).toString().toByteArray()
                    )
                    val response = JSONObject(String(data));
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    // The check is a plain substring match on the message. For example, "tx
                    // failed: fee too low" resolves {success: false, sendAll: false, code: 4} and,
                    // unlike handleTXErrors, no message field is included.
                    if(e.message.toString().contains("fee too low") || e.message.toString().contains("invalid gasLimit: err: max fee per gas less than block base fee")) {
                        val result = Arguments.createMap()
                        result.putBoolean("success", false)
                        result.putBoolean("sendAll", false)
                        result.putInt("code", 4)
                        promise.resolve(result)
                    }else {
                        promise.reject(e)
                    }
                }
            }
        }.start()
    }

    /**
     * Runs a staking operation. parseStaking builds the request bytes from the coin and payload,
     * and the reply is handled like banking, including the code 4 fee case.
     */
    @ReactMethod
    fun staking(coin: Int, from: String, payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // parseStaking runs before API is read, so a payload it cannot handle fails
                    // before the library is started.
                    val jsonStaking: ByteArray = parseStaking(coin, payload)
                    val selectedAPI = API
                    val data: ByteArray = selectedAPI.staking(coin.toLong(), from, jsonStaking)
                    val response = JSONObject(String(data));
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    // Uses the same substring test and code 4 result as banking, and the result
                    // map carries no message field.
                    if(e.message.toString().contains("fee too low") || e.message.toString().contains("invalid gasLimit: err: max fee per gas less than block base fee")) {
                        val result = Arguments.createMap()
                        result.putBoolean("success", false)
                        result.putBoolean("sendAll", false)
                        result.putInt("code", 4)
                        promise.resolve(result)
                    }else {
                        promise.reject(e)
                    }
                }
            }
        }.start()
    }

    /**
     * Calls a contract method through CoreSDK. jsonParam is already JSON text and is sent as its
     * raw bytes, while jsonOptions is serialised from a map.
     */
    @ReactMethod
    fun triggerContract(coin: Int, from: String, contractAddress: String, method: String, jsonParam: String, jsonOptions: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // jsonParam is not parsed or checked on this side; its UTF-8 bytes go straight
                    // to the library.
                    val tokenInfo: ByteArray = API .triggerContract(coin.toLong(), from, contractAddress, method, jsonParam.toByteArray(), convertMapToJson(jsonOptions).toString().toByteArray())
                    val response = JSONObject(String(tokenInfo))
                    promise.resolve(parseSendResult(response))

                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches on-chain account data for the address through CoreSDK, unlike getAccount, which
     * reads the locally stored account.
     */
    @ReactMethod
    fun getNetworkAccount(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val account: ByteArray = API .getAccount(coin.toLong(), address)
                    val response = JSONObject(String(account))
                    promise.resolve(convertJsonToMap(response))
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Queries reviews with a filter map; the request and reply both go through JSON bytes, and the
     * reply is resolved as a map.
     */
    @ReactMethod
    fun loadReviews(obj: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API;
                    promise.resolve(
                        convertBytesToMap(
                            selectedAPI.kReviewsGet(
                                convertMapToJson(obj).toString().toByteArray()
                            )
                        )
                    );
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Posts review data through CoreSDK and resolves {success: true} once the call returns without
     * throwing; the call's return value is not inspected.
     */
    @ReactMethod
    fun saveReviews(reviewData: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API;
                    selectedAPI.kReviewsPost(convertMapToJson(reviewData).toString().toByteArray());
                    val result = Arguments.createMap()
                    result.putBoolean("success", true)
                    promise.resolve(result);
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Queries votes with the given filter and resolves the library's reply as a map.
     */
    @ReactMethod
    fun loadAllVotes(obj: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API;
                    promise.resolve(
                        convertBytesToMap(
                            selectedAPI.kVotesGet(
                                convertMapToJson(obj).toString().toByteArray()
                            )
                        )
                    );
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Queries the votes of one user, following the same request and response path as loadAllVotes.
     */
    @ReactMethod
    fun loadUserVotes(obj: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API;
                    promise.resolve(
                        convertBytesToMap(
                            selectedAPI.kUserVotesGet(
                                convertMapToJson(obj).toString().toByteArray()
                            )
                        )
                    );
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Updates a vote through CoreSDK and resolves {success: true} when no exception is thrown.
     */
    @ReactMethod
    fun saveUserVote(obj: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API;
                    selectedAPI.kVotesUpdate(convertMapToJson(obj).toString().toByteArray());
                    val result = Arguments.createMap()
                    result.putBoolean("success", true)
                    promise.resolve(result);
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches token ratings for the payload and resolves them as a map. A null reply is turned
     * into an error that carries its own message.
     */
    @ReactMethod
    fun getTokenRatings(payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API
                    val ratings = selectedAPI.kReviewsTokenRatings(convertMapToJson(payload).toString().toByteArray());

                    // The null check keeps a missing reply out of convertBytesToMap and rejects
                    // the promise with a readable message instead.
                    if(ratings == null) {
                        throw Exception("could not fetch the ratings data")
                    }

                    promise.resolve(
                        convertBytesToMap(ratings)
                    );
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches the current user's token ratings; the null handling matches getTokenRatings apart
     * from the error text.
     */
    @ReactMethod
    fun getUserTokenRatings(payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API
                    val ratings = selectedAPI.kReviewsUserTokenRatings(convertMapToJson(payload).toString().toByteArray());

                    if(ratings == null) {
                        throw Exception("could not fetch the user ratings data")
                    }

                    promise.resolve(
                        convertBytesToMap(ratings)
                    );
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Posts a token rating review and resolves {success: true} once the call returns without
     * throwing.
     */
    @ReactMethod
    fun setTokenRatingsReview(payload: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val selectedAPI = API
                    selectedAPI.kReviewsPostTokenRating(convertMapToJson(payload).toString().toByteArray());
                    val result = Arguments.createMap()
                    result.putBoolean("success", true)
                    promise.resolve(result);
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Asks the library for the dust threshold at a given satsPerBytes rate through customCall, and
     * resolves that threshold alone as a number.
     */
    @ReactMethod
    fun calcDust(coin: Int, satsPerBytes: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // The integer is interpolated unquoted, so satsPerBytes 12 produces
                    // "satsPerBytes": 12 in the request JSON.
                    val data = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": "calcDust",
                        "customOptions": {
                            "satsPerBytes": ${satsPerBytes}
                        }
                    }
                    """.trimIndent().toByteArray())

                    val custom: WritableMap = convertBytesToMap(data)

                    // customCall answers with a map whose specific field holds Base64-encoded
                    // JSON; most customCall methods here decode it in these same steps.
                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    // Only dustThreshold is returned; it is read as an Int, so a missing key or a
                    // non-integer value makes the call fail and rejects the promise.
                    promise.resolve(mapSpecific.getInt("dustThreshold"))
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Sends a browser transaction to customCall and resolves both the raw reply under result and
     * its decoded specific JSON under decoded.
     */
    @ReactMethod
    fun parseBrowserTransaction(coin: Int, transaction: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val request = JSONObject()
                    request.put("method", "ParseBrowserTransaction")
                    // JSONTokener.nextValue parses the text, so a JSON object or array string is
                    // embedded as structured JSON rather than as one quoted string.
                    request.put("transaction", JSONTokener(transaction).nextValue())
                    val data = Kleversdk.customCall(coin.toLong(), request.toString().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)

                    val result = Arguments.createMap()
                    // The outer map still holds the Base64 specific field, so JavaScript receives
                    // both the encoded and the decoded forms.
                    result.putMap("result", custom)
                    result.putMap("decoded", mapSpecific)

                    promise.resolve(result)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Sets the library's debug flag and resolves {status} holding the value that was requested,
     * not a value read back afterwards.
     */
    @ReactMethod
    fun setDebugMode(newDebugMode: Boolean, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    Kleversdk.setDebugMode(newDebugMode)
                    val result = Arguments.createMap()
                    result.putBoolean("status", newDebugMode)
                    promise.resolve(result)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }


    /**
     * Reads the library's debug flag and resolves it as {status: Boolean}.
     */
    @ReactMethod
    fun getDebugMode(promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val mode = Kleversdk.getDebugMode()
                    val result = Arguments.createMap()
                    result.putBoolean("status", mode)
                    promise.resolve(result)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Lists witnesses one page at a time through customCall and resolves the decoded specific JSON
     * as a map.
     */
    @ReactMethod
    fun witnessList(coin: Int, page: Int, pageLimit: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // page and pageLimit are interpolated as bare integers, so page 2 with
                    // pageLimit 20 sends "page": 2, "pageLimit": 20.
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "ListWitnesses",
                    "page": $page,
                    "pageLimit": $pageLimit
                }
                """.trimIndent().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Lists validators one page at a time; the request and the decoding steps match witnessList,
     * with only the method name changed.
     */
    @ReactMethod
    fun validatorsList(coin: Int, page: Int, pageLimit: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "GetValidatorsList",
                    "page": $page,
                    "pageLimit": $pageLimit
                }
                """.trimIndent().toByteArray())

                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches the era timestamp; the request carries only the method name, and the decoded
     * specific JSON is resolved.
     */
    @ReactMethod
    fun eraTimestamp(coin: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "GetEraTimestamp"
                }
                """.trimIndent().toByteArray())

                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches the epoch timestamp, following the same request and decoding pattern as
     * eraTimestamp.
     */
    @ReactMethod
    fun epochTimestamp(coin: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "GetEpochTimestamp"
                }
                """.trimIndent().toByteArray())

                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches one validator by its stash address and resolves the decoded specific JSON.
     */
    @ReactMethod
    fun getValidator(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // JSONObject.quote adds the surrounding quotes and escapes any quote or
                    // backslash, so an address containing a quote mark still yields valid JSON.
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "GetValidator",
                    "stashAddress": ${JSONObject.quote(address)}
                }
                """.trimIndent().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches the minimum nominator bond and resolves only its min_bond_value string, so
     * JavaScript receives a plain string rather than a map.
     */
    @ReactMethod
    fun getMinNominatorBond(coin: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "GetMinNominatorBond"
                }
                """.trimIndent().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    // A missing min_bond_value makes this read fail or return null, depending on
                    // the map type, before the promise is settled.
                    promise.resolve(mapSpecific.getString("min_bond_value"))
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches rewards for a stash address over daysFilter days and resolves the decoded specific
     * JSON.
     */
    @ReactMethod
    fun getAccountRewards(coin: Int, address: String, daysFilter: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "GetAccountRewards",
                    "stashAddress": ${JSONObject.quote(address)},
                    "daysFilter": $daysFilter
                }
                """.trimIndent().toByteArray())

                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches staking data, sending the address under the key delegator, and resolves the decoded
     * specific JSON.
     */
    @ReactMethod
    fun getStakingData(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "GetStakingData",
                    "delegator": ${JSONObject.quote(address)}
                }
                """.trimIndent().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches chronology data; the request names only the method, and the decoded specific JSON is
     * resolved.
     */
    @ReactMethod
    fun chronologyData(coin: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "GetChronologyData"
                }
                """.trimIndent().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Sends an Allowance call that nests the address inside callMsg.from and resolves the decoded
     * specific JSON.
     */
    @ReactMethod
    fun allowanceMatic(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "Allowance",
                    "callMsg": {
                        "from": ${JSONObject.quote(address)}
                    }
                    }
                """.trimIndent().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches the minimum amount for a validator address and resolves the decoded specific JSON.
     */
    @ReactMethod
    fun minAmountValidator(coin: Int, validator: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "MinAmount",
                    "validator": ${JSONObject.quote(validator)}
                    }
                """.trimIndent().toByteArray())

                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Sends an Approve call from the address with priority, gasLimit and gasPrice options. The
     * reply goes through parseSendResult, and errors go through handleTXErrors.
     */
    @ReactMethod
    fun approve(coin: Int, address: String, priority: Int, gasLimit: String, gasPrice: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // priority is interpolated as a bare integer, while gasLimit and gasPrice are
                    // quoted strings, so values too large for a JavaScript number reach the
                    // library intact.
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(), """
                {
                    "method": "Approve",
                    "callMsg": {
                        "from": ${JSONObject.quote(address)}
                    },
                    "options": {
                      "priority": $priority,
                      "gasLimit": ${JSONObject.quote(gasLimit)},
                      "gasPrice": ${JSONObject.quote(gasPrice)}
                    }
                    }
                """.trimIndent().toByteArray())
                    val response = JSONObject(String(data));
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    // Approve failures share the error codes of send, so JavaScript can handle
                    // both kinds of failure the same way.
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Asks for the issuer fee of the token identified by issuer on behalf of the account, and
     * resolves the parsed send result.
     */
    @ReactMethod
    fun getIssuerFee(coin: Int, address: String, issuer: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(),"""
                {
                    "method": "GetIssuerFee",
                    "account": ${JSONObject.quote(address)},
                    "options": {
                      "tokenID": ${JSONObject.quote(issuer)}
                      }
                    }
                """.trimIndent().toByteArray())
                    val response = JSONObject(String(data));
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Creates a trust line for the account with an amount, a currency and an issuer, and parses
     * the reply like a send result.
     */
    @ReactMethod
    fun setTrustline(coin: Int, address: String, issuer: String, amount: String, currency: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(),"""
                {
                    "method": "SetTrustLine",
                    "account": ${JSONObject.quote(address)},
                    "amount": ${JSONObject.quote(amount)},
                    "options": {
                      "currency": ${JSONObject.quote(currency)},
                      "tokenID": ${JSONObject.quote(issuer)}
                      }
                    }
                """.trimIndent().toByteArray())
                    val response = JSONObject(String(data));
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Removes a trust line identified by currency and issuer; the reply and error handling match
     * setTrustline.
     */
    @ReactMethod
    fun cancelTrustline(coin: Int, address: String, currency: String, issuer: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(),"""
                {
                    "method": "DeleteTrustLine",
                    "account": ${JSONObject.quote(address)},
                    "options": {
                      "currency": ${JSONObject.quote(currency)},
                      "tokenID": ${JSONObject.quote(issuer)}
                      }
                    }
                """.trimIndent().toByteArray())
                    val response = JSONObject(String(data));
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Lists the account's trust lines and resolves the parsed send result; errors go through
     * handleTXErrors.
     */
    @ReactMethod
    fun getTrustline(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(),"""
                {
                    "method": "GetTrustLines",
                    "account": ${JSONObject.quote(address)}
                    }
                """.trimIndent().toByteArray())
                    val response = JSONObject(String(data));
                    promise.resolve(parseSendResult(response));
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Estimates voting power from stake, dissolve delay and age, all sent as quoted strings, and
     * resolves the decoded specific JSON.
     */
    @ReactMethod
    fun getEstimatedVotingPower(coin: Int, stake: String, dissolveDelay: String, age: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // The three numeric inputs stay strings from end to end, so no rounding
                    // happens on this side.
                    val data = Kleversdk.customCall(coin.toLong(), """
                    {
                      "method": "EstimateVotingPower",
                      "stake": ${JSONObject.quote(stake)},
                      "dissolveDelaySeconds": ${JSONObject.quote(dissolveDelay)},
                      "ageSeconds": ${JSONObject.quote(age)}
                    }
                """.trimIndent().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)

                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))

                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Looks up the public key for an address and resolves {publicKey}.
     */
    @ReactMethod
    fun getPublicKey(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val publicKey: String? = Kleversdk.getPublicKey(coin.toLong(), address)
                    val writableMap = Arguments.createMap()
                    // publicKey is typed nullable; putString accepts null, in which case
                    // JavaScript receives publicKey as null.
                    writableMap.putString("publicKey", publicKey)
                    promise.resolve(writableMap)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Sends customCall with the numeric method 1 and the address, and resolves the transaction
     * decoded from the specific field.
     */
    @ReactMethod
    fun claimKLV(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // The method value is a number here, not a name; customCall receives numeric
                    // and named method values the same way.
                    val claimKLVTx = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": 1,
                        "address": ${JSONObject.quote(address)}
                    }
                    """.trimIndent().toByteArray())
                    val custom = convertBytesToMap(claimKLVTx)
                    val decoded = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val decodedTx = JSONObject(String(decoded))
                    val parsedTx = convertJsonToMap(decodedTx)
                    promise.resolve(parsedTx)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Sends the numeric method 2 with the address and resolves the decoded specific JSON.
     */
    @ReactMethod
    fun getClaimKLVStatus(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": 2,
                        "address": ${JSONObject.quote(address)}
                    }
                    """.trimIndent().toByteArray(
                    ))
                    val custom: WritableMap = convertBytesToMap(data)
                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))
                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Fetches the votes of a stash address and resolves the decoded specific JSON.
     */
    @ReactMethod
    fun getAccountVotes(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": "GetAccountVotes",
                        "stashAddress": ${JSONObject.quote(address)}
                    }
                    """.trimIndent().toByteArray())
                    val custom: WritableMap = convertBytesToMap(data)
                    val encodedSpecific = Base64.decode(custom.getString("specific"), Base64.DEFAULT)
                    val specific = JSONObject(String(encodedSpecific))
                    val mapSpecific = convertJsonToMap(specific)
                    promise.resolve(mapSpecific)

                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Forwards a log level, a message and a parameter map to the library's debug function and
     * resolves {success: true}.
     */
    @ReactMethod
    fun debug(level: String, message: String, params: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val stringParams = convertMapToJson(params).toString().toByteArray()
                    Kleversdk.debug(level, message,stringParams)
                    val result = Arguments.createMap()
                    result.putBoolean("success", true)
                    promise.resolve(result)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Hands a token list for the coin to the library as JSON bytes and resolves {success: true}
     * when no exception is thrown.
     */
    @ReactMethod
    fun setTokenList(coin: Int, tokens: ReadableMap, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val params = convertMapToJson(tokens).toString().toByteArray()
                    Kleversdk.setTokenList(coin.toLong(), params)
                    val result = Arguments.createMap()
                    result.putBoolean("success", true)
                    promise.resolve(result)
                } catch (e: Exception) {
                    promise.reject(e)
                }
            }
        }.start()
    }

    /**
     * Sends the numeric method 3 with the address and the fixed kda value "KLV", then parses the
     * reply like a send result.
     */
    @ReactMethod
    fun getBuckets(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": 3,
                        "address": ${JSONObject.quote(address)},
                        "kda": "KLV"
                    }
                    """.trimIndent().toByteArray())
                    val response = JSONObject(String(data))
                    promise.resolve(parseSendResult(response))
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Sends whatever numeric method the caller passes, with no other fields. JavaScript therefore
     * chooses the operation, and the reply is parsed like a send result.
     */
    @ReactMethod
    fun getBucketData(coin: Int, method: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // method is interpolated without quotes, so a value of 5 produces {"method":
                    // 5}.
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": ${method}
                    }
                    """.trimIndent().toByteArray())
                    val response = JSONObject(String(data))
                    promise.resolve(parseSendResult(response))
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Sends the numeric method 4 with page and limit. Note that the key here is limit, not the
     * pageLimit used by witnessList.
     */
    @ReactMethod
    fun getBucketValidator(coin: Int, page: Int, limit: Int, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": 4,
                        "page": ${page},
                        "limit": ${limit}
                    }
                    """.trimIndent().toByteArray())
                    val response = JSONObject(String(data))
                    promise.resolve(parseSendResult(response))
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Sends the numeric method 6 with the address and kda "KLV"; the reply goes through
     * parseSendResult.
     */
    @ReactMethod
    fun getAllowance(coin: Int, address: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": 6,
                        "address": ${JSONObject.quote(address)},
                        "kda": "KLV"
                    }
                    """.trimIndent().toByteArray())
                    val response = JSONObject(String(data))
                    promise.resolve(parseSendResult(response))
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Looks up a principal from a public key and resolves the parsed send result.
     */
    @ReactMethod
    fun getPrincipal(coin: Int, publicKey: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    val data: ByteArray = Kleversdk.customCall(coin.toLong(), """
                    {
                        "method": "GetPrincipal",
                        "publicKey": ${JSONObject.quote(publicKey)}
                    }
                    """.trimIndent().toByteArray())
                    val response = JSONObject(String(data))
                    promise.resolve(parseSendResult(response))
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Calls Kleversdk.login with the client credentials and URL and resolves the returned JSON
     * object as a map.
     */
    @ReactMethod
    fun getNewCredentials(clientApiKey: String, clientId: String, url: String, promise: Promise) {
        object : Thread() {
            override fun run() {
                try {
                    // Each credential is quoted and escaped, and the auth block starts with an
                    // empty jwt.
                    val data: ByteArray = Kleversdk.login("""
                    {
                        "clientApiKey": ${JSONObject.quote(clientApiKey)},
                        "clientId": ${JSONObject.quote(clientId)},
                        "url": ${JSONObject.quote(url)},
                        "auth": { "jwt": "", "expireAt": "0001-01-01T00:00:00Z" }
                    }
                """.trimIndent().toByteArray())

                    val response = JSONObject(String(data))
                    promise.resolve(convertJsonToMap(response))
                } catch (e: Exception) {
                    handleTXErrors(promise, e)
                }
            }
        }.start()
    }

    /**
     * Turns known failure messages into resolved maps of {message, success: false, sendAll, code},
     * so JavaScript can react without catching. Unknown messages reject with the original
     * exception. Branches are tested in order and only the first match applies.
     */
    fun handleTXErrors(promise: Promise, e: Exception) {
        // A null exception message becomes the text "null" instead of throwing, so the comparisons
        // below always get a string.
        val message = e.message.toString()
        // Code 1, with sendAll true, covers the insufficient-funds style messages; for example, a
        // message matching "insufficient funds" resolves {success: false, sendAll: true, code: 1}.
        if (
            compareString(message, "UTXO value not enough to pay fees") ||
            compareString(message, "syncAllocationsWithInOut: asset output cannot be larger than input.") ||
            compareString(message, "insufficient funds") ||
            compareString(message, "invalid gasLimit: gas required exceeds allowance") ||
            compareString(message, "Amount plus fee is bigger than account") ||
            compareString(message, "Assertion error: EncodeUintCompact cannot process negative numbers")
        ) {
            val result = Arguments.createMap()
            result.putString("message", message)
            result.putBoolean("success", false)
            result.putBoolean("sendAll", true)
            result.putInt("code", 1)
            promise.resolve(result)
        } else if (compareString(message, "no UTXO selected")) {
            val result = Arguments.createMap()
            result.putString("message", message)
            result.putBoolean("success", false)
            result.putBoolean("sendAll", true)
            result.putInt("code", 2)
            promise.resolve(result)
        } else if (compareString(message, "Account balance will fall below existential deposit")) {
            val result = Arguments.createMap()
            result.putString("message", message)
            result.putBoolean("success", false)
            result.putBoolean("sendAll", false)
            result.putInt("code", 3)
            promise.resolve(result)
        } else if (compareString(message, "fee too low") || compareString(message, "invalid gasLimit: err: max fee per gas less than block base fee")) {
            val result = Arguments.createMap()
            result.putString("message", message)
            result.putBoolean("success", false)
            result.putBoolean("sendAll", false)
            result.putInt("code", 4)
            promise.resolve(result)
        } else if (compareString(message, "token limit not enough")) {
            val result = Arguments.createMap()
            result.putString("message", message)
            result.putBoolean("success", false)
            result.putBoolean("sendAll", false)
            result.putInt("code", 5)
            promise.resolve(result)
        } else {
            // Any message not matched above rejects the promise with the original exception.
            promise.reject(e)
        }
    }

    /**
     * Holds the module name returned by getName.
     */
    companion object {
        /**
         * Changing this string changes the name JavaScript must use to reach the module.
         */
        val REACT_CLASS = "MobileSDKManager"
    }
}
