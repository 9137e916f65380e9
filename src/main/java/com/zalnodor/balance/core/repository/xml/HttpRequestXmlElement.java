/*
 * Builds and sends one HTTP request from its attributes, then runs its other children against the
 * response body. Param and header children run first and fill params and headers through addParam
 * and addHeader. execute then assembles the request, configures the provider's client builder,
 * sends the request with TLS fallback in getResponse, decodes the body and keeps it as the value.
 * Provider variables __lastUrl, __host and __charset carry the referer, host and charset from one
 * request to the next. Failures end in handleResult with a callback name, and handleSuccess runs
 * afterwards.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalnodor.balance.core.exception.LoginException;
import com.zalnodor.balance.core.exception.UnavailableException;
import com.zalnodor.balance.core.http.FormBodyBuilder;
import com.zalnodor.balance.core.http.MultipartBodyBuilder;
import com.zalnodor.balance.core.model.Token;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.UnknownServiceException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.Util;
import okio.ByteString;

/**
 * Элемент запроса по HTTP.
 */
public final class HttpRequestXmlElement extends XmlElement {

    /**
     * Request parameters keyed by name; insertion order is kept, so form fields go out in the
     * order the children added them.
     */
    private final Map<String, Token> params = new LinkedHashMap<String, Token>();
    /**
     * Header name to value. These are sent after the default headers and so can replace them;
     * POST_DATA and PUT also read Content-Type from here.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    /**
     * Возвращаемое значение.
     */
    private String responseBody;

