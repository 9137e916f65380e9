/*
 * Runs its children once when the parent gives a non-empty string, or once for each element when
 * the parent resolves to an array. The shared index field ties the two methods together:
 * executeChildren advances it and getValue reads the array element at it. A break element sets the
 * position to 2, which ends the loop.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;

/**
 * Foreach bundle.
 */
public final class ForeachXmlElement extends XmlElement {

    /**
     * Loop counter shared with getValue; after a full pass it equals the array length.
     */
    private int index;

    public ForeachXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void executeChildren() throws Exception {
        if (getParent().getValueResolved() instanceof String) {
            if (!TextUtils.isEmpty((String) getParent().getValueResolved())) {
                if (!TextUtils.isEmpty(getAttributeValue("var"))) {
                    getRepository().setVariable(this.getAttributeValue("var"), (String) getValueResolved());
                }
                super.executeChildren();
            }
        } else if (getParent().getValueResolved() != null && getParent().getValueResolved() instanceof Object[]) {
            for (index = 0; index < ((Object[]) getParent().getValueResolved()).length; index++) {
                // Checked before each item, so a break ends the loop once the current item's
                // children return.
                if (getPosition() > 1)
                    break; // Break foreach
                // Clears any position left by the previous item so that this item starts fresh.
                setPosition(0);
                if (!TextUtils.isEmpty(getAttributeValue("var"))) {
                    getRepository().setVariable(this.getAttributeValue("var"), (String) getValueResolved());
                }
                super.executeChildren();
            }
        }
    }

    @Override
    public Object getValue() {
        if (getParent().getValueResolved() != null) {
            if (getParent().getValueResolved() instanceof String) {
                return getParent().getValueResolved();
            } else if (getParent().getValueResolved() instanceof Object[]) {
                Object o = ((Object[]) getParent().getValueResolved())[index];
                ErrorLog.add("FOREACH (" + index + "): " + o);
                return o;
            }
        }
        return null;
    }

}
