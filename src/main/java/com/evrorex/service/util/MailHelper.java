/*
 * Opens the system chooser for composing an email and logs analytics events when it starts,
 * completes or is cancelled. sendMail stores the recipients in the singleton so that
 * intentCompleted and intentCancelled, called later, log the same recipients; a newer sendMail
 * overwrites them. sendMailFromMailTo first parses a mailto: string into recipient, subject and
 * body.
 */
package com.evrorex.service.util;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.ConfigHelper;

/**
 * 
 * Class to send mail through a chooser and log analytics events for it
 * 
 */

public class MailHelper {
	
	private static MailHelper instance = new MailHelper();
	/**
	 * Recipients of the latest sendMail; empty until the first call.
	 */
	private String lastToAddresses = "";
	
	private MailHelper(){
		
	}
	
	public static MailHelper getInstance(){
		return instance;
	}
	
	/**
	 * Get mail information through mail object 
	 * @param baseActivity
	 * @param mailObj
	 */
	public void sendMailFromMailTo(BaseActivity baseActivity, String mailObj) {
		// Strings that do not start with "mailto:" are ignored without any message.
		if (!ConvertHelper.isEmpty(mailObj) &&
			mailObj.startsWith("mailto:"))
		{
			MailTo mt = MailTo.parse(mailObj);
			sendMail(baseActivity,mt.getTo(), mt.getSubject(), mt.getBody());
		}
	}
	
	/**
	 * 
	 * @param baseActivity
	 * @param toAddresses
	 * @param subject
	 * @param body
	 */
	public void sendMail(BaseActivity baseActivity, String toAddresses, String subject, String body) {

		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { toAddresses });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		// ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email,
		// while the recipients travel in EXTRA_EMAIL.
		emailIntent.setData(Uri.parse("mailto:"));
		lastToAddresses = toAddresses;
		AnalyticsHelper.logEvent(baseActivity, "Email", "Initiated", toAddresses);
		// The result comes back to the activity's onActivityResult under request code 103.
		baseActivity.startActivityForResult(Intent.createChooser(emailIntent, ConfigHelper.localize("send_mail_message")), 103);

	}

	/**
	 * Log the analytics for performing some event.
	 * @param baseActivity
	 */
	public void intentCompleted(BaseActivity baseActivity) {
		AnalyticsHelper.logEvent(baseActivity, "Email", "Completed", lastToAddresses);
	}
	
	public void intentCancelled(BaseActivity baseActivity) {
		AnalyticsHelper.logEvent(baseActivity, "Email", "Cancelled", lastToAddresses);
	}
}
