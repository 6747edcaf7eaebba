package ru.ixvomex.workspace.beta.modules.drafts

/**
 * Uses each draft's key as its list key, the same key that the busy and opening checks use.
 */
internal data object DraftItemKey : (DraftListItem) -> String {
    override fun invoke(item: DraftListItem): String = item.key
}
