/*
 * Closed set of quote states: Loading and Unavailable carry no data; only Ready holds a
 * MessageResponse.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

sealed interface ForwardQuoteResolution {
    data object Loading : ForwardQuoteResolution
    data object Unavailable : ForwardQuoteResolution
    data class Ready(val message: MessageResponse) : ForwardQuoteResolution
}
