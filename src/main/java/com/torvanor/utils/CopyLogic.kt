/*
 * Turns free-form betting-style lines of two-digit numbers and amounts into (number, amount,
 * source text) items, merged per number and totalled. Text has its digits normalised and header,
 * ruler and blank lines dropped. Input on a single line is cut after each amount. Each remaining
 * line is then tried against an ordered chain of regex blocks, and the first block that accepts it
 * stops the rest. Two pieces of state link consecutive lines: a queue of lone two-digit numbers
 * waiting for an amount, and one stored digit-set line waiting for a keyword. Anything still
 * waiting at the end is reported invalid beside the lines no block accepted.
 */
package com.torvanor.utils

/**
 * Holds only immutable lists and one compiled pattern; every working list and waiting entry is a
 * local inside parse, so one call leaves nothing behind for the next.
 */
object CopyLogic {

    /**
     * Digits are kept as one-character strings so they concatenate straight into two-digit
     * numbers.
     */
    private val ALL_DIGITS = (0..9).map { it.toString() }
    private val EVEN_DIGITS = listOf("0", "2", "4", "6", "8")
    private val ODD_DIGITS = listOf("1", "3", "5", "7", "9")

    /**
     * Each of these four lists holds ten fixed two-digit strings that a keyword-only line hands
     * out as a whole.
     */
    private val POWER_NUMBERS = listOf("05", "16", "27", "38", "49", "50", "61", "72", "83", "94")
    private val NAKHAT_NUMBERS = listOf("07", "18", "24", "35", "42", "53", "69", "70", "81", "96")
    private val NYI_NUMBERS = listOf("01", "12", "23", "34", "45", "56", "67", "78", "89", "90")
    private val KO_NUMBERS = listOf("10", "21", "32", "43", "54", "65", "76", "87", "98", "09")
    /**
     * Twenty numbers: NYI_NUMBERS followed by KO_NUMBERS.
     */
    private val NYI_KO_NUMBERS = NYI_NUMBERS + KO_NUMBERS
    /**
     * The ten doubles 00, 11 and so on up to 99.
     */
    private val DOUBLES_NUMBERS = ALL_DIGITS.map { it + it }
    /**
     * Every even digit followed by every even digit, outer digit first: 25 numbers from 00, 02 up
     * to 88.
     */
    private val SON_SON_NUMBERS = EVEN_DIGITS.flatMap { a -> EVEN_DIGITS.map { b -> a + b } }
    /**
     * Built the same way as SON_SON_NUMBERS, 25 numbers each: odd-odd here, then even-odd and
     * odd-even in the next two lists.
     */
    private val MA_MA_NUMBERS = ODD_DIGITS.flatMap { a -> ODD_DIGITS.map { b -> a + b } }
    private val SON_MA_NUMBERS = EVEN_DIGITS.flatMap { a -> ODD_DIGITS.map { b -> a + b } }
    private val MA_SON_NUMBERS = ODD_DIGITS.flatMap { a -> EVEN_DIGITS.map { b -> a + b } }
    /**
     * The five even doubles 00, 22, 44, 66 and 88.
     */
    private val SON_PUU_NUMBERS = EVEN_DIGITS.map { it + it }

    /**
     * Matches R or r, the U+FFFD replacement character, the text (r), two question marks, or @.
     * Its pattern text is spliced into several line patterns below, so changing it changes all of
     * them.
     */
    private val REVERSE_MARKERS = """[Rr\ufffd]|\(r\)|\?\?|@""".toRegex()

    // ────────────────────────────────────────────────
    // Helpers
    // ────────────────────────────────────────────────

    private fun convertBurmeseToArabic(text: String): String {
        val burmeseDigits = "??????????"
        val arabicDigits = "1234567890"
        var result = text
        // Works index by index, swapping each character of the first string for the character at
        // the same index of the second. Each later pass sees the output of the earlier ones.
        for (i in burmeseDigits.indices) {
            result = result.replace(burmeseDigits[i], arabicDigits[i])
        }
        return result
    }

