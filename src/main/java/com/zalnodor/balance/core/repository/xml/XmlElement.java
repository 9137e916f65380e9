/*
 * Base node of the provider's XML script tree. Each element holds raw attributes, ordinary
 * children, named callbacks and an optional else element. execute runs parse, the children, finish
 * and handleSuccess in that order, and subclasses override the steps they need. getAttributeValue
 * expands values through the provider on each read, and a non-zero position stops executeChildren.
 * Error and success results become exceptions or callback runs when the element is required, and
 * otherwise run the else element.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.exception.CallbackException;
import com.zalnodor.balance.core.exception.LoginException;
import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.exception.PhoneException;
import com.zalnodor.balance.core.exception.RobotException;
import com.zalnodor.balance.core.exception.UnavailableException;
import com.zalnodor.balance.core.repository.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents basis XML element interface
 */
public class XmlElement {

    /**
     * Holds raw, unexpanded values; the required attribute is kept apart in required and never
     * stored here.
     */
    private final Map<String, String> attributes = new HashMap<>();
    private final Provider repository;
    private final XmlElement parent;
    /**
     * Package-private so subclasses such as DialogXmlElement can walk it; null until the first
     * ordinary child is added.
     */
    List<XmlElement> children;
    private boolean required;
    private Map<String, CallbackXmlElement> callbacks;
    private int minUpdateInterval;
    private int minVersion;
    private String loginInputType;
    private String passwordInputType;
    private String[] externalCommands = new String[0];
    /**
     * 0 lets executeChildren keep going; any other value stops it before the next child. execute
     * resets it to 0.
     */
    private int position = 0;
    private XmlElement elseElement;

    public XmlElement(final Provider provider, final XmlElement parent) {
        this.repository = provider;
        this.parent = parent;

        // Set here so that a parsed onError attribute, set later, replaces it.
        // defaultErrorCallback runs inside the base constructor, so an override must not rely on
        // subclass fields.
        setAttribute("onError", defaultErrorCallback());
    }

    protected String defaultErrorCallback() {
        return "exception.parsing";
    }

    public void parse() throws Exception {
    }

    public Object getValue() {
        return null;
    }

    public void finish() throws Exception {
    }

    /**
     * This order lets parse set up this element's value before children read it through
     * getInputValue, and lets finish run after them.
     */
    public void execute() throws Exception {
        position = 0;

        parse();
        executeChildren();
        finish();
        handleSuccess();
    }

    /**
     * Else children become the fallback and callback children become named callbacks.
     * Neither one is added to the executed children. A later callback with the same name replaces
     * an earlier one.
     */
    public final void addChild(final XmlElement element) {
        if (element instanceof ElseXmlElement) {
            elseElement = element;
            return;
        }

        if (element instanceof CallbackXmlElement) {
            String _name = element.getAttributeValue("name");
            final CallbackXmlElement e = (CallbackXmlElement) element;

            if (callbacks == null)
                callbacks = new HashMap<>();

            callbacks.put(_name, e);
            return;
        }

        if (children == null)
            children = new ArrayList<>();

        children.add(element);
    }

    public void executeChildren() throws Exception {

        if (children != null) {
            // position is checked before each child, so a child that sets this element's position
            // stops the rest; ContinueXmlElement does this on its ancestors.
            for (final XmlElement child : children) {

                if (position == 0)
                    child.execute();
                else break;
            }
        }
    }

    /**
     * Searches this element, then each ancestor up to the root, so the nearest callback with that
     * name wins. If none is found anywhere, CallbackException is thrown.
     */
    public final CallbackXmlElement findCallback(final String callback) throws Exception {

        XmlElement current = this;

        while (true) {

            if (current.callbacks != null && current.callbacks.containsKey(callback))
                return current.callbacks.get(callback);

            if (current.parent != null)
                current = current.parent;
            else break;
        }

        throw new CallbackException("Callback \"" + callback + "\" not found!");
    }

    public final void runCallback(final String callback) throws Exception {
        findCallback(callback).execute();
    }

    public final Object getValueResolved() {
        return applyFunction(getValue());
    }

    public final Object getInputValue() {
        Object value;

        // Without a value attribute the parent's resolved value is taken and, if it is a String,
        // passed through the encode transform. With a value attribute, resolveValue applies encode
        // itself. A root element with no value attribute also goes through resolveValue.
        if (TextUtils.isEmpty(getAttributeValue("value")) && parent != null) {
            value = parent.getValueResolved();

            if (value instanceof String && !TextUtils.isEmpty(getAttributeValue("encode")))
                value = getRepository().transform((String) value, getAttributeValue("encode"));

        } else
            value = resolveValue(this);

        return value;
    }

    public final void setAttribute(final String key, final String value) {
        // A null value is ignored, so an existing attribute keeps its value.
        if (value == null)
            return;

        if ("required".equals(key)) {
            this.required = Boolean.parseBoolean(value);
            return;
        }

        this.attributes.put(key, value);
    }

    public final boolean isRequired() {
        return required;
    }

    public String getAttributeValue(final String key) {
        // Expansion runs on every read, so the result can change as provider variables change; a
        // missing attribute gives null.
        String value = getRawAttribute(key);
        if (value != null)
            return repository.expand(this, value);

        return null;
    }

