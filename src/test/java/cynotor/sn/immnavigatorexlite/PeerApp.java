/*
 * Starts a second copy of the app inside the same test JVM, signed in under its own jid, and
 * records what its session delivers. The constructor builds a class loader that redefines every
 * class of the app's package, apart from R and its nested classes, from the parent's bytes, so the
 * peer's static fields are separate from those of the app under test. It then registers broadcast
 * receivers and a main-looper handler that both append to events, sets up an account and a session
 * through reflection, and connects. Tests drive the peer through call, read or write its statics
 * with get and set, and take events out with await, which consumes the first match. close
 * disconnects and clears the peer's session static.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.RuntimeEnvironment;

/**
 * A second instance of this app in the same test: its own copy of the app's classes (so its own
 * statics: actv5.imSession, contacts, grants, ...), signed in as the session of another user, with
 * a context of its own for broadcasts, preferences, databases and files. It records every event its
 * session delivers (handler messages and broadcasts) and is driven through its session's methods.
 */
public class PeerApp {

    /** One event the peer's session delivered: the code, its object, and the broadcast action or null. */
    public static class Event {
        public final int what;
        public final Object obj;
        public final String action;

        Event(int what, Object obj, String action) {
            this.what = what;
            this.obj = obj;
            this.action = action;
        }
    }

    /**
     * The peer's account id; the constructor also derives the context tag from it.
     */
    public final String jid;
    /**
     * Filled by the receivers and the recorder handler when the main looper runs; await removes
     * each entry it returns.
     */
    public final List<Event> events = new ArrayList<Event>();
    /**
     * Loads the app's package itself from the parent's class files, so each class it defines has
     * fresh statics.
     */
    private final ClassLoader loader;
    /**
     * Built from the peer's own copy of AppConfig, so calls on it touch only the peer's statics.
     */
    private final Object session;

