/*
 * Strategy that installs directories with the ElementsFactoryApi14 factory. It loads files with
 * the ElementsFactoryApi25 factory, the string path and FileValidatorV23. Its static helpers are
 * shared with other strategies.
 */
package app.multidex;

import java.io.File;
import java.util.Set;

final class DexInstallerV23 implements DexInstallerStrategy {
    static void installFromSet(ClassLoader loader, Set set) {
        // This factory never adds to the suppressed-exception list, so the FileStorage branch in
        // installSecondaryDexes is not taken on this route.
        ElementsFactory elementsFactory = new ElementsFactoryApi14();
        DexInstaller.installSecondaryDexes(loader, set, elementsFactory);
    }

    static boolean loadDex(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum) {
        ElementsFactoryWithFile elementsFactory = DexInstaller.elementsFactoryV25();
        FileValidator fileValidator = new FileValidatorV23();
        return DexLoader.loadDexFile(loader, file, optimizedDir, verifyChecksum, elementsFactory, "path", fileValidator);
    }

    public DexInstallerV23() {
    }

    @Override
    public final void installSecondaryDexes(ClassLoader loader, Set files) {
        installFromSet(loader, files);
    }

    @Override
    public final boolean checkAndLoadDex(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum) {
        return loadDex(loader, file, optimizedDir, verifyChecksum);
    }
}