    /**
     * Merges items by number, summing their amounts and keeping the first item's text, then sorts
     * by amount from high to low. groupBy keeps first-seen order and the sort is stable, so ties
     * stay in that order. Example: 12/500, 34/800 and 12/300 give 12/800 then 34/800.
     */
    private fun aggregateAndSort(items: List<ParsedItem>): List<ParsedItem> {
        return items.groupBy { it.number }
            .map { (num, group) -> ParsedItem(num, group.sumOf { it.amount }, group.first().originalText) }
            .sortedByDescending { it.amount }
    }

    /**
     * Left-pads with zeros to two characters, so "5" becomes "05"; a two-character string passes
     * unchanged.
     */
    private fun pad2(n: String): String = n.padStart(2, '0')

    /**
     * Keeps each digit character once, in first-seen order: "1 2.1" gives {1, 2}. A digit written
     * twice in a line therefore never adds extra generated numbers.
     */
    private fun distinctDigits(s: String): Set<Char> = s.filter { it.isDigit() }.toSet()

    // ────────────────────────────────────────────────
    // Core parse function
    // ────────────────────────────────────────────────

    fun parse(text: String, isSingleLineCheck: Boolean = false): ParseResult {
        // Digits are normalised before any pattern runs, because the \d classes below match only
        // ASCII digits.
        var processedText = convertBurmeseToArabic(text).trim()

        // Remove summary/header lines
        val summaryPatterns = listOf(
            """^\?\?\?\?\s*[::].*$""".toRegex(RegexOption.IGNORE_CASE),
            """^\?\?\?\?\?\?\s*[::].*$""".toRegex(RegexOption.IGNORE_CASE),
            """^\?\?\?\?\?\?\?\?\s*\?\?\?\?\?\s*[::].*$""".toRegex(RegexOption.IGNORE_CASE),
            """^\?\?\?\?\?\?\?\?\?\s*\?\?\?\?\?\?\?.*$""".toRegex(RegexOption.IGNORE_CASE),
            """^[-\-=_]+$""".toRegex(),
            """^\?\?\?\?\?\?\?\?\?\?\s*[::]?.*$""".toRegex(RegexOption.IGNORE_CASE)
        )

        // Blank lines and summary lines are dropped here, including rulers made only of dashes,
        // equals signs or underscores. A dropped line appears in neither the successful nor the
        // invalid list.
        val filteredLines = processedText.lines().filter { line ->
            val trimmed = line.trim()
            trimmed.isNotEmpty() && !summaryPatterns.any { pattern -> trimmed.matches(pattern) }
        }
        processedText = filteredLines.joinToString("\n")

        // Single-line long input (all on one line)
        if (!processedText.contains("\n") && """\d{3,}""".toRegex().containsMatchIn(processedText)) {
            // Each run of three or more digits is taken as an amount and closes a piece. So does
            // such a run directly followed by a reverse marker and a second amount. Example: "12
            // 500 34 600" becomes the two lines "12 500" and "34 600", and trailing dots, dashes,
            // equals signs and spaces are trimmed from each piece.
            val reversePattern = "(?:${REVERSE_MARKERS.pattern})"
            processedText = processedText
                .replace("""[\n\r]+""".toRegex(), " ")
                .replace("""(\d{3,}(?:$reversePattern\d{3,})?)""".toRegex(), "$1###SPLIT###")
                .split("###SPLIT###")
                .map { it.trim().trim('.', '-', '=', ' ') }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        }

        // Holds one entry per generated number with its amount and source text. The same number
        // may appear many times here until aggregateAndSort merges it.
        val successfulPlusItems = mutableListOf<ParsedItem>()
        val invalidLines = mutableListOf<String>()
        // Filled only when isSingleLineCheck is false; invalid lines are collected in both modes.
        val successfulLines = mutableListOf<String>()

        // Lone two-digit lines waiting for an amount. The number-list blocks require this queue to
        // be empty, and the three closing blocks near the end of the loop require it to be
        // non-empty.
        var pendingNumbers = mutableListOf<String>()
        // A 3+ digit line on its own, with no numbers pending, is held as a digit set for the next
        // keyword line.
        var pendingSetNumbers: String? = null
        // Mirrors pendingSetNumbers. It supplies the first half of the stored source text when the
        // keyword line arrives, and it reports that line invalid if no keyword line ever comes.
        var pendingOriginalLine: String? = null
        // Adds every generated number at the same amount and returns true only for amounts of 100
        // or more. A smaller amount, such as "050" read as 50, returns false and lets the line
        // fall through to later blocks. An empty set with a large enough amount still returns
        // true, so the line counts as handled while adding nothing.
        fun addGenerated(line: String, gen: Set<String>, amt: Int): Boolean {
            if (amt >= 100) {
                gen.forEach {
                    successfulPlusItems += ParsedItem(pad2(it), amt, line)
                    println("Added item: number=$it, amount=$amt")
                }
                return true
            }
            return false
        }

        // Helpers
        fun attachFront(targets: Set<Char>, gen: MutableSet<String> , attached: List<String>) {

            // Puts each attached digit before the target. Targets {3} with even digits give 03, 23,
            // 43, 63 and 83.
            for (t in targets) for (a in attached) gen.add("$a$t")
        }
        fun attachBack(targets: Set<Char>, gen: MutableSet<String>, attached: List<String>) {

            // Puts each attached digit after the target. Target 3 with odd digits gives 31, 33, 35, 37
            // and 39.
            for (t in targets) for (a in attached) gen.add("$t$a")
        }

        for (rawLine in processedText.lines().map { it.trim() }) {
            if (rawLine.isEmpty()) continue

            // Every block below is guarded by handled being false, so the order of the blocks is
            // their precedence.
            var handled = false
            println("Processing line: $rawLine")

            run {
                // All ordered pairs of the distinct digits before the keyword, doubles included. A
                // set of n digits gives n×n numbers, so "123" with 500 gives 11, 12, 13, 21, 22,
                // 23, 31, 32 and 33, each at 500.
                val m = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:\?\?\?\?\?\?|\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                if (m != null) {
                    val digits = distinctDigits(m.groupValues[1])
                    // toInt throws for an amount beyond the Int range, and that exception ends
                    // parse.
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (x in digits) for (y in digits) add("$x$y")
                    }
                    if (addGenerated(rawLine, gen, amt)) handled = true
                }
            }

            if (!handled) run {
                // Same shape but without doubles: "123" gives 12, 13, 21, 23, 31 and 32, so n
                // digits give n×(n−1) numbers.
                val m = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                if (m != null) {
                    val digits = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (x in digits) for (y in digits) if (x != y) add("$x$y")
                    }
                    if (addGenerated(rawLine, gen, amt)) handled = true
                }
            }

