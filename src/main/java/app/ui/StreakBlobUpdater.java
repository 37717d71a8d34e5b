package app.ui;

import app.category.BlobAnimator;
import j4.Unit;
import v4.Function1;
import w4.Lambda;
import w4.ObjectRef;

/**
 * Fade-out callback that releases the blob held in ref. Each ref is bound to one blob from the
 * loop.
 */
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
