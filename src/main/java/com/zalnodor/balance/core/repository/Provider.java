/*
 * Runs an account provider defined by a parsed XML tree and supplies the scripting services that
 * the tree calls back into. update either executes the whole tree after a version check and an
 * interval check, or dispatches a pending callback. The tree must be assigned to xmlProvider
 * beforehand, as RemoteProvider.verify does. During execution, elements call expand to substitute
 * ${prefix.name} placeholders, which evaluate resolves from account data, variables, extras,
 * cookies, phone and date parts or parent results, walking up the element chain on a miss.
 * setVariable stores script variables as strings, transform applies named string conversions, and
 * executeFunction dispatches comma-separated inline calls to Function classes.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.zalnodor.balance.core.exception.ApiVersionException;
import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.operators.PhoneNumber;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.repository.xml.InputXmlElement;
import com.zalnodor.balance.core.repository.xml.ValueProvider;
import com.zalnodor.balance.core.repository.xml.XmlElement;
import com.zalnodor.balance.core.repository.xml.function.AddFunction;
import com.zalnodor.balance.core.repository.xml.function.AesEncryptFunction;
import com.zalnodor.balance.core.repository.xml.function.DigestFunction;
import com.zalnodor.balance.core.repository.xml.function.DivideFunction;
import com.zalnodor.balance.core.repository.xml.function.Function;
import com.zalnodor.balance.core.repository.xml.function.HmacMd5Function;
import com.zalnodor.balance.core.repository.xml.function.HmacSha1Function;
import com.zalnodor.balance.core.repository.xml.function.HtmlFunction;
import com.zalnodor.balance.core.repository.xml.function.IndexFunction;
import com.zalnodor.balance.core.repository.xml.function.LengthFunction;
import com.zalnodor.balance.core.repository.xml.function.MaxFunction;
import com.zalnodor.balance.core.repository.xml.function.MinFunction;
import com.zalnodor.balance.core.repository.xml.function.MultiplyFunction;
import com.zalnodor.balance.core.repository.xml.function.RandomFunction;
import com.zalnodor.balance.core.repository.xml.function.RtAuthFunction;
import com.zalnodor.balance.core.repository.xml.function.SubtractFunction;
import com.zalnodor.balance.core.util.ErrorLog;
import com.zalnodor.balance.core.util.HexCodec;
import com.zalnodor.balance.core.util.NumberParser;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Provider extends AccountProvider {

    protected String name;
    /**
     * Used here only as part of the ProviderException messages.
     */
    String detail;
    /**
     * Parsed provider definition, null until assigned. Every method that reads the tree checks it
     * first and returns null, 0 or an exception when it is missing.
     */
    XmlElement xmlProvider;
    /**
     * Script variables stored as strings and created lazily by the first setVariable; until then
     * getVariable returns null and may log.
     */
    private Map<String, String> variables;
    /**
     * Insertion order is kept, so getInputs yields nodes in the order they were added; a later
     * node with the same name replaces the earlier one but keeps the original position.
     */
    private final Map<String, InputXmlElement> inputsByName = new LinkedHashMap<>();

    public Provider(Context context, String providerName, String detail) throws ProviderException {
        super(context);
        this.name = providerName;
        this.detail = detail;
    }

    @Override
    public final String getAccountType() {
        return name;
    }

    /**
     * @return URL or null
     */
    public final String getUrl() {
        if (xmlProvider != null) {
            return xmlProvider.getAttributeValue("url");
        }
        return null;
    }

    /**
     * Inputs without a name attribute are dropped silently.
     */
    public final void addInput(InputXmlElement input) {
        if (input.getAttributeValue("name") != null) {
            inputsByName.put(input.getAttributeValue("name"), input);
        }
    }

    public final Iterable<InputXmlElement> getInputs() {
        return inputsByName.values();
    }

    /**
     * Two modes: with no pending callback, runs the full XML script; with a pending callback, hands it
     * to the callback and then clears it.
     */
    @Override
    public final int update() throws Exception {
        // Calling update before a tree is assigned fails with code [06.1].
        if (this.xmlProvider == null) {
            throw new ProviderException("[06.1]", name + "," + detail);
        }
        // An empty pendingCallback means no callback is pending, so this is a fresh update run.
        if (TextUtils.isEmpty(this.pendingCallback)) {
            XmlElement elem = this.xmlProvider;
            // check application version if minimum version defined
            if (elem.getMinVersion() > 0) {
                // If the app's own package cannot be found, the exception is swallowed and the run
                // continues as if the version were high enough.
                try {
                    // The tree's minVersion is the minimum app versionCode; an older install
                    // fails with ApiVersionException rather than running the script.
                    int pkgVersion = elem.getRepository().getContext().getPackageManager().getPackageInfo(elem.getRepository().getContext().getPackageName(), 0).versionCode;
                    if (pkgVersion < elem.getMinVersion()) {
                        throw new ApiVersionException();
                    }
                } catch (PackageManager.NameNotFoundException e) { /* don't care */
                }
            }
            // skip the update if the account was updated within the minimum update interval
            long lastJob = System.currentTimeMillis() - getAccount().getRealUpdateTime();
            // The interval is in seconds. For example, 300 skips any run within 300000 ms of
            // the last update and returns 200 instead of 1.
            if (this.xmlProvider.getMinUpdateInterval() > 0 && (System.currentTimeMillis() - getAccount().getRealUpdateTime()) < (xmlProvider.getMinUpdateInterval() * 1000)) {
                ErrorLog.add("minUpdateInterval = " + this.xmlProvider.getMinUpdateInterval() + ". Account updated " + (lastJob / 1000) + " second ago");
                return 200;
            }
            // Reached only after both checks pass; exceptions from execute propagate to the
            // caller, and on success the method returns 1, distinct from the 200 skip code.
            this.xmlProvider.execute();
        } else {
            try {
                // The stored callback name is handed to runCallback on the tree instead of running
                // execute.
                String callback = this.pendingCallback;
                if (this.xmlProvider != null) {
                    this.xmlProvider.runCallback(callback);
                } else {
                    throw new ProviderException("[06.2]", name + "," + detail);
                }
            } finally {
                // Cleared in finally, so a callback that throws is dropped rather than retried,
                // and the next update performs a full run.
                this.pendingCallback = null;
            }
        }
        return 1;
    }

    public final void setVariable(final String key, final String val) {
        setVariable(key, val, null);
    }

    /**
     * With valType "int" the string is truncated to a whole number through toIntString, so "12.99"
     * is stored as "12"; a value that does not parse is stored unchanged. A later call with the
     * same key replaces the earlier value.
     */
    public final void setVariable(final String key, final String value, final String valType) {
        if (this.variables == null) {
            this.variables = new HashMap<String, String>();
        }
        final String value_ = "int".equalsIgnoreCase(valType) ? toIntString(value) : value;
        this.variables.put(key, value_);
    }

    public final void setVariable(String key, double value) {
        setVariable(key, value, null);
    }

    public final void setVariable(String key, double value, String valType) {
        if (this.variables == null) {
            this.variables = new HashMap<String, String>();
        }
        // BigDecimal.valueOf rounds up from the double's shortest decimal form, so 0.1 becomes
        // "0.10".
        String val = BigDecimal.valueOf(value).setScale(2, RoundingMode.UP).toPlainString();
        // RoundingMode.UP rounds away from zero, so 2.341 becomes "2.35" and -2.341 becomes
        // "-2.35"; with valType "int" these are then cut to "2" and "-2".
        final String valFinal = "int".equalsIgnoreCase(valType) ? toIntString(val) : val;
        this.variables.put(key, valFinal);
    }

    public final String getVariable(String var) {
        return getVariable(var, true);
    }

    /**
     * Logs a missing-variable message only when no variable has been set at all; an absent key in
     * an existing map returns null silently.
     */
    public final String getVariable(String var, boolean error) {
        if (this.variables != null) {
            return variables.get(var);
        } else {
            if (error) ErrorLog.add("Variable ${var." + var + "} is missing.");
        }
        return null;
    }

    public final void setProperty(String key, String val) {
        this.getAccount().getExtras().put(key, val);
    }

    /**
     * Each ${...} match is passed to evaluate without its ${ and }, so "${var.id}" becomes
     * evaluate("var.id"). A null or empty result leaves the placeholder text in the output,
     * because the skipped span is copied later by appendReplacement or appendTail.
     */
    public final String expand(XmlElement context, CharSequence input) {
        final StringBuffer result = new StringBuffer();
        // The first group is word characters before the separating character, and the part after
        // it may also contain hyphens, as in ${cookie.session-id}.
        final Matcher matcher = Pattern.compile("\\$\\{(\\w+.(\\w|-)+)\\}").matcher(input);
        while (matcher.find()) {
            final String term = matcher.group();
            final String value = this.evaluate(context, term.substring(2, term.length() - 1));
            if (!TextUtils.isEmpty(value)) {
                // Dollar signs in the value are escaped so that appendReplacement inserts them
                // literally rather than reading them as group references.
                matcher.appendReplacement(result, value.replaceAll("\\$", "\\\\\\$"));
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Returns null when input has fewer than two dot-separated parts. Only the first two parts are
     * used, so "var.a.b" looks up variable "a". Prefixes and names are compared
     * case-insensitively.
     */
    public final String evaluate(XmlElement context, String input) {
        String value = null;
        int i;
        final String[] path = input.split("\\.");
        if (path.length < 2) {
            return null;
        }
        if ("account".equalsIgnoreCase(path[0])) {
            if ("login".equalsIgnoreCase(path[1])) {
                value = this.getAccount().getLogin();
            } else if ("password".equalsIgnoreCase(path[1])) {
                value = this.getAccount().getPassword();
            }
        } else if ("result".equalsIgnoreCase(path[0])) {
            // numeric index or special selector
            if (TextUtils.isDigitsOnly(path[1])) {
                // result.N is 1-based over the parent's resolved value. A String answers only N =
                // 1, and a String[] of length 3 answers N = 1 to 3 with elements 0 to 2. Any
                // larger N gives null.
                i = Integer.valueOf(path[1]);
                if (context.getParent() != null) {
                    Object ctx = context.getParent().getValueResolved();
                    if (ctx instanceof String && i == 1) {
                        value = (String) ctx;
                    } else if (ctx instanceof String[]) {
                        String[] arr = (String[]) ctx;
                        value = arr.length >= i ? arr[i - 1] : null;
                    }
                } else
                    value = null;
            } else if ("length".equalsIgnoreCase(path[1])) {
                // Defaults to "0" when there is no parent or when its value is neither a String
                // nor an array; a single String counts as one result.
                value = "0";
                if (context.getParent() != null) {
                    Object ctx = context.getParent().getValueResolved();
                    if (ctx instanceof String) {
                        value = "1";
                    } else if (ctx instanceof Object[]) {
                        value = "" + ((Object[]) ctx).length;
                    }
                }
            }
        } else if ("provider".equalsIgnoreCase(path[0])) {
            if ("url".equalsIgnoreCase(path[1])) {
                value = this.getUrl();
            }
        } else if ("var".equalsIgnoreCase(path[0])) {
            // containsKey is checked first so that a missing variable yields null without the log
            // in getVariable; a key mapped to null also yields null.
            value = this.variables != null && this.variables.containsKey(path[1]) ? this.getVariable(path[1]) : null;
        } else if ("property".equalsIgnoreCase(path[0])) {
            String key = path[1];
            Map<?, ?> properties = this.getAccount().getExtras();
            // A missing extra is logged. Because the lookup then retries at each ancestor, the
            // message repeats once for every level of the element chain.
            if (properties.containsKey(key)) {
                value = (String) properties.get(key);
            } else {
                ErrorLog.add("Property ${property." + key + "} is missing.");
            }
        } else if ("function".equalsIgnoreCase(path[0])) {
            if ("time".equalsIgnoreCase(path[1])) {
                value = "" + System.currentTimeMillis();
            }
        } else if ("cookie".equalsIgnoreCase(path[0])) {
            final HttpCookie cookie = this.getCookie(path[1]);
            if (cookie != null) {
                value = cookie.getValue();
            }
        } else if ("phone".equalsIgnoreCase(path[0])) {
            // The account login is parsed as a phone number; when parsing gives null, every
            // phone.* lookup is null.
            PhoneNumber phone = PhoneNumber.parse(getAccount().getLogin());
            if (phone != null) {
                if ("code".equalsIgnoreCase(path[1])) {
                    value = phone.getCityCode();
                } else if ("number".equalsIgnoreCase(path[1])) {
                    value = phone.getSubscriberNumber();
                } else if ("codeBY".equalsIgnoreCase(path[1])) {
                    value = phone.getCityPrefix();
                } else if ("numberBY".equalsIgnoreCase(path[1])) {
                    value = phone.getLocalNumber();
                } else if ("country".equalsIgnoreCase(path[1])) {
                    value = phone.getCountryCode();
                }
            }
        } else if ("date".equalsIgnoreCase(path[0])) {
            Calendar date = GregorianCalendar.getInstance();
            date.setTimeInMillis(System.currentTimeMillis());
            if ("long".equalsIgnoreCase(path[1])) {
                value = "" + System.currentTimeMillis();
            } else if ("year".equalsIgnoreCase(path[1])) {
                value = "" + date.get(Calendar.YEAR);
            } else if ("month".equalsIgnoreCase(path[1])) {
                // Calendar.MONTH is 0-based, so March gives 2 + 1 = 3, padded to "03"; days are
                // padded the same way, so the 5th gives "05".
                i = 1 + date.get(Calendar.MONTH);
                value = (i <= 9 ? "0" : "") + i;
            } else if ("day".equalsIgnoreCase(path[1])) {
                i = date.get(Calendar.DAY_OF_MONTH);
                value = (i <= 9 ? "0" : "") + i;
            }
        } else if ((context.getParent()) != null && (context.getParent() instanceof ValueProvider)) {
            ValueProvider parent = (ValueProvider) context.getParent();
            if (parent.getPrefix().equalsIgnoreCase(path[0])) {
                try {
                    value = parent.getString(path[1]);
                } catch (ParseException e) {
                    ErrorLog.add("Exception in ${" + path[0] + "." + path[1] + "}.");
                    ErrorLog.add(e.getMessage());
                }
            }
        }
        // Every unresolved lookup retries on the parent element, so a placeholder can read results
        // of any enclosing element. Recursion ends at the root, whose getParent is null. Lookups
        // that ignore the element repeat with the same outcome at each level.
        if (value == null && context.getParent() != null) {
            value = this.evaluate(context.getParent(), input);
        }
        return value;
    }

    /**
     * Unknown names return null, and "false" returns val unchanged. Several branches return early,
     * while htmlDecode, md5 and a failed urlEncode fall through to the final return.
     */
    public final String transform(String val, String name) {
        String value = null;
        if ("md5".equalsIgnoreCase(name)) {
            value = HexCodec.md5Hex(val).toUpperCase();
        } else if ("htmlDecode".equalsIgnoreCase(name)) {
            value = android.text.Html.fromHtml(val).toString();
        } else if ("urlEncode".equalsIgnoreCase(name)) {
            try {
                // The optional __charset variable selects the encoding, with UTF-8 as the default.
                // When no variables are set at all, this also logs a missing-variable message.
                final String encoding = this.getVariable("__charset", true);
                value = URLEncoder.encode(val, TextUtils.isEmpty(encoding) ? "UTF-8" : encoding);
                return value;
            } catch (UnsupportedEncodingException e) {
                ErrorLog.add("URLEncoder.encode() error!");
            }
        } else if ("base64".equalsIgnoreCase(name)) {
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            value = Base64.encodeToString(val.getBytes(), Base64.NO_WRAP);
            return value;
        } else if ("escapedChars".equalsIgnoreCase(name)) {
            // replace numeric entities like &#1234; with their characters
            try {
                // Null or empty input skips decoding and falls through to return null.
                if (!TextUtils.isEmpty(val)) {
                    StringBuilder decoded = new StringBuilder(val.length());
                    int segment = 0, position;
                    // Only exactly four-digit decimal entities are replaced; "&#65;" or "&#12345;"
                    // pass through untouched.
                    Matcher finder = Pattern.compile("&#\\d{4};").matcher(val);
                    while (finder.find()) {
                        if (segment < (position = finder.start())) {
                            // Copies the text between the previous entity and this one unchanged.
                            decoded.append(val, segment, position);
                        }
                        int code = Integer.parseInt(finder.group().substring(2, 6));
                        // Writes the code as two big-endian bytes for the UTF-16 decoder; for
                        // example, &#1040; gives 0x04 0x10, which is U+0410.
                        byte[] buf = new byte[]{(byte) (code >> 8), (byte) code};
                        String chars = new String(buf, "UTF-16");
                        decoded.append(chars);
                        segment = finder.end();
                    }
                    if (segment < val.length())
                        decoded.append(val, segment, val.length());
                    return decoded.toString();
                }
            } catch (UnsupportedEncodingException ex) {
                ErrorLog.add("Encoding error (HTML Decode)!");
            }
        } else if ("htmlRemove".equalsIgnoreCase(name)) {
            final String digits = NumberParser.stripNonDecimal(val);
            value = digits.trim();
            return value;
        } else if ("toLowerCase".equalsIgnoreCase(name)) {
            value = val.toLowerCase();
            return value;
        } else if ("false".equalsIgnoreCase(name)) {
            return val;
        } else if ("unescape".equalsIgnoreCase(name)) {
            value = StringEscapeUtils.unescapeJava(val);
            return value;
        }
        return value;
    }

    /**
     * Placeholders in inlineFunc are expanded first, then the text is split on commas. The first
     * part names the function, and the whole array, name included, goes to its constructor. For
     * example, "div,${var.a},100" with var.a = 250 builds DivideFunction with ["div", "250",
     * "100"] and applies it to input.
     */
    public final Object executeFunction(XmlElement context, Object input, String inlineFunc) {

        Object rc = null;
        if (TextUtils.isEmpty(inlineFunc)) {
            return null;
        }

        String[] fun = this.expand(context, inlineFunc).split(",");
        // split drops trailing empty strings, so only text made of commas alone, such as ",",
        // leaves an empty array here.
        if (fun.length == 0) {
            ErrorLog.add(context.getAttributeValue("name") + ": function name is empty.");
            return null;
        }

        Function module = null;
        final String name = fun[0];

        // Names match case-insensitively. An unknown name leaves module null, and the method
        // returns null without any log entry.
        if ("index".equalsIgnoreCase(name)) {
            module = new IndexFunction(fun);
        } else if ("div".equalsIgnoreCase(name)) {
            module = new DivideFunction(fun);
        } else if ("add".equalsIgnoreCase(name)) {
            module = new AddFunction(fun);
        } else if ("sub".equalsIgnoreCase(name)) {
            module = new SubtractFunction(fun);
        } else if ("mul".equalsIgnoreCase(name)) {
            module = new MultiplyFunction(fun);
        } else if ("min".equalsIgnoreCase(name)) {
            module = new MinFunction(fun);
        } else if ("max".equalsIgnoreCase(name)) {
            module = new MaxFunction(fun);
        } else if ("HmacSHA1".equalsIgnoreCase(name)) {
            module = new HmacSha1Function(fun);
        } else if ("HmacMD5".equalsIgnoreCase(name)) {
            module = new HmacMd5Function(fun);
        } else if ("encrypt".equalsIgnoreCase(name)) {
            module = new DigestFunction(fun);
        } else if ("PKCS5".equalsIgnoreCase(name)) {
            module = new AesEncryptFunction(fun);
        } else if ("RT2AuthBf".equalsIgnoreCase(name)) {
            module = new RtAuthFunction(fun);
         } else if ("htmlWrap".equalsIgnoreCase(name)) {
            module = new HtmlFunction(fun);
        } else if ("length".equalsIgnoreCase(name)) {
            module = new LengthFunction(fun);
        } else if ("random".equalsIgnoreCase(name)) {
            module = new RandomFunction(fun);
        }

        if (module != null) {
            rc = module.apply(input);
            // The log entry names the element through its name attribute and quotes the original
            // inlineFunc before expansion.
            if (rc == null) {
                ErrorLog.add(context.getAttributeValue("name") + ": result of execution function \"" + inlineFunc + "\" is NULL.");
            }
        }
        return rc;
    }

    /**
     * Reads the value attribute of the callback named name in the tree; returns null when no tree
     * is loaded.
     */
    public final String getCallbackValue(String name) throws Exception {
        if (this.xmlProvider != null) {
            return this.xmlProvider.findCallback(name).getAttributeValue("value");
        }
        return null;
    }

    /**
     * Like the getters below, this reports the tree's setting and falls back to 0 or null while no
     * tree is loaded.
     */
    public final int getMinVersion() {
        if (this.xmlProvider != null) {
            return this.xmlProvider.getMinVersion();
        }
        return 0;
    }

    public final String getPasswordInputType() {
        if (this.xmlProvider != null) {
            return this.xmlProvider.getPasswordInputType();
        }
        return null;
    }

    public final String getLoginInputType() {
        if (this.xmlProvider != null) {
            return this.xmlProvider.getLoginInputType();
        }
        return null;
    }

    public final String[] getExternalCommands() {
        if (this.xmlProvider != null) {
            return this.xmlProvider.getExternalCommands();
        }
        return null;
    }

    /**
     * BigDecimal.intValue truncates toward zero, so "7.9" gives "7" and "-7.9" gives "-7". Values
     * beyond the int range keep only their low 32 bits, so "3000000000" becomes "-1294967296". If
     * parsing fails, null included, the error is logged with its trace and str is returned
     * unchanged.
     */
    private static String toIntString(String str) {
        try {
            BigDecimal originValue = new BigDecimal(str);
            str = String.valueOf(originValue.intValue());
        } catch (Exception e) {
            ErrorLog.addWithTrace("Exception when try convert to int value ", e);
            e.printStackTrace();
        }
        return str;
    }

}
