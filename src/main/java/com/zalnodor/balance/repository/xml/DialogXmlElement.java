/*
 * Runs a dialog step of a repository script. Param children fill an ordered key/value map, and
 * showDialog broadcasts a request for a LIST or EDIT dialog built from that map. The calling
 * thread then sleeps in 200 ms steps until the nested callback receiver stores an answer and
 * clears the waiting flag. A successful answer goes to the named script variable and account
 * property, and the remaining children then run. Cancellation, timeout or an exception calls fail
 * instead. Because showDialog blocks, execute must run on a thread other than the one that
 * delivers the callback broadcast.
 */
package com.zalnodor.balance.repository.xml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zalnodor.balance.exception.BalanceException;
import com.zalnodor.balance.util.DebugLog;
import com.zalnodor.balance.repository.Repository;

import java.util.LinkedHashMap;
import java.util.List;

public final class DialogXmlElement extends BaseXmlElement {
    /**
     * Written by the callback receiver and polled by showDialog on another thread; volatile makes
     * the receiver's write visible to the loop.
     */
    volatile Boolean waiting = false;
    String dialogType = "LIST";
    /**
     * The keys dialog.title, dialog.message, dialog.inputType and dialog.timeout configure the
     * dialog and are removed in showDialog. The remaining keys, in insertion order, become the
     * list entries, and their values are what a LIST choice returns.
     */
    LinkedHashMap params = new LinkedHashMap();
    PopupDialogCallbackReceiver popupReceiver;
    /**
     * Set by the receiver before it clears waiting, so once the loop sees waiting false, this
     * holds the final answer.
     */
    volatile String result = null;

    public DialogXmlElement(Repository repository, BaseXmlElement parent) {
        super(repository, parent);
    }

    private boolean showDialog()
            throws BalanceException, InterruptedException {
        popupReceiver = new PopupDialogCallbackReceiver(this);
        getRepository().getContext().registerReceiver(popupReceiver,
                new IntentFilter("com.zalnodor.balance.receiver.PopupDialogCallbackReceiver"));
        final Intent intent = new Intent("com.zalnodor.balance.receiver.PopupDialogReceiver");
        // Example: params {dialog.title=Pick, Home=h1, Work=w2} sends the title Pick and the list
        // {Home, Work}; choosing Work makes the result w2.
        if (params.containsKey("dialog.title")) {
            intent.putExtra("EXTRA_DIALOG_TITLE", (String) params.get("dialog.title"));
            params.remove("dialog.title");
        }
        if (params.containsKey("dialog.message")) {
            intent.putExtra("EXTRA_DIALOG_MESSAGE", (String) params.get("dialog.message"));
            params.remove("dialog.message");
        }
        if (params.containsKey("dialog.inputType")) {
            intent.putExtra("EXTRA_DIALOG_INPUT_TYPE", (String) params.get("dialog.inputType"));
            params.remove("dialog.inputType");
        }
        if (params.containsKey("dialog.timeout")) {
            try {
                // The timeout key is removed only when its value parses as a long; otherwise it
                // stays in params and becomes a list entry.
                intent.putExtra("EXTRA_DIALOG_TIMEOUT", Long.parseLong((String) params.get("dialog.timeout")));
                params.remove("dialog.timeout");
            } catch (NumberFormatException e) {
            }
        }
        if ("LIST".equalsIgnoreCase(dialogType)) {
            intent.putExtra("EXTRA_DIALOG_TYPE", "LIST");
            intent.putExtra("EXTRA_CALLBACK_RECEIVER_ACTION",
                    "com.zalnodor.balance.receiver.PopupDialogCallbackReceiver");
            String[] keys = (String[]) params.keySet().toArray(new String[0]);
            if (keys != null && keys.length > 0) {
                intent.putExtra("EXTRA_VALUES_LIST", keys);
            } else {
                fail();
            }
        } else if ("EDIT".equalsIgnoreCase(dialogType)) {
            intent.putExtra("EXTRA_DIALOG_TYPE", "EDIT");
            intent.putExtra("EXTRA_CALLBACK_RECEIVER_ACTION",
                    "com.zalnodor.balance.receiver.PopupDialogCallbackReceiver");
        }
        // Set before the broadcast so that a fast reply clearing the flag is not overwritten
        // afterwards.
        waiting = true;
        getRepository().getContext().sendBroadcast(intent);
        long startTime = System.currentTimeMillis();
        // The callback receiver clears the flag once the dialog returns a result.
        while (waiting) {
            Thread.currentThread().sleep(200);
            // 600000 ms is ten minutes of waiting without a reply.
            if (System.currentTimeMillis() - startTime > 600000) {
                fail();
            }
        }
        if ("dialog.cancel".equals(result)) {
            fail();
            return false;
        } else if ("dialog.timeout".equals(result)) {
            getRepository().getAccount().setStatus(-1);
            fail();
            return false;
        } else {
            if (!TextUtils.isEmpty(getVariableName())) {
                getRepository().setVariable(getVariableName(), result);
            }
            if (!TextUtils.isEmpty(getPropertyName())) {
                getRepository().getAccount().getProperties().put(getPropertyName(), result);
            }
            DebugLog.log("DIALOG (" + dialogType + "): " + result);
            return true;
        }
    }

