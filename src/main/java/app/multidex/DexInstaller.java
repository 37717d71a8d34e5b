/*
 * Registers the parent directories of given files as native library directories in a class
 * loader's path list, and loads one file through DexLoader. Installing edits the path list's
 * fields by reflection while holding the DexLock class lock. It then builds elements only for the
 * newly added directories, using a pluggable factory. The instance methods just forward to the
 * static ones.
 */
package app.multidex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class DexInstaller implements DexInstallerStrategy {

    public static void installSecondaryDexes(ClassLoader loader, Set<File> files, ElementsFactory elementsFactory) {
        // An empty set leaves the path list untouched.
        if (!files.isEmpty()) {
            // A HashSet, so files that share a directory add it once.
            Set<File> directories = new HashSet();
            Iterator iterator = files.iterator();

            while(iterator.hasNext()) {
                File file = (File)iterator.next();
                directories.add(file.getParentFile());
            }

            Object pathList = DexLoader.getPathList(loader);
            FieldAccessor libraryDirectories = ReflectionHelper.getFieldAccessor(pathList, "nativeLibraryDirectories", List.class);
            // Copies the current list, removes from the new set any directory already listed, and
            // appends the rest. Files in /a and /b, with /a already listed, leave only /b to
            // append and to build elements for.
            synchronized(DexLock.class) {
                List<File> mergedDirectories = new ArrayList((Collection) libraryDirectories.get());
                directories.removeAll(mergedDirectories);
                mergedDirectories.addAll(directories);
                libraryDirectories.set(mergedDirectories);
            }

            ArrayList suppressedExceptions = new ArrayList();
            ArrayList newDirectories = new ArrayList(directories);
            Object[] elements = elementsFactory.makePathElements(pathList, newDirectories, suppressedExceptions);
            // All exceptions the factory reported are attached as suppressed to one FileStorage.
            // That FileStorage is thrown before the element field is written.
            if (!suppressedExceptions.isEmpty()) {
                FileStorage error = new FileStorage("Error in makePathElements");
                int count = suppressedExceptions.size();

                for(int i = 0; i < count; ++i) {
                    IOException exception = (IOException)suppressedExceptions.get(i);
                    SuppressedExceptionHelper.addSuppressed(error, exception);
                }

                throw error;
            } else {
                synchronized(DexLock.class) {
                    ReflectionHelper.getArrayFieldAccessor(pathList, "nativeLibraryPathElements", Object.class).setAll(Arrays.asList(elements));
                }
            }
        }
    }

    static ElementsFactory elementsFactoryV23() {
        return new ElementsFactoryApi23();
    }

    /**
     * Uses the ElementsFactoryApi25 factory, DexLoader's default validator and the string zip.
     */
    public static boolean loadAndCheckDex(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum) {
        ElementsFactoryWithFile elementsFactory = elementsFactoryV25();
        FileValidator fileValidator = DexLoader.defaultValidator();
        return DexLoader.loadDexFile(loader, file, optimizedDir, verifyChecksum, elementsFactory, "zip", fileValidator);
    }

    static ElementsFactoryWithFile elementsFactoryV25() {
        return new ElementsFactoryApi25();
    }

    @Override
    public final void installSecondaryDexes(ClassLoader loader, Set files) {
        installSecondaryDexes(loader, files, elementsFactoryV23());
    }

    @Override
    public final boolean checkAndLoadDex(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum) {
        return loadAndCheckDex(loader, file, optimizedDir, verifyChecksum);
    }
}
