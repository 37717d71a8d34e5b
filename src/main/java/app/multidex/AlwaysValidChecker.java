/*
 * File validator that accepts every file, ignoring all three arguments and returning true.
 */
package app.multidex;

import java.io.File;

final class AlwaysValidChecker implements FileValidator {
    public AlwaysValidChecker() {
    }

    @Override
    public final boolean isValid(Object dexPathList, File file, File optimizedDir) {
        return true;
    }
}