    /**
     * Базовая аутентификация.
     */
    private final Authenticator authInterceptor = new Authenticator() {

        // Builds the retry request for a 401 challenge. An auth attribute of the form
        // user:password gives both parts after expansion. auth="auto" has no colon, so it takes
        // the account login and password variables instead. A value with no colon, or with
        // several, leaves both parts null unless it is auto.
        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            final String userName;
            final String passWord;

            if (!TextUtils.isEmpty(getRawAttribute("auth"))) {
                String[] credentials = getRawAttribute("auth").split(":");
                userName = (credentials == null || credentials.length != 2) ? null : getRepository().expand(HttpRequestXmlElement.this, credentials[0]);
            } else {
                userName = null;
            }
            if (!TextUtils.isEmpty(getRawAttribute("auth"))) {
                String[] credentials = getRawAttribute("auth").split(":");
                passWord = (credentials == null || credentials.length != 2) ? null : getRepository().expand(HttpRequestXmlElement.this, credentials[1]);
            } else {
                passWord = null;
            }
            final String username = TextUtils.isEmpty(userName) && "auto".equalsIgnoreCase(getRawAttribute("auth"))? getRepository().expand(HttpRequestXmlElement.this, "${account.login}") : userName;
            final String password = TextUtils.isEmpty(userName) && "auto".equalsIgnoreCase(getRawAttribute("auth"))? getRepository().expand(HttpRequestXmlElement.this, "${account.password}") : passWord;
            Charset UTF8 = Util.UTF_8;

            final String basic;
            // A null part is joined as the text null.
            basic = "Basic " + ByteString.encodeString(username + ":" + password, UTF8).base64();
            // These credentials were already refused, so the 401 is returned as a login failure.
            if (basic.equals(response.request().header("Authorization"))) {
                // A null result makes OkHttp stop retrying and return the 401 response, which
                // execute then turns into a LoginException.
                return null;
            }
            ErrorLog.add("Basic authentication: " + username + "/***");

            Request authenticatedRequest = response.request().newBuilder()
                    .header("Authorization", basic)
                    .build();

            return authenticatedRequest;
        }
    };

    /**
     * Constructor.
     *
     * @param repository provider
     * @param parent     parent node
     */
    public HttpRequestXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
        // Defaults, so an element without these attributes sends a GET with a 120-second timeout,
        // no forced charset and no ignored status codes.
        setAttribute("type", "GET");
        setAttribute("charset", "");
        setAttribute("timeout", "120");
        setAttribute("repeat", "1");
        setAttribute("ignore", "");
    }

    /**
     * Names the unavailable callback as the default error callback, the same name execute reports
     * for I/O and server failures.
     */
    @Override
    protected String defaultErrorCallback() {
        return "exception.unavailable";
    }

    /**
     * Null until execute has decoded a response body.
     */
    @Override
    public Object getValue() {
        return responseBody;
    }

    // Добавляем стандартные заголовки
    public static void applyDefaultHeaders(Request.Builder builder) {
        // A desktop browser identity and Accept list, sent on every request this element builds.
        builder.header("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.111 Safari/537.36");
        builder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
    }

    /**
     * Picks a charset from Content-Type header values after skipping an optional quote after the
     * equals sign. UTF variants map to UTF-8, names containing 1251 map to CP1251 and names
     * containing koi map to KOI8-R. A later header that maps overrides an earlier one; an unmapped
     * name keeps the previous choice. With no mapping the configured charset is returned. For
     * example, text/html; charset=windows-1251 yields CP1251.
     */
    private static String detectCharset(Iterable<String> contentHeaders, final String charset) throws IOException {
        String autoCharset = null;
        for (String ch : contentHeaders) {
            final String regex = "charset=\\W?([\\w-]*)";
            Matcher m = Pattern.compile(regex).matcher(ch.toLowerCase());
            if (m.find() && !TextUtils.isEmpty(m.group(1))) {
                final String cs = m.group(1).toLowerCase();
                if (!TextUtils.isEmpty(cs)) {
                    if (cs.contains("utf")) {
                        autoCharset = "UTF-8";
                    } else if (cs.contains("1251")) {
                        autoCharset = "CP1251";
                    } else if (cs.contains("koi")) {
                        autoCharset = "KOI8-R";
                    }
                    ErrorLog.add("auto-charset >> " + cs + " >> " + autoCharset);
                }
            }
        }
        if (TextUtils.isEmpty(autoCharset)) {
            return charset;
        }
        return autoCharset;
    }

    @Override
    public void execute() throws Exception {
        try {
            // Обрабатываем заголовки и параметры
            if (children != null) {
                // Param and header children run first so that params and headers are filled before
                // the request is built; executeChildren skips them later.
                for (XmlElement elem : children) {
                    if (elem instanceof ParamXmlElement) {
                        elem.execute();
                    } else if (elem instanceof HeaderXmlElement) {
                        elem.execute();
                    }
                }
            }
            final String charset = getAttributeValue("charset");
            final String type = getAttributeValue("type");
            StringBuilder message = new StringBuilder();
            message.append("HTTP ").append(getAttributeValue("type")).append(" (")
                    .append(charset).append("): ").append(getAttributeValue("url")).append("\n");
            Provider repository = getRepository();
            // The log line above shows the url attribute before expansion; the request uses the
            // expanded form.
            String url = repository.expand(this, getAttributeValue("url"));
            Request.Builder builder = new Request.Builder().url(url);
            if (!headers.isEmpty()) {
                message.append("HEADERS:\n");
            }
            // Defaults go in before the custom headers, and both use header(), so a header child
            // can replace User-Agent or Accept.
            applyDefaultHeaders(builder);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
                message.append("  ").append(entry.getKey()).append(" > ").append(entry.getValue()).append("\n");
            }
            // The type is matched case-insensitively. An unknown type leaves the builder's default
            // method, which in OkHttp is GET.
            if ("GET".equalsIgnoreCase(type)) {
                builder = builder.get();
            } else if ("POST".equalsIgnoreCase(type)) {
                if (!params.isEmpty()) {
                    message.append("PARAMS:\n");
                }
                FormBodyBuilder post = new FormBodyBuilder(charset);
                for (Map.Entry<String, Token> entry : params.entrySet()) {
                    // A missing token, or one with null text, is sent as an empty field, so the
                    // form still carries the key.
                    post.add(entry.getKey(), entry.getValue() != null && entry.getValue().getText() != null ? entry.getValue() : new Token(""));
                    message.append("  ").append(entry.getKey()).append(" > ").append(entry.getValue() != null ? entry.getValue().getText() : null).append("\n");
                }
                builder = builder.post(post.build());
            } else if ("POST_MULTIPART".equalsIgnoreCase(type)) {
                if (!params.isEmpty()) {
                    message.append("PARAMS:\n");
                }
                MultipartBodyBuilder post = new MultipartBodyBuilder(charset);
                for (Map.Entry<String, Token> entry : params.entrySet()) {
                    post.add(entry.getKey(), entry.getValue());
                    message.append(entry.getKey()).append(" > ").append(entry.getValue().getText()).append("\n");
                }
                builder = builder.post(post.build());
            } else if ("POST_DATA".equalsIgnoreCase(type)) {
                // POST_DATA and PUT send the raw data param as the body, so both need an explicit
                // Content-Type header.
                if (!headers.containsKey("Content-Type")) {
                    throw new IOException("Header 'Content-Type' is not set.");
                }
                MediaType mediaType = MediaType.parse(headers.get("Content-Type"));
                Token data = params.remove("data");
                RequestBody body = RequestBody.create(mediaType, data.getText());
                message.append("DATA: ").append(data.getText()).append("\n");
                builder = builder.post(body);
            } else if ("PUT".equalsIgnoreCase(type)) {
                if (!headers.containsKey("Content-Type")) {
                    throw new IOException("Header 'Content-Type' is not set.");
                }
                RequestBody body = RequestBody
                        .create(MediaType.parse(headers.get("Content-Type")), params.remove("data").getText());
                builder = builder.method("PUT", body);
            } else if ("DELETE".equalsIgnoreCase(type)) {
                // DELETE sends OkHttp's empty body.
                builder = builder.method("DELETE", Util.EMPTY_REQUEST);
            }

            final String lastUrl = repository.getVariable("__lastUrl", false);
            // If an earlier request stored __lastUrl and no Referer header was given, __lastUrl is
            // sent as Referer and kept. Otherwise __lastUrl becomes this request's URL. After a
            // successful response it is replaced with the final response URL.
            if (!TextUtils.isEmpty(lastUrl) && !headers.containsKey("Referer")) {
                builder.header("Referer", lastUrl);
                repository.setVariable("__lastUrl", lastUrl);
            } else {
                repository.setVariable("__lastUrl", url);
            }

            Request request = builder.build();
            ErrorLog.add(message.toString());

            // --------------------- Post FORM + Read answer-----------------------------------
            int timeout = getIntAttribute("timeout");

            OkHttpClient.Builder clientBuilder = repository.getClientBuilder();

            // A timeout of 0 or less keeps the builder's existing timeouts; the default attribute
            // gives 120 seconds.
            if (timeout > 0) {
                clientBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
                clientBuilder.readTimeout(timeout, TimeUnit.SECONDS);
            }

            // The authenticator is installed only when an auth attribute is present, and OkHttp
            // calls it only when the server answers 401.
            if (!TextUtils.isEmpty(getRawAttribute("auth"))) {
                clientBuilder.authenticator(authInterceptor);
            }

            // Start time for the duration logged with the response; the duration includes TLS
            // retries and the body read.
            long tic = System.currentTimeMillis();

            // Merge the request's own Cookie header into the outgoing one
            final String cookieHeader = request.header("Cookie");
            // A network interceptor sees the Cookie header as it is finally sent, which the
            // client's cookie handling may have replaced. If that header lacks the request's own
            // Cookie value, the two are joined with a semicolon; for example, own a=1 and outgoing
            // b=2 give b=2;a=1.
            clientBuilder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    String oldHeader = request.header("Cookie");
                    if (cookieHeader != null && oldHeader != null && !oldHeader.contains(cookieHeader)) {
                        // Make a copy of the request without the existing cookie header.
                        Request withNewHeader = request.newBuilder()
                                .removeHeader("Cookie")
                                .addHeader("Cookie", oldHeader + ";" + cookieHeader)
                                .build();
                        return chain.proceed(withNewHeader);
                    }
                    return chain.proceed(chain.request());
                }
            });

            Response response;
            // Reset for each request, so each execute counts TLS fallbacks from zero and records a
            // fresh first failure.
            sslLevel = 0;
            lastException = null;
            response = getResponse(getRepository(), request);
            // A failed status is tolerated when its code appears as text in the ignore attribute;
            // for example, ignore="404,410" lets a 404 reach normal body handling. Otherwise 401
            // becomes a login failure, 5xx becomes unavailable, and other codes become unavailable
            // with the body kept for the log.
            if (!response.isSuccessful() && !getAttributeValue("ignore").contains("" + response.code())) {
                if (response.code() == 401) {
                    response.close();
                    throw new LoginException(new IOException(response.toString()));
                } else if (response.code() >= 500) {
                    response.close();
                    throw new UnavailableException(response.code());
                } else {
                    throw new UnavailableException(response.code(), response.body().string());
                }
            }
            // Save last URL
            final String rspUrl = response.request().url().uri().toString();

            // The final URL after redirects becomes the next request's referer, and its host is
            // stored as __host.
            repository.setVariable("__lastUrl", rspUrl);
            repository.setVariable("__host", response.request().url().uri().getHost());
            // The charset is chosen in this order: one found in the response Content-Type, then
            // the charset attribute, then the __charset left by an earlier request, then UTF-8.
            // Only a detected or configured charset is stored in __charset for later requests.
            String charsetName = detectCharset(response.headers("Content-Type"), charset);
            if (TextUtils.isEmpty(charsetName)) {
                charsetName = repository.getVariable("__charset");
                if (TextUtils.isEmpty(charsetName))
                    charsetName = "UTF-8";
            } else {
                repository.setVariable("__charset", charsetName);
            }

            // An unknown charset name makes new String throw UnsupportedEncodingException, an
            // IOException, which leads to the unavailable callback.
            responseBody = new String(response.body().bytes(), charsetName);
            long time = System.currentTimeMillis() - tic;

            StringBuilder log = new StringBuilder();
            log.append(rspUrl).append(" (").append(time).append(" ms)\n");

            // Log cookies
            final List<HttpCookie> cookies = repository.getCookies();
            if (cookies != null && !cookies.isEmpty()) {
                log.append("COOKIES:\n");
                for (HttpCookie cookie : cookies) {
                    log.append("  ").append(cookie.getName()).append(" > ").append(cookie.getValue()).append("\n");
                }
            }
            ErrorLog.add(log.append("\n").append(responseBody).toString());
            // Runs the remaining children only after responseBody is set, so getValue already
            // returns the body while they run.
            executeChildren();
        } catch (LoginException e) {
            // Each failure becomes a callback name: login for a 401, unavailable for bad status
            // codes or I/O errors, and any other exception's message, which may be null.
            handleResult("exception.login");
        } catch (UnavailableException e) {
            // A positive status code means the exception came from a response; its body goes to
            // the log.
            if (e.getStatusCode() > 0) {
                ErrorLog.add(e.getBody());
            }
            handleResult("exception.unavailable");
        } catch (IOException e) {
            handleResult("exception.unavailable");
        } catch (Exception e) {
            handleResult(e.getMessage());
        }
        // Runs after success and after a handled failure alike.
        handleSuccess();
    }

    /**
     * Skips param and header children, which execute already ran, and stops at the first child
     * that leaves a non-zero position, such as after a break.
     */
    @Override
    public void executeChildren() throws Exception {
        if (children != null) {
            for (XmlElement child : children) {
                if (!(child instanceof ParamXmlElement) && !(child instanceof HeaderXmlElement)) {
                    child.execute();
                    if (getPosition() != 0)
                        return;
                }
            }
        }
    }

    /*
     * Number of TLS downgrades tried so far; zero means none.
     */
    int sslLevel = 0;

    /**
     * execute resets it; getResponse rethrows it, not the latest failure, once the retries run
     * out.
     */
    Exception lastException; // First TLS failure, kept for reporting.

    // Retries with a lower TLS level after each SSL failure, giving up after 8 downgrades.
    private Response getResponse(Provider repository, Request request) throws Exception {
        // Loops until a call returns a response. Only SSLException and UnknownServiceException
        // lead to another try; any other failure propagates at once.
        while (true) {
            try {
                // getClient is called again on each attempt, after setSslLevel has raised the
                // level.
                return repository.getClient().newCall(request).execute();
            } catch (SSLException | UnknownServiceException e) {
                Log.e("HttpRequestXmlElement", "getResponse error! sslDownGradeLevel:" + sslLevel + " " + e.getMessage());
                if (sslLevel == 0) {
                    lastException = e; // save for debug
                }
                sslLevel++;
                // The ninth failure ends the loop: after the first attempt, levels 1 to 8 are each
                // tried once, so at most 9 attempts are made.
                if (sslLevel > 8) {
                    // Give up and report as a non-fatal error.
                    Crashlytics.logException(
                            new RuntimeException("TLS Fallback logic fail at level " + sslLevel,
                                    lastException));
                    throw lastException;
                }
                repository.setSslLevel(sslLevel);
            }
        }
    }

    /**
     * Adds a new param, or replaces an existing value in place so that its position in the form is
     * kept. With nameContains, the first key containing key as a substring is replaced, and
     * nothing is added when none matches. For example, key "pass" with nameContains replaces the
     * value of "user_pass".
     */
    public void addParam(String key, Token value, boolean nameContains) {
        if (params.containsKey(key) || nameContains) {
            for (Map.Entry<String, Token> entry : params.entrySet()) {
                if (nameContains) {
                    if (entry.getKey().contains(key)) {
                        entry.setValue(value);
                        break;
                    }
                } else {
                    if (entry.getKey().equals(key)) {
                        entry.setValue(value);
                        break;
                    }
                }

            }
        } else {
            params.put(key, value);
        }
    }

    /**
     * A repeated name replaces the earlier value. Keys are case-sensitive, so the Content-Type
     * lookup in execute needs that exact spelling.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }
}
