/*
 * Adds nothing to the support library FileProvider; every behaviour is inherited unchanged.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