    @Override
    public final void init() {
    }

    @Override
    public final void setAttribute(String key, String value) {
        // A null value is ignored entirely, so it neither changes the type nor reaches the
        // superclass.
        if (value != null) {
            if ("type".equals(key)) {
                dialogType = value;
                return;
            }
            super.setAttribute(key, value);
        }
    }

    @Override
    public final String[] getAttributeNames() {
        return new String[]{"type"};
    }

    @Override
    public final Object getResult() {
        return result;
    }

    /**
     * Recreates the map if it was nulled; a repeated key overwrites its value but keeps its
     * original list position.
     */
    public final void putParam(String key, String value) {
        if (params == null) {
            params = new LinkedHashMap();
        }
        params.put(key, value);
    }

    @Override
    public final void execute() throws BalanceException, InterruptedException {
        try {
            if (children != null) {
                for (BaseXmlElement baseElement : (List<BaseXmlElement>) children) {
                    if (baseElement instanceof DialogParamXmlElement) {
                        baseElement.execute();
                    }
                }
            }

            if (showDialog()) {
                executeChildren();
            }
        } catch (Exception e) {
            fail();
        }
        finish();
    }

    @Override
    public final void executeChildren()
            throws BalanceException, InterruptedException {
        if (children != null) {
            for (BaseXmlElement baseElement : (List<BaseXmlElement>) children) {
                // Param children already ran in execute, so they are skipped here.
                if (!(baseElement instanceof DialogParamXmlElement)) {
                    baseElement.execute();
                }
            }
        }
    }

    /**
     * Each showDialog registers a fresh receiver, which unregisters itself on its first callback
     * and so handles one reply.
     */
    public static class PopupDialogCallbackReceiver extends BroadcastReceiver {
        final DialogXmlElement dialogXmlElement;

        public PopupDialogCallbackReceiver(DialogXmlElement dialogxmlelement) {
            super();
            dialogXmlElement = dialogxmlelement;
        }

        public void onReceive(Context context, Intent intent) {
            String s = intent.getStringExtra("EXTRA_DIALOG_RESULT");
            if ("LIST".equalsIgnoreCase(dialogXmlElement.dialogType)) {
                if ("dialog.cancel".equals(s) || "dialog.timeout".equals(s)) {
                    dialogXmlElement.result = s;
                } else {
                    // A reply that is not a key of params gives a null result.
                    dialogXmlElement.result = (String) dialogXmlElement.params.get(s);
                }
            } else if ("EDIT".equalsIgnoreCase(dialogXmlElement.dialogType)) {
                dialogXmlElement.result = s;
            }
            dialogXmlElement.getRepository().getContext().unregisterReceiver(dialogXmlElement.popupReceiver);
            // Cleared last, after result is stored, which releases the polling loop in showDialog.
            dialogXmlElement.waiting = false;
        }
    }
}
