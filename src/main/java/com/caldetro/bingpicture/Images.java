package com.caldetro.bingpicture;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Images {
    private String name, url;
    public Images() {
        this.url = "";
        this.name = "";
    }

    /**
     * Throws IOException when the request cannot be made or the status is not 200. JSON and
     * file-read errors are only logged, and url and name then stay null.
     */
    public Images(Context context) throws IOException {
        String api =
                "http://www.bing.com/HPImageArchive.aspx?format=js&idx=0&n=1&mkt=zh-CN";
        InputStream inputStream = null;

        // Replaces the calling thread's policy with one whose only penalty is a log entry for disk
        // reads, disk writes and network access, so the blocking calls below, and later ones on
        // the same thread, are only logged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);

        // This policy applies to the whole process: a leaked SQLite or closable object is logged
        // and then kills the process.
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build();
        StrictMode.setVmPolicy(vmPolicy);

        URL url = new URL(api);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // Only the connect phase is bounded, at 30 seconds; no read timeout is set.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setDoInput(true);
        File file = null;

        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            inputStream = httpURLConnection.getInputStream();

            // For 3 March this gives 0303. The extensionless file is the JSON, and 0303.jpg in the
            // same directory is taken elsewhere as that day's image.
            SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
            String date = sdf.format(new Date());
            file = new File(context.getCacheDir(),date);

            if (!file.exists())
                file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            int tem;
            try {
                // Copies one byte per call until read returns -1 at end of stream.
                while ((tem = inputStream.read()) != -1) {
                    fileOutputStream.write(tem);
                }
            } finally {
                fileOutputStream.close();
            }
        } else {
            int code = httpURLConnection.getResponseCode();
            httpURLConnection.disconnect();
            throw new IOException("服务器响应码：" + code);
        }

        try {
            String content;
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int i;
            while ((i = fileInputStream.read()) != -1) {
                baos.write(i);
            }
            // Decodes the bytes with the platform default charset.
            content = baos.toString();
            try {
                JSONObject jsonObject = new JSONObject(content);
                JSONArray jsonArray = jsonObject.getJSONArray("images");
                // Only the first entry is used; the request asks for n=1.
                JSONObject jsonNeed = (JSONObject) jsonArray.opt(0);
                this.url = jsonNeed.getString("url");
                this.name = jsonNeed.getString("copyright");
            } catch (JSONException e) {
                Log.e("JSON处理错误:", e.getMessage());
            }
            fileInputStream.close();
        } catch (IOException e) {
            Log.e("文件读入错误：", e.getMessage());
        }

        //关闭连接
        httpURLConnection.disconnect();
        inputStream.close();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
