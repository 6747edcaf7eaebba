/*
 * Function object that returns the uuid string of a given TopicsResponseData item.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal object TopicUuidProperty : (TopicsResponseData) -> String {
    override fun invoke(item: TopicsResponseData): String = item.uuid
}
