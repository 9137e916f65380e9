/*
 * Tests the WebPay form that an account row's pay button opens. openForm stores one account with
 * the given login and a 3.5 balance in a fresh group, starts the main screen, waits for the row
 * and clicks its pay button. It returns the view of the dialog fragment tagged "webPay". The first
 * test fills in the sum, ticks the agreement and continues. It then parses the HTML loaded into
 * the WebView into name and value pairs and checks the sum, the service fields and a SHA-1
 * signature rebuilt from them. The other tests check how the login is prefilled.
 */
package com.zalnodor.balance;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.dialog.WebPayDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zalnodor.balance.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pay button of an account row opens the WebPay form for the entered sum. */
@RunWith(RobolectricTestRunner.class)
public class WebPayDialogTest {

    @Rule
    public final TestIsolation isolation = new TestIsolation();

    @Test
    public void payButtonBuildsTheSignedPaymentForm() throws Exception {
        // The leading +375 is removed from the login, and the rest prefills the payment field.
        View form = openForm("+375291234567");
        assertEquals("291234567", ((EditText) form.findViewById(R.id.payment_for)).getText().toString());
        ((EditText) form.findViewById(R.id.web_pay_amount)).setText("12.5");
        ((CheckBox) form.findViewById(R.id.web_pay_agreement_checkbox)).setChecked(true);
        // Checks that the button is enabled once a sum is set and the agreement is ticked, before
        // clicking it.
        assertTrue(form.findViewById(R.id.continue_btn).isEnabled());
        form.findViewById(R.id.continue_btn).performClick();

        // The form is loaded into the WebView as data; Robolectric's shadow records the last such
        // load.
        String html = shadowOf((WebView) form.findViewById(R.id.web_pay_webview)).getLastLoadData().data;
        Map<String, String> fields = new HashMap<>();
        // Captures the name and value attribute pairs of the form's inputs; if a name repeats, the
        // later value overwrites the earlier one.
        Matcher m = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        assertEquals("12.5", fields.get("wsb_total"));
        assertEquals("391861", fields.get("wsb_service_number"));
        assertEquals("291234567", fields.get("wsb_service_account"));
        // The order number equals the seed, which lets the signature be rebuilt from the form's
        // own fields.
        assertEquals(fields.get("wsb_seed"), fields.get("wsb_order_num"));
        // Seed, store id, order number, "0BYN", the total 12.5, the service number and the
        // account, followed by the secret key, in this order.
        String signed = fields.get("wsb_seed") + "YOUR_WEBPAY_STORE_ID" + fields.get("wsb_order_num") + "0BYN12.5391861291234567"
                + "YOUR_WEBPAY_SECRET_KEY";
        assertEquals(sha1(signed), fields.get("wsb_signature"));
    }

    @Test
    public void aNumberStoredWithoutTheCountryCodeIsPrefilledWhole() throws Exception {
        // A login with no +375 prefix is used unchanged.
        assertEquals("291234567", ((EditText) openForm("291234567").findViewById(R.id.payment_for)).getText().toString());
    }

    @Test
    public void aNumberInThePhoneTypesStoredFormIsPrefilledWithoutCodeOrSpaces() throws Exception {
        // The spaced form loses both the +375 and its spaces.
        assertEquals("291234567", ((EditText) openForm("+375 29 1234567").findViewById(R.id.payment_for)).getText().toString());
    }

    /** The form that the pay button opens for a phone account with this login. */
    private static View openForm(String login) throws Exception {
        // A new group for each call, so its tab's list holds only this one account.
        final int home = group("Home");
        Account account = new Account();
        account.setProviderType("4");
        account.setLogin(login);
        account.setPassword("");
        account.setName("Phone");
        account.setGroupId(home);
        account.setParentId(-1);
        update(AccountDao.saveAccount(context(), account), 3.5);
        final AccountsActivity main = startMain().get();
        // The click below needs a row attached to the ListView, not just adapter data, so this
        // waits for exactly one attached child.
        waitUntil(() -> listOf(main, home) != null && listOf(main, home).getListView().getChildCount() == 1);

        listOf(main, home).getListView().getChildAt(0).findViewById(R.id.web_pay_btn).performClick();
        idle();
        // The dialog must be added to the list fragment's child fragment manager under the tag
        // "webPay"; with another tag or manager this lookup gives null.
        return ((WebPayDialog) listOf(main, home).getChildFragmentManager().findFragmentByTag("webPay")).getView();
    }

    /**
     * Lowercase hex of the SHA-1 of the UTF-8 bytes; %02x keeps leading zeros, so each of the 20
     * bytes gives two characters.
     */
    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
