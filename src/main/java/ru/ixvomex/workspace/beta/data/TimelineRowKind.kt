package ru.ixvomex.workspace.beta.data

/** Вид строки ленты и её строковое значение. */
internal enum class TimelineRowKind(val wireValue: String) {
    /**
     * wireValue differs from the constant's name in case, so string matching must use wireValue.
     */
    METADATA("metadata"),
    MESSAGE("message"),
}
