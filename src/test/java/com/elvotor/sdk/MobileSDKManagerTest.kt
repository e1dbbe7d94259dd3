/*
 * Drives the MobileSDKManager module end to end through the example host. Each method gets a
 * Promise that the host captures as a Reply. The tests chain calls as an app would: create a
 * keystore, add an account, claim faucet funds, then build, sign and broadcast transactions. JUnit
 * makes a fresh instance for each test, so every test starts from its own host and must build its
 * own wallet. The balances asserted follow from the 1000 the faucet pays and the fee each
 * transaction carries.
 */
package com.elvotor.sdk

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import example.host.ExampleHost
import example.host.Reply
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 to 15: MobileSDKManager as the example host starts it, with the kleversdk stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
class MobileSDKManagerTest {
    private val host = ExampleHost()
    /**
     * Looked up by its exported JS name and cast to RNElvotorSDKModule, so the tests can call its
     * methods directly.
     */
    private val sdk = host.module<RNElvotorSDKModule>("MobileSDKManager")
    private val pin = "1357"

    /**
     * Runs one module method with a Promise made by the host and returns whatever that Promise
     * resolved or rejected with.
     */
    private fun call(method: (Promise) -> Unit): Reply = host.call(method)

    /**
     * Fails the test on any rejection, then returns the resolved map. Methods that resolve with a
     * bare value go through call and are read through value.
     */
    private fun ok(method: (Promise) -> Unit): ReadableMap = call(method).also { assertEquals(null, it.error) }.map

    /**
     * The double !! makes the test fail if the call resolved instead of rejecting.
     */
    private fun rejected(method: (Promise) -> Unit): String = call(method).error!!.message!!

    /**
     * An account needs a keystore first. This creates one under the shared PIN, adds the first
     * mnemonic account for the coin and returns its address.
     */
    private fun wallet(coin: Int = 1): String {
        ok { sdk.generateKeyStore(pin, "ocean tide amber lamp", "pw", it) }
        return ok { sdk.addAccount(pin, coin, AccountTypes.MNEMONIC.value, JavaOnlyMap.of("name", "Main"), it) }.getString("address")!!
    }

    /** Signs and broadcasts a transaction that a module method returned. */
    private fun commit(coin: Int, tx: ReadableMap): ReadableMap {
        // broadcast takes the signed map, not the original one. Broadcasting an unsigned
        // transaction is rejected, as signingAndBroadcasting shows.
        val signed = ok { sdk.signTransaction(pin, tx, it) }
        return ok { sdk.broadcast(coin, signed, it) }
    }

    /**
     * claimKLV only builds a faucet transaction. The payout, 1000 on coin 1, arrives only after
     * the commit.
     */
    private fun claim(coin: Int, address: String) = commit(coin, ok { sdk.claimKLV(coin, address, it) })

    private fun balance(coin: Int, address: String) = ok { sdk.getNetworkAccount(coin, address, it) }.getString("balance")

    /**
     * Some methods nest their coin-specific result under specific. This unwraps it and fails the
     * test if it is absent.
     */
    private fun specific(reply: ReadableMap) = reply.getMap("specific")!!

    @Test
    fun keystore() {
        assertEquals("ocean tide", ok { sdk.generateKeyStore(pin, "ocean tide", "pw", it) }.getString("Mnemonic"))
        assertEquals("pw", ok { sdk.getKeyStore(pin, it) }.getString("Pass"))
        // validatePIN resolves with a bare Boolean rather than a map, so it is read through call
        // and value.
        assertEquals(true, call { sdk.validatePIN(pin, it) }.value)
        assertEquals(false, call { sdk.validatePIN("0000", it) }.value)
        assertEquals("invalid pin", rejected { sdk.deleteAlldata("0000", it) })
        // After the wrong-PIN delete was rejected, the keystore must still be intact.
        assertEquals("ocean tide", ok { sdk.getKeyStore(pin, it) }.getString("Mnemonic"))
        assertTrue(ok { sdk.deleteAlldata(pin, it) }.getBoolean("status"))
        rejected { sdk.getKeyStore(pin, it) }
    }

