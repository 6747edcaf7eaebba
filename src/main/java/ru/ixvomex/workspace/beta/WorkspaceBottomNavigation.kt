/*
 * Draws a five-item bottom bar whose highlighted item is chosen by the integer index
 * selectedDestination, from 0 to 4. Profile data comes from the LocalUserState composition local.
 * The base URL and the active account are collected as Compose state, so changes to them redraw
 * the bar. Each item forwards taps to its own callback. The fifth item is built inline so it can
 * show either an icon or an avatar.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

// Bottom bar with the section icons; the settings item shows the user's avatar,
// or a profile icon when no display name is known.
@Composable
internal fun WorkspaceBottomNavigation(
    selectedDestination: Int,
    onActivityClick: () -> Unit,
    onChatClick: () -> Unit,
    onCalendarClick: () -> Unit,
    onMailClick: () -> Unit,
    onProfileClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalWorkspaceColorsPalette.current
    val userStateModel = LocalUserState.current
    // baseUrl may be null; it is turned into an empty string only when passed to the avatar.
    val baseUrl by userStateModel.baseUrl.collectAsState()
    // Read as a plain property, unlike the two values collected from flows around it.
    val userData = userStateModel.userData
    val activeAccount by userStateModel.activeAccount.collectAsState()
    // A local copy reads the delegated state once, so every later use sees the same account.
    val account = activeAccount
    // The elvis operator applies to the whole left side, so a present userData with a null avatar
    // still falls back to the account's avatarUrn.
    val profileAvatarUrn: String? = userData?.avatar ?: account?.avatarUrn
    // Example: if userData is null, displayName is null and login is "x", the name becomes "x".
    val profileDisplayName: String? = userData?.displayableName() ?: account?.displayName ?: account?.login

    // The outer background fills the area behind the Row's rounded top corners, so those corners
    // show palette.background.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(102.dp)
            .background(palette.background)
    ) {
        // The Row's background is applied before navigationBarsPadding, so the bar colour reaches
        // under the system navigation bar while the icons sit above it.
        Row(
            Modifier
                .fillMaxWidth()
                .height(102.dp)
                .background(palette.chatHeaderBackground, RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            // Indices 0 to 3 map to these four items in order.
            WorkspaceBottomNavigationIcon(
                selected = selectedDestination == 0,
                label = "Моя активность",
                onClick = onActivityClick,
                iconRes = R.drawable.ic_nav_feed,
                size = 32
            )
            WorkspaceBottomNavigationIcon(
                selected = selectedDestination == 1,
                label = "Мессенджер",
                onClick = onChatClick,
                iconRes = R.drawable.chat_bubble,
                size = 32
            )
            WorkspaceBottomNavigationIcon(
                selected = selectedDestination == 2,
                label = "Календарь",
                onClick = onCalendarClick,
                iconRes = R.drawable.ic_nav_calendar,
                size = 32
            )
            WorkspaceBottomNavigationIcon(
                selected = selectedDestination == 3,
                label = "Почта",
                onClick = onMailClick,
                iconRes = R.drawable.ic_mail,
                size = 32
            )
            // Any index outside 0 to 4, such as -1 or 5, leaves every item unselected.
            val isSettings = selectedDestination == 4
            val backgroundSelected = palette.bottomNavigationSelectedBackground
            val iconColor = when {
                isSettings -> palette.iconActive
                else -> palette.iconBase
            }
            // This item calls bottomNavigationItem directly instead of
            // WorkspaceBottomNavigationIcon, so its content can switch between an icon and an
            // avatar.
            Box(
                Modifier.bottomNavigationItem(
                    selected = isSettings,
                    label = "Настройки",
                    onClick = onProfileClick,
                    activeBackground = backgroundSelected
                ),
                contentAlignment = Alignment.Center
            ) {
                val name = profileDisplayName
                // A blank name such as "  " is treated like null, and the tinted profile icon is
                // shown instead.
                if (name.isNullOrBlank()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_profile),
                        contentDescription = null,
                        tint = iconColor,
                        modifier = Modifier.size(32.dp)
                    )
                } else {
                    // The avatar is drawn at 36 rather than 32 and gets no tint, so for this item
                    // selection shows only through the background.
                    Avatar(
                        profileAvatarUrn,
                        baseUrl.orEmpty(),
                        null,
                        name,
                        36,
                        false,
                        account?.accountId
                    )
                }
            }
        }
    }
}
