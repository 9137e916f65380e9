/*
 * Writes the stored top-level accounts to a timestamped XML file in the app storage directory,
 * with their balances, notification rules and extra properties, and reads such a file back. Export
 * walks the active-account cursor and nests elements as accounts, account, balances/balance,
 * notifications/notification and properties/property. Import first parses the file with an empty
 * handler. It then deletes accounts, balances, properties, notifications, last logs and groups,
 * recreates the default group, and streams the file through a SAX handler. The handler keeps the
 * current account, balance, rule and property as state and reports them to an ImportListener in
 * document order, so the listener decides how they are stored.
 */
package com.zalnodor.balance.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.rule.RuleFactory;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Category;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.operators.PhoneNumber;
import com.zalnodor.balance.core.util.CursorUtils;

/**
 * Import/export
 */
public final class AccountsXml {

    /**
     * Attribute names that parseAccount looks up, in this order. The order matters: providerType
     * comes before login, so the login branch can read the provider already set. The id attribute
     * is matched by no branch in parseAccount, so it is dropped on import.
     */
    private static final String[] accountAttributes = {"id", "name", "group", "updateTime", "realUpdateTime", "providerType", "refreshInterval", "refreshIntervalAfterCall", "refreshScheduled", "updateNetworkStatus", "login", "password", "tarifPlan", "selectedBalances", "autoSetupBalances"};
    /**
     * Balance attribute names that parseBalance looks up on each balance element. Attribute names
     * in the file that are not in this array are never read on import.
     */
    private static final String[] balanceAttributes = {"balanceId", "balanceType", "balanceName", "balanceValue", "balanceValueStr", "balanceUnits", "balanceUpdateTime", "balanceDeltaPlus0", "balanceDeltaMinus0", "balanceDeltaPlus1", "balanceDeltaMinus1", "balanceDeltaPlus2", "balanceDeltaMinus2", "balanceDeltaPlus3", "balanceDeltaMinus3", "balanceDeltaPlus4", "balanceDeltaMinus4", "balanceDeltaPlus5", "balanceDeltaMinus5", "balanceDeltaPlus6", "balanceDeltaMinus6", "balanceFractional"};
    /**
     * Names read from each property element. Export leaves out value when it is empty, so an
     * imported entry can have a null value.
     */
    private static final String[] propertyAttributes = {"key", "value"};
    /**
     * Notification attribute names in the order parseNotification visits them. notificationType
     * must come first because it creates the Rule that the later attributes fill in.
     */
    private static final String[] notificationAttributes = {"notificationType", "notificationValue", "notificationCondition1", "notificationAction", "notificationActionData1"};

    /**
     * Export accounts to XML
     *
     * @param context
     * @return Filename
     * @throws IOException
     */
    public static String exportAccounts(final Context context) throws IOException {
        // Creates the storage directory when it is missing. The mkdirs result is not checked, so
        // if it fails the error shows up as an IOException when the FileWriter below opens the
        // file.
        final File baseDir = AppUtils.getAppStorageDir();
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            baseDir.mkdirs();
        }

        // The second-level timestamp gives each export its own name, for example
        // accounts_<yyyyMMdd>_140509.xml for a run at 14:05:09. The accounts prefix and .xml
        // suffix are what listBackups filters on.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final File file = new File(baseDir, String.format("accounts_%s.xml", formatter.format(new Date())));
        final String fileName = file.getAbsolutePath();

        final XmlSerializer xmlSerializer = Xml.newSerializer();
        // Opened with append set to false, so two exports in the same second leave only the later
        // file.
        final FileWriter writer = new FileWriter(fileName, false);
        final BufferedWriter bufferedWriter = new BufferedWriter(writer);

        // Only active accounts are queried. The group map turns each account's group id into a
        // name, because the file stores group names, not ids.
        final Cursor cursor = AccountDao.queryActiveAccounts(context);
        final Map<Integer, Category> groupMap = GroupDao.getGroupMap(context);

        xmlSerializer.setOutput(bufferedWriter);

        // Declares UTF-8 and standalone; importAccounts parses with UTF-8, so the two must agree.
        xmlSerializer.startDocument("UTF-8", Boolean.TRUE);

