/*
 * Turns a per-user content-type function into an index-based one by applying it to items[index];
 * an out-of-range index throws.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal class MemberCandidateContentType(
    private val rawContentType: (UserResponseData) -> Any?,
    private val items: List<UserResponseData>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return rawContentType(items[index])
    }
}
