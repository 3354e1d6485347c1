/*
 * Builds the app's single screen once settings have been loaded, theming it from those settings.
 * onCreate creates the SettingsManager, then the composed content reads settings on the IO
 * dispatcher into a nullable state. A spinner shows while that state is null. Once settings
 * arrive, the light or dark scheme follows their theme, and DnsBenchmarkScreen gets the settings
 * plus a callback that stores and saves any change.
 */
package com.example.dnsbenchmark

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    lateinit var settingsManager: SettingsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent so the composition lambdas below can use the lateinit field.
        settingsManager = SettingsManager(applicationContext)

        setContent {
            val settingsState = remember { mutableStateOf<AppSettings?>(null) }
            
            // Load settings in a coroutine
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) runs this once when the content enters composition;
                // assigning the result triggers recomposition with the loaded settings.
                settingsState.value = withContext(Dispatchers.IO) {
                    settingsManager.loadSettings()
                }
            }

            val settings = settingsState.value ?: AppSettings() // Default while loading

            val isDarkTheme = when (settings.theme) {
                AppTheme.DARK -> true
                AppTheme.LIGHT -> false
                // AUTO follows the system dark-mode setting, while DARK and LIGHT ignore it.
                AppTheme.AUTO -> isSystemInDarkTheme()
            }

            val colorScheme = if (isDarkTheme) {
                darkColorScheme()
            } else {
                lightColorScheme()
            }

            MaterialTheme(colorScheme = colorScheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val currentSettings = settingsState.value
                    // Null means loading has not finished, so the spinner is drawn under the theme
                    // derived from the default AppSettings.
                    if (currentSettings == null) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    } else {
                        // Keyed on settings, so each new value set through onSettingsChange
                        // replaces the state handed to the screen.
                        val settingsForScreen = remember(settings) { mutableStateOf(settings) }
                        
                        // The callback writes settingsState first so the theme and screen
                        // recompose with the new value, then passes it to saveSettings.
                        val onSettingsChange = remember(this) {
                            { newSettings: AppSettings ->
                                settingsState.value = newSettings
                                settingsManager.saveSettings(newSettings)
                            }
                        }
                        
                        DnsBenchmarkScreen(
                            settings = settingsForScreen,
                            onSettingsChange = onSettingsChange
                        )
                    }
                }
            }
        }
    }
}
