package com.example.panicbutton.stubs

import androidx.compose.ui.semantics.SemanticsProperties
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
 * The start in this host (see README): Robolectric launches MainActivity with the stand-ins joined
 * as in the tests and the update server up, and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = UpdateServerStandIn.start(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        runCatching { compose.waitUntil(5_000) { compose.onAllNodesWithText("Доступне").fetchSemanticsNodes().isNotEmpty() } }
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        compose.onAllNodes(texts, true).fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        server.stop(0)
    }
}
