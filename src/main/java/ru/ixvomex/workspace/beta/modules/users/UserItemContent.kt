/*
 * Builds lazy-list item content that renders a UserCell for the user at the given index, with the
 * selection callback and the view model.
 */
package ru.ixvomex.workspace.beta.modules.users

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

fun userItemContent(
    items: List<UserResponseData>,
    onUserSelected: (UserResponseData) -> Unit,
    viewModel: UsersViewModel,
): @Composable LazyItemScope.(Int) -> Unit = {
    UserCell(items[it], onUserSelected, viewModel)
}
