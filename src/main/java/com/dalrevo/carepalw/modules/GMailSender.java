/*
 * Wraps one authenticated SMTP session, built in the constructor, and sends single-part HTML mails
 * through it.
 */
package com.dalrevo.carepalw.modules;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends an HTML mail through the Gmail SMTP server (smtp.gmail.com:587, STARTTLS when offered),
 * logged in as the given user.
 */
public class GMailSender {

	/**
	 * Built once and reused by every sendMail call.
	 */
	private final Session mSession;

	public GMailSender(final String pUser, final String pPassword) {
		Properties vProps = new Properties();
		vProps.put("mail.smtp.host", "smtp.gmail.com");
		vProps.put("mail.smtp.port", "587");
		vProps.put("mail.smtp.auth", "true");
		vProps.put("mail.smtp.starttls.enable", "true");
		// The captured user and password are returned whenever the server asks for a login.
		mSession = Session.getInstance(vProps, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(pUser, pPassword);
			}
		});
	}

	/**
	 * pRecipients holds one address or several split by commas.
	 */
	public synchronized void sendMail(String pSubject, String pBody, String pSender, String pRecipients) throws MessagingException {
		MimeMessage vMessage = new MimeMessage(mSession);
		// The From address is pSender, which is given per call and may differ from the login user.
		vMessage.setFrom(new InternetAddress(pSender));
		vMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(pRecipients));
		vMessage.setSubject(pSubject);
		vMessage.setSentDate(new Date());
		// The body goes out as one HTML part in UTF-8, with no attachments.
		vMessage.setContent(pBody, "text/html; charset=utf-8");
		Transport.send(vMessage);
	}
}