    @Test
    fun keystoreWithoutMnemonicKeepsItAbsent() {
        val keystore = ok { sdk.generateKeyStore(pin, null, null, it) }
        // A null mnemonic and a null password read back as null, not as empty strings.
        assertTrue(keystore.isNull("Mnemonic") && keystore.isNull("Pass"))
    }

    @Test
    fun accounts() {
        val trx = wallet()
        val key = "4f3c2a1b"
        val eth = ok { sdk.addAccount(pin, COIN.ETH.value, AccountTypes.PRIVATEKEY.value, JavaOnlyMap.of("privateKey", key), it) }.getString("address")!!
        assertEquals(eth, ok { sdk.getAddressFromPK(COIN.ETH.value, key, it) }.getString("address"))
        // listAccounts resolves with an array and filters by coin. Only the coin-1 account
        // appears, not the one added under COIN.ETH.
        val listed = call { sdk.listAccounts(pin, 1, it) }.value as JavaOnlyArray
        assertEquals(listOf(trx), (0 until listed.size()).map { listed.getMap(it)!!.getString("address") })
        assertEquals("Main", ok { sdk.getAccount(pin, 1, trx, it) }.getString("name"))
        assertTrue(ok { sdk.getPublicKey(3, eth, it) }.getString("publicKey")!!.matches(Regex("[0-9a-f]{64}")))
        // Adding to the same coin with no index option, as wallet() does, is rejected as a
        // duplicate. The sending test passes index 1 to get a second address.
        assertEquals("account already exists", rejected { sdk.addAccount(pin, 1, 0, JavaOnlyMap.of("name", "Again"), it) })
        assertTrue(ok { sdk.deleteAccount(pin, 3, eth, it) }.getBoolean("success"))
        // Deleting an account that is already gone resolves with success false instead of
        // rejecting. Only getAccount rejects afterwards.
        assertFalse(ok { sdk.deleteAccount(pin, 3, eth, it) }.getBoolean("success"))
        rejected { sdk.getAccount(pin, 3, eth, it) }
        assertEquals("invalid pin", rejected { sdk.listAccounts("9999", 1, it) })
    }

    @Test
    fun addressChecks() {
        val trx = wallet()
        assertEquals(true, call { sdk.validateAddress(1, trx, it) }.value)
        // The same valid address fails under coin 3, and so does a copy with its last character
        // dropped.
        assertEquals(false, call { sdk.validateAddress(3, trx, it) }.value)
        assertEquals(false, call { sdk.validateAddress(1, trx.dropLast(1), it) }.value)
        // setTokenList registers this address as a token for coin 1 only. That is what makes
        // isContract true there and false for coin 3.
        ok { sdk.setTokenList(1, JavaOnlyMap.of(trx, JavaOnlyMap.of("symbol", "TK")), it) }
        assertTrue(ok { sdk.isContract(1, trx, it) }.getBoolean("isContract"))
        assertFalse(ok { sdk.isContract(3, trx, it) }.getBoolean("isContract"))
    }

    @Test
    fun privateNotes() {
        wallet()
        // Non-ASCII text must come through the encrypt and decrypt round trip unchanged, and only
        // the same PIN can open it.
        val sealed = ok { sdk.encryptInfo(pin, "seed hint: ünïcode", it) }.getString("message")!!
        assertEquals("seed hint: ünïcode", ok { sdk.decryptInfo(pin, sealed, it) }.getString("message"))
        rejected { sdk.decryptInfo("2468", sealed, it) }
    }

    @Test
    fun walletSettings() {
        val address = wallet()
        // Configs are saved under the PIN but loaded by address. An address with no wallet behind
        // it is rejected.
        ok { sdk.saveConfigs(pin, """{"theme":"dark"}""", it) }
        assertEquals("""{"theme":"dark"}""", ok { sdk.loadConfigs(address, it) }.getString("message"))
        rejected { sdk.loadConfigs("trx1unknown", it) }
        assertEquals("invalid pin", rejected { sdk.saveConfigs("0000", "{}", it) })
    }

