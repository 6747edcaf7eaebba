/*
 * Provides the Profile destination, five helpers that select a bottom-navigation tab, and a banner
 * that shows the state of the realtime connection. Each tab helper first stores a fixed index in
 * the shared selectedTabIndex and then calls navigateTopLevel with the matching route, using 0 My,
 * 1 Chat, 2 Calendar, 3 Mail and 4 Profile. The Profile destination repeats indices 4 and 1 by
 * hand, so the index-to-route pairs must stay the same in both places. The banner picks its text
 * from the state's kind and shows a retry button only when the state allows it.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

// Content of the Profile destination; marks the Profile tab as selected.
@Composable
internal fun profileDestination(
    isBottomNavVisible: MutableState<Boolean>,
    workspaceApiClient: WorkspaceAPIClient,
    eventsRepository: EventsRepository,
    pushDeviceRegistrationManager: PushDeviceRegistrationManager,
    conversationStateStore: ConversationStateStore,
    selectedTabIndex: MutableIntState,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    navBackStackEntry: NavBackStackEntry
) {
    // Keyed on Unit, so showBottomNavigationOnProfile runs once each time this destination enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { showBottomNavigationOnProfile(isBottomNavVisible) }
    // Called straight in the composable body, not in an effect, so index 4 is written again on
    // each recomposition and Profile stays highlighted however this destination was reached.
    setSelectedTabIndex(selectedTabIndex, 4)
    // onBackToChats does the same as selectChatTab: index 1, then the Chat route; the visibility
    // callback writes ProfileNavigation's requests into the shared isBottomNavVisible state.
    ProfileNavigation(
        workspaceApiClient = workspaceApiClient,
        eventsRepository = eventsRepository,
        pushDeviceRegistrationManager = pushDeviceRegistrationManager,
        conversationStateStore = conversationStateStore,
        onBackToChats = {
            setSelectedTabIndex(selectedTabIndex, 1)
            navigateTopLevel(navController, Chat)
        },
        onBottomNavigationVisibilityChange = { value -> setBottomNavVisible(isBottomNavVisible, value) }
    )
}

/**
 * The indices in these selectors are hard-coded, so reordering the tabs means changing the numbers
 * here and in profileDestination together.
 */
internal fun selectMyTab(selectedTabIndex: MutableIntState, navController: NavHostController) {
    setSelectedTabIndex(selectedTabIndex, 0)
    navigateTopLevel(navController, MyActivity)
}

internal fun selectChatTab(selectedTabIndex: MutableIntState, navController: NavHostController) {
    setSelectedTabIndex(selectedTabIndex, 1)
    navigateTopLevel(navController, Chat)
}

internal fun selectCalendarTab(selectedTabIndex: MutableIntState, navController: NavHostController) {
    setSelectedTabIndex(selectedTabIndex, 2)
    navigateTopLevel(navController, Calendar)
}

internal fun selectMailTab(selectedTabIndex: MutableIntState, navController: NavHostController) {
    setSelectedTabIndex(selectedTabIndex, 3)
    navigateTopLevel(navController, Mail)
}

internal fun selectProfileTab(selectedTabIndex: MutableIntState, navController: NavHostController) {
    setSelectedTabIndex(selectedTabIndex, 4)
    navigateTopLevel(navController, Profile)
}

@Composable
internal fun WorkspaceConnectionBanner(
    bannerState: RealtimeConnectionBannerState,
    onRetryNow: () -> Unit
) {
    val palette = LocalWorkspaceColorsPalette.current
    // Resolved once and reused both as visible text and as the accessibility description, so the
    // two cannot drift apart.
    val bannerText = stringResource(
        when (bannerState.kind) {
            RealtimeConnectionBannerKind.CONNECTING -> R.string.realtime_connecting
            RealtimeConnectionBannerKind.RECOVERING -> R.string.realtime_recovering
        }
    )
    // One fixed dark color is applied as the Surface contentColor and set again on both Text
    // calls, rather than taken from the palette.
    val bannerTextColor = Color(0xFF1B1B1D)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                // An assertive live region makes screen readers announce changes at once, e.g.
                // when the kind moves from CONNECTING to RECOVERING; mergeDescendants = false
                // keeps the retry button focusable on its own.
                liveRegion = LiveRegionMode.Assertive
                contentDescription = bannerText
            },
        color = palette.indicatorYellow,
        contentColor = bannerTextColor
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the width left over, which keeps the retry button
            // pushed to the end of the row.
            Text(
                text = bannerText,
                modifier = Modifier.weight(1f),
                color = bannerTextColor,
                fontSize = 14.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            // When canRetryNow is false the banner is text only and onRetryNow is never reachable.
            if (bannerState.canRetryNow) {
                TextButton(onClick = onRetryNow) {
                    Text(
                        text = stringResource(R.string.realtime_retry_now),
                        color = bannerTextColor,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
