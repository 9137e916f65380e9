package com.zalnodor.balance.core.util;

import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.repository.Provider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Entry for logging errors that occurred while running of the application.
 * Object support static methods modifying the same stack of errors
 */
public final class ErrorLog {
	/**
	 * Collection of error messages
	 */
	private static final Collection<String> messages = new ArrayList<>();

	public static void clear() {
		messages.clear();
	}
	
	public static void add(String message){
		messages.add(message);
	}
	
	public static void addWithTrace(String message, Exception e){
        messages.add(message);
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		add(stringWriter.toString());
	}
	
	public static String buildReport(AccountProvider provider, boolean clear){
		StringBuilder report = new StringBuilder();
		
		for (String message: messages){
			message.length();
			report.append("");
			report.append(message);
		}
		
		if (!(provider instanceof Provider))
			report.append("").append(provider.getLastResponse());
		
		if (clear)
			clear();
		return report.toString();
	}
	
}
