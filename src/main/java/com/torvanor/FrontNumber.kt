/*
 * Pairs an integer id with a number kept as text.
 */
package com.torvanor

data class FrontNumber(
    val id: Int,
    val number: String
)
