/*
 * FileProvider subclass adding no behaviour, registered under its own class name.
 */
package com.gallalio.android.WebCam;

import androidx.core.content.FileProvider;

public class GdtFileProvider extends FileProvider {
    public GdtFileProvider() {

    }
}
