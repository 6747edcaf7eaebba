/*
 * Reflective reference to the isArchived property of Stream, read through isArchived().
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import kotlin.jvm.internal.PropertyReference1Impl
import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal object StreamIsArchived : PropertyReference1Impl(
    Stream::class.java,
    "isArchived",
    "isArchived()Z",
    0,
) {
    override fun get(receiver: Any?): Any? {
        // The Boolean is boxed on return, and a receiver of another type throws
        // ClassCastException.
        return (receiver as Stream).isArchived
    }
}
