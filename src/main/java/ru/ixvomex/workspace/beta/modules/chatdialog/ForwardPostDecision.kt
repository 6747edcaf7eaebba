/*
 * Closed set of outcomes: Completed carries the resulting MessageResponse, while Verify and Failed
 * each carry only a reason string.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

sealed interface ForwardPostDecision {
    data class Completed(val message: MessageResponse) : ForwardPostDecision
    data class Verify(val reason: String) : ForwardPostDecision
    data class Failed(val reason: String) : ForwardPostDecision
}
