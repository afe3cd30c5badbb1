/* Stand-in for the native library libmarsxlog.so that System.loadLibrary("marsxlog") asks for: an empty
 * shared library, so the load succeeds; the Java-side stand-ins do the work. */
int standin_marsxlog_loaded = 1;
