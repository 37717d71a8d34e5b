package app.multidex;

/**
 * Its class object is the lock DexInstaller holds while it changes a DexPathList.
 */
final class DexLock {
    private DexLock() {
    }
}
