package app.multidex;

import java.io.File;

/**
 * Tells whether file may be loaded as it is, before DexLoader adds it.
 */
interface FileValidator {
    boolean isValid(Object dexPathList, File file, File optimizedDir);
}
