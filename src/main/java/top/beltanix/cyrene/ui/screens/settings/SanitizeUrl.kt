package top.beltanix.cyrene.ui.screens.settings

import java.net.URI
import java.net.URISyntaxException

/**
 * Returns the trimmed URL with a lower-cased scheme and no trailing slashes, or null unless the
 * input is an absolute http or https URL with a non-blank host.
 * "  http://127.0.0.1:8765/ " gives "http://127.0.0.1:8765"; "ftp://x" gives null.
 */
fun sanitizeUrl(input: String): String? {
    val trimmed = input.trim()
    if (trimmed.isEmpty()) return null
    val uri = try {
        URI(trimmed)
    } catch (_: URISyntaxException) {
        return null
    }
    if (!uri.isAbsolute) return null
    val scheme = uri.scheme?.lowercase() ?: return null
    if (scheme != "http" && scheme != "https") return null
    // A host the URI parser cannot read (such as one with an underscore) comes back null.
    if (uri.host.isNullOrBlank()) return null
    // Only the scheme prefix is rewritten, so the rest of the URL keeps its original spelling.
    val rest = trimmed.substring(uri.scheme.length)
    return (scheme + rest).trimEnd('/')
}
