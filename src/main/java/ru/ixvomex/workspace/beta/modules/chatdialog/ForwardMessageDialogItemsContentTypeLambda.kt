package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

// Maps a list index to the content type of the topic at that index.
class ForwardMessageDialogItemsContentTypeLambda(
    private val contentType: Function1<TopicsResponseData, Any>,
    private val items: List<TopicsResponseData>,
) : Function1<Any?, Any?> {
    /**
     * The index arrives boxed; a null or non-numeric argument fails the cast, and an out-of-range
     * one throws IndexOutOfBoundsException from items.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}
