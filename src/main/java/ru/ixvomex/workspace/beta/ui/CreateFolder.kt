/*
 * Shows a folder-name prompt: the typed text lives in saveable state, and a header, a single-line
 * field and two buttons read and write it. The icon button calls onDismiss. The text button passes
 * the trimmed name to onCreateButtonTap. All colours come from
 * LocalWorkspaceColorsPalette.current.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

@Suppress("unused")
@Composable
fun CreateFolder(
    onCreateButtonTap: (String) -> Unit,
    onDismiss: () -> Unit,
    initialName: String = "",
    title: String = "Создать папку",
    submitLabel: String = "Создать"
) {
    // rememberSaveable has no key, so initialName seeds the field only on first composition. A
    // later change to that argument does not reset text the user has already typed. The value also
    // survives configuration changes.
    val folderName = rememberSaveable {
        mutableStateOf(initialName)
    }
    // The order of modifiers matters. The first padding leaves a 16dp margin outside the rounded
    // surface, and the padding after background insets the content 16dp horizontally inside it.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .background(
                color = LocalWorkspaceColorsPalette.current.surface,
                shape = RoundedCornerShape(16.dp)
            )
            .padding(horizontal = 16.dp)

    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 12.dp),
                color = LocalWorkspaceColorsPalette.current.textHeaders,
                fontSize = 12.sp
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            // Every keystroke is written straight into folderName. singleLine stops Enter from
            // adding a newline to the name.
            BasicTextField(
                value = folderName.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                onValueChange = {
                    folderName.value = it
                },
                textStyle = TextStyle(
                    color = LocalWorkspaceColorsPalette.current.textHeaders,
                    fontSize = 14.sp
                ),
                singleLine = true,
                cursorBrush = SolidColor(LocalWorkspaceColorsPalette.current.textHeaders)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The first positional argument is onClick. The icon gets 7dp and then 6dp of padding,
            // so 13dp on each side.
            Button(
                {
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = LocalWorkspaceColorsPalette.current.indicatorRed
                ),
                modifier = Modifier.padding(6.dp),
                content = {
                    DrawableIcon(
                        resId = R.drawable.ic_button_remove,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(
                                start = 7.dp,
                                end = 7.dp,
                                top = 7.dp,
                                bottom = 7.dp,
                            )
                            .padding(6.dp)
                    )
                }
            )
            // Because the button is disabled while the text is blank, the callback never receives
            // an empty string. For example, "  Docs " is sent as "Docs", and "   " keeps the
            // button disabled.
            Button(
                {
                    onCreateButtonTap(
                        folderName.value.trim()
                    )
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = LocalWorkspaceColorsPalette.current.indicatorGreen
                ),
                enabled = folderName.value.isNotBlank(),
                modifier = Modifier.padding(6.dp)
            ) {
                // submitLabel lets the same layout serve other actions without changing the
                // button.
                Text(submitLabel)
            }
        }
    }
}
