package ru.ixvomex.workspace.beta.data

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import java.security.MessageDigest

/**
 * A Tink AEAD (AES-256-GCM) whose keyset is kept in the SharedPreferences file [keysetFile].
 * One at a time: stores opened together on several threads would each make and write a keyset.
 */
@Synchronized
internal fun tinkAead(context: Context, keysetFile: String): Aead {
    AeadConfig.register()
    return AndroidKeysetManager.Builder()
        .withSharedPref(context.applicationContext, "keyset", keysetFile)
        .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
        .build()
        .keysetHandle
        .getPrimitive(RegistryConfiguration.get(), Aead::class.java)
}

/**
 * String values kept encrypted in the SharedPreferences file [file], each bound to its own name,
 * so a value moved under another name no longer decrypts.
 */
internal class TinkSealedValues(context: Context, file: String) {
    private val values = context.applicationContext.getSharedPreferences(file, Context.MODE_PRIVATE)
    private val keysetFile = "${file}_keyset"
    private val keysets = context.applicationContext.getSharedPreferences(keysetFile, Context.MODE_PRIVATE)
    private val aead: Aead by lazy { tinkAead(context, keysetFile) }

    /** Opens the stored key, if there is one yet, so a key that cannot be read throws here. */
    fun openStoredKey() {
        if (keysets.contains("keyset")) aead
    }

    /** Null also when the stored value can no longer be decrypted. */
    fun get(name: String): String? {
        val stored = values.getString(name, null) ?: return null
        return runCatching {
            String(aead.decrypt(Base64.decode(stored, Base64.NO_WRAP), name.toByteArray()), Charsets.UTF_8)
        }.getOrNull()
    }

    fun put(name: String, value: String) {
        val sealed = aead.encrypt(value.toByteArray(Charsets.UTF_8), name.toByteArray())
        values.edit().putString(name, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()
    }

    fun remove(name: String) {
        values.edit().remove(name).commit()
    }

    fun removeWithPrefix(prefix: String) {
        val editor = values.edit()
        values.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        editor.commit()
    }

    fun clear() {
        values.edit().clear().commit()
    }
}

/**
 * A stable storage name for [raw] (an account id, an owner key, a URL): its SHA-256 in hex, so
 * names carry no personal data and have one length.
 */
fun workspaceStorageKey(raw: String): String =
    MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
