package im.crisp.client.ui.util;

import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Wrapper for weak reference to implement equality comparison of underlying references.
 *
 * @param <T> type of underlying reference
 */
public final class ComparableWeakReference<T> extends WeakReference<T> {
    public ComparableWeakReference(T referent) {
        super(referent);
    }

    public ComparableWeakReference(T referent, ReferenceQueue<? super T> q) {
        super(referent, q);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o instanceof Reference) {
            // Equality is by referent: another Reference is unwrapped first, and anything else is
            // compared directly. Valid only while the referent is alive, since get() then returns
            // null.
            return get().equals(((Reference<?>) o).get());
        }
        return get().equals(o);
    }

    @Override
    public int hashCode() {
        // Uses the referent's hash to match equals. It requires the referent not to have been
        // cleared.
        return get().hashCode();
    }
}
