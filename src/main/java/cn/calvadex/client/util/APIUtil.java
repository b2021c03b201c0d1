/*
 * Central HTTP helper kept as a lazily created singleton that holds a Volley request queue, an
 * image loader and base URLs read from system properties with defaults. post sends parameters in
 * the URL query of a Volley POST, while post2 sends them as a form body through xUtils. Both add
 * the stored token and treat a JSON "code" of 0 as success, passing any other code's "message" to
 * fail. uploadImg does blocking work on its own thread and hands the result back to the main
 * thread through handler, using the inner Bundle holder.
 */
package cn.calvadex.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import cn.calvadex.client.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class APIUtil {

    /**
     * Each base URL can be overridden by the named system property; otherwise the default shown is
     * used.
     */
    private final String URL = System.getProperty("calvadex.api.url", "http://api.example/client/1/");
    private final String IMG_URL = System.getProperty("calvadex.upload.url", "http://upload.example/static/img-upload");
    private final String IMG_URL_PREFIX = System.getProperty("calvadex.img.url", "http://static.example/img/");

    private static APIUtil instance;
    private RequestQueue mQueue;
    private ImageLoader imageLoader;
    private Context context;

    private APIUtil(Context context) {
        this.context = context;

        mQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(mQueue, new BitmapCache());
    }

    /**
     * The context from the first call is kept for the singleton's lifetime; contexts passed later
     * are ignored.
     */
    public static APIUtil getInstance(Context context) {
        if (instance == null) {
            instance = new APIUtil(context);
        }

        return instance;
    }

    public NameValuePair getNameValuePair() {
        return new NameValuePair();
    }

    /**
     * The token is added to the caller's own NameValuePair, so the object passed in is changed.
     */
    public void post(String action, NameValuePair param, ResponseCallBack responseCallBack) {
        param.put("token", SharedPreferencesUtil.getToken(context));

        // Example: action "trip/trip-list" with page=2 and token=t gives URL +
        // "trip/trip-list?page=2&token=t", with pairs in HashMap iteration order; the request body
        // is empty.
        String url = URL + action + parseParam(param.getParam());
        Log.d("AndGod", URL + action);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, "",
                response -> {
                    if (responseCallBack != null) {
                        // Code 0 goes to success with the whole response; any other code sends the
                        // server's "message" to fail.
                        int code = (int) response.opt("code");
                        if (code == 0) {
                            responseCallBack.success(response);
                        } else {
                            String msg = (String) response.opt("message");
                            responseCallBack.fail(msg);
                        }
                    }
                },
                volleyError -> {
                    if (responseCallBack != null) {
                        responseCallBack.fail(volleyError.getMessage());
                    }
                });
        mQueue.add(req);
        mQueue.start();
    }

    /**
     * Same success and fail contract as post, but parameters travel in the POST body, and a
     * response that is not valid JSON is reported to fail with the parse error message.
     */
    public void post2(String action, NameValuePair param, ResponseCallBack responseCallBack) {
        param.put("token", SharedPreferencesUtil.getToken(context));

        Log.d("AndGod", URL + action);

        RequestParams requestParams = new RequestParams(URL + action);
        HashMap<String, String> params = param.getParam();
        for (String key : params.keySet()) {
            requestParams.addBodyParameter(key, params.get(key));
        }

        x.http().request(HttpMethod.POST, requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);

                    if (responseCallBack != null) {
                        int code = (int) response.opt("code");
                        if (code == 0) {
                            responseCallBack.success(response);
                        } else {
                            String msg = (String) response.opt("message");
                            responseCallBack.fail(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseCallBack != null) {
                        responseCallBack.fail(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (responseCallBack != null) {
                    if (responseCallBack != null) {
                        responseCallBack.fail(ex.getMessage());
                    }
                }
            }

            // A cancelled request calls neither success nor fail.
            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * url is a path appended to IMG_URL_PREFIX; the icon drawable is shown while loading and on
     * error, and zero width and height mean Volley applies no size limit.
     */
    public void display(ImageView imageView, String url) {
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.icon, R.drawable.icon);
        imageLoader.get(IMG_URL_PREFIX + url, listener, 0, 0, ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * The bitmap is stretched to exactly 640x480 whatever its aspect ratio, encoded as JPEG at
     * quality 100, and posted as multipart part "file". The result is posted to handler, so the
     * callback runs on the main thread.
     */
    public void uploadImg(Bitmap bitmap, ResponseCallBack responseCallBack) {
        new Thread(() -> {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpContext localContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(IMG_URL);

                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                // 将图片缩放为 640x480 后压缩为 JPEG 上传
                Bitmap bmpCompressed = Bitmap.createScaledBitmap(bitmap, 640, 480, true);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmpCompressed.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                byte[] data = bos.toByteArray();
                String file = "file";
                entity.addPart(file, new ByteArrayBody(data, "image/jpeg", "image.jpg"));

                httpPost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPost, localContext);

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                // Only the first line of the response body is parsed, so a reply split across
                // lines fails to parse and goes to fail.
                String sResponse = reader.readLine();
                JSONObject jsonObject = new JSONObject(sResponse);

                if (responseCallBack != null) {
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.status = true;
                    bundle.callback = responseCallBack;
                    bundle.data = jsonObject;
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                if (responseCallBack != null) {
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.status = false;
                    bundle.callback = responseCallBack;
                    bundle.data = e.getMessage();
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * The first pair gets "?" and the rest "&"; values are encoded with Uri.encode but keys are
     * not, and an empty map yields an empty string.
     */
    private String parseParam(HashMap map) {
        Set set = map.keySet();
        Iterator iterator = set.iterator();

        String str = "";

        int index = 0;
        while (iterator.hasNext()) {
            String key = (String) iterator.next();

            String symbols = "&";
            if (index == 0) {
                symbols = "?";
            }

            str += symbols + (key + "=" + Uri.encode((String) map.get(key)));

            index++;
        }
        return str;
    }

    /**
     * Chainable parameter builder; a repeated name overwrites the earlier value, and getParam
     * hands out the live map.
     */
    public static class NameValuePair {
        private HashMap<String, String> param = new HashMap<>();

        public NameValuePair() {

        }

        public NameValuePair put(String name, String value) {
            param.put(name, value);
            return this;
        }

        public HashMap<String, String> getParam() {
            return param;
        }
    }

    /**
     * Inner holder, not android.os.Bundle, carrying a result from the upload thread to handler:
     * data is a JSONObject when status is true and an error message String otherwise.
     */
    class Bundle {
        public boolean status;
        public Object callback;
        public Object data;
    }

    /**
     * Bound to the main looper so upload callbacks run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = (Bundle) msg.obj;

            boolean status = bundle.status;
            ResponseCallBack callBack = (ResponseCallBack) bundle.callback;
            Object data = bundle.data;

            if (status) {
                callBack.success((JSONObject) data);
            } else {
                callBack.fail((String) data);
            }

            super.handleMessage(msg);
        }
    };

    /**
     * success receives the full response JSON; fail receives a message that comes from the server,
     * the parser or the transport.
     */
    public interface ResponseCallBack {
        void success(JSONObject jsonObject);

        void fail(String string);
    }
}
