/*
 * Base for balance providers: refresh() marks the bound account as updating, clears its amounts,
 * runs the subclass's update(), turns the returned code or any thrown exception into the account's
 * status and error text, and then reports to the listener, if one is set, whether update()
 * succeeded or threw. During update() subclasses record results through addAmount and
 * setTariffPlan. These write to the main account or, after prepareUpdate, to a separate child
 * account that commit() hands to the listener. Network access goes through a lazily built OkHttp
 * builder that shares one cookie store and applies the TLS profile chosen by setSslLevel.
 */
package com.zalnodor.balance.core.provider2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.exception.ApiVersionException;
import com.zalnodor.balance.core.exception.CallbackException;
import com.zalnodor.balance.core.exception.LoginException;
import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.exception.PhoneException;
import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.exception.RobotException;
import com.zalnodor.balance.core.exception.UnavailableException;
import com.zalnodor.balance.core.net.CookieJar;
import com.zalnodor.balance.core.net.HeadersInterceptor;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.util.ErrorLog;
import com.zalnodor.balance.util.AccountEvents;
import com.zalnodor.balance.widget.WidgetUpdater;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

public abstract class AccountProvider extends ProviderBase {
    /**
     * Application context taken in the constructor, so the provider does not hold on to an
     * Activity passed in as context.
     */
    private final Context appContext;

    private Account account;
    /**
     * Target for addAmount and setTariffPlan between prepareUpdate and commit: either the same
     * object as account or a separate child account, and null otherwise.
     */
    private Account pendingAccount;
    private ProviderListener listener;

    //net
    protected String lastResponse;
    /**
     * Set through setPendingCallback; protected so subclasses can read it during update().
     */
    protected String pendingCallback;
    /**
     * Shared builder created lazily by initSsl; setting it to null forces a rebuild, including a
     * new cookie jar, on the next getClient or getClientBuilder.
     */
    private OkHttpClient.Builder clientBuilder;
    private CookieJar cookieJar;
    /**
     * TLS profile number read by initSsl; the default 0 leaves OkHttp's connection specs
     * untouched.
     */
    private int sslLevel;

    public AccountProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    public final Context getContext() {
        return appContext;
    }

    /**
     * Records results through the add and set methods; the returned int becomes the account
     * status, and any exception is turned into an error status by refresh.
     */
    protected abstract int update() throws Exception;

    public final void setListener(ProviderListener listener) {
        this.listener = listener;
    }

    /**
     * Requires setAccount first: account is dereferenced before the try block, so a null account
     * throws there and the listener is not called.
     */
    public final void refresh() {
        // обновление по одному аккаунту
        Context context = appContext.getApplicationContext();
        Account updateAcc = account;
        // Persists status 3, refreshes this account's widgets and notifies change observers before
        // update() runs, so that state is visible while the update is in progress.
        AccountDao.setStatus(context, updateAcc.getId(), 3);
        WidgetUpdater.updateAccountWidgets(context, updateAcc.getId());
        AccountEvents.notifyChanged(appContext);

        ErrorLog.clear();
        ErrorLog.add("UPDATE: " + RepositoryDao.getRepository(appContext, getAccountType()).getId() + "(" + getAccountType() + ")");
        try {
            // Old amounts are dropped so the subclass rebuilds the list through addAmount; if
            // update() throws midway, the list stays empty or partly filled.
            updateAcc.getItems().clear();
            int status = update();
            updateAcc.setStatus(status);
            // Update time and a blank error message are set only on success; every failure branch
            // below keeps the previous update time.
            updateAcc
                    .setUpdateTime(System.currentTimeMillis());
            updateAcc.setErrorMessage("");
        } catch (LoginException ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(context.getString(R.string.authorization_error));
            ErrorLog.add("LoginException!");
        } catch (ParseException ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(context.getString(R.string.parsing_error));
            ErrorLog.add("ParseException!");
        } catch (UnavailableException ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(context.getString(R.string.unavailable_error));
            ErrorLog.add("UnavailableException!");
        } catch (CallbackException ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(ex.getMessage());
            ErrorLog.add("CallbackException: " + ex.getMessage());
        } catch (RobotException ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(context.getString(R.string.robot_login_error));
            ErrorLog.add("RobotLoginException!");
        } catch (PhoneException ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(context.getString(R.string.warning_new_account_phone));
            ErrorLog.add("WrongPhoneFormatException: " + updateAcc.getLogin());
        } catch (ApiVersionException ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(context.getString(R.string.api_version_error));
            ErrorLog.add("ApiVersionException!");
        } catch (SocketTimeoutException ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(context.getString(R.string.unavailable_error));
            ErrorLog.add("SocketTimeoutException: " + ex.getMessage());
        } catch (Exception ex) {
            updateAcc.setStatus(100);
            updateAcc.setErrorMessage(ex.getMessage());
            ErrorLog.addWithTrace("AccountProvider: " + ex.getMessage(), ex);
        } finally {
            // Runs after success or any caught exception, so the listener hears about every
            // refresh that got past the initial status write.
            if (listener != null) {
                listener.onProviderUpdated(this);
            }
        }
    }

