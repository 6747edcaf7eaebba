package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.ChangeExternalBridgeInstanceStatusRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ChangeExternalProviderSuspensionRequest
import ru.ixvomex.workspace.beta.data.remote.dto.CreateExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DeleteExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DeselectExternalChatRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DisconnectExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DiscardExternalOperationRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstancesRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderHealthRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderHealthResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderPolicyRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderPolicyResponse
import ru.ixvomex.workspace.beta.data.remote.dto.MoveExternalChatRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ReconnectExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.RetryExternalOperationRequest
import ru.ixvomex.workspace.beta.data.remote.dto.SelectExternalChatRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateExternalProviderPolicyRequest
import ru.ixvomex.workspace.beta.data.remote.performRequest

/**
 * The external-integrations calls of the workspace server, one request each. The requests are
 * built by the caller, so invalid input fails there, before anything is sent.
 */
class ExternalIntegrationsRemoteDataSource(private val client: WorkspaceAPIClient) {
    suspend fun listAccounts(): ApiResult<List<ExternalAccountResponse>, ApiError> =
        client.performRequest(ExternalAccountsRequest())

    suspend fun getAccount(accountUuid: String): ApiResult<ExternalAccountResponse, ApiError> =
        client.performRequest(ExternalAccountRequest(accountUuid))

    suspend fun listChats(accountUuid: String): ApiResult<List<ExternalChatResponse>, ApiError> =
        client.performRequest(ExternalChatsRequest(accountUuid))

    suspend fun getChat(chatUuid: String): ApiResult<ExternalChatResponse, ApiError> =
        client.performRequest(ExternalChatRequest(chatUuid))

    suspend fun listOperations(): ApiResult<List<ExternalOperationResponse>, ApiError> =
        client.performRequest(ExternalOperationsRequest())

    suspend fun listBridgeInstances(): ApiResult<List<ExternalBridgeInstanceResponse>, ApiError> =
        client.performRequest(ExternalBridgeInstancesRequest())

    suspend fun getProviderPolicy(): ApiResult<ExternalProviderPolicyResponse, ApiError> =
        client.performRequest(ExternalProviderPolicyRequest())

    suspend fun getProviderHealth(): ApiResult<ExternalProviderHealthResponse, ApiError> =
        client.performRequest(ExternalProviderHealthRequest())

    suspend fun createAccount(request: CreateExternalAccountRequest): ApiResult<ExternalAccountResponse, ApiError> =
        client.performRequest(request)

    internal suspend fun updateAccount(request: UpdateExternalAccountRequest): ApiResult<ExternalAccountResponse, ApiError> =
        client.performRequest(request)

    internal suspend fun reconnectAccount(request: ReconnectExternalAccountRequest): ApiResult<ExternalAccountResponse, ApiError> =
        client.performRequest(request)

    internal suspend fun disconnectAccount(request: DisconnectExternalAccountRequest): ApiResult<ExternalAccountResponse, ApiError> =
        client.performRequest(request)

    suspend fun deleteAccount(request: DeleteExternalAccountRequest): ApiResult<String, ApiError> =
        client.performRequest(request)

    suspend fun selectChat(request: SelectExternalChatRequest): ApiResult<ExternalChatResponse, ApiError> =
        client.performRequest(request)

    suspend fun deselectChat(request: DeselectExternalChatRequest): ApiResult<ExternalChatResponse, ApiError> =
        client.performRequest(request)

    internal suspend fun moveChat(request: MoveExternalChatRequest): ApiResult<ExternalChatResponse, ApiError> =
        client.performRequest(request)

    suspend fun retryOperation(request: RetryExternalOperationRequest): ApiResult<ExternalOperationResponse, ApiError> =
        client.performRequest(request)

    suspend fun discardOperation(request: DiscardExternalOperationRequest): ApiResult<String, ApiError> =
        client.performRequest(request)

    suspend fun changeBridgeInstanceStatus(
        request: ChangeExternalBridgeInstanceStatusRequest,
    ): ApiResult<ExternalBridgeInstanceResponse, ApiError> = client.performRequest(request)

    internal suspend fun updateProviderPolicy(
        request: UpdateExternalProviderPolicyRequest,
    ): ApiResult<ExternalProviderPolicyResponse, ApiError> = client.performRequest(request)

    suspend fun changeProviderSuspension(
        request: ChangeExternalProviderSuspensionRequest,
    ): ApiResult<ExternalProviderPolicyResponse, ApiError> = client.performRequest(request)
}
