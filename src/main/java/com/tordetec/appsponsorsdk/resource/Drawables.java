/*
 * Loads each built-in popup image by looking up its PNG on the class path next to this enum and
 * decoding it into a drawable bound to the given context's resources.
 */
package com.tordetec.appsponsorsdk.resource;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The popup's built-in images, shipped as PNG files beside this class in the jar.
 */
public enum Drawables {
    FRAME_LANDSCAPE("frame_landscape.png"),
    FRAME_PORTRAIT("frame_portrait.png"),
    FRAME_SMALL_LANDSCAPE("frame_small_landscape.png"),
    FRAME_SMALL_PORTRAIT("frame_small_portrait.png"),
    CLOSE_BUTTON_SMALL("close_button_small.png");

    private final String fileName;

    Drawables(String fileName) {
        this.fileName = fileName;
    }

    public BitmapDrawable decodeImage(Context context) {
        InputStream in = Drawables.class.getResourceAsStream(fileName);
        try {
            // Passing the resources lets the drawable take the screen density; decodeStream
            // returns null for data it cannot decode.
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
