/*
 * Sets today's picture as wallpaper without a layout, launched by the daily alarm from
 * MainActivity and by its own retry alarm. When MMdd.jpg is already cached it only decodes and
 * applies it. Otherwise it checks connectivity according to the wifi-only preference, downloads
 * the metadata and picture, and then applies them. When the network checks fail, reSetLater
 * schedules another launch about half an hour later. onCreate finishes the activity on every path.
 */
package com.caldetro.bingpicture;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SetWallpaperActivity extends Activity {

    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        //判断当前文件是否存在
        if (checkExist()){
            openSetWallpaper();
        }
        else{
            if (sharedPref.getBoolean("pref_wifi", false)) {
                // With && the ping runs only when the active network is WIFI.
                if (isWifi(this) && isNetworkOnline()) {
                    getImages();
                    // Runs even after getImages failed. A missing file then yields the error
                    // toast, and getImages has already scheduled the retry.
                    openSetWallpaper();
                }
                else {
                    reSetLater();
                }
            }
            else {
                if (isNetworkOnline() && isNetworkAvailable(this)) {
                    getImages();
                    openSetWallpaper();
                } else {
                    reSetLater();
                }
            }
        }
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already called finish on every path before this runs.
        this.setVisible(true);
    }

    /**
     * Request code 1 keeps this one-off retry separate from the daily alarm's code 0, so
     * cancelling the daily alarm does not cancel it. Scheduling again with an equal PendingIntent
     * replaces the pending retry, so repeated failures leave one retry.
     */
    public void reSetLater(){
        Intent intent = new Intent(this,SetWallpaperActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 1, intent, 0);
        //启动定时器
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The window opens 30 minutes from now and lasts 10 seconds.
        alarm.setWindow(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, 1000*10, pi);
    }

    public void getImages(){

        Images images = null;
        try {
            // On success the constructor has just written today's JSON file, named MMdd, into the
            // cache.
            images = new Images(this);
        } catch (IOException e) {
            Log.e("new Images出错",e.getMessage());
            reSetLater();
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        String date = sdf.format(new Date());
        String path = this.getCacheDir().getPath();
        File imageFile = new File(path,date+".jpg");

        //删除找到文件
        final String[] children = this.getCacheDir().list();
        // Deletes entries in listing order and stops at the entry named exactly today's date. For
        // the listing 0302, 0302.jpg, 0303, the first two are deleted. Entries listed after the
        // stop are kept, and File.list does not fix that order.
        for(int i=0; i<children.length; i++){
            if (children[i].equals(date)) {
                break;
            }
            new File(this.getCacheDir()+"/"+children[i]).delete();
        }

        try {
            imageFile.createNewFile();
        } catch (IOException e) {
            Log.e("文件状态：","catch中出现异常:"+e);
            e.printStackTrace();
        }
        //获取图片
        try {
            HttpURLConnection httpURLConnection =
                    (HttpURLConnection) new URL(images.getUrl()).openConnection();
            // Twice the connect timeout that MainActivity uses.
            httpURLConnection.setConnectTimeout(60000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpURLConnection.getInputStream();
                FileOutputStream fos = new FileOutputStream(imageFile);
                try {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer,0,len);
                    }
                } finally {
                    inputStream.close();
                    fos.close();
                }
            } else {
                int code = httpURLConnection.getResponseCode();
                httpURLConnection.disconnect();
                throw new IOException("服务器响应码：" + code);
            }
        } catch (IOException e) {
            Log.e("创建文件时出现异常:", e.getMessage());
            // Deleting the partial file keeps checkExist false, so the retry downloads again.
            imageFile.delete();
            reSetLater();
        }
    }

    /**
     * Only checks that today's .jpg exists, so an empty or partly written file also counts.
     */
    public boolean checkExist(){
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        String date = sdf.format(new Date());
        String path = this.getCacheDir().getPath();
        File imageFile = new File(path,date+".jpg");

        return imageFile.exists();
    }

    public void openSetWallpaper() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(SetWallpaperActivity.this);

        //读取bitmap
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        String date = sdf.format(new Date());
        // A null bitmap becomes an IOException below, so a missing or undecodable file shows the
        // error toast.
        Bitmap bitmap = BitmapFactory.decodeFile(this.getCacheDir()+"/"+date+".jpg");

        try {
            if (bitmap == null)
                throw new IOException("图片不存在：" + date + ".jpg");
            wallpaperManager.setBitmap(bitmap);
            Toast.makeText(SetWallpaperActivity.this,"设置壁纸成功", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(SetWallpaperActivity.this,"设置壁纸出错", Toast.LENGTH_LONG).show();
            Log.e("设置壁纸出错：", e.getMessage());
        }
    }

    /**
     * True only when an active network reports isConnected and the CONNECTED state; a null
     * ConnectivityManager gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One ping to a fixed host, with exit code 0 meaning online. It blocks until the process ends;
     * a failed start or an interruption gives false.
     */
    public boolean isNetworkOnline() {
        boolean online;
        Process ipProcess;
        Runtime runtime = Runtime.getRuntime();
        try {
            ipProcess = runtime.exec("ping -c 1 www.baidu.com");
            int exitValue = ipProcess.waitFor();
            if (exitValue == 0) {
                online = true;
            } else {
                online = false;
            }
        } catch (IOException | InterruptedException e) {
            online = false;
            e.printStackTrace();
        }
        return online;
        }

    /**
     * True when the active network's type name is "WIFI"; no active network gives false.
     */
    public boolean isWifi(Context context) {
        boolean Wifi = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.getTypeName().equals("WIFI")) {
            Wifi = true;
        }
        return Wifi;
    }
}
