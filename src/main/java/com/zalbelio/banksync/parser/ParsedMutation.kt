package com.zalbelio.banksync.parser

/** One bank mutation: [type] is "CR" (credit) or "DB" (debit); [isTest] marks the connection test. */
data class ParsedMutation(
    val bankName: String,
    val amount: Double,
    val type: String,
    val description: String,
    val isTest: Boolean
)