    @Test
    fun sending() {
        val from = wallet()
        val to = ok { sdk.addAccount(pin, 1, 0, JavaOnlyMap.of("index", 1), it) }.getString("address")!!
        claim(1, from)
        // The options mix types: fee is a number, and nonce has spaces that must be trimmed in
        // rawTX.
        val options = JavaOnlyMap.of("memo", "rent", "fee", 2, "nonce", " 7 ", "unknown", "dropped")
        val tx = ok { sdk.send(JavaOnlyMap.of("coin", 1, "from", from, "to", to, "amount", "100", "jsonOptions", options), it) }
        assertTrue(tx.getBoolean("success"))
        assertTrue(tx.getString("rawTX")!!.contains("\"memo\":\"rent\"") && tx.getString("rawTX")!!.contains("\"nonce\":\"7\""))
        commit(1, tx)
        // Worked example: 1000 claimed minus 100 sent minus the fee of 2 from the options gives
        // 898. The receiver gets exactly 100.
        assertEquals("898", balance(1, from))
        assertEquals("100", balance(1, to))
        assertEquals("1", ok { sdk.getNetworkFee(1, it) }.getString("fee"))
        assertEquals(5460, call { sdk.calcDust(2, 10, it) }.value)
        // 5000 is more than the 898 left, so send resolves rather than rejects, with success
        // false, sendAll true and code 1.
        val tooMuch = ok { sdk.send(JavaOnlyMap.of("coin", 1, "from", from, "to", to, "amount", "5000"), it) }
        assertEquals(listOf(false, true, 1), listOf(tooMuch.getBoolean("success"), tooMuch.getBoolean("sendAll"), tooMuch.getInt("code")))
        val lowFee = JavaOnlyMap.of("coin", 1, "from", from, "to", to, "amount", "1", "jsonOptions", JavaOnlyMap.of("fee", 0))
        // A zero fee option resolves with code 4, the same code that handleTXErrors gives for "fee
        // too low".
        assertEquals(4, ok { sdk.send(lowFee, it) }.getInt("code"))
        rejected { sdk.send(JavaOnlyMap.of("coin", 1, "from", from, "to", "nowhere", "amount", "1"), it) }
    }

    @Test
    fun signingAndBroadcasting() {
        val from = wallet()
        claim(1, from)
        // A self-send of 10 with no fee option. The amount comes back to the sender, so only the
        // default fee of 1 leaves the account, giving 999.
        val tx = ok { sdk.send(JavaOnlyMap.of("coin", 1, "from", from, "to", from, "amount", "10"), it) }
        assertEquals("invalid signature", rejected { sdk.broadcast(1, tx, it) })
        val done = ok { sdk.signAndBroadcast(pin, tx, it) }
        assertEquals(tx.getString("txID"), done.getString("txID"))
        assertEquals("999", balance(1, from))
        // Sending the same transaction map again is rejected once it has been broadcast.
        assertEquals("transaction already broadcast", rejected { sdk.signAndBroadcast(pin, tx, it) })
        val signature = ok { sdk.signMessage(pin, 1, from, "hello", JavaOnlyMap(), it) }
        assertTrue(signature.getString("signature")!!.matches(Regex("0x[0-9a-f]{64}")))
        // Signing for an address that the keystore lacks is rejected, with the method name and the
        // message in the error text.
        assertEquals("could not signMessage hello", rejected { sdk.signMessage(pin, 1, "trx1other", "hello", JavaOnlyMap(), it) })
    }

