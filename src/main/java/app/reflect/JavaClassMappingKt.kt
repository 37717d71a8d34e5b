package app.reflect

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

/**
 * Int::class gives java.lang.Integer and void gives java.lang.Void, while non-primitive classes
 * pass through unchanged. The receiver must be a ClassReference, or the cast throws.
 */
val <T: Any> KClass<T>.javaObjectType: Class<T>
    get() = (this as ClassReference).jClass.let {
        if (!it.isPrimitive) {
            return@let it
        }

        return@let when (it.name) {
            "boolean" -> java.lang.Boolean::class.java
            "char" -> java.lang.Character::class.java
            "byte" -> java.lang.Byte::class.java
            "short" -> java.lang.Short::class.java
            "int" -> java.lang.Integer::class.java
            "float" -> java.lang.Float::class.java
            "long" -> java.lang.Long::class.java
            "double" -> java.lang.Double::class.java
            "void" -> java.lang.Void::class.java
            else -> it
        }
    } as Class<T>
