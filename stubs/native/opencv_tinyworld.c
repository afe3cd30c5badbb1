/* Stand-in for the native library libopencv_tinyworld.so that System.loadLibrary("opencv_tinyworld") asks for: an empty
 * shared library, so the load succeeds; the Java-side stand-ins do the work. */
int standin_opencv_tinyworld_loaded = 1;
