package ru.ixvomex.workspace.beta.modules.chatchannels

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.ixvomex.workspace.beta.data.remote.dto.Stream

// The file facade of ChatViewModel.kt cannot be named from Kotlin, so it is loaded by name
internal object DirectProviderChatCheck :
    FunctionReferenceImpl(1, Class.forName("ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModelKt"),
        "isDirectProviderChat", "isDirectProviderChat(Lru/ixvomex/workspace/beta/data/remote/dto/Stream;)Z", 1
    ),
    Function1<Stream, Any?> {
    /**
     * Calls the function directly; owner, name and signature strings only describe the reference,
     * so they must match the real function.
     */
    override operator fun invoke(stream: Stream): Boolean {
        return isDirectProviderChat(stream)
    }
}
