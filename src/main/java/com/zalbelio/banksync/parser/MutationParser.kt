package com.zalbelio.banksync.parser

/** Reads a mutation out of a bank notification's title and text. */
object MutationParser {

    private val AMOUNT = Regex("""(?i)(?:Rp|IDR)\.?\s*(\d[\d.,]*\d|\d)""")
    private val CREDIT = Regex("""(?i)\b(masuk|diterima|kredit|credit|cr)\b""")
    private val DEBIT = Regex("""(?i)\b(keluar|debet|debit|db)\b""")

    /** Null when the text has no Rupiah amount or no direction. */
    fun parse(packageName: String, title: String, text: String): ParsedMutation? {
        val all = "$title $text"
        val number = AMOUNT.find(all)?.groupValues?.get(1) ?: return null
        val type = when {
            CREDIT.containsMatchIn(all) -> "CR"
            DEBIT.containsMatchIn(all) -> "DB"
            else -> return null
        }
        return ParsedMutation(packageName, toAmount(number), type, text, false)
    }

    /** "1.500.000,00", "1.500.000", "250,000.00": a 2-digit tail after '.' or ',' is the decimal part. */
    private fun toAmount(number: String): Double {
        val digits = number.filter { it.isDigit() }.toDouble()
        return if (number.length > 3 && number[number.length - 3] in ".,") digits / 100 else digits
    }
}
