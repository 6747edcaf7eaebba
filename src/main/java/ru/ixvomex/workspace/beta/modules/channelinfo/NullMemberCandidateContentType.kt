/*
 * A content-type function that returns null for every item, whatever it is.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

internal object NullMemberCandidateContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

}
