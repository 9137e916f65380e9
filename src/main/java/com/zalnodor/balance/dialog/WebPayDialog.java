/*
 * Collects a payment amount and account number, then builds a signed HTML form and loads it into
 * an embedded WebView, where it submits itself to the WebPay payment service. After that the
 * dialog shows either a success screen with ads or closes on cancel. Static tables keyed by
 * provider type decide two things: whether the account is handled as a phone number, and whether a
 * region spinner appears whose chosen code replaces the service number. onViewCreated reads the
 * newInstance arguments and wires every view. Each change of the amount or the agreement box
 * enables the pay button only for a valid amount with the box checked. On each pay click the
 * signature string and the form are built from fields shared with the listeners, and WebPayClient
 * then follows page loads and return URLs to swap layouts and report analytics events.
 */
package com.zalnodor.balance.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnodor.balance.R;
import com.zalnodor.balance.core.repository.IconLoader;
import com.zalnodor.balance.core.util.NumberParser;
import com.zalnodor.balance.dialog.util.SignatureBuilder;
import com.zalnodor.balance.service.PushTokenProvider;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.BrowserUtils;
import com.zalnodor.balance.ads.appodeal.AdUtils;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Arguments are read once in onViewCreated. The dialog is also the region spinner's selection
 * listener, so onItemSelected keeps selectedRegionIndex current for the pay click.
 */
public final class WebPayDialog extends LayoutDialogFragment implements AdapterView.OnItemSelectedListener {

    private static final String ARG_URL = "ARG_URL";
    private static final String ARG_BALANCE_ID = "ARG_BALANCE_ID";
    private static final String ARG_SERVICE_NUMBER = "ARG_SERVICE_NUMBER";
    private static final String ARG_PROVIDER_TYPE = "ARG_PROVIDER_TYPE";

    /**
     * Maps provider type to a code. For the region-based types "10" and "1" the value equals the
     * code of their first region entry, e.g. "1" maps to "14521".
     */
    public static Map<String, String> serviceCodes = new HashMap<>();
    /**
     * Region choices per provider type. A type with a non-empty list gets the spinner, and on
     * payment the chosen item's regionCode overrides serviceNumber.
     */
    public static Map<String, List<RegionItem>> regionsByOperator = new HashMap<>();
    /**
     * Provider types whose account is a phone number: for these, balanceId is reduced to digits
     * without a leading 375 and the account field gets a phone keyboard.
     */
    public static Set<String> phoneServiceIds = new HashSet<>();

    static {
        phoneServiceIds.add("4");
        phoneServiceIds.add("3");
        phoneServiceIds.add("23");
        phoneServiceIds.add("tel_by_mts_api");
        serviceCodes.put("4", "391861");
        serviceCodes.put("3", "403931");
        serviceCodes.put("23", "403931");
        serviceCodes.put("tel_by_mts_api", "403931");
        serviceCodes.put("5", "4342161");
        serviceCodes.put("18", "412411");
        serviceCodes.put("30", "412411");
        serviceCodes.put("2", "420561");

        {
            // The braces scope this list so the next block can declare its own regionNetworkItems.
            // Each operator gets a separate list instance.
            final List<RegionItem> regionNetworkItems = new ArrayList<>();
            regionNetworkItems.add(new RegionItem("10111", "Минск"));
            regionsByOperator.put("10", regionNetworkItems);
        }
        serviceCodes.put("10", "10111");
        serviceCodes.put("102", "10011");

        {
            final List<RegionItem> regionNetworkItems = new ArrayList<>();
            regionNetworkItems.add(new RegionItem("14521", "Минск"));
            regionNetworkItems.add(new RegionItem("10161", "Минская область"));
            regionNetworkItems.add(new RegionItem("10142", "Брест и Брестская область"));
            regionNetworkItems.add(new RegionItem("10213", "Витебск и Витебская область"));
            regionNetworkItems.add(new RegionItem("10234", "Гомель и Гомельская область"));
            regionNetworkItems.add(new RegionItem("10155", "Гродно и Гродненская область"));
            regionNetworkItems.add(new RegionItem("10206", "Могилев и Могилевская область"));
            regionsByOperator.put("1", regionNetworkItems);
        }
        serviceCodes.put("1", "14521");
    }

