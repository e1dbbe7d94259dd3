/*
 * Account kinds; fromInt matches on ordinal, which equals value for every entry.
 */
package com.elvotor.sdk

enum class AccountTypes(val value: Int) {
  MNEMONIC(0),
  PRIVATEKEY(1),
  LEDGER(2),
  TREZOR(3),
  SSKEY(4),
  READONLY(5);

  companion object {
    fun fromInt(value: Int) = values().first { it.ordinal == value }
  }
}
