/*
 * Stand-in for the `kleversdk` core's customCall: the chain readers and builders that the module
 * names by `method`, answered from the stand-in ledger's state (see CoreSDK.kt).
 */
package kleversdk

import java.math.BigDecimal
import java.math.MathContext
import kleversdk.Kleversdk.amount
import kleversdk.Kleversdk.fee
import kleversdk.Kleversdk.hex
import kleversdk.Kleversdk.obj
import kleversdk.Kleversdk.plain
import kleversdk.Kleversdk.sha256
import kleversdk.Kleversdk.state
import org.json.JSONArray
import org.json.JSONObject

internal object CustomCalls {
    private const val ERA_MS = 24 * 3600 * 1000L
    private const val EPOCH_MS = 6 * 3600 * 1000L
    private val DAILY_RATE = BigDecimal("0.0005")
    private val YEAR_SECONDS = BigDecimal(365L * 24 * 3600)

    fun call(coin: Long, request: JSONObject): ByteArray = state { state ->
        val answer = { specific: JSONObject -> Ledger.answer(coin, specific) }
        when (request.opt("method")?.toString()) {
            "calcDust" -> answer(JSONObject().put("dustThreshold", 3 * 182 * request.getJSONObject("customOptions").getInt("satsPerBytes")))
            "ParseBrowserTransaction" -> {
                val transaction = request.get("transaction")
                val parsed = if (transaction is JSONObject) JSONObject(transaction.toString()) else JSONObject().put("transaction", transaction)
                answer(parsed.put("txHash", hex(sha256(transaction.toString()))))
            }
            "ListWitnesses", "GetValidatorsList", "4" -> answer(validators(state, coin, request))
            "GetValidator" -> {
                val address = request.getString("stashAddress")
                val nominators = nominators(state, coin).filter { it.second == address }
                answer(JSONObject().put("address", address).put("total", plain(nominators.sumOf { it.third }))
                    .put("nominators", JSONArray(nominators.map { JSONObject().put("address", it.first).put("amount", plain(it.third)) })))
            }
            "GetAccountVotes" -> {
                val address = request.getString("stashAddress")
                answer(JSONObject().put("address", address).put("votes", Ledger.votes(state, coin).optJSONObject(address) ?: JSONObject()))
            }
            "GetStakingData" -> {
                val address = request.getString("delegator")
                val stakes = Ledger.stakes(state, coin).optJSONObject(address) ?: JSONObject()
                answer(JSONObject().put("delegator", address).put("stakes", stakes).put("total", plain(staked(state, coin, address)))
                    .put("deposit", plain(Ledger.balance(Ledger.entry(state, coin, address), "deposit"))))
            }
            "MinAmount" -> {
                val validator = request.getString("validator")
                val least = nominators(state, coin).filter { it.second == validator }.minOfOrNull { it.third } ?: BigDecimal.ZERO
                answer(JSONObject().put("validator", validator).put("minAmount", plain(least)))
            }
            "GetMinNominatorBond" -> answer(JSONObject().put("min_bond_value", plain(nominators(state, coin).minOfOrNull { it.third } ?: BigDecimal.ZERO)))
            "GetAccountRewards" -> {
                val address = request.getString("stashAddress")
                val days = request.getInt("daysFilter")
                // Rewards are the address's staked total times a fixed daily rate of 0.0005 times
                // the day count, so 2000 staked over 7 days gives 7, rather than rewards actually
                // paid out by a chain.
                answer(JSONObject().put("address", address).put("days", days)
                    .put("rewards", plain(staked(state, coin, address) * DAILY_RATE * BigDecimal(days))))
            }
            "GetEraTimestamp" -> answer(period(ERA_MS))
            "GetEpochTimestamp" -> answer(period(EPOCH_MS))
            "GetChronologyData" -> answer(JSONObject().put("era", period(ERA_MS)).put("epoch", period(EPOCH_MS)).put("now", Kleversdk.now()))
            "Approve" -> {
                val from = request.getJSONObject("callMsg").getString("from")
                val effect = JSONObject().put("type", "approve").put("from", from).put("fee", plain(fee(coin)))
                Ledger.build(state, coin, from, effect)
            }
            "Allowance", "6" -> {
                val from = request.optJSONObject("callMsg")?.getString("from") ?: request.getString("address")
                answer(JSONObject().put("address", from).put("allowance", state.obj("allowances").obj(coin.toString()).optString(from, "0")))
            }
            "SetTrustLine", "DeleteTrustLine" -> {
                val account = request.getString("account")
                val options = request.getJSONObject("options")
                val effect = JSONObject().put("type", "trustline").put("from", account).put("tokenID", options.getString("tokenID"))
                    .put("currency", options.optString("currency")).put("fee", plain(fee(coin)))
                if (request.getString("method") == "SetTrustLine") effect.put("limit", plain(amount(request.getString("amount"))))
                Ledger.build(state, coin, account, effect)
            }
            "GetTrustLines" -> {
                val account = request.getString("account")
                val lines = state.obj("trustlines").optJSONObject("$coin|$account") ?: JSONObject()
                answer(JSONObject().put("account", account).put("trustlines", JSONArray(lines.keys().asSequence().map { lines.get(it) }.toList())))
            }
            "GetIssuerFee" -> answer(JSONObject().put("tokenID", request.getJSONObject("options").getString("tokenID")).put("fee", plain(fee(coin))))
            "EstimateVotingPower" -> answer(JSONObject().put("votingPower", plain(votingPower(request))))
            "GetPrincipal" -> answer(JSONObject().put("principal", Kleversdk.principal(request.getString("publicKey"))))
            "1" -> {
                val address = request.getString("address")
                if (!Kleversdk.validateAddress(coin, address)) throw Exception("invalid address: $address")
                val effect = JSONObject().put("type", "claim").put("from", address).put("amount", Kleversdk.FAUCET_AMOUNT)
                answer(JSONObject(String(Ledger.build(state, coin, address, effect))))
            }
            "2" -> {
                val last = state.obj("claims").obj(coin.toString()).optLong(request.getString("address"), 0L)
                answer(JSONObject().put("lastClaim", last).put("canClaim", Kleversdk.now() - last >= Kleversdk.DAY))
            }
            "3" -> {
                val address = request.getString("address")
                val buckets = nominators(state, coin).filter { it.first == address }.map {
                    JSONObject().put("id", hex(sha256("$coin|$address|${it.second}"))).put("validator", it.second).put("amount", plain(it.third))
                }
                answer(JSONObject().put("address", address).put("kda", request.optString("kda")).put("buckets", JSONArray(buckets)))
            }
            "5" -> {
                val all = nominators(state, coin)
                answer(JSONObject().put("buckets", all.size).put("staked", plain(all.sumOf { it.third })))
            }
            else -> throw Exception("unknown method: ${request.opt("method")}")
        }
    }

