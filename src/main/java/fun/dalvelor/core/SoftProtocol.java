package fun.dalvelor.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fun.dalvelor.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the backend: posts the JSON text to the server_url setting plus the path, with
 * the stored session in the sk and did headers, off the main thread. The reply body reaches the
 * listener on the main thread with the request's key. A network failure is handed on as
 * {"status":false,"message":...}, so every caller's failure branch runs.
 */
public class SoftProtocol {
    private final Context context;
    private final OnSoftProtocolListener onSoftProtocolListener;
    private final int key;
    private final String postData;
    private final String waitMessage;

    public SoftProtocol(Context context, OnSoftProtocolListener onSoftProtocolListener, int key, String postData, String waitMessage) {
        this.context = context;
        this.onSoftProtocolListener = onSoftProtocolListener;
        this.key = key;
        this.postData = postData;
        this.waitMessage = waitMessage;
    }

    /**
     * The context is the listener.
     */
    public SoftProtocol(Context context, int key, String postData, String waitMessage) {
        this(context, (OnSoftProtocolListener) context, key, postData, waitMessage);
    }

    public void start(String path) {
        // A null wait message sends the request without a progress dialog.
        ProgressDialog progressDialog = waitMessage == null ? null : ProgressDialog.show(context, null, waitMessage, true, false);
        String url = context.getString(R.string.server_url) + path;
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String response = send(url, SqLite.newInstance(context).getLogin());
            handler.post(() -> {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                onSoftProtocolListener.onResponse(response, key);
            });
        }).start();
    }

    private String send(String url, Login login) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (login != null) {
                connection.setRequestProperty("sk", login.getSk());
                connection.setRequestProperty("did", login.getDid());
            }
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                if (postData != null) {
                    outputStream.write(postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            connection.disconnect();
            return body.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            try {
                return new JSONObject().put("status", false).put("message", "Network error : " + e.getMessage()).toString();
            } catch (JSONException ignored) {
                return "{\"status\":false,\"message\":\"Network error\"}";
            }
        }
    }
}
