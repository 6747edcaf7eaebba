/*
 * Declares a GET request to the messenger users path that sends EmptyRequestData and types its
 * success result as a list of UserResponseData and its failure as ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Запрос на получение списка пользователей приложения.
 *
 * Ответ — плоский массив без обёртки.
 */
class UsersRequest :
    ApiRequest<
        EmptyRequestData,
        List<UserResponseData>,
        ApiError,
        > {

    override val method = HTTPMethod.GET

    /**
     * The path has no host, so the base address comes from elsewhere.
     */
    override val url = "/api/workspace/v1/messenger/users/"

    override val requiresApiKey: Boolean = true

    /**
     * A fresh EmptyRequestData, matching the first type argument.
     */
    override val data = EmptyRequestData()
}
