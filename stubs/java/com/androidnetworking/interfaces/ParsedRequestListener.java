// Stand-in for the networking library's listener of the same name, which is not served.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface ParsedRequestListener<T> {
    void onResponse(T response);
    void onError(ANError error);
}
