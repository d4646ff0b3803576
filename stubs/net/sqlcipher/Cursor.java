/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (its AAR's native libraries cannot load on a JVM).
 * The cursor that android.database.sqlite returns, under SQLCipher's type name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
