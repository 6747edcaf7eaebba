package ru.ixvomex.workspace.beta.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * The accounts, the active one and the known servers, in DataStore; the tokens in
 * [credentialStore]. Every edit that changes whose credentials are current bumps the revision,
 * so the flows read the credential store again.
 *
 * @param onAccountSessionEnded called with the account id after an account is signed out, to wipe
 * what is stored locally for it.
 */
class ApiKeyRepository(
    context: Context,
    private val onAccountSessionEnded: suspend (String) -> Unit = NoOpAccountSessionEndedCallback(),
) {
    val credentialStore: CredentialStore = TinkCredentialStore(context)
    private val dataStore: DataStore<Preferences> = processDataStore(context, STORE_NAME)
    private val data: Flow<Preferences> = dataStore.data

    val accountsFlow: Flow<List<WorkspaceAccount>> = StoredAccountsFlow(data, this)
    val activeAccountFlow: Flow<WorkspaceAccount?> = ActiveAccountFlow(data, this)
    val baseUrlsFlow: Flow<List<String>> = BaseUrlsFlow(data, this)
    val baseUrlFlow: Flow<String?> = BaseUrlFlow(data, this)
    val emailFlow: Flow<String?> = EmailFlow(data, this)
    val projectIdFlow: Flow<String?> = ProjectIdFlow(data, this)
    val refreshTokenFlow: Flow<String?> = RefreshTokenFlow(data, this)
    val userIdFlow: Flow<String?> = UserIdFlow(data, this)
    /** True while a sign-in begun from a stored account ([beginAddAccount]) can go back to it. */
    val pendingLoginFlow: Flow<Boolean> = data.map { preferences ->
        storedAccounts(preferences).any { it.accountId == preferences[PREVIOUS_ACCOUNT_ID] }
    }

    fun getAccessTokenFlow(): Flow<String?> = AccessTokenFlow(data, this)

    fun getActiveAccountIdFlow(): Flow<String?> = flow {
        data.collect(ActiveAccountIdCollector(this, this@ApiKeyRepository))
    }

    fun storedAccounts(preferences: Preferences): List<WorkspaceAccount> =
        preferences[ACCOUNTS]
            ?.let { raw -> runCatching { json.decodeFromString<List<WorkspaceAccount>>(raw) }.getOrNull() }
            .orEmpty()

    fun activeAccount(preferences: Preferences): WorkspaceAccount? {
        val accountId = preferences[ACTIVE_ACCOUNT_ID] ?: return null
        return storedAccounts(preferences).firstOrNull { it.accountId == accountId }
    }

    /** The account whose tokens requests send now: the active one. */
    fun credentialOwner(preferences: Preferences): String? = activeAccount(preferences)?.accountId

    fun revision(preferences: Preferences): String = preferences[REVISION].orEmpty()

    fun bumpRevision(preferences: MutablePreferences) {
        preferences[REVISION] = UUID.randomUUID().toString()
    }

    suspend fun activeCredentialSnapshot(): ActiveCredentialSnapshot {
        val preferences = data.first()
        val owner = credentialOwner(preferences)
        return ActiveCredentialSnapshot(
            ownerKey = owner,
            baseUrl = activeAccount(preferences)?.baseUrl ?: preferences[BASE_URL],
            accessToken = owner?.let { credentialStore.read(it, Credential.ACCESS_TOKEN) },
        )
    }

    suspend fun isActiveCredentialOwner(ownerKey: String): Boolean = credentialOwner(data.first()) == ownerKey

    /** Selects a server for the next sign-in and remembers it among the known ones. */
    suspend fun addBaseUrl(url: String) {
        dataStore.edit(AddBaseUrlEdit(url, this))
    }

    /** Stores a signed-in account with its tokens and makes it the active one. */
    suspend fun addAccount(account: WorkspaceAccount, accessToken: String, refreshToken: String?) {
        writeTokens(account.accountId, accessToken, refreshToken)
        dataStore.edit { preferences ->
            val others = storedAccounts(preferences).filterNot { it.accountId == account.accountId }
            preferences[ACCOUNTS] = json.encodeToString(others + account)
            preferences[ACTIVE_ACCOUNT_ID] = account.accountId
            preferences.remove(PREVIOUS_ACCOUNT_ID)
            bumpRevision(preferences)
        }
    }

    suspend fun updateTokens(ownerKey: String, accessToken: String, refreshToken: String?) {
        writeTokens(ownerKey, accessToken, refreshToken)
        dataStore.edit(BumpRevisionEdit(this))
    }

    /** False when no stored account has that id. */
    suspend fun switchAccount(accountId: String): Boolean {
        var switched = false
        dataStore.edit { preferences ->
            if (storedAccounts(preferences).any { it.accountId == accountId }) {
                preferences[ACTIVE_ACCOUNT_ID] = accountId
                preferences.remove(PREVIOUS_ACCOUNT_ID)
                bumpRevision(preferences)
                switched = true
            }
        }
        return switched
    }

    /** Leaves the active account for a sign-in; [cancelPendingLogin] comes back to it. */
    suspend fun beginAddAccount() {
        dataStore.edit { preferences ->
            preferences[ACTIVE_ACCOUNT_ID]?.let { preferences[PREVIOUS_ACCOUNT_ID] = it }
            preferences.remove(ACTIVE_ACCOUNT_ID)
            bumpRevision(preferences)
        }
    }

    suspend fun cancelPendingLogin() {
        dataStore.edit { preferences ->
            val previous = preferences[PREVIOUS_ACCOUNT_ID] ?: return@edit
            preferences.remove(PREVIOUS_ACCOUNT_ID)
            if (storedAccounts(preferences).any { it.accountId == previous }) {
                preferences[ACTIVE_ACCOUNT_ID] = previous
                bumpRevision(preferences)
            }
        }
    }

    /**
     * Signs out the active account if it is still [ownerKey]: its tokens go, and so does what
     * is stored for it ([onAccountSessionEnded]); another stored account becomes the active one.
     * False when another account is active by now.
     */
    suspend fun removeActiveAccountIfOwner(ownerKey: String): Boolean {
        var removed = false
        dataStore.edit { preferences ->
            if (credentialOwner(preferences) == ownerKey) {
                val others = storedAccounts(preferences).filterNot { it.accountId == ownerKey }
                preferences[ACCOUNTS] = json.encodeToString(others)
                // Another stored account, if any, takes its place.
                others.firstOrNull()?.let { preferences[ACTIVE_ACCOUNT_ID] = it.accountId } ?: preferences.remove(ACTIVE_ACCOUNT_ID)
                bumpRevision(preferences)
                removed = true
            }
        }
        if (removed) {
            credentialStore.remove(ownerKey, Credential.ACCESS_TOKEN)
            credentialStore.remove(ownerKey, Credential.REFRESH_TOKEN)
            onAccountSessionEnded(ownerKey)
        }
        return removed
    }

    /**
     * Tokens that an older version kept in DataStore per server become an account with its
     * tokens in the credential store.
     */
    suspend fun migrateLegacyCredentials() {
        val preferences = data.first()
        val baseUrl = preferences[BASE_URL] ?: return
        val accessKey = stringPreferencesKey("${baseUrl}_${Credential.ACCESS_TOKEN.storageSuffix}")
        val refreshKey = stringPreferencesKey("${baseUrl}_${Credential.REFRESH_TOKEN.storageSuffix}")
        val accessToken = preferences[accessKey] ?: return
        val email = preferences[stringPreferencesKey("${baseUrl}_email")]
        val account = WorkspaceAccount(
            accountId = UUID.randomUUID().toString(),
            baseUrl = baseUrl,
            projectId = preferences[stringPreferencesKey("${baseUrl}_$PROJECT_ID_SUFFIX")],
            projectName = "",
            email = email,
            userId = preferences[stringPreferencesKey("${baseUrl}_user_id")].orEmpty(),
            login = email.orEmpty(),
        )
        addAccount(account, accessToken, preferences[refreshKey])
        dataStore.edit(MigrateLegacyCredentialsEdit(accessKey, refreshKey))
    }

    private fun writeTokens(ownerKey: String, accessToken: String, refreshToken: String?) {
        credentialStore.write(ownerKey, Credential.ACCESS_TOKEN, accessToken)
        if (refreshToken != null) {
            credentialStore.write(ownerKey, Credential.REFRESH_TOKEN, refreshToken)
        } else {
            credentialStore.remove(ownerKey, Credential.REFRESH_TOKEN)
        }
    }

    companion object {
        private const val STORE_NAME = "workspace_accounts"
        const val PROJECT_ID_SUFFIX = "project_id"
        val ACTIVE_ACCOUNT_ID = stringPreferencesKey("active_account_id")
        val BASE_URL = stringPreferencesKey("base_url")
        /** JSON list of the servers chosen so far. */
        val BASE_URLS = stringPreferencesKey("base_urls")
        private val ACCOUNTS = stringPreferencesKey("accounts")
        private val REVISION = stringPreferencesKey("revision")
        private val PREVIOUS_ACCOUNT_ID = stringPreferencesKey("previous_account_id")
        val json = Json { ignoreUnknownKeys = true }
    }
}
