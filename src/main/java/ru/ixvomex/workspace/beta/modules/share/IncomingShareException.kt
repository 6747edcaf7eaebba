/*
 * IOException carrying a userMessage, which also serves as the exception's message text.
 */
package ru.ixvomex.workspace.beta.modules.share

import java.io.IOException

internal class IncomingShareException(
    val userMessage: String,
) : IOException(userMessage)
