/*
 * Holds fixed UI fragments as composable lambdas, each created once and kept in an object, so
 * every caller passes the same instance as a slot for a button body, icon or label. None of them
 * reads state or takes parameters, so what they draw never changes. All visible text is in
 * Russian. The lambdas with a RowScope receiver fit only slots that expect Row-scoped content,
 * while the plain ones fit any composable slot.
 */
package com.example.dnsbenchmark

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivityKt {
    /**
     * The second argument is the content description that accessibility services read aloud.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Назад"
            )
        }

    /**
     * The RowScope receiver lets this go straight into a slot that lays its children out in a row,
     * such as button content.
     */
    internal val importButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Импорт списка из файла")
        }

    internal val copyButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Копировать")
        }

    internal val doneButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Готово")
        }

    internal val settingsIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Settings,
                "Настройки"
            )
        }

    internal val showAllLabel: @Composable () -> Unit =
        { Text("Показать все") }

    internal val ipListLabel: @Composable () -> Unit =
        { Text("Список IP (каждый с новой строки)") }

    internal val byLatencyLabel: @Composable () -> Unit =
        { Text("По задержке (быстрые выше)") }

    internal val byStabilityLabel: @Composable () -> Unit =
        { Text("По стабильности") }

    internal val settingsTitle: @Composable () -> Unit =
        { Text("Настройки") }

    /**
     * The icon is fixed at 18 dp and sits 6 dp before the label. Its description repeats the label
     * text.
     */
    internal val telegramButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.Send,
                "Telegram",
                Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text("Telegram")
        }

    /**
     * Uses the same layout as the Telegram content, with an account icon in place of the send
     * icon.
     */
    internal val gitHubButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Default.AccountCircle,
                "GitHub",
                Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text("GitHub")
        }
}
