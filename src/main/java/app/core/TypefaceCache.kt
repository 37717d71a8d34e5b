package app.core

/** The one typeface cache; its members live in the Java class TypefaceCacheBase. */
object TypefaceCache : TypefaceCacheBase()
