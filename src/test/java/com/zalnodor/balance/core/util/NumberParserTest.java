package com.zalnodor.balance.core.util;

import static org.junit.Assert.assertEquals;

import com.zalnodor.balance.core.exception.ParseException;

import org.junit.Test;

public class NumberParserTest {

    @Test
    public void readsBalanceTexts() throws Exception {
        assertEquals(12.5, NumberParser.parseDouble("12.50"), 1e-9);
        // A comma works as the decimal separator.
        assertEquals(-3.75, NumberParser.parseDouble("-3,75"), 1e-9);
        // Text and units around the number are ignored.
        assertEquals(150.25, NumberParser.parseDouble("Баланс: 150,25 р."), 1e-9);
        assertEquals(42, NumberParser.parseInt("SMS: 42 шт"));
        // scripts strip separators before parsing; the sign is not kept
        assertEquals(1234.5, NumberParser.parseDouble(NumberParser.stripNonDigits("-1 234,5 р")), 1e-9);
        // a signed int counts all digits and the minus
        assertEquals(-123456, NumberParser.parseSignedInt("-1 234,56"));
    }

    /**
     * Text with no digits throws instead of reading as 0.
     */
    @Test(expected = ParseException.class)
    public void textWithoutNumberIsAParseError() throws Exception {
        NumberParser.parseDouble("нет данных");
    }
}