    /** Every (nominator, validator, amount) of the coin: staked amounts, or TRX vote counts. */
    private fun nominators(state: JSONObject, coin: Long): List<Triple<String, String, BigDecimal>> =
        listOf(Ledger.stakes(state, coin), Ledger.votes(state, coin)).flatMap { book ->
            book.keys().asSequence().flatMap { from ->
                val mine = book.getJSONObject(from)
                mine.keys().asSequence().map { Triple(from, it, BigDecimal(mine.get(it).toString())) }
            }.toList()
        }

    private fun staked(state: JSONObject, coin: Long, address: String) =
        nominators(state, coin).filter { it.first == address }.sumOf { it.third }

    private fun validators(state: JSONObject, coin: Long, request: JSONObject): JSONObject {
        val totals = nominators(state, coin).groupBy { it.second }
            .map { (validator, list) -> Triple(validator, list.sumOf { it.third }, list.size) }
            .sortedWith(compareByDescending<Triple<String, BigDecimal, Int>> { it.second }.thenBy { it.first })
        val page = maxOf(1, request.optInt("page", 1))
        val limit = maxOf(1, request.optInt("pageLimit", request.optInt("limit", 10)))
        val items = totals.drop((page - 1) * limit).take(limit).map {
            JSONObject().put("address", it.first).put("total", plain(it.second)).put("nominators", it.third)
        }
        return JSONObject().put("validators", JSONArray(items)).put("page", page).put("pageLimit", limit).put("total", totals.size)
    }

    private fun period(length: Long): JSONObject {
        val index = Kleversdk.now() / length
        return JSONObject().put("index", index).put("start", index * length).put("end", (index + 1) * length)
    }

    private fun votingPower(request: JSONObject): BigDecimal {
        val stake = amount(request.getString("stake"))
        val delay = amount(request.getString("dissolveDelaySeconds")).min(YEAR_SECONDS * BigDecimal(8))
        val age = amount(request.getString("ageSeconds")).min(YEAR_SECONDS * BigDecimal(4))
        val mc = MathContext.DECIMAL64
        val delayBonus = BigDecimal.ONE + delay.divide(YEAR_SECONDS * BigDecimal(8), mc)
        val ageBonus = BigDecimal.ONE + age.divide(YEAR_SECONDS * BigDecimal(16), mc)
        return (stake * delayBonus * ageBonus).round(mc)
    }
}
