package com.elvotor.sdk.utils

/**
 * True when the SDK's error message contains the phrase.
 */
fun compareString(message: String, phrase: String): Boolean {
  return message.contains(phrase)
}
