/*
 * Shows a centred placeholder for a tab with no screen: the destination's icon in the primary
 * colour, its title and a fixed notice, with no actions.
 */
package ru.ixvomex.workspace.beta.modules.comingsoon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A placeholder for a tab whose screen is not there yet. */
@Composable
fun WorkspaceComingSoonScreen(destination: ComingSoonDestination) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // spacedBy with CenterVertically both places the three children 12dp apart and centres the
        // group vertically in the full-size column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null content description makes accessibility services skip the icon; the title
            // below names the tab.
            Icon(
                painter = painterResource(destination.icon),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(text = destination.title, style = MaterialTheme.typography.headlineSmall)
            Text(
                text = "Скоро здесь появится этот раздел",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
