/*
 * Strategy that installs through DexInstallerV23.installFromSet. It loads files with the
 * ElementsFactoryApi25 factory, the string path and a validator that accepts every file.
 */
package app.multidex;

import java.io.File;
import java.util.Set;

final class DexInstallerV21 implements DexInstallerStrategy {
    public DexInstallerV21() {
    }

    @Override
    public final void installSecondaryDexes(ClassLoader loader, Set files) {
        DexInstallerV23.installFromSet(loader, files);
    }

    @Override
    public final boolean checkAndLoadDex(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum) {
        ElementsFactoryWithFile elementsFactory = DexInstaller.elementsFactoryV25();
        AlwaysValidChecker validator = new AlwaysValidChecker();
        return DexLoader.loadDexFile(loader, file, optimizedDir, verifyChecksum, elementsFactory, "path", validator);
    }
}
