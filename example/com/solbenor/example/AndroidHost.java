/*
 * Runs the plug-in on Robolectric with a phone and Unity around it. start sets up the device
 * (ANDROID_ID, signing certificate, network country) and creates the SDK's init provider. It then
 * starts a GameServer once per JVM and launches GameActivity. run takes one input line: either a
 * '!' command that plays Android's side, or a PlatformTool method that call invokes by reflection.
 * After each step settle pumps the main looper, and answers hands out the UnityPlayer messages not
 * yet read. The static fields carry state between these calls, so start has to run before run,
 * call, settle or await.
 */
package com.solbenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.GCInitProvider;
import com.lorvanor.sdk.utils.SignCheckUtils;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.plugins.ui.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.GameServer;

/**
 * Plays the phone's and Unity's part around the plug-in on Robolectric: gives the device what a phone has, starts the
 * app as Android does (its SDK provider, then GameActivity), runs the server stand-in on 127.0.0.1, and calls
 * PlatformTool's methods by name as Unity's AndroidJavaObject.Call does.
 */
public final class AndroidHost {
    /**
     * Authority under which start registers GCInitProvider with Robolectric.
     */
    public static final String PROVIDER_AUTHORITY = "com.solbenor.unity_android_plugin.gcinit";
    /**
     * Bytes of the single signature that start gives the package, so SignCheckUtils.packageSign
     * has a certificate to read.
     */
    public static final byte[] CERTIFICATE = "example release certificate".getBytes(StandardCharsets.UTF_8);
    /** PlatformTool's methods that run a message loop of their own, so never return while it runs. */
    private static final Set<String> OWN_LOOP = Set.of("CheckDownloadObb");
    /**
     * A word is either a single-quoted run, kept without its quotes and possibly holding spaces,
     * or a run of non-space characters: Login 'a b' 3 gives Login, a b and 3.
     */
    private static final Pattern WORD = Pattern.compile("'([^']*)'|(\\S+)");

    /**
     * Created only by the first start in this JVM and reused by later ones.
     */
    public static GameServer server;
    /**
     * What server.start() returned; call substitutes it for $SERVER in unquoted words.
     */
    public static String serverURL;
    /**
     * The launched GameActivity's controller; run's !background and !foreground drive its
     * lifecycle through it.
     */
    public static ActivityController<GameActivity> controller;
    /**
     * Index into UnityPlayer.messages up to which answers has already handed messages out.
     */
    private static int read;

