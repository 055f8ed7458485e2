package ru.lannerel.journalteacher

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Rule
import org.junit.runner.RunWith

/** A job's test: the app from MainActivity against the stand-in school server. */
@RunWith(AppTestRunner::class)
abstract class UiTest {
    /** The stand-in server offers an app update (J8); the other jobs' tests start without the offer. */
    open val updateOffered: Boolean get() = false

    @get:Rule(order = 0) val school = SchoolRule { it.appVersion.available = updateOffered }
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    val vm: MainViewModel get() = ui.activity.vm

    /** Waits (up to 30 s of real time: the server answers on its own threads) for [text] to show. */
    fun waitFor(text: String, substring: Boolean = true) {
        ui.waitUntil(30_000) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        ui.onAllNodesWithText(text, substring)[0].performClick()
    }

    fun type(label: String, text: String) {
        ui.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    fun logIn(login: String, password: String) {
        waitFor("Войти")
        type("Логин", login)
        type("Пароль", password)
        click("Войти")
    }
}
