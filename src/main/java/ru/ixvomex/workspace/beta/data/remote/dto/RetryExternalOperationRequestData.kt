/*
 * JSON body for a retry, holding the duplicate-risk confirmation flag.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetryExternalOperationRequestData(
    @SerialName("confirm_duplicate_risk")
    val confirmDuplicateRisk: Boolean
)
