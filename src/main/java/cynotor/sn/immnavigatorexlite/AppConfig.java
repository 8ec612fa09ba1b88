/*
 * Runs one XMPP account session on Smack and turns what arrives into roster rows, Handler messages
 * and broadcasts. connect() builds and logs in a connection, registers the stanza, subscribe and
 * roster listeners, fills actv5's static roster data through loadRoster and only then sends the
 * own presence. Later network sends go through queue onto one shared single-thread worker, while
 * the writes to actv5.contacts, actv5.mapItems and rosterNames happen on the main thread. Incoming
 * app messages reach onMessage on the main thread and own positions from the LocationManager reach
 * onFix; both report out through deliver to a registered Handler and through broadcast, which
 * holds backendEvent broadcasts until attachService has run. The connection field is set to null
 * before an old connection is closed, so that connection's listeners know they are no longer
 * current.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntries;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.io.Serializable;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The XMPP session (Smack): the connection to the server of the jid's domain, the roster data of
 * actv5, the own location updates and the app's own messages between two instances of this app.
 * Wire format of the app messages: an element <imm xmlns="urn:xmpp:cynotor:immnavigator:0"
 * type="..."> in a message; "locreq" (headline, empty), "loc" (headline, attributes lat and lon),
 * "place" (chat, body = title, children title/address/phone/lat/lon/photo) and "photo" (chat,
 * body = text, child photo = Base64 JPEG). A chat message without that element is a plain text.
 */
public class AppConfig {
	/**
	 * Shared by all sessions: values below 2 allow location updates, answers to position requests
	 * and single requests, and 2 or more turns all three off; the starting -1 counts as allowed.
	 */
	public static int locationMode = -1;
	/**
	 * Tried in this order by startLocationUpdates and requestMyLocation; startLocationUpdates
	 * needs at least one of them to exist on the device.
	 */
	public static String[] locationProviders = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	/**
	 * Newest accepted own position, static so every instance sees it; answerLocation prefers it
	 * over asking AppUtils for one.
	 */
	public static Location lastFix = null;

	/**
	 * Name and namespace of the app's own extension element; messageListener looks it up by
	 * exactly this pair.
	 */
	static final String NS = "urn:xmpp:cynotor:immnavigator:0";
	static final String ELEMENT = "imm";
	/**
	 * Resource sent at login, so the full jid of this client ends with "/IMMNavigator".
	 */
	static final String RESOURCE = "IMMNavigator";
	/**
	 * The host is whatever address InetAddress.getByName gives for the jid's domain, so a server
	 * must listen on that address at this port.
	 */
	static final int PORT = 5222;
	/**
	 * Read and set only under the class lock in connect(), so AndroidSmackInitializer runs once
	 * for all instances.
	 */
	private static boolean smackReady = false;

	/**
	 * Milliseconds of the last inbound stanza, login or answered ping; volatile because Smack's
	 * threads write it.
	 */
	public volatile long lastActivityTime = 0;
	public Location lastLocation = null;
	public String lastError = null;
	/**
	 * Jid to displayed nick; filled from the roster and updated on the main thread by loadRoster
	 * and onEntry.
	 */
	public HashMap<String,String> rosterNames = new HashMap<String,String>();

	private final String jid;
	private final String password;
	private Context context = null;
	private myservice service = null;
	/**
	 * Receives code 2 positions of contacts; locationHandler gets code 1 own positions,
	 * rosterHandler gets roster codes 3, 4, 6, 13, 14 and 15.
	 */
	private volatile Handler handler;
	private volatile Handler locationHandler = null;
	private volatile Handler rosterHandler = null;
	/**
	 * Set only after a successful login and cleared before any close, so every sender that finds
	 * it null returns without sending.
	 */
	private volatile XMPPTCPConnection connection = null;
	/** true between connect() and logout()/disconnect(): a lost link is then reported (333) */
	private volatile boolean wanted = false;
	/**
	 * After a first successful login, a later credential rejection also ends the session with
	 * messageEvent 12 instead of only throwing.
	 */
	private volatile boolean loggedInOnce = false;
	/**
	 * True only after startLocationUpdates registered at least one provider; ensureConnected
	 * restarts updates when it is false.
	 */
	private volatile boolean updatesRunning = false;
	/**
	 * Set by onCameraLaunched and cleared by ensureConnected.
	 */
	private volatile boolean capturing = false;
	/** backendEvent has only the service as listener: events are held until it attaches */
	private boolean serviceListening = false;
	/**
	 * Pairs of {code, data} waiting for attachService; like serviceListening it is touched only on
	 * the main thread, which is why neither needs locking.
	 */
	private final List<Object[]> held = new ArrayList<Object[]>();
	/**
	 * One of "chat", "away" or "dnd"; buildPresence maps anything other than away and dnd to an
	 * available presence.
	 */
	private volatile String presenceMode = "chat";
	private volatile String statusMessage = null;
	/**
	 * Hex SHA-1 of the own avatar, announced in every presence; null leaves the
	 * vcard-temp:x:update element out.
	 */
	private volatile String avatarHash = null;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One static daemon thread for all instances: queued network work runs one job at a time in
	 * submission order, even across sessions, and never keeps the process alive.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AppConfig-worker");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Last photo hash seen per contact jid; the empty string marks a vCard load already started by
	 * refresh.
	 */
	private final Map<String,String> avatarHashes = new ConcurrentHashMap<String,String>();
	/**
	 * Jids whose locreq is queued but not yet sent; a second requestLocation for the same jid in
	 * that window is dropped.
	 */
	private final Set<String> pendingAsks = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
	/** jids invited in this session whose answer has not come yet */
	private final Set<String> invited = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
	/**
	 * Time of the last code 8 report per jid, used for the 60 s limit in onMessage; read and
	 * written on the main thread only.
	 */
	private final HashMap<String,Long> lastAskReported = new HashMap<String,Long>();

