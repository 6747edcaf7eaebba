package ru.ixvomex.workspace.beta.modules.topics

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

// Runs the request; stores the updated topic on success, reports the error message otherwise.
suspend fun TopicsViewModel.updateTopic(request: suspend () -> ApiResult<TopicsResponseData, ApiError>): Boolean =
    when (val result = request()) {
        is ApiResult.Success -> {
            // Only success writes to repo; an error leaves stored topics unchanged and only sets
            // _actionError.
            repo.updateTopic(result.value)
            true
        }

        is ApiResult.Error -> {
            _actionError.value = result.error.message
            // The result tells the caller which branch ran.
            false
        }
    }
