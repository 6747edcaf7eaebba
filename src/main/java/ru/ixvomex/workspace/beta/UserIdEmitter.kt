package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// The storageReady flag is not read; every new value restarts collection of the repository flow.
internal suspend fun UserViewModel.emitUserIdFlow(collector: FlowCollector<String?>, storageReady: Boolean) {
    // Suspends until the repository flow completes, forwarding each value to the collector.
    collector.emitAll(repo.userIdFlow)
}
