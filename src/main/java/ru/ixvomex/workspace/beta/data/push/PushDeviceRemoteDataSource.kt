package ru.ixvomex.workspace.beta.data.push

import ru.ixvomex.workspace.beta.data.remote.dto.PushDeviceRequestData

/** Remote contract for registering and deleting mobile push devices. */
interface PushDeviceRemoteDataSource {
    /**
     * Register and delete share the registrationUuid key; each returns a Boolean outcome.
     */
    suspend fun register(
        registrationUuid: String,
        data: PushDeviceRequestData,
    ): Boolean

    suspend fun delete(registrationUuid: String): Boolean
}
