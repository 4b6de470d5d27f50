/*
 * The storage permissions the app requests together: read and write external storage.
 */
package com.melveren.fakeallmessages.utils

import android.Manifest

object Constants {
    val PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
