// Stands in for Realm Java (io.realm): an in-memory replacement, since Realm's native core does not
// load on this JVM. The model base class, the list type of model fields, and the small types the
// queries take; fields are read by reflection (declared in the class or its superclasses, @Ignore
// fields left out).
package io.realm

import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap

abstract class RealmObject {
    /**
     * Works on any instance here, even outside a transaction; Realm Java throws for an unmanaged
     * object or outside a write transaction.
     */
    fun deleteFromRealm() = Realm.delete(listOf(this))
}

class RealmList<E> : ArrayList<E>() {
    /** The app adds query results as they come, null included (a link that found nothing). */
    @JvmName("addNullable")
    fun add(element: E?): Boolean {
        @Suppress("UNCHECKED_CAST")
        return super.add(element as E)
    }
}

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}

enum class Sort { ASCENDING, DESCENDING }

enum class Case { SENSITIVE, INSENSITIVE }

internal object Fields {
    private val cache = ConcurrentHashMap<Class<*>, List<Field>>()

    fun of(clazz: Class<*>): List<Field> = cache.getOrPut(clazz) {
        generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.isAnnotationPresent(Ignore::class.java) }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun primaryKey(clazz: Class<*>): Field? = of(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun named(clazz: Class<*>, name: String): Field = of(clazz).firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'.")

    /** Checks a dotted path such as "speakers.id" against the classes it passes through. */
    fun check(clazz: Class<*>, path: List<String>) {
        var type: Class<*> = clazz
        for (name in path) {
            val field = named(type, name)
            type = if (Collection::class.java.isAssignableFrom(field.type))
                (field.genericType as? ParameterizedType)?.actualTypeArguments?.get(0) as? Class<*> ?: Any::class.java
            else field.type
        }
    }

    /** The values at the end of a dotted path; lists on the way contribute each of their elements. */
    fun values(obj: Any?, path: List<String>): List<Any?> = when {
        obj is Collection<*> -> obj.flatMap { values(it, path) }
        path.isEmpty() -> listOf(obj)
        obj == null -> emptyList()
        else -> values(named(obj.javaClass, path[0]).get(obj), path.drop(1))
    }
}