	/**
	 * Seeds the mode, status text and avatar hash from actv5.accountInfo, so the first presence
	 * after connect already carries them.
	 */
	public AppConfig(String jid, String password, Handler handler) {
		this.jid = jid;
		this.password = password;
		this.handler = handler;
		ServerSettings account = actv5.accountInfo;
		if (account != null) {
			statusMessage = account.getStatusMessage();
			// The mode follows the account's icon; any other icon keeps "chat".
			if (account.getIcon() == R.drawable.im_away) presenceMode = "away";
			else if (account.getIcon() == R.drawable.im_dnd) presenceMode = "dnd";
			try {
				// A hashing failure is only logged and leaves avatarHash null, so presences go out
				// without the photo hash.
				if (account.getAvatar() != null)
					avatarHash = digestToString(MessageDigest.getInstance("SHA-1").digest(account.getAvatar()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Lowercase hex, two digits per byte (a SHA-1 digest gives 40 characters). */
	public static String digestToString(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// Shift and mask split each byte into two nibbles; for 0x3A they give 3 and 10,
			// written "3a", and for the negative byte 0xF0 the mask turns -1 into 15, written "f".
			sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(digest[i] & 0xf, 16));
		}
		return sb.toString();
	}

	public void setContext(Context context) {
		// Needed by broadcast, rowOf, the location methods and message storage; while it is null
		// broadcasts are dropped and location calls return early.
		this.context = context;
	}

	/** The service listens on backendEvent from now on: what came before (e.g. an invitation or a chat
	 * message the server kept while offline, delivered during connect()) is sent now. */
	public void attachService(myservice service) {
		this.service = service;
		// The flush runs on the main thread, where held is used, and after broadcasts posted
		// earlier, which are held first and then sent, so arrival order is kept.
		mainHandler.post(new Runnable() {
			public void run() {
				serviceListening = true;
				for (Object[] e : held) broadcast(messageEventReceiver.backendEvent, (Integer) e[0], e[1]);
				held.clear();
			}
		});
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setLocationHandler(Handler handler) {
		this.locationHandler = handler;
	}

	public void registerRosterHandler(Handler handler) {
		this.rosterHandler = handler;
	}

	public void postMessage(int what, Object obj) {
		// Dropped without error while no roster handler is registered.
		deliver(rosterHandler, what, obj);
	}

	public HashMap<String,String> getNicknames() {
		// Returns the live map, so callers see every later rename.
		return rosterNames;
	}

	////////////////////////////// connection //////////////////////////////

	/**
	 * Connects and logs in, then loads the roster into actv5.contacts, actv5.mapItems and
	 * rosterNames and sends the own presence. On failure lastError holds "disconnect8 ..." for
	 * rejected credentials, "disconnect14 ..." for expired ones, else the error text.
	 */
	public void connect() throws Exception {
		// wanted goes up before connecting, so a failure that is not a credential rejection leaves
		// it true and checkConnection or ensureConnected later reports 333.
		wanted = true;
		lastError = null;
		XMPPTCPConnection old = connection;
		// Clearing the field before closing makes the old connection's closed-on-error listener
		// see fc != connection and stay silent.
		connection = null;
		close(old);
		XMPPTCPConnection c = null;
		try {
			synchronized (AppConfig.class) {
				if (!smackReady) {
					new AndroidSmackInitializer().initialize();
					smackReady = true;
				}
			}
			EntityBareJid me = JidCreate.entityBareFrom(jid.trim());
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
					.setUsernameAndPassword(me.getLocalpart().toString(), password)
					.setXmppDomain(me.asDomainBareJid())
					.setHostAddress(InetAddress.getByName(me.getDomain().toString()))
					.setPort(PORT)
					.setResource(RESOURCE)
					.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
					.setSendPresence(false)
					.build();
			c = new XMPPTCPConnection(config);
			// Every IQ reply, including the roster reload, roster sets and vCard loads, waits at
			// most 15 s.
			c.setReplyTimeout(15000);
			final XMPPTCPConnection fc = c;
			final Roster roster = Roster.getInstanceFor(c);
			// The roster is loaded by the explicit reloadAndWait below instead, so loadRoster has
			// all entries before the own presence goes out.
			roster.setRosterLoadedAtLogin(false);
			// Registered before connect(), so requests the server delivers right after login are
			// already handled.
			roster.addSubscribeListener(subscribeListener);
			c.addConnectionListener(new AbstractConnectionListener() {
				@Override
				public void connectionClosedOnError(Exception e) {
					if (fc == connection) onConnectionLost(e);
				}
			});
			// A synchronous listener that accepts every stanza, so any traffic from the server
			// refreshes lastActivityTime.
			c.addSyncStanzaListener(touchListener, new StanzaFilter() {
				public boolean accept(Stanza stanza) {
					return true;
				}
			});
			c.addAsyncStanzaListener(messageListener, StanzaTypeFilter.MESSAGE);
			// Only subscribed and unsubscribed presences reach answerListener.
			c.addAsyncStanzaListener(answerListener, new OrFilter(PresenceTypeFilter.SUBSCRIBED, PresenceTypeFilter.UNSUBSCRIBED));
			c.connect();
			c.login();
			// Published only once login succeeded; errors raised during connect or login never
			// reach onConnectionLost because fc is not yet current.
			connection = c;
			lastActivityTime = System.currentTimeMillis();
			roster.reloadAndWait();
			// Hands the current entries to loadRoster and registers rosterListener for later
			// changes.
			roster.getEntriesAndAddListener(rosterListener(roster), new RosterEntries() {
				public void rosterEntries(Collection<RosterEntry> entries) {
					loadRoster(roster, entries);
				}
			});
			c.sendStanza(buildPresence());
			loggedInOnce = true;
		} catch (SASLErrorException e) {
			SASLError error = e.getSASLFailure().getSASLError();
			// credentials_expired gives "disconnect14 ", every other SASL error gives "disconnect8
			// ", each followed by the exception text.
			lastError = (error == SASLError.credentials_expired ? "disconnect14 " : "disconnect8 ") + e.getMessage();
			connection = null;
			close(c);
			// A rejection after an earlier successful login ends the session without a 333
			// reconnect and posts messageEvent 12; a first login only rethrows.
			if (loggedInOnce) {
				wanted = false;
				post(messageEventReceiver.messageEvent, 12, null);
			}
			throw e;
		} catch (Exception e) {
			// The half-built connection is closed and the exception rethrown to the caller.
			lastError = e.toString();
			connection = null;
			close(c);
			throw e;
		}
	}

	/** Closes the connection; nothing happens when it is already closed. */
	public void disconnect() {
		// Clearing wanted and connection first keeps both onConnectionLost and checkConnection
		// from reporting this close as a lost link.
		wanted = false;
		XMPPTCPConnection c = connection;
		connection = null;
		close(c);
	}

	public void logout() {
		// Location updates stop before the link closes.
		stopLocationUpdates();
		disconnect();
	}

	/** After a service-side login: what a UI login starts. */
	public void start() {
		// Like startLocationUpdates it may throw when permission or a provider is missing.
		if (locationMode < 2) startLocationUpdates();
	}

	/** Verifies the link with an XMPP ping; a dead link is reported as 333. */
	public void checkConnection() {
		// Nothing is checked or reported while no session is wanted.
		if (!wanted) return;
		XMPPTCPConnection c = connection;
		boolean alive = false;
		try {
			// Alive needs an authenticated connection and a server ping answered within 10000 ms;
			// any exception counts as dead.
			alive = c != null && c.isAuthenticated() && PingManager.getInstanceFor(c).pingMyServer(false, 10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (alive) lastActivityTime = System.currentTimeMillis();
		else reportLost();
	}

	public void keepAlive() {
		XMPPTCPConnection c = connection;
		// Unlike checkConnection, a missing link or failed ping reports nothing here; only success
		// refreshes lastActivityTime.
		if (c == null || !c.isAuthenticated()) return;
		try {
			if (PingManager.getInstanceFor(c).pingMyServer(false, 10000))
				lastActivityTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The app goes to the background for the camera on purpose; ensureConnected() ends it. */
	public void onCameraLaunched() {
		capturing = true;
	}

	/** Reconnects (333) when the link dropped and makes sure location updates run. */
	public void ensureConnected() {
		try {
			capturing = false;
			XMPPTCPConnection c = connection;
			// A wanted session without an authenticated link is reported as 333; the Throwable
			// catch keeps a failing startLocationUpdates from escaping.
			if (wanted && (c == null || !c.isAuthenticated())) reportLost();
			if (locationMode < 2 && !updatesRunning) startLocationUpdates();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	private void onConnectionLost(Exception e) {
		// a session that is no longer the app's (replaced by a new login) just ends
		if (!wanted || actv5.imSession != this) return;
		// A conflict stream error clears wanted and posts 12 rather than 333, so this client does
		// not reconnect against the other login.
		if (e instanceof XMPPException.StreamErrorException
				&& ((XMPPException.StreamErrorException) e).getStreamError().getCondition() == StreamError.Condition.conflict) {
			// another login of this account took the session over: log in again by hand
			wanted = false;
			post(messageEventReceiver.messageEvent, 12, null);
		} else
			reportLost();
	}

	private void reportLost() {
		post(messageEventReceiver.backendEvent, 333, null);
	}

	/**
	 * Disconnecting writes to the socket, which Android does not allow on the main thread, so
	 * there the close is handed to the worker.
	 */
	private void close(final XMPPTCPConnection c) {
		if (c == null) return;
		Runnable r = new Runnable() {
			public void run() {
				try {
					c.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) queue(r);
		else r.run();
	}

	////////////////////////////// presence //////////////////////////////

	public void setPresenceMode(String mode) {
		// Stored even while offline, so the next presence, at the latest after connect, carries
		// it.
		presenceMode = mode;
		sendPresence();
	}

	public void sendStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
		sendPresence();
	}

	/** Resends the presence and refreshes the contacts' states and avatars. */
	public void refresh() {
		final XMPPTCPConnection c = connection;
		if (c == null) return;
		queue(new Runnable() {
			public void run() {
				send(c, buildPresence());
				Roster roster = Roster.getInstanceFor(c);
				for (RosterEntry e : roster.getEntries()) {
					final String j = e.getJid().toString();
					final Presence p = roster.getPresence(e.getJid());
					mainHandler.post(new Runnable() {
						public void run() {
							onPresence(j, p);
						}
					});
					if (!avatarHashes.containsKey(j)) {
						// The empty marker stops repeated refreshes from reloading; a real hash
						// from checkAvatar still differs from it and loads again.
						avatarHashes.put(j, "");
						loadAvatar(c, j);
					}
				}
			}
		});
	}

	/** Publishes the avatar as the vCard photo and announces its hash in the presence. */
	public void sendAvatar(final String base64, String sha1Hex) {
		// Kept even when offline or without image data, so the next presence announces it.
		avatarHash = sha1Hex;
		final XMPPTCPConnection c = connection;
		if (c == null || base64 == null) return;
		queue(new Runnable() {
			public void run() {
				try {
					VCardManager vm = VCardManager.getInstanceFor(c);
					VCard vcard;
					try {
						vcard = vm.loadVCard();
					} catch (XMPPException.XMPPErrorException e) {
						// An error reply to loading the own vCard starts from an empty one; any
						// other failure skips the save.
						vcard = new VCard();
					}
					byte[] bytes = Base64Codec.decode(base64.toCharArray());
					// PNG data begins with 0x89 followed by "PNG", so bytes 1 to 3 decide;
					// everything else is labelled JPEG.
					boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
					vcard.setAvatar(bytes, png ? "image/png" : "image/jpeg");
					vm.saveVCard(vcard);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent after the save attempt even when it failed, announcing the new hash.
				send(c, buildPresence());
			}
		});
	}

	private void sendPresence() {
		final XMPPTCPConnection c = connection;
		if (c == null) return;
		queue(new Runnable() {
			public void run() {
				send(c, buildPresence());
			}
		});
	}

	private Presence buildPresence() {
		// Always type available; "chat" becomes Mode.available, not Mode.chat.
		Presence p = new Presence(Presence.Type.available);
		if ("away".equals(presenceMode)) p.setMode(Presence.Mode.away);
		else if ("dnd".equals(presenceMode)) p.setMode(Presence.Mode.dnd);
		else p.setMode(Presence.Mode.available);
		// An empty status text is left out of the presence.
		if (statusMessage != null && statusMessage.length() > 0) p.setStatus(statusMessage);
		if (avatarHash != null)
			p.addExtension(StandardExtensionElement.builder("x", "vcard-temp:x:update").addElement("photo", avatarHash).build());
		return p;
	}

	////////////////////////////// roster //////////////////////////////

	/** Called on the thread of connect(); the static roster data is written on the main thread, before any
	 * later roster event and before connect()'s caller goes on there. */
	private void loadRoster(Roster roster, Collection<RosterEntry> entries) {
		// Names and presences are read here on the connect thread, so the main-thread part only
		// touches the app's own structures.
		final List<String> loaded = new ArrayList<String>();
		final List<String> names = new ArrayList<String>();
		final List<Presence> presences = new ArrayList<Presence>();
		for (RosterEntry e : entries) {
			loaded.add(e.getJid().toString());
			names.add(e.getName());
			presences.add(roster.getPresence(e.getJid()));
		}
		Runnable fill = new Runnable() {
			public void run() {
				List<Map<String,?>> rows = new ArrayList<Map<String,?>>();
				for (int i = 0; i < loaded.size(); i++) {
					String j = loaded.get(i);
					Contact c = ensureContact(j);
					c.setName(nickOf(j, names.get(i)));
					rosterNames.put(j, c.getName());
					applyPresence(c, presences.get(i));
					rows.add(rowOf(c));
				}
				// Rows whose jid is missing from the new roster are collected before mapItems is
				// rebuilt in roster order, then reported as code 4; their Contact objects stay in
				// actv5.contacts.
				List<String> gone = new ArrayList<String>();
				for (Map<String,?> row : actv5.mapItems)
					if (!loaded.contains(row.get("name"))) gone.add((String) row.get("name"));
				actv5.mapItems.clear();
				actv5.mapItems.addAll(rows);
				// Every loaded jid goes out as code 3, even one that already had a row.
				for (String j : loaded) deliver(rosterHandler, 3, j);
				for (String j : gone) deliver(rosterHandler, 4, j);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) fill.run();
		else mainHandler.post(fill);
	}

	private RosterListener rosterListener(final Roster roster) {
		return new RosterListener() {
			public void entriesAdded(Collection<Jid> jids) {
				entriesChanged(jids, true);
			}

			public void entriesUpdated(Collection<Jid> jids) {
				entriesChanged(jids, false);
			}

			public void entriesDeleted(Collection<Jid> jids) {
				// Each deleted jid removes its row when present and is always reported as code 4;
				// the Contact object stays in actv5.contacts.
				for (Jid j : jids) {
					final String bare = j.asBareJid().toString();
					mainHandler.post(new Runnable() {
						public void run() {
							int i = findRow(bare);
							if (i >= 0) actv5.mapItems.remove(i);
							deliver(rosterHandler, 4, bare);
						}
					});
				}
			}

			public void presenceChanged(Presence presence) {
				// A presence without a sender is ignored.
				if (presence.getFrom() == null) return;
				final BareJid bare = presence.getFrom().asBareJid();
				checkAvatar(bare.toString(), presence);
				// Roster.getPresence gives Smack's best presence over all the contact's resources,
				// so one resource going offline can leave the contact shown online.
				final Presence best = roster.getPresence(bare);
				mainHandler.post(new Runnable() {
					public void run() {
						onPresence(bare.toString(), best);
					}
				});
			}

			private void entriesChanged(Collection<Jid> jids, final boolean added) {
				for (Jid j : jids) {
					final BareJid bare = j.asBareJid();
					// The entry can be gone again by now; nickOf then falls back to the jid's
					// local part.
					RosterEntry entry = roster.getEntry(bare);
					final String name = entry != null ? entry.getName() : null;
					final Presence best = roster.getPresence(bare);
					mainHandler.post(new Runnable() {
						public void run() {
							onEntry(bare.toString(), name, best, added);
						}
					});
				}
			}
		};
	}

	private void onEntry(String j, String name, Presence presence, boolean added) {
		Contact c = ensureContact(j);
		String nick = nickOf(j, name);
		// Compared before setName overwrites the old name.
		boolean renamed = !nick.equals(c.getName());
		int oldIcon = c.getIconRes();
		c.setName(nick);
		rosterNames.put(j, nick);
		applyPresence(c, presence);
		putRow(c);
		// An added jid gives code 3 and then code 13; an update gives 15 only when the nick
		// changed and 13 only when the icon changed.
		if (added) deliver(rosterHandler, 3, j);
		else if (renamed) deliver(rosterHandler, 15, new String[] { j, nick });
		if (added || c.getIconRes() != oldIcon) deliver(rosterHandler, 13, new String[] { j, stateOf(c) });
	}

	private void onPresence(String j, Presence presence) {
		Contact c = actv5.contacts.get(j);
		// Presences never create rows: jids without a contact or without a row are ignored.
		if (c == null || findRow(j) < 0) return;
		int oldIcon = c.getIconRes();
		String oldTag = c.getPersonalMessage();
		applyPresence(c, presence);
		// Null-aware comparison: an unchanged icon and status text send nothing.
		if (c.getIconRes() == oldIcon && (c.getPersonalMessage() == null ? oldTag == null : c.getPersonalMessage().equals(oldTag))) return;
		putRow(c);
		if (c.getPersonalMessage() != null && !c.getPersonalMessage().equals(oldTag))
			deliver(rosterHandler, 14, new String[] { j, c.getPersonalMessage().substring(2) });
		deliver(rosterHandler, 13, new String[] { j, stateOf(c) });
	}

	private static String stateOf(Contact c) {
		// Away, which includes offline, gives "1", dnd gives "2" and everything else "0".
		return c.getIconRes() == R.drawable.im_away ? "1" : c.getIconRes() == R.drawable.im_dnd ? "2" : "0";
	}

	/** Offline contacts are shown as away; the status text is kept with RosterList's " -" prefix. */
	private static void applyPresence(Contact c, Presence p) {
		// Null, unavailable or any type other than available shows the away icon and clears the
		// status text.
		if (p == null || p.getType() != Presence.Type.available) {
			c.setIconRes(R.drawable.im_away);
			c.setPersonalMessage(null);
			return;
		}
		Presence.Mode mode = p.getMode();
		// xa counts as away; chat and plain available show the available icon.
		if (mode == Presence.Mode.away || mode == Presence.Mode.xa) c.setIconRes(R.drawable.im_away);
		else if (mode == Presence.Mode.dnd) c.setIconRes(R.drawable.im_dnd);
		else c.setIconRes(R.drawable.im_available);
		String status = p.getStatus();
		// A status "busy" is kept as " -busy"; null or empty clears it.
		c.setPersonalMessage(status == null || status.length() == 0 ? null : " -" + status);
	}

	/**
	 * Creates and registers a Contact when missing, named from rosterNames, but adds no row to
	 * mapItems.
	 */
	private Contact ensureContact(String j) {
		Contact c = actv5.contacts.get(j);
		if (c == null) {
			c = new Contact();
			c.setJid(j);
			c.setName(nickOf(j, rosterNames.get(j)));
			actv5.contacts.put(j, c);
		}
		return c;
	}

	private static String nickOf(String j, String name) {
		// "bob@host" without a name gives "bob"; a jid with no '@', or one starting with it, is
		// returned whole.
		if (name != null && name.length() > 0) return name;
		int at = j.indexOf('@');
		return at > 0 ? j.substring(0, at) : j;
	}

	private Map<String,Object> rowOf(Contact c) {
		Map<String,Object> row = new HashMap<String,Object>();
		row.put("name", c.getJid());
		row.put("nick", c.getName());
		// "key" holds the Base64 avatar string or, without one, the default drawable id as an
		// Integer.
		row.put("key", c.getAvatar() != null ? c.getAvatar() : (Object) Integer.valueOf(R.drawable.avatar));
		row.put("status", c.getIconRes());
		int text = c.getIconRes() == R.drawable.im_away ? R.string.ST_AWAY
				: c.getIconRes() == R.drawable.im_dnd ? R.string.ST_BUSY : R.string.ST_ONLINE;
		// The state text follows the icon and is empty while no context is set.
		row.put("statemessage", context != null ? context.getString(text) : "");
		// The key is left out entirely when there is no status text.
		if (c.getPersonalMessage() != null) row.put("personalmessage", c.getPersonalMessage());
		return row;
	}

	private int findRow(String j) {
		// Linear search matching the jid against each row's "name".
		for (int i = 0; i < actv5.mapItems.size(); i++)
			if (j.equals(actv5.mapItems.get(i).get("name"))) return i;
		return -1;
	}

	private void putRow(Contact c) {
		int i = findRow(c.getJid());
		// An existing row is replaced in place, keeping its position; a new one is appended.
		if (i >= 0) actv5.mapItems.set(i, rowOf(c));
		else actv5.mapItems.add(rowOf(c));
	}

	/** A changed vcard-temp:x:update hash in a presence: load the contact's vCard photo. */
	private void checkAvatar(final String j, Presence presence) {
		// Runs on a Smack thread, which is why avatarHashes is a concurrent map.
		ExtensionElement ext = presence.getExtension("x", "vcard-temp:x:update");
		if (!(ext instanceof StandardExtensionElement)) return;
		String hash = text((StandardExtensionElement) ext, "photo");
		// A missing or empty hash, or one already recorded for this jid, loads nothing.
		if (hash == null || hash.length() == 0 || hash.equals(avatarHashes.get(j))) return;
		// Recorded before the load starts, so repeated presences with the same hash do not queue
		// more loads.
		avatarHashes.put(j, hash);
		final XMPPTCPConnection c = connection;
		if (c != null) queue(new Runnable() {
			public void run() {
				loadAvatar(c, j);
			}
		});
	}

	private void loadAvatar(XMPPTCPConnection c, final String j) {
		try {
			// Loads the contact's vCard by bare jid; a vCard without a photo changes nothing.
			byte[] bytes = VCardManager.getInstanceFor(c).loadVCard(JidCreate.entityBareFrom(j)).getAvatar();
			if (bytes == null) return;
			final String base64 = new String(Base64Codec.encode(bytes));
			mainHandler.post(new Runnable() {
				public void run() {
					Contact ct = actv5.contacts.get(j);
					// The same Base64 as before changes nothing; otherwise the row is refreshed
					// when present and code 6 carries {jid, Base64}.
					if (ct == null || base64.equals(ct.getAvatar())) return;
					ct.setAvatar(base64);
					if (findRow(j) >= 0) putRow(ct);
					deliver(rosterHandler, 6, new String[] { j, base64 });
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	////////////////////////////// subscriptions //////////////////////////////

	/** A request from a jid in my roster (one I invited or accepted) is approved, else code 7. */
	private final SubscribeListener subscribeListener = new SubscribeListener() {
		public SubscribeListener.SubscribeAnswer processSubscribe(Jid from, Presence presence) {
			XMPPTCPConnection c = connection;
			BareJid bare = from.asBareJid();
			// A roster entry means the jid was already added here, by invite or by accepting.
			if (c != null && Roster.getInstanceFor(c).getEntry(bare) != null)
				return SubscribeListener.SubscribeAnswer.Approve;
			post(messageEventReceiver.backendEvent, 7, bare.toString());
			// No answer is chosen here; the jid goes out as backendEvent code 7, and
			// approveSubscription or rejectSubscription can answer later.
			return null;
		}
	};

	/** The answer to an invitation: a declined one takes the contact off the roster again. */
	private final StanzaListener answerListener = new StanzaListener() {
		public void processStanza(Stanza stanza) {
			Presence p = (Presence) stanza;
			if (p.getFrom() == null) return;
			String from = p.getFrom().asBareJid().toString();
			// Only jids still in invited count, and each answer is consumed once; subscribed just
			// clears the mark, unsubscribed also removes the roster entry.
			if (invited.remove(from) && p.getType() == Presence.Type.unsubscribed) removeContact(from);
		}
	};

	public void approveSubscription(String jid) {
		sendPresenceTo(jid, Presence.Type.subscribed);
	}

	public void requestSubscription(String jid) {
		sendPresenceTo(jid, Presence.Type.subscribe);
	}

	public void rejectSubscription(String jid) {
		sendPresenceTo(jid, Presence.Type.unsubscribed);
	}

	private void sendPresenceTo(final String to, final Presence.Type type) {
		final XMPPTCPConnection c = connection;
		if (c == null || to == null) return;
		queue(new Runnable() {
			public void run() {
				try {
					// A directed presence to the trimmed bare jid, sent on the worker.
					send(c, new Presence(JidCreate.bareFrom(to.trim()), type));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void addToRoster(String jid) {
		rosterSet(jid, null, false, false);
	}

	/** Adds the jid to the roster and asks for its presence; the invitee sees code 7. */
	public void inviteContact(String jid) {
		rosterSet(jid, null, false, true);
	}

	public void removeContact(String jid) {
		rosterSet(jid, null, true, false);
	}

	public void setNickname(String jid, String nick) {
		rosterSet(jid, nick, false, false);
	}

	/**
	 * A roster set IQ goes out when removing, renaming or adding an unknown jid; the existing name
	 * is kept unless nick is given.
	 */
	private void rosterSet(final String to, final String nick, final boolean remove, final boolean subscribe) {
		final XMPPTCPConnection c = connection;
		if (c == null || to == null) return;
		queue(new Runnable() {
			public void run() {
				try {
					BareJid bare = JidCreate.bareFrom(to.trim());
					RosterEntry entry = Roster.getInstanceFor(c).getEntry(bare);
					if (remove || nick != null || entry == null) {
						RosterPacket.Item item = new RosterPacket.Item(bare, nick != null ? nick : entry != null ? entry.getName() : null);
						if (remove) item.setItemType(RosterPacket.ItemType.remove);
						RosterPacket set = new RosterPacket();
						set.setType(IQ.Type.set);
						set.addRosterItem(item);
						// Blocks the worker until the reply, at most 15 s; an error reply throws,
						// and the subscribe below is then skipped.
						c.createStanzaCollectorAndSend(set).nextResultOrThrow();
					}
					if (subscribe) {
						// Marked before the subscribe is sent, so an early answer still finds the
						// mark.
						invited.add(bare.toString());
						send(c, new Presence(bare, Presence.Type.subscribe));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	////////////////////////////// messages //////////////////////////////

	public void sendMessage(String text, String jid) {
		sendChat(jid, text, null);
	}

	public void sendPhoto(String text, String jid, String base64Jpeg) {
		// Without image data this is sent as a plain text message.
		sendChat(jid, text, base64Jpeg == null ? null
				: StandardExtensionElement.builder(ELEMENT, NS).addAttribute("type", "photo").addElement("photo", base64Jpeg).build());
	}

	public void sendPlaceInfo(String jid, final PlaceInfo place) {
		if (place == null) return;
		try {
			StandardExtensionElement.Builder b = StandardExtensionElement.builder(ELEMENT, NS).addAttribute("type", "place");
			add(b, "title", place.getTitle());
			add(b, "address", place.getAddress());
			add(b, "phone", place.getPhone());
			add(b, "lat", place.getLatitude() == null ? null : Double.toString(place.getLatitude()));
			add(b, "lon", place.getLongitude() == null ? null : Double.toString(place.getLongitude()));
			add(b, "photo", place.getPhoto());
			// Fields that are null are left out; the body is the title, or "place" when the title
			// is null or empty.
			sendChat(jid, place.getTitle() != null && place.getTitle().length() > 0 ? place.getTitle() : "place", b.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void add(StandardExtensionElement.Builder b, String name, String value) {
		if (value != null) b.addElement(name, value);
	}

	private void sendChat(final String to, final String body, final StandardExtensionElement ext) {
		final XMPPTCPConnection c = connection;
		// Nothing is sent without a connection, a recipient or a body.
		if (c == null || to == null || body == null) return;
		queue(new Runnable() {
			public void run() {
				try {
					org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(JidCreate.bareFrom(to.trim()), org.jivesoftware.smack.packet.Message.Type.chat);
					m.setBody(body);
					if (ext != null) m.addExtension(ext);
					send(c, m);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Asks the contact for its position; the answer arrives as code 2. */
	public void requestLocation(final String jid) {
		final XMPPTCPConnection c = connection;
		// add() returns false while a request for this jid is still queued, so duplicates are
		// dropped until the finally block removes it.
		if (c == null || jid == null || !pendingAsks.add(jid)) return;
		queue(new Runnable() {
			public void run() {
				try {
					org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(JidCreate.bareFrom(jid.trim()), org.jivesoftware.smack.packet.Message.Type.headline);
					m.addExtension(StandardExtensionElement.builder(ELEMENT, NS).addAttribute("type", "locreq").build());
					send(c, m);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pendingAsks.remove(jid);
				}
			}
		});
	}

	private void answerLocation(final Jid to) {
		final XMPPTCPConnection c = connection;
		Location l = lastFix;
		// Falls back to AppUtils.getBestLocation when no position has been accepted yet.
		if (l == null && context != null) l = AppUtils.getBestLocation(context);
		// Nothing is sent while offline, without any position, or when locationMode is 2 or more.
		if (c == null || l == null || locationMode >= 2) return;
		// Coordinates are copied now, so the worker sends the position from the moment of the
		// request.
		final double lat = l.getLatitude();
		final double lon = l.getLongitude();
		queue(new Runnable() {
			public void run() {
				// Addressed to the full jid the request came from, not just its bare form.
				org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(to, org.jivesoftware.smack.packet.Message.Type.headline);
				m.addExtension(StandardExtensionElement.builder(ELEMENT, NS).addAttribute("type", "loc")
						.addAttribute("lat", Double.toString(lat)).addAttribute("lon", Double.toString(lon)).build());
				send(c, m);
			}
		});
	}

	private final StanzaListener touchListener = new StanzaListener() {
		public void processStanza(Stanza stanza) {
			lastActivityTime = System.currentTimeMillis();
		}
	};

	private final StanzaListener messageListener = new StanzaListener() {
		public void processStanza(Stanza stanza) {
			final org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) stanza;
			// Error messages and messages without a sender are dropped.
			if (m.getType() == org.jivesoftware.smack.packet.Message.Type.error || m.getFrom() == null) return;
			ExtensionElement ext = m.getExtension(ELEMENT, NS);
			final StandardExtensionElement imm = ext instanceof StandardExtensionElement ? (StandardExtensionElement) ext : null;
			// server notices (headline without the app's element) are no chat
			if (imm == null && m.getType() == org.jivesoftware.smack.packet.Message.Type.headline) return;
			mainHandler.post(new Runnable() {
				public void run() {
					try {
						// Exceptions from onMessage, such as unparsable coordinates, are caught
						// here and the message is dropped.
						onMessage(m.getFrom(), imm, m.getBody());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/** Runs on the main thread. */
	private void onMessage(Jid fromJid, StandardExtensionElement imm, String body) {
		String from = fromJid.asBareJid().toString();
		// Null for a plain text chat message.
		String type = imm != null ? imm.getAttributeValue("type") : null;
		if ("locreq".equals(type)) {
			Boolean grant = actv5.grants.get(from);
			// No grant yet: the request is reported as backendEvent 8; true answers with the own
			// position; false ignores it silently.
			if (grant == null) {
				Long last = lastAskReported.get(from);
				long now = System.currentTimeMillis();
				// At most one report per jid a minute: requests at 0 s and 30 s report once, a
				// third at 61 s reports again.
				if (last != null && now - last < 60000) return;
				lastAskReported.put(from, now);
				post(messageEventReceiver.backendEvent, 8, from);
			} else if (grant.booleanValue())
				answerLocation(fromJid);
		} else if ("loc".equals(type)) {
			String lat = imm.getAttributeValue("lat");
			String lon = imm.getAttributeValue("lon");
			if (lat == null || lon == null) return;
			// Parsing and reprinting normalises the text, so "48.10" becomes "48.1"; unparsable
			// text throws.
			ContactInfo info = new ContactInfo(from, Double.toString(Double.parseDouble(lat)), Double.toString(Double.parseDouble(lon)));
			deliver(handler, 2, info);
			// Goes both to the position handler and out as messageEvent code 2.
			broadcast(messageEventReceiver.messageEvent, 2, info);
		} else if ("place".equals(type)) {
			PlaceInfo place = new PlaceInfo();
			place.setTitle(text(imm, "title") != null ? text(imm, "title") : "");
			place.setAddress(text(imm, "address"));
			place.setPhone(text(imm, "phone"));
			// lat and lon are required: a missing or unparsable one throws and the place is
			// dropped.
			place.setLatitude(Double.valueOf(text(imm, "lat")));
			place.setLongitude(Double.valueOf(text(imm, "lon")));
			place.setPhoto(text(imm, "photo"));
			ensureContact(from);
			// broadcast rather than post because this already runs on the main thread; the event
			// is held until the service attaches.
			broadcast(messageEventReceiver.backendEvent, 20, new Object[] { from, place });
		} else if (body != null && body.length() > 0) {
			// Any other type with a non-empty body, unknown ones included, is a text; an image is
			// taken only for type "photo".
			String photo = "photo".equals(type) ? text(imm, "photo") : null;
			ensureContact(from);
			String photoPath = null;
			if (context != null) {
				// Stored only with a context; photoPath stays null otherwise and goes out in code
				// 5 as {from, photoPath, body}.
				photoPath = AppUtils.storeChatMessage(context, body, from, photo, false);
				AppUtils.storeRecentMessage(context, body, from, photo, false);
			}
			broadcast(messageEventReceiver.backendEvent, 5, new String[] { from, photoPath, body });
		}
	}

	private static String text(StandardExtensionElement e, String name) {
		// First child with that name; null when there is none or the element is null.
		StandardExtensionElement child = e.getFirstElement(name);
		return child == null ? null : child.getText();
	}

	////////////////////////////// location //////////////////////////////

	private final LocationListener fixListener = newFixListener();

	/**
	 * A separate object from fixListener, so removeUpdates in stopLocationUpdates leaves pending
	 * single requests alone.
	 */
	private final LocationListener singleFixListener = newFixListener();

	private LocationListener newFixListener() {
		// Both listeners route each position to onFix and ignore status and provider changes.
		return new LocationListener() {
			public void onLocationChanged(Location location) {
				onFix(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
	}

	/**
	 * (Re)requests updates from the providers of locationMode on the main Looper. Throws
	 * SecurityException without permission, IllegalArgumentException when no provider exists.
	 */
	public void startLocationUpdates() {
		if (context == null) return;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return;
		// Stopping first keeps repeated calls from registering twice and applies a changed
		// interval.
		stopLocationUpdates();
		if (locationMode >= 2) return;
		// Milliseconds from the account settings, 3000 without an account; minimum distance 0 m.
		long interval = actv5.accountInfo != null ? actv5.accountInfo.getUpdateInterval() : 3000;
		List<String> providers = lm.getAllProviders();
		boolean any = false;
		for (String p : locationProviders) {
			if (providers.contains(p)) {
				// Callbacks arrive on the main looper, so onFix runs on the main thread where
				// broadcast and held are used.
				lm.requestLocationUpdates(p, interval, 0f, fixListener, Looper.getMainLooper());
				any = true;
			}
		}
		// Thrown after the stop, so updates stay off and updatesRunning stays false.
		if (!any) throw new IllegalArgumentException("no location provider for mode " + locationMode);
		updatesRunning = true;
	}

	public void stopLocationUpdates() {
		// Cleared before removeUpdates, so it is false even when removal fails.
		updatesRunning = false;
		try {
			if (context != null)
				((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixListener);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/** One fresh fix from each enabled provider; it arrives as code 1. */
	public void requestMyLocation() {
		if (context == null || locationMode >= 2) return;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String p : locationProviders)
				if (lm.isProviderEnabled(p)) lm.requestSingleUpdate(p, singleFixListener, Looper.getMainLooper());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A network fix within 60 s of a GPS fix is dropped, as every reader of code 1 does. */
	private void onFix(Location location) {
		if (location == null) return;
		long now = System.currentTimeMillis();
		boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
		// myservice.lastSyncTime is shared: a GPS position at 0 s blocks network positions until
		// 60 s; one at 61 s is accepted.
		if (!gps && now - myservice.lastSyncTime <= 60000) return;
		if (gps) myservice.lastSyncTime = now;
		lastFix = location;
		lastLocation = location;
		// Code 1 goes to the location handler and out as messageEvent.
		deliver(locationHandler, 1, location);
		broadcast(messageEventReceiver.messageEvent, 1, location);
	}

	////////////////////////////// delivery //////////////////////////////

	private void send(XMPPTCPConnection c, Stanza stanza) {
		try {
			// Stanzas are sent only on an authenticated connection; a failed send is logged and
			// not retried.
			if (c.isAuthenticated()) c.sendStanza(stanza);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void queue(Runnable r) {
		try {
			// A rejected job is only logged, and its work does not run.
			worker.execute(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void deliver(Handler h, int what, Object obj) {
		// Dropped when no handler is registered.
		if (h == null) return;
		Message m = Message.obtain();
		m.what = what;
		m.obj = obj;
		h.sendMessage(m);
	}

	/** Broadcasts on the main thread. */
	private void post(final String action, final int what, final Object data) {
		mainHandler.post(new Runnable() {
			public void run() {
				broadcast(action, what, data);
			}
		});
	}

	private void broadcast(String action, int what, Object data) {
		// Without a context the event is dropped, not held, even for backendEvent.
		if (context == null) return;
		// Only backendEvent waits for attachService; messageEvent goes out at once.
		if (action.equals(messageEventReceiver.backendEvent) && !serviceListening) {
			held.add(new Object[] { what, data });
			return;
		}
		Message m = new Message();
		m.what = what;
		Bundle b = new Bundle();
		// Checked in this order, so Parcelable data wins over Serializable; null or other types
		// leave "data" unset.
		if (data instanceof Parcelable) b.putParcelable("data", (Parcelable) data);
		else if (data instanceof String) b.putString("data", (String) data);
		else if (data instanceof Serializable) b.putSerializable("data", (Serializable) data);
		m.setData(b);
		Intent intent = new Intent(action);
		// The whole Message travels as the "MessageEvent" extra, with the code in what and the
		// payload in its Bundle.
		intent.putExtra("MessageEvent", m);
		context.sendBroadcast(intent);
	}
}
