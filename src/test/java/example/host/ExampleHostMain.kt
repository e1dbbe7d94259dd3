/*
 * Runs as one Robolectric JUnit test. It builds the host, looks up the SDK module by name, creates
 * a key store and then an account through awaited promises, and finally creates a JalteVik view
 * and prints the URL its WebView shadow last loaded.
 */
package example.host

import com.facebook.react.bridge.JavaOnlyMap
import com.elvotor.sdk.RNElvotorSDKModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The example host's run: starts both packages and prints what a few calls return. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostMain {
  @Test
  fun run() {
    val host = ExampleHost()
    println("modules: " + host.modules.joinToString { it.name } + "; view manager: " + host.manager.name)
    val sdk = host.module<RNElvotorSDKModule>("MobileSDKManager")
    // The host.pin, host.mnemonic and host.url system properties override the fixed defaults. Each
    // `.value` printed below is null when its promise was rejected, because the error itself is
    // not shown.
    val pin = System.getProperty("host.pin", "2468")
    val mnemonic = System.getProperty("host.mnemonic", "pear lamp river stone cloud ember")
    println("generateKeyStore: " + host.call { sdk.generateKeyStore(pin, mnemonic, "secret", it) }.value)
    val account = host.call { sdk.addAccount(pin, 1, 0, JavaOnlyMap.of("name", "Main"), it) }.value
    println("addAccount: $account")
    val view = host.createView("url" to System.getProperty("host.url", "https://example.org/"), "family" to "TRX")
    println("JalteVik loaded: " + shadowOf(view).lastLoadedUrl)
  }
}
