// Stand-in for the networking library's listener of the same name, which is not served.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;
import okhttp3.Response;

public interface OkHttpResponseListener {
    void onResponse(Response response);
    void onError(ANError error);
}
