/*
 * Shows today's cached picture full screen. It hides the status bar, loads the layout, and decodes
 * MMdd.jpg from the app cache directory into the single ImageView.
 */
package com.caldetro.bingpicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LandscapeActivity extends AppCompatActivity {

    ImageView imagesView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_landscape);

        imagesView = findViewById(R.id.view_image);

        //使用bitmap
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        String date = sdf.format(new Date());
        String path = this.getCacheDir()+"/"+date+".jpg";
        // decodeFile returns null when the file is missing or cannot be decoded, so the view is
        // then left empty instead of failing.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        imagesView.setImageBitmap(bitmap);
    }
}
