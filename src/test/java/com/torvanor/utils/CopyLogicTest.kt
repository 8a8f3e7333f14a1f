/*
 * Pins the bet grammar of CopyLogic.parse in plain JUnit, with no Android runtime. amounts maps
 * each summed number to its amount, so a repeated number shows only its final sum. numbers keeps
 * only which numbers came out.
 */
package com.torvanor.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CopyLogicTest {

    private fun amounts(text: String) = CopyLogic.parse(text).items.associate { it.number to it.amount }

    private fun numbers(text: String) = CopyLogic.parse(text).items.map { it.number }.toSet()

    @Test
    fun reverseFormsGiveTheReversedNumbers() {
        // '34 500 r 300' puts 500 on 34 and 300 on its reverse 43. '44 r 200' counts 44 as itself
        // and as its own reverse, summing to 400.
        val result = amounts("12 r 500\n34 500 r 300\n56 700 r\n44 r 200")
        assertEquals(
            mapOf("12" to 500, "21" to 500, "34" to 500, "43" to 300, "56" to 700, "65" to 700, "44" to 400),
            result
        )
    }

    @Test
    fun digitKeywordsBuildTheirNumbers() {
        assertEquals((50..59).map { "$it" }.toSet(), numbers("5T 200"))
        // 3BK gives the ten numbers whose digits add up to 3 or 13, such as 03 and 49.
        assertEquals(setOf("03", "12", "21", "30", "49", "58", "67", "76", "85", "94"), numbers("3BK 100"))
        assertEquals((0..9).flatMap { listOf("${it}7", "7$it") }.toSet(), numbers("7P 100"))
    }

    @Test
    fun fixedSetsByName() {
        assertEquals(setOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94"), numbers("Power 500"))
        assertEquals(setOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96"), numbers("N 500"))
    }

    @Test
    fun pendingNumbersTakeTheNextAmount() {
        // 12 and 34 wait and take 500 from '56 500'. 78 takes 300 from '90 r 300', reverse
        // included, which gives 87. 11 takes the 200 of '= 200'.
        val result = CopyLogic.parse("12\n34\n56 500\n78\n90 r 300\n11\n= 200")
        assertEquals(
            mapOf("12" to 500, "34" to 500, "56" to 500, "78" to 300, "87" to 300, "90" to 300, "09" to 300, "11" to 200),
            result.items.associate { it.number to it.amount }
        )
        // A pending number's text is rebuilt as number=amount rather than taken from its own line.
        assertEquals("12=500", result.rawItems.first().originalText)
        assertEquals(emptyList<String>(), result.invalidLines)
    }

    @Test
    fun aBareAmountLineClosesPendingNumbers() {
        assertEquals(mapOf("12" to 500, "34" to 500), amounts("12\n34\n500"))
        assertEquals(mapOf("12" to 10000, "34" to 10000), amounts("12\n34\n10000"))
    }

    @Test
    fun linesStillPendingAtTheEndAreInvalid() {
        val result = CopyLogic.parse("56 300\n12\n34")
        assertEquals(listOf("56 300"), result.successfulLines)
        assertEquals(listOf("12", "34"), result.invalidLines)
        assertEquals(listOf("123"), CopyLogic.parse("56 300\n123").invalidLines)
    }

    @Test
    fun generatedSetsNeedAtLeast100() {
        // Digit keywords and named sets refuse an amount of 099 but accept 100.
        assertEquals(listOf("5T 099", "Power 099"), CopyLogic.parse("5T 099\nPower 099").invalidLines)
        assertEquals(10, CopyLogic.parse("5T 100").items.size)
    }

    @Test
    fun oneLongLineIsSplitAfterEachAmount() {
        val result = CopyLogic.parse("12 500 34 r 200 56 300")
        assertEquals(listOf("12 500", "34 r 200", "56 300"), result.successfulLines)
        assertEquals(mapOf("12" to 500, "34" to 200, "43" to 200, "56" to 300), result.items.associate { it.number to it.amount })
    }

    @Test
    fun itemsAreSummedPerNumberLargestFirst() {
        // '-----' is skipped without counting as invalid. Both 12 lines sum to 400 under the first
        // line's text and are listed before 34's 300. The total is 100 + 300 + 300 = 700.
        val result = CopyLogic.parse("34 300\n-----\n12 100\n12 300\nhello")
        assertEquals(listOf(ParsedItem("12", 400, "12 100"), ParsedItem("34", 300, "34 300")), result.items)
        assertEquals(3, result.rawItems.size)
        assertEquals(listOf("hello"), result.invalidLines)
        assertEquals(700, result.total)
    }
}
