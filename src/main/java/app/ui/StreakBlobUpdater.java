/*
 * Fade-out callback for cancelStreakBlobs: it ignores its argument, releases the BlobAnimator held
 * in the captured ObjectRef, and returns Unit. The ref is read when the callback is invoked, not
 * when it is built.
 */
package app.ui;

import app.category.BlobAnimator;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

final class StreakBlobUpdater extends Lambda implements Function1 {
    final ObjectRef ref;

    public final void update(Object o) {
        ((BlobAnimator)this.ref.element).release();
    }

    @Override
    public Object invoke(Object o) {
        this.update(o);
        return Unit.INSTANCE;
    }

    StreakBlobUpdater(ObjectRef ref) {
        super(1);
        this.ref = ref;
    }
}
