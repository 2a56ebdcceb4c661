/*
 * Exposes native Android actions to JavaScript running in a WebView: toasts, logging, reflective
 * calls into the hosting activity, SMS, email, dialer and browser intents, screen navigation,
 * in-memory and persisted key-value storage, and private file access. Most methods fire an Intent
 * through mContext. Those that answer asynchronously post a JavaScript callback string to
 * parentActivity on its UI thread. The constructor does not set parentActivity, so it must be
 * assigned before callNativeFunction, sendSMS, goBack or openExternalLink are called. Methods that
 * return a value hand it straight back to the calling script as a string or null.
 */
package com.syvaria.padelmode.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.syvaria.padelmode.StartActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;

public class WebAppInterface {

    /**
     * Activity whose public methods callNativeFunction invokes and through which callback scripts
     * run; null until assigned after construction.
     */
    public ACBaseWebActivity parentActivity = null;
    /**
     * Context used to start intents, show toasts and reach preferences and private files.
     */
    Context mContext;

    public WebAppInterfaceDelegate delegate = null;

    public WebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showLog(String message) {
        Log.d("[JS]", message);
    }

    /**
     * Calls a public method of parentActivity by name, with arguments taken from the JSON array
     * text in params, then runs callback with the result. Parameter types are the runtime classes
     * of the parsed JSON values, so the target must declare them exactly: params [2, "x"] yields
     * Integer and String, and a method taking int would not be found.
     */
    @JavascriptInterface
    public void callNativeFunction(String function, String params, final String callback) {
        // If parsing, lookup or the call itself throws one of the checked exceptions caught below,
        // the callback is never run.
        try {
            java.lang.reflect.Method method;
            JSONArray jsonParams = new JSONArray(params);
            Object[] parameters = new Object[jsonParams.length()];

            Class<?>[] types = new Class<?>[jsonParams.length()];

            for (int i = 0; i < jsonParams.length(); i++) {
                parameters[i] = jsonParams.get(i);
                types[i] = parameters[i].getClass();
            }

            // getMethod finds only public methods, inherited ones included, whose parameter list
            // matches types exactly.
            method = parentActivity.getClass().getMethod(function, types);
            final Object result = method.invoke(parentActivity, parameters);

            // Bridge methods are called off the UI thread, so the callback script is posted to the
            // activity's UI thread.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result is inserted as its string form without quoting, so a result of 3
                    // gives "cb(3);" and a null result gives "cb(null);".
                    parentActivity.callJavaScript(callback
                            + "("
                            + result
                            + ");");
                }
            });
        } catch (JSONException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        } catch (NoSuchMethodException e) {

        }
    }

    @JavascriptInterface
    public void sendSMS(String text) {
        // KitKat added the default SMS app, so the newer path targets that app with a plain-text
        // send intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(parentActivity);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            if (defaultSmsPackageName != null)  // Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
            {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            mContext.startActivity(sendIntent);

        } else // Older versions use the legacy SMS intent.
        {

            // The legacy path opens the messaging screen with an empty recipient and the text
            // preloaded in sms_body.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", "");
            sendIntent.putExtra("sms_body", text);
            mContext.startActivity(sendIntent);

        }

    }

    @JavascriptInterface
    public void sendEmail(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The message/rfc822 type limits candidates to apps that handle email, and createChooser
        // always shows the picker with the given title.
        intent.setType("message/rfc822");
        mContext.startActivity(Intent.createChooser(intent, "Email: "));
    }

    @JavascriptInterface
    public void callPhone(String phoneNumber) {
        String uri = "tel:" + phoneNumber;

        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void moveToPage(String page, String params) {
        // Opens a new StartActivity that carries page and params as string extras for it to read.
        Intent intent = new Intent(mContext, StartActivity.class);
        intent.putExtra("page", page);
        intent.putExtra("params", params);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void goBack() {
        // Closes the hosting activity and returns to whatever lies beneath it on the back stack.
        parentActivity.finish();
    }

    @JavascriptInterface
    public void openExternalLink(String link, final String callback) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity returns null when no installed app handles the URI, and that decides
        // whether callback receives true or false.
        if (browserIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
            mContext.startActivity(browserIntent);

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parentActivity.callJavaScript(callback
                            + "(true);");
                }
            });


        } else {

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parentActivity.callJavaScript(callback
                            + "(false);");
                }
            });
        }
    }

    @JavascriptInterface
    public void setVariable(String key, String value) {
        // Non-persistent counterpart of setPersistentVariable; values go to Globals rather than to
        // preferences.
        Globals.put(key, value);
    }

    @JavascriptInterface
    public String getVariable(String key) {
        Object value = Globals.get(key);
        // A missing key gives null to the script; any other object is returned through toString.
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    @JavascriptInterface
    public void setPersistentVariable(String key, String value) {
        // All persistent variables share the app-private preferences file named by
        // Globals.PREFS_NAME.
        SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored by the time the call returns to the
        // script.
        editor.commit();
    }

    @JavascriptInterface
    public String getPersistentVariable(String key) {
        SharedPreferences settings = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when the key was never stored.
        return settings.getString(key, null);
    }

    @JavascriptInterface
    public String readFile(String fileName) {
        // Reads the app's private file in 1024-char chunks using the platform default charset, the
        // same charset writeFile encodes with.
        char[] chunk = new char[1024];
        int read;
        StringBuilder buffer = new StringBuilder();

        try {
            FileInputStream fis = mContext.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);

            while ((read = bufferedReader.read(chunk)) != -1) {
                buffer.append(chunk, 0, read);
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, a missing file included, returns null to the script instead of a
            // string.
            return null;
        }

        return buffer.toString();
    }

    @JavascriptInterface
    public void writeFile(String fileName, String string) {
        try {
            // MODE_PRIVATE replaces any existing content of the file rather than appending to it.
            FileOutputStream outputStream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(string.getBytes());
            outputStream.close();
        } catch (Exception e) {
            // Failures are only printed; the script receives no indication.
            e.printStackTrace();
        }
    }
}