    @Test
    fun staking() {
        val voter = wallet()
        claim(1, voter)
        // Votes are a list of single-entry maps, which the module merges into one object (see
        // parseStaking in JsonTest).
        commit(1, ok { sdk.staking(1, voter, JavaOnlyMap.of("votes", JavaOnlyArray.of(JavaOnlyMap.of("A", 10), JavaOnlyMap.of("B", 5))), it) })
        val witnesses = ok { sdk.witnessList(1, 1, 10, it) }.getArray("validators")!!
        // Expects A before B. A has 10 votes and B has 5, and A was also listed first.
        assertEquals(listOf("A", "B"), (0 until witnesses.size()).map { witnesses.getMap(it)!!.getString("address") })
        assertEquals(5, ok { sdk.getAccountVotes(1, voter, it) }.getMap("votes")!!.getInt("B"))
        assertEquals("10", ok { sdk.getValidator(1, "A", it) }.getString("total"))

        val staker = wallet(COIN.BNB.value)
        claim(17, staker)
        commit(17, ok { sdk.staking(17, staker, JavaOnlyMap.of("validator", "V1", "amount", "200"), it) })
        // banking is a separate deposit. After 200 staked and 100 banked, total reports 200 and
        // deposit reports 100.
        commit(17, ok { sdk.banking(17, staker, JavaOnlyMap.of("amount", "100"), it) })
        val data = ok { sdk.getStakingData(17, staker, it) }
        assertEquals(listOf("200", "100"), listOf(data.getString("total"), data.getString("deposit")))
        assertEquals("1", ok { sdk.getAccountRewards(17, staker, 10, it) }.getString("rewards"))
        // getMinNominatorBond resolves with a bare string, so it is read through value.
        assertEquals("200", call { sdk.getMinNominatorBond(17, it) }.value)
        assertEquals("200", ok { sdk.minAmountValidator(17, "V1", it) }.getString("minAmount"))
        assertEquals("V1", ok { sdk.validatorsList(17, 1, 10, it) }.getArray("validators")!!.getMap(0)!!.getString("address"))
        // With an explicit zero fee the call resolves with code 4, even though 9000 is more than
        // the balance. Without the fee option, the same request rejects with an insufficient-funds
        // message.
        val tooMuch = ok { sdk.staking(17, staker, JavaOnlyMap.of("validator", "V1", "amount", "9000", "fee", 0), it) }
        assertEquals(4, tooMuch.getInt("code"))
        assertTrue(rejected { sdk.staking(17, staker, JavaOnlyMap.of("validator", "V1", "amount", "9000"), it) }.startsWith("insufficient funds"))
    }

    @Test
    fun contracts() {
        val owner = wallet(COIN.POLYGON.value)
        claim(28, owner)
        // The allowance shows up only after approve is committed, and the two readers below must
        // agree on it.
        commit(28, ok { sdk.approve(28, owner, 1, "21000", "30", it) })
        assertEquals("999.99", ok { sdk.allowanceMatic(28, owner, it) }.getString("allowance"))
        assertEquals("999.99", specific(ok { sdk.getAllowance(28, owner, it) }).getString("allowance"))
        val token = "0x" + "ab".repeat(20)
        // Rejected while the address is not in the coin's token list. This call also uses a
        // different method and argument string than the accepted call below.
        rejected { sdk.triggerContract(28, owner, token, "transfer", "{}", JavaOnlyMap(), it) }
        ok { sdk.setTokenList(28, JavaOnlyMap.of(token, JavaOnlyMap.of("symbol", "TK")), it) }
        // Once the address is listed, the call returns an unsigned transaction whose rawTX names
        // the method, and it still has to be committed.
        val call = ok { sdk.triggerContract(28, owner, token, "ping", "[]", JavaOnlyMap(), it) }
        assertTrue(call.getString("rawTX")!!.contains("\"method\":\"ping\""))
        commit(28, call)
        assertEquals("999.98", balance(28, owner))
    }

