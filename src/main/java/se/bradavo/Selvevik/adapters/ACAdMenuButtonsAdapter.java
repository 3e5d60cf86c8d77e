/*
 * Builds the single contact-and-action row of an ad view: mail, up to two call buttons, WhatsApp,
 * save, tip a friend and an edit-ad tip. The constructor creates one click listener per button.
 * getView shows or hides each button according to the "adview.buttons" settings list and the ad's
 * fields, then attaches those listeners. The listeners read the ad id from the static
 * ACAdView.adId at click time and the list and category ids from the ad passed in. The save
 * listener keeps a server-issued watch id in shared preferences between uses.
 */
package se.bradavo.Selvevik.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import se.bradavo.Selvevik.activities.ACAdView;
import se.bradavo.Selvevik.application.SelvevikApplication;
import se.bradavo.Selvevik.dialogs.ACMailAdvertiserDialog;
import se.bradavo.Selvevik.dialogs.ACTipAFriendDialog;
import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.connetion.ACRESTClient;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

public class ACAdMenuButtonsAdapter extends BaseAdapter {

    /**
     * Names both the preferences file and the key inside it that hold the watch id returned by the
     * save-ad request.
     */
    public static final String PREFS_NAME = "watch_unique_id";
    LayoutInflater layoutInflater;
    private Context context;
    /**
     * Same object as the acAd constructor argument; the listeners use both names.
     */
    ACAd ad;

    View.OnClickListener onEmailButtonClickListener;
    View.OnClickListener onCallButtonClickListener;
    View.OnClickListener onCall2ButtonClickListener;
    View.OnClickListener onWhatsAppButtonClickListener;
    View.OnClickListener onSaveAdButtonClickListener;
    View.OnClickListener onTipAFriendButtonClickListener;
    View.OnClickListener onShowOnMapButtonClickListener;
    View.OnClickListener onEditAdTipButtonClickListener;

