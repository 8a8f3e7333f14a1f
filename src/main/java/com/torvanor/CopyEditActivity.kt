/*
 * Provides a one-screen text editor that pastes from and copies to the system clipboard, replaces
 * search tokens in the text, and appends a suffix taken from a template line to nearby bare-number
 * lines. onCreate inflates the layout, binds the views into the lateinit fields and then wires
 * each button to one handler. Every handler reads and rewrites the etContent field, so they can
 * run in any order. Pasting maps certain symbols to R first, which lets the R-based template regex
 * match lines pasted with those symbols. The two fill handlers share the regexes and
 * extractSuffix, and differ only in which template line they pick and which way they walk.
 */
package com.torvanor

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class CopyEditActivity : AppCompatActivity() {

    /**
     * Bound in initializeViews; reading any of these lateinit fields before onCreate has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var etContent: EditText
    private lateinit var etSearch: EditText
    private lateinit var etReplace: EditText
    private lateinit var btnPast: Button
    private lateinit var btnCopy: Button
    private lateinit var btnReplace: Button
    private lateinit var btnClear: Button
    private lateinit var btnFillAbove: Button
    private lateinit var btnFillBelow: Button

    // A number (possibly dotted/spaced) followed by R, = or - and another number, e.g. "05 R 500"
    private val templatePattern = Regex("^\\d+(?:[.\\s]*\\d+)*\\s*[Rr=\\-]\\s*\\d+.*")

    // A number on its own, without any suffix
    private val bareNumberPattern = Regex("^\\d+(?:[.\\s]*\\d+)*$")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initializeViews, because findViewById searches the
        // inflated content view.
        setContentView(R.layout.activity_copy_edit)
        initializeViews()
        // Listeners are attached after binding, because setupListeners dereferences the lateinit
        // buttons.
        setupListeners()
    }

    private fun initializeViews() {
        etContent = findViewById(R.id.etContent)
        etSearch = findViewById(R.id.etSearchText)
        etReplace = findViewById(R.id.etReplaceText)
        btnPast = findViewById(R.id.btnPast)
        btnCopy = findViewById(R.id.btnCopy)
        btnReplace = findViewById(R.id.btnReplace)
        btnClear = findViewById(R.id.btnClear)
        btnFillAbove = findViewById(R.id.btnFillAbove)
        btnFillBelow = findViewById(R.id.btnFillBelow)
    }

    private fun setupListeners() {
        btnPast.setOnClickListener { pasteFromClipboard() }
        btnCopy.setOnClickListener { copyToClipboard() }
        btnReplace.setOnClickListener { applyReplacement() }
        btnClear.setOnClickListener { clearAllText() }
        btnFillAbove.setOnClickListener { fillAbove() }
        btnFillBelow.setOnClickListener { fillBelow() }
    }

    private fun pasteFromClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboard.primaryClip
        // Only the first clip item is used, and coerceToText turns non-text items such as URIs
        // into text; a null clip or zero items yields null.
        val clipText = if (clipData != null && clipData.itemCount > 0) {
            clipData.getItemAt(0)?.coerceToText(this)?.toString()
        } else {
            null
        }

        if (!clipText.isNullOrEmpty()) {
            val normalized = normalizeSymbols(clipText)
            // The pasted text replaces the whole content rather than going in at the cursor, and
            // trimEnd drops trailing spaces and newlines, so no trailing empty line reaches the
            // fill handlers.
            etContent.setText(normalized.trimEnd())
            Toast.makeText(this, "Clipboard ?? Paste ?????????????", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Clipboard ??? data ?????????", Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyToClipboard() {
        val text = etContent.text.toString()
        // Empty or whitespace-only text is not copied; any other text is copied as is, surrounding
        // whitespace included.
        if (text.isBlank()) {
            Toast.makeText(this, "??????????????? Copy ??????", Toast.LENGTH_SHORT).show()
            return
        }

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("copy_edit", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Copy ?????????????", Toast.LENGTH_SHORT).show()
    }

    private fun applyReplacement() {
        val content = etContent.text.toString()
        if (content.isEmpty()) {
            Toast.makeText(this, "???????????", Toast.LENGTH_SHORT).show()
            return
        }

        val searchRaw = etSearch.text.toString()
        if (searchRaw.isEmpty()) {
            Toast.makeText(this, "??????????? ??????", Toast.LENGTH_SHORT).show()
            return
        }

        // A search string of only whitespace trims to nothing and yields no tokens, which is
        // caught here.
        val tokens = parseTokens(searchRaw)
        if (tokens.isEmpty()) {
            Toast.makeText(this, "??????????? ??????", Toast.LENGTH_SHORT).show()
            return
        }

        val replaceText = etReplace.text.toString()
        // Tokens are replaced one after another on the running result, case-sensitively, so a
        // replacement text that contains a later token gets replaced again; an empty replacement
        // deletes every token.
        var result = content
        for (token in tokens) {
            result = result.replace(token, replaceText, ignoreCase = false)
        }

        etContent.setText(result)
        // Both inputs are cleared only after a successful replacement, so a rejected attempt keeps
        // what the user typed.
        etSearch.text?.clear()
        etReplace.text?.clear()
        Toast.makeText(this, "?????????????????", Toast.LENGTH_SHORT).show()
    }

    private fun clearAllText() {
        // Only the content field is cleared; the search and replace fields keep their text.
        etContent.setText("")
        Toast.makeText(this, "???????????????????????", Toast.LENGTH_SHORT).show()
    }

    // Maps symbols that stand in for the "R" separator to a plain "R"
    private fun normalizeSymbols(raw: CharSequence): String {
        // Every occurrence anywhere in the text is replaced, not only one in separator position.
        return raw.toString()
            .replace("@", "R")
            .replace("\uFFFD", "R")
            .replace("??", "R")
    }

    // Splits the search input on the first delimiter found; a run of only special
    // characters is split into single characters
    private fun parseTokens(raw: String): List<String> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()

        // Delimiters are tried in this priority order and only the first one present is used, e.g.
        // "a,b c" splits on the comma into "a" and "b c", keeping the space inside the second
        // token.
        val delimiters = listOf("\n", ",", " ", "|")
        for (delim in delimiters) {
            if (trimmed.contains(delim)) {
                return trimmed.split(delim)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            }
        }

        // Without a delimiter, "@#" becomes the tokens "@" and "#", while a single symbol or any
        // text containing a letter or digit stays one token.
        val isSpecialOnly = trimmed.all { !it.isLetterOrDigit() }
        return if (isSpecialOnly && trimmed.length > 1) {
            trimmed.map { it.toString() }
        } else {
            listOf(trimmed)
        }
    }

    private fun hasTemplate(line: String): Boolean {
        // matches needs the whole line to fit, but the trailing .* accepts anything after the
        // second number, so "05 R 500 kg" counts as a template.
        return templatePattern.matches(line)
    }

    private fun isBareNumber(line: String): Boolean {
        // Dots and spaces are allowed between digit groups, so "12.34" and "12 34" are bare
        // numbers, while "12a" and "12." are not.
        return bareNumberPattern.matches(line)
    }

    // Returns the part of the line from the first separator on, or null if there is no leading number
    private fun extractSuffix(line: String): String? {
        val trimmed = line.trim()
        // For "05 R 500" the first separator is the R at index 3, so the suffix is "R 500"; a
        // separator at index 0 also gives null.
        val separatorIndex = trimmed.indexOfFirst { it == '=' || it == '-' || it == 'R' || it == 'r' }
        return if (separatorIndex > 0) {
            trimmed.substring(separatorIndex)
        } else {
            null
        }
    }

    private fun fillAbove() {
        val content = etContent.text.toString()
        if (content.isEmpty()) {
            Toast.makeText(this, "???????????", Toast.LENGTH_SHORT).show()
            return
        }

        // lines() splits on any line break and joinToString later rejoins with "\n", so CRLF
        // content comes back with plain newlines.
        val lines = content.lines().toMutableList()
        // The last template line is the anchor for filling upward, so with several templates only
        // the lines directly above the final one change.
        val templateIndex = lines.indexOfLast { hasTemplate(it.trim()) }
        if (templateIndex == -1) {
            Toast.makeText(this, "????? ??????? (????: 05 R 500)", Toast.LENGTH_SHORT).show()
            return
        }

        val suffixTemplate = lines[templateIndex].trim()
        val suffix = extractSuffix(suffixTemplate) ?: run {
            Toast.makeText(this, "Suffix ??? ???????", Toast.LENGTH_SHORT).show()
            return
        }

        // Walks upward and stops at the first empty, template or non-number line, e.g. "07", "06",
        // "05 R 500" gives "07R 500" and "06R 500"; no space is put between number and suffix.
        var idx = templateIndex - 1
        while (idx >= 0) {
            val line = lines[idx].trim()
            if (line.isEmpty() || hasTemplate(line) || !isBareNumber(line)) break
            // Only changed lines are stored trimmed; lines outside the run keep their original
            // spacing.
            lines[idx] = line + suffix
            idx--
        }

        etContent.setText(lines.joinToString("\n"))
        Toast.makeText(this, "?????? ???????????? ??????????????", Toast.LENGTH_SHORT).show()
    }

    private fun fillBelow() {
        val content = etContent.text.toString()
        if (content.isEmpty()) {
            Toast.makeText(this, "???????????", Toast.LENGTH_SHORT).show()
            return
        }

        val lines = content.lines().toMutableList()
        // The first template line is the anchor here, so filling downward stops before any later
        // template.
        val templateIndex = lines.indexOfFirst { hasTemplate(it.trim()) }
        if (templateIndex == -1) {
            Toast.makeText(this, "????? ??????? (????: 05 R 500)", Toast.LENGTH_SHORT).show()
            return
        }

        val suffixTemplate = lines[templateIndex].trim()
        val suffix = extractSuffix(suffixTemplate) ?: run {
            Toast.makeText(this, "Suffix ??? ???????", Toast.LENGTH_SHORT).show()
            return
        }

        // Walks downward with the same stop rules, e.g. "05 R 500", "06", "" gives "06R 500" and
        // leaves the empty line alone.
        var idx = templateIndex + 1
        while (idx < lines.size) {
            val line = lines[idx].trim()
            if (line.isEmpty() || hasTemplate(line) || !isBareNumber(line)) break
            lines[idx] = line + suffix
            idx++
        }

        etContent.setText(lines.joinToString("\n"))
        Toast.makeText(this, "??????? ???????????? ??????????????", Toast.LENGTH_SHORT).show()
    }
}
