package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One project of the list that [IamProjectsRequest] returns; id is the token scope that picks it.
 */
@Serializable
data class IamProjectData(
    val id: String,
    val name: String,
)
