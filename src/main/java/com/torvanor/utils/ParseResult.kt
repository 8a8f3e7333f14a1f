package com.torvanor.utils

/**
 * One two-digit number with its amount and the text it was read from.
 */
data class ParsedItem(
    val number: String,
    val amount: Int,
    val originalText: String
)

/**
 * What [CopyLogic.parse] gives: the items summed per number (largest amount first), every item as
 * parsed, the rejected and the accepted lines, and the total amount.
 */
data class ParseResult(
    val items: List<ParsedItem>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val successfulLines: List<String>,
    val total: Int
)
