/*
 * Stand-in for the `kleversdk` core handle and its network: a local ledger of balances per coin
 * and address. Transaction builders return an unsigned transaction whose rawTX is the JSON text of
 * its effect; the effect happens only when the signed transaction is broadcast. The app's review,
 * vote and rating server is a list of JSON documents in the same state file.
 */
package kleversdk

import java.math.BigDecimal
import java.util.Base64
import kleversdk.Kleversdk.amount
import kleversdk.Kleversdk.arr
import kleversdk.Kleversdk.fee
import kleversdk.Kleversdk.hex
import kleversdk.Kleversdk.obj
import kleversdk.Kleversdk.plain
import kleversdk.Kleversdk.sha256
import kleversdk.Kleversdk.state
import org.json.JSONArray
import org.json.JSONObject

class CoreSDK internal constructor() {

    fun getNetworkFees(coin: Long): ByteArray = JSONObject().put("fee", plain(fee(coin))).toString().toByteArray()

    /**
     * Reads only the local ledger, so an address that has received nothing through this stub shows
     * a balance of 0 and no tokens, whatever it holds on the real chain.
     */
    fun getAccount(coin: Long, address: String): ByteArray = state { state ->
        val entry = Ledger.entry(state, coin, address)
        JSONObject().put("address", address).put("balance", plain(Ledger.balance(entry)))
            .put("tokens", entry.obj("tokens")).toString().toByteArray()
    }

    fun isContract(coin: Long, address: String): ByteArray = state { state ->
        JSONObject().put("isContract", Ledger.isToken(state, coin, address)).toString().toByteArray()
    }

    fun send(coin: Long, from: String?, to: String?, amount: String?, options: ByteArray?): ByteArray = state { state ->
        if (from == null || !Kleversdk.validateAddress(coin, from)) throw Exception("invalid from address: $from")
        if (to == null || !Kleversdk.validateAddress(coin, to)) throw Exception("invalid to address: $to")
        val value = amount(amount)
        if (value.signum() <= 0) throw Exception("amount must be greater than zero")
        val opts = options?.let { JSONObject(String(it)) } ?: JSONObject()
        val effect = JSONObject().put("type", "transfer").put("from", from).put("to", to).put("amount", plain(value))
            .put("fee", plain(Ledger.feeFor(coin, opts)))
        for (key in listOf("tokenID", "memo", "nonce")) if (opts.has(key)) effect.put(key, opts.get(key))
        Ledger.build(state, coin, from, effect)
    }

    fun broadcast(coin: Long, tx: ByteArray): ByteArray = state(write = true) { state -> Ledger.broadcast(state, coin, JSONObject(String(tx))) }

    fun signAndBroadcastTransaction(pin: String, tx: ByteArray): ByteArray {
        val signed = JSONObject(String(Kleversdk.signTransaction(pin, tx)))
        return state(write = true) { state -> Ledger.broadcast(state, signed.optLong("coin"), signed) }
    }

    fun staking(coin: Long, from: String, payload: ByteArray): ByteArray = state { state ->
        val json = JSONObject(String(payload))
        val effect = if (json.has("Votes")) {
            JSONObject().put("type", "vote").put("votes", json.getJSONObject("Votes"))
        } else {
            JSONObject().put("type", "stake").put("validator", json.getString("validator"))
                .put("amount", plain(amount(json.get("amount").toString())))
        }
        effect.put("from", from).put("fee", plain(Ledger.feeFor(coin, json)))
        Ledger.build(state, coin, from, effect)
    }

    fun banking(coin: Long, from: String, payload: ByteArray): ByteArray = state { state ->
        val json = JSONObject(String(payload))
        val effect = JSONObject().put("type", "bank").put("from", from).put("amount", plain(amount(json.get("amount").toString())))
            .put("fee", plain(Ledger.feeFor(coin, json)))
        Ledger.build(state, coin, from, effect)
    }

    fun triggerContract(coin: Long, from: String, contract: String, method: String, params: ByteArray, options: ByteArray): ByteArray =
        state { state ->
            if (!Ledger.isToken(state, coin, contract)) throw Exception("contract not found: $contract")
            val effect = JSONObject().put("type", "contract").put("from", from).put("contract", contract).put("method", method)
                .put("params", org.json.JSONTokener(String(params)).nextValue())
                .put("fee", plain(Ledger.feeFor(coin, JSONObject(String(options)))))
            Ledger.build(state, coin, from, effect)
        }

    // ---- wallet settings, kept for every address the wallet holds ----

    fun kConfigSave(pin: String, data: ByteArray) {
        state(write = true) { state ->
            Kleversdk.requireKeystore(state, pin)
            val accounts = Kleversdk.accounts(state)
            val configs = state.obj("configs")
            for (i in 0 until accounts.length()) {
                configs.put(accounts.getJSONObject(i).getString("address"), Base64.getEncoder().encodeToString(data))
            }
        }
    }

