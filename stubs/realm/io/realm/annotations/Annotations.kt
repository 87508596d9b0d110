// Stands in for Realm Java (io.realm.annotations): an in-memory replacement, since Realm's native
// core does not load on this JVM. PrimaryKey marks the field insertOrUpdate replaces by; Ignore
// marks a field the store neither copies nor queries.
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Ignore
