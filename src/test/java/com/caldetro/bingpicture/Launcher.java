/*
 * Brings MainActivity up to visible under Robolectric and prints its caption text and the
 * picture's intrinsic size, or "picture: none" when there is no drawable. It asserts nothing, so
 * it only reports what the launch shows.
 */
package com.caldetro.bingpicture;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        Drawable picture = ((ImageView) activity.findViewById(R.id.images)).getDrawable();
        System.out.println("caption: " + ((TextView) activity.findViewById(R.id.images_info)).getText());
        System.out.println(picture == null ? "picture: none"
                : "picture: " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight());
    }
}
