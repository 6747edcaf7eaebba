package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.performRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UsersRequest

// Fetches the user list shown in the forward catalog.
internal suspend fun ChatDialogViewModel.loadForwardCatalogUsers(): ApiResult<List<UserResponseData>, ApiError> =
    client.performRequest(UsersRequest())
