/*
 * Reflective reference to the streamUuid property of StreamBindingResponseData, built from the
 * owner class, property name and getter signature.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import kotlin.jvm.internal.PropertyReference1Impl
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData

internal object StreamBindingStreamUuid : PropertyReference1Impl(
    StreamBindingResponseData::class.java,
    "streamUuid",
    "getStreamUuid()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        // Casts unconditionally, so a receiver of any other type throws ClassCastException.
        return (receiver as StreamBindingResponseData).streamUuid
    }
}
