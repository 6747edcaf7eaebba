/*
 * Reflective reference to the uuid property of UserResponseData, backed by getUuid().
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import kotlin.jvm.internal.PropertyReference1Impl
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal object DirectChatUserUuid : PropertyReference1Impl(
    UserResponseData::class.java,
    "uuid",
    "getUuid()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        // A receiver of any other type throws ClassCastException.
        return (receiver as UserResponseData).uuid
    }
}