    /**
     * The default accepts everything by doing nothing; an override can reject by throwing
     * ProviderException.
     */
    public void verify() throws ProviderException {

    }

    public final void setPendingCallback(String callback) {
        this.pendingCallback = callback;
    }

    /**
     * Empty by default; refresh passes this value to RepositoryDao.getRepository and into the log
     * line.
     */
    public String getAccountType() {
        return "";
    }

    public final void setAccount(Account account) {
        this.account = account;
    }

    /**
     * data stored into pending account, call <code>commit()</code> to report about completed update
     *
     * @param subAccountId id of the sub account
     */
    public final void prepareUpdate(String subAccountId) {
        Account acc = this.account;
        // Once the main account already holds amounts, later results go into a new child account;
        // while it is still empty, the main account itself takes the sub-account id and the
        // results.
        if (!acc.getItems().isEmpty()) {
            pendingAccount = new Account();
            // The child copies only provider type, parent id and group from the main account; its
            // id is -1, its status is 104, and its credentials, order and refresh settings are
            // blank or zero.
            pendingAccount.setProviderType(this.account.getProviderType());
            pendingAccount.setParentId(this.account.getId());
            pendingAccount.setSubAccountId(subAccountId);
            pendingAccount.setGroupId(acc.getGroupId());
            pendingAccount.setStatus(104);
            pendingAccount.setErrorMessage("");
            pendingAccount.setId(-1);
            pendingAccount.setLogin("");
            pendingAccount.setPassword("");
            pendingAccount.setOrderIndex(0);
            pendingAccount.setRefreshInterval(0);
            pendingAccount.setRefreshIntervalAfterCall(0);
            pendingAccount.setRefreshIntervalAfterSms(0);
            pendingAccount.setRefreshHours(0);

        } else {
            acc.setSubAccountId(subAccountId);
            // Reusing the same object makes hasPending() false, so addAmount and setTariffPlan
            // write straight to account and commit() will not call onAccountUpdated.
            pendingAccount = this.account;
        }
    }

    public final Account getAccount() {
        return account;
    }

    /**
     * Routed to the child account when prepareUpdate created one, otherwise to the main account;
     * e.g. prepareUpdate("a") on an empty account followed by addAmount(x) appends x to account
     * itself.
     */
    public final void addAmount(Amount item) {
        if(!hasPending()){
            account.getItems().add(item);
        }else {
            pendingAccount.getItems().add(item);
        }
    }

    /**
     * Same routing as addAmount(item); position follows List.add rules, so it must lie between 0
     * and the current size.
     */
    public final void addAmount(int position, Amount item) {
        if(!hasPending()){
            account.getItems().add(position, item);
        }else {
            pendingAccount.getItems().add(position, item);
        }
    }

    /**
     * Only a separate child account is sent to the listener, which must be set at that point;
     * pendingAccount is cleared either way, so later writes go back to the main account.
     */
    public final void commit() {
        if (hasPending()) {
            listener.onAccountUpdated(pendingAccount);
        }
        pendingAccount = null;
    }

    private boolean hasPending() {
        // True only for a distinct child account; both null and the main account itself count as
        // no pending account.
        return pendingAccount != null && pendingAccount != account;
    }

    public final void setTariffPlan(String value) {
        if (!hasPending()) {
            account.setTariffPlan(value);
        } else {
            pendingAccount.setTariffPlan(value);
        }
    }

    public final void addCookie(String name, String value) {
        addCookie(null, name, value);
    }

