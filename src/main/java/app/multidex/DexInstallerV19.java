/*
 * Strategy identical to DexInstallerV14: both operations go to DexInstaller's static methods with
 * the ElementsFactoryApi23 factory and loadAndCheckDex.
 */
package app.multidex;

import java.io.File;
import java.util.Set;

final class DexInstallerV19 implements DexInstallerStrategy {
    public DexInstallerV19() {
    }

    @Override
    public final void installSecondaryDexes(ClassLoader loader, Set files) {
        DexInstaller.installSecondaryDexes(loader, files, DexInstaller.elementsFactoryV23());
    }

    @Override
    public final boolean checkAndLoadDex(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum) {
        return DexInstaller.loadAndCheckDex(loader, file, optimizedDir, verifyChecksum);
    }
}
