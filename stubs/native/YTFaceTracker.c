/* Stand-in for the native library libYTFaceTracker.so that System.loadLibrary("YTFaceTracker") asks for: an empty
 * shared library, so the load succeeds; the Java-side stand-ins do the work. */
int standin_YTFaceTracker_loaded = 1;