    /**
     * The cookie gets path "/" and version 0; a null url leaves it without a domain and stores it
     * under a null URI, while an empty url sets an empty domain but also stores it under null.
     */
    public final void addCookie(String url, String name, String value) {
        HttpCookie sessCookie = new HttpCookie(name, value);
        sessCookie.setPath("/");
        sessCookie.setVersion(0);
        if (url != null) {
            sessCookie.setDomain(url);
        }
        // getCookieJar builds the HTTP client first if needed, so cookies can be added before any
        // request is made.
        getCookieJar().getCookieStore()
                .add(!TextUtils.isEmpty(url) ? URI.create(url) : null, sessCookie);
    }

    protected final HttpCookie getCookie(String name) {
        // Returns the first cookie whose name matches exactly, case-sensitively, or null if there
        // is none.
        for (HttpCookie co : getCookies()) {
            if (co.getName().equals(name)) {
                return co;
            }
        }
        return null;
    }

    public final String getLastResponse() {
        return lastResponse;
    }

    public final List<HttpCookie> getCookies() {
        return getCookieJar().getCookieStore().getCookies();
    }

    /**
     * Every call builds a fresh OkHttpClient from the shared builder, so changes made through
     * getClientBuilder apply to clients built afterwards.
     */
    public final OkHttpClient getClient() {
        initSsl(sslLevel);
        return clientBuilder.build();
    }

    /**
     * Returns the shared mutable builder, not a copy; its settings last until setSslLevel discards
     * it.
     */
    public final OkHttpClient.Builder getClientBuilder() {
        initSsl(sslLevel);
        return clientBuilder;
    }

