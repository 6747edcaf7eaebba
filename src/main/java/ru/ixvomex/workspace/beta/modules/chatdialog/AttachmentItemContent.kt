/*
 * Renders one selected local attachment as a lazy-list item. It reads the shared upload-uri and
 * sending states during composition to decide whether the preview shows as uploading and whether
 * it can be removed, and removal goes through the view model.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class AttachmentItemContent(
    private val items: List<Any?>,
    private val viewModel: ChatDialogViewModel,
    private val context: Context,
    private val uploadingAttachmentUriState: State<Uri?>,
    private val sendingState: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a SelectedLocalAttachment, so the list
        // must hold only such items.
        val attachment = items[index] as SelectedLocalAttachment
        val uploadingAttachmentUri = uploadingAttachmentUriState.value
        val isUploadingThisAttachment = uploadingAttachmentUri == attachment.uri
        // Removal is blocked while sending unless this attachment is the one uploading: with
        // sending true and another uri uploading, the result is false.
        val canRemoveAttachment = !sendingState.value || isUploadingThisAttachment
        SelectedAttachmentPreview(
            attachment = attachment,
            isUploading = isUploadingThisAttachment,
            canRemove = canRemoveAttachment,
            onRemove = {
                viewModel.dismissAttachment(
                    context = context,
                    uri = attachment.uri
                )
            }
        )
    }
}
