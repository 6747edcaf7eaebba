/*
 * Holds one composable lambda, created once on the object and reused, that draws the small close
 * drawable as a white-tinted Icon with a content description for accessibility services.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import ru.ixvomex.workspace.beta.R

internal object ComposableSingletonsImageMessageView {

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_close_small),
            contentDescription = "Закрыть",
            tint = Color.White
        )
    }
}
