package ru.ixvomex.workspace.beta.data

import java.util.UUID

/**
 * Разбирает `urn:` идентификаторы в URL.
 *
 * Схемы:
 *   `urn:gravatar:<hash>`   → `https://secure.gravatar.com/avatar/<hash>`
 *   `urn:image:<uuid>`      → `/api/workspace/v1/messenger/files/<uuid>/actions/download`
 *   `urn:url:<url>`         → `<url>` (как есть)
 *
 * Любой другой формат или битые данные возвращают null.
 */
object UrnParser {

    /**
     * @param urn разбираемое значение
     * @param baseUrl базовый URL (в построении путей не используется)
     */
    fun parseUrl(urn: String?, baseUrl: String): String? {
        if (urn.isNullOrEmpty() || !urn.startsWith("urn:")) return null
        val parts = urn.removePrefix("urn:").split(':', limit = 2)
        // A string with no colon after the prefix, such as "urn:gravatar", yields one part and
        // returns null.
        if (parts.size != 2) return null
        val scheme = parts[0]
        val value = parts[1]
        return when (scheme) {
            "gravatar" -> "https://secure.gravatar.com/avatar/$value"
            "image" -> {
                // Query and fragment are cut before the UUID check, and the download path uses
                // only the cut value.
                val cleanUuid = value.substringBefore('?').substringBefore('#')
                // Путь строится только для корректного UUID
                runCatching { UUID.fromString(cleanUuid) }.getOrNull()?.let {
                    "/api/workspace/v1/messenger/files/$cleanUuid/actions/download"
                }
            }
            "url" -> value
            else -> null
        }
    }
}
