/*
 * Maps a KClass to its boxed Java class, returning wrapper classes such as java.lang.Integer for
 * primitive classes and any other class unchanged.
 */
package app.reflect

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass
import java.lang.Boolean as JavaBoolean
import java.lang.Character as JavaCharacter
import java.lang.Byte as JavaByte
import java.lang.Short as JavaShort
import java.lang.Integer as JavaInteger
import java.lang.Float as JavaFloat
import java.lang.Long as JavaLong
import java.lang.Double as JavaDouble
import java.lang.Void as JavaVoid

/**
 * Casts to ClassReference, so other KClass implementations throw ClassCastException; for example
 * Int::class has jClass int, which maps by name to java.lang.Integer.
 */
val <T: Any> KClass<T>.javaObjectType: Class<T>
    get() = (this as ClassReference).jClass.let {
        if (!it.isPrimitive) {
            return@let it
        }

        return@let when (it.name) {
            "boolean" -> JavaBoolean::class.java
            "char" -> JavaCharacter::class.java
            "byte" -> JavaByte::class.java
            "short" -> JavaShort::class.java
            "int" -> JavaInteger::class.java
            "float" -> JavaFloat::class.java
            "long" -> JavaLong::class.java
            "double" -> JavaDouble::class.java
            "void" -> JavaVoid::class.java
            else -> it
        }
    } as Class<T>
