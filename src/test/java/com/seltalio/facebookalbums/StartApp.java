package com.seltalio.facebookalbums;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltalio.facebookalbums.activities.LaunchActivity;

import graphstub.GraphStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The app's start in its host (README): launches LaunchActivity under Robolectric against the
 * Graph stand-in, saves the screen it shows as target/launch.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GraphStub graph = GraphStub.start();
        try {
            LaunchActivity launch = AppTest.start();
            View screen = launch.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            printTexts(screen);
            System.out.println("Screen saved as target/launch.png");
        } finally {
            graph.stop();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("Text on screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
