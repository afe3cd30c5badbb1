/* Stand-in for the native library libYTPoseDetect.so that System.loadLibrary("YTPoseDetect") asks for: an empty
 * shared library, so the load succeeds; the Java-side stand-ins do the work. */
int standin_YTPoseDetect_loaded = 1;
