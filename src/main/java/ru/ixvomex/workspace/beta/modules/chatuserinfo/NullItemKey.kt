/*
 * An item-key function that ignores its item and always returns null.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
