package ru.ixvomex.workspace.beta.data.remote.dto

/**
 * Same as MAX_EVENTS_PAGE_SIZE, so default requests ask for the largest page.
 */
const val DEFAULT_EVENTS_PAGE_SIZE = 500

private const val MAX_EPOCH_GENERATION_CHARS = 256
private const val MAX_EVENTS_PAGE_SIZE = 500
