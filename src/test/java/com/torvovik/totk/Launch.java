package com.torvovik.totk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.torvovik.totk.setup.StorageLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the manifest's launcher activity under Robolectric as a launcher would, prints
 * the text on its screen and writes the window to target/screen.png. Run it with
 * {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws IOException {
        // The first screen measures the app's storage; StatFs reports what this machine has there.
        Context context = Host.context();
        for (File dir : new File[] {context.getFilesDir(), StorageLocation.gameDir(context)}) {
            dir.mkdirs();
            Host.freeSpace(dir, dir.getUsableSpace());
        }
        Activity activity = Host.launch().get();
        Bitmap picture = Host.draw(activity.getWindow().getDecorView());
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(Host.text(activity));
        System.out.println("Window written to " + png.getAbsolutePath());
    }
}
