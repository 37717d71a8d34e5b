package app.multidex;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Adds a dex file to a class loader's hidden DexPathList (its "pathList" field).
 */
final class DexLoader {
    private DexLoader() {
    }

    static Object getPathList(ClassLoader loader) {
        return ReflectionHelper.getFieldAccessor(loader, "pathList", Object.class).get();
    }

    /**
     * Valid when DexPathList's optimizedPathFor(file, optimizedDir) output already exists.
     */
    static FileValidator defaultValidator() {
        return (dexPathList, file, optimizedDir) -> new File(ReflectionHelper.invokeMethod(dexPathList, "optimizedPathFor", String.class, File.class, file, File.class, optimizedDir)).exists();
    }

    /**
     * Returns true at once when an element's fileField ("zip" or "path") is already file. With
     * verifyChecksum, a file the validator rejects is not loaded and false is returned. Otherwise
     * the new elements are appended to dexElements; collected failures are stored in
     * dexElementsSuppressedExceptions and thrown as one FileStorage.
     */
    static boolean loadDexFile(ClassLoader loader, File file, File optimizedDir, boolean verifyChecksum, ElementsFactoryWithFile elementsFactory, String fileField, FileValidator validator) {
        Object pathList = getPathList(loader);
        FieldAccessor dexElements = ReflectionHelper.getArrayFieldAccessor(pathList, "dexElements", Object.class);
        ArrayList<File> loadedFiles = new ArrayList();
        for (Object element : (Object[]) dexElements.get()) {
            loadedFiles.add((File) ReflectionHelper.getFieldAccessor(element, fileField, File.class).get());
        }

        if (loadedFiles.contains(file)) {
            return true;
        }
        if (verifyChecksum && !validator.isValid(pathList, file, optimizedDir)) {
            Log.w("SplitCompat", "Should be optimized " + file.getPath());
            return false;
        }

        ArrayList suppressedExceptions = new ArrayList();
        Object[] elements = elementsFactory.makePathElements(pathList, new ArrayList(Collections.singleton(file)), optimizedDir, suppressedExceptions);
        dexElements.setAll(Arrays.asList(elements));
        if (suppressedExceptions.isEmpty()) {
            return true;
        }

        FileStorage error = new FileStorage("DexPathList.makeDexElement failed");
        for (Object exception : suppressedExceptions) {
            SuppressedExceptionHelper.addSuppressed(error, (IOException) exception);
        }
        ReflectionHelper.getArrayFieldAccessor(pathList, "dexElementsSuppressedExceptions", IOException.class).setAll(suppressedExceptions);
        throw error;
    }
}
