/*
 * Draws one user row of a lazy list. invoke reads the user at the given index from items and
 * passes it to ChatCreationFlowKt.DirectChatUserRow. Work is skipped when both scope and index are
 * reported unchanged. The click handler wrapping onUserSelected is kept in the composer between
 * passes, so rows do not get a new handler on each pass.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData;

/** Item content of the direct chat picker list: one row per user. */
public final class DirectChatUserItem implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final String baseUrl;
    private final boolean creating;
    private final Function1<? super UserResponseData, Unit> onUserSelected;

    public DirectChatUserItem(List<?> items, String baseUrl, boolean creating,
            Function1<? super UserResponseData, Unit> onUserSelected) {
        this.items = items;
        this.baseUrl = baseUrl;
        this.creating = creating;
        this.onUserSelected = onUserSelected;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        // The boxed overload unboxes and delegates, so a null index or changed throws
        // NullPointerException.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        int dirty = changed;
        // When the caller sent no bits for scope (changed & 6 is 0), the composer is asked and 4
        // (changed) or 2 (same) is recorded; index records 32 or 16 the same way.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Masked with 0x93, the value 146 needs 128, 16 and 2 set with bit 1 clear. Only then may
        // the composer skip the body: for example, dirty 18 masks to 18 and the row is drawn.
        if (!composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            composer.skipToGroupEnd();
            return;
        }
        // The element must be a UserResponseData; anything else throws ClassCastException.
        UserResponseData user = (UserResponseData) items.get(index);
        composer.startReplaceGroup(1275114965);
        // Remembered click handler, recreated when the callback or the user changes
        boolean invalid = composer.changed(onUserSelected) | composer.changedInstance(user);
        Object onClick = composer.rememberedValue();
        if (invalid || onClick == Composer.Companion.getEmpty()) {
            onClick = new DirectChatUserSelectAction(onUserSelected, user);
            composer.updateRememberedValue(onClick);
        }
        // The third argument is the negation of creating.
        ChatCreationFlowKt.DirectChatUserRow(user, baseUrl, !creating, (Function0<Unit>) onClick, composer, 0);
        composer.endReplaceGroup();
    }
}
