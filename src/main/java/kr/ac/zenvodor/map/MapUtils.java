/*
 * Static helpers shared by the map screens: building server URLs, parsing numbers, dates and JSON
 * coordinates, choosing the better of two device locations, and opening links, share targets and
 * dialogs. The URL helpers all start from serverUrl, so apiUrl and toAbsoluteUrl follow the same
 * system property. Sharing runs from shareEvent or shareEventText through makeShareIntent to
 * showShareChooser. showShareChooser lists every activity that can handle each intent in a dialog
 * backed by ShareAdapter and, when a row is picked, launches that intent pinned to the chosen
 * component. getLastKnownLocation relies on isBetterLocation to choose between the GPS and network
 * fixes.
 */
package kr.ac.zenvodor.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.ui.SearchItem;

public class MapUtils {
    /**
     * The campus server's address: the system property campus.server where a run sets it, else
     * https://campus.example.
     */
    public static String serverUrl() {
        return System.getProperty("campus.server", "https://campus.example");
    }

    public static String apiUrl( String path ) {
        return serverUrl() + "/api" + path;
    }

    public static enum ServerEnvironment {
        DEBUG,
        LOCAL,
        DEV,
        RELEASE_TEST,
        RELEASE
    }

    public static ServerEnvironment currentMode = ServerEnvironment.LOCAL;

