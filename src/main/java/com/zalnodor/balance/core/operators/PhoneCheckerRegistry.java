/*
 * Chooses the checker for a parsed phone number by trying a fixed list of checkers in order and
 * returning the first one whose matches accepts it. The list is static state built once when the
 * class loads, so every lookup returns shared instances. NullPhoneChecker sits last and accepts
 * any number. A number that no earlier checker claims therefore ends with it rather than with
 * null.
 */
package com.zalnodor.balance.core.operators;

import com.zalnodor.balance.core.operators.belarus.BelarusDiallog;
import com.zalnodor.balance.core.operators.belarus.BelarusLife;
import com.zalnodor.balance.core.operators.belarus.BelarusMts;
import com.zalnodor.balance.core.operators.belarus.BelarusRegion17;
import com.zalnodor.balance.core.operators.belarus.BelarusVelcom;
import com.zalnodor.balance.core.operators.kazakhstan.KazakhstanMobileB;
import com.zalnodor.balance.core.operators.belarus.BelarusUnsupported;
import com.zalnodor.balance.core.carrier.Carrier1007Provider;
import com.zalnodor.balance.core.carrier.Carrier1012Provider;
import com.zalnodor.balance.core.carrier.Carrier1013Provider;
import com.zalnodor.balance.core.carrier.Carrier1019Provider;
import com.zalnodor.balance.core.carrier.RussiaMobile1001;
import com.zalnodor.balance.core.carrier.RussiaMobile1002;
import com.zalnodor.balance.core.carrier.RussiaMobile1002B;
import com.zalnodor.balance.core.carrier.RussiaMobile1003;
import com.zalnodor.balance.core.carrier.RussiaMobile1004;
import com.zalnodor.balance.core.carrier.RussiaMobile1005;
import com.zalnodor.balance.core.carrier.RussiaMobile1006;
import com.zalnodor.balance.core.carrier.RussiaMobile1009;
import com.zalnodor.balance.core.carrier.RussiaMobile1010;
import com.zalnodor.balance.core.carrier.RussiaMobile1011;
import com.zalnodor.balance.core.carrier.RussiaMobile1014;
import com.zalnodor.balance.core.carrier.RussiaUnsupported;
import com.zalnodor.balance.core.carrier.Tele2Provider;
import com.zalnodor.balance.core.operators.kazakhstan.KazakhstanActiv;
import com.zalnodor.balance.core.operators.kazakhstan.KazakhstanMobileA;
import com.zalnodor.balance.core.provider.PeopleNetProvider;
import com.zalnodor.balance.core.provider.LifeProvider;
import com.zalnodor.balance.core.provider.Prefix68Provider;
import com.zalnodor.balance.core.provider.PrefixGroup2001Provider;
import com.zalnodor.balance.core.provider.PrefixGroup2002Provider;
import com.zalnodor.balance.core.carrier.RussiaMobile1016;
import com.zalnodor.balance.core.provider.UnimplementedProvider;

/**
 * Holds no instance state; find is its only public member.
 */
public final class PhoneCheckerRegistry {

    // checked in this order; the last one matches any number
    private static final PhoneChecker[] CHECKERS = new PhoneChecker[] {
	    new BelarusMts(),
	    new BelarusVelcom(),
	    new BelarusLife(),
	    new BelarusDiallog(),
	    new BelarusRegion17(),
	    new BelarusUnsupported(),
	    new RussiaMobile1001(),
	    new RussiaMobile1002(),
	    new RussiaMobile1003(),
	    new RussiaMobile1004(),
            new Tele2Provider(),
            new RussiaMobile1005(),
            new RussiaMobile1006(),
            new Carrier1007Provider(),
            new RussiaMobile1009(),
            new Carrier1019Provider(),
            new RussiaMobile1010(),
            new RussiaMobile1011(),
            new Carrier1012Provider(),
            new Carrier1013Provider(),
            new RussiaMobile1014(),
            new RussiaMobile1002B(),
            new RussiaMobile1016(),
	    new PrefixGroup2001Provider(),
            new Prefix68Provider(),
	    new PrefixGroup2002Provider(),
            new LifeProvider(),
            new PeopleNetProvider(),
	    new KazakhstanMobileA(),
	    new KazakhstanActiv(),
	    new KazakhstanMobileB(),
	    new RussiaUnsupported(),
	    new UnimplementedProvider(),
	    new NullPhoneChecker() };

	public static PhoneChecker find(PhoneNumber phone) {
		// A null phone, which PhoneNumber.parse returns for unparseable input, yields null rather
		// than the fallback checker.
		if (phone == null) {
			return null;
		}
		// Since the first match wins, position decides which checker handles a number that several
		// accept. A checker placed after NullPhoneChecker would never be reached.
		for (PhoneChecker r : CHECKERS)
			if (r.matches(phone)) {
				return r;
			}
		// Reached only when no checker matches, which cannot happen while NullPhoneChecker stays
		// in the list.
		return null;
	}
}
