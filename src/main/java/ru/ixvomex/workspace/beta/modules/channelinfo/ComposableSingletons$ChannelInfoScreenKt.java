package ru.ixvomex.workspace.beta.modules.channelinfo;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

/**
 * Shared composable lambdas (button labels and the search placeholder) used by ChannelInfoScreen.
 */
public final class ComposableSingletons$ChannelInfoScreenKt {
    /**
     * Single shared holder; the private constructor below keeps this the only instance.
     */
    public static final ComposableSingletons$ChannelInfoScreenKt INSTANCE = new ComposableSingletons$ChannelInfoScreenKt();

    /**
     * Each field is built once when the class loads, so every getter returns the same lambda
     * object. The integer key must match the one passed to traceEventStart in the body.
     */
    private static Function3<RowScope, Composer, Integer, Unit> lambda$1219116606 = (Function3) ComposableLambdaKt.composableLambdaInstance(1219116606, false, new Function3() {
        public final Object invoke(Object scope, Object composer, Object changed) {
            return ComposableSingletons$ChannelInfoScreenKt.cancelButtonText((RowScope) scope, (Composer) composer, ((Integer) changed).intValue());
        }
    });

    private ComposableSingletons$ChannelInfoScreenKt() {
    }

    private static Function3<RowScope, Composer, Integer, Unit> lambda$2052227113 = (Function3) ComposableLambdaKt.composableLambdaInstance(2052227113, false, new Function3() {
        public final Object invoke(Object scope, Object composer, Object changed) {
            return ComposableSingletons$ChannelInfoScreenKt.addButtonText((RowScope) scope, (Composer) composer, ((Integer) changed).intValue());
        }
    });

    private static Function3<RowScope, Composer, Integer, Unit> lambda$_1048833207 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1048833207, false, new Function3() {
        public final Object invoke(Object scope, Object composer, Object changed) {
            return ComposableSingletons$ChannelInfoScreenKt.retryButtonText((RowScope) scope, (Composer) composer, ((Integer) changed).intValue());
        }
    });

    private static Function3<RowScope, Composer, Integer, Unit> lambda$_1742402915 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1742402915, false, new Function3() {
        public final Object invoke(Object scope, Object composer, Object changed) {
            return ComposableSingletons$ChannelInfoScreenKt.dialogCancelButtonText((RowScope) scope, (Composer) composer, ((Integer) changed).intValue());
        }
    });

    /**
     * This lambda has no RowScope receiver, so it is a Function2 and uses a narrower flag mask in
     * searchPlaceholderText.
     */
    private static Function2<Composer, Integer, Unit> lambda$1880684372 = (Function2) ComposableLambdaKt.composableLambdaInstance(1880684372, false, new Function2() {
        public final Object invoke(Object composer, Object changed) {
            return ComposableSingletons$ChannelInfoScreenKt.searchPlaceholderText((Composer) composer, ((Integer) changed).intValue());
        }
    });

    /**
     * The receiver is not used, but it must still be non-null or the check below fails.
     */
    static final Unit cancelButtonText(RowScope TextButton, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter(TextButton, "$this$TextButton");
        // This only records metadata for Compose tooling and does not change what is drawn.
        ComposerKt.sourceInformation($composer, "C575@21434L14:ChannelInfoScreen.kt#4iilpk");
        // The body runs unless the masked flags equal exactly 16. With $changed = 16 it is
        // skipped; with 17, bit 0 forces it to run.
        if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            // The start and end trace calls share the same guard and must stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1219116606, $changed, -1, "ru.ixvomex.workspace.beta.modules.channelinfo.ComposableSingletons$ChannelInfoScreenKt.lambda$1219116606.<anonymous> (ChannelInfoScreen.kt:575)");
            }
            // The mask 262142 sets bits 1 to 17 and leaves bit 0 clear, so only the text is passed
            // and the other 17 parameters take their defaults.
            TextKt.Text_Nvy7gAk("Отмена", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // A skip must jump past this group so the Text emitted earlier stays in place.
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    static final Unit addButtonText(RowScope TextButton, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter(TextButton, "$this$TextButton");
        ComposerKt.sourceInformation($composer, "C194@8218L16:ChannelInfoScreen.kt#4iilpk");
        if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2052227113, $changed, -1, "ru.ixvomex.workspace.beta.modules.channelinfo.ComposableSingletons$ChannelInfoScreenKt.lambda$2052227113.<anonymous> (ChannelInfoScreen.kt:194)");
            }
            TextKt.Text_Nvy7gAk("Добавить", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    static final Unit retryButtonText(RowScope TextButton, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter(TextButton, "$this$TextButton");
        ComposerKt.sourceInformation($composer, "C214@9076L17:ChannelInfoScreen.kt#4iilpk");
        if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1048833207, $changed, -1, "ru.ixvomex.workspace.beta.modules.channelinfo.ComposableSingletons$ChannelInfoScreenKt.lambda$-1048833207.<anonymous> (ChannelInfoScreen.kt:214)");
            }
            TextKt.Text_Nvy7gAk("Повторить", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * It shows the same label as cancelButtonText but is a separate lambda with its own key, so
     * the two remain distinct groups.
     */
    static final Unit dialogCancelButtonText(RowScope TextButton, Composer $composer, int $changed) {
        Intrinsics.checkNotNullParameter(TextButton, "$this$TextButton");
        ComposerKt.sourceInformation($composer, "C296@12141L14:ChannelInfoScreen.kt#4iilpk");
        if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1742402915, $changed, -1, "ru.ixvomex.workspace.beta.modules.channelinfo.ComposableSingletons$ChannelInfoScreenKt.lambda$-1742402915.<anonymous> (ChannelInfoScreen.kt:296)");
            }
            TextKt.Text_Nvy7gAk("Отмена", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    static final Unit searchPlaceholderText(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C492@17846L13:ChannelInfoScreen.kt#4iilpk");
        // The mask is 3 rather than 17 because there is no receiver slot: $changed = 2 skips and 3
        // runs.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1880684372, $changed, -1, "ru.ixvomex.workspace.beta.modules.channelinfo.ComposableSingletons$ChannelInfoScreenKt.lambda$1880684372.<anonymous> (ChannelInfoScreen.kt:492)");
            }
            TextKt.Text_Nvy7gAk("Поиск", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Getter names follow the field keys, and a negative key gets a leading underscore.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1048833207$app() {
        return lambda$_1048833207;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1742402915$app() {
        return lambda$_1742402915;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$1219116606$app() {
        return lambda$1219116606;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1880684372$app() {
        return lambda$1880684372;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$2052227113$app() {
        return lambda$2052227113;
    }
}
