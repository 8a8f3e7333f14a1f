/*
 * Exercises CopyEditActivity's text buttons. Each test sets the etContent field, clicks a button
 * through press and reads the field back. JUnit creates a fresh instance per test method, so every
 * test gets a newly built activity, and the clipboard comes from that activity.
 */
package com.torvanor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CopyEditActivityTest {

    private val screen = Robolectric.buildActivity(CopyEditActivity::class.java).setup().get()
    private val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun view(id: Int) = screen.findViewById<TextView>(id)

    private fun content() = view(R.id.etContent).text.toString()

    /**
     * With content null, the field keeps whatever an earlier press left, and the last check of
     * missingSearchOrTemplateChangesNothing relies on that.
     */
    private fun press(id: Int, content: String? = null): String {
        if (content != null) view(R.id.etContent).text = content
        view(id).performClick()
        return content()
    }

    @Test
    fun pasteNormalisesSeparators() {
        clipboard.setPrimaryClip(ClipData.newPlainText("bets", "12@500\n"))
        assertEquals("12R500", press(R.id.btnPast))
    }

    @Test
    fun copyPutsTextOnClipboard() {
        press(R.id.btnCopy, "12R500")
        assertEquals("12R500", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun replaceSwapsEachSearchToken() {
        // Search tokens are split on spaces, so '.' and '*' are each replaced by '-'.
        view(R.id.etSearchText).text = ". *"
        view(R.id.etReplaceText).text = "-"
        assertEquals("12-34-56", press(R.id.btnReplace, "12.34*56"))
        assertEquals("", view(R.id.etSearchText).text.toString())
        assertEquals("", view(R.id.etReplaceText).text.toString())
    }

    @Test
    fun clearEmptiesText() {
        assertEquals("", press(R.id.btnClear, "12 R 500"))
    }

    @Test
    fun fillAboveAndBelowUseTheTemplateSuffix() {
        // Each bare number takes the template's text after its number, trimmed. Fill above reads
        // the template below the numbers, and fill below reads the one above. So '05 R 500' adds
        // 'R 500' with no space, giving '12R 500'.
        assertEquals("12R 500\n34R 500\n05 R 500", press(R.id.btnFillAbove, "12\n34\n05 R 500"))
        assertEquals("05 R 500\n12R 500\n34R 500", press(R.id.btnFillBelow, "05 R 500\n12\n34"))
    }

    @Test
    fun missingSearchOrTemplateChangesNothing() {
        assertEquals("12.34", press(R.id.btnReplace, "12.34"))
        // With no search text, Replace leaves the content as it was and only shows a toast.
        assertEquals("??????????? ??????", ShadowToast.getTextOfLatestToast())
        assertEquals("12\n34", press(R.id.btnFillAbove, "12\n34"))
        assertEquals("????? ??????? (????: 05 R 500)", ShadowToast.getTextOfLatestToast())
        assertEquals("12\n34", press(R.id.btnFillBelow))
    }
}
