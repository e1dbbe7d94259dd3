/*
 * Stand-in for the `kleversdk` wallet core, which no package registry serves. It keeps only the
 * members RNElvotorSDKModule calls. The local wallet (keystore, accounts, signing, private notes)
 * does real work with the JDK's crypto; the chains, their nodes and the app's servers are replaced
 * by a local ledger kept in one state file under the folder that setCoreOptions names.
 */
package kleversdk

import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object Kleversdk {
    private val COIN_NAMES = mapOf(
        0L to "none", 1L to "trx", 2L to "btc", 3L to "eth", 4L to "xrp", 5L to "ltc", 6L to "stellar",
        7L to "cosmos", 8L to "eos", 9L to "ontology", 10L to "klay", 11L to "dash", 12L to "doge",
        15L to "sys", 16L to "dgb", 17L to "bnb", 18L to "bch", 26L to "bsc", 28L to "polygon"
    )
    private val HEX_COINS = setOf(3L, 10L, 26L, 28L)
    private val FEES = mapOf(1L to "1", 2L to "0.0001", 3L to "0.0021", 26L to "0.0005", 28L to "0.01")
    private const val DEFAULT_FEE = "0.01"
    const val FAUCET_AMOUNT = "1000"
    internal const val DAY = 24 * 3600 * 1000L

    private var stateFile: File? = null
    private val lock = Any()

    fun setCoreOptions(path: String, deviceId: String?, appName: String) {
        stateFile = File(path, "kleversdk-$appName.json")
    }

    fun startSDK(mode: Long): CoreSDK? = if (stateFile == null) null else CoreSDK()

    fun startSDK2(mode: Long, debug: Boolean): CoreSDK? = startSDK(mode)

    // ---- state ----

    internal fun <T> state(write: Boolean = false, block: (JSONObject) -> T): T = synchronized(lock) {
        val file = stateFile ?: throw Exception("could not start database")
        val state = if (file.exists()) JSONObject(file.readText()) else JSONObject()
        val result = block(state)
        if (write) file.writeText(state.toString())
        result
    }

    internal fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject().also { put(key, it) }

    internal fun JSONObject.arr(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }

    internal fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    internal fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    internal fun hmac(secretHex: String, message: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretHex.toByteArray(), "HmacSHA256"))
        return mac.doFinal(message.toByteArray())
    }

    internal fun amount(text: String?): BigDecimal =
        text?.trim()?.toBigDecimalOrNull() ?: throw Exception("invalid amount: $text")

    internal fun plain(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    internal fun fee(coin: Long) = BigDecimal(FEES[coin] ?: DEFAULT_FEE)

    // ---- pin key, keystore and private notes ----

    private fun pinKey(state: JSONObject, pin: String): SecretKeySpec {
        val salt = state.optString("salt").ifEmpty {
            Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }).also { state.put("salt", it) }
        }
        val spec = PBEKeySpec(pin.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }

    private fun seal(state: JSONObject, pin: String, data: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(state, pin), GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(data)
    }

    private fun open(state: JSONObject, pin: String, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, pinKey(state, pin), GCMParameterSpec(128, data, 0, 12))
        return cipher.doFinal(data, 12, data.size - 12)
    }

    private fun keystoreOf(state: JSONObject, pin: String): JSONObject? {
        val sealed = state.optString("keystore").ifEmpty { return null }
        val plain = try {
            open(state, pin, Base64.getDecoder().decode(sealed))
        } catch (e: Exception) {
            throw Exception("invalid pin")
        }
        return JSONObject(String(plain))
    }

    internal fun requireKeystore(state: JSONObject, pin: String): JSONObject =
        keystoreOf(state, pin) ?: throw Exception("keystore not found")

    fun startKeystore(pin: String, content: ByteArray): ByteArray = state(write = true) { state ->
        val keystore = JSONObject(String(content))
        state.put("keystore", Base64.getEncoder().encodeToString(seal(state, pin, keystore.toString().toByteArray())))
        keystore.toString().toByteArray()
    }

    fun getKeystore(pin: String): ByteArray? = state { keystoreOf(it, pin)?.toString()?.toByteArray() }

    fun validatePIN(pin: String): Boolean = state {
        try {
            keystoreOf(it, pin) != null
        } catch (e: Exception) {
            false
        }
    }

    fun destroyKeystore() {
        state(write = true) { state ->
            state.remove("keystore")
            state.remove("accounts")
        }
    }

    fun encryptInfo(pin: String, data: ByteArray): ByteArray = state(write = true) { seal(it, pin, data) }

    fun decryptInfo(pin: String, data: ByteArray): ByteArray = state {
        try {
            open(it, pin, data)
        } catch (e: Exception) {
            throw Exception("could not decrypt: invalid pin")
        }
    }

    // ---- accounts and addresses ----

    internal fun addressOf(coin: Long, secret: String): String {
        val digest = hex(sha256(secret))
        return if (coin in HEX_COINS) "0x" + digest.take(40) else (COIN_NAMES[coin] ?: "coin$coin") + "1" + digest.take(38)
    }

    fun validateAddress(coin: Long, address: String): Boolean {
        // Only this stub's own formats pass: lowercase 0x plus 40 hex digits for the coins in
        // HEX_COINS, and otherwise the coin's name, a 1 and 38 hex digits. Real Bitcoin base58
        // addresses and mixed-case checksummed Ethereum addresses therefore give false here.
        val format = if (coin in HEX_COINS) "0x[0-9a-f]{40}" else Regex.escape(COIN_NAMES[coin] ?: "coin$coin") + "1[0-9a-f]{38}"
        return Regex(format).matches(address)
    }

    /**
     * Derives the address from a double SHA-256 of the key text, not from the key's public key as
     * real chains do, so the result never matches the real chain address for the same private key.
     */
    fun getAddressFromPK(coin: Long, privateKey: String): String? = addressOf(coin, hex(sha256(privateKey)))

    internal fun accounts(state: JSONObject) = state.arr("accounts")

    internal fun findAccount(state: JSONObject, coin: Long, address: String): JSONObject? {
        val list = accounts(state)
        return (0 until list.length()).map { list.getJSONObject(it) }
            .firstOrNull { it.getLong("coin") == coin && it.getString("address") == address }
    }

    private fun publicView(account: JSONObject) = JSONObject().apply {
        for (key in listOf("address", "coin", "type", "name", "index")) put(key, account.opt(key))
    }

    fun addAccount(pin: String, coin: Long, type: Long, request: ByteArray): ByteArray? = state(write = true) { state ->
        val keystore = requireKeystore(state, pin)
        val options = JSONObject(String(request))
        val index = options.optInt("index", 0)
        val secret: String? = when (type) {
            0L -> hex(sha256("${keystore.optString("Mnemonic")}|$coin|$index"))
            1L -> hex(sha256(options.optString("privateKey").ifEmpty { throw Exception("privateKey is required") }))
            else -> null
        }
        val address = if (secret != null) addressOf(coin, secret) else options.optString("address")
        if (!validateAddress(coin, address)) throw Exception("invalid address: $address")
        if (findAccount(state, coin, address) != null) throw Exception("account already exists")
        val account = JSONObject().put("address", address).put("coin", coin).put("type", type)
            .put("name", options.optString("name")).put("index", index).put("secret", secret ?: JSONObject.NULL)
        accounts(state).put(account)
        publicView(account).toString().toByteArray()
    }

    fun getAccount(pin: String, coin: Long, address: String, options: ByteArray?): ByteArray? = state { state ->
        requireKeystore(state, pin)
        findAccount(state, coin, address)?.let { publicView(it).toString().toByteArray() }
    }

    fun getAccountList(pin: String, coin: Long): ByteArray? = state { state ->
        requireKeystore(state, pin)
        val list = accounts(state)
        JSONArray((0 until list.length()).map { list.getJSONObject(it) }.filter { it.getLong("coin") == coin }.map { publicView(it) })
            .toString().toByteArray()
    }

    fun deleteAccount(pin: String, coin: Long, address: String, options: ByteArray?): Boolean = state(write = true) { state ->
        requireKeystore(state, pin)
        val account = findAccount(state, coin, address) ?: return@state false
        val list = accounts(state)
        list.remove((0 until list.length()).first { list.getJSONObject(it) == account })
        true
    }

    /** The account's secret; read-only and hardware accounts have none. */
    internal fun secretOf(account: JSONObject?): String? = account?.optString("secret")?.takeIf { it.isNotEmpty() && it != "null" }

    fun getPublicKey(coin: Long, address: String): String? = state { state ->
        secretOf(findAccount(state, coin, address))?.let { hex(sha256(it)) }
    }

    private fun secretOf(state: JSONObject, pin: String, coin: Long, address: String): String? {
        requireKeystore(state, pin)
        return secretOf(findAccount(state, coin, address))
    }

    fun signMessages(pin: String, coin: Long, address: String, message: String, options: ByteArray): ByteArray? =
        state { state -> secretOf(state, pin, coin, address)?.let { hmac(it, message) } }

    fun signTransaction(pin: String, tx: ByteArray): ByteArray = state { state ->
        val json = JSONObject(String(tx))
        val secret = secretOf(state, pin, json.optLong("coin"), json.optString("address"))
            ?: throw Exception("account not found: ${json.optString("address")}")
        // The signature is a hex HMAC-SHA256 of rawTX keyed with the account's stored secret,
        // which only Ledger.broadcast in this stub can check. A real chain transaction carries a
        // public-key signature made with the account's private key.
        json.put("signature", hex(hmac(secret, json.getString("rawTX")))).toString().toByteArray()
    }

    // ---- core settings ----

    fun setDebugMode(mode: Boolean) {
        state(write = true) { it.put("debug", mode) }
    }

    fun getDebugMode(): Boolean = state { it.optBoolean("debug", false) }

    fun debug(level: String, message: String, params: ByteArray) {
        val file = File(stateFile?.parentFile ?: throw Exception("could not start database"), "kleversdk-debug.log")
        synchronized(lock) { file.appendText("${System.currentTimeMillis()} [$level] $message ${String(params)}\n") }
    }

    fun setTokenList(coin: Long, tokens: ByteArray) {
        state(write = true) { it.obj("tokens").put(coin.toString(), JSONObject(String(tokens))) }
    }

    // ---- custom calls and sign-in ----

    fun customCall(coin: Long, request: ByteArray): ByteArray = CustomCalls.call(coin, JSONObject(String(request)))

    fun login(request: ByteArray): ByteArray {
        val json = JSONObject(String(request))
        val apiKey = json.optString("clientApiKey")
        val clientId = json.optString("clientId")
        if (apiKey.isEmpty() || clientId.isEmpty()) throw Exception("invalid credentials")
        val now = System.currentTimeMillis()
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(JSONObject().put("sub", clientId).put("iat", now / 1000).toString().toByteArray())
        val expireAt = java.time.Instant.ofEpochMilli(now + 3600 * 1000L).toString()
        // The token has two dot-separated parts and a hex signature, so it does not parse as a
        // standard JWT, which has a header, a payload and a base64url signature.
        return JSONObject().put("jwt", "$payload.${hex(hmac(apiKey, payload))}").put("expireAt", expireAt).toString().toByteArray()
    }

    // ---- principal text (self-authenticating id of a public key) ----

    internal fun principal(publicKeyHex: String): String {
        val key = publicKeyHex.removePrefix("0x").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val body = MessageDigest.getInstance("SHA-224").digest(key) + byteArrayOf(2)
        val crc = CRC32().apply { update(body) }.value
        val bytes = byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte()) + body
        val alphabet = "abcdefghijklmnopqrstuvwxyz234567"
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        val text = bits.chunked(5).joinToString("") { alphabet[it.padEnd(5, '0').toInt(2)].toString() }
        return text.chunked(5).joinToString("-")
    }

    internal fun now() = System.currentTimeMillis()
}