    /** Starts the app, launched by the link when one is given. */
    public static GameActivity start(String launchLink) throws Exception {
        // Prints android.util.Log output to standard output alongside the results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device a fixed ANDROID_ID, as a real phone has one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(CERTIFICATE)});
        // Installs the signing info into the package's own PackageInfo so the app reads this
        // certificate as its signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("jp");
        // Creating the provider runs its onCreate, which starts AppStatusUtils and GCCore before
        // the activity exists, as Android does at app start.
        Robolectric.setupContentProvider(GCInitProvider.class, PROVIDER_AUTHORITY);
        if (server == null) {
            server = new GameServer(GCCore.INSTANCE.getLocalConfig().getKey());
            serverURL = server.start();
        }
        // Updated on every start so the server expects this package and its computed signature
        // even when the server is reused.
        server.registeredPackage = app.getPackageName();
        server.registeredSHA1 = SignCheckUtils.packageSign(app);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, GameActivity.class);
        // A launch link opens the activity with ACTION_VIEW and the link as data; otherwise it is
        // a plain ACTION_MAIN launch.
        if (launchLink != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchLink)).setClass(app, GameActivity.class);
        // Skips messages from before this launch, so the first settle or answers returns only what
        // this start produced.
        read = UnityPlayer.messages.size();
        // setup() takes the activity through create, start and resume, as a launch on a phone
        // would.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return controller.get();
    }

    /** Calls PlatformTool's public method named by the first word with the other words as its arguments. */
    public static Object call(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2).replace("$SERVER", serverURL));
        // The first word is the method name; a line with no words throws IndexOutOfBoundsException
        // here.
        String name = words.remove(0);
        for (Method method : PlatformTool.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Context parameters are filled in by the host, so only the other parameters must
            // match the word count.
            long given = Arrays.stream(types).filter(t -> !Context.class.isAssignableFrom(t)).count();
            // A trailing String[] takes all remaining words, so such a method matches any count.
            boolean rest = types.length > 0 && types[types.length - 1] == String[].class;
            // The first method that getMethods lists with this name and a matching count is used.
            if (!method.getName().equals(name) || (given != words.size() && !rest)) continue;
            Object[] args = new Object[types.length];
            Iterator<String> word = words.iterator();
            for (int i = 0; i < types.length; i++) {
                if (Context.class.isAssignableFrom(types[i])) args[i] = GameActivity.activity();
                else if (types[i] == String[].class) args[i] = words.subList(i, words.size()).toArray(new String[0]);
                else args[i] = convert(types[i], word.next());
            }
            if (OWN_LOOP.contains(name)) {
                // Unity calls from its own thread, which has a Looper: such a call keeps that thread; the host goes on.
                HandlerThread unity = new HandlerThread("UnityMain");
                // Daemon, so a message loop that never ends does not keep the JVM alive.
                unity.setDaemon(true);
                unity.start();
                FutureTask<Object> task = new FutureTask<>(() -> method.invoke(PlatformTool.getInstance(), args));
                new Handler(unity.getLooper()).post(task);
                try {
                    // Waits one second; if the call is still inside its own loop it keeps running
                    // on that thread and the host carries on.
                    return task.get(1, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    return "(still running its message loop)";
                }
            }
            // Exceptions thrown by the method arrive wrapped in InvocationTargetException;
            // UnityExample prints their cause.
            return method.invoke(PlatformTool.getInstance(), args);
        }
        // Reached when no name-and-count match exists.
        throw new NoSuchMethodException(name + " with " + words.size() + " arguments");
    }

    /**
     * Parses a word for an int, long, float, double or boolean parameter; any other type gets the
     * word itself. Bad numbers throw NumberFormatException. Any word other than "true" (in any
     * case) becomes false.
     */
    private static Object convert(Class<?> type, String word) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        return word;
    }

    /** Lets the main looper run until the answers have come: nothing new for half a second, ten seconds at most. */
    public static List<String[]> settle() throws InterruptedException {
        // The ten-second cap uses SystemClock, while quietness uses wall time. If a message
        // arrives at 300 ms, the loop ends at about 800 ms when nothing else comes.
        long end = SystemClock.uptimeMillis() + 10_000, quiet = System.currentTimeMillis();
        int seen = UnityPlayer.messages.size();
        while (System.currentTimeMillis() - quiet < 500 && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (UnityPlayer.messages.size() != seen) {
                seen = UnityPlayer.messages.size();
                quiet = System.currentTimeMillis();
            }
            // Gives other threads time to post their work to the main looper before the next idle.
            Thread.sleep(20);
        }
        return answers();
    }

    /** Runs the main looper until the game has been told `method`, and returns that message. */
    public static String await(String method) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every message read in this pass is consumed, including ones for other methods, so
            // later answers calls will not return them.
            for (String[] message : answers()) if (message[1].equals(method)) return message[2];
            Thread.sleep(20);
        }
        throw new AssertionError("the game was not told " + method);
    }

    /** The messages sent to the game since the last call. */
    public static List<String[]> answers() {
        // Copies the tail, since subList is only a view of the live list.
        List<String[]> answers = new ArrayList<>(UnityPlayer.messages.subList(read, UnityPlayer.messages.size()));
        read += answers.size();
        return answers;
    }

    /** Android's part: the answer of the screen that the activity last started for a result. */
    public static void result(int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(GameActivity.activity());
        // Takes the pending request off the queue; with none pending this fails with
        // NullPointerException.
        Intent asked = activity.getNextStartedActivityForResult().intent;
        if (asked.getComponent() != null && asked.getComponent().getClassName().endsWith("MediaProjectionPermissionActivity")) {
            // The screen-capture permission screen answers with a projection token, so one is
            // added to the returned data.
            data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, screenCaptureToken());
        }
        // Delivers the answer to the activity's onActivityResult with the request code it asked
        // with.
        activity.receiveResult(asked, resultCode, data);
    }

    /** The token the system gives an app allowed to capture the screen; the projection behind it accepts every call. */
    private static IBinder screenCaptureToken() {
        Binder token = new Binder();
        // The proxy answers false for boolean methods, 0 for int methods and null for everything
        // else. Attaching it under the stub's descriptor makes queryLocalInterface, and so
        // IMediaProjection.Stub.asInterface, return it.
        token.attachInterface((IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false
                        : method.getReturnType() == int.class ? (Object) 0 : null), IMediaProjection.Stub.DESCRIPTOR);
        return token;
    }

    /** Android's part: the user grants what the activity last asked for. */
    public static void grant() {
        Activity activity = GameActivity.activity();
        // The last permission request; with none made, this is null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants at application level so later permission checks also see the permissions as held.
        shadowOf((Application) activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Reports all requested permissions as granted, in the requested order.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Android's media store, holding the images that the host puts there. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by !screenshot; query returns it for any URI, and it is null until set.
         */
        MatrixCursor images;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return images; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Runs one line: a PlatformTool call, or with '!' the part Android plays. Returns what to print. */
    public static List<String> run(String line) throws Exception {
        List<String> out = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // The latest dialog and toast are recorded before the step, so only new ones are reported
        // afterwards.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Toast toast = ShadowToast.getLatestToast();
        // Only '!' commands use this split; other lines go to call whole, with its own quoting.
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "!result":
                Intent data = new Intent();
                for (int i = 2; i < w.length; i++) data.putExtra(w[i].split("=", 2)[0], w[i].split("=", 2)[1]);
                result(Integer.parseInt(w[1]), data);
                break;
            case "!grant":
                grant();
                break;
            case "!background":
                // Stopping the only started activity brings AppStatusUtils' count to zero, which
                // reports background.
                controller.pause().stop();
                break;
            case "!foreground":
                controller.restart().resume();
                break;
            case "!location":
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(w[1]));
                fix.setLongitude(Double.parseDouble(w[2]));
                fix.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                break;
            case "!battery":
                // The broadcast is sticky and the scale is 100, so "!battery 42" reaches receivers
                // as 42 percent.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(w[1])).putExtra(BatteryManager.EXTRA_SCALE, 100));
                break;
            case "!screenshot":
                MatrixCursor images = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED});
                // One row with the given path and DATE_ADDED in seconds, as the media store keeps
                // it.
                images.addRow(new Object[]{w[1], System.currentTimeMillis() / 1000});
                // Each screenshot registers a new provider instance under the media store
                // authority, replacing the one before.
                Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).images = images;
                // Notifies observers of external images so they query again and find the new row.
                app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                break;
            case "!open":
                ViewGroup content = GameActivity.activity().findViewById(android.R.id.content);
                // The page is taken to be the content view's last child, where addContentView puts
                // it.
                WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
                out.add("page: " + shadowOf(page).getLastLoadedUrl());
                // The proxy answers every request method with the link's Uri, which is what getUrl
                // needs.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, (WebResourceRequest) Proxy.newProxyInstance(
                        WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(w[1])));
                break;
            case "!click":
                // "right" clicks the positive button and any other word the negative one. It acts
                // on the dialog recorded before this step, so it fails when none was shown.
                dialog.getButton("right".equals(w[1]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            default:
                Object value = call(line);
                out.add("=> " + (value instanceof String[] ? Arrays.toString((String[]) value) : value));
        }
        // Every step ends by pumping the looper and printing the game's new messages.
        for (String[] message : settle()) out.add(String.join(" ", message));
        Intent started;
        while ((started = shadowOf((Application) app).getNextStartedActivity()) != null) out.add("started: " + started);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null && shown != dialog && shown.isShowing()) {
            out.add("dialog: " + shadowOf(shown).getTitle() + " / " + shadowOf(shown).getMessage());
        }
        // Compared by identity, so an identical text shown again still counts as new.
        if (ShadowToast.getLatestToast() != toast) out.add("toast: " + ShadowToast.getTextOfLatestToast());
        return out;
    }
}
