/*
 * Draws one stream row of a lazy list. invoke reads the stream at the given index and looks up its
 * member count by uuid. It then passes both, with a remembered click handler wrapping
 * onOpenChannel, to ChatCreationFlowKt.ChannelBrowseRow. As with the user rows, work is skipped
 * when scope and index are reported unchanged.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import ru.ixvomex.workspace.beta.data.remote.dto.Stream;

/** Item content of the channel list in the new chat chooser: one row per stream. */
public final class StreamChannelItem implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final Map<String, Integer> memberCounts;
    private final Function1<? super Stream, Unit> onOpenChannel;

    public StreamChannelItem(List<?> items, Map<String, Integer> memberCounts,
            Function1<? super Stream, Unit> onOpenChannel) {
        this.items = items;
        this.memberCounts = memberCounts;
        this.onOpenChannel = onOpenChannel;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        // The boxed overload unboxes and delegates, so null arguments throw NullPointerException.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        int dirty = changed;
        // With no caller bits for scope (changed & 6 is 0), the composer is asked and 4 or 2 is
        // recorded; index gets 32 or 16.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body may be skipped only when the bits masked with 0x93 equal 146: 128, 16 and 2 set
        // with bit 1 clear.
        if (!composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            composer.skipToGroupEnd();
            return;
        }
        // The element must be a Stream; anything else throws ClassCastException.
        Stream stream = (Stream) items.get(index);
        composer.startReplaceGroup(281735584);
        Integer count = memberCounts.get(stream.getUuid());
        // A stream whose uuid is missing from memberCounts shows 0 members. For example, an empty
        // map gives 0 for every row.
        int memberCount = count != null ? count.intValue() : 0;
        // Remembered click handler, recreated when the callback or the stream changes
        boolean invalid = composer.changed(onOpenChannel) | composer.changedInstance(stream);
        Object onClick = composer.rememberedValue();
        if (invalid || onClick == Composer.Companion.getEmpty()) {
            onClick = new StreamOpenAction(onOpenChannel, stream);
            composer.updateRememberedValue(onClick);
        }
        ChatCreationFlowKt.ChannelBrowseRow(stream, memberCount, (Function0<Unit>) onClick, composer, 0);
        composer.endReplaceGroup();
    }
}
