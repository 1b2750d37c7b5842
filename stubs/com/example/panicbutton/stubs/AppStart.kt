package com.example.panicbutton.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.panicbutton.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start in this host (README: mvn -B -q test -Dtest=AppStart): Robolectric launches
 * MainActivity, with the stand-ins of stubs/ joined as in the tests and the update server up, and
 * prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = UpdateServerStandIn.start(RuntimeEnvironment.getApplication())
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            runCatching {
                compose.waitUntil(5_000) { compose.onAllNodesWithText("Доступне оновлення").fetchSemanticsNodes().isNotEmpty() }
            }
            val texts = SemanticsMatcher("has text") {
                SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
            }
            compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            }
        } finally {
            server.stop(0)
        }
    }
}