    fun kConfigLoad(address: String): ByteArray = state { state ->
        val saved = state.obj("configs").optString(address).ifEmpty { throw Exception("no configs for address $address") }
        Base64.getDecoder().decode(saved)
    }

    // ---- reviews, votes and ratings ----

    fun kReviewsPost(review: ByteArray) {
        state(write = true) { it.arr("reviews").put(JSONObject(String(review)).put("createdAt", Kleversdk.now())) }
    }

    fun kReviewsGet(query: ByteArray): ByteArray = state { Docs.answer(Docs.find(it.arr("reviews"), query)) }

    fun kVotesUpdate(vote: ByteArray) {
        val doc = JSONObject(String(vote))
        state(write = true) { Docs.replace(it.arr("votes"), doc, "address", "subject") }
    }

    fun kVotesGet(query: ByteArray): ByteArray = state { state ->
        val tally = Docs.find(state.arr("votes"), query).groupingBy { it.optString("subject") to it.opt("vote").toString() }.eachCount()
        Docs.answer(tally.map { (key, count) -> JSONObject().put("subject", key.first).put("vote", key.second).put("count", count) })
    }

    fun kUserVotesGet(query: ByteArray): ByteArray = state { Docs.answer(Docs.find(it.arr("votes"), query)) }

    fun kReviewsPostTokenRating(rating: ByteArray) {
        val doc = JSONObject(String(rating))
        state(write = true) { Docs.replace(it.arr("ratings"), doc, "address", "token") }
    }

    fun kReviewsTokenRatings(query: ByteArray): ByteArray? = state { state ->
        val byToken = Docs.find(state.arr("ratings"), query).groupBy { it.optString("token") }
        Docs.answer(byToken.map { (token, docs) ->
            JSONObject().put("token", token).put("average", docs.map { it.optDouble("rating", 0.0) }.average()).put("count", docs.size)
        })
    }

    fun kReviewsUserTokenRatings(query: ByteArray): ByteArray? = state { Docs.answer(Docs.find(it.arr("ratings"), query)) }
}

/** The review server's documents: a query matches a document when every key of it is equal there. */
internal object Docs {
    private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a?.toString() == b?.toString()

    fun find(docs: JSONArray, query: ByteArray): List<JSONObject> {
        val q = JSONObject(String(query))
        return (0 until docs.length()).map { docs.getJSONObject(it) }.filter { doc -> q.keys().asSequence().all { same(doc.opt(it), q.get(it)) } }
    }

    fun replace(docs: JSONArray, doc: JSONObject, vararg keys: String) {
        for (i in docs.length() - 1 downTo 0) {
            if (keys.all { same(docs.getJSONObject(i).opt(it), doc.opt(it)) }) docs.remove(i)
        }
        docs.put(doc)
    }

    fun answer(data: List<JSONObject>): ByteArray = JSONObject().put("data", JSONArray(data)).toString().toByteArray()
}

/** The stand-in network's ledger, staking state and transactions. */
internal object Ledger {
    fun entry(state: JSONObject, coin: Long, address: String) = state.obj("ledger").obj("$coin|$address")

    fun balance(entry: JSONObject, key: String = "balance") = BigDecimal(entry.optString(key, "0").ifEmpty { "0" })

    fun isToken(state: JSONObject, coin: Long, contract: String) = state.obj("tokens").optJSONObject(coin.toString())?.has(contract) == true

    fun feeFor(coin: Long, options: JSONObject): BigDecimal {
        if (!options.has("fee")) return fee(coin)
        val given = amount(options.get("fee").toString())
        if (given < fee(coin)) throw Exception("fee too low: at least ${plain(fee(coin))}")
        return given
    }

    private fun debit(state: JSONObject, coin: Long, address: String, value: BigDecimal, key: String = "balance", token: String? = null) {
        val entry = entry(state, coin, address)
        val holder = if (token != null) entry.obj("tokens") else entry
        val have = balance(holder, token ?: key)
        if (have < value) throw Exception("insufficient funds: ${plain(have)} available")
        holder.put(token ?: key, plain(have - value))
    }

    private fun credit(state: JSONObject, coin: Long, address: String, value: BigDecimal, key: String = "balance", token: String? = null) {
        val entry = entry(state, coin, address)
        val holder = if (token != null) entry.obj("tokens") else entry
        holder.put(token ?: key, plain(balance(holder, token ?: key) + value))
    }

    fun stakes(state: JSONObject, coin: Long) = state.obj("stakes").obj(coin.toString())

    fun votes(state: JSONObject, coin: Long) = state.obj("votes").obj(coin.toString())

