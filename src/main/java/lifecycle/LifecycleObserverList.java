package lifecycle;

import app.lifecycle.LifecycleObserver;

import app.util.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class LifecycleObserverList implements LifecycleListener {
    /**
     * Backed by a WeakHashMap, so an observer with no other strong reference can drop out without
     * removeObserver. Iteration order is unspecified, so observers are notified in no fixed order.
     */
    private final Set listeners = Collections.newSetFromMap(new WeakHashMap());

    public void clear() {
        listeners.clear();
    }

    public List getObservers() {
        return CollectionUtils.toList(listeners);
    }

    public void addObserver(LifecycleObserver o) {
        listeners.add(o);
    }

    public void removeObserver(LifecycleObserver o) {
        listeners.remove(o);
    }

    @Override
    public void onDestroy() {
        for (Object listener : CollectionUtils.toList(listeners)) {
            ((LifecycleObserver) listener).onDestroy();
        }
    }

    @Override
    public void onStart() {
        for (Object listener : CollectionUtils.toList(listeners)) {
            ((LifecycleObserver) listener).onStart();
        }
    }

    @Override
    public void onStop() {
        for (Object listener : CollectionUtils.toList(listeners)) {
            ((LifecycleObserver) listener).onStop();
        }
    }
}
