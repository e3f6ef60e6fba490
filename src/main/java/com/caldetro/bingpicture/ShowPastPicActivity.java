package com.caldetro.bingpicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPastPicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_past);

        // Replacing the thread policy with one that only logs network access lets the blocking
        // requests below run on the main thread instead of throwing NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .penaltyLog()
                .build());

        LinearLayout pastList = findViewById(R.id.past_list);
        List<Images> pastImages = getPastImages();
        // The toast is the only sign of failure; the loop below then adds nothing.
        if (pastImages.isEmpty()) {
            Toast.makeText(ShowPastPicActivity.this,"网络出现问题！",Toast.LENGTH_LONG).show();
        }
        // Views are added in pairs, so child 2k is a picture and child 2k+1 is its caption.
        for (Images images : pastImages) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(getBitmap(images.getUrl()));
            TextView textView = new TextView(this);
            textView.setText(images.getName());
            pastList.addView(imageView);
            pastList.addView(textView);
        }
    }

    public List<Images> getPastImages() {
        List<Images> pastImages = new ArrayList<>();
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(
                    "http://www.bing.com/HPImageArchive.aspx?format=js&idx=1&n=7&mkt=zh-CN").openConnection();
            httpURLConnection.setConnectTimeout(30000);
            InputStream inputStream = httpURLConnection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ((i = inputStream.read()) != -1) {
                baos.write(i);
            }
            inputStream.close();
            // toString decodes with the platform charset, which is UTF-8 on Android, so the
            // Chinese captions survive.
            JSONArray jsonArray = new JSONObject(baos.toString()).getJSONArray("images");
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonNeed = jsonArray.getJSONObject(j);
                Images images = new Images();
                images.setUrl(jsonNeed.getString("url"));
                images.setName(jsonNeed.getString("copyright"));
                pastImages.add(images);
            }
        } catch (IOException | JSONException e) {
            // Images added before an error are kept, so the returned list may be partial.
            Log.e("获取往日图片出错：", e.getMessage());
        }
        return pastImages;
    }

    public Bitmap getBitmap(String url) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setConnectTimeout(30000);
            InputStream inputStream = httpURLConnection.getInputStream();
            // decodeStream gives null for data it cannot decode, and an HTTP error status makes
            // getInputStream throw, which also ends in null.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (IOException e) {
            Log.e("下载图片出错：", e.getMessage());
            return null;
        }
    }
}