    /** Runs a transaction's effect on the state; throws, leaving the caller to drop the state, when it can't. */
    fun apply(state: JSONObject, coin: Long, effect: JSONObject) {
        val from = effect.optString("from")
        val value = if (effect.has("amount")) amount(effect.getString("amount")) else BigDecimal.ZERO
        val fee = if (effect.has("fee")) amount(effect.getString("fee")) else BigDecimal.ZERO
        when (effect.getString("type")) {
            "transfer" -> {
                val token = effect.optString("tokenID").ifEmpty { null }
                if (token == null) {
                    debit(state, coin, from, value + fee)
                } else {
                    debit(state, coin, from, value, token = token)
                    debit(state, coin, from, fee)
                }
                credit(state, coin, effect.getString("to"), value, token = token)
            }
            "claim" -> {
                val claims = state.obj("claims").obj(coin.toString())
                if (Kleversdk.now() - claims.optLong(from, 0L) < Kleversdk.DAY) throw Exception("already claimed in the last 24 hours")
                claims.put(from, Kleversdk.now())
                credit(state, coin, from, value)
            }
            "vote" -> {
                debit(state, coin, from, fee)
                votes(state, coin).put(from, effect.getJSONObject("votes"))
            }
            "stake" -> {
                debit(state, coin, from, value + fee)
                val mine = stakes(state, coin).obj(from)
                val validator = effect.getString("validator")
                mine.put(validator, plain(balance(mine, validator) + value))
            }
            "bank" -> if (value.signum() >= 0) {
                debit(state, coin, from, value + fee)
                credit(state, coin, from, value, key = "deposit")
            } else {
                debit(state, coin, from, value.negate(), key = "deposit")
                credit(state, coin, from, value.negate())
                debit(state, coin, from, fee)
            }
            "contract" -> {
                debit(state, coin, from, fee)
                val params = effect.opt("params")
                if (params is JSONObject && params.has("to") && params.has("amount")) {
                    val moved = amount(params.get("amount").toString())
                    debit(state, coin, from, moved, token = effect.getString("contract"))
                    credit(state, coin, params.getString("to"), moved, token = effect.getString("contract"))
                }
            }
            "approve" -> {
                debit(state, coin, from, fee)
                state.obj("allowances").obj(coin.toString()).put(from, plain(balance(entry(state, coin, from))))
            }
            "trustline" -> {
                debit(state, coin, from, fee)
                val lines = state.obj("trustlines").obj("$coin|$from")
                val token = effect.getString("tokenID")
                if (effect.has("limit")) {
                    lines.put(token, JSONObject().put("tokenID", token).put("currency", effect.optString("currency")).put("limit", effect.getString("limit")))
                } else if (lines.remove(token) == null) {
                    throw Exception("trust line not found: $token")
                }
            }
            else -> throw Exception("unknown transaction type")
        }
    }

    private fun b64(json: JSONObject?): Any = json?.let { Base64.getEncoder().encodeToString(it.toString().toByteArray()) } ?: JSONObject.NULL

    /** The send-result shape: unsigned, with rawTX the JSON of the effect and txID its SHA-256. */
    private fun txJson(coin: Long, address: String, effect: JSONObject): JSONObject {
        effect.put("coin", coin).put("created", System.nanoTime())
        val raw = effect.toString()
        return JSONObject().put("address", address).put("coin", coin).put("txID", hex(sha256(raw))).put("rawTX", raw)
            .put("signature", "").put("specific", JSONObject.NULL).put("result", true).put("resultMessage", "unsigned transaction")
    }

    /** Checks on a copy of the state that the effect can happen, then builds its unsigned transaction. */
    fun build(state: JSONObject, coin: Long, address: String, effect: JSONObject): ByteArray {
        apply(JSONObject(state.toString()), coin, effect)
        return txJson(coin, address, effect).toString().toByteArray()
    }

    /** A reader's answer, in the send-result shape with the answer as `specific`. */
    fun answer(coin: Long, specific: JSONObject): ByteArray = JSONObject().put("address", "").put("coin", coin).put("txID", "")
        .put("rawTX", "").put("signature", "").put("specific", b64(specific)).put("result", true).put("resultMessage", "ok")
        .toString().toByteArray()

    fun broadcast(state: JSONObject, coin: Long, tx: JSONObject): ByteArray {
        val raw = tx.getString("rawTX")
        val address = tx.optString("address")
        val secret = Kleversdk.secretOf(Kleversdk.findAccount(state, coin, address))
        if (secret == null || tx.optString("signature") != hex(Kleversdk.hmac(secret, raw))) throw Exception("invalid signature")
        if (tx.getString("txID") != hex(sha256(raw))) throw Exception("invalid txID")
        val done = state.arr("broadcast")
        if ((0 until done.length()).any { done.getString(it) == tx.getString("txID") }) throw Exception("transaction already broadcast")
        apply(state, coin, JSONObject(raw))
        done.put(tx.getString("txID"))
        return JSONObject().put("address", address).put("coin", coin).put("txID", tx.getString("txID")).put("rawTX", raw)
            .put("signature", tx.getString("signature")).put("specific", JSONObject.NULL).put("result", true)
            .put("resultMessage", "broadcast").toString().toByteArray()
    }
}
