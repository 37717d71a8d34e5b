/*
 * Holds Glide Targets in a weak-keyed set, so a target that is no longer referenced elsewhere
 * drops out without a call to removeObserver, and forwards Glide's start, stop and destroy
 * lifecycle events to each target.
 */
package lifecycle;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class LifecycleObserverList implements LifecycleListener {
    private final Set listeners = Collections.newSetFromMap(new WeakHashMap());

    public void clear() {
        listeners.clear();
    }

    public List getObservers() {
        return Util.getSnapshot(listeners);
    }

    public void addObserver(Target o) {
        listeners.add(o);
    }

    public void removeObserver(Target o) {
        listeners.remove(o);
    }

    @Override
    public void onDestroy() {
        // Iterates a snapshot list rather than the live set, so a target that adds or removes
        // observers from inside its callback does not disturb the loop.
        for (Object listener : Util.getSnapshot(listeners)) {
            ((Target) listener).onDestroy();
        }
    }

    @Override
    public void onStart() {
        for (Object listener : Util.getSnapshot(listeners)) {
            ((Target) listener).onStart();
        }
    }

    @Override
    public void onStop() {
        for (Object listener : Util.getSnapshot(listeners)) {
            ((Target) listener).onStop();
        }
    }
}
