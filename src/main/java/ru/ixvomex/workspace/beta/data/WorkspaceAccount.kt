package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

/**
 * One signed-in account: a user of one project on one server. Kept in the accounts list of
 * [ApiKeyRepository]; its tokens are in the [CredentialStore] under [accountId].
 */
@Serializable
data class WorkspaceAccount(
    val accountId: String,
    val baseUrl: String,
    val projectId: String?,
    val projectName: String,
    val email: String?,
    val userId: String,
    val login: String,
    val displayName: String? = null,
    val avatarUrn: String? = null,
)

/**
 * The active account's credentials read at one moment: a request uses one snapshot for its URL,
 * token and owner check, retry included.
 */
data class ActiveCredentialSnapshot(
    val ownerKey: String?,
    val baseUrl: String?,
    val accessToken: String?,
)
