/*
 * JSON body listing the user UUIDs to add, under the key member.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddStreamMembersRequestData(
    val member: List<String>
)
