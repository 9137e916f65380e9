/*
 * Checks rules built by RuleFactory.create from a numeric type id. The helper sets the rule's
 * value and the previous balance it compares against, then matches is called with the new balance.
 */
package com.zalnodor.balance.core.rule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;

import org.junit.Test;

public class RuleFactoryTest {

    private static Rule rule(int type, String value, double previous) {
        Rule rule = RuleFactory.create(type);
        rule.setValue(value);
        rule.setBalance(new Amount(previous));
        return rule;
    }

    @Test
    public void decreaseRuleMatchesOnlyALowerBalance() {
        Rule rule = rule(2, null, 100);
        assertTrue(rule.matches(new Amount(80)));
        assertFalse(rule.matches(new Amount(120)));
    }

    @Test
    public void thresholdRuleFiresOnlyWhenTheBalanceCrossesIt() {
        // Type 7 fires when the balance moves from above 10 to 10 or below: 15 to 10 matches,
        // while 9 to 5 was already under. A value that is not a number never matches.
        assertTrue(rule(7, "10", 15).matches(new Amount(10)));
        assertFalse(rule(7, "10", 9).matches(new Amount(5)));
        assertFalse(rule(7, "not a number", 15).matches(new Amount(5)));
    }

    @Test
    public void rangeRuleBoundsAreExclusive() {
        // For range 10-20, 15 matches but the bound 10 does not.
        assertTrue(rule(6, "10-20", 0).matches(new Amount(15)));
        assertFalse(rule(6, "10-20", 0).matches(new Amount(10)));
    }

    @Test
    public void unreceivedRuleFiresOnceWhenTheBalanceGoesStale() {
        // For type 10, a stale amount (status 2) fires while the stored balance is not stale. Once
        // the stored one is stale too, the rule stays quiet.
        Rule rule = rule(10, "0", 0);
        Amount stale = new Amount(5);
        stale.setStatus(2);
        assertTrue(rule.matches(stale));
        rule.getBalance().setStatus(2);
        assertFalse(rule.matches(stale));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRuleIdIsRejected() {
        // An id with no rule type, such as 11, throws.
        RuleFactory.create(11);
    }
}
