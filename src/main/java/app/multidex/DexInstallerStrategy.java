package app.multidex;

import java.io.File;
import java.util.Set;

/**
 * One per API range: adds native library folders and loads dex files into a class loader.
 */
interface DexInstallerStrategy {
    void installSecondaryDexes(ClassLoader loader, Set files);

    /**
     * Returns false when file was not loaded.
     */
    boolean checkAndLoadDex(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum);
}
