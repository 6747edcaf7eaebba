package ru.ixvomex.workspace.beta.modules.feed

private const val FEED_PAGE_SIZE = 50
private const val MAX_REALTIME_JOURNAL_EVENTS = 256
private const val REALTIME_CACHE_WRITE_DEBOUNCE_MILLIS = 500L
private const val REALTIME_OVERFLOW_OLDER_ERROR =
    "\u041b\u0435\u043d\u0442\u0430 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u044b\u0441\u0442\u0440\u043e; \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443"
private const val REALTIME_OVERFLOW_REFRESH_ERROR =
    "\u041b\u0435\u043d\u0442\u0430 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u044b\u0441\u0442\u0440\u043e; \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435"

// Appends the detail to the summary with control characters blanked out and length capped.
private fun feedError(summary: String, detail: String?): String {
    // Control characters become spaces before trimming, so a detail made only of them counts as
    // blank and adds nothing.
    val lastError = detail
        ?.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.take(160)
    return if (lastError == null) summary else "$summary: $lastError"
}