    public PeerApp(String jid) throws Exception {
        this.jid = jid;
        final ClassLoader app = AppConfig.class.getClassLoader();
        // The trailing dot makes the prefix test match only names inside this package or its
        // subpackages.
        final String pkg = AppConfig.class.getPackage().getName() + ".";
        loader = new ClassLoader(app) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names outside the package, and R or its nested classes, are delegated to the
                // parent, so those are the same Class objects in both copies.
                if (!name.startsWith(pkg) || name.startsWith(pkg + "R$") || name.equals(pkg + "R")) {
                    return super.loadClass(name, resolve);
                }
                // Reuses a class this loader already defined, because defining one name twice in a
                // loader throws LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    try {
                        // Reads the bytecode through the parent; if the resource is missing, in is
                        // null and the resulting exception is rethrown below as
                        // ClassNotFoundException.
                        InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // Stops when read returns -1 at the end of the stream.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                        // Defining the class here, rather than delegating, gives the peer a
                        // distinct class; classes it references resolve through this same loader,
                        // so they are peer copies too.
                        c = defineClass(name, bytes.toByteArray(), 0, bytes.size());
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return c;
            }
        };
        // The tag keeps the peer's preferences, databases and files apart from the app's: each
        // non-word character, such as '@', '.' or '/', becomes '_'.
        Context context = new PeerContext(RuntimeEnvironment.getApplication(), jid.replaceAll("\\W", "_"));
        for (String action : new String[] {"messageEvent", "backendEvent", "rosterEvent", "placeEvent", "inviteEvent", "aclUpdateEvent"}) {
            // Reads the action string from the static field of that name on the peer's own
            // messageEventReceiver, so the filter matches what the peer's session broadcasts.
            final String name = (String) get("messageEventReceiver", action);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // The broadcast carries a Message under the MessageEvent extra; its what and
                    // the Bundle's data value become the Event, which is tagged with the action.
                    Message m = intent.getParcelableExtra("MessageEvent");
                    events.add(new Event(m.what, m.getData().get("data"), name));
                }
            }, new IntentFilter(name));
        }
        // Messages sent to this handler are recorded with a null action, which sets them apart
        // from broadcasts.
        Handler recorder = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                events.add(new Event(m.what, m.obj, null));
            }
        };
        // What LoginTask does before it connects: the account row and the session.
        Object account = cls("ServerSettings").getConstructor().newInstance();
        invoke(account, "setJid", jid);
        invoke(account, "setUpdateInterval", 3000);
        set("actv5", "accountInfo", account);
        // The constructor is looked up on the peer's copy of AppConfig, so newInstance builds a
        // session whose class and statics belong to the peer.
        Constructor<?> create = cls("AppConfig").getConstructor(String.class, String.class, Handler.class);
        session = create.newInstance(jid, AppDriver.PASSWORD, recorder);
        // Gives the session the PeerContext, so its broadcasts, preferences and files go through
        // the peer's overrides.
        invoke(session, "setContext", context);
        // The peer has no service: its recorder listens on backendEvent from the start.
        invoke(session, "attachService", (Object) null);
        set("actv5", "imSession", session);
        // The same recorder handles location and roster messages, so anything the session sends to
        // these handlers also lands in events.
        invoke(session, "setLocationHandler", recorder);
        invoke(session, "registerRosterHandler", recorder);
        // Connects last, after the context, the static session and the handlers are in place.
        invoke(session, "connect");
    }

    /** Calls a method of the peer's session by name. */
    public Object call(String method, Object... args) throws Exception {
        // Goes through invoke, which runs the first public method with this name and argument
        // count that accepts the argument types.
        return invoke(session, method, args);
    }

    /** A static field of one of the peer's classes. */
    public Object get(String className, String field) throws Exception {
        // cls loads through the peer's loader, so this reads the peer's static and not the app's;
        // getDeclaredField finds only fields declared on that class itself.
        Field f = cls(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes a static of the peer's copy; the copy used by the app under test is not affected.
     */
    public void set(String className, String field, Object value) throws Exception {
        Field f = cls(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits, running the main looper, until the peer's session delivered an event with this code. */
    public Event await(final int what, long millis) throws Exception {
        // A one-element array lets the anonymous Callable hand the match out.
        final Event[] found = new Event[1];
        AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Iterates over a copy because the match is removed from events inside the loop.
                for (Event e : new ArrayList<Event>(events)) {
                    if (e.what == what) {
                        found[0] = e;
                        // After removal, a second await for the same code has to wait for a new
                        // event.
                        events.remove(e);
                        return true;
                    }
                }
                return false;
            }
        }, millis);
        // Null when idleUntil gave up after millis without a matching event.
        return found[0];
    }

    /** Waits for the invitation from inviter and accepts it as the app's Accept button does. */
    public void acceptInvitation(String inviter) throws Exception {
        // Waits up to 20000 ms for an event with code 7 and fails the test if none arrives.
        if (await(7, 20000) == null) {
            throw new AssertionError("no invitation from " + inviter);
        }
        call("approveSubscription", inviter);
        call("requestSubscription", inviter);
        call("addToRoster", inviter);
    }

    /**
     * Exceptions from disconnect or from clearing the static are swallowed, so tearDown can always
     * call close; if disconnect throws, imSession stays set.
     */
    public void close() {
        try {
            call("disconnect");
            set("actv5", "imSession", null);
        } catch (Exception e) {
        }
    }

    /**
     * Always loads through the peer's loader; the package name string is the same for both copies.
     */
    private Class<?> cls(String simpleName) throws ClassNotFoundException {
        return loader.loadClass(AppConfig.class.getPackage().getName() + "." + simpleName);
    }

    /**
     * Tries every public method, inherited ones included, with this name and argument count.
     * Method.invoke throws IllegalArgumentException when the arguments don't fit the parameter
     * types (for example null for an int), and the loop then tries the next overload. Exceptions
     * thrown by the method itself come out as InvocationTargetException.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (IllegalArgumentException wrongTypes) {
                    continue;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The peer's own broadcasts, preferences, databases and files, apart from the app under test. */
    static class PeerContext extends ContextWrapper {
        /**
         * Prefix for preference and database names, and the name of the subdirectory under files.
         */
        private final String tag;
        /**
         * Each entry is {receiver, filter}. Broadcasts sent through this context reach only these
         * receivers, not the app's.
         */
        private final List<Object[]> receivers = new ArrayList<Object[]>();
        /**
         * Delivery is posted to the main looper, so receivers run only when the test idles it.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        PeerContext(Context base, String tag) {
            super(base);
            this.tag = tag;
        }

        @Override
        public Context getApplicationContext() {
            // Returns itself, so code that asks for the application context still gets the peer's
            // overrides and not the shared application.
            return this;
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            receivers.add(new Object[] {receiver, filter});
            // No sticky broadcasts are kept, so registration always returns null.
            return null;
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            // The flags are ignored.
            return registerReceiver(receiver, filter);
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            // Iterates over a copy so that entries can be removed during the loop.
            for (Object[] r : new ArrayList<Object[]>(receivers)) {
                if (r[0] == receiver) {
                    receivers.remove(r);
                }
            }
        }

        @Override
        public void sendBroadcast(final Intent intent) {
            for (final Object[] r : new ArrayList<Object[]>(receivers)) {
                // Matches on the action only; categories, data and extras play no part.
                if (((IntentFilter) r[1]).hasAction(intent.getAction())) {
                    // Posting defers onReceive until the main looper runs, for example inside
                    // await.
                    main.post(new Runnable() {
                        public void run() {
                            ((BroadcastReceiver) r[0]).onReceive(PeerContext.this, intent);
                        }
                    });
                }
            }
        }

        @Override
        public void startActivity(Intent intent) {
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // For example, preferences named x become <tag>_x.
            return super.getSharedPreferences(tag + "_" + name, mode);
        }

        @Override
        public File getDatabasePath(String name) {
            // Database files are renamed the same way as preferences, with the tag as prefix.
            return super.getDatabasePath(tag + "_" + name);
        }

        @Override
        public File getFilesDir() {
            // mkdirs creates the tag's subdirectory on first use and does nothing once it exists.
            File dir = new File(super.getFilesDir(), tag);
            dir.mkdirs();
            return dir;
        }
    }
}
