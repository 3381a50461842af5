package com.games.playship.helper;

import android.os.Build;

public class Constants {
    /** The device's preferred ABI: the native-library bundle is built per ABI and unzipped into a folder of this name. */
    public static final String DEVICE_ARCHITECTURE = Build.SUPPORTED_ABIS[0];
    public static final String SO_LIBS_ZIP_FILE_NAME = "so_libs_" + DEVICE_ARCHITECTURE + ".zip";
    // Placeholder host: the app's download server is not part of this code.
    public static final String SO_LIBS_FILE_URL = "http://127.0.0.1:8080/" + SO_LIBS_ZIP_FILE_NAME;
}
