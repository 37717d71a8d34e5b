/*
 * Same reflected overload as ElementsFactoryApi23, but it passes the given optimized directory as
 * the File. Failures land in the caller's suppressedExceptions list.
 */
package app.multidex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class ElementsFactoryApi25 implements ElementsFactoryWithFile {
    public ElementsFactoryApi25() {
    }

    @Override
    public final Object[] makePathElements(Object dexPathList, ArrayList files, File optimizedDir, ArrayList suppressedExceptions) {
        return (Object[]) ReflectionHelper.invokeMethodWithFile(dexPathList, "makePathElements", Object[].class, List.class, files, File.class, optimizedDir, List.class, suppressedExceptions);
    }
}
