package com.zalnodor.balance.core.http;

import android.text.TextUtils;

import com.zalnodor.balance.core.model.Token;

import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * An application/x-www-form-urlencoded body, encoded in the given charset (UTF-8 when none is
 * given). A token made with encode false is sent as it is, already encoded.
 */
public final class FormBodyBuilder {

    private final FormBody.Builder builder;

    public FormBodyBuilder() {
        // An empty charset leaves FormBody.Builder on its UTF-8 default.
        this("");
    }

    public FormBodyBuilder(String charset) {
        // Charset.forName throws for an unknown or unsupported name.
        builder = TextUtils.isEmpty(charset) ? new FormBody.Builder() : new FormBody.Builder(Charset.forName(charset));
    }

    public FormBodyBuilder add(String name, Token value) {
        // When isEncoded is true, FormBody percent-encodes the text. When it is false, the text
        // goes out unchanged, so it must already be encoded. A null token throws
        // NullPointerException.
        if (value.isEncoded()) {
            builder.add(name, value.getText());
        } else {
            builder.addEncoded(name, value.getText());
        }
        return this;
    }

    public FormBodyBuilder add(String name, String value) {
        // A plain string goes through the same Token path, using Token's own default for encoding.
        return add(name, new Token(value));
    }

    public RequestBody build() {
        return builder.build();
    }
}
