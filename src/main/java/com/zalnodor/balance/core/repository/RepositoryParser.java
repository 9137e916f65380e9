/*
 * Parses two kinds of XML with SAX handlers. CategoryHandler flattens a repository listing of
 * category, subcaterogy and provider elements into one list of RepositoryEntry rows, where each
 * child points at its enclosing parent by id. ProviderTreeHandler builds a provider description
 * into a tree of XmlElement nodes under one root, using a list as a stack. A recognised start tag
 * pushes a node whose parent is the current top, and the matching end tag attaches that node to
 * the one below it and pops it. Each parse builds a new handler, since the handlers keep state
 * across callbacks.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.repository.xml.AttributeXmlElement;
import com.zalnodor.balance.core.repository.xml.BalanceXmlElement;
import com.zalnodor.balance.core.repository.xml.BreakXmlElement;
import com.zalnodor.balance.core.repository.xml.CallbackXmlElement;
import com.zalnodor.balance.core.repository.xml.ContentXmlElement;
import com.zalnodor.balance.core.repository.xml.ContinueXmlElement;
import com.zalnodor.balance.core.repository.xml.CookieProcessorXmlElement;
import com.zalnodor.balance.core.repository.xml.DelayElement;
import com.zalnodor.balance.core.repository.xml.DialogHeaderXmlElement;
import com.zalnodor.balance.core.repository.xml.DialogParamXmlElement;
import com.zalnodor.balance.core.repository.xml.DialogXmlElement;
import com.zalnodor.balance.core.repository.xml.ElseXmlElement;
import com.zalnodor.balance.core.repository.xml.ForeachXmlElement;
import com.zalnodor.balance.core.repository.xml.HeaderXmlElement;
import com.zalnodor.balance.core.repository.xml.HttpRequestXmlElement;
import com.zalnodor.balance.core.repository.xml.InputXmlElement;
import com.zalnodor.balance.core.repository.xml.JsonXmlElement;
import com.zalnodor.balance.core.repository.xml.ParamXmlElement;
import com.zalnodor.balance.core.repository.xml.PlanXmlElement;
import com.zalnodor.balance.core.repository.xml.PropertyXmlElement;
import com.zalnodor.balance.core.repository.xml.SearchElement;
import com.zalnodor.balance.core.repository.xml.SetCookieXmlElement;
import com.zalnodor.balance.core.repository.xml.SubAccountElement;
import com.zalnodor.balance.core.repository.xml.TableElement;
import com.zalnodor.balance.core.repository.xml.ToastElement;
import com.zalnodor.balance.core.repository.xml.VariableXmlElement;
import com.zalnodor.balance.core.repository.xml.XmlElement;
import com.zalnodor.balance.util.CategoryNames;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class RepositoryParser {
    /**
     * The only attributes read from listing elements; any other attribute is ignored.
     */
    private static final String[] ATTRIBUTE_NAMES = new String[]{"id", "name", "type", "md5", "icon", "xml", "order"};

    /**
     * Decodes the stream as UTF-8. The list comes back in end-tag order, so children come before
     * their parents.
     */
    public static List<RepositoryEntry> parseStream(InputStream inputStream) throws Exception {
        CategoryHandler categoryHandler = new CategoryHandler();
        Xml.parse(inputStream, Xml.Encoding.UTF_8, categoryHandler);
        return categoryHandler.getResults();
    }

    /**
     * Like parseStream, but for XML already held in a string.
     */
    public static List<RepositoryEntry> parseString(String xml) throws Exception {
        CategoryHandler categoryHandler = new CategoryHandler();
        Xml.parse(xml, categoryHandler);
        return categoryHandler.getResults();
    }

    /**
     * Attributes of the provider element go onto the returned root. Each preference element is
     * added to the provider as an input, not to the tree.
     */
    public static XmlElement parseProviderTree(Provider provider, InputStream inputStream) throws Exception {
        ProviderTreeHandler treeHandler = new ProviderTreeHandler(provider.getContext(), provider);
        Xml.parse(inputStream, Xml.Encoding.UTF_8, treeHandler);
        return treeHandler.getRoot();
    }

    public static XmlElement parseProviderTreeString(Provider provider, String xml) throws Exception {
        ProviderTreeHandler treeHandler = new ProviderTreeHandler(provider.getContext(), provider);
        Xml.parse(xml, treeHandler);
        return treeHandler.getRoot();
    }

    /**
     * The nodes list is the stack of open elements. Index 0 is the root added in startDocument,
     * and no end tag ever pops it, so getRoot returns it after the parse.
     */
    private static final class ProviderTreeHandler extends DefaultHandler {
        private final Context context;
        private final List<XmlElement> nodes = new ArrayList<>();
        private final Provider repo;

        private ProviderTreeHandler(Context context, Provider provider) {
            this.context = context;
            repo = provider;
        }

        /**
         * Valid only after startDocument has run; before that the list is empty and get(0) throws.
         */
        final XmlElement getRoot() {
            return nodes.get(0);
        }

        @Override
        public final void startDocument() throws SAXException {
            super.startDocument();
            nodes.add(new XmlElement(repo, null));
        }

        /**
         * Values starting with "#" are replaced by the name CategoryNames returns for them. Every
         * other value is stored unchanged, keyed by the attribute's local name.
         */
        private void applyAttributes(Attributes attrs, XmlElement element) {
            String value;
            for (int i = 0; i < attrs.getLength(); i++) {
                value = attrs.getValue(i);
                if (value.startsWith("#")) {
                    value = CategoryNames.getCategoryName(context, value);
                }
                element.setAttribute(attrs.getLocalName(i), value);
            }
        }

        /**
         * Tag names match without regard to case, so "Request" and "REQUEST" both build an
         * HttpRequestXmlElement. A provider element pushes nothing and copies selected attributes
         * onto the root. A preference element pushes nothing either and becomes an input of the
         * provider.
         */
        @Override
        public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            super.startElement(uri, localName, qName, attrs);
            if (localName.equalsIgnoreCase("provider")) {
                XmlElement element = nodes.get(0);
                // SAX getValue returns null for an absent attribute, so these setters can receive
                // null.
                element.setAttribute("url", attrs.getValue("url"));
                element.setLoginInputType(attrs.getValue("loginInputType"));
                element.setPasswordInputType(attrs.getValue("password"));
                element.setExternalCommands(attrs.getValue("externalCommands"));
                element.setMinVersion(attrs.getValue("minAPI"));
                element.setMinUpdateInterval(attrs.getValue("minUpdateInterval"));
            } else if (localName.equalsIgnoreCase("preference")) {
                InputXmlElement el = new InputXmlElement(repo);
                applyAttributes(attrs, el);
                repo.addInput(el);
            } else {
                // The current top of the stack becomes the parent of whatever this tag creates.
                XmlElement element = nodes.get(nodes.size() - 1);
                if (localName.equalsIgnoreCase("request")) {
                    nodes.add(new HttpRequestXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("http")) {
                    nodes.add(new HttpRequestXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("param")) {
                    // A param's class depends on its parent. Inside a dialog it is a dialog
                    // parameter, inside an HTTP request it is a request parameter, and anywhere
                    // else the RuntimeException aborts the whole parse.
                    if (element instanceof DialogXmlElement) {
                        nodes.add(new DialogParamXmlElement(repo, element));
                    } else if (element instanceof HttpRequestXmlElement) {
                        nodes.add(new ParamXmlElement(repo, element));
                    } else {
                        throw new RuntimeException("Wrong using PARAM element!");
                    }
                } else if (localName.equalsIgnoreCase("header")) {
                    // Headers follow the same rule: a request header under an HTTP request, a
                    // dialog header under a dialog, and failure anywhere else.
                    if (element instanceof HttpRequestXmlElement) {
                        nodes.add(new HeaderXmlElement(repo, element));
                    } else if (element instanceof DialogXmlElement) {
                        nodes.add(new DialogHeaderXmlElement(repo, element));
                    } else {
                        throw new RuntimeException("Wrong using HEADER element!");
                    }
                } else if (localName.equalsIgnoreCase("captcha_header")) {
                    // captcha_header is accepted only inside a dialog.
                    if (element instanceof DialogXmlElement) {
                        nodes.add(new DialogHeaderXmlElement(repo, element));
                    } else {
                        throw new RuntimeException("Wrong using HEADER element!");
                    }
                } else if (localName.equalsIgnoreCase("cookie")) {
                    nodes.add(new SetCookieXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("cookieprocessor")) {
                    nodes.add(new CookieProcessorXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("foreach")) {
                    nodes.add(new ForeachXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("continue")) {
                    nodes.add(new ContinueXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("return")) {
                    nodes.add(new BreakXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("subaccount")) {
                    nodes.add(new SubAccountElement(repo, element));
                } else if (localName.equalsIgnoreCase("else")) {
                    nodes.add(new ElseXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("callback")) {
                    nodes.add(new CallbackXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("search")) {
                    nodes.add(new SearchElement(repo, element));
                } else if (localName.equalsIgnoreCase("balance")) {
                    nodes.add(new BalanceXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("table")) {
                    nodes.add(new TableElement(repo, element));
                } else if (localName.equalsIgnoreCase("dialog")) {
                    nodes.add(new DialogXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("exception") ||
                        localName.equalsIgnoreCase("execute")) {
                    // Both exception and execute become plain content elements.
                    nodes.add(new ContentXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("json")) {
                    nodes.add(new JsonXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("var")) {
                    nodes.add(new VariableXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("property")) {
                    nodes.add(new PropertyXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("attribute")) {
                    nodes.add(new AttributeXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("plan")) {
                    nodes.add(new PlanXmlElement(repo, element));
                } else if (localName.equalsIgnoreCase("sleep")) {
                    nodes.add(new DelayElement(repo, element));
                } else if (localName.equalsIgnoreCase("toast")) {
                    nodes.add(new ToastElement(repo, element));
                }
                // An unrecognised tag pushes nothing, so its attributes land on the innermost open
                // recognised element, or on the root.
                applyAttributes(attrs, nodes.get(nodes.size() - 1));
            }
        }

        /**
         * Pops only for the same 26 names that startElement pushes for, which keeps pushes and
         * pops paired. Provider, preference and unknown tags close without touching the stack. For
         * request > param, closing param adds it as a child of the request, and closing request
         * adds the request to the node below it.
         */
        @Override
        public final void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            if (nodes.isEmpty()) {
                return;
            }
            if (localName.equalsIgnoreCase("request") ||
                    localName.equalsIgnoreCase("http") ||
                    localName.equalsIgnoreCase("param") ||
                    localName.equalsIgnoreCase("header") ||
                    localName.equalsIgnoreCase("captcha_header") ||
                    localName.equalsIgnoreCase("cookie") ||
                    localName.equalsIgnoreCase("cookieprocessor") ||
                    localName.equalsIgnoreCase("foreach") ||
                    localName.equalsIgnoreCase("continue") ||
                    localName.equalsIgnoreCase("return") ||
                    localName.equalsIgnoreCase("subaccount") ||
                    localName.equalsIgnoreCase("else") ||
                    localName.equalsIgnoreCase("callback") ||
                    localName.equalsIgnoreCase("balance") ||
                    localName.equalsIgnoreCase("plan") ||
                    localName.equalsIgnoreCase("sleep") ||
                    localName.equalsIgnoreCase("toast") ||
                    localName.equalsIgnoreCase("table") ||
                    localName.equalsIgnoreCase("dialog") ||
                    localName.equalsIgnoreCase("exception") ||
                    localName.equalsIgnoreCase("execute") ||
                    localName.equalsIgnoreCase("json") ||
                    localName.equalsIgnoreCase("var") ||
                    localName.equalsIgnoreCase("property") ||
                    localName.equalsIgnoreCase("attribute") ||
                    localName.equalsIgnoreCase("search")) {
                // Attach before removing: the child is read from the top, and after the removal
                // its parent is the top again.
                nodes.get(nodes.size() - 2).addChild(nodes.get(nodes.size() - 1));
                nodes.remove(nodes.size() - 1);
            }
        }
    }

    /**
     * Entries are appended when their end tags close. A category holding a subcaterogy that holds
     * a provider therefore yields [provider, subcaterogy, category]. The category and subcategory
     * fields keep the last element of that kind seen, and that element supplies the parentId of
     * the next child.
     */
    private static final class CategoryHandler extends DefaultHandler {
        private List<RepositoryEntry> categories;
        private RepositoryEntry category;
        private RepositoryEntry subcategory;
        private RepositoryEntry provider;

        private CategoryHandler() {
        }

        /**
         * Null until a parse has reached startDocument.
         */
        final List<RepositoryEntry> getResults() {
            return categories;
        }

        /**
         * Copies each listed attribute that is present onto the entry; an absent one leaves the
         * entry's value as it was.
         */
        private static void readAttributes(Attributes attrs, RepositoryEntry repo) {
            String value;
            long l;
            for (String name : ATTRIBUTE_NAMES) {
                value = attrs.getValue(name);
                if (value != null) {
                    // Every present value is tried as a number, but the result is used only for
                    // order; a non-numeric order becomes 0.
                    l = 0;
                    try {
                        l = Long.parseLong(value);
                    } catch (NumberFormatException ignore) {
                    }
                    // The int cast keeps the low 32 bits, so an order above Integer.MAX_VALUE
                    // wraps, while "7" simply gives 7.
                    int order = (int) l;
                    if (name.equalsIgnoreCase("id")) {
                        repo.setId(value);
                    } else if (name.equalsIgnoreCase("name")) {
                        repo.setName(value);
                    } else if (name.equalsIgnoreCase("type")) {
                        // valueOf needs the exact name of a Location constant. Any other value
                        // throws IllegalArgumentException, which ends the parse.
                        repo.setType(RepositoryEntry.Location.valueOf(value));
                    } else if (name.equalsIgnoreCase("md5")) {
                        repo.setMd5(value);
                    } else if (name.equalsIgnoreCase("icon")) {
                        repo.setIcon(value);
                    } else if (name.equalsIgnoreCase("xml")) {
                        repo.setXml(value);
                    } else if (name.equalsIgnoreCase("order")) {
                        repo.setOrder(order);
                    }
                }
            }
            // An entry whose id is missing or empty takes its xml value as its id, so xml="bank"
            // with no id gives the id "bank".
            if (TextUtils.isEmpty(repo.getId())) {
                repo.setId(repo.getXml());
            }
        }

        @Override
        public final void startDocument() throws SAXException {
            super.startDocument();
            // A new list for each document, so nothing from an earlier parse is carried over.
            categories = new LinkedList<>();
        }

        @Override
        public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            super.startElement(uri, localName, qName, attrs);
            // Names compare without regard to case; "subcaterogy" is the spelling matched.
            if (localName.equalsIgnoreCase("category")) {
                category = new RepositoryEntry();
                readAttributes(attrs, category);
            } else if (localName.equalsIgnoreCase("subcaterogy")) {
                subcategory = new RepositoryEntry();
                readAttributes(attrs, subcategory);
                // Needs a category seen earlier. With none, category is null and getId throws
                // NullPointerException.
                subcategory.setParentId(category.getId());
            } else if (localName.equalsIgnoreCase("provider")) {
                provider = new RepositoryEntry();
                readAttributes(attrs, provider);
                // The same holds for providers: the last subcaterogy seen supplies the parent id,
                // and with none this throws.
                provider.setParentId(subcategory.getId());
            }
        }

        @Override
        public final void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Each end tag adds the entry built by the last start tag of the same name.
            if (category != null && localName.equalsIgnoreCase("category")) {
                categories.add(category);
            }
            if (subcategory != null && localName.equalsIgnoreCase("subcaterogy")) {
                categories.add(subcategory);
            }
            if (provider != null && localName.equalsIgnoreCase("provider")) {
                categories.add(provider);
            }
        }
    }
}
