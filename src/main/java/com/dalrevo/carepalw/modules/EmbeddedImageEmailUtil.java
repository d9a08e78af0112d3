/*
 * Sends one HTML mail with images embedded as inline MIME parts over authenticated SMTP. Each call
 * builds its own mail session.
 */
package com.dalrevo.carepalw.modules;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends an HTML mail whose images travel inline: each entry of pInlineImages maps a content ID,
 * which the HTML can name as "cid:ID", to the path of an image file.
 */
public class EmbeddedImageEmailUtil {

	public static void send(String pHost, String pPort, final String pUserName, final String pPassword, String pToAddress,
			String pSubject, String pHtmlBody, Map<String, String> pInlineImages) throws MessagingException, IOException {
		Properties vProps = new Properties();
		vProps.put("mail.smtp.host", pHost);
		vProps.put("mail.smtp.port", pPort);
		vProps.put("mail.smtp.auth", "true");
		vProps.put("mail.smtp.starttls.enable", "true");
		// The authenticator hands back the given user and password whenever the server asks for a
		// login.
		Session vSession = Session.getInstance(vProps, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(pUserName, pPassword);
			}
		});

		MimeMessage vMessage = new MimeMessage(vSession);
		// The login user name is also the From address, so it must parse as a mail address, or an
		// AddressException is thrown.
		vMessage.setFrom(new InternetAddress(pUserName));
		// InternetAddress.parse accepts a comma-separated list of addresses.
		vMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(pToAddress));
		vMessage.setSubject(pSubject);
		vMessage.setSentDate(new Date());

		// A "related" multipart ties the HTML and its images together, so cid: references resolve
		// within the message.
		MimeMultipart vMultipart = new MimeMultipart("related");
		MimeBodyPart vHtmlPart = new MimeBodyPart();
		vHtmlPart.setContent(pHtmlBody, "text/html; charset=utf-8");
		// The HTML part goes first because the first part of a related multipart is its root. An
		// empty image map leaves the HTML as the only part.
		vMultipart.addBodyPart(vHtmlPart);
		for (Map.Entry<String, String> vImage : pInlineImages.entrySet()) {
			MimeBodyPart vImagePart = new MimeBodyPart();
			// attachFile reads the file at the given path and throws IOException when that file
			// can't be read.
			vImagePart.attachFile(vImage.getValue());
			// MIME wants the Content-ID inside angle brackets: the key "logo" becomes "<logo>",
			// which the HTML names as "cid:logo".
			vImagePart.setContentID("<" + vImage.getKey() + ">");
			vImagePart.setDisposition(MimeBodyPart.INLINE);
			vMultipart.addBodyPart(vImagePart);
		}
		vMessage.setContent(vMultipart);
		// Transport.send connects, sends and closes, and throws MessagingException on any failure.
		Transport.send(vMessage);
	}
}
