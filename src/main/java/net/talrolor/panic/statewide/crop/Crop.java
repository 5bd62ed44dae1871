/*
 * Small builder around the CropImage library. of() records the source and output, asSquare()
 * optionally fixes a 1:1 ratio, and start() launches the cropper for the activity. The static
 * helpers read the cropped uri or the error back from the result intent the activity receives in
 * onActivityResult.
 */
package net.talrolor.panic.statewide.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Crops source into output with the app's cropper; the result comes back to the activity under
 * the cropper's request code.
 */
public class Crop {

    private final Uri source;
    private final Uri output;
    private boolean square;

    private Crop(Uri source, Uri output) {
        this.source = source;
        this.output = output;
    }

    public static Crop of(Uri source, Uri output) {
        return new Crop(source, output);
    }

    public Crop asSquare() {
        square = true;
        return this;
    }

    public void start(Activity activity) {
        CropImage.ActivityBuilder builder = CropImage.activity(source).setOutputUri(output);
        if (square) {
            builder.setAspectRatio(1, 1);
        }
        builder.start(activity);
    }

    public static Uri getOutput(Intent result) {
        return CropImage.getActivityResult(result).getUri();
    }

    public static Throwable getError(Intent result) {
        return CropImage.getActivityResult(result).getError();
    }
}
