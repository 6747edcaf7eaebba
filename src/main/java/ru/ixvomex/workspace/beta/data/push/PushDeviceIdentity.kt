package ru.ixvomex.workspace.beta.data.push

/**
 * Идентификаторы push-регистрации устройства и связанного с ней ключа.
 */
data class PushDeviceIdentity(
    /** UUID push-регистрации. */
    val registrationUuid: String,
    /** Идентификатор ключа. */
    val keyUuid: String,
    /** Публичный ключ. */
    val publicKey: String,
)