    @Test
    fun chainData() {
        val era = ok { sdk.eraTimestamp(1, it) }
        // The era spans exactly one day in milliseconds, and the current epoch ends no later than
        // the era does.
        assertEquals(24 * 3600 * 1000.0, era.getDouble("end") - era.getDouble("start"), 0.0)
        assertTrue(ok { sdk.epochTimestamp(1, it) }.getDouble("end") <= era.getDouble("end"))
        assertEquals(era.getDouble("index"), ok { sdk.chronologyData(1, it) }.getMap("era")!!.getDouble("index"), 0.0)
        // The lock durations are seconds written as decimal strings. Eight years in both arguments
        // turns 100 into 250.
        val eightYears = (8L * 365 * 24 * 3600).toString()
        assertEquals("250", ok { sdk.getEstimatedVotingPower(1, "100", eightYears, eightYears, it) }.getString("votingPower"))
        val principal = specific(ok { sdk.getPrincipal(1, "ab".repeat(32), it) }).getString("principal")!!
        // The pattern is ten five-character groups and a final three, all from a to z and 2 to 7,
        // joined by dashes.
        assertTrue(principal.matches(Regex("([a-z2-7]{5}-){10}[a-z2-7]{3}")))
        // A fresh wallet with nothing claimed reports a balance of "0" rather than rejecting.
        assertEquals("0", balance(1, wallet()))
    }

    @Test
    fun trustLines() {
        val account = wallet(COIN.STELLAR.value)
        claim(6, account)
        // The trust line appears in getTrustline only after this transaction is committed.
        commit(6, ok { sdk.setTrustline(6, account, "ISSUER", "500", "USD", it) })
        val lines = specific(ok { sdk.getTrustline(6, account, it) }).getArray("trustlines")!!
        assertEquals("USD", lines.getMap(0)!!.getString("currency"))
        assertEquals("0.01", specific(ok { sdk.getIssuerFee(6, account, "ISSUER", it) }).getString("fee"))
        commit(6, ok { sdk.cancelTrustline(6, account, "USD", "ISSUER", it) })
        assertEquals(0, specific(ok { sdk.getTrustline(6, account, it) }).getArray("trustlines")!!.size())
        // Cancelling a line that is already gone is rejected while the transaction is being built,
        // before anything is signed.
        assertTrue(rejected { sdk.cancelTrustline(6, account, "USD", "ISSUER", it) }.startsWith("trust line not found"))
    }

    @Test
    fun faucetAndBuckets() {
        val address = wallet()
        assertTrue(ok { sdk.getClaimKLVStatus(1, address, it) }.getBoolean("canClaim"))
        claim(1, address)
        assertEquals("1000", balance(1, address))
        // canClaim turns false once the faucet has paid this address, and a second claim is then
        // rejected.
        assertFalse(ok { sdk.getClaimKLVStatus(1, address, it) }.getBoolean("canClaim"))
        rejected { sdk.claimKLV(1, address, it) }
        commit(1, ok { sdk.staking(1, address, JavaOnlyMap.of("votes", JavaOnlyArray.of(JavaOnlyMap.of("V", 3))), it) })
        assertEquals("V", specific(ok { sdk.getBuckets(1, address, it) }).getArray("buckets")!!.getMap(0)!!.getString("validator"))
        // The second argument selects a query. The value 5 returns the 3 votes staked above, while
        // 9 is rejected as an unknown method.
        assertEquals("3", specific(ok { sdk.getBucketData(1, 5, it) }).getString("staked"))
        assertEquals(1, specific(ok { sdk.getBucketValidator(1, 1, 10, it) }).getInt("total"))
        assertEquals("unknown method: 9", rejected { sdk.getBucketData(1, 9, it) })
    }

    @Test
    fun dAppTransactions() {
        val parsed = ok { sdk.parseBrowserTransaction(1, """{"to":"TXYZ","value":5}""", it) }
        assertEquals("TXYZ", parsed.getMap("decoded")!!.getString("to"))
        // The page's JSON is decoded into its fields plus a 64-character txHash, with the module's
        // result alongside.
        assertEquals(64, parsed.getMap("decoded")!!.getString("txHash")!!.length)
        assertNotNull(parsed.getMap("result")!!.getString("specific"))
        rejected { sdk.parseBrowserTransaction(1, "", it) }
    }

