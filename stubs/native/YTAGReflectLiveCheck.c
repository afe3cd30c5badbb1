/* Stand-in for the native library libYTAGReflectLiveCheck.so that System.loadLibrary("YTAGReflectLiveCheck") asks for: an empty
 * shared library, so the load succeeds; the Java-side stand-ins do the work. */
int standin_YTAGReflectLiveCheck_loaded = 1;
