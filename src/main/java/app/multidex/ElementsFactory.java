/*
 * Builds path element objects for a list of files and may report failures into
 * suppressedExceptions.
 */
package app.multidex;

import java.util.List;

public interface ElementsFactory {
    Object[] makePathElements(Object dexPathList, List files, List suppressedExceptions);
}
