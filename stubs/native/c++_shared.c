/* Stand-in for the native library libc++_shared.so that System.loadLibrary("c++_shared") asks for: an empty
 * shared library, so the load succeeds; the Java-side stand-ins do the work. */
int standin_c___shared_loaded = 1;
