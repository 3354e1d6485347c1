/*
 * Draws the benchmark screen, or the settings screen in its place, and keeps all run state in
 * remembered values at this level. The start button turns the field into an IP list and runs
 * DnsTester in parallel with the current settings, updating a progress pair from its callback. It
 * then saves the results on the IO dispatcher and reports the path in the status line. The result
 * rows and the copy button both come from listedResults, so sorting and filtering apply to both.
 * Settings edits write into the shared MutableState and are persisted through onSettingsChange.
 */
package com.example.dnsbenchmark

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.dnsbenchmark.ComposableSingletonsMainActivityKt as Ui
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Links on the settings screen
const val TELEGRAM_URL = "https://t.me/"
const val GITHUB_URL = "https://github.com/"

/**
 * The results as listed: by default only servers that replied at least once. By stability, more
 * replies per request come first, then the lower latency.
 */
internal fun listedResults(results: List<DnsResult>, byStability: Boolean, showAll: Boolean): List<DnsResult> {
    // Servers with zero replies are hidden unless showAll is set; for example, a 0/3 server
    // appears only in the full list.
    val shown = results.filter { showAll || it.successfulReplies > 0 }
    return if (byStability) {
        // The reply ratio decides first, so a 3/3 server (1.0) comes before a 2/3 server (0.67)
        // even when the 2/3 one is faster. Equal ratios fall back to lower latency.
        shown.sortedWith(
            compareByDescending<DnsResult> { it.successfulReplies.toDouble() / it.requestsSent }.thenBy { it.latency }
        )
    } else {
        // Failed servers land last here because their latency is Long.MAX_VALUE, as RulesTest
        // shows.
        shown.sortedBy { it.latency }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DnsBenchmarkScreen(settings: MutableState<AppSettings>, onSettingsChange: (AppSettings) -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // State lives here, so it survives a visit to the settings screen
    val scope = rememberCoroutineScope()
    val inputText = remember { mutableStateOf("") }
    val statusMessage = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<DnsResult>()) }
    // Holds completed to total. Total is set to the IP count, which is at least one, before any
    // run shows the bar, so the progress division never sees zero while running.
    val progress = remember { mutableStateOf(0 to 0) }
    var running by remember { mutableStateOf(false) }
    var byStability by remember { mutableStateOf(false) }
    var showAll by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A cancelled pick gives null; FilePickerLoad writes its states back on Main itself
        if (uri != null) scope.launch(Dispatchers.IO) { FilePickerLoad(context, uri, statusMessage, inputText)() }
    }

    // Done saves through onSettingsChange and closes the screen. Back only closes it, leaving any
    // edits already written into settings.
    if (showSettings) {
        SettingsScreen(settings, onBack = { showSettings = false }) {
            onSettingsChange(it)
            showSettings = false
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.app_name)) },
            actions = { IconButton(onClick = { showSettings = true }, content = Ui.settingsIcon) }
        )
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = Ui.ipListLabel,
                minLines = 3,
                maxLines = 6
            )
            // Accepts any text MIME type; the picked URI is handled by the launcher callback
            // above.
            OutlinedButton(onClick = { picker.launch("text/*") }, Modifier.fillMaxWidth(), content = Ui.importButtonText)
            Button(
                onClick = {
                    scope.launch {
                        val ips = StartTestIpListLoader(inputText)()
                        // An empty list ends the click with a status only: no run, no progress and
                        // no saved file, as emptyFieldGivesStatusAndNoRun checks.
                        if (ips.isEmpty()) {
                            statusMessage.value = "❌ Нет корректных IP в списке"
                            return@launch
                        }
                        running = true
                        progress.value = 0 to ips.size
                        // The settings are read once here, so edits made during a run apply only
                        // to the next one.
                        val s = settings.value
                        // Suspends until every server is tested. Each progress callback launches a
                        // separate coroutine in scope to update the progress pair.
                        results.value = DnsTester().testMultipleServersParallel(
                            ips, s.pingCount, s.timeoutMs, s.delayBetweenPings, s.maxConcurrent
                        ) { completed, total -> scope.launch { StartTestProgressUpdater(completed, total, progress)() } }
                        running = false
                        // Saving runs on the IO dispatcher; a null path means the write failed and
                        // is reported in its place.
                        val path = withContext(Dispatchers.IO) { StartTestPathSaver(context, settings, results)() }
                        statusMessage.value = if (path != null) "💾 Сохранено: $path" else "❌ Не удалось сохранить файл"
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !running
            ) { Text("Запустить тест") }
            // Shows completed/total, for example 1/2 after the first of two servers finishes.
            if (running) {
                val (completed, total) = progress.value
                LinearProgressIndicator({ completed.toFloat() / total }, Modifier.fillMaxWidth())
                Text("$completed/$total")
            }
            if (statusMessage.value.isNotEmpty()) Text(statusMessage.value)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!byStability, { byStability = false }, Ui.byLatencyLabel)
                FilterChip(byStability, { byStability = true }, Ui.byStabilityLabel)
                FilterChip(showAll, { showAll = !showAll }, Ui.showAllLabel)
            }
            // Recomputed on every recomposition from the results and the two chip flags.
            val listed = listedResults(results.value, byStability, showAll)
            val working = listed.filter { it.successfulReplies > 0 }
            Button(
                onClick = {
                    clipboard.setText(AnnotatedString(working.joinToString("\n") { it.ip }))
                    statusMessage.value = "📋 Скопировано ${working.size} IP"
                },
                enabled = working.isNotEmpty(),
                content = Ui.copyButtonText
            )
            // Items are keyed by IP; LazyColumn needs these keys to be unique within listed.
            LazyColumn(Modifier.fillMaxWidth()) {
                @Suppress("UNCHECKED_CAST")
                items(
                    listed.size,
                    key = ResultsItemsKey({ (it as DnsResult).ip }, listed) as (Int) -> Any, // the IP, never null
                    contentType = ResultsItemsContentType(ResultsItemsNoKey, listed)
                ) { index ->
                    val r = listed[index]
                    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(r.ip, Modifier.weight(1f))
                        // A failed server shows its error text instead of a latency.
                        Text(r.error ?: "${r.latency} мс")
                        Text(r.stabilityString)
                    }
                }
            }
        }
    }
}

