/*
 * Numeric coin identifiers whose values skip numbers, so fromInt matches on value: 15 gives SYS,
 * whose ordinal is 13.
 */
package com.elvotor.sdk

enum class COIN(val value: Int) {
  NONE(0),
  TRX(1),
  BTC(2),
  ETH(3),
  XRP(4),
  LTC(5),
  STELLAR(6),
  COSMOS(7),
  EOS(8),
  ONTOLOGY(9),
  KLAY(10),
  DASH(11),
  DOGE(12),
  SYS(15),
  DGB(16),
  BNB(17),
  BCH(18),
  BSC(26),
  POLYGON(28);

  companion object {
    fun fromInt(value: Int) = values().first { it.value == value }
  }
}
