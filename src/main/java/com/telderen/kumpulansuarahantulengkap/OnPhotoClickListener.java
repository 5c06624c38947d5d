/*
 * A callback that takes the position of the photo to open in detail.
 */
package com.telderen.kumpulansuarahantulengkap;

public interface OnPhotoClickListener {
    void openPhotoDetail(int position);
}
