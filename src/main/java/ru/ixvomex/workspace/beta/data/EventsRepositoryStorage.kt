/*
 * Keeps one EventsRepository per server base URL and finds the current one through the user view
 * model's base URL.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient

/**
 * Хранилище репозиториев для серверов.
 */
class EventsRepositoryStorage(val client: WorkspaceAPIClient) {
    var storage: MutableMap<String, EventsRepository> = mutableMapOf()

    var userViewModel: UserViewModel? = null

    fun getCurrentEventsRepository(): EventsRepository? {
        // Null when nothing was added, when userViewModel is unset, or when the current URL has no
        // repository.
        return if (storage.isEmpty()) null else userViewModel?.baseUrl?.value?.let { storage[it] }
    }

    fun addEventsRepository() {
        userViewModel?.baseUrl?.value?.let {
            val repository = EventsRepository()
            repository.client = client
            storage[it] = repository
        }
    }
}
