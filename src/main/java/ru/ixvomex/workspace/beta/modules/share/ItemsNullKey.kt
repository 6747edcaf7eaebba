/*
 * Key function that returns null for every item it receives.
 */
package ru.ixvomex.workspace.beta.modules.share

private object ItemsNullKey : (Nothing?) -> Nothing? {
    override fun invoke(p1: Nothing?): Nothing? = null
}