        xmlSerializer.startTag("", "accounts");

        // The finally closes the cursor even when a serializer call throws part way through the
        // loop.
        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Account account = AccountDao.fromCursor(context, cursor);

                // Accounts with a positive parent id are skipped, so only top-level accounts reach
                // the file.
                if (account.getParentId() > 0) {
                    continue;
                }

                xmlSerializer.startTag("", "account");
                {
                    xmlSerializer.attribute("", "id", account.getId() + "");
                    // The group attribute is written only when the group id is found in the map;
                    // otherwise parseAccount leaves the group string empty on import.
                    if (groupMap.containsKey(account.getGroupId())) {
                        xmlSerializer.attribute("", "group", groupMap.get(account.getGroupId()).getName() + "");
                    }
                    xmlSerializer.attribute("", "name", account.getName());
                    // A null update time is written as 0, and import reads it back as 0, not as
                    // null.
                    xmlSerializer.attribute("", "updateTime", (account.getUpdateTime() != null ? account.getUpdateTime().longValue() : 0) + "");
                    xmlSerializer.attribute("", "realUpdateTime", (account.getRealUpdateTime() != null ? account.getRealUpdateTime().longValue() : 0) + "");
                    xmlSerializer.attribute("", "providerType", account.getProviderType() + "");
                    xmlSerializer.attribute("", "refreshInterval", account.getRefreshInterval() + "");
                    xmlSerializer.attribute("", "refreshIntervalAfterCall", account.getRefreshIntervalAfterCall() + "");
                    xmlSerializer.attribute("", "refreshScheduled", account.getRefreshHours() + "");
                    xmlSerializer.attribute("", "updateNetworkStatus", account.getNetworkStatus() + "");
                    xmlSerializer.attribute("", "login", account.getLogin());
                    // encode XORs each byte and writes it as hex, so the stored value is a hex
                    // string, not the plain password.
                    xmlSerializer.attribute("", "password", ActivationCodes.encode(account.getPassword())); // Encode password before writing to file
                    // A null tariff plan is written as an empty string, so the attribute is always
                    // present.
                    xmlSerializer.attribute("", "tarifPlan", account.getTariffPlan() != null ? account.getTariffPlan() : "");

                    // The balances element is written for every account, even one with no items.
                    xmlSerializer.startTag("", "balances");
                    {
                        if (account.getItems() != null && !account.getItems().isEmpty()) {

                            for (Amount balanceItem : account.getItems()) {
                                xmlSerializer.startTag("", "balance");
                                {
                                    xmlSerializer.attribute("", "balanceId", balanceItem.getBalanceId());
                                    xmlSerializer.attribute("", "balanceType", "" + balanceItem.getType());
                                    xmlSerializer.attribute("", "balanceValue", balanceItem.getValue() + "");
                                    // Text value and label are written only when non-empty; on
                                    // import a missing attribute leaves that Amount field as a new
                                    // Amount has it.
                                    if (!TextUtils.isEmpty(balanceItem.getTextValue())) {
                                        xmlSerializer.attribute("", "balanceValueStr", balanceItem.getTextValue());
                                    }
                                    if (!TextUtils.isEmpty(balanceItem.getLabel())) {
                                        xmlSerializer.attribute("", "balanceName", balanceItem.getLabel());
                                    }
                                    xmlSerializer.attribute("", "balanceUnits", balanceItem.getUnit());
                                    xmlSerializer.attribute("", "balanceUpdateTime", balanceItem.getTimestamp() + "");
                                    // Only delta indices 0 to 5 are exported, each as a plus and
                                    // minus pair.
                                    xmlSerializer.attribute("", "balanceDeltaPlus0", balanceItem.getPlusDelta(0) + "");
                                    xmlSerializer.attribute("", "balanceDeltaMinus0", balanceItem.getMinusDelta(0) + "");
                                    xmlSerializer.attribute("", "balanceDeltaPlus1", balanceItem.getPlusDelta(1) + "");
                                    xmlSerializer.attribute("", "balanceDeltaMinus1", balanceItem.getMinusDelta(1) + "");
                                    xmlSerializer.attribute("", "balanceDeltaPlus2", balanceItem.getPlusDelta(2) + "");
                                    xmlSerializer.attribute("", "balanceDeltaMinus2", balanceItem.getMinusDelta(2) + "");
                                    xmlSerializer.attribute("", "balanceDeltaPlus3", balanceItem.getPlusDelta(3) + "");
                                    xmlSerializer.attribute("", "balanceDeltaMinus3", balanceItem.getMinusDelta(3) + "");
                                    xmlSerializer.attribute("", "balanceDeltaPlus4", balanceItem.getPlusDelta(4) + "");
                                    xmlSerializer.attribute("", "balanceDeltaMinus4", balanceItem.getMinusDelta(4) + "");
                                    xmlSerializer.attribute("", "balanceDeltaPlus5", balanceItem.getPlusDelta(5) + "");
                                    xmlSerializer.attribute("", "balanceDeltaMinus5", balanceItem.getMinusDelta(5) + "");
                                    // Written as "true" or "false", which Boolean.parseBoolean
                                    // reads back on import.
                                    xmlSerializer.attribute("", "balanceFractional", balanceItem.isFractional() + "");

                                    xmlSerializer.startTag("", "notifications");
                                    {
                                        // Rules are looked up by the Amount's getId, not by the
                                        // balanceId string written above. A null list still yields
                                        // an empty notifications element.
                                        List<Rule> rules = NotificationDao.listByBalance(context, balanceItem.getId());
                                        if (rules != null) {
                                            for (Rule rule : rules) {
                                                xmlSerializer.startTag("", "notification");
                                                {
                                                    xmlSerializer.attribute("", "notificationType", "" + rule.getType());
                                                    if (!TextUtils.isEmpty(rule.getValue())) {
                                                        // The rule value goes under notificationCondition1.
                                                        // Import also accepts notificationValue, but only
                                                        // that name is forced through an integer parse.
                                                        xmlSerializer.attribute("", "notificationCondition1", rule.getValue());
                                                    }
                                                    xmlSerializer.attribute("", "notificationAction", "" + rule.getAction());
                                                    if (!TextUtils.isEmpty(rule.getActionData1())) {
                                                        xmlSerializer.attribute("", "notificationActionData1", rule.getActionData1());
                                                    }
                                                }
                                                xmlSerializer.endTag("", "notification");
                                            }
                                        }
                                    }
                                    xmlSerializer.endTag("", "notifications");
                                }
                                xmlSerializer.endTag("", "balance");
                            }
                        }
                    }
                    xmlSerializer.endTag("", "balances");

                    xmlSerializer.startTag("", "properties");
                    {
                        // Each extra becomes one property element. An empty or null value leaves
                        // out the value attribute, so on import putExtra receives null for it.
                        Map<String, String> properties = account.getExtras();
                        for (String property : properties.keySet()) {
                            xmlSerializer.startTag("", "property");
                            {
                                xmlSerializer.attribute("", "key", property);
                                String value = properties.get(property);
                                if (!TextUtils.isEmpty(value)) {
                                    xmlSerializer.attribute("", "value", value);
                                }
                            }
                            xmlSerializer.endTag("", "property");
                        }
                    }
                    xmlSerializer.endTag("", "properties");
                }
                xmlSerializer.endTag("", "account");
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        // The closing tags come after the finally. If the loop throws, they are never written and
        // the file on disk stays cut off.
        xmlSerializer.endTag("", "accounts");

