package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// The storageReady flag is not read; every new value restarts collection of the repository flow.
internal suspend fun UserViewModel.emitActiveAccountIdFlow(collector: FlowCollector<String?>, storageReady: Boolean) {
    // Null ids are forwarded as well; suspends until the repository flow completes.
    collector.emitAll(repo.getActiveAccountIdFlow())
}
