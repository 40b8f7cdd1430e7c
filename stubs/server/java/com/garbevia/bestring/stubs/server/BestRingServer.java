package com.garbevia.bestring.stubs.server;

// Stands in for the app's own server, which cannot be had: the form posts of api.BestRingApi on
// R.string.server_url, answered from the CSV files in stubs/server/data with the app's own codecs.

import android.content.Context;
import android.net.Uri;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.CardIdentifier;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

///The server on loopback. Card holders, wristbands and declined cards are read from
///stubs/server/data/<table>.csv at each call; every transaction posted (or sent by the cloud process command)
///is kept decrypted in memory and appended to target/server-transactions.xml.
public class BestRingServer {

	public static final File DATA_DIR = new File("stubs/server/data");
	public static final File TRANSACTION_FILE = new File("target/server-transactions.xml");

	static final String APPROVED = "APPROVED";
	static final String DECLINED = "DECLINED";
	private static final String NO_UPDATES = "NO UPDATES";

	private final HttpServer server;
	private final EncryptionUtilities eu = new EncryptionUtilities();
	private final List<String> transactions = new ArrayList<String>();
	private final CloudTabs cloudTabs;
	private boolean emptyPages;

	private BestRingServer(Context context, int port) throws IOException {
		cloudTabs = new CloudTabs(context, this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	///Starts the server at the port of R.string.server_url. The context is the app (it builds BestRingTabs).
	public static BestRingServer start(Context context) throws IOException {
		return start(context, Uri.parse(context.getString(R.string.server_url)).getPort());
	}

	public static BestRingServer start(Context context, int port) throws IOException {
		return new BestRingServer(context, port);
	}

	public void stop() {
		server.stop(0);
	}

	///The decrypted XML of every transaction received, oldest first.
	public synchronized List<String> getTransactions() {
		return new ArrayList<String>(transactions);
	}

	public CloudTabs getCloudTabs() {
		return cloudTabs;
	}

	///From now on answers each card-holder and wristband page with an empty body.
	public synchronized void answerEmptyPages() {
		emptyPages = true;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		try {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
			answer = answer(exchange.getRequestURI().getPath(), form);
			if (answer == null) {
				code = 404;
				answer = "no such call";
			}
		} catch (Exception e) {
			code = 500;
			answer = "servelet exception: " + e;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String answer(String path, Map<String, String> form) throws IOException {
		switch (path) {
			case "/cloudtab":
				return cloudTabs.action(form.get("data"));
			case "/transaction":
				return transaction(form.get("data"));
			case "/declinedcards":
				return declinedCards(form.get("table"));
			case "/ccinfo":
				return cardHolders(form.get("table"), Integer.parseInt(form.get("counter")),
						Integer.parseInt(form.get("page")), Integer.parseInt(form.get("pagesize")));
			case "/rfidtags":
				return wristbands(form.get("table"), Long.parseLong(form.get("timestamp")),
						Integer.parseInt(form.get("pagestart")), Integer.parseInt(form.get("pagesize")));
			default:
				return null;
		}
	}

	///Keeps the transaction and answers as TransactionManager reads it: voids and e-mail requests are approved; a
	///card payment with no card or with a card on the event's declined list, or a wristband unknown to the event or
	///declined, is declined.
	synchronized String transaction(String encrypted) throws IOException {
		String xml = eu.decrypt(encrypted, 2);
		if (xml == null) {
			return "ERROR: TRANSACTION NOT LOGGED";
		}
		transactions.add(xml);
		TRANSACTION_FILE.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(TRANSACTION_FILE, true)) {
			out.write((xml + "\n").getBytes(StandardCharsets.UTF_8));
		}
		BestRingTransaction brt = new BestRingTransaction(xml, BestRingTransaction.FULL_TRANSACTION);
		String answer = answer(brt);
		if (brt.isTab() && APPROVED.equals(answer)) {
			cloudTabs.closePaid(brt);
		}
		return answer;
	}

	private String answer(BestRingTransaction brt) throws IOException {
		String type = brt.getTransactionType();
		if (TransactionManager.TRANS_TYPE_VOID.equals(type) || TransactionManager.TRANS_TYPE_EMAIL_ONLY.equals(type)) {
			return APPROVED;
		}
		// A transaction that names no event (a cloud tab's comp or spill) has no event lists.
		String event = brt.getEventName() == null ? "" : brt.getEventName();
		if (brt.getRFIDTagID() != null) {
			for (String[] band : rows(GeneralUtilities.getRFIDTableName(event))) {
				if (band[0].equals(brt.getRFIDTagID())) {
					return band[5].equals("1") ? DECLINED : APPROVED;
				}
			}
			return DECLINED;
		}
		if (TransactionManager.TRANS_TYPE_AUTH_CAPTURE.equals(type) && brt.getEpd() == null) {
			return DECLINED;
		}
		if (!TransactionManager.TRANS_TYPE_CASH.equals(type) && brt.getEpd() != null) {
			String number = brt.getEpd().getNumber();
			for (String[] card : rows("declined_" + event.replace(" ", "_"))) {
				if (card[0].equals(number)) {
					return DECLINED;
				}
			}
		}
		return APPROVED;
	}

	///The event's <CardIdentifier> list, slot 3: the card number encrypted as EncryptedPaymentData keeps it
	///(slot 1), the names and last four in plain text.
	private String declinedCards(String table) throws IOException {
		StringBuilder sb = new StringBuilder("<DeclinedCardList>\n");
		for (String[] card : rows("declined_" + table)) {
			sb.append(new CardIdentifier(eu.encrypt(card[0], 1), card[1], card[2],
					card[0].substring(card[0].length() - 4)).toXMLString());
		}
		sb.append("</DeclinedCardList>\n");
		return eu.encrypt(sb.toString(), 3);
	}

	///Rows ccid,number,type,expiry,lastname,emailaddress,counter above the counter sent, as CCDataUpdateService
	///stores them: the ccid is the encrypted last four and last name joined by "_", the other text fields slot 1.
	///In counter order, as the app keeps the last row's counter.
	private String cardHolders(String table, int counter, int page, int pageSize) throws IOException {
		List<String> lines = new ArrayList<String>();
		List<String[]> holders = rows(table);
		holders.sort(Comparator.comparingInt(holder -> Integer.parseInt(holder[0])));
		for (String[] holder : holders) {
			if (Integer.parseInt(holder[0]) > counter) {
				String lastFour = holder[1].substring(holder[1].length() - 4);
				lines.add(eu.encrypt(lastFour, 1) + "_" + eu.encrypt(holder[4], 1) + "," + eu.encrypt(holder[1], 1) + ","
						+ holder[2] + "," + eu.encrypt(holder[3], 1) + "," + eu.encrypt(holder[4], 1) + ","
						+ eu.encrypt(holder[5], 1) + "," + holder[0]);
			}
		}
		return page(lines, page, pageSize);
	}

	///Rows rfidtag,emailaddress,pin,status,emailfreq,declined changed after the timestamp sent, e-mail and PIN
	///slot 1, as RFIDTagListService stores them.
	private String wristbands(String table, long timestamp, int page, int pageSize) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String[] band : rows(table)) {
			if (Long.parseLong(band[6]) > timestamp) {
				lines.add(band[0] + "," + eu.encrypt(band[1], 1) + "," + eu.encrypt(band[2], 1) + "," + band[3] + ","
						+ band[4] + "," + band[5]);
			}
		}
		return page(lines, page, pageSize);
	}

	private String page(List<String> lines, int page, int pageSize) {
		int from = page * pageSize;
		if (emptyPages) {
			return "";
		}
		if (from >= lines.size()) {
			return NO_UPDATES;
		}
		return eu.encrypt(String.join("\n", lines.subList(from, Math.min(from + pageSize, lines.size()))), 1);
	}

	///The data rows of stubs/server/data/<table>.csv (none if there is no file); lines starting with # are comments.
	private List<String[]> rows(String table) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		File file = new File(DATA_DIR, table + ".csv");
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.isEmpty() && !line.startsWith("#")) {
					rows.add(line.split(",", -1));
				}
			}
		}
		return rows;
	}
}