    /**
     * Reads the object under key congnamul and returns its lat_c and lon_c as {lat, lon}.
     * Malformed JSON, a missing key or a non-numeric value is caught as JSONException and yields
     * null, so callers must check the result for null.
     */
    public static double[] parseCongnamulCoords(String s) {
        try {
            JSONObject obj = new JSONObject(s);
            JSONObject c = obj.getJSONObject("congnamul");
            double   lat  = c.getDouble("lat_c");
            double   lon  = c.getDouble("lon_c");
            return new double[]{lat, lon};
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the most recent usable cached fix from the GPS and network providers. When both
     * providers are disabled it throws an unchecked RuntimeException with no message instead of
     * returning null.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGpsEnabled && !isNetworkEnabled) {
            throw new RuntimeException();
        }
        Location locationGps = null;
        if (isGpsEnabled) {
            locationGps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        Location locationNet = null;
        if (isNetworkEnabled) {
            locationNet = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The network fix wins only when it exists and isBetterLocation prefers it. With no
            // GPS fix isBetterLocation returns true, so the network fix is returned. Either result
            // may still be null when that provider has no cached fix.
            if (locationNet != null && isBetterLocation(locationNet, locationGps)) {
                return locationNet;
            } else {
                return locationGps;
            }
        }
        // This is reached only when the network provider is disabled, so the GPS fix, possibly
        // null, is the answer.
        return locationGps;
    }

    /**
     * Returns the location kept by the application's repository instead of querying the providers;
     * the application context must be a ScmApplication or the cast throws.
     */
    public static Location getLastLocation(Context context) {
        ScmApplication app = (ScmApplication)context.getApplicationContext();
        return app.getRepository().getLastLocation();
    }
    /**
     * Decodes only the entities &lt;, &gt; and &amp;, in that order. Because &amp; is decoded
     * last, "&amp;lt;" becomes "&lt;" and not "<".
     */
    public static String unescapeHtml(String s) {
        if (s == null) return null;
        return s.replace("&lt;","<").replace("&gt;",">").replace("&amp;","&");
    }
    /**
     * Returns 0 for null and for any text Double.valueOf rejects, so a real zero and a parse
     * failure look the same; "37.5" gives 37.5 and "abc" gives 0.
     */
    public static double parseDouble(String s) {
        if (s == null)
            return 0;

        double d;
        try {
            d = Double.valueOf(s);
        } catch (Exception e) {
            e.printStackTrace();
            d=0;
        }
        return d;
    }

    /**
     * Two minutes in milliseconds (120000), the window inside which two fix timestamps count as
     * comparable.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Decides whether newLocation should replace currentBestLocation. Any fix beats none, and a
     * time gap of more than two minutes decides the matter outright. Otherwise accuracy decides,
     * and then whether both fixes come from the same provider; newLocation must be non-null.
     */
    public static boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
        if (currentBestLocation == null) return true;

        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so a positive delta means the new fix is less precise.
        // The float difference is truncated to int, so 12.8 minus 12.1 gives 0 and the two fixes
        // count as equally accurate.
        int accuracyDelta = (int)(newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = safeEquals(newLocation.getProvider(), currentBestLocation.getProvider());

        // Worked case: the new fix is 30 s newer and 150 m less accurate, from the same provider.
        // It is not more accurate and it is less accurate, but by no more than 200, so the third
        // branch returns true; from a different provider the method returns false.
        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Null-tolerant string equality: two nulls are equal, and null never equals a non-null string.
     */
    private static boolean safeEquals(String str1, String str2) {
        if (str1 == null) return str2 == null;
        return str1.equals(str2);
    }

    /**
     * True when name equals the localized current_location string or the hard-coded literal, so
     * either form is recognised whatever the current locale.
     */
    public static boolean isCurrentLocationName(Context ctx, String name) {
        return ctx.getString(R.string.current_location).equals(name) || "현 위치".equals(name);
    }

    /**
     * Opens the URL with whichever activity handles ACTION_VIEW. If none does, startActivity
     * throws and a short toast is shown instead of a crash. A null context also ends in the catch,
     * with no toast.
     */
    public static void openUrl(Context context, String url) {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                Toast.makeText(context, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * equals is exact, so only the default locales ko_KR and plain ko match; Korean with any other
     * region returns false.
     */
    public static boolean isKorean() {
        Locale locale = Locale.getDefault();
        return locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN);
    }

    /**
     * Focuses the view, then hides the soft keyboard bound to its window token; a null view does
     * nothing.
     */
    public static void hideKeyboard(Context ctx, View edit) {
        if (edit != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            edit.requestFocus();
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    /**
     * Returns the preferred string unless it is null, then the other one, so pickString(null, "b",
     * true) gives "b". An empty string counts as present.
     */
    public static String pickString(String a, String b, boolean preferA) {
        if (preferA) {
            return a != null ? a : b;
        }
        return b != null ? b : a;
    }

    /**
     * Maps the text null in any letter case, such as "NULL", to a real null; every other value,
     * null included, passes through unchanged.
     */
    public static String nullIfNullString(String o) {
        if (o != null && o.toLowerCase().equals("null")) {
            return null;
        }
        return o;
    }

    /**
     * Reads versionName of this app's own package and returns null if the package manager cannot
     * find it.
     */
    public static String getAppVersionName(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    /**
     * Appends " scmApp/" and the version to the existing user agent, marking requests as coming
     * from the app; if the version lookup fails the suffix ends in "null". JavaScript is enabled,
     * media may play without a user gesture, and a wide viewport at initial scale 1 makes pages
     * start zoomed out to fit.
     */
    public static void setupWebView(WebView webView, Context context) {
        String userAgent = webView.getSettings().getUserAgentString() + " scmApp/" + MapUtils.getAppVersionName(context);
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        // swallow long clicks so no context menu appears
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * List adapter for the share dialog: each row shows the icon and label of one resolved
     * activity, and row positions map one-to-one to ShareItem entries.
     */
    public static class ShareAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private PackageManager packageManager;
        private ArrayList<ShareItem> items;

        /**
         * Keeps a reference to the caller's list rather than a copy, and tolerates a null list as
         * empty.
         */
        public ShareAdapter(Context ctx, ArrayList<ShareItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(ctx);
            packageManager = ctx.getPackageManager();
        }
        @Override
        public ShareItem getItem(int position) {
            return (items != null) ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            // Reuses a recycled row when one is given and inflates a new row only otherwise.
            if (view == null) {
                view = inflater.inflate(R.layout.share_list_item, group, false);
            }
            ShareItem item = this.getItem(position);
            ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(item.resolveInfo.loadIcon(packageManager));
            ((TextView)view.findViewById(R.id.text)).setText(item.resolveInfo.loadLabel(packageManager));

            return view;
        }
    }

    /**
     * Pairs a resolved activity with the intent it was found for, so a picked row can be launched
     * against exactly that activity.
     */
    public static class ShareItem {
        public ResolveInfo resolveInfo;
        public Intent intent;
    }

    /**
     * Shows a modal message with the status code appended, so ("Timeout", 504) gives "Timeout
     * (504)"; a null message becomes "Error".
     */
    public static void showErrorDialog(Context ctx, String msg, int statusCode) {
        if (msg == null) {
            msg = "Error";
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setMessage(msg + " (" + statusCode + ")");
        dlg.setPositiveButton(android.R.string.ok, null);
        dlg.create().show();
    }

    /**
     * The calendar branch makes an all-day event. toOption1 and toOption2 are parsed as
     * year-month-day text for the begin and end times. toName becomes the title, url the
     * description and toSubName the location, and an unparseable date is passed as 0.
     */
    public static Intent makeShareIntent(RouteItem detail, boolean addCalendar) {
        Intent i;
        // with addCalendar, items of type 2048 are inserted into the calendar instead of shared as text
        if (addCalendar && detail.itemType == 2048) {
            i = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDateMillis(detail.toOption1))
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDateMillis(detail.toOption2))
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                    .putExtra(CalendarContract.Events.TITLE, detail.toName)
                    .putExtra(CalendarContract.Events.DESCRIPTION, detail.url)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, detail.toSubName);
            return i;
        }

        // The plain-text share puts the name and URL on two lines; the text/plain type lets any
        // text receiver match.
        i = new Intent(Intent.ACTION_SEND);

        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, detail.toName + "\n" + detail.url);
        return i;
    }
    /**
     * Offers calendar targets and text targets in one dialog. The second intent is built from a
     * copy holding only the name and URL, so its text is the same as a plain share.
     */
    public static void shareEvent(Context ctx, RouteItem detail) {
        ArrayList<Intent> intentList = new ArrayList<>();
        intentList.add(makeShareIntent(detail, true));

        RouteItem textItem = new RouteItem();
        textItem.toName = detail.toName;
        textItem.url = detail.url;
        intentList.add(makeShareIntent(textItem,false));
        showShareChooser(ctx, intentList);
    }
    /**
     * Text-only sharing: one ACTION_SEND intent and no calendar option.
     */
    public static void shareEventText(Context ctx, RouteItem detail) {
        ArrayList<Intent> intentList = new ArrayList<>();
        intentList.add(makeShareIntent(detail,false));
        showShareChooser(ctx, intentList);
    }

    /**
     * Resolves each intent against the installed activities and flattens all matches into one
     * list, in intent order and then resolver order. An activity that handles both intents appears
     * twice, once per intent. With no matches the dialog still opens, showing only Cancel.
     */
    public static void showShareChooser(final Context ctx, ArrayList<Intent> intentList) {
        ArrayList<ShareItem> itemList = new ArrayList<>();

        for ( Intent intent : intentList) {
            List<ResolveInfo> resolveList = ctx.getPackageManager().queryIntentActivities(intent, 0);
            if (resolveList != null && resolveList.size() > 0) {
                for (ResolveInfo info : resolveList) {
                    ShareItem item = new ShareItem();
                    item.resolveInfo = info;
                    item.intent = intent;

                    itemList.add(item);
                }
            }
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setTitle(R.string.share);

        final ShareAdapter listAdapter = new ShareAdapter(ctx, itemList);
        dlg.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listAdapter != null) {
                    ShareItem shareItem = listAdapter.getItem(which);
                    // Pins the intent to the chosen package and activity so it launches directly
                    // without the system chooser. Rows built from the same intent share that
                    // Intent object, so the component is set again on every pick.
                    shareItem.intent.setComponent(new ComponentName(shareItem.resolveInfo.activityInfo.packageName, shareItem.resolveInfo.activityInfo.name));
                    try {
                        ctx.startActivity(shareItem.intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dlg.setNegativeButton(android.R.string.cancel, null);
        dlg.show();
    }


    /**
     * Splits on "-" and sets year, month and day on a cleared Calendar, so the result is local
     * midnight. The month is one-based in the text and zero-based in Calendar, hence the minus
     * one. Null, too few parts or non-numeric parts return 0, a day part with trailing text fails
     * Integer.valueOf, and any fourth part is ignored.
     */
    public static long parseDateMillis(String s) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        try {
            String split[] = s.split("-");

            cal.set(
                    Integer.valueOf(split[0]),
                    Integer.valueOf(split[1]) - 1,
                    Integer.valueOf(split[2]));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return cal.getTimeInMillis();
    }

    /**
     * Formats millis as MM.dd, or the localized today string when it falls on the current day, so
     * month index 2 and day 5 print as "03.05". Millis of 0 or less, including a parseDateMillis
     * failure, give an empty string. The caller's Calendar is reused and is left set to the
     * current time.
     */
    public static String formatDate(Context ctx, Calendar cal, long millis) {

        if (millis > 0) {
            cal.setTimeInMillis(millis);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);


            // Year and month must also match, so the same day number in another month is not
            // today.
            cal.setTimeInMillis(System.currentTimeMillis());
            int year2 = cal.get(Calendar.YEAR);
            int month2 = cal.get(Calendar.MONTH);
            int day2 = cal.get(Calendar.DAY_OF_MONTH);

            if (year == year2 && month == month2 && day == day2) {
                return ctx.getString(R.string.today);
            }

            return String.format("%02d.%02d", month + 1, day);
        }
        return "";
    }

    public static String passThrough(String url) {
        return url;
    }

    /**
     * Orders SearchItems by ascending distance, nearest first, using the difference of the two
     * values as the comparison result.
     */
    public static Comparator<SearchItem> orderComparator = new Comparator<SearchItem>() {
        @Override
        public int compare(SearchItem o1, SearchItem o2) {
            return o1.distance - o2.distance;
        }
    };


    public static String toAbsoluteUrl(String url) {
        String base = serverUrl();
        if (url.equals(base) || url.startsWith(base + "/")) {
            return url;
        }
        if (url.startsWith("/")) {
            return base + url;
        }
        return base + "/" + url;
    }
    /**
     * When the map app's package is found, a non-empty detailUrl is opened, and otherwise the
     * app's generic open URI. When the package is missing, NameNotFoundException sends the user to
     * its store page. NEW_TASK lets the activity start from a non-activity context.
     */
    public static void openDaumMap(Context ctx, String detailUrl) {
        PackageManager mPackageManager = ctx.getPackageManager();
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("daummaps://open"));
            if(mPackageManager.getPackageInfo("net.daum.android.map",PackageManager.GET_SIGNATURES) != null){
                boolean hasDetailUrl = detailUrl != null && !detailUrl.equals("");
                if (hasDetailUrl) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl));
                }
            }
            else
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
        } catch (PackageManager.NameNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.map"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
