// Stand-in for the push server: register, updateUser, chat1v1, chat1vN, feedBack; delivery over XMPP (prosody, stubs/prosody.cfg.lua).
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * A push user is an XMPP account (name = user id, password = the md5 the client sends). A message goes to
 * &lt;user&gt;@localhost/lbs as an IQ &lt;notification xmlns="pushserver:iq:notification"&gt; whose uri
 * ("&lt;id&gt;;&lt;sender&gt;") the receiver hands back by feedBack.
 */
public class Push {

	/** Messages one user may send a minute. */
	public static final int LIMIT = 20;
	private static final String HOST = "localhost", RESOURCE = "lbs", API_KEY = "1234567890", SELF = "push";

	private final Server s;
	// push user -> password
	private final Map<String, String> accounts = new HashMap<String, String>();
	// {id, from, to, body, time (ms), delivered}
	private final List<JSONObject> sent = new ArrayList<JSONObject>();
	private final String resource = "push-" + UUID.randomUUID();
	private XMPPConnection session;

	Push(Server server) {
		s = server;
		put("register", this::register);
		put("updateUser", this::updateUser);
		put("chat1v1", this::chat1v1);
		put("chat1vN", this::chat1vN);
		put("feedBack", this::feedBack);
	}

	/** One call at a time; no XMPP server or a failing prosodyctl answers 0. */
	private void put(String name, Server.Api a) {
		s.push.put(name, q -> {
			synchronized (this) {
				try {
					return a.call(q);
				} catch (XMPPException | IOException | IllegalStateException e) {
					return Server.answer(0, e.toString());
				}
			}
		});
	}

	/** key = md5(yyyy-MM-dd + name), as MessageManager makes it. */
	private static boolean keyOk(Server.Req q, String name) {
		return !name.isEmpty() && q.s("key").equals(Server.md5(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + name));
	}

	private JSONObject register(Server.Req q) throws Exception {
		String name = q.s("username"), pass = q.s("password");
		if (!keyOk(q, name) || pass.isEmpty()) {
			return Server.answer(0, null);
		}
		account(name, pass);
		return Server.answer(accounts.put(name, pass) == null ? 1 : 2, null);
	}

	private JSONObject updateUser(Server.Req q) throws Exception {
		String name = q.s("username"), pass = q.s("newPassword"), old = accounts.get(name);
		if (!keyOk(q, name) || pass.isEmpty()) {
			return Server.answer(0, null);
		}
		if (old == null || old.equals(pass)) {
			return Server.answer(old == null ? -1 : 2, null);
		}
		if (!old.equals(q.s("oldPassword"))) {
			return Server.answer(0, null);
		}
		account(name, pass);
		accounts.put(name, pass);
		return Server.answer(1, null);
	}

	private JSONObject chat1v1(Server.Req q) throws Exception {
		String from = q.s("fromUser");
		return Server.answer(keyOk(q, from) && !q.s("body").isEmpty() ? deliver(from, q.s("toUser"), q.s("body")) : 0, null);
	}

	/** toUser: ids joined by ","; answers 1 when every one was sent to, else the first other code. */
	private JSONObject chat1vN(Server.Req q) throws Exception {
		String from = q.s("fromUser");
		if (!keyOk(q, from) || q.s("body").isEmpty()) {
			return Server.answer(0, null);
		}
		int code = 1;
		for (String to : q.s("toUser").split(",")) {
			int c = deliver(from, to.trim(), q.s("body"));
			code = code == 1 ? c : code;
		}
		return Server.answer(code, null);
	}

	/** backInfo is the uri of a notification: the receiver (fromUser) confirms it arrived. */
	private JSONObject feedBack(Server.Req q) throws Exception {
		String user = q.s("fromUser"), id = q.s("backInfo").split(";")[0];
		if (!keyOk(q, user)) {
			return Server.answer(0, null);
		}
		for (JSONObject m : sent) {
			if (m.getString("id").equals(id) && m.getString("to").equals(user)) {
				m.put("delivered", true);
				return Server.answer(1, null);
			}
		}
		return Server.answer(-1, null);
	}

	/** 1 sent; -1 not a push user; -3 LIMIT reached this minute; -2 not online; 0 no answer from the XMPP side. */
	private int deliver(String from, String to, String body) throws Exception {
		if (!accounts.containsKey(to)) {
			return -1;
		}
		long now = System.currentTimeMillis();
		int n = 0;
		for (JSONObject m : sent) {
			n += m.getString("from").equals(from) && m.getLong("time") > now - 60000 ? 1 : 0;
		}
		if (n >= LIMIT) {
			return -3;
		}
		// a client answers a ping (even with an error of its own); prosody answers service-unavailable for a resource not online
		String jid = to + "@" + HOST + "/" + RESOURCE;
		XMPPConnection c = session();
		IQ ping = iq(IQ.Type.GET, jid, "<ping xmlns=\"urn:xmpp:ping\"/>");
		PacketCollector answer = c.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		c.sendPacket(ping);
		IQ r = (IQ) answer.nextResult(SmackConfiguration.getPacketReplyTimeout());
		answer.cancel();
		if (r == null || r.getError() != null && "service-unavailable".equals(r.getError().getCondition())) {
			return r == null ? 0 : -2;
		}
		String id = "" + s.nextId();
		c.sendPacket(iq(IQ.Type.SET, jid, "<notification xmlns=\"pushserver:iq:notification\">" + el("id", id)
				+ el("apiKey", API_KEY) + el("title", to) + el("message", body) + el("uri", id + ";" + from) + "</notification>"));
		sent.add(new JSONObject().put("id", id).put("from", from).put("to", to).put("body", body).put("time", now).put("delivered", false));
		return 1;
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + StringUtils.escapeForXML(text) + "</" + name + ">";
	}

	private static IQ iq(IQ.Type type, String to, final String child) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return child;
			}
		};
		iq.setType(type);
		iq.setTo(to);
		return iq;
	}

	/** This server's own XMPP session (account "push", a resource of its own, so that several servers may share prosody). */
	private XMPPConnection session() throws Exception {
		if (session == null || !session.isAuthenticated()) {
			account(SELF, SELF);
			session = connection();
			session.login(SELF, SELF, resource);
		}
		return session;
	}

	/**
	 * Makes the account by in-band registration; where prosody has it already (an earlier run, another server)
	 * sets its password with prosodyctl.
	 */
	private static void account(String name, String pass) throws Exception {
		XMPPConnection c = connection();
		try {
			c.getAccountManager().createAccount(name, pass);
		} catch (XMPPException e) {
			if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) {
				throw e;
			}
			Process p = new ProcessBuilder("prosodyctl", "--config", "stubs/prosody.cfg.lua", "register", name, HOST, pass)
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("prosodyctl register " + name + ": " + p.exitValue());
			}
		} finally {
			c.disconnect();
		}
	}

	private static XMPPConnection connection() throws XMPPException {
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1",
				Integer.parseInt(System.getProperty("lbs.xmpp.port", "15222")), HOST);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		cc.setReconnectionAllowed(false);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		return c;
	}
}