    View progressView;
    WebView webView;
    EditText amountInput;
    View payButton;
    CheckBox agreementCheckBox;
    EditText paymentForInput;
    String providerType;
    /**
     * Starts as the argument value and is overwritten by the selected region's code on each pay
     * click, so the region code is what gets signed and posted as wsb_service_number.
     */
    String serviceNumber;
    String customerId;
    /**
     * Set once in onViewCreated. When true, both the signature string and the form gain the
     * customer id and the regular_pay operation type.
     */
    boolean isRegularPayment;

    private String providerUrl;
    private View formLayout;
    private View successLayout;
    private ViewGroup adContainer;
    private String balanceId;
    private boolean isPhoneService;
    /**
     * -1 means no region list. onViewCreated sets it to 0 when regions exist, and the pay click
     * uses it only while it is within the list's size.
     */
    int selectedRegionIndex = -1;

    /**
     * Arguments go in a Bundle so the platform can recreate the fragment with them. A null or
     * empty url just skips loading the logo.
     */
    public static WebPayDialog newInstance(String url, String balanceId, String serviceNumber, String providerType) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_BALANCE_ID, balanceId);
        args.putString(ARG_SERVICE_NUMBER, serviceNumber);
        args.putString(ARG_PROVIDER_TYPE, providerType);
        WebPayDialog fragment = new WebPayDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web_pay;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppSettings settings = AppSettings.getInstance();
        customerId = settings.getUserSNId();
        // sn id and logged in = regular pay
        isRegularPayment = settings.isUserSNLoggedIn() && !TextUtils.isEmpty(customerId);

        // Parse arguments

        Bundle args = getArguments();
        providerUrl = args.getString(ARG_URL);
        balanceId = args.getString(ARG_BALANCE_ID);
        serviceNumber = args.getString(ARG_SERVICE_NUMBER);
        providerType = args.getString(ARG_PROVIDER_TYPE);

        // проверка на телефонные сервисы
        isPhoneService = phoneServiceIds.contains(providerType);
        if (isPhoneService) {
            // TODO здесь надо реализовать по-нормальному кейсы, когда номер провайдером введен не в формате +375..., а иначе
            balanceId = NumberParser.stripNonNumeric(balanceId);
            // Example: if the stripped value is "375291234567", the substring drops "375" and
            // leaves "291234567". Values without that prefix are kept whole.
            balanceId = balanceId.substring(balanceId.startsWith("375") ? 3 : 0);
        }

        // agreement title

        TextView agreementTitle = (TextView) view.findViewById(R.id.web_pay_agreement_title);

        String textPart = getString(R.string.web_pay_dialog_payment_agreement_text_part);
        String linkPart = getString(R.string.web_pay_dialog_payment_agreement_link_part);
        final String linkUrl = getString(R.string.web_pay_agreement_url);

        // The link text follows one space, so its spans run from textPart.length() + 1 to the end.
        // With a 10-character textPart, they cover index 11 onward.
        SpannableStringBuilder builder = new SpannableStringBuilder(textPart);
        builder.append(" ").append(linkPart);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // tapping the link would not open it.
        agreementTitle.setMovementMethod(LinkMovementMethod.getInstance());

        int startLinkPos = textPart.length() + 1;
        int endLinkPos = builder.length();
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.web_pay_terms_agreement_text_color)), startLinkPos, endLinkPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new UnderlineSpan(), startLinkPos, endLinkPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                BrowserUtils.openUrl(getActivity(), linkUrl);
            }
        }, startLinkPos, endLinkPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementTitle.setText(builder);


        // Provider logo

        if (!TextUtils.isEmpty(providerUrl)) {
            ImageView imageView = (ImageView) view.findViewById(R.id.provider_icon);
            // The logo loads asynchronously with the shared IconLoader display options. An empty
            // url leaves the ImageView untouched.
            ImageLoader.getInstance().displayImage(providerUrl, imageView, IconLoader.displayOptions);
        }

        // For

        paymentForInput = (EditText) view.findViewById(R.id.payment_for);
        // Prefilled with the normalized balanceId. The user may edit it, and the edited text is
        // what gets signed and posted as wsb_service_account.
        paymentForInput.setText(balanceId);
        if (isPhoneService) {
            paymentForInput.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        payButton = view.findViewById(R.id.continue_btn);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress view stays visible until WebPayClient.onPageFinished sees the
                // payment page load.
                progressView.setVisibility(View.VISIBLE);
                // JavaScript is needed for the body's onload handler, which submits the form
                // without a tap.
                webView.getSettings().setJavaScriptEnabled(true);

                // корректируем serviceNumber для сервисов, которые содержат регионы
                List<RegionItem> regionNetworkItems = regionsByOperator.get(providerType);
                // These checks stop a -1 or out-of-range index from reading past the list. For
                // provider "1" with index 2, serviceNumber becomes "10142".
                if (selectedRegionIndex >= 0 && regionNetworkItems != null && !regionNetworkItems.isEmpty() && regionNetworkItems.size() > selectedRegionIndex) {
                    serviceNumber = regionNetworkItems.get(selectedRegionIndex).regionCode;
                }

                new PushTokenProvider();
                String pushToken = PushTokenProvider.getPushToken(getActivity());
                // The current time in milliseconds is both wsb_seed and part of the order number,
                // so each click yields a new order.
                String seed = String.valueOf(System.currentTimeMillis());
                // With a push token the full format receives seed and token; otherwise the short
                // format receives the seed alone.
                String orderNumber = TextUtils.isEmpty(pushToken) ? String.format(getString(R.string.wsb_order_number_format_short), seed) : String.format(getString(R.string.wsb_order_number_format_full), seed, pushToken);
                String total = amountInput.getText().toString();
                String forString = paymentForInput.getText().toString();

                final String wsbStoreId = "YOUR_WEBPAY_STORE_ID";

                // The concatenation order mirrors the posted fields: seed, store id, customer id,
                // order number, the "0" of wsb_test, currency, total, service number, account and
                // operation type, then a key string. Customer id and operation type add empty
                // strings for non-regular payments.
                StringBuilder builder = new StringBuilder();
                builder.append(seed);
                builder.append(wsbStoreId);
                builder.append(isRegularPayment ? customerId : "");
                builder.append(orderNumber);
                builder.append("0");
                builder.append("BYN");
                builder.append(total);
                builder.append(serviceNumber);
                builder.append(forString);
                builder.append(isRegularPayment ? "regular_pay" : "");
                builder.append("YOUR_WEBPAY_SECRET_KEY");
                final String signatureData = builder.toString();
                // SignatureBuilder turns this string into wsb_signature. Any change to a posted
                // value or to this order must be made in both places, or the signature will not
                // match the form.
                final String wsbSignature = SignatureBuilder.sign(signatureData);

                // The page submits itself on load to the form's action URL. The total also appears
                // as the price of the single invoice item.
                StringBuilder htmlString = new StringBuilder(
                        "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>HTML Document</title></head><body onload=\"document.wsbform.submit();\">\n"
                                + "<form action=\"https://payment.webpay.by/services\" method=\"post\" name=\"wsbform\">\n"
                                + "<input type=\"hidden\" name=\"*scart\">\n" + "<input type=\"hidden\" name=\"wsb_version\" value=\"2\">\n"
                                + "<input type=\"hidden\" name=\"wsb_seed\" value=\"")
                        .append(seed).append("\">\n<input type=\"hidden\" name=\"wsb_storeid\" value=\"").append(wsbStoreId).append("\" >\n")
                        .append("<input type=\"hidden\" name=\"wsb_order_num\" value=\"").append(orderNumber).append("\" >\n")
                        .append("<input type=\"hidden\" name=\"wsb_test\" value=\"").append("0").append("\" >\n")
                        .append("<input type=\"hidden\" name=\"wsb_currency_id\" value=\"").append("BYN").append("\" >\n")
                        .append("<input type=\"hidden\" name=\"wsb_total\" value=\"").append(total).append("\" >\n")
                        .append(isRegularPayment ? "<input type=\"hidden\" name=\"wsb_customer_id\" value=\"" + customerId + "\" >\n" +
                                "<input type=\"hidden\" name=\"wsb_operation_type\" value=\"regular_pay\">\n" : "")
                        .append("<input type=\"hidden\" name=\"wsb_signature\" value=\"").append(wsbSignature).append("\" >\n")
                        .append("<input type=\"hidden\" name=\"wsb_language_id\" value=\"russian\">\n")
                        .append("<input type=\"hidden\" name=\"wsb_return_url\" value=\"")
                        .append("http://balance.example/success").append("\">\n")
                        .append("<input type=\"hidden\" name=\"wsb_cancel_return_url\" value=\"")
                        .append("http://balance.example/cancel").append("\">\n")
                        .append("<input type=\"hidden\" name=\"wsb_notify_url\" value=\"")
                        .append("http://balance.example/notify").append("\">\n")

                        .append("<input type=\"hidden\" name=\"wsb_invoice_item_name[0]\" value=\"Товар 1\">\n")
                        .append("<input type=\"hidden\" name=\"wsb_invoice_item_quantity[0]\" value=\"1\">\n")
                        .append("<input type=\"hidden\" name=\"wsb_invoice_item_price[0]\" value=\"").append(total).append("\">\n")

                        .append("<input type=\"hidden\" name=\"wsb_service_number\" value=\"").append(serviceNumber).append("\">")
                        // user-typed account is escaped so it cannot break out of the attribute
                        .append("<input type=\"hidden\" name=\"wsb_service_account\" value=\"").append(TextUtils.htmlEncode(forString)).append("\">")
                        .append("<input type=\"submit\" value=\"Buy\">\n")
                        .append("</form></body></html>");

                // The client is set before loading so that the payment page and the return URLs
                // reach WebPayClient.
                webView.setWebViewClient(new WebPayClient());
                webView.loadData(htmlString.toString(), "text/html", null);
            }
        });
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Terms of agreement

        agreementCheckBox = (CheckBox) view.findViewById(R.id.web_pay_agreement_checkbox);
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the amount watcher: a valid amount and a checked box are both
                // needed, whichever of the two changed.
                payButton.setEnabled(isAmountValid() && agreementCheckBox.isChecked());
            }
        });

        view.findViewById(R.id.web_pay_agreement_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the listener above, so tapping the whole row also updates the
                // pay button.
                agreementCheckBox.setChecked(!agreementCheckBox.isChecked());
            }
        });

        // webView, amountInput and progressView are assigned after the listeners that read them.
        // This works because those listeners run only on user input after onViewCreated returns.
        webView = (WebView) view.findViewById(R.id.web_pay_webview);

        amountInput = (EditText) view.findViewById(R.id.web_pay_amount);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                payButton.setEnabled(isAmountValid() && agreementCheckBox.isChecked());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // empty
            }
        });

        progressView = view.findViewById(R.id.web_pay_progress);

        // Select sum
        TextView sumLabel = (TextView) view.findViewById(R.id.web_pay_amount_title);
        View regionsLayout = view.findViewById(R.id.variants_layout);
        Spinner regionSpinner = (Spinner) view.findViewById(R.id.variants_spinner);
        List<RegionItem> regionNetworkItems = regionsByOperator.get(providerType);
        // Only providers with a non-empty region list get the visible spinner and the short sum
        // label. Others leave the regions layout as the layout file sets it.
        if (regionNetworkItems != null && !regionNetworkItems.isEmpty()) {
            regionsLayout.setVisibility(View.VISIBLE);
            FragmentActivity activity = getActivity();
            RegionAdapter adapter = new RegionAdapter(activity);
            adapter.addAll(regionNetworkItems);
            adapter.setDropDownViewResource(R.layout.item_layout_drop_down);
            regionSpinner.setAdapter(adapter);
            sumLabel.setText(R.string.web_pay_dialog_payment_sum_short);
            // Index 0 is stored directly because the listener is attached after setSelection.
            // Without it, a pay click before any selection event would skip the region override.
            selectedRegionIndex = 0;
            regionSpinner.setSelection(selectedRegionIndex);
            regionSpinner.setOnItemSelectedListener(this);
            Drawable background = regionSpinner.getBackground();
            if (background != null){
                // MULTIPLY tints the spinner's background drawable with a fixed color. The null
                // check covers a spinner without a background.
                background.setColorFilter(0xffd8d8d8, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            sumLabel.setText(R.string.web_pay_dialog_payment_sum);
        }

        // Analytics
        YandexMetrica.reportEvent("paymentDialog");

        final TextView switchOffLinkView = (TextView) view.findViewById(R.id.web_pay_success_switch_off_link);
        SpannableString underlineSpannable = new SpannableString(getString(R.string.web_pay_success_switch_ad_off));
        underlineSpannable.setSpan(new UnderlineSpan(), 0, underlineSpannable.length(), 0);
        switchOffLinkView.setText(underlineSpannable);
        switchOffLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.balance_by_pro_link)));
                context.startActivity(browserIntent);
            }
        });
        AppSettings.getInstance();
        // The ad switch-off link is shown only when AppSettings.isSupported() returns false.
        if (!AppSettings.isSupported()) {
            switchOffLinkView.setVisibility(View.VISIBLE);
        }
        
        view.findViewById(R.id.web_pay_success_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // These three are read only by WebPayClient, which is attached on the pay click, so
        // looking them up last is enough.
        successLayout = view.findViewById(R.id.web_pay_success_layout);
        formLayout = view.findViewById(R.id.web_pay_form_layout);
        adContainer = (ViewGroup) view.findViewById(R.id.web_pay_ad);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity returns null once the fragment is detached, so the banner is restored only
        // while an activity is still attached.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AdUtils.showBanner(activity, R.id.ad_layout);
        }
    }

    /**
     * Accepts 0.1 to 100 inclusive. "0.05" fails, "100" passes, "1e1" parses as 10 and passes. An
     * empty or comma-decimal text like "1,5" throws and returns false, and "NaN" fails both
     * comparisons.
     */
    boolean isAmountValid() {
        String amount = amountInput.getText().toString();
        Float floatAmount;
        try {
            floatAmount = Float.valueOf(amount);
        } catch (NumberFormatException ignored) {
            return false;
        }
        return floatAmount <= 100.f && floatAmount >= 0.1f;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the raw position. The pay click checks it against the list size before use.
        this.selectedRegionIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // empty
    }

    /**
     * RegionItem has no toString, so ArrayAdapter's default text would be an object identity
     * string; both overrides replace it with regionName. The item layout must have a TextView root
     * for ArrayAdapter to build its default views.
     */
    private final class RegionAdapter extends ArrayAdapter<RegionItem> {

        RegionAdapter(@NonNull Context context) {
            super(context, R.layout.item_layout_spinner);
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            RegionItem item = getItem(position);
            if (view instanceof TextView && item != null) {
                ((TextView) view).setText(item.regionName);
            }
            return view;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            RegionItem item = getItem(position);
            if (view instanceof TextView && item != null) {
                ((TextView) view).setText(item.regionName);
            }
            return view;
        }
    }

    /**
     * regionCode is posted as the service number, and regionName is what the spinner shows.
     */
    private static final class RegionItem {
        private final String regionCode;
        private final String regionName;

        RegionItem(String regionCode, String regionName) {
            this.regionCode = regionCode;
            this.regionName = regionName;
        }
    }

    /**
     * Attached on each pay click. It moves the dialog from the form to the payment page to the
     * success screen, and it reports load timeouts.
     */
    private final class WebPayClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (errorCode == WebViewClient.ERROR_TIMEOUT) {
                YandexMetrica.reportEvent("failToLoadWebpay");
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (error != null && error.getErrorCode() == ERROR_TIMEOUT) {
                YandexMetrica.reportEvent("failToLoadWebpay");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the form's action URL counts. The loaded form page and any later pages leave
            // the layouts as they are.
            if ("https://payment.webpay.by/services".equals(url)) {
                progressView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                formLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FragmentActivity activity = getActivity();
            if (url != null && activity != null) {
                // contains also matches when the return URL appears inside a longer URL, such as
                // one with query parameters appended.
                if (url.contains("http://balance.example/success")) {
                    FragmentActivity paidActivity = getActivity();
                    adContainer.addView(Appodeal.getBannerView(paidActivity));
                    Appodeal.show(paidActivity, 64);
                    webView.setVisibility(View.GONE);
                    successLayout.setVisibility(View.VISIBLE);
                    formLayout.setVisibility(View.GONE);
                    Map<String, Object> params = new HashMap<>();
                    params.put("serviceId", providerType);
                    params.put("payValue", amountInput.getText().toString());
                    // The event carries the provider type and the amount field's raw text.
                    YandexMetrica.reportEvent("paymentDone", params);
                } else if (url.contains("http://balance.example/cancel")) {
                    Toast.makeText(activity, R.string.web_pay_error_while_paying, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }
            // The default returns false, so the WebView still loads the return URLs itself after
            // the layouts have switched.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
