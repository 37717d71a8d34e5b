package app.multidex;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds dex path elements for files, optimized into optimizedDir; per-file failures may be
 * collected in suppressedExceptions.
 */
interface ElementsFactoryWithFile {
    Object[] makePathElements(Object dexPathList, ArrayList files, File optimizedDir, ArrayList suppressedExceptions);
}
