package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// The switch value is only read; every new value restarts collection of the repository flow.
internal suspend fun UserViewModel.emitActiveAccountIdFlow(collector: FlowCollector<String?>, value: Boolean) {
    // Null ids are forwarded as well; suspends until the repository flow completes.
    collector.emitAll(repo.getActiveAccountIdFlow())
}
