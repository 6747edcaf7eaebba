package ru.ixvomex.workspace.beta.ui

import androidx.compose.runtime.ProvidableCompositionLocal

/** The other spelling of [LocalWorkspaceMentionCatalog], used by some callers. */
val localWorkspaceMentionCatalog: ProvidableCompositionLocal<WorkspaceMentionCatalog?>
    get() = LocalWorkspaceMentionCatalog
