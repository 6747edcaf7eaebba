/*
 * Encrypts and decrypts byte arrays, with an associated-data array passed alongside each payload.
 */
package ru.ixvomex.workspace.beta.data

interface WorkspaceSnapshotCipher {
    fun encrypt(plaintext: ByteArray, associatedData: ByteArray): ByteArray
    fun decrypt(ciphertext: ByteArray, associatedData: ByteArray): ByteArray
}
