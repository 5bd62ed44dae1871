// Stand-in for the Android Image Cropper's CropImageView (only its Guidelines choice is used).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    /**
     * Private here, unlike the library view, which has public constructors.
     */
    private CropImageView() {
    }
}
