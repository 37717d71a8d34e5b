/*
 * Calls the path list's makePathElements that takes one List, by reflection. suppressedExceptions
 * is never filled, so callers see no reported failures.
 */
package app.multidex;

import java.util.List;

final class ElementsFactoryApi14 implements ElementsFactory {
    public ElementsFactoryApi14() {
    }

    @Override
    public final Object[] makePathElements(Object dexPathList, List files, List suppressedExceptions) {
        return (Object[]) ReflectionHelper.invokeMethod(dexPathList, "makePathElements", Object[].class, List.class, files);
    }
}
