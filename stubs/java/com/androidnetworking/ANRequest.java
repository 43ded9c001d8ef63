// Stand-in for the networking library's request (see AndroidNetworking).
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Builder builder;
    private DownloadProgressListener progressListener;

    private ANRequest(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private final String method;
        private String url;
        private final String dirPath;
        private final String fileName;
        private final Map<String, String> body = new LinkedHashMap<>();

        Builder(String method, String url, String dirPath, String fileName) {
            this.method = method;
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public Builder addPathParameter(String key, String value) {
            try {
                url = url.replace("{" + key + "}", URLEncoder.encode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Builder addBodyParameter(String key, String value) {
            body.put(key, value);
            return this;
        }

        /**
         * Ignores the priority. In the library, priority sets the order in which queued requests
         * run on its executor; here every request goes straight to a cached thread pool.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        /**
         * Ignores the tag. In the library, a tag lets AndroidNetworking.cancel stop the requests
         * made with it, which this stub cannot do.
         */
        public Builder setTag(Object tag) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private Response execute() throws Exception {
        Request.Builder request = new Request.Builder().url(builder.url);
        if (builder.method.equals("POST")) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : builder.body.entrySet()) {
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
            request.post(form.build());
        }
        return CLIENT.newCall(request.build()).execute();
    }

    private String successBody(Response response) throws Exception {
        try (ResponseBody body = response.body()) {
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                throw new ANError(response.code(), text, null);
            }
            return text;
        }
    }

    private void background(final Call call, final ErrorSink sink) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    call.run();
                } catch (Exception e) {
                    final ANError error = e instanceof ANError ? (ANError) e : new ANError(0, String.valueOf(e), e);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            sink.onError(error);
                        }
                    });
                }
            }
        });
    }

    private interface ErrorSink {
        void onError(ANError error);
    }

    public <T> void getAsObject(final Class<T> type, final ParsedRequestListener<T> listener) {
        background(new Call() {
            @Override
            public void run() throws Exception {
                final T parsed;
                try {
                    parsed = new Gson().fromJson(successBody(execute()), type);
                } catch (com.google.gson.JsonParseException e) {
                    throw new ANError(0, "parseError: " + e.getMessage(), e);
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(parsed);
                    }
                });
            }
        }, new ErrorSink() {
            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        background(new Call() {
            @Override
            public void run() throws Exception {
                final JSONObject json;
                try {
                    json = new JSONObject(successBody(execute()));
                } catch (org.json.JSONException e) {
                    throw new ANError(0, "parseError: " + e.getMessage(), e);
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(json);
                    }
                });
            }
        }, new ErrorSink() {
            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    // Hands on every HTTP response, whatever its status; only a failed connection is an error
    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        background(new Call() {
            @Override
            public void run() throws Exception {
                final Response response = execute();
                response.close();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(response);
                    }
                });
            }
        }, new ErrorSink() {
            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        background(new Call() {
            @Override
            public void run() throws Exception {
                Response response = execute();
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new ANError(response.code(), body == null ? "" : body.string(), null);
                    }
                    final long total = body.contentLength();
                    File dir = new File(builder.dirPath);
                    dir.mkdirs();
                    long done = 0;
                    try (InputStream in = body.byteStream();
                         OutputStream out = new FileOutputStream(new File(dir, builder.fileName))) {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            done += read;
                            final long downloaded = done;
                            if (progressListener != null) {
                                MAIN.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressListener.onProgress(downloaded, total);
                                    }
                                });
                            }
                        }
                    }
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadComplete();
                    }
                });
            }
        }, new ErrorSink() {
            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }
}
