package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

/**
 * The name a topic is shown under among [topics]: its name, "Без темы" when blank, and its
 * position among same-named topics when the name is not unique.
 */
fun forwardTopicLabel(topic: TopicsResponseData, topics: List<TopicsResponseData>): String {
    val name = topic.name.trim().ifEmpty { "Без темы" }
    val sameNamed = topics.filter { it.name.trim().ifEmpty { "Без темы" } == name }
    return if (sameNamed.size <= 1) name else "$name (${sameNamed.indexOfFirst { it.uuid == topic.uuid } + 1})"
}
