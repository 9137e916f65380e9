/*
 * Builds Android preference widgets for the account settings screen from parsed XML input
 * elements. createPreference picks a widget by the element's type string, compared
 * case-insensitively. Text and password types go through createTextPreference and
 * createEditTextPreference, while check and list types are built inline. Every field key is
 * "account_" plus the element's "name" attribute. createLoadingPreference adds a disabled
 * placeholder row.
 */
package com.zalnodor.balance.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.repository.xml.InputXmlElement;

public final class AccountPreferenceFactory {
    public static Preference createPreference(Context context, InputXmlElement element) {
        // Types other than text, password, check or list fall through to null, so callers must
        // handle a null result.
        if ("text".equalsIgnoreCase(element.getType())) {
            return createTextPreference(context, element, inputTypeFor(element.getInputType()), false);
        }
        if ("password".equalsIgnoreCase(element.getType())) {
            return createTextPreference(context, element, inputTypeFor(element.getInputType()), true);
        }
        if ("check".equalsIgnoreCase(element.getType())) {
            CheckBoxPreference p = new CheckBoxPreference(context);
            p.setKey("account_" + element.getAttributeValue("name"));
            p.setTitle(element.getTitle());
            if (!TextUtils.isEmpty(element.getSummary())) {
                // The summary holds the checked and unchecked texts separated by "::", so
                // "On::Off" sets both; a summary without "::" sets only the checked text.
                String[] summaries = element.getSummary().split("::");
                p.setSummaryOn(summaries[0]);
                if (summaries.length > 1) p.setSummaryOff(summaries[1]);
            }
            if (!TextUtils.isEmpty(element.getDefaultValue())) {
                // Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so
                // a default of "yes" leaves the box unchecked.
                p.setChecked(Boolean.parseBoolean(element.getDefaultValue()));
            }
            return p;
        }
        if ("list".equalsIgnoreCase(element.getType())) {
            ListPreference p = new ListPreference(context);
            p.setKey("account_" + element.getAttributeValue("name"));
            p.setTitle(element.getTitle());
            // Shown entries come from the element's values and stored entry values from its names,
            // so the two arrays must align by index.
            p.setEntries(element.getValues());
            p.setEntryValues(element.getNames());
            if (!TextUtils.isEmpty(element.getDefaultValue())) {
                p.setValue(element.getDefaultValue());
            }
            return p;
        }
        return null;
    }

    /**
     * Null, empty or unknown strings fall back to plain text.
     */
    public static int inputTypeFor(String inputType) {
        if (!TextUtils.isEmpty(inputType)) {
            if ("digits".equalsIgnoreCase(inputType))
                return InputType.TYPE_CLASS_NUMBER;
            if ("phone".equalsIgnoreCase(inputType))
                return InputType.TYPE_CLASS_PHONE;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    private static EditTextPreference createTextPreference(Context ctx, InputXmlElement element, int inputType, boolean isPassword) {
        String key = "account_" + element.getAttributeValue("name");
        String title = element.getTitle();
        return createEditTextPreference(ctx, key, title, inputType, isPassword);
    }

    private static EditTextPreference createEditTextPreference(Context ctx, String key, String title, int inputType, boolean isPassword) {
        EditTextPreference p = new EditTextPreference(ctx);
        p.setKey(key);
        p.setTitle(title);
        p.setDialogTitle(title);
        final EditText editText = p.getEditText();
        editText.setSingleLine(true);
        editText.setRawInputType(inputType);
        if (isPassword) {
            // A numeric password keeps the number keyboard with the number password variation; any
            // other class, phone included, becomes a text password.
            editText.setInputType(inputType == InputType.TYPE_CLASS_NUMBER
                    ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }
        return p;
    }

    public static Preference createLoadingPreference(Context ctx) {
        Preference p = new Preference(ctx);
        p.setKey("_account_loading");
        p.setTitle(R.string.preferences_loading);
        p.setEnabled(false);
        return p;
    }
}
