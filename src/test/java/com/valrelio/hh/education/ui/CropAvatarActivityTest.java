/*
 * Runs the avatar crop screen on a real image file with a 1:1 ratio and a 100x100 size limit. It
 * then decodes the written JPEG to check its size, which half is which colour, and the output URI
 * in the result.
 */
package com.valrelio.hh.education.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.valrelio.hh.education.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses a plain Application, so the app's own start-up does not run. Native graphics gives real
 * pixel data for the checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropAvatarActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void writesTheCentreAtTheAskedRatioAndMaxSize() throws Exception {
        // 400x300: left half red, right half blue.
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // Columns 200 to 399 are blue, so the colour split is at x = 200.
        for (int x = 200; x < 400; x++) for (int y = 0; y < 300; y++) source.setPixel(x, y, Color.BLUE);
        File in = dir.newFile("in.png"), out = new File(dir.getRoot(), "out.jpg");
        try (FileOutputStream os = new FileOutputStream(in)) { source.compress(Bitmap.CompressFormat.PNG, 100, os); }

        // The crop screen reads its input and output URIs, ratio and size limit from these extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropAvatarActivity.class)
                .putExtra("com.kevin.crop.InputUri", Uri.fromFile(in)).putExtra("com.kevin.crop.OutputUri", Uri.fromFile(out))
                .putExtra("com.kevin.crop.AspectRatioSet", true).putExtra("com.kevin.crop.AspectRatioX", 1f).putExtra("com.kevin.crop.AspectRatioY", 1f)
                .putExtra("com.kevin.crop.MaxSizeSet", true).putExtra("com.kevin.crop.MaxSizeX", 100).putExtra("com.kevin.crop.MaxSizeY", 100);
        CropAvatarActivity activity = Robolectric.buildActivity(CropAvatarActivity.class, intent).setup().get();
        // Lets the image load before OK is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tv_crop_ok).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result hands back the same output URI that was asked for.
        assertEquals(Uri.fromFile(out), shadow.getResultIntent().getParcelableExtra("com.kevin.crop.OutputUri"));
        // The centre 300x300 square, scaled down to 100x100: red left, blue right.
        Bitmap written = BitmapFactory.decodeFile(out.getPath());
        // The centred 300x300 square runs from x = 50 to 350. At one third scale, the split at x =
        // 200 lands at (200 - 50) / 3 = 50, so x = 20 must be red and x = 80 blue.
        assertEquals(100, written.getWidth());
        assertEquals(100, written.getHeight());
        assertTrue(Color.red(written.getPixel(20, 50)) > 200 && Color.blue(written.getPixel(20, 50)) < 50);
        assertTrue(Color.blue(written.getPixel(80, 50)) > 200 && Color.red(written.getPixel(80, 50)) < 50);
    }
}
