package com.zalnodor.balance.core.net;

import com.zalnodor.balance.core.repository.xml.HttpRequestXmlElement;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives a request that sets no User-Agent of its own the browser headers that scripts send.
 */
public final class HeadersInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A request that already names its User-Agent goes out as it is, so a script's own headers
        // are never overwritten.
        if (request.header("User-Agent") != null) {
            return chain.proceed(request);
        }
        Request.Builder builder = request.newBuilder();
        // Only requests without a User-Agent get the shared default headers.
        HttpRequestXmlElement.applyDefaultHeaders(builder);
        return chain.proceed(builder.build());
    }
}
