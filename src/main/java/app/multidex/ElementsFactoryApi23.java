/*
 * Calls the makePathElements overload taking a List, a File and a List, by reflection. It passes
 * null as the File and hands over the caller's list to collect exceptions.
 */
package app.multidex;

import java.io.File;
import java.util.List;

final class ElementsFactoryApi23 implements ElementsFactory {
    public ElementsFactoryApi23() {
    }

    @Override
    public final Object[] makePathElements(Object dexPathList, List files, List suppressedExceptions) {
        Object noDirectory = null;
        return (Object[]) ReflectionHelper.invokeMethodWithFile(dexPathList, "makePathElements", Object[].class, List.class, files, File.class, noDirectory, List.class, suppressedExceptions);
    }
}
