/*
 * Turns each preferences snapshot into the active account id and passes it downstream, but only
 * while that id matches a stored account.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveAccountIdCollector(
    private val downstream: FlowCollector<String?>,
    private val repository: ApiKeyRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val storedAccountId = value[ApiKeyRepository.ACTIVE_ACCOUNT_ID]
        // An id whose stored account is gone becomes null, so collectors never see an id without
        // an account.
        val activeAccountId = storedAccountId.takeIf { accountId ->
            repository.storedAccounts(value).any { account -> account.accountId == accountId }
        }
        downstream.emit(activeAccountId)
    }
}
