/*
 * Shows a popup dialog through a broadcast and blocks the executing thread until the answer comes
 * back, then stores the answer and runs the remaining children. Param and header children run
 * first to fill params and headers. showDialog turns params into intent extras, registers
 * PopupDialogCallbackReceiver, sends the broadcast and polls the volatile showing flag. The
 * receiver writes result and clears showing, after which showDialog reads result. Cancel, dismiss
 * and timeout answers end through handleError or handleResult instead of running the children.
 */
package com.zalnodor.balance.core.repository.xml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;

import com.zalnodor.balance.BalanceApplication;
import com.zalnodor.balance.R;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;
import com.zalnodor.balance.receiver.PopupDialogReceiver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public final class DialogXmlElement extends XmlElement {

    /**
     * Insertion order is kept, so LIST choices appear in the order their param children ran.
     */
    private final Map<String, String> params;
    private final Map<String, String> headers;
    /**
     * Set only while a dialog is showing. Both the receiver and the error path in execute
     * unregister it and set it back to null.
     */
    private PopupDialogCallbackReceiver receiver;
    /**
     * Written by the receiver and read by the waiting thread; volatile makes the write visible
     * once showing is cleared.
     */
    private volatile String result;
    private volatile Boolean showing = false;

    public DialogXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);

        params = new LinkedHashMap<>();
        headers = new LinkedHashMap<>();

        setAttribute("type", "LIST");
    }

    @Override
    public final void execute() throws Exception {
        try {
            // Param and header children run first, because they fill params and headers before
            // the dialog is built.
            if (children != null) {
                for (XmlElement child : children) {
                    if ((child instanceof DialogParamXmlElement) || (child instanceof DialogHeaderXmlElement))
                        child.execute();
                }
            }

            // A false return (skipped, cancelled, dismissed or timed out) leaves the other
            // children unrun.
            if (showDialog())
                executeChildren();
        } catch (Exception xe) {
            // A dialog that failed before its answer still has its receiver registered.
            if (receiver != null) {
                getRepository().getContext().unregisterReceiver(receiver);
                receiver = null;
            }
            handleError();
        }

        // Reached when handleError did not throw, and uses the dialog result as the value checked
        // by onSuccess.
        handleSuccess();
    }

    @Override
    public final void executeChildren() throws Exception {
        if (children != null) {
            for (XmlElement child : children) {
                if (!(child instanceof DialogParamXmlElement) && !(child instanceof DialogHeaderXmlElement)) {
                    child.execute();

                    // The position check comes after each child, so a child that sets position,
                    // such as ContinueXmlElement, stops the children after it.
                    if (getPosition() != 0)
                        break;
                }
            }
        }
    }

    public final void addParam(String key, String value) {
        params.put(key, value);
    }

    public final void addHeader(String key, String value) {
        headers.put(key, value);
    }

    @Override
    public final Object getValue() {
        return result;
    }

    private boolean showDialog() throws Exception {

        int activityCount = BalanceApplication.getActivityCount();
        Provider repository = getRepository();
        // With no visible activity the dialog is skipped, except for an update the user asked for (account status 21).
        boolean userAsked = repository.getAccount().getStatus() == 21;

        if (activityCount <= 0 && !userAsked) {
            ErrorLog.add("Ignore DIALOG");
            return false;
        }

        receiver = new PopupDialogCallbackReceiver();
        repository.getContext().registerReceiver(receiver, new IntentFilter("com.zalnodor.balance.receiver.PopupDialogCallbackReceiver"));

        Intent intent = new Intent("com.zalnodor.balance.receiver.PopupDialogReceiver");
        intent.setClass(repository.getContext(), PopupDialogReceiver.class);

        // Known dialog.* keys are moved into extras and removed from params. This ordering leaves
        // only the real choices as keys for a LIST dialog.
        if (params.containsKey("dialog.title")) {
            intent.putExtra("EXTRA_DIALOG_TITLE", params.get("dialog.title"));
            params.remove("dialog.title");
        }

        if (params.containsKey("dialog.message")) {
            intent.putExtra("EXTRA_DIALOG_MESSAGE", params.get("dialog.message"));
            params.remove("dialog.message");
        }

        if (params.containsKey("dialog.captchaUrl")) {
            ErrorLog.add("Captcha URL: " + params.get("dialog.captchaUrl"));
            intent.putExtra("EXTRA_DIALOG_CAPTCHA_DATA", fetchCaptcha(params.get("dialog.captchaUrl")));
            params.remove("dialog.captchaUrl");
        }

        // Inline Base64 data goes under the same extra as a fetched captcha, so it replaces the
        // fetched one when both are given.
        if (params.containsKey("dialog.captchaData")) {
            ErrorLog.add("Captcha data: " + params.get("dialog.captchaData"));
            intent.putExtra("EXTRA_DIALOG_CAPTCHA_DATA", Base64.decode(params.get("dialog.captchaData"), Base64.DEFAULT));
            params.remove("dialog.captchaData");
        }

        if (params.containsKey("dialog.inputType")) {
            intent.putExtra("EXTRA_DIALOG_INPUT_TYPE", params.get("dialog.inputType"));
            params.remove("dialog.inputType");
        }

        if (params.containsKey("dialog.timeout")) {
            try {
                // The key is removed only after a successful parse; an unparsable timeout stays in
                // params.
                intent.putExtra("EXTRA_DIALOG_TIMEOUT", Long.parseLong(params.get("dialog.timeout")));
                params.remove("dialog.timeout");
            } catch (NumberFormatException nfe) {
                // An invalid timeout is ignored
            }
        }

        String type = getAttributeValue("type");

        if ("LIST".equalsIgnoreCase(type)) {
            intent.putExtra("EXTRA_DIALOG_TYPE", "LIST");
            intent.putExtra("EXTRA_CALLBACK_RECEIVER_ACTION", "com.zalnodor.balance.receiver.PopupDialogCallbackReceiver");
            // Each remaining param key is a shown choice, and the receiver maps the chosen key
            // back to its param value. With no choices handleError runs, which throws when the
            // element is required.
            String[] choices = params.keySet().toArray(new String[0]);

            if (choices != null && choices.length > 0)
                intent.putExtra("EXTRA_VALUES_LIST", choices);
            else
                handleError();
        } else if ("EDIT".equalsIgnoreCase(type)) {
            intent.putExtra("EXTRA_DIALOG_TYPE", "EDIT");
            intent.putExtra("EXTRA_CALLBACK_RECEIVER_ACTION", "com.zalnodor.balance.receiver.PopupDialogCallbackReceiver");
        } else if ("ALERT".equalsIgnoreCase(type)) {
            intent.putExtra("EXTRA_DIALOG_TYPE", "ALERT");
            intent.putExtra("EXTRA_CALLBACK_RECEIVER_ACTION", "com.zalnodor.balance.receiver.PopupDialogCallbackReceiver");
        }

        showing = true;

        repository.getContext().sendBroadcast(intent);

        long startTime = System.currentTimeMillis();
        // Checks every 200 ms. After ten minutes (10 * 60 * 1000 = 600000 ms) handleError runs on
        // each pass and throws when the element is required; otherwise the wait goes on until the
        // receiver clears showing.
        while (showing) {
            Thread.currentThread().sleep(200);
            if (System.currentTimeMillis() - startTime > 10 * 60 * 1000) {
                handleError();
            }
        }

        // A null result makes this switch throw NullPointerException.
        switch (result) {
            case "dialog.cancel":
                handleError();
                return false;
            case "dialog.dismiss":
                // When required, the localized captcha error text goes to handleCallbackName.
                // Unless that text starts with exception. or callback., it is thrown as a plain
                // Exception carrying it.
                Context context = repository.getContext().getApplicationContext();
                handleResult(context.getString(R.string.captcha_error));
                return false;
            case "dialog.timeout":
                // The account status is set to -1 before the error is handled.
                repository.getAccount().setStatus(-1);
                handleError();
                return false;
        }

        // Any other answer is accepted: for LIST the chosen param value, for EDIT the typed text,
        // for ALERT the returned string.
        if (!TextUtils.isEmpty(getAttributeValue("var")))
            repository.setVariable(getAttributeValue("var"), result);

        if (!TextUtils.isEmpty(getAttributeValue("property")))
            repository.getAccount().getExtras().put(getAttributeValue("property"), result);

        ErrorLog.add("DIALOG (" + type + "): " + result);

        return true;

    }

    /**
     * Request headers are the defaults plus any added by header children. They are logged before
     * the request is sent.
     */
    private byte[] fetchCaptcha(final String url) throws IOException {

        StringBuilder message = new StringBuilder();
        Request.Builder builder = new Request.Builder().url(url).get();

        if (!headers.isEmpty()) {
            message.append("HEADERS:\n");
        }

        HttpRequestXmlElement.applyDefaultHeaders(builder);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
            message.append("  ").append(header.getKey()).append(" > ").append(header.getValue()).append("\n");
        }

        ErrorLog.add(message.toString());

        Request req = builder.build();

        // Runs synchronously on the calling thread through the provider's OkHttp client and reads
        // the whole response body into memory as the image bytes.
        Response resp = getRepository().getClient().newCall(req).execute();
        return resp.body().bytes();
    }

    /**
     * An inner, non-static receiver, so it reads and writes this dialog's params, result and
     * receiver directly.
     */
    public class PopupDialogCallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String res = intent.getStringExtra("EXTRA_DIALOG_RESULT");
            String type = getAttributeValue("type");

            if ("LIST".equalsIgnoreCase(type)) {
                // For LIST, cancel and timeout pass through unchanged. Any other answer is treated
                // as a param key, e.g. choosing "Option A" yields params.get("Option A"), or null
                // for an unknown key.
                if ("dialog.cancel".equals(res) || "dialog.timeout".equals(res))
                    result = res;
                else
                    result = params.get(res);
            } else if ("EDIT".equalsIgnoreCase(type) || "ALERT".equalsIgnoreCase(type)) {
                result = res;
            }

            // Clears showing last, so result is already set when the waiting loop in showDialog
            // ends.
            getRepository().getContext().unregisterReceiver(receiver);
            receiver = null;
            showing = false;
        }
    }
}
