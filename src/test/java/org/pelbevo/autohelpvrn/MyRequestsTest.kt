package org.pelbevo.autohelpvrn

import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MyRequestsTest {
    init { ApiServerStub.start() }

    // Coroutines resume on the main thread after a network reply, as with the app's main dispatcher.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Before
    fun device() {
        ApiServerStub.reset()
        // Matches the owner in addHelp below, so only that device's requests are listed.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "dev-my")
    }

    private fun openList(waitFor: String) {
        rule.onNodeWithText("Мои заявки").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(waitFor).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun addHelp(device: String, text: String) =
        ApiServerStub.addHelp(HelpRequest(device, "89001234567", text, 0.0, 0.0, "ул. Плехановская, 10"))

    @Test
    fun closingARequestShowsItClosed() {
        addHelp("dev-my", "Пробито колесо")
        addHelp("dev-other", "Чужая заявка")
        openList("Пробито колесо")
        rule.onNodeWithText("Чужая заявка").assertDoesNotExist()
        rule.onNodeWithText("Опубликовано").assertExists()
        rule.onNodeWithText("Закрыть").performClick()
        // Reopening the tab reloads from the server, which now holds the request as closed.
        openList("Помощь оказана")
        rule.onNodeWithText("Закрыть").assertDoesNotExist()
        assertEquals("closed", ApiServerStub.helpRequests.first().item.status)
    }

    @Test
    fun refusedCloseShowsTheServersMessage() {
        addHelp("dev-my", "Пробито колесо")
        openList("Пробито колесо")
        // The card still shows the request while the server no longer has it, so the close is
        // refused and the server's message is shown.
        ApiServerStub.reset() // the request is gone from the server
        rule.onNodeWithText("Закрыть").performClick()
        openList("❌ Ошибка: Заявка не найдена")
    }

    @Test
    @Config(qualifiers = "h2000dp") // every card on screen at once
    fun statusLabels() {
        fun req(id: Int, status: String?, text: String? = null) = UserRequest("$id", "01.05.2025 10:00", "d$id", status, text)
        // Statuses the stub never produces: null, "moved" with its own text, and an unknown one.
        val body = Gson().toJson(UserRequestsResponse("ok", listOf(
            req(1, "pending"), req(2, "rejected"), req(4, "active"), req(5, null),
            req(6, "moved", "Перенесена"), req(7, "odd"))))
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(body)
        }
        server.start()
        val api = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)
        // The app's client is set by MainActivity; point it at this server for the odd statuses.
        MainActivity.apiService = api
        try {
            openList("Ожидает модерации")
            // "moved" shows the request's own text, and an unknown status shows Неизвестно.
            for (label in listOf("Отклонена", "Перенесена", "Неизвестно"))
                rule.onNodeWithText(label).assertExists()
            // "active" and a missing status read as published; only those two can be closed
            rule.onAllNodesWithText("Опубликовано").assertCountEquals(2)
            rule.onAllNodesWithText("Закрыть").assertCountEquals(2)
        } finally {
            // Shut down even when an assertion fails.
            server.shutdown()
        }
    }
}
