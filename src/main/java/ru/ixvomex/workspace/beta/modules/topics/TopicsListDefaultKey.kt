/*
 * Key function that ignores its item and always returns null.
 */
package ru.ixvomex.workspace.beta.modules.topics

internal object TopicsListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