    @Test
    fun reviewsVotesAndRatings() {
        ok { sdk.saveReviews(JavaOnlyMap.of("token", "TK", "text", "good"), it) }
        ok { sdk.saveReviews(JavaOnlyMap.of("token", "XX", "text", "meh"), it) }
        // Reviews are filtered by token, so the XX review is not returned.
        assertEquals(1, ok { sdk.loadReviews(JavaOnlyMap.of("token", "TK"), it) }.getArray("data")!!.size())
        ok { sdk.saveUserVote(JavaOnlyMap.of("address", "a1", "subject", "TK", "vote", "up"), it) }
        ok { sdk.saveUserVote(JavaOnlyMap.of("address", "a1", "subject", "TK", "vote", "down"), it) }
        ok { sdk.saveUserVote(JavaOnlyMap.of("address", "a2", "subject", "TK", "vote", "down"), it) }
        // A second vote by the same address on the same subject replaces the first, so a1 keeps
        // one vote.
        assertEquals(1, ok { sdk.loadUserVotes(JavaOnlyMap.of("address", "a1"), it) }.getArray("data")!!.size())
        val tally = ok { sdk.loadAllVotes(JavaOnlyMap.of("subject", "TK"), it) }.getArray("data")!!.getMap(0)!!
        // The tally groups votes by value: a1's replacement vote and a2's vote make "down" with a
        // count of 2.
        assertEquals(listOf("down", 2), listOf(tally.getString("vote"), tally.getInt("count")))
        ok { sdk.setTokenRatingsReview(JavaOnlyMap.of("address", "a1", "token", "TK", "rating", 4), it) }
        ok { sdk.setTokenRatingsReview(JavaOnlyMap.of("address", "a2", "token", "TK", "rating", 2), it) }
        // The average of 4 and 2 is 3.0. getUserTokenRatings then lists only a2's rating.
        assertEquals(3.0, ok { sdk.getTokenRatings(JavaOnlyMap.of("token", "TK"), it) }.getArray("data")!!.getMap(0)!!.getDouble("average"), 0.0)
        assertEquals(1, ok { sdk.getUserTokenRatings(JavaOnlyMap.of("address", "a2"), it) }.getArray("data")!!.size())
    }

    @Test
    fun coreSettings() {
        assertTrue(ok { sdk.setDebugMode(true, it) }.getBoolean("status"))
        assertTrue(ok { sdk.getDebugMode(it) }.getBoolean("status"))
        ok { sdk.debug("info", "opened wallet", JavaOnlyMap.of("screen", "home"), it) }
        // debug writes a line of the form "[level] message context-json" to a log file in the
        // app's files directory.
        assertTrue(File(host.app.filesDir, "kleversdk-debug.log").readText().contains("[info] opened wallet {\"screen\":\"home\"}"))
    }

    @Test
    fun signIn() {
        val credentials = ok { sdk.getNewCredentials("key", "client-1", "https://auth.test", it) }
        // A JWT has parts separated by dots, so a dot is the minimal shape check. An empty key is
        // rejected.
        assertTrue(credentials.getString("jwt")!!.contains("."))
        assertNotNull(credentials.getString("expireAt"))
        assertEquals("invalid credentials", rejected { sdk.getNewCredentials("", "client-1", "https://auth.test", it) })
    }

    @Test
    fun handleTXErrorsCodes() {
        // Each SDK error phrase maps to its own code and resolves as a map. Any other message is
        // rejected with its original text.
        val cases = mapOf("insufficient funds for gas" to 1, "no UTXO selected" to 2, "Account balance will fall below existential deposit" to 3,
            "fee too low" to 4, "token limit not enough" to 5)
        for ((message, code) in cases) {
            // handleTXErrors takes the Promise first and the exception second, unlike the other
            // module methods.
            assertEquals(code, host.call { sdk.handleTXErrors(it, Exception(message)) }.map.getInt("code"))
        }
        assertEquals("boom", host.call { sdk.handleTXErrors(it, Exception("boom")) }.error!!.message)
    }

    @Test
    fun coinAndAccountTypeLookups() {
        assertEquals(COIN.BSC, COIN.fromInt(26))
        assertEquals(COIN.SYS, COIN.fromInt(15))
        // 13 has no COIN entry, so fromInt throws instead of returning null.
        assertTrue(runCatching { COIN.fromInt(13) }.isFailure)
        assertEquals(AccountTypes.READONLY, AccountTypes.fromInt(5))
    }
}
