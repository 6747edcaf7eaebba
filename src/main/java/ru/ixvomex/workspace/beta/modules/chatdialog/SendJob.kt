/*
 * Runs one composer send, editing an existing message when the snapshot has one, otherwise
 * building new content and queueing it.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import android.content.Context

import java.util.concurrent.CancellationException

internal suspend fun ChatDialogViewModel.sendJob(snapshot: ComposerSnapshot, appContext: Context) {
    try {
        val editingMessage = snapshot.editingMessage
        if (editingMessage != null) {
            sendEditSnapshot(editingMessage, snapshot)
        } else {
            // A null built content ends the send without queueing anything.
            buildOutgoingContent(appContext, snapshot)?.let { content ->
                enqueueAndSend(content, snapshot, appContext = appContext)
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as an action error.
        throw error
    } catch (error: Exception) {
        _actionError.value = "Не удалось сохранить сообщение в очередь отправки"
    } finally {
        // Runs on every outcome, clearing the sending flag and the job reference.
        _sending.value = false
        composerSendJob = null
    }
}
