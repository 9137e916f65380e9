/*
 * Checks that PhoneNumber.parse normalises numbers written in different styles, and that
 * PhoneCheckerRegistry.find gives each parsed number the checker class for its operator. The find
 * helper chains the two calls, so a number that fails to parse reaches the registry as null. The
 * second test shows parse returning null for a five-digit string and for a +44 number, and find
 * returning null for null.
 */
package com.zalnodor.balance.core.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnodor.balance.core.carrier.RussiaMobile1002;
import com.zalnodor.balance.core.carrier.RussiaUnsupported;
import com.zalnodor.balance.core.operators.belarus.BelarusMts;
import com.zalnodor.balance.core.operators.belarus.BelarusVelcom;

import org.junit.Test;

public class PhoneCheckerRegistryTest {

    private static PhoneChecker find(String number) {
        return PhoneCheckerRegistry.find(PhoneNumber.parse(number));
    }

    @Test
    public void resolvesNumbersToTheirOperator() {
        // code 29 keeps its third digit in the city code: 292 is MTS, 291 Velcom
        assertTrue(find("+375 (29) 212-34-56") instanceof BelarusMts);
        assertTrue(find("+375 29 112 34 56") instanceof BelarusVelcom);
        // A number without the leading plus still resolves to an operator.
        assertTrue(find("375441234567") instanceof BelarusVelcom);
        assertTrue(find("+7 903 123-45-67") instanceof RussiaMobile1002);
        // A +7 number outside the covered codes still gets a checker, RussiaUnsupported, rather
        // than null.
        assertTrue(find("+7 999 123-45-67") instanceof RussiaUnsupported);
        // toString rebuilds the number as country code, operator code and the remaining seven
        // digits, with brackets and dashes dropped.
        assertEquals("+375 29 2123456", PhoneNumber.parse("+375 (29) 212-34-56").toString());
    }

    @Test
    public void numbersThatCannotBeParsedHaveNoOperator() {
        assertNull(PhoneNumber.parse("12345"));
        assertNull(PhoneNumber.parse("+44 20 7946 0958"));
        assertNull(PhoneCheckerRegistry.find(null));
    }
}
