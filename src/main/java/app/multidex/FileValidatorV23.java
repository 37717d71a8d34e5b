package app.multidex;

import java.io.File;
import java.io.IOException;

import dalvik.system.DexFile;

final class FileValidatorV23 implements FileValidator {
    FileValidatorV23() {
    }

    /**
     * Valid when the runtime needs no further dexopt for file; a file it cannot read is not valid.
     */
    @Override
    public final boolean isValid(Object dexPathList, File file, File optimizedDir) {
        try {
            return !DexFile.isDexOptNeeded(file.getPath());
        } catch (IOException e) {
            return false;
        }
    }
}
