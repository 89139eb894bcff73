/*
 * Launches the client the way the other tests do, through Host with its services bound, and
 * captures the first frame without asserting anything. The run passes as long as launching and
 * drawing succeed.
 */
package com.eltatia.tunnel.procode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// starts the launcher activity as the host would, writes a PNG of the screen (-Dscreen=path) and prints the status line
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        OpenVPNClient a = new Host().launch(new Intent(Intent.ACTION_MAIN)).get();
        View v = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw()
        // render real pixels instead of a blank canvas.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        String path = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cast assumes that R.id.status is a TextView in the launched layout.
        System.out.println("STATUS: " + ((TextView) a.findViewById(R.id.status)).getText() + " | screenshot: " + path);
    }
}
