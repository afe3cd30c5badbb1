/* Stand-in for the native library libYTCommon.so that System.loadLibrary("YTCommon") asks for: an empty
 * shared library, so the load succeeds; the Java-side stand-ins do the work. */
int standin_YTCommon_loaded = 1;
