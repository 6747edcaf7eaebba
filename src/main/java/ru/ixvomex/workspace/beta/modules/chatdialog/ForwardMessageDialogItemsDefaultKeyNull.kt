package ru.ixvomex.workspace.beta.modules.chatdialog

// Default per-item function for the topic list: always yields no value.
object ForwardMessageDialogItemsDefaultKeyNull : Function1<Any?, Any?> {
    /**
     * Declared as Void? but still fits Any?; every input, including null, maps to null.
     */
    override fun invoke(item: Any?): Void? = null
}
