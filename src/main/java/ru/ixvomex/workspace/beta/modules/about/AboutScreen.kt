/*
 * Shows the about screen: a top bar whose back button calls onBack, then one lazy list. The list
 * holds the app name and build version, a divider with a heading, and one row per library that
 * readAboutLibraries decodes from the raw JSON resource. The library list is read once per Context
 * and kept across recompositions.
 */
package ru.ixvomex.workspace.beta.modules.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.ixvomex.workspace.beta.BuildConfig
import ru.ixvomex.workspace.beta.R

/** The app's name and version, and the libraries it is built with. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Keying remember on context means the raw file is reopened and decoded again only when the
    // Context changes, not on every recomposition.
    val libraries = remember(context) { readAboutLibraries(context) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("О приложении") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Screen readers read this content description, because the icon shows no
                        // text.
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
                // Both values come from the build. For example, a name of 1.2 and a code of 12
                // show as "Версия 1.2 (12)".
                Text(text = "Версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            }
            item {
                HorizontalDivider()
                Text(
                    text = "Библиотеки",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // Library names must be unique in the resource, because each name is the row key and
            // LazyColumn does not accept duplicate keys.
            items(libraries, key = { it.name }) { library ->
                Column {
                    Text(text = library.name)
                    // The version and license share one smaller line, joined by a middle dot, for
                    // example "2.0 · MIT".
                    Text(
                        text = "${library.version} · ${library.license}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
