/*
 * STAND-IN for Cloud Firestore's object mapping (see FirebaseFirestore.kt): objects are stored as
 * the values of their bean getters and read back through their setters and no-argument
 * constructor; @PropertyName renames a property and @Exclude leaves it out.
 */
package com.google.firebase.firestore

import java.lang.reflect.Method
import java.lang.reflect.Modifier

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class PropertyName(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class Exclude

internal object Mapping {
    fun toFields(data: Any): Map<String, Any?> {
        if (data is Map<*, *>) return data.entries.associate { (k, v) -> k.toString() to v }
        // Values are kept as the getters return them, whereas the SDK turns nested objects into
        // maps, enums into strings and whole numbers into Long, and converts them back when
        // reading.
        return accessors(data.javaClass, getters = true).associate { (name, getter) -> name to getter.invoke(data) }
    }

    fun <T> toObject(fields: Map<String, Any?>, type: Class<T>): T {
        val obj = type.getDeclaredConstructor().newInstance()
        for ((name, setter) in accessors(type, getters = false)) {
            if (!fields.containsKey(name)) continue
            val value = fields[name]
            if (value != null || !setter.parameterTypes[0].isPrimitive) setter.invoke(obj, value)
        }
        return obj
    }

    /** Public bean getters (getX, isX) or setters (setX) by stored name, without @Exclude ones. */
    private fun accessors(type: Class<*>, getters: Boolean): List<Pair<String, Method>> =
        type.methods.filter { m ->
            !Modifier.isStatic(m.modifiers) && m.declaringClass != Any::class.java &&
                !m.isAnnotationPresent(Exclude::class.java) &&
                if (getters) m.parameterCount == 0 && (m.name.matches(GETTER) || m.name.matches(IS) && m.returnType == Boolean::class.javaPrimitiveType)
                else m.parameterCount == 1 && m.name.matches(SETTER)
        }.map { m ->
            val bean = m.name.removePrefix(if (m.name.startsWith("is")) "is" else m.name.take(3))
            (m.getAnnotation(PropertyName::class.java)?.value ?: bean.replaceFirstChar { it.lowercase() }) to m
        }

    private val GETTER = Regex("get[A-Z].*")
    private val IS = Regex("is[A-Z].*")
    private val SETTER = Regex("set[A-Z].*")
}
