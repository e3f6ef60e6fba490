/*
 * Main screen that shows today's picture with its caption and runs the menu actions for saving,
 * full-screen viewing, past pictures, wallpaper, settings and help. On creation it registers a
 * preference listener that schedules or cancels a daily alarm launching SetWallpaperActivity. It
 * shows the help dialog on first launch, then calls getImages for a URI to today's image.
 * getImages either reuses the JSON file and MMdd.jpg already in the cache or clears the cache,
 * fetches metadata through the Images network constructor and downloads the picture. The save and
 * wallpaper actions read that same cache file.
 */
package com.caldetro.bingpicture;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.bingpicture.dialog.HelpDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView imagesInfo;
    private ImageView imagesView;
    /**
     * Static and shared: getImages assigns it, onCreate shows its name, and savePic builds the
     * file name from it.
     */
    public static Images images;
    SharedPreferences sharedPref;
    //启动设置智能壁纸的定时器
    AlarmManager alarmManager;
    /**
     * Kept in a field because SharedPreferences does not keep a strong reference to registered
     * listeners.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    public static final String key_pref_setEveryday = "pref_setEveryday";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        //只有手动改变时才启动定时器
        listener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        // Other preference changes are ignored. The listener fires only when a
                        // stored value changes, not at startup.
                        if (key.equals(key_pref_setEveryday)){
                            Intent intent = new Intent(MainActivity.this,SetWallpaperActivity.class);
                            // Request code 0 and the same intent give an equal PendingIntent each
                            // time, which lets cancel below match the alarm scheduled earlier.
                            PendingIntent pi = PendingIntent.getActivity(MainActivity.this, 0, intent, 0);
                            //启动定时器
                            alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                            if (sharedPreferences.getBoolean(key,false)){
                                long start;
                                long time = System.currentTimeMillis();
                                // Takes the current minute so it can be subtracted from the 4
                                // o'clock time built below.
                                SimpleDateFormat sdf = new SimpleDateFormat("mm");
                                String date = sdf.format(new Date());
                                int m = Integer.parseInt(date);
                                final Calendar calendar = Calendar.getInstance();
                                // Only the hour changes; minutes and seconds stay at the current
                                // values. At 10:25:30 the calendar reads 04:25:30 today, which is
                                // before now, so the else branch adds a day and subtracts 25
                                // minutes, giving 04:00:30 tomorrow. At 02:10:00 the calendar
                                // reads 04:10:00 today, which is later, so start is 04:00:00
                                // today.
                                calendar.set(Calendar.HOUR_OF_DAY,4);
                                if (calendar.getTimeInMillis()>=time)
                                    start = ( calendar.getTimeInMillis()-m*DateUtils.MINUTE_IN_MILLIS);
                                else
                                    start = (calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS) - m*DateUtils.MINUTE_IN_MILLIS;
                                // Fires once a day from start and wakes the device if it sleeps.
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,start,DateUtils.DAY_IN_MILLIS,pi);
                                Toast.makeText(MainActivity.this,"开启了设置壁纸",Toast.LENGTH_LONG).show();
                            }
                            else {
                                //取消定时器
                                alarmManager.cancel(pi);
                            }
                        }
                    }
                };
        // Registered before getImages runs, so any later toggle in SettingsActivity reaches it.
        sharedPref.registerOnSharedPreferenceChangeListener(listener);

        checkFirst();

        imagesView = findViewById(R.id.images);
        imagesInfo = findViewById(R.id.images_info);

        //设置主页面图片
        imagesView.setImageURI(getImages(this));

        imagesInfo.setText(images.getName());
    }

    /**
     * Uses its own preferences file, not the default one. commit writes synchronously, so the flag
     * is stored before the dialog shows and the dialog appears only on the first launch.
     */
    public void checkFirst() {
        SharedPreferences sp = getSharedPreferences("isFirstIn",MODE_PRIVATE);
        boolean isFirstIn = sp.getBoolean("isFirstIn",true);//默认为true
        if (isFirstIn) {
            SharedPreferences.Editor editor =  sp.edit();
            editor.putBoolean("isFirstIn",false);//修改状态
            editor.commit();
            DialogFragment dialog = new HelpDialog();
            dialog.show(getSupportFragmentManager(), "help");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;

        switch (item.getItemId()){
            case R.id.action_save:
                openSave();
                flag = true;
                break;
            case R.id.action_show:
                openShowPic();
                flag = true;
                break;
            case R.id.action_showpast:
                openShowPast();
                flag = true;
                break;
            case R.id.action_setWallpaper :
                openSetWallpaper();
                flag = true;
                break;
            case R.id.action_setting :
                openSetting();
                flag = true;
                break;
            case R.id.action_help :
                DialogFragment dialog = new HelpDialog();
                dialog.show(getSupportFragmentManager(), "help");
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    public void openSetting(){
        Intent intent = new Intent(this,SettingsActivity.class);
        startActivity(intent);
    }

    public void openShowPast(){
        // With the wifi-only preference on and no WIFI connection, the past-pictures screen is not
        // opened.
        if (sharedPref.getBoolean("pref_wifi",false) && !isWifi(this)){
            Toast.makeText(MainActivity.this,"您开启了仅wifi联网",Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(this, ShowPastPicActivity.class);
            startActivity(intent);
        }
    }

    /**
     * When permission is missing, saving waits for onRequestPermissionsResult with request code
     * 123; otherwise it happens right away.
     */
    public void openSave() {
        //判断是否授予权限 没有则请求并回调
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else {
            savePic();
        }
    }

    public void savePic() {
        File cach;
        FileChannel in;
        FileChannel out;

        try {
            String filePath = Environment.getExternalStorageDirectory().getPath() + "/Pictures";
            String fileName = images.getName().split("\\(")[0] + ".jpg";
            File file = new File(filePath,fileName);
            // The canonical-path check rejects a name that resolves outside the Pictures
            // directory, for example one containing "../". The IOException then ends in the error
            // toast.
            String baseDir = new File(filePath).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(baseDir)) {
                throw new IOException("文件名无效: " + fileName);
            }

            //文件已存在
            if (file.exists()) {
                // An existing file with the same name counts as already saved, and nothing is
                // copied.
                Toast.makeText(MainActivity.this,"图片已在Pictures目录", Toast.LENGTH_LONG).show();
            } else {
                File dir = new File(filePath);
                if (!dir.exists())
                    dir.mkdir();

                //采用channel将cache图片转换
                SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
                String date = sdf.format(new Date());
                // Copies today's cached image, the one getImages or SetWallpaperActivity
                // downloaded.
                cach = new File(this.getCacheDir()+"/"+date+".jpg");
                in = new FileInputStream(cach).getChannel();
                out = new FileOutputStream(file).getChannel();
                try {
                    // One transfer call of in.size() bytes, starting at offset 0 of the new file.
                    out.transferFrom(in, 0, in.size());
                } finally {
                    in.close();
                    out.close();
                }

                Toast.makeText(MainActivity.this,"保存成功，图片已存入Pictures目录", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Toast.makeText(MainActivity.this,"存储出错", Toast.LENGTH_LONG).show();
            Log.e("存入时出错：", e.getMessage());
        }
    }

    /**
     * Request code that ties the callback below to the request made in openSave.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResult){
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // Only one permission is requested, so only the first result is checked. An empty
                // array, as for a cancelled request, takes the refusal branch.
                if (grantResult.length>0 && grantResult[0]== PackageManager.PERMISSION_GRANTED){
                    savePic();
                }
                else {
                    Toast.makeText(MainActivity.this,"木有给储存权限，请到设置里获取，或再次点击保存按钮并授予权限", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public void openSetWallpaper() {
        if (sharedPref.getBoolean("pref_save",false)){
            // Saving runs first when the preference is set. Without permission this only starts
            // the permission request, and the wallpaper is still set below.
            openSave();
        }

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(MainActivity.this);

        //读取bitmap
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        String date = sdf.format(new Date());
        String path = this.getCacheDir()+"/"+date+".jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        try {
            // decodeFile gives null for a missing or undecodable file. Turning that into an
            // IOException sends it to the same error toast as a failed setBitmap.
            if (bitmap == null)
                throw new IOException("图片不存在：" + path);
            wallpaperManager.setBitmap(bitmap);
            Toast.makeText(MainActivity.this,"设置壁纸成功", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(MainActivity.this,"设置壁纸出错", Toast.LENGTH_LONG).show();
            Log.e("设置壁纸出错：", e.getMessage());
        }
    }

    public void openShowPic(){
        Intent intent = new Intent(MainActivity.this,LandscapeActivity.class);
        startActivity(intent);
    }

    /**
     * Returns a file URI for today's image, or null when it cannot be obtained, and always
     * replaces the static images field on the online and error paths.
     */
    public Uri getImages(Context context){
        String content;
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        String date = sdf.format(new Date());
        String path = context.getCacheDir().getPath();
        // check is the JSON written by the Images network constructor, and imageFile is the
        // picture. Both must exist for the cached path.
        File check = new File(path,date);
        File imageFile = new File(path,date+".jpg");
        Uri uri;

        //存在已下载的图片
        if(check.exists() && imageFile.exists()){
            try {
                //读取info内容并设置为images
                FileInputStream fileInputStream = new FileInputStream(check);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int i;
                while ((i = fileInputStream.read()) != -1) {
                    baos.write(i);
                }
                fileInputStream.close();
                content = baos.toString();
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONArray jsonArray = jsonObject.getJSONArray("images");
                    JSONObject jsonNeed = (JSONObject) jsonArray.opt(0);
                    images = new Images();
                    images.setName(jsonNeed.getString("copyright"));
                } catch (JSONException e) {
                    Log.e("JSON处理错误:", e.getMessage());
                }
            } catch (IOException e) {
                Log.e("文件读入错误：" , e.getMessage());
            }
            uri = Uri.fromFile(imageFile);
        }
        else {
            //删除找到文件
            final String[] children = context.getCacheDir().list();
            for(int i=0; i<children.length; i++){
                new File(context.getCacheDir()+"/"+children[i]).delete();
            }

            // The wifi-only preference is checked before any network test.
            if (sharedPref.getBoolean("pref_wifi",false) && !isWifi(this)){
                Log.e("wifi网络", "不可用");
                images = new Images();
                images.setName("网络出错！");
                Toast.makeText(MainActivity.this,"您开启了仅wifi联网",Toast.LENGTH_LONG).show();

                uri = null;
            }

            else if (isNetworkAvailable(this) && isNetworkOnline()) {
                try {
                    images = new Images(this);
                } catch (IOException e) {
                    Log.e("在new Images时出错:",e.getMessage());
                    // Falls back to an empty holder, whose url is "". new URL("") then throws
                    // MalformedURLException, which the catch below handles by deleting imageFile.
                    images = new Images();
                    images.setName("网络出错！");
                }
                try {
                    // Creates the image file before the download, so a failed download must delete
                    // it for the check in the finally block to return null.
                    imageFile.createNewFile();
                } catch (IOException e) {
                    Log.e("文件状态：","catch中出现异常:"+e);
                    e.printStackTrace();
                }

                //获取图片
                try {
                    HttpURLConnection httpURLConnection =
                            (HttpURLConnection) new URL(images.getUrl()).openConnection();
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setDoInput(true);
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = httpURLConnection.getInputStream();
                        FileOutputStream fos = new FileOutputStream(imageFile);
                        try {
                            // Copies the body in 1 KB chunks until read returns -1.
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
                    imageFile.delete();
                } finally {
                    // This return inside finally always ends the branch: the URI if imageFile
                    // still exists, otherwise null.
                    return imageFile.exists() ? Uri.fromFile(imageFile) : null;
                }
            }

            else {
                Log.e("网络", "不可用");
                images = new Images();
                images.setName("网络出错！");
                Toast.makeText(MainActivity.this,"网络出现问题！",Toast.LENGTH_LONG).show();

                uri = null;
            }
        }
        return uri;
    }

    //网络状态判断
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs one ping to a fixed public host and treats exit code 0 as online. It blocks the calling
     * thread until the process ends; a failed start or an interruption gives false.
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
        } catch (IOException |InterruptedException e) {
            online = false;
            e.printStackTrace();
        }
        return online;
    }

    public boolean isWifi(Context context) {
        boolean Wifi = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Checks the active network's type name for "WIFI"; with no active network the result is
        // false.
        if (info != null && info.getTypeName().equals("WIFI")) {
            Wifi = true;
        }
        return Wifi;
    }
}
