/*
 * On each call, writes the captured topic header's uuid into a shared mutable state holder, so
 * composables reading that state see the new value.
 */
package ru.ixvomex.workspace.beta.modules.topics

import androidx.compose.runtime.MutableState

import ru.ixvomex.workspace.beta.modules.chatchannels.TopicHeader

internal class SetManagedTopicUuidCallback(
    private val item: TopicHeader,
    private val managedTopicUuid: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        managedTopicUuid.value = item.uuid
    }
}
