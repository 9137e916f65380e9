package com.zalnodor.balance.core.model;

/**
 * A form parameter value. Values are URL-encoded when sent unless made with encode false.
 */
public class Token {
    /**
     * Marks whether the text is to be URL-encoded when sent, as the class comment says.
     */
    private final String text;
    private final boolean encoded;

    /**
     * The one-argument form marks the value for URL-encoding when it is sent.
     */
    public Token(String text) {
        this(text, true);
    }

    public Token(String text, boolean encoded) {
        this.text = text;
        this.encoded = encoded;
    }

    public String getText() {
        return text;
    }

    public boolean isEncoded() {
        return encoded;
    }
}
