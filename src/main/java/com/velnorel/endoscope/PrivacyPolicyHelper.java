/*
 * Shows a consent dialog and fills a text view with two clickable links, each opening
 * WebViewHelpActivity, but only when the app's manifest meta-data enables it. showDialog and
 * initPrivacyPolicyTextView both check getShowPrivacyPolicy first; when it returns false, the
 * dialog is not shown and the text view is hidden. The two links differ only in the boolean extra
 * "open_user_agreement": the first link sets it to true and the second leaves it out, so
 * WebViewHelpActivity decides which page to show.
 */
package com.velnorel.endoscope;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velnorel.endoscope.activitys.WebViewHelpActivity;

public class PrivacyPolicyHelper {

    /**
     * The listeners go straight to the two buttons, and the dialog cannot be cancelled, so one of
     * those buttons must be pressed to close it.
     */
    public static void showDialog(Activity activity,
                                  DialogInterface.OnClickListener onPositiveClick,
                                  DialogInterface.OnClickListener onNegativeClick){
        final boolean showPrivacyPolicy = getShowPrivacyPolicy(activity);
        if(!showPrivacyPolicy)return;
        TextView tv=new TextView(activity);
        tv.setPadding(50,50,50,0);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("用户须知")
                .setView(tv)
                .setPositiveButton("同意并继续",onPositiveClick)
                .setNegativeButton("退出",onNegativeClick)
                .create();
        // The span offsets below are character indexes into this string, counting the seven
        // leading spaces: 49 to 55 covers the first bracketed title with its brackets, and 56 to
        // 62 covers the second. Any edit to the text means recounting them.
        String txtLabel = "       欢迎使用GX WiFiScope！为了保护您的隐私和使用安全，请您务必仔细阅读我们的《用户协议》和《隐私政策》。在确认充分理解并同意后再开始使用此应用。感谢！";
        SpannableString spannableString = new SpannableString(txtLabel);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),49,55, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),56,62, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Size 15 with the dip flag set means 15 density-independent pixels, not raw pixels.
        spannableString.setSpan(new AbsoluteSizeSpan(15,true),49,55, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15,true),56,62, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan clickUserAgreementSpan = new ClickableSpan(){

            @Override
            public void onClick( View widget) {
                Intent intent = new Intent(activity, WebViewHelpActivity.class);
                intent.putExtra("open_user_agreement",true);
                activity.startActivity(intent);
            }

            // Not calling super skips ClickableSpan's default link colour and underline, and the
            // underline is then turned off, so the blue comes only from the ForegroundColorSpan.
            @Override
            public void updateDrawState( TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickUserAgreementSpan,49,55, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan clickPrivacyPolicySpan = new ClickableSpan(){

            @Override
            public void onClick( View widget) {
                Intent intent = new Intent(activity, WebViewHelpActivity.class);
                activity.startActivity(intent);
            }

            @Override
            public void updateDrawState( TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickPrivacyPolicySpan,56,62, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what passes touches to the ClickableSpans, and the transparent
        // highlight hides the tint shown while a link is pressed.
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableString);
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is 80% of the display width, for example 864 pixels on a 1080-pixel-wide
        // screen.
        params.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void initPrivacyPolicyTextView(TextView tv){
        final Context context = tv.getContext();
        final boolean showPrivacyPolicy = getShowPrivacyPolicy(context);
        if(!showPrivacyPolicy){
            tv.setVisibility(View.GONE);
            return;
        }
        // Offsets 0 to 6 and 7 to 13 cover the two bracketed titles and leave out the joining
        // character at index 6.
        String txtLabel = "《用户协议》和《隐私政策》";
        SpannableString spannableString = new SpannableString(txtLabel);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),0,6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),7,13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15,true),0,6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(15,true),7,13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Same links as in showDialog, but started from the view's context rather than from an
        // activity.
        spannableString.setSpan(new ClickableSpan(){

            @Override
            public void onClick( View widget) {
                Intent intent = new Intent(context, WebViewHelpActivity.class);
                intent.putExtra("open_user_agreement",true);
                context.startActivity(intent);
            }


            @Override
            public void updateDrawState( TextPaint ds) {
                ds.setUnderlineText(false);
            }
        },0,6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan(){

            @Override
            public void onClick( View widget) {
                Intent intent = new Intent(context, WebViewHelpActivity.class);
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState( TextPaint ds) {
                ds.setUnderlineText(false);
            }
        },7,13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableString);
    }

    /**
     * Reads the boolean SHOW_PRIVACY_POLICY from the application's manifest meta-data.
     * Bundle.getBoolean gives false when the key is absent, and a package that cannot be found
     * also ends in false.
     */
    public static boolean getShowPrivacyPolicy(Context context){
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            return appInfo.metaData.getBoolean("SHOW_PRIVACY_POLICY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
