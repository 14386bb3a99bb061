/*
 * Forwards a few sequence helpers to the Kotlin sequence implementation classes as static calls
 * with raw types.
 */
package kotlin.sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public abstract class SequencesKt extends SequencesKt___SequencesKt {
    public static Iterable asIterable(Sequence asIterable) {
        return SequencesKt___SequencesKt.asIterable(asIterable);
    }

    public static Sequence asSequence(Iterator asSequence) {
        return SequencesKt__SequencesKt.asSequence(asSequence);
    }

    /**
     * In the Kotlin standard library, map is lazy and applies transform only when the sequence is
     * iterated, for example by toList.
     */
    public static Sequence map(Sequence sequence, Function1 transform) {
        return SequencesKt___SequencesKt.map(sequence, transform);
    }

    public static List toList(Sequence sequence) {
        return SequencesKt___SequencesKt.toList(sequence);
    }
}
