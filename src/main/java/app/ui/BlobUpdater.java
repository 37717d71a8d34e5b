/*
 * Fade-out callback for removeLastBlob: it ignores its argument, releases the captured
 * BlobAnimator once the fade ends, and returns Unit.
 */
package app.ui;

import app.category.BlobAnimator;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class BlobUpdater extends Lambda implements Function1 {
    final BlobAnimator blob;

    public final void update(Object o) {
        this.blob.release();
    }

    @Override
    public Object invoke(Object o) {
        this.update(o);
        return Unit.INSTANCE;
    }

    BlobUpdater(BlobAnimator blob) {
        super(1);
        this.blob = blob;
    }
}
