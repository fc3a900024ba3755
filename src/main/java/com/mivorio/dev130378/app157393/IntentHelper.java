/*
 * Static helpers that build and start intents: viewing a url, writing an email, and turning an app
 * link into in-app navigation once the link's class is found in the activity_000_classes array.
 */
package com.mivorio.dev130378.app157393;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Intents to other apps and to the app's own screens, for the web pages and Email2979.
 */
public class IntentHelper {

	/**
	 * Opens the url in the app that views it; throws ActivityNotFoundException when there is none.
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/**
	 * Opens an app link mivorio://ClassName[/asset page] on an entry of the navigation list; false
	 * when the class is not one of its entries.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		String className = activity.getPackageName() + "." + uri.getHost();
		// Only class names listed in the navigation array are opened, so a link cannot start any
		// other class.
		if (!Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(className))
			return false;
		MivorioActivity.navigateTo(activity, className, uri.getPath());
		return true;
	}

	public static void sendEmail(Context context, String to, String subject, String text) {
		// ACTION_SENDTO with a mailto uri limits the choice to email apps; the address also goes
		// in EXTRA_EMAIL for apps that read it there.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to take the intent, a short toast is shown and the exception goes no
			// further.
			Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
		}
	}
}