/**
 * Edits go straight into settings; "Готово" hands them to onDone, which saves them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsScreen(settings: MutableState<AppSettings>, onBack: () -> Unit, onDone: (AppSettings) -> Unit) {
    val context = LocalContext.current
    var s by settings
    // Opens a link with ACTION_VIEW; linkButtonOpensItsAddress checks the intent's action and
    // data.
    val open = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = Ui.settingsTitle,
            navigationIcon = { IconButton(onClick = onBack, content = Ui.backIcon) }
        )
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // zip pairs the enum entries in declaration order with the labels, so the label list
            // must follow AUTO, LIGHT, DARK.
            Choice("Тема", AppTheme.entries.zip(listOf("Авто", "Светлая", "Тёмная")), s.theme) { s = s.copy(theme = it) }
            // Save formats are labelled by their enum names.
            Choice("Формат сохранения", SaveFormat.entries.map { it to it.name }, s.saveFormat) { s = s.copy(saveFormat = it) }
            // Each field reports only positive whole numbers, so values written from this screen
            // are always above zero.
            NumberField("Количество пингов", s.pingCount) { s = s.copy(pingCount = it) }
            NumberField("Таймаут (мс)", s.timeoutMs) { s = s.copy(timeoutMs = it) }
            NumberField("Задержка между пингами (мс)", s.delayBetweenPings) { s = s.copy(delayBetweenPings = it) }
            NumberField("Серверов одновременно", s.maxConcurrent) { s = s.copy(maxConcurrent = it) }
            // onDone receives the current value; the caller both saves it and closes the screen.
            Button(onClick = { onDone(s) }, Modifier.fillMaxWidth(), content = Ui.doneButtonText)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { open(TELEGRAM_URL) }, content = Ui.telegramButtonContent)
                OutlinedButton(onClick = { open(GITHUB_URL) }, content = Ui.gitHubButtonContent)
            }
        }
    }
}

/**
 * Draws a title and one chip per option. A chip is selected when its value equals selected, so
 * with distinct values exactly one shows as chosen.
 */
@Composable
private fun <T> Choice(title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Text(title)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) -> FilterChip(value == selected, { onSelect(value) }, { Text(label) }) }
    }
}

// Keeps the last value while the text is not a positive number
@Composable
private fun NumberField(label: String, value: Int, onValue: (Int) -> Unit) {
    // The text is initialised from value only on first composition, so a later outside change to
    // value does not rewrite what the field shows.
    var text by remember { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { new ->
            text = new
            new.toIntOrNull()?.takeIf { it > 0 }?.let(onValue)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}
