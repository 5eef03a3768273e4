/*
 * Stand-in for SQLCipher's native library (libsqlcipher.so), which only exists for Android devices:
 * LetsTalkhDatabase calls System.loadLibrary("sqlcipher") before it opens the database. This empty
 * library lets that call succeed on this host; the Java stand-ins beside it (net.zetetic...) store
 * through Android's own SQLite instead. Built by stubs/pom.xml; the test runs put its folder on
 * java.library.path.
 */
