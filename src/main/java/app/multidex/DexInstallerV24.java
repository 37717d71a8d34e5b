/*
 * Strategy that reuses DexInstallerV23's static helpers for both installing and loading, so it
 * behaves exactly as DexInstallerV23 does.
 */
package app.multidex;

import java.io.File;
import java.util.Set;

final class DexInstallerV24 implements DexInstallerStrategy {
    public DexInstallerV24() {
    }

    @Override
    public final void installSecondaryDexes(ClassLoader loader, Set files) {
        DexInstallerV23.installFromSet(loader, files);
    }

    @Override
    public final boolean checkAndLoadDex(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum) {
        return DexInstallerV23.loadDex(loader, file, optimizedDir, verifyChecksum);
    }
}
