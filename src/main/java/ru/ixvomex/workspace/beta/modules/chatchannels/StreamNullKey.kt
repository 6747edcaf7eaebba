package ru.ixvomex.workspace.beta.modules.chatchannels

/**
 * Ignores its argument and returns null for every element.
 */
object StreamNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
