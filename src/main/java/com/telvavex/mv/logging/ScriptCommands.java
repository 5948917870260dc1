/*
 * Implements script commands that start, stop and query TFTP transfers, and sends a text file as
 * e-mail over SMTP. Each tftp method checks its Command's parameters, reports any bad field
 * through reportError, and otherwise passes the work to TransferRegistry. tftpGetBytes2 reads
 * progress back from the registry's transfers list. deliverMail takes all mail settings from
 * MainMvConf; sendMail only creates an EmailSender.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.util.AddressUtils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ScriptCommands {

	int mode;
	int retries;

	ScriptCommands(CtrlWindow context, int mode, int retries) {
		this.mode = mode;
		this.retries = retries;
	}

	/**
	 * Parameters are split on spaces into up to nine fields: mode, address and wait flag first. A
	 * server then takes port, timeout and retries; a client takes path, from and to, then port,
	 * timeout and retries.
	 */
	public static int tftpStart2(CtrlWindow c, Command x) {
		boolean waitWindows = true;
		long[] h = new long[1];
		String[] vars;
		// The target must be a $ variable, and at least three fields are needed.
		if ((x.resultIndex == '\0') || (x.params == null) || (x.targetVar == null) || (x.targetVar.charAt(0) != '$') || ((vars = AddressUtils.splitFields(' ', x.params, 9)) == null) || (vars.length < 3)) {
			return x.reportError(c, "syntax should be : reg=tftpStart(.....);");
		}
		int len = vars.length;
		StringBuffer mode = new StringBuffer(0);
		StringBuffer address = new StringBuffer(0);
		if (!c.quoteInto(vars[0], mode) || !c.quoteInto(vars[1], address)) {
			return x.reportError(c, "tftpStart - error in first two params");
		}
		// Only WAITWIN, in any letter case, sets waitWindows; any other third field clears it.
		if (vars[2].equalsIgnoreCase("WAITWIN")) {
			waitWindows = true;
		}
		else {
			waitWindows = false;
		}
		// A mode starting with S or s starts a server; any other mode starts a client.
		if ((mode.charAt(0) == 'S') || (mode.charAt(0) == 's')) {
			int port;
			int timeout;
			int retries;
			// h is shared: each parseNumber overwrites h[0], and that value is read right after
			// its own parse.
			if ((len > 3) && !c.parseNumber(vars[3], h)) {
				return x.reportError(c, "tftpStart, server,  error in port");
			}
			// Missing trailing fields take the defaults port 69, timeout 5 and retries 3. For
			// example, four fields with 1069 last give port 1069, timeout 5 and retries 3.
			port = (len > 3) ? (int)h[0] : 69;
			if ((len > 4) && !c.parseNumber(vars[4], h)) {
				return x.reportError(c, "tftpStart, server,  error in timeout");
			}
			timeout = (len > 4) ? (int)h[0] : 5;
			if ((len > 5) && !c.parseNumber(vars[5], h)) {
				return x.reportError(c, "tftpStart, server,  error in retries");
			}
			retries = (len > 5) ? (int)h[0] : 3;
			TransferRegistry.startServer(port, address.toString(), timeout, retries, c, x, waitWindows);
		}
		else {
			StringBuffer path = new StringBuffer(0);
			StringBuffer from = new StringBuffer(0);
			StringBuffer to = new StringBuffer(0);
			int port;
			int timeout;
			int retries;
			// A client needs at least six fields; its numeric fields start at index 6 and default
			// the same way.
			if ((len < 6) || !c.quoteInto(vars[3], path) || !c.quoteInto(vars[4], from) || !c.quoteInto(vars[5], to)) {
				return x.reportError(c, "tftpStart, client,  error first 6 parameters");
			}
			if ((len > 6) && !c.parseNumber(vars[6], h)) {
				return x.reportError(c, "tftpStart, client, error in port");
			}
			port = (len > 6) ? (int)h[0] : 69;
			if ((len > 7) && !c.parseNumber(vars[7], h)) {
				return x.reportError(c, "tftpStart, client, error in timeout");
			}
			timeout = (len > 7) ? (int)h[0] : 5;
			if ((len > 8) && !c.parseNumber(vars[8], h)) {
				return x.reportError(c, "tftpStart, client, error in retries");
			}
			retries = (len > 8) ? (int)h[0] : 3;
			TransferRegistry.startClient(port, address.toString(), timeout, retries, path.toString(), from.toString(), to.toString(), c, x, waitWindows);
		}
		// Returns -1 after starting, where the other tftp commands here return 1.
		return -1;
	}

	/**
	 * Stops the transfer whose handle is the value of the $ variable given as the only parameter.
	 */
	public static int tftpStop2(CtrlWindow c, Command x) {
		long[] h = new long[1];
		int handle;
		if ((x.params == null) || (x.params.charAt(0) != '$') || !c.parseNumber(x.params, h)) {
			return x.reportError(c, "syntax should be : tftpStop(reghandle);");
		}
		handle = (int)h[0];
		TransferRegistry.stopTransfer(handle);
		return 1;
	}

	/**
	 * Copies a transfer's lastBlock and bytesTransferred into script variables. vars[0] holds the
	 * handle and vars[1] names a variable by number: with $12, variables[12] receives lastBlock.
	 */
	public static int tftpGetBytes2(CtrlWindow c, Command x) {
		long[] h = new long[1];
		int[] nHandleR = new int[1];
		String[] vars;
		int handle;
		int startAddr_result_index;
		long startAddr;
		int nBytes;
		Variable returnVar;
		// The number after $ must be greater than zero.
		if ((x.targetVar == null) || (x.params == null) || ((vars = AddressUtils.splitFields(' ', x.params, 2)) == null) || (vars.length < 2) || !c.parseNumber(vars[0], h) || (vars[1].charAt(0) != '$') || ((startAddr_result_index = (int)AddressUtils.parseNumberDefault(vars[1].substring(1))) <= 0)) {
			return x.reportError(c, "syntax should be : n_bytes=tftpGetBytes(reghandle result);");
		}
		handle = (int)h[0];
		startAddr = 0;
		nBytes = 0;
		// An unknown handle, or no transfers list at all, leaves both values at 0.
		for (int j = 0; TransferRegistry.transfers != null && j < TransferRegistry.transfers.size(); j++) {
			Transfer session = (Transfer)TransferRegistry.transfers.elementAt(j);
			if (session.id == handle) {
				startAddr = session.lastBlock;
				nBytes = session.bytesTransferred;
				break;
			}
		}

		// A ^ target is resolved and set with type code 2, and a $ target goes to
		// variables[resultIndex]. Any other target receives nothing, but startAddr is still
		// stored.
		if (x.targetVar.charAt(0) == '^') {
			returnVar = c.resolveValue(x.targetVar, true, nHandleR);
			if (returnVar != null) {
				returnVar.data.setValue(nBytes, (short)2);
			}
		}
		else if (x.targetVar.charAt(0) == '$') {
			c.variables[x.resultIndex] = nBytes;
		}
		c.variables[startAddr_result_index] = startAddr;
		return 1;
	}

	/**
	 * Creates an EmailSender with the two trailing arguments null and keeps no reference to it.
	 */
	public static void sendMail(String path, String recipient, String subject) {
		new EmailSender(path, recipient, subject, null, null);
	}

	/**
	 * Sends the file at path as the plain-text body to one recipient. Returns 0 on success and 1
	 * on any failure.
	 */
	static int deliverMail(String path, String recipient, String subject) {
		boolean error = false;

		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		// The SMTP host is read from MainMvConf.trapAddress.
		props.put("mail.smtp.host", MainMvConf.trapAddress);
		props.put("mail.smtp.port", "" + MainMvConf.smtpPort);
		// A nonzero smtpSecurity enables STARTTLS, and a nonzero smtpAuth turns on SMTP
		// authentication through a MailAuthenticator.
		if (MainMvConf.smtpSecurity != 0) {
			props.put("mail.smtp.starttls.enable", "true");
		}

		MailAuthenticator auth = null;
		if (MainMvConf.smtpAuth != 0) {
			props.put("mail.smtp.auth", "true");
			auth = new MailAuthenticator();
		}
		// auth stays null when authentication is off, and Session.getInstance accepts that.
		Session mailSession = Session.getInstance(props, auth);

		Transport transport = null;
		try {
			transport = mailSession.getTransport();
			MimeMessage message = new MimeMessage(mailSession);
			final String body = com.telvavex.mv.kernel.FileUtil.readFile(path);
			message.setText(body);

			message.setFrom(new InternetAddress(MainMvConf.fromAddress));
			InternetAddress[] toAddress = new InternetAddress[1];
			toAddress[0] = new InternetAddress(recipient);
			message.setRecipients(Message.RecipientType.TO, toAddress);
			message.setSubject(subject);

			transport.connect();
			// The recipients are read back from the message, so the single TO address set above is
			// used.
			transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));

		}
		catch (Exception e) {
			// Failures, including an unreadable body file, go to ServiceRouter.postMessage at
			// level 1, and also to standard output when spareZ is set.
			error = true;
			String errmsg = "Could not e-mail:" + e;
			if (MainMvConf.spareZ) {
				System.out.println(errmsg);
			}
			ServiceRouter.postMessage(errmsg, 1);
		}
		// transport is null only if getTransport failed; errors from close are ignored.
		if (null != transport) {
			try {
				transport.close();
			}
			catch (Exception e) {
			}
		}
		return error ? 1 : 0;
	}
}
