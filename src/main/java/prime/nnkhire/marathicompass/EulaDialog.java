/*
 * Shows a license dialog once for each app version code and remembers acceptance in the default
 * shared preferences. The key is built from a fixed prefix plus the current version code.
 * Accepting stores the key, then shows a follow-up dialog whose wording depends on the
 * "app_updated" flag, and finally lets the screen rotate again. Declining finishes the activity
 * without storing anything, so the license dialog comes back on the next call.
 */
package prime.nnkhire.marathicompass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/*
  Functionality to show info and eula
 */
public class EulaDialog {
    /**
     * Supplies the package manager, string resources, preferences and dialog context, and is also
     * the activity whose orientation is locked or which is finished.
     */
    private Activity activity;
    /**
     * Because the version code is appended, a version code of 7 gives the key "appeula7", so each
     * new version code asks for acceptance again.
     */
    private String eulaPrefix = "appeula";

    public EulaDialog (Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks up this app's own package; if the lookup throws NameNotFoundException, the catch
     * leaves pinfo null and null is returned.
     */
    private PackageInfo getAppInfo(){
        PackageInfo pinfo = null;
        try {
            pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // own package is always installed
        }
        return pinfo;
    }

    /**
     * Neither dialog can be cancelled, so the user must press Continue. If prefKey is already
     * true, the update wording is shown; otherwise the first-install thank-you is shown. Both
     * buttons set prefKey to true, so every later call takes the update branch. The editor is
     * created once and shared by both listeners.
     */
    private void showVersionDialog(SharedPreferences prefs, String prefKey) {
        SharedPreferences.Editor editor = prefs.edit();
        androidx.appcompat.app.AlertDialog.Builder builder;
        if (prefs.getBoolean(prefKey, false)) {
            builder= new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle("Updated to v3.2(7)")
                    .setMessage("New features in this version\n" + activity.getString(R.string.whatsnew))
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editor.putBoolean(prefKey, true);
                    editor.apply();
                }
            });
            builder.show();
        } else {
            builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle("Thank you")
                    .setMessage("Thank you for installing " + activity.getString(R.string.app_name) +
                            "\n" + "New features in this version\nv3.2(7)\n" + activity.getString(R.string.whatsnew)
                            )
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putBoolean(prefKey, true);
                            editor.apply();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Does nothing once the key for the current version code is true. Otherwise it builds the
     * title from the version name and makes the message's links clickable with Linkify.ALL. The
     * message TextView is looked up after show(), once the dialog's views exist, and given
     * LinkMovementMethod so taps on links are handled.
     */
    public void showEula() {
        PackageInfo pinfo = getAppInfo();
        final String key = eulaPrefix+pinfo.versionCode;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean(key, false)) {
            String title = activity.getString(R.string.app_name) + " v " + pinfo.versionName;
            String message = activity.getString(R.string.eula_string);
            SpannableString s = new SpannableString(message);
            Linkify.addLinks(s, Linkify.ALL);
            // Portrait is locked while the license is on screen; Accept releases the lock after
            // the follow-up dialog is shown.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((TextView)(new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(s)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){
                    // commit() writes the flag synchronously before the dialog closes, so a quick
                    // restart will not ask again.
                    public void onClick(DialogInterface dialog, int which){
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(key, true);
                        editor.commit();
                        dialog.dismiss();
                        // The follow-up dialog uses its own "app_updated" flag, separate from the
                        // per-version license key.
                        showVersionDialog(prefs, "app_updated");
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key is not stored here, so the license is shown again the next time
                        // the activity starts.
                        activity.finish();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                })
                .show()
                .findViewById(android.R.id.message)))
                .setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