            if (!handled) run {
                // Pairs each left digit with each right digit in both orders, and adds a pair of
                // equal digits once. Left "12" and right "3" give 13, 31, 23 and 32. Unlike the
                // other blocks, the left part here takes plain digits only, with no separators.
                val m = Regex("""^(\d+)\s*[\-=.\s]?\s*(?:\?\?\?\?|\?\?\?)\s*[\-=.\s]?\s*(\d+)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                if (m != null) {
                    val left = distinctDigits(m.groupValues[1])
                    val right = distinctDigits(m.groupValues[2])
                    val amt = m.groupValues[3].toInt()
                    val gen = buildSet {
                        for (x in left) for (y in right) {
                            if (x != y) {
                                add("$x$y")
                                add("$y$x")
                            } else add("$x$y")
                        }
                    }
                    if (addGenerated(rawLine, gen, amt)) handled = true
                }
            }

            if (!handled) run {
                // Each target digit becomes the first digit with all ten digits after it. Target 5
                // gives 50 to 59, ten numbers per target.
                val m = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:\?\?\?\?|\?\?\?\?|T)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                if (m != null) {
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (t in targets) for (d in ALL_DIGITS) add("$t$d")
                    }
                    if (addGenerated(rawLine, gen, amt)) handled = true
                }
            }

            if (!handled) run {
                // Each target digit becomes the second digit, so target 5 gives 05, 15 and so on
                // up to 95.
                val m = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:\?\?\?\?\?|\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                if (m != null) {
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (t in targets) for (d in ALL_DIGITS) add("$d$t")
                    }
                    if (addGenerated(rawLine, gen, amt)) handled = true
                }
            }

            if (!handled) run {
                // Picks every number from 00 to 99 whose digit sum ends in the given digit. For 3
                // that is 03, 12, 21 and 30 (sum 3) plus 49, 58, 67, 76, 85 and 94 (sum 13),
                // always ten numbers per digit.
                val m = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:\?\?\?\?\?|B|BK)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                if (m != null) {
                    val breaks = distinctDigits(m.groupValues[1]).map { it.digitToInt() }
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (b in breaks) {
                            for (i in 0..99) {
                                val s = i.toString().padStart(2, '0')
                                val sum = s[0].digitToInt() + s[1].digitToInt()
                                if (sum % 10 == b) add(s)
                            }
                        }
                    }
                    if (addGenerated(rawLine, gen, amt)) handled = true
                }
            }

            if (!handled) run {
                // Picks every number containing a target digit in either place. Target 5 gives 19
                // numbers, because the set keeps 55 only once.
                val m = Regex("""^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(?:\?\?\?|\?\?|P)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                if (m != null) {
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[2].toInt()
                    val gen = buildSet {
                        for (t in targets) {
                            for (i in 0..99) {
                                val s = i.toString().padStart(2, '0')
                                if (t in s) add(s)
                            }
                        }
                    }
                    if (addGenerated(rawLine, gen, amt)) handled = true
                }
            }

            // Target digits combined with even or odd digits in front and/or behind
            if (!handled) run {
                val m = Regex(
                    """^([\d.,/*\s-]+)\s*[\-=.\s]?\s*(\?\?\?\?\?\?\?\?\?\?|\?\?\?\?\?\?\?\?\?\?\?|\?\?\?\?\?\?\?\?\?\?\?\?|\?\?\?\?\?\?\?\?|\?\?\?\?\?\?\?\?\?|\?\?\?\?\?\?\?\?\?\?|\?\?\?\?\?\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""",
                    RegexOption.IGNORE_CASE
                ).matchEntire(rawLine)

                if (m != null) {
                    val keyword = m.groupValues[2]
                    // When the captured keyword matches none of the branches, gen stays empty.
                    val targets = distinctDigits(m.groupValues[1])
                    val amt = m.groupValues[3].toInt()
                    val gen = mutableSetOf<String>()

                    when (keyword) {
                        "?????????" -> attachBack(targets, gen,ODD_DIGITS)
                        "??????????" -> attachFront(targets, gen,EVEN_DIGITS)
                        "????????" -> attachFront(targets, gen, ODD_DIGITS)
                        "????????????" -> {
                            // Both attachments go into one set, so a number they share is kept
                            // once. Target 4 with even digits gives 04, 24, 44, 64, 84, 40, 42, 46
                            // and 48.
                            attachFront(targets, gen, EVEN_DIGITS)
                            attachBack(targets, gen, EVEN_DIGITS)
                        }
                        "???????????" -> attachBack(targets, gen, EVEN_DIGITS)
                        else -> {}
                    }

                    if (addGenerated(rawLine, gen, amt)) handled = true
                }
            }

            // Fixed number sets
            if (!handled) run {
                // Lines holding only a keyword and an amount map to a fixed list. The patterns are
                // tried in list order, and the first that matches with an amount of at least 100
                // wins, so list order decides between patterns that accept the same line.
                val pairs = listOf(
                    Regex("""^(?:\?\?\?\?\?\?|\?\?\?\?\?\?|\?\?\?\?\?\?|N)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to NAKHAT_NUMBERS,
                    Regex("""^(?:\?\?\?\?\?|\?\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to NYI_KO_NUMBERS,
                    Regex("""^(?:\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to NYI_NUMBERS,
                    Regex("""^(?:\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to KO_NUMBERS,
                    Regex("""^(?:\?\?\?\?|Power|P)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to POWER_NUMBERS,
                    Regex("""^(?:\?\?\?\?\?\?\?|\?\?\?\?|\?\?\?\?\?|\?\?\?|\?\?\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to DOUBLES_NUMBERS,
                    Regex("""^(?:\?\?\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to SON_SON_NUMBERS,
                    Regex("""^(?:\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to MA_MA_NUMBERS,
                    Regex("""^(?:\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to SON_MA_NUMBERS,
                    Regex("""^(?:\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to MA_SON_NUMBERS,
                    Regex("""^(?:\?\?\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to SON_PUU_NUMBERS,
                    Regex("""^(?:\?\?\?\?)\s*[\-=.\s]?\s*(\d{3,})$""", RegexOption.IGNORE_CASE) to (ODD_DIGITS.map { it + it })
                )

                for ((rx, nums) in pairs) {
                    val m = rx.matchEntire(rawLine)
                    if (m != null) {
                        val amt = m.groupValues[1].toInt()
                        // A match whose amount is under 100 does not break, so the remaining
                        // patterns still get a chance at the line.
                        if (addGenerated(rawLine, nums.toSet(), amt)) {
                            handled = true
                            break
                        }
                    }
                }
            }

            // Multi-line set. While two-digit numbers wait, a bare amount closes their queue below.
            if (!handled && pendingNumbers.isEmpty() && rawLine.matches("""^\d{3,}$""".toRegex())) {
                // A bare amount with an empty queue is held as a digit set, and a second such line
                // replaces the one stored before it.
                pendingSetNumbers = rawLine
                pendingOriginalLine = rawLine
                handled = true
            }

            if (!handled) pendingSetNumbers?.let { setLine ->
                run {
                    // Builds all ordered pairs of the stored digits, doubles included, and joins
                    // the set line and this line with a space as the source text. No 100 minimum
                    // applies here, unlike addGenerated.
                    val m = Regex("""^(?:\?\?\?\?\?\?|\?\?\?\?)\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                    if (m != null) {
                        val amt = m.groupValues[1].toInt()
                        val digits = distinctDigits(setLine)
                        val gen = buildSet { for (x in digits) for (y in digits) add("$x$y") }
                        val combinedOriginal = "$pendingOriginalLine $rawLine"
                        gen.forEach { successfulPlusItems += ParsedItem(pad2(it), amt, combinedOriginal) }
                        pendingSetNumbers = null
                        pendingOriginalLine = null
                        handled = true
                    }
                }
                if (!handled) run {
                    // Same as the previous block but without doubles, so stored "123" gives six
                    // numbers.
                    val m = Regex("""^(?:\?\?\?)\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                    if (m != null) {
                        val amt = m.groupValues[1].toInt()
                        val digits = distinctDigits(setLine)
                        val gen = buildSet { for (x in digits) for (y in digits) if (x != y) add("$x$y") }
                        val combinedOriginal = "$pendingOriginalLine $rawLine"
                        gen.forEach { successfulPlusItems += ParsedItem(pad2(it), amt, combinedOriginal) }
                        pendingSetNumbers = null
                        pendingOriginalLine = null
                        handled = true
                    }
                }
            }

            // Numbers with amount, reverse marker and a second amount for the reversed numbers
            if (!handled && pendingNumbers.isEmpty()) {
                // Each two-digit number gets the first amount and its reversal gets the second.
                // Example: "12 34 500 r 300" gives 12/500, 21/300, 34/500 and 43/300. A double
                // such as 11 has no distinct reversal, so it gets the first amount twice.
                val m = Regex(
                    """^((?:\d{2}(?:[\s.,\/\-*=]|\?\?\?)*)+?)\s*(?:[\s.,\/\-=*]|\?\?\?)*\s*(\d{3,})\s*(?:[\s.,\/\-=*]|\?\?\?)*(${REVERSE_MARKERS.pattern})\s*(?:[\s.,\/\-=*]|\?\?\?)*(\d{3,})$""",
                    RegexOption.IGNORE_CASE
                ).matchEntire(rawLine)

                if (m != null) {
                    val numbers = """\d{2}""".toRegex().findAll(m.groupValues[1]).map { it.value }.toList()
                    val amt1 = m.groupValues[2].toInt()
                    val amt2 = m.groupValues[4].toInt()

                    for (num in numbers) {
                        val rev = num.reversed()
                        if (rev == num) {
                            successfulPlusItems += ParsedItem(pad2(num), amt1, rawLine)
                            successfulPlusItems += ParsedItem(pad2(num), amt1, rawLine)
                        } else {
                            successfulPlusItems += ParsedItem(pad2(num), amt1, rawLine)
                            successfulPlusItems += ParsedItem(pad2(rev), amt2, rawLine)
                        }
                    }
                    handled = true
                }
            }

            // Numbers with optional reverse keyword
            if (!handled && pendingNumbers.isEmpty()) {
                // Example: "12 34 500" gives 12 and 34 at 500. "12 34 r 500" also adds the
                // reversals 21 and 43 at the same amount, and a double like 22 is added twice.
                val m = Regex(
                    """^((?:\d{2}(?:[\s.,\/\-*=]|\?\?\?)*)+?)\s*(?:[\s.,\/\-=*]|\?\?\?)*(${REVERSE_MARKERS.pattern})?\s*(?:[\s.,\/\-=*]|\?\?\?)*(\d{3,})$""",
                    RegexOption.IGNORE_CASE
                ).matchEntire(rawLine)

                if (m != null) {
                    val numbers = """\d{2}""".toRegex().findAll(m.groupValues[1]).map { it.value }.toList()
                    // Reverse mode also turns on when a marker match is found anywhere inside the
                    // numbers part, not only in the captured marker group.
                    val hasReverse = m.groupValues[2].isNotBlank() || REVERSE_MARKERS.containsMatchIn(m.groupValues[1])
                    val amt = m.groupValues[3].toInt()

                    for (num in numbers) {
                        val rev = num.reversed()
                        if (hasReverse) {
                            if (rev == num) {
                                successfulPlusItems += ParsedItem(pad2(num), amt, rawLine)
                                successfulPlusItems += ParsedItem(pad2(num), amt, rawLine)  // 2x
                            } else {
                                successfulPlusItems += ParsedItem(pad2(num), amt, rawLine)
                                successfulPlusItems += ParsedItem(pad2(rev), amt, rawLine)
                            }
                        } else {
                            successfulPlusItems += ParsedItem(pad2(num), amt, rawLine)
                        }
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Numbers, amount, then reverse marker at the end
            if (!handled && pendingNumbers.isEmpty()) {
                // Covers a marker after the amount, as in "12 34 500r", which gives 12, 21, 34 and
                // 43 at 500. The previous block needs the line to end in digits, so it cannot take
                // this form.
                val m = Regex(
                    """^((?:\d{2}(?:[\s.,\/\-*=]|\?\?\?)*)+?)\s*(?:[\s.,\/\-=*]|\?\?\?)*(\d{3,})\s*(${REVERSE_MARKERS.pattern})$""",
                    RegexOption.IGNORE_CASE
                ).matchEntire(rawLine)

                if (m != null) {
                    val numbers = """\d{2}""".toRegex().findAll(m.groupValues[1]).map { it.value }.toList()
                    val amt = m.groupValues[2].toInt()
                    for (num in numbers) {
                        val rev = num.reversed()
                        if (rev == num) {
                            successfulPlusItems += ParsedItem(pad2(num), amt, rawLine)
                            successfulPlusItems += ParsedItem(pad2(num), amt, rawLine)
                        } else {
                            successfulPlusItems += ParsedItem(pad2(num), amt, rawLine)
                            successfulPlusItems += ParsedItem(pad2(rev), amt, rawLine)
                        }
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Single number waiting
            if (!handled) """^(\d{2})$""".toRegex().matchEntire(rawLine)?.let { m ->
                pendingNumbers.add(m.groupValues[1])
                // A line of exactly two digits is queued whatever the queue holds. The line is
                // still counted as successful for now, and it is moved to the invalid list at the
                // end if no amount closes it.
                handled = true
            }

            // Pending + normal amount
            if (!handled && pendingNumbers.isNotEmpty()) {
                // The last number and the amount arrive together and the whole queue takes that
                // amount. Example: lines 12, 34 and "56 500" each give 500. The stored text is
                // rebuilt as "number=amount" rather than the raw line. A separator is needed, so a
                // bare amount such as 10000 is left to the block below.
                val m = Regex("""^(\d{2})\s*[.=\-/*\s/]\s*(\d{3,})$""", RegexOption.IGNORE_CASE).matchEntire(rawLine)
                if (m != null) {
                    val lastNum = m.groupValues[1]
                    val amt = m.groupValues[2].toInt()
                    pendingNumbers.add(lastNum)
                    pendingNumbers.forEach { successfulPlusItems += ParsedItem(pad2(it), amt, "$it=$amt") }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Pending + reverse form
            if (!handled && pendingNumbers.isNotEmpty()) {
                // The last number comes with a marker and the amount. Every queued number and its
                // reversal get that amount, and each reversed item stores its own reversed number
                // in its text. Queue 12 then "34 r 500" gives 12, 21, 34 and 43 at 500.
                val pattern = """^(\d{2})\s*[.=\-/*\s/]?\s*(?:${REVERSE_MARKERS.pattern})\s*(\d{3,})$""".toRegex(RegexOption.IGNORE_CASE)
                val m = pattern.matchEntire(rawLine)
                if (m != null) {
                    val lastNum = m.groupValues[1]
                    val amt = m.groupValues[2].toInt()
                    pendingNumbers.add(lastNum)
                    pendingNumbers.forEach { num ->
                        val n = pad2(num)
                        val rev = n.reversed()
                        if (rev == n) {
                            successfulPlusItems += ParsedItem(n, amt, "$n=$amt")
                            successfulPlusItems += ParsedItem(n, amt, "$n=$amt")
                        } else {
                            successfulPlusItems += ParsedItem(n, amt, "$n=$amt")
                            successfulPlusItems += ParsedItem(rev, amt, "$rev=$amt")
                        }
                    }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Standalone amount after pending
            if (!handled && pendingNumbers.isNotEmpty()) {
                // Closes the queue with a bare amount, optionally led by a dash or equals sign:
                // queue 12, 34 then "=500" gives both at 500.
                val m = Regex("""^[\-=]?\s*(\d{3,})$""").matchEntire(rawLine)
                if (m != null) {
                    val amt = m.groupValues[1].toInt()
                    pendingNumbers.forEach { successfulPlusItems += ParsedItem(pad2(it), amt, "$it=$amt") }
                    pendingNumbers.clear()
                    handled = true
                }
            }

            // Lines are recorded in input order, each exactly once, as successful or invalid.
            if (handled) {
                if (!isSingleLineCheck) successfulLines.add(rawLine)
            } else {
                invalidLines.add(rawLine)
            }
        }

        // Entries still waiting for an amount or a keyword gave nothing, so their lines are invalid.
        for (line in pendingNumbers + listOfNotNull(pendingOriginalLine)) {
            // Each queued value is the whole trimmed line, so it equals the entry added to
            // successfulLines and remove finds it. In check mode that list is empty, so only
            // invalidLines grows.
            successfulLines.remove(line)
            invalidLines.add(line)
        }

        // Merging only regroups the raw items, so the total equals the sum of all raw items'
        // amounts.
        val aggregated = aggregateAndSort(successfulPlusItems)
        val total = aggregated.sumOf { it.amount }

        // The raw items are passed as a fresh ArrayList copy, so later changes to the local list
        // cannot reach the result.
        return ParseResult(aggregated, ArrayList(successfulPlusItems), invalidLines, successfulLines, total)
    }
}
