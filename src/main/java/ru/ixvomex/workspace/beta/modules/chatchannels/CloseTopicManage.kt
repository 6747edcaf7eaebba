/*
 * Click callback that clears the topic-to-manage state by passing null for the uuid.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.runtime.MutableState

internal class CloseTopicManage(
    private val topicToManageUuid: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setTopicToManageUuid(topicToManageUuid, null)
    }
}
