/*
 * Carries out dashboard commands from the web layer, each taking the current Activity and a JSON
 * string of parameters. Most methods parse that JSON, build an Intent for dialing, browsing, mail,
 * SMS or Facebook pages, and start it on the activity. mobOpenModal and mobOpenOfferWall instead
 * send a local broadcast with action com.caldaza.broadcast and a category extra, for another
 * receiver to act on. JSON and missing-activity failures are caught and logged, and some are also
 * shown as a toast, so no method throws to its caller. The only state is the lazily created
 * singleton.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONException;
import org.json.JSONObject;

public final class CmdDashboard
{
    /**
     * Created on the first getInstance call, with no synchronization around the null check.
     */
    private static CmdDashboard INSTANCE;

    private CmdDashboard()
    {

    }

    public static CmdDashboard getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new CmdDashboard();
        }
        return INSTANCE;
    }

    private final static String TAG = CmdDashboard.class.getSimpleName();

    /**
     * Every browser-opening path ends here, including the fallbacks in the Facebook page and group
     * methods. If no activity handles ACTION_VIEW for the URI, the user sees a long toast instead
     * of the app crashing.
     */
    private void mobOpenBrowser(Activity activity, Uri uri)
    {
        Log.i(TAG, "mobOpenBrowser:" + uri);

        try
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);

            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe)
        {
            anfe.printStackTrace();

            Toast.makeText(activity, "No browser client installed.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when params is null or AppInviteDialog.canShow() is false. Any exception,
     * including malformed JSON, is printed and swallowed.
     */
    void mobAppInvite(Activity activity, String params)
    {
        Log.i(TAG, "mobAppInvite:" + params);
        JSONObject json;
        try
        {
            if (params != null)
            {
                json = new JSONObject(params);
                // optString returns an empty string for a missing key, so the checks below treat
                // absent and empty values alike and substitute fixed defaults. The literal "no
                // image" also selects the default image.
                String appLinkUrl = json.optString("applinkurl");
                String previewImageUrl = json.optString("previewimageurl");
                if ((appLinkUrl == null) || appLinkUrl.isEmpty())
                    appLinkUrl = "http://download.example/download";

                if ((previewImageUrl == null) || previewImageUrl.isEmpty() || previewImageUrl.equals("no image"))
                    previewImageUrl = "http://a5.mzstatic.com/us/r30/Purple5/v4/33/76/67/33766761-e726-46d7-9aa7-4cc8f3f8742f/icon175x175.jpeg";
                Log.i(TAG, "appLinkUrl : " + appLinkUrl + "----- image :" + previewImageUrl);
                if (AppInviteDialog.canShow())
                {
                    AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).setPreviewImageUrl(previewImageUrl).build();

                    AppInviteDialog.show(activity, content);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Opens the dialer with the number filled in rather than placing the call. A missing "number"
     * key or a missing dialer only prints the exception.
     */
    public void mobMakePhoneCall(Activity activity, String params)
    {
        Log.i(TAG, "mobMakePhoneCall:" + params);

        try
        {
            JSONObject json = new JSONObject(params);

            Intent intent = new Intent(Intent.ACTION_DIAL);

            // The value is appended unchanged after tel:, so {"number":"0123"} becomes tel:0123.
            intent.setData(Uri.parse("tel:" + json.getString("number")));

            activity.startActivity(intent);
        } catch (JSONException | ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * JSON overload: it reads the url key and delegates to the Uri version, which handles the
     * no-browser case. A missing key only prints the exception.
     */
    void mobOpenBrowser(Activity activity, String params)
    {
        Log.i(TAG, "mobOpenBrowser:" + params);

        try
        {
            JSONObject json = new JSONObject(params);

            mobOpenBrowser(activity, Uri.parse(json.getString("url")));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    void mobOpenContact(Activity activity, String params)
    {
        Log.i(TAG, "mobOpenContact:" + params);

        try
        {
            JSONObject json = new JSONObject(params);

            String supportEmail = json.getString("support_email");

            // The URI is mailto: followed by the support_email value. A missing key is only
            // logged, while having no mail app shows a toast.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("mailto:".concat(supportEmail)));

            activity.startActivity(intent);
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (android.content.ActivityNotFoundException anfe)
        {
            anfe.printStackTrace();

            Toast.makeText(activity, "No email client installed.", Toast.LENGTH_LONG).show();
        }
    }

    void mobOpenFBFanpage(Activity activity, String params)
    {
        Log.i(TAG, "mobOpenFanPage:" + params);

        try
        {
            JSONObject json = new JSONObject(params);

            String fanpageId = json.getString("pageid");

            try
            {
                activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("fb://page/" + fanpageId));
                activity.startActivity(intent);
            } catch (Exception e)
            {
                mobOpenBrowser(activity, Uri.parse("https://m.facebook.com/profile.php?id=" + fanpageId));
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    void mobOpenFBGroup(Activity activity, String params)
    {
        Log.i(TAG, "mobOpenGroup:" + params);
        try
        {
            JSONObject json = new JSONObject(params);
            String groupId = json.getString("groupid");

            try
            {
                activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("fb://group/" + groupId));
                activity.startActivity(intent);
            } catch (Exception e)
            {
                mobOpenBrowser(activity, Uri.parse("https://facebook.com/groups/" + groupId));
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens nothing itself: it wraps the url in a dashboard-category broadcast for a receiver to
     * handle.
     */
    void mobOpenModal(Activity activity, String params)
    {
        Log.i(TAG, "mobOpenModal:" + params);
        try
        {
            JSONObject json = new JSONObject(params);
            String modalUrl = json.getString("url");
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "dashboard");
            // Built by string concatenation rather than JSONObject, so url /a yields
            // {'items':[{'action':'/a'}]}, with the url inserted verbatim.
            intent.putExtra("data", "{\'items\':[{\'action\':\'"+modalUrl+"\'}]}");
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The broadcast carries only the category mobOpenOfferWall and no data extra, so that category
     * alone tells the receiver what to do.
     */
    void mobOpenOfferWall(Activity activity, String param)
    {
        Log.i(TAG, "mobOpenOfferWall");

        Intent intent = new Intent("com.caldaza.broadcast");
        intent.putExtra("category", "mobOpenOfferWall");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
    }
    void mobSendEmail(Activity activity, String params)
    {
        Log.i(TAG, "mobSendEmail:" + params);

        try
        {
            JSONObject json = new JSONObject(params);

            String subject = json.getString("subject");
            String body = json.getString("body");

            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

            intent.setType("text/plain");
            // An empty recipient array opens the composer with no address filled in. The chooser
            // then lets the user pick among apps that accept text/plain.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // body is parsed as HTML, so markup in it becomes styled text in the extra rather than
            // literal tags.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

            activity.startActivity(Intent.createChooser(intent, "Choose an email client from..."));
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (android.content.ActivityNotFoundException anfe)
        {
            anfe.printStackTrace();

            Toast.makeText(activity, "No email client installed.", Toast.LENGTH_LONG).show();
        }
    }

    void mobSendSMS(Activity activity, String params)
    {
        Log.i(TAG, "mobSendSMS:" + params);

        try
        {
            JSONObject json = new JSONObject(params);

            String body = json.getString("body");

            // Uses the vnd.android-dir/mms-sms type with an sms_body extra and no recipient, so
            // the matching app opens with only the body filled in.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);

            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("sms_body", body);

            activity.startActivity(smsIntent);
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (android.content.ActivityNotFoundException anfe)
        {
            anfe.printStackTrace();

            Toast.makeText(activity, "Your sms has failed...", Toast.LENGTH_LONG).show();
        }
    }
}
