/*
 * Orders users by lowercase displayableName, so "bob" comes before "Carol", though a plain
 * comparison would put uppercase first.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal class DisplayNameComparator : Comparator<UserResponseData> {

    override fun compare(a: UserResponseData, b: UserResponseData): Int {
        return compareValues(a.displayableName().lowercase(), b.displayableName().lowercase())
    }

}
