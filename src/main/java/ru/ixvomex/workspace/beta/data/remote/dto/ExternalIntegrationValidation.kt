package ru.ixvomex.workspace.beta.data.remote.dto

import java.io.ByteArrayInputStream
import java.net.URI
import java.security.cert.CertificateFactory
import java.util.Locale

private const val MAX_SERVER_URL_CHARS = 2048
private const val MAX_EMAIL_CHARS = 254
private const val MAX_API_KEY_CHARS = 512
private const val MAX_PROVIDER_LIMIT = 100_000
private const val MAX_CA_CERTIFICATES = 16
private const val MAX_CA_CERTIFICATE_CHARS = 65_536
private const val PEM_CERTIFICATE_BEGIN = "-----BEGIN CERTIFICATE-----"
private const val PEM_CERTIFICATE_END = "-----END CERTIFICATE-----"

/**
 * The lowercase canonical form of an external integration UUID (account, chat, operation, bridge
 * instance or project). Throws IllegalArgumentException for anything else.
 */
fun canonicalExternalIntegrationUuid(value: String): String =
    requireNotNull(parseCanonicalMessageUuid(value)) { "External integration id must be a canonical UUID" }

/**
 * Extension form of canonicalExternalIntegrationUuid(value); the JVM name keeps the two apart.
 */
@JvmName("canonicalExternalIntegrationUuidOf")
fun String.canonicalExternalIntegrationUuid(): String = canonicalExternalIntegrationUuid(this)

/**
 * Returns the tag unchanged when it is a strong entity tag, so it can go into If-Match. Throws
 * IllegalArgumentException for a weak or malformed tag.
 */
fun requireStrongExternalEntityTag(value: String): String {
    require(isStrongEntityTag(value)) { "entityTag must be a strong entity tag" }
    return value
}

/**
 * Accepts only an https URL with a host and without credentials, query or fragment. Returns it
 * trimmed, with the scheme and host in lowercase and without trailing slashes.
 */
fun normalizeExternalIntegrationServerUrl(value: String): String {
    val trimmed = value.trim()
    require(trimmed.length in 1..MAX_SERVER_URL_CHARS) { "serverUrl must not be empty or too long" }
    val uri = runCatching { URI(trimmed) }.getOrNull()
    require(
        uri != null &&
            uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrEmpty() &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null
    ) { "serverUrl must be an https URL without credentials, query or fragment" }
    val port = if (uri.port == -1) "" else ":${uri.port}"
    val path = uri.rawPath.orEmpty().trimEnd('/')
    return "https://${uri.host.lowercase(Locale.ROOT)}$port$path"
}

/**
 * Accepts one address of the form local@domain without spaces or control characters, and returns
 * it trimmed.
 */
fun normalizeExternalIntegrationEmail(value: String): String {
    val trimmed = value.trim()
    val at = trimmed.indexOf('@')
    require(
        trimmed.length in 3..MAX_EMAIL_CHARS &&
            at > 0 &&
            at == trimmed.lastIndexOf('@') &&
            at < trimmed.length - 1 &&
            trimmed.none { it.isWhitespace() || it.isISOControl() }
    ) { "email must be a single address" }
    return trimmed
}

/**
 * Accepts a non-empty key without spaces or control characters, and returns it trimmed.
 */
fun normalizeExternalIntegrationApiKey(value: String): String {
    val trimmed = value.trim()
    require(
        trimmed.length in 1..MAX_API_KEY_CHARS &&
            trimmed.none { it.isWhitespace() || it.isISOControl() }
    ) { "apiKey must not be empty or contain spaces" }
    return trimmed
}

/**
 * Returns the limits unchanged when every limit is positive and not absurdly large.
 */
fun validateExternalProviderLimits(limits: ExternalProviderLimits): ExternalProviderLimits {
    require(limits.maxAccountsPerUser in 1..MAX_PROVIDER_LIMIT) { "maxAccountsPerUser is out of range" }
    require(limits.maxSelectedChatsPerAccount in 1..MAX_PROVIDER_LIMIT) {
        "maxSelectedChatsPerAccount is out of range"
    }
    return limits
}

/**
 * Accepts 1 to 16 PEM texts, each holding exactly one X.509 certificate that parses. Returns them
 * trimmed, in the same order.
 */
fun validateExternalProviderCaCertificates(certificatesPem: List<String>): List<String> {
    require(certificatesPem.size in 1..MAX_CA_CERTIFICATES) { "Between 1 and $MAX_CA_CERTIFICATES certificates are allowed" }
    val factory = CertificateFactory.getInstance("X.509")
    return certificatesPem.map { pem ->
        val trimmed = pem.trim()
        require(
            trimmed.length <= MAX_CA_CERTIFICATE_CHARS &&
                trimmed.startsWith(PEM_CERTIFICATE_BEGIN) &&
                trimmed.endsWith(PEM_CERTIFICATE_END) &&
                trimmed.indexOf(PEM_CERTIFICATE_BEGIN, 1) < 0
        ) { "Each entry must hold exactly one PEM certificate" }
        val parsed = runCatching {
            factory.generateCertificates(ByteArrayInputStream(trimmed.toByteArray(Charsets.US_ASCII)))
        }.getOrNull()
        require(parsed != null && parsed.size == 1) { "Each entry must hold exactly one PEM certificate" }
        trimmed
    }
}