    /**
     * Synchronized so concurrent first calls create one builder and one cookie jar; once the
     * builder exists, the level argument has no effect until setSslLevel resets it.
     */
    private synchronized void initSsl(int level) {
        if (clientBuilder == null) {
            clientBuilder = new OkHttpClient.Builder();
            // treat 307 & 308 redirects as 302
            clientBuilder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request origin = chain.request();
                    Response originResult = chain.proceed(origin);
                    switch (originResult.code()) {
                        case 307:
                        case 308:
                            return originResult.newBuilder().code(302).build();
                    }
                    return originResult;
                }
            });

            // cookies
            cookieJar = new CookieJar();
            cookieJar.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            clientBuilder.cookieJar(new JavaNetCookieJar(cookieJar));
            // ssl
            try {
                // Any exception from here on is only printed: the builder keeps the redirect
                // interceptor and cookie jar but gets no socket factory, connection specs or
                // HeadersInterceptor.
                X509TrustManager trustManager = defaultTrustManager();
                SSLContext context = SSLContext.getInstance("TLSv1");
                context.init(null, new TrustManager[]{trustManager}, null);
                // Suites come from what this TLS context enables and are used both in the
                // connection specs below and in the socket factory.
                CipherSuite[] suites = supportedCipherSuites(context);
                ConnectionSpec cs;
                // Levels 1 to 5 pin a single version (1: TLS 1.2, 2: TLS 1.1, 3 and 4: TLS 1.0, 5:
                // SSL 3.0), with 4 and 5 starting from COMPATIBLE_TLS; 6 keeps MODERN_TLS versions
                // with these suites, and 7 accepts either default spec.
                switch (level) {
                    case 1:
                        cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .tlsVersions(TlsVersion.TLS_1_2)
                                .cipherSuites(suites)
                                .supportsTlsExtensions(true)
                                .build();
                        clientBuilder.connectionSpecs(Collections.singletonList(cs));
                        break;
                    case 2:
                        cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .tlsVersions(TlsVersion.TLS_1_1)
                                .cipherSuites(suites)
                                .build();
                        clientBuilder.connectionSpecs(Collections.singletonList(cs));
                        break;
                    case 3:
                        cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .tlsVersions(TlsVersion.TLS_1_0)
                                .cipherSuites(suites)
                                .build();
                        clientBuilder.connectionSpecs(Collections.singletonList(cs));
                        break;
                    case 4:
                        cs = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                                .tlsVersions(TlsVersion.TLS_1_0)
                                .cipherSuites(suites)
                                .build();
                        clientBuilder.connectionSpecs(Collections.singletonList(cs));
                        break;
                    case 5:
                        cs = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                                .tlsVersions(TlsVersion.SSL_3_0)
                                .cipherSuites(suites)
                                .build();
                        clientBuilder.connectionSpecs(Collections.singletonList(cs));
                        break;
                    case 6:
                        cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .cipherSuites(suites)
                                .build();
                        clientBuilder.connectionSpecs(Collections.singletonList(cs));
                        break;
                    case 7:
                        clientBuilder
                                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
                        break;


                    // case 0, default: ignored
                }
                // Applied for every level, including 0 and unknown values, so sockets go through
                // the wrapper below with the platform default trust manager.
                SSLSocketFactory factory = context.getSocketFactory();
                CipherSuiteSocketFactory suiteFactory = new CipherSuiteSocketFactory(factory);
                suiteFactory.addCipherSuites(suites);
                clientBuilder.sslSocketFactory(suiteFactory, trustManager);
                clientBuilder.addInterceptor(new HeadersInterceptor());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A null KeyStore makes the factory use the platform's default trust store; the first
     * X509TrustManager found is returned.
     */
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    public final void setSslLevel(int level) {
        Log.d("AccountProvider", "reinitSsl() called with: " + "level = [" + level + "]");
        // Clients already built keep their old settings; only the next getClient or
        // getClientBuilder picks up the new level.
        clientBuilder = null; // reset for next call getClient
        sslLevel = level;
    }


    // return the ciphers enabled by default
    private static CipherSuite[] supportedCipherSuites(SSLContext sslcontext) {

        // A throwaway engine reports the suites the context enables by default; names that
        // CipherSuite.forJavaName rejects with an exception are skipped, and a null or empty list
        // yields an empty array.
        SSLEngine engine = sslcontext.createSSLEngine();
        String[] enableCipherSuites = engine.getEnabledCipherSuites();
        List<CipherSuite> list = new ArrayList<>();
        if (enableCipherSuites != null && enableCipherSuites.length > 0) {
            for (String name : enableCipherSuites) {
                if (name != null) {
                    try {
                        CipherSuite suite = CipherSuite.forJavaName(name);
                        list.add(suite);
                    } catch (Exception ignored) {

                    }
                }
            }
        }
        return list.toArray(new CipherSuite[0]);
    }


    /**
     * Wraps the context's socket factory so every socket it creates enables the stored suites plus
     * the delegate's defaults.
     */
    private final class CipherSuiteSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;
        private final List<String> cipherSuites = new ArrayList<>();

        CipherSuiteSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        final void addCipherSuites(CipherSuite[] suites) {
            if (suites != null && suites.length > 0) {
                for (CipherSuite suite : suites) {
                    cipherSuites.add(suite.javaName());
                }
            }
        }

        @Override
        public final String[] getDefaultCipherSuites() {
            return mergeCipherSuites(delegate.getDefaultCipherSuites());
        }

        @NonNull
        private String[] mergeCipherSuites(String[] suites) {
            // Stored suites come first, then the delegate's; nothing is de-duplicated, so a suite
            // present in both lists appears twice.
            List<String> list = new ArrayList<>(cipherSuites);
            if (suites != null && suites.length > 0) {
                list.addAll(Arrays.asList(suites));
            }
            return list.toArray(new String[0]);
        }

        @Override
        public final String[] getSupportedCipherSuites() {
            return mergeCipherSuites(delegate.getSupportedCipherSuites());
        }

        @Override
        public final Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            // Each overload casts the delegate's socket to SSLSocket before enabling suites, which
            // relies on the delegate being an SSL socket factory, as the one from SSLContext is.
            return enableCiphers((SSLSocket) delegate.createSocket(s, host, port, autoClose));
        }

        private SSLSocket enableCiphers(SSLSocket socket) {
            socket.setEnabledCipherSuites(getDefaultCipherSuites());
            return socket;
        }

        @Override
        public final Socket createSocket(String host, int port)
                throws IOException, UnknownHostException {
            return enableCiphers((SSLSocket) delegate.createSocket(host, port));
        }

        @Override
        public final Socket createSocket(String host, int port,
                                         InetAddress localHost, int localPort) throws IOException,
                UnknownHostException {
            return enableCiphers(
                    (SSLSocket) delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public final Socket createSocket(InetAddress host, int port)
                throws IOException {
            return enableCiphers((SSLSocket) delegate.createSocket(host, port));
        }

        @Override
        public final Socket createSocket(InetAddress address, int port,
                                         InetAddress localAddress, int localPort) throws IOException {
            return enableCiphers((SSLSocket) delegate.createSocket(address, port, localAddress,
                    localPort));
        }
    }

    private CookieJar getCookieJar() {
        // Null until the first getClient runs initSsl and creates the jar; after setSslLevel the
        // old jar is still returned here until the client is rebuilt.
        if (cookieJar == null) {
            getClient();
        }
        return cookieJar;
    }
}
