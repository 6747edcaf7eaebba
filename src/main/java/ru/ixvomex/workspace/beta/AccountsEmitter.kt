package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.ixvomex.workspace.beta.data.WorkspaceAccount

// The storageReady flag is not read; every new value restarts collection of the repository flow.
internal suspend fun UserViewModel.emitAccountsFlow(
    collector: FlowCollector<List<WorkspaceAccount>>,
    storageReady: Boolean
) {
    // Empty lists are forwarded as well; suspends until the repository flow completes.
    collector.emitAll(repo.accountsFlow)
}
