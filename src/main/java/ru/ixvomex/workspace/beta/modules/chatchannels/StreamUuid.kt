/*
 * Reflective reference to the uuid property of Stream, backed by getUuid().
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import kotlin.jvm.internal.PropertyReference1Impl
import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal object StreamUuid : PropertyReference1Impl(
    Stream::class.java,
    "uuid",
    "getUuid()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        // A receiver that is not a Stream throws ClassCastException.
        return (receiver as Stream).uuid
    }
}
