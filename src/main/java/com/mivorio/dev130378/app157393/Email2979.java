/*
 * Builds an email from three string resources, read through the application context, and passes
 * the address, subject and body to IntentHelper.sendEmail.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.content.res.Resources;

public class Email2979 {

	public void runIntent(final Context context) {
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		String mailTo = res.getString(R.string.Email2979_address);
		String subject = res.getString(R.string.Email2979_subject);
		String message = res.getString(R.string.Email2979_text);
		// The caller's own context, not the application context, is handed on for sending.
		IntentHelper.sendEmail(context, mailTo, subject, message);
	}
}
