package ru.ixvomex.workspace.beta.data

import android.content.Context
import com.google.crypto.tink.Aead

/**
 * Snapshot rows sealed with a Tink AEAD (AES-256-GCM) whose keyset is kept in the SharedPreferences
 * file [keysetFile]. The keyset is loaded, or made, on first use.
 */
internal class TinkWorkspaceSnapshotCipher(
    context: Context,
    keysetFile: String = "workspace_snapshot_keyset",
) : WorkspaceSnapshotCipher {
    private val aead: Aead by lazy { tinkAead(context, keysetFile) }

    override fun encrypt(plaintext: ByteArray, associatedData: ByteArray): ByteArray =
        aead.encrypt(plaintext, associatedData)

    override fun decrypt(ciphertext: ByteArray, associatedData: ByteArray): ByteArray =
        aead.decrypt(ciphertext, associatedData)
}