        xmlSerializer.endDocument();

        // Closing the buffered writer flushes the serialized output and closes the FileWriter
        // under it.
        bufferedWriter.close();

        // Returns only the bare file name; the file itself is in the app storage directory.
        return file.getName();
    }

    /**
     * True only when listBackups returns a non-empty array. A missing directory gives null, and so
     * false.
     */
    public static boolean hasBackups() {
        String[] files = listBackups();
        return (files != null && files.length > 0);
    }

    /**
     * Returns the bare names of files that start with accounts and end with .xml, the pattern
     * exportAccounts produces. Returns null when the directory is missing. The order is whatever
     * File.list returns, which is not sorted.
     */
    public static String[] listBackups() {
        final File baseDir = AppUtils.getAppStorageDir();

        String[] result = null;

        if (baseDir.exists() && baseDir.isDirectory()) {
            result = baseDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("accounts") && filename.endsWith(".xml");
                }
            });
        }

        return result;
    }

    /**
     * Replaces the stored accounts with the file's contents. The handler only reports what it
     * parses to the callback; storing the parsed objects is the callback's job.
     */
    public static void importAccounts(final Context context, final ImportListener callback, final File xmlFile) throws IOException, SAXException {
        // The file is parsed once before anything is deleted, so a backup that cannot be read keeps
        // the stored accounts.
        try (FileInputStream checkStream = new FileInputStream(xmlFile)) {
            Xml.parse(checkStream, Xml.Encoding.UTF_8, new DefaultHandler());
        }
        ContentResolver contentResolver = context.getContentResolver();
        {
            // A null selection removes every row under each URI.
            contentResolver.delete(BalanceContract.Accounts.ACCOUNTS_URI, null, null);
            contentResolver.delete(BalanceContract.Balances.BALANCES_URI, null, null);
            contentResolver.delete(BalanceContract.Properties.PROPERTIES_URI, null, null);
            contentResolver.delete(BalanceContract.Notifications.NOTIFICATIONS_URI, null, null);
            contentResolver.delete(BalanceContract.LastLogs.LASTLOGS_URI, null, null);

            // Groups are cleared last and the default group is recreated at once, so it exists
            // before any account is replayed.
            contentResolver.delete(BalanceContract.Groups.GROUPS_URI, null, null);
            GroupDao.ensureDefaultGroup(context);
        }

        try (final FileInputStream fileInputStream = new FileInputStream(xmlFile)) {
            final AccountsXmlHandler xmlHandler = new AccountsXmlHandler(callback);

            // Callbacks fire during the parse. If an exception stops the parse part way, only the
            // accounts reported before it have reached the listener.
            Xml.parse(fileInputStream, Xml.Encoding.UTF_8, xmlHandler);
        }
    }

    /**
     * SAX handler that builds model objects from start tags and reports them to the listener. Each
     * field holds the most recent element of its kind and is not cleared when that element ends,
     * so endElement checks the tag name as well as null.
     */
    private final static class AccountsXmlHandler extends DefaultHandler {
        /**
         * Group name of the current account. parseAccount resets it to empty, and startElement
         * passes it to onAccountStart.
         */
        private String group = "";
        private Account account;
        private Amount balance;
        private Rule notification;
        private PropertyEntry property;
        private final ImportListener callback;

        private AccountsXmlHandler(ImportListener callback) {
            this.callback = callback;
        }

        /**
         * Each attribute that is present is parsed up front as a long, an int and a boolean, and
         * the branch for its name takes the form it needs. Text that is not a number gives 0:
         * refreshInterval="900" sets 900, while refreshInterval="abc" sets 0. A long outside int
         * range is cut by the int cast.
         */
        private Account parseAccount(Attributes attributes) {
            final Account account = new Account();
            this.group = "";

            for (String attr : accountAttributes) {
                String part = attributes.getValue(attr);
                if (part != null) {

                    long longValue = 0;
                    try {
                        longValue = Long.parseLong(part);
                    } catch (NumberFormatException e) {
                        // not a number, keep 0
                    }
                    int intValueTmp = (int) longValue;
                    boolean boolValue = Boolean.parseBoolean(part);

                    if (attr.equalsIgnoreCase("name")) {
                        account.setName(part);
                    } else if (attr.equalsIgnoreCase("updateTime")) {
                        account.setUpdateTime(longValue);
                    } else if (attr.equalsIgnoreCase("realUpdateTime")) {
                        account.setRealUpdateTime(longValue);
                    } else if (attr.equalsIgnoreCase("providerType")) {
                        account.setProviderType(part);
                    } else if (attr.equalsIgnoreCase("refreshInterval")) {
                        account.setRefreshInterval(intValueTmp);
                    } else if (attr.equalsIgnoreCase("group")) {
                        this.group = part;
                    } else if (attr.equalsIgnoreCase("refreshIntervalAfterCall")) {
                        account.setRefreshIntervalAfterCall(intValueTmp);
                    } else if (attr.equalsIgnoreCase("refreshScheduled")) {
                        account.setRefreshHours(intValueTmp);
                    } else if (attr.equalsIgnoreCase("updateNetworkStatus")) {
                        account.setNetworkStatus(intValueTmp);
                    } else if (attr.equalsIgnoreCase("login")) {
                        // Provider "10000" has its login rewritten through PhoneNumber.parse; any
                        // other provider keeps the raw login text.
                        String provider = account.getProviderType();
                        if ("10000".equals(provider)) {
                            account.setLogin(PhoneNumber.parse(part).toString());
                        } else {
                            account.setLogin(part);
                        }
                    } else if (attr.equalsIgnoreCase("password")) {
                        account.setPassword(ActivationCodes.decode(part));  // Password is stored encoded in the backup, decode on import
                    } else if (attr.equalsIgnoreCase("tarifPlan")) {
                        account.setTariffPlan(part);
                    }
                }
            }
            return account;
        }

        /**
         * Works like parseAccount, with an extra double parse for values and deltas. For example,
         * balanceValue="12.5" gives doubleValue 12.5 but longValue 0, because Long.parseLong
         * rejects the fraction. Attributes that are missing leave the Amount defaults in place.
         */
        private static Amount parseBalance(Attributes attributes) {
            final Amount ballance = new Amount();

            for (String attr : balanceAttributes) {
                String part = attributes.getValue(attr);
                if (part == null) {
                    continue;
                }
                long longValue = 0;
                try {
                    longValue = Long.parseLong(part);
                } catch (NumberFormatException e) {
                    // not a number, keep 0
                }
                int intValueTmp = (int) longValue;
                double doubleValue = 0;
                try {
                    doubleValue = Double.parseDouble(part);
                } catch (NumberFormatException e) {
                    // not a number, keep 0
                }
                boolean boolValue = Boolean.parseBoolean(part);

                if (attr.equalsIgnoreCase("balanceValue")) {
                    ballance.setValue(doubleValue);
                } else if (attr.equalsIgnoreCase("balanceValueStr")) {
                    ballance.setTextValue(part);
                } else if (attr.equalsIgnoreCase("balanceType")) {
                    ballance.setType(intValueTmp);
                } else if (attr.equalsIgnoreCase("balanceId")) {
                    ballance.setBalanceId(part);
                } else if (attr.equalsIgnoreCase("balanceName")) {
                    ballance.setLabel(part);
                } else if (attr.equalsIgnoreCase("balanceUnits")) {
                    ballance.setUnit(part);
                } else if (attr.equalsIgnoreCase("balanceFractional")) {
                    // Boolean.parseBoolean ignores case and returns false for any text other than
                    // true.
                    ballance.setFractional(boolValue);
                } else if (attr.equalsIgnoreCase("balanceUpdateTime")) {
                    ballance.setTimestamp(longValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaPlus0")) {
                    ballance.setPlusDelta(0, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaMinus0")) {
                    ballance.setMinusDelta(0, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaPlus1")) {
                    ballance.setPlusDelta(1, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaMinus1")) {
                    ballance.setMinusDelta(1, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaPlus2")) {
                    ballance.setPlusDelta(2, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaMinus2")) {
                    ballance.setMinusDelta(2, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaPlus3")) {
                    ballance.setPlusDelta(3, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaMinus3")) {
                    ballance.setMinusDelta(3, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaPlus4")) {
                    ballance.setPlusDelta(4, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaMinus4")) {
                    ballance.setMinusDelta(4, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaPlus5")) {
                    ballance.setPlusDelta(5, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaMinus5")) {
                    ballance.setMinusDelta(5, doubleValue);

                    // a single delta value is spread over indices 1..5
                } else if (attr.equalsIgnoreCase("balanceDeltaPlus")) {
                    ballance.setPlusDelta(0, 0.0);
                    ballance.setPlusDelta(1, doubleValue);
                    ballance.setPlusDelta(2, doubleValue);
                    ballance.setPlusDelta(3, doubleValue);
                    ballance.setPlusDelta(4, doubleValue);
                    ballance.setPlusDelta(5, doubleValue);
                } else if (attr.equalsIgnoreCase("balanceDeltaMinus")) {
                    ballance.setMinusDelta(0, 0.0);
                    ballance.setMinusDelta(1, doubleValue);
                    ballance.setMinusDelta(2, doubleValue);
                    ballance.setMinusDelta(3, doubleValue);
                    ballance.setMinusDelta(4, doubleValue);
                    ballance.setMinusDelta(5, doubleValue);
                }
            }

            return ballance;
        }

        /**
         * Returns null when notificationType is absent, because every other attribute is skipped
         * until a rule exists. The concrete Rule comes from RuleFactory.create with the integer
         * type.
         */
        private static Rule parseNotification(Attributes attributes) {
            Rule rule = null;     // notificationType comes first and creates the rule

            for (String attr : notificationAttributes) {
                String part = attributes.getValue(attr);
                if (part == null) {
                    continue;
                }
                long longValue = 0;
                try {
                    longValue = Long.parseLong(part);
                } catch (NumberFormatException e) {
                    // not a number, keep 0
                }
                int intValueTmp = (int) longValue;

                if (attr.equalsIgnoreCase("notificationType")) {
                    rule = RuleFactory.create(intValueTmp);
                    continue;
                }
                if (rule == null) {
                    continue;
                }

                if (attr.equalsIgnoreCase("notificationValue")) {
                    // notificationValue goes through the integer parse, so "007" becomes "7" and
                    // "1.5" becomes "0". notificationCondition1 is visited later and overwrites it
                    // with the raw text when both are present.
                    rule.setValue(intValueTmp + "");
                } else if (attr.equalsIgnoreCase("notificationCondition1")) {
                    rule.setValue(part);
                } else if (attr.equalsIgnoreCase("notificationAction")) {
                    rule.setAction(intValueTmp);
                } else if (attr.equalsIgnoreCase("notificationActionData1")) {
                    rule.setActionData1(part);
                }
            }
            return rule;
        }

        /**
         * Dispatches on the local name, ignoring case. Account and balance are reported as soon as
         * they start, before their children. Property and notification are only stored here and
         * handled in endElement.
         */
        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if (localName.equalsIgnoreCase("account")) {
                this.account = parseAccount(attributes);
                // parseAccount has just set group, so the name passed belongs to this account.
                this.callback.onAccountStart(account, this.group);

            } else if (localName.equalsIgnoreCase("balance")) {
                balance = parseBalance(attributes);
                // The balance is reported before its nested notifications are parsed, so the
                // listener gets onBalance first and then that balance's onNotification calls.
                this.callback.onBalance(balance);
            } else if (localName.equalsIgnoreCase("property")) {
                // This local shadows the property field and is assigned to it only after both
                // attributes are read.
                final PropertyEntry property = new PropertyEntry();

                for (String attr : propertyAttributes) {
                    String nodeVal = attributes.getValue(attr);
                    if (nodeVal == null) {
                        continue;
                    }

                    if (attr.equalsIgnoreCase("key")) {
                        property.key = nodeVal;
                    } else if (attr.equalsIgnoreCase("value")) {
                        property.value = nodeVal;
                    }

                }

                this.property = property;
            } else if (localName.equalsIgnoreCase("notification")) {
                this.notification = parseNotification(attributes);
            }
        }

        /**
         * Ends an account or notification by reporting it. A property is applied to the current
         * account's extras, which relies on property elements sitting inside an account element.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            if (account != null && localName.equalsIgnoreCase("account")) {
                this.callback.onAccountEnd(account);
            }
            if (balance != null && localName.equalsIgnoreCase("balance")) {
                    // NO OP
            }
            if (property != null && localName.equalsIgnoreCase("property")) {
                // When the property had no value attribute, null is passed as the value.
                account.putExtra(property.key, property.value);
            }
            if (notification != null && localName.equalsIgnoreCase("notification")) {
                this.callback.onNotification(notification);
            }
        }
    }

    /**
     * Key/value pair filled in startElement and applied to the account in endElement; either one
     * is null when its attribute is absent.
     */
    private static final class PropertyEntry {
        String key;
        String value;
    }
}
