package com.example.dnsbenchmark

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Answers every query on 127.0.0.1:53 with its own bytes, ID included; 127.0.0.2 has no responder
    private val responder = DatagramSocket(InetSocketAddress("127.0.0.1", 53)).also { socket ->
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            runCatching {
                while (true) {
                    val query = DatagramPacket(buf, buf.size).also { socket.receive(it) }
                    // Only query.length bytes of buf go back, so a shorter query after a longer
                    // one echoes none of the older bytes.
                    socket.send(DatagramPacket(buf, query.length, query.socketAddress))
                }
            }
        }
    }

    private val ipField = hasSetTextAction() and hasText("Список IP (каждый с новой строки)")

    @After fun stopResponder() = responder.close()

    /**
     * Polls until at least one node matches and fails after timeoutMs; an empty match gives an
     * empty list rather than an exception.
     */
    private fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 5_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    // The screen shows once the stored settings are loaded
    private fun screen() = waitFor(ipField)

    private fun startRun(ips: String) {
        rule.onNode(ipField).performTextReplacement(ips)
        rule.onNodeWithText("Запустить тест").performClick()
    }

    /**
     * Ten seconds leaves room for the timeouts of an unanswered server before the save status
     * appears.
     */
    private fun awaitSaved() = waitFor(hasText("💾", substring = true), 10_000)

    /**
     * The app's external files folder, where saveToExternalStorage writes.
     */
    private fun savedFiles() = rule.activity.getExternalFilesDir(null)!!.listFiles()!!.toList()

    @Test fun startOpensBenchmarkScreen() {
        screen()
        rule.onNode(ipField).assertIsDisplayed()
        rule.onNodeWithContentDescription("Настройки").assertIsDisplayed()
    }

    @Test fun runListsWorkingServersSavesAndCopiesThem() {
        screen()
        // The "junk" line is dropped by parsing, so the run covers two servers, hence "/2" in the
        // progress text.
        startRun("127.0.0.1\n127.0.0.2\njunk")
        // 127.0.0.2 keeps the run going for three timeouts
        rule.onNodeWithText("Запустить тест").assertIsNotEnabled()
        rule.onNodeWithText("/2", substring = true).assertIsDisplayed()
        awaitSaved()
        rule.onNodeWithText("127.0.0.1").assertIsDisplayed()
        // 3/3 is the echo server's stability with the default three pings.
        rule.onNodeWithText("3/3").assertIsDisplayed()
        rule.onNodeWithText(" мс", substring = true).assertIsDisplayed()
        // Hidden by default because it had no replies.
        rule.onNodeWithText("127.0.0.2").assertDoesNotExist()
        // The single saved file, in the default TXT format, holds only the answering server.
        assertEquals("127.0.0.1", savedFiles().single().readText())

        rule.onNodeWithText("Показать все").performClick()
        rule.onNodeWithText("127.0.0.2").assertIsDisplayed()
        rule.onNodeWithText("0/3").assertIsDisplayed()
        // The failed row shows the tester's error text, which is expected to mention a timeout.
        rule.onNodeWithText("time", substring = true, ignoreCase = true).assertIsDisplayed()

        rule.onNodeWithText("Копировать").performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("127.0.0.1", clip.getItemAt(0).text.toString())
    }

    @Test fun emptyFieldGivesStatusAndNoRun() {
        screen()
        rule.onNodeWithText("Запустить тест").performClick()
        rule.onNodeWithText("❌ Нет корректных IP в списке").assertIsDisplayed()
        assertEquals(emptyList<File>(), savedFiles())
    }

    @Test fun importFillsFieldFromPickedFile() {
        screen()
        // Duplicates, padding and a non-IP line leave two addresses, written one to a line in the
        // field.
        pick("198.51.100.7\n 192.0.2.1 \n198.51.100.7\nnot an ip")
        waitFor(hasText("✅ Загружено 2 IP"))
        rule.onNode(ipField and hasText("198.51.100.7\n192.0.2.1")).assertExists()

        // A file with no valid IP leaves the field as it was.
        pick("not an ip")
        waitFor(hasText("❌ Нет корректных IP в файле"))
        rule.onNode(ipField and hasText("198.51.100.7\n192.0.2.1")).assertExists()

        pick(null)
        waitFor(hasText("❌ Ошибка", substring = true))
    }

    // null: the picked file is gone before it is read
    private fun pick(content: String?) {
        rule.onNodeWithText("Импорт списка из файла").performClick()
        // With null the temp file is deleted at once, so the URI points at nothing and reading
        // fails.
        val file = File.createTempFile("ips", ".txt").apply { if (content != null) writeText(content) else delete() }
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("text/*", request.type)
        // Feeds the picker result back directly, since Robolectric starts no real picker.
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * NATIVE graphics mode makes draw produce real pixels for backgroundPixel.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsSwitchThemeAndPersistPingCount() {
        screen()
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Тёмная").performClick()
        val pingCount = rule.onNode(hasSetTextAction() and hasText("Количество пингов"))
        pingCount.performTextReplacement("5")
        pingCount.performTextReplacement("0") // not positive: 5 stays
        rule.onNodeWithText("Готово").performClick()
        // Waits for the benchmark screen to come back after Done.
        screen()
        assertEquals(darkColorScheme().background.toArgb(), backgroundPixel())

        // Recreating the activity shows that theme and ping count come from storage, not only from
        // memory.
        rule.activityRule.scenario.recreate()
        screen()
        assertEquals(darkColorScheme().background.toArgb(), backgroundPixel())
        startRun("127.0.0.1")
        awaitSaved()
        // Five pings against the echo server give 5/5, so the saved ping count took effect.
        rule.onNodeWithText("5/5").assertIsDisplayed()
    }

    // A pixel of the empty results list at the bottom of the content, where the Surface shows
    private fun backgroundPixel(): Int {
        val content = rule.activity.findViewById<View>(android.R.id.content)!!
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { content.draw(Canvas(bitmap)) }
        return bitmap.getPixel(content.width / 2, content.height - 2)
    }

    @Test fun linkButtonOpensItsAddress() {
        screen()
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Telegram").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(TELEGRAM_URL, intent.dataString)
    }
}
