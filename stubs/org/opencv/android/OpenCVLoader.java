package org.opencv.android;

/**
 * Stand-in for the OpenCV Android SDK's OpenCVLoader: on the JVM the openpnp OpenCV jar loads its
 * bundled native library instead.
 */
public final class OpenCVLoader {
    private OpenCVLoader() {
    }

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