    public final String getLoginInputType() {
        return loginInputType;
    }

    public final void setLoginInputType(final String loginInputType) {
        this.loginInputType = loginInputType;
    }

    public final String getPasswordInputType() {
        return passwordInputType;
    }

    public final void setPasswordInputType(final String passwordInputType) {
        this.passwordInputType = passwordInputType;
    }

    public final String[] getExternalCommands() {
        return externalCommands;
    }

    /**
     * Splitting is on bare commas, so spaces around commands are kept.
     */
    public final void setExternalCommands(final String externalCommands) {
        if (!TextUtils.isEmpty(externalCommands))
            this.externalCommands = externalCommands.split(",");
    }

    public final int getMinVersion() {
        return minVersion;
    }

    public final void setMinVersion(final String minVersion) {
        // null resets to 0, and a non-numeric string throws NumberFormatException.
        if (minVersion != null)
            this.minVersion = Integer.parseInt(minVersion);
        else
            this.minVersion = 0;
    }

    public final int getMinUpdateInterval() {
        return minUpdateInterval;
    }

    public final void setMinUpdateInterval(final String minUpdateInterval) {
        if (minUpdateInterval != null)
            this.minUpdateInterval = Integer.parseInt(minUpdateInterval);
        else
            this.minUpdateInterval = 0;
    }

    final Object applyFunction(Object value) {

        String function = getAttributeValue("function");

        // With no function attribute, or with a null value, the value comes back unchanged.
        if (!TextUtils.isEmpty(function) && value != null)
            value = repository.executeFunction(this, value, function);

        return value;
    }

    final void handleError() throws Exception {
        handleResult(getAttributeValue("onError"));
    }

    /**
     * Non-required elements ignore the result unless an else element exists, in which case that
     * element runs instead.
     */
    final void handleResult(final String result) throws Exception {
        // Required elements turn the result into an exception or a callback. Otherwise the else
        // element runs if present, and without one the result is dropped.
        if (required) {
            handleCallbackName(result);
        } else if (elseElement != null) {
            executeElseElement();
        }
    }

    final void handleSuccess() throws Exception {
        // onSuccess fires only when the resolved value is a non-empty String or a non-empty array.
        // Each check resolves the value again, so the function attribute runs once per check.
        if (!TextUtils.isEmpty(getAttributeValue("onSuccess")))
            if (getValueResolved() instanceof String) {
                if (!TextUtils.isEmpty((String) getValueResolved()))
                    handleResult(getAttributeValue("onSuccess"));
            } else if (getValueResolved() instanceof Object[] && ((Object[]) getValueResolved()).length > 0)
                handleResult(getAttributeValue("onSuccess"));
    }

    final void handleCallbackName(String name) throws Exception {

        // The checks run in this order, so "exception.login.phone" throws LoginException. An
        // exception. name matching none of the words returns without throwing.
        if (name != null && name.startsWith("exception.")) {

            if (name.contains("login"))
                throw new LoginException();

            if (name.contains("phone"))
                throw new PhoneException();

            if (name.contains("unavailable"))
                throw new UnavailableException();

            if (name.contains("robot"))
                throw new RobotException();

            if (name.contains("parsing"))
                throw new ParseException();

        } else if (name != null && name.startsWith("callback.")) {
            // Only the second dot-separated part names the callback: "callback.retry" runs
            // "retry", and "callback.a.b" runs "a". "callback." alone has one part and throws
            // ParseException.
            String[] names = name.split("\\.");

            if (names == null || names.length < 2)
                throw new ParseException("Wrong callback element!");

            runCallback(names[1]);
        } else {
            // A null name, or one with any other prefix, is thrown as a plain Exception with the
            // name as its message.
            throw new Exception(name);
        }
    }

    final String getRawAttribute(final String key) {
        return attributes.get(key);
    }

    final int getIntAttribute(final String key) {
        String value = getRawAttribute(key);
        // Missing, empty or non-numeric values give 0, e.g. "12" gives 12 and "abc" gives 0.
        if (!TextUtils.isEmpty(value)) {
            value = repository.expand(this, value);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                return 0;
            }
        }

        return 0;
    }

    final boolean getBoolAttribute(final String key) {
        String b = getRawAttribute(key);
        // True only when the expanded text is "true" in any case; a missing attribute gives false.
        return b != null && "true".equalsIgnoreCase(repository.expand(this, b));

    }

    final String resolveValue(final XmlElement element) {
        String res;

        // The value attribute is expanded once by getAttributeValue in this element's context and
        // again with the given element. Without a value, the null or empty text is kept and still
        // passed to transform when encode is set.
        if (!TextUtils.isEmpty(getAttributeValue("value")))
            res = repository.expand(element, getAttributeValue("value"));
        else
            res = getAttributeValue("value");

        if (!TextUtils.isEmpty(getAttributeValue("encode")))
            res = repository.transform(res, getAttributeValue("encode"));

        return res;
    }

    final int getPosition() {
        return position;
    }

    public final void setPosition(final int position) {
        this.position = position;
    }

    public final XmlElement getParent() {
        return parent;
    }

    public final Provider getRepository() {
        return repository;
    }

    final void setRequired(final boolean required) {
        this.required = required;
    }

    private void executeElseElement() throws Exception {
        if (elseElement != null)
            elseElement.execute();
    }
}
