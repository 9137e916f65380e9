/*
 * Stops the remaining siblings of every enclosing element, up to and including the nearest
 * ForeachXmlElement.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.Provider;

public final class ContinueXmlElement extends XmlElement {

    public ContinueXmlElement(final Provider repository, final XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public final void execute() throws Exception {
        XmlElement parent = getParent();

        // Each marked ancestor's executeChildren sees a non-zero position and breaks. With no
        // ForeachXmlElement above, every ancestor up to the root is marked.
        while (parent != null) {
            // Set position to break
            parent.setPosition(1);

            if (parent instanceof ForeachXmlElement)
                break;

            parent = parent.getParent();
        }
    }
}
