/*
 * Groups the app's network and storage helpers: blocking GET and POST calls through OkHttp that
 * return the raw response body as text, an MD5 token built from the POST values, image download,
 * string settings in one private SharedPreferences file, lenient JSON field reads and a
 * connectivity check. postRequest relies on findMD5, which relies on md5, and both settings
 * methods share the file named by KEY_SETTINGS. Failures are caught and turned into a fallback
 * value (a fixed text, null, an empty string or false) instead of being thrown. The network
 * methods block, so they belong off the main thread.
 */
package com.sydalor.vendorbarcode.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sydalor.vendorbarcode.BuildConfig;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/* Класс с вспомогательными функциями */
public class Function {

    //Функция выполнения гет запроса
    public String getRequest(final String url) {
        // A new client with 30-second connect, read and write limits is built on every call, and
        // execute blocks until a response arrives or a limit is hit.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.writeTimeout(30, TimeUnit.SECONDS);
        final OkHttpClient client = httpClient.build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        String jsonData;
        try {
            final Response response = client.newCall(request).execute();
            jsonData = response.body().string();
        } catch (final Exception e) {
            // Any failure, a timeout included, yields this fixed Russian error text in place of
            // the body, so the caller always gets a string.
            jsonData = "Ошибка при выполнении гет запроса";
            e.printStackTrace();
        }
        return jsonData;
    }

    //Функция выполнения пост запроса
    public String postRequest(final String url, ArrayList<Param> paramList) {
        // Only the values, not the field names, go into the token.
        ArrayList<String> listForMD5 = new ArrayList<>();
        for (int i = 0; i < paramList.size(); i++) {
            listForMD5.add(paramList.get(i).value);
        }
        RequestBody formBody;
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < paramList.size(); i++) {
            body.add(paramList.get(i).name, paramList.get(i).value);
            // The token is added right after the last parameter, so it is always the final form
            // field. With an empty list the loop never runs and no token is sent.
            if (i == paramList.size() - 1) {
                body.add("token", findMD5(listForMD5));
            }
        }
        formBody = body.build();
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.writeTimeout(30, TimeUnit.SECONDS);
        final OkHttpClient client = httpClient.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        String jsonData;
        try {
            final Response response = client.newCall(request).execute();
            jsonData = response.body().string();
        } catch (final Exception e) {
            jsonData = "Ошибка при выполнении пост запроса";
            e.printStackTrace();
        }
        return jsonData;
    }

    //Функция создания MD5
    public String findMD5(ArrayList<String> paramList) {
        int length = paramList.size();
        String[] strSort = new String[length];
        for (int i = 0; i < paramList.size(); i++) {
            // Values are lowercased and then sorted, so the token ignores case and parameter
            // order: values "B" and "a" become "a", "b" and are hashed as "ab" followed by the
            // salt.
            strSort[i] = paramList.get(i).toLowerCase();
        }
        Arrays.sort(strSort);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            stringBuilder.append(strSort[i]);
        }
        stringBuilder.append("TOKEN_SALT_PLACEHOLDER");
        // Logs the values as passed in, before lowercasing and sorting.
        Log.d("До сортировки", paramList.toString());
        return md5(stringBuilder.toString());
    }

    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so any non-ASCII value is hashed in that
            // encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and the loop pads each
                // byte to two digits. Byte 10 gives "0a" and byte -1 gives "ff", so the 16 digest
                // bytes always make 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the digest could not be made, and the caller then gets an empty
        // string.
        return "";
    }

    //Функция загрузки изображения из сети
    public Bitmap loadImage(String url) {
        Bitmap bm = null;
        try {
            URL aUrl = new URL(url);
            URLConnection conn = aUrl.openConnection();
            // The stream is closed once decoding ends. The result stays null if the connection
            // fails or the data is not a decodable image.
            try (InputStream is = conn.getInputStream()) {
                bm = BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    //Функция сохранения ресурса
    public void setStringResource(Context context, final String key, final String value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(key, value);
        // apply writes to disk in the background, but reads through the same preferences see the
        // new value at once.
        ed.apply();
    }

    //Функция получение ресурса
    public String getStringResource(Context context, final String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
        // A missing key returns the text "false" rather than null, so callers compare against that
        // string.
        return sharedPrefs.getString(key, "false");
    }

    //Функция получения строкового параметра
    public String checkJsonObjectStringParam(JSONObject jsonObject, String param) {
        // Stays as this Russian "data not found" text when the key is absent or its value cannot
        // be read as a string.
        String s = "Данные не найдены";
        if (jsonObject.has(param)) {
            try {
                s = jsonObject.getString(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    //Функция получения объекта
    public JSONObject checkJsonObjectObjectParam(JSONObject jsonObject, String param) {
        JSONObject object = null;
        if (jsonObject.has(param)) {
            try {
                // Null comes back when the key is absent or its value is not a JSON object, so
                // callers must check for it.
                object = jsonObject.getJSONObject(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    //Функция получения массива
    public JSONArray checkJsonObjectArrayParam(JSONObject jsonObject, String param) {
        JSONArray array = null;
        if (jsonObject.has(param)) {
            try {
                // Null comes back when the key is absent or its value is not a JSON array.
                array = jsonObject.getJSONArray(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    //Функция проверки является ли объект объектом или массивом
    public boolean searchInJson(String s, String param) {
        // Scans the raw JSON text for the key and looks three characters past its last letter,
        // skipping the closing quote and the colon. For s = {"data":{...}} and param "data", the
        // builder equals "data" at the final 'a' and s[i+3] is '{', so the result is true. With
        // "data":[...] the scan stops with false. When another character sits there, the scan goes
        // on to later matches and ends false if none qualifies. The builder is cleared whenever it
        // stops being a prefix of param.
        boolean isObject = false;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            stringBuilder.append(s.charAt(i));
            if (!param.startsWith(stringBuilder.toString())) {
                stringBuilder = new StringBuilder();
            }
            //За ключом идут кавычка и двоеточие, затем значение
            if (stringBuilder.toString().equals(param) && i + 3 < s.length()) {
                if (s.charAt(i + 3) == '{') {
                    isObject = true;
                    break;
                } else if (s.charAt(i + 3) == '[') {
                    break;
                }
            }
        }
        return isObject;
    }

    //Функция проверки подключения интернета
    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and a network that is still
        // connecting counts as online.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static final String KEY_SETTINGS = "vendorbarcode_key_settings";
    public static final String KEY_IS_FIRST_START = "vendorbarcode_key_is_first_start";
    public static final String KEY_NAME = "vendorbarcode_key_name";
    public static final String KEY_LASTNAME = "vendorbarcode_key_lastname";
    public static final String KEY_PESONAL_CODE = "vendorbarcode_key_personal_code";
    /**
     * Holds the version code as text, which is "3" for this build.
     */
    public static final String KEY_VERSION = BuildConfig.VERSION_CODE + "";

}
