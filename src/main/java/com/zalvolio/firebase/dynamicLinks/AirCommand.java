/*
 * Takes a command string from the AIR runtime in the first argument and runs one of three actions:
 * showing a one-time demo notice, reporting the state of a shared Google API client as an integer,
 * or reading a pending Firebase dynamic link. Each call stores the context's activity in a field,
 * and the dialog and the link listeners then use that activity. Dynamic link results come back
 * later as a status event, not as the call's return value.
 */
package com.zalvolio.firebase.dynamicLinks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.zalvolio.Conversions;

import nativeTestFirebaseDynamicLinks.ExConsts;

public class AirCommand implements FREFunction {

    /**
     * Replaced on every call, so the dialog and the link listeners use the activity from the most
     * recent call.
     */
    private Activity _activity;
    /**
     * Set to true when the demo dialog is shown and when its OK button is pressed.
     */
    private boolean isDialogCalled = false, isDialogClicked = false;
    /**
     * Copied from the core extension's static client each time connectToClient runs.
     */
    private GoogleApiClient _client;

    /**
     * Constant names must equal the command strings sent in, because call maps each string to a
     * constant with valueOf.
     */
    private enum commands {
        isTestVersion,
        connectToClient,
        checkDynamicLinks,
    }

    private void showTestVersionDialog() {

        // The notice appears only when the lab ID has not yet been compared and does not match;
        // otherwise this method does nothing.
        if (!com.zalvolio.dependency.overrideAir.MyExtension.isAneLabIdAlreadyCompared()
                && !com.zalvolio.dependency.overrideAir.MyExtension.doesAneLabIdMatch()) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setTitle("This is a DEMO");
            dialogBuilder.setMessage("You are using the demo license of MyFlashLabs.com Products.");
            // Not cancelable, so neither the back button nor a touch outside closes it; only OK
            // does.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    isDialogClicked = true;
                }
            });

            AlertDialog myAlert = dialogBuilder.create();
            myAlert.show();

            isDialogCalled = true;
        }
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        // get the current command
        String command = Conversions.AirToJava_String(args[0]);

        // define a default return value to be used for errors or functions that
        // do not have return values
        FREObject result = null;

        // get the activity for ui thread
        _activity = context.getActivity();

        // convert the current command to the corresponding enum value. valueOf throws
        // IllegalArgumentException for any name not in commands, so the string must match a
        // constant exactly, including case.
        switch (commands.valueOf(command)) {


            case isTestVersion:
                showTestVersionDialog();
                break;

            case connectToClient:
                // The 0, 1 or 2 from connectToClient becomes the call's return value; the other
                // commands return null.
                result = Conversions.JavaToAir_Integer(connectToClient());

                break;

            case checkDynamicLinks:
                // Starts an asynchronous lookup and returns at once; the result reaches
                // ActionScript later through a status event.
                checkDynamicLinks();

                break;

        }

        // return the value to its caller
        return result;
    }

    private void checkDynamicLinks() {
        toTrace("checkDynamicLinks started...");

        // Asks Firebase for a dynamic link carried by the activity's current intent. The listeners
        // are registered with the activity, so the Tasks API removes them when that activity
        // stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(_activity.getIntent())
                .addOnSuccessListener(_activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                        // Empty defaults mean that a launch without a link still dispatches an
                        // event, with the payload "|||".
                        String deepLink = "";
                        String invitationId = "";

                        if (pendingDynamicLinkData != null) {
                            Uri deepLinkUrl = pendingDynamicLinkData.getLink();
                            deepLink = deepLinkUrl.toString();
                            // Invitation data is present only when the link carries an app invite;
                            // otherwise invite is null and the ID stays empty.
                            FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(pendingDynamicLinkData);
                            if (invite != null) {
                                invitationId = invite.getInvitationId();
                            }
                        }

                        toTrace("checkDynamicLinks deepLink = " + deepLink);
                        toTrace("checkDynamicLinks invitationId = " + invitationId);

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DYNAMIC_LINKS_CHECK, deepLink + "|||" + invitationId);
                    }
                })
                .addOnFailureListener(_activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        toTrace("getDynamicLink:onFailure: " + e);
                        // A failure sends the same "|||" payload as the no-link case, so the event
                        // alone cannot tell the two apart.
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.DYNAMIC_LINKS_CHECK, "|||");
                    }
                });
    }

    private int connectToClient() {
        toTrace("connecting to google API client via the core ANE...");

        _client = com.zalvolio.firebase.core.MyExtension.GOOGLE_API_CLIENT;

        int result;
        // Codes returned are 0 when there is no client, 1 when a client exists but is not
        // connected, and 2 when it is connected.
        if (_client == null) {
            toTrace("google API client is null");
            result = 0;
        } else {
            if (_client.isConnected()) {
                toTrace("google API client is connected");
                result = 2;
            } else {
                toTrace("google API client is not null but it is not connected either");
                result = 1;
            }
        }

        return result;
    }

    private void toTrace(String msg) {
        // Tags each log message with the extension name constant and this class's simple name.
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, this.getClass().getSimpleName(), msg);
    }

}
