/*
 * Collects text fields as multipart/form-data parts and builds an OkHttp request body. Each add
 * appends one part in call order, and build comes after the adds.
 */
package com.zalnodor.balance.core.http;

import android.text.TextUtils;

import com.zalnodor.balance.core.model.Token;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * A multipart/form-data body of text fields, each in the given charset (UTF-8 when none is given).
 */
public final class MultipartBodyBuilder {

    /**
     * setType(FORM) is required, because the builder otherwise produces multipart/mixed.
     */
    private final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    private final MediaType textType;

    public MultipartBodyBuilder(String charset) {
        textType = TextUtils.isEmpty(charset) ? null : MediaType.parse("text/plain; charset=" + charset);
    }

    public MultipartBodyBuilder add(String name, Token value) {
        // A null token or null text sends an empty field instead of failing.
        String text = value != null && value.getText() != null ? value.getText() : "";
        // A null filename makes this a plain form field rather than a file part.
        builder.addFormDataPart(name, null, RequestBody.create(textType, text));
        return this;
    }

    public RequestBody build() {
        return builder.build();
    }
}