    public ACAdMenuButtonsAdapter(final Context mainContext, final ACAd acAd) {
        context = mainContext;
        ad = acAd;

        onEmailButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The mail dialog is an activity, so ad_id and list_id travel as intent extras;
                // the click is recorded under "category.<categoryId>" after the activity is
                // started.
                Intent emailIntent = new Intent(context, ACMailAdvertiserDialog.class);
                emailIntent.putExtra("ad_id", ACAdView.adId);
                emailIntent.putExtra("list_id", acAd.getListId());
                context.startActivity(emailIntent);
                BLXITIUtil.xitiUtil(context).sendActionClick("category." + acAd.getCategoryId(), "mail_advertiser");
            }

        };

        onCallButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SelvevikApplication.sendGAEvent("Contact advertiser", "Show phone");
                // Dials the first comma-separated number, trimmed, with ACTION_CALL, which places
                // the call directly and needs the CALL_PHONE permission. The length check matters
                // because split drops trailing empty strings: a phone of "," gives an empty array,
                // and the click does nothing.
                String[] phoneNumbers = ad.getPhone().split(",");
                if (phoneNumbers.length >= 1) {
                    BLXITIUtil.xitiUtil(context).sendActionClick("category." + ad.getCategoryId(), "call_advertiser");
                    Intent sendCall = new Intent(Intent.ACTION_CALL);
                    sendCall.setData(Uri.parse("tel:" + phoneNumbers[0].trim()));
                    context.startActivity(sendCall);
                }

            }

        };

        onCall2ButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SelvevikApplication.sendGAEvent("Contact advertiser", "Show phone");
                // Works like the first call listener, but for the second number: "0701, 0702"
                // dials "0702", while "0701" alone yields one element and the click does nothing.
                String[] phoneNumbers = ad.getPhone().split(",");
                if (phoneNumbers.length >= 2) {
                    BLXITIUtil.xitiUtil(context).sendActionClick("category." + ad.getCategoryId(), "call_advertiser");
                    Intent sendCall = new Intent(Intent.ACTION_CALL);
                    sendCall.setData(Uri.parse("tel:" + phoneNumbers[1].trim()));
                    context.startActivity(sendCall);
                }
            }

        };

        onWhatsAppButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The package is checked again at click time, so if WhatsApp is removed after the
                // row was bound, the click does nothing.
                if (packageExists("com.whatsapp")) {
                    // Sends empty plain text, and setPackage limits the intent so that only
                    // WhatsApp can receive it.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.whatsapp");
                    context.startActivity(sendIntent);
                }

            }

        };
        onEditAdTipButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only shows the edit_ad_tip_dialog message; OK and back both just close it.
                AlertDialog.Builder editAdTipAlert = new AlertDialog.Builder(context);
                editAdTipAlert.setMessage(R.string.edit_ad_tip_dialog);
                editAdTipAlert.setCancelable(true);
                editAdTipAlert.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = editAdTipAlert.create();
                dialog.show();

            }

        };
        onSaveAdButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty stored id selects the second branch below, which requests without a
                // watch id; otherwise the stored id is sent along with the ad id.
                SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String watchCode = settings.getString("watch_unique_id", "");

                SharedPreferences.Editor editor = settings.edit();

                BLXITIUtil.xitiUtil(context).sendActionClick("category." + acAd.getCategoryId(), "save_ad");

                JSONArray jsonArray = new JSONArray();
                // paramsString starts empty so that, when ACAdView.adId is empty, only the watch
                // id part is added. For example, adId "123" and id "abc" give
                // "aid=123&watch_unique_id=abc", while adId "" gives "&watch_unique_id=abc". Only
                // the key names pass through URLEncoder; the values are appended as they are.
                String paramsString = "";

                /******* If user has already saved an ad cache settings ******/
                if (!watchCode.equals("")) {
                    try {
                        if (!ACAdView.adId.equals("")) {
                            paramsString = URLEncoder.encode("aid", "UTF-8") + "=" + ACAdView.adId;
                        }
                        paramsString += "&" + URLEncoder.encode("watch_unique_id", "UTF-8") + "=" + watchCode;
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    // A null result skips all feedback, so no toast appears.
                    jsonArray = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL + "watch_ad?" + paramsString);

                    if (jsonArray != null) {
                        try {
                            // optString yields "" when the key is missing, so an error response
                            // falls through to the errors object. A non-empty id replaces the
                            // stored one and is committed before the saved toast is shown.
                            String code = jsonArray.getJSONObject(0).optString("watch_unique_id");
                            if (!code.equals("")) {

                                String watch_unique_id = jsonArray.getJSONObject(0).getString("watch_unique_id");
                                editor.putString("watch_unique_id", watch_unique_id);
                                editor.commit();

                                Toast adSaved = Toast.makeText(context, R.string.ad_view_toast_saved_ad, Toast.LENGTH_SHORT);
                                adSaved.show();

                            } else if (jsonArray.getJSONObject(0).optJSONObject("errors") != null
                                    && jsonArray.getJSONObject(0).getJSONObject("errors").optString("error") != null) {
                                // Known server error codes get their own toasts:
                                // ERROR_WATCH_QUERY_EXISTS shows "already saved" and
                                // ERROR_MAX_WATCH_QUERIES_REACHED shows "too many". Any other code
                                // gets the generic failure toast. A response with neither an id
                                // nor an errors object shows nothing.
                                if (jsonArray.getJSONObject(0).getJSONObject("errors").optString("error").equals("ERROR_WATCH_QUERY_EXISTS")) {
                                    Toast alreadySaved = Toast.makeText(context, R.string.ad_view_toast_already_saved, Toast.LENGTH_SHORT);
                                    alreadySaved.show();
                                } else if (jsonArray.getJSONObject(0).getJSONObject("errors").optString("error").equals("ERROR_MAX_WATCH_QUERIES_REACHED")) {
                                    Toast tooManySaved = Toast.makeText(context, R.string.ad_view_toast_too_many_saved_ads, Toast.LENGTH_LONG);
                                    tooManySaved.show();
                                } else {
                                    Toast saveFailed = Toast.makeText(context, R.string.ad_view_toast_failed_to_save_ad, Toast.LENGTH_LONG);
                                    saveFailed.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Also reached when the array is empty, since getJSONObject(0) then
                            // throws JSONException, so that case shows the failure toast too.
                            Toast.makeText(context, R.string.ad_view_toast_failed_to_save_ad, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                /******* If user has never saved an ad ******/
                else {
                    try {
                        if (!ACAdView.adId.equals("")) {
                            paramsString = URLEncoder.encode("aid", "UTF-8") + "=" + ACAdView.adId;
                        }
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    // Without a stored id, the request carries only "aid=<id>", or nothing after
                    // the "?" when ACAdView.adId is empty.
                    jsonArray = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL + "watch_ad?" + paramsString);

                    if (jsonArray != null) {
                        // Unlike the other branch, an empty array or a reply without
                        // watch_unique_id shows no toast. In the second case getString throws, and
                        // the exception is only printed.
                        if (jsonArray.length() > 0) {
                            try {
                                String watch_unique_id = jsonArray.getJSONObject(0).getString("watch_unique_id");
                                editor.putString("watch_unique_id", watch_unique_id);
                                editor.commit();

                                Toast adSaved = Toast.makeText(context, R.string.ad_view_toast_saved_ad, Toast.LENGTH_SHORT);
                                adSaved.show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        };

        onTipAFriendButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog activity gets the ad id, list id and category id as extras; the
                // tip_ad event is recorded after the activity is started.
                Intent tipAFriend = new Intent(context, ACTipAFriendDialog.class);
                tipAFriend.putExtra("ad_id", ACAdView.adId);
                tipAFriend.putExtra("list_id", acAd.getListId());
                tipAFriend.putExtra("categoryId", acAd.getCategoryId());
                context.startActivity(tipAFriend);
                BLXITIUtil.xitiUtil(context).sendActionClick("category." + acAd.getCategoryId(), "tip_ad");
            }

        };

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ACViewHolder holder;

        // Views are looked up once per inflated row and kept in the ACViewHolder tag, so a
        // recycled row skips findViewById.
        if (rowView == null) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(R.layout.ad_view_menu_buttons, null);
            holder = new ACViewHolder();
            holder.emailButton = (Button) rowView.findViewById(R.id.ad_view_menu_list_email_button);
            holder.callButton = (Button) rowView.findViewById(R.id.ad_view_menu_list_call_button);
            holder.callButton2 = (Button) rowView.findViewById(R.id.ad_view_menu_list_call_2_button);
            holder.whatsAppButton = (FrameLayout) rowView.findViewById(R.id.ad_view_menu_list_whatsapp_button);
            holder.saveAdButton = (Button) rowView.findViewById(R.id.ad_view_menu_list_save_ad_button);
            holder.tipAFriendButton = (Button) rowView.findViewById(R.id.ad_view_menu_list_tip_a_friend_button);
            holder.editAdTipButton = (Button) rowView.findViewById(R.id.ad_view_menu_list_edit_ad_tip);
            rowView.setTag(holder);
        } else {
            holder = (ACViewHolder) rowView.getTag();
        }

        if (ad != null) {
            // The settings list decides which buttons may appear, matched by the tokens "mail",
            // "call", "save", "tip" and "edit_ad_tip"; a button whose token is not listed is
            // hidden.
            ArrayList<String> buttonsList = BLEnvironment.get_settings_list("adview.buttons");

            /* Email button */
            if (buttonsList.contains("mail") && ad.getName() != null) {
                // The advertiser name is decoded from HTML and appended to the label as plain
                // text.
                holder.emailButton.setText(context.getString(R.string.ad_view_menu_mail_advertiser) + " " + Html.fromHtml(ad.getName()));
                holder.emailButton.setOnClickListener(onEmailButtonClickListener);
            } else {
                holder.emailButton.setVisibility(View.GONE);
            }

            /* Call button */
            if (buttonsList.contains("call") && ad.getPhone() != null && !ad.getPhone().equals("")) {

                // Splitting on commas picks the layout. "0701, 0702" fills both buttons with
                // trimmed numbers. "0701," splits to one element, because trailing empty strings
                // are dropped. ", 0702" hides the first button and shows only the second.
                String[] phoneNumbers = ad.getPhone().split(",");

                // one(1) phone number
                if (phoneNumbers.length == 1 && phoneNumbers[0].trim().length() > 0) {
                    holder.callButton.setText(context.getString(R.string.ad_view_menu_call_contact) + " " + phoneNumbers[0]);
                    holder.callButton.setOnClickListener(onCallButtonClickListener);
                    holder.callButton2.setVisibility(View.GONE);
                }
                // two(2) phone numbers
                else if (phoneNumbers.length >= 2) {
                    // first row
                    if (phoneNumbers[0].trim().length() > 0) {
                        holder.callButton.setText(context.getString(R.string.ad_view_menu_call_contact) + " " + phoneNumbers[0].trim());
                        holder.callButton.setOnClickListener(onCallButtonClickListener);
                    } else {
                        holder.callButton.setVisibility(View.GONE);
                    }
                    // second row
                    if (phoneNumbers[1].trim().length() > 0) {
                        holder.callButton2.setText(context.getString(R.string.ad_view_menu_call_contact) + " " + phoneNumbers[1].trim());
                        holder.callButton2.setOnClickListener(onCall2ButtonClickListener);
                    } else {
                        holder.callButton2.setVisibility(View.GONE);
                    }

                }

                /* WhatsApp button */
                if (ad.getUseWhatsApp() && packageExists("com.whatsapp")) {
                    holder.whatsAppButton.setVisibility(View.VISIBLE);
                    holder.whatsAppButton.setOnClickListener(onWhatsAppButtonClickListener);
                } else {
                    holder.whatsAppButton.setVisibility(View.GONE);
                }
            } else {
                holder.callButton.setVisibility(View.GONE);
                holder.callButton2.setVisibility(View.GONE);
                holder.whatsAppButton.setVisibility(View.GONE);
            }

            /* Save ad button */
            if (buttonsList.contains("save")) {
                // The save and tip buttons keep their text from the layout; only their listeners
                // are set here.
                holder.saveAdButton.setOnClickListener(onSaveAdButtonClickListener);
            } else {
                holder.saveAdButton.setVisibility(View.GONE);
            }

            /* Tip a friend button */
            if (buttonsList.contains("tip")) {
                holder.tipAFriendButton.setOnClickListener(onTipAFriendButtonClickListener);
            } else {
                holder.tipAFriendButton.setVisibility(View.GONE);
            }

            /* Edit ad tip button */
            if (buttonsList.contains("edit_ad_tip")) {
                holder.editAdTipButton.setOnClickListener(onEditAdTipButtonClickListener);
            } else {
                holder.editAdTipButton.setVisibility(View.GONE);
            }

        }

        else {

            // With no ad, every button is hidden, so nothing clickable is bound.
            holder.emailButton.setVisibility(View.GONE);
            holder.callButton.setVisibility(View.GONE);
            holder.callButton2.setVisibility(View.GONE);
            holder.saveAdButton.setVisibility(View.GONE);
            holder.tipAFriendButton.setVisibility(View.GONE);
            holder.whatsAppButton.setVisibility(View.GONE);
            holder.editAdTipButton.setVisibility(View.GONE);

        }
        return rowView;
    }

    @Override
    public int getCount() {
        // The adapter always shows exactly one row, and that row holds every button.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Scans every installed application for an exact package-name match;
     * getInstalledApplications(0) asks for no extra metadata. The scan runs on each bind that
     * reaches the WhatsApp check and on each WhatsApp click.
     */
    public boolean packageExists(String targetPackage) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean found = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                found = true;
                break;
            }
        }
        return found;
    }

}
