/*
 * Shows the sign-up form and, on button tap, checks the username, email and password in that
 * order, stopping with a hint toast at the first check that fails. Valid input has the password
 * hashed into email credentials and runs a sign-up task on the thread-pool executor. A progress
 * dialog follows the task's listener callbacks: it is hidden on failure or success, and a
 * pre-sign-up sync failure opens a continue, retry or abort dialog. A successful sign-up returns
 * to the map activity with the back stack above it cleared.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.SignupTask;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class SignUpEmailFragment extends ElbedorFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater i = LayoutInflater.from(getLifecycleActivity());
        View view = i.inflate(R.layout.fragment_signup, container, false);

        Button btnRegister = (Button) view.findViewById(R.id.btn_signup);

        final EditText username = (EditText) view.findViewById(R.id.username);
        final EditText email = (EditText) view.findViewById(R.id.email);
        final EditText password = (EditText) view.findViewById(R.id.password);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username and email are trimmed before validation; the password is passed exactly
                // as typed, so its spaces count toward its length.
                SignUpEmailFragment.this.doSignup(username.getText().toString().trim(), email.getText().toString().trim(), password.getText().toString());
            }
        });

        return view;
    }

    /**
     * Returns quietly when the fragment has no context; otherwise every rejected input ends with
     * its own hint toast.
     */
    private void doSignup(final String username, final String email, final String password) {
        final Context ctx = getContext();

        if (ctx == null) {
            return;
        }

        // Example: "abcd" has four characters and is rejected, while "abcde" passes; a username
        // with leading or trailing spaces was already trimmed in the click handler.
        if (username != null && username.length() >= 5) {
            if (StringHelper.isNotEmpty(email)) {
                if (StringHelper.verifyEmail(email)) {
                    int passwLen = password.length();
                    // The length bounds are inclusive: 8 and 30 characters are accepted, 7 and 31
                    // are not.
                    if (passwLen >= 8 && passwLen <= 30) {
                        try {
                            // Only the SHA-1 hash of the password goes into the credentials; a
                            // hashing failure ends with a failure toast, a log entry and an
                            // exception report instead of a request.
                            doLogin(ctx, username, new AuthRequestWithCredentials.EmailCredentials(email, StringHelper.sha1(password)));
                        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                            Toast.makeText(ctx, R.string.signup_failed, Toast.LENGTH_LONG).show();
                            Logger.e("SignUpEmailFragment.onOptionsItemSelected", "Could not hash password", e);
                            TrackingManager.getInstance().logException(e);
                        }
                    } else {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.password_requirements_hint), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.email_requirements_hint), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ctx, ctx.getResources().getString(R.string.email_empty_hint), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.username_requirements_hint), Toast.LENGTH_LONG).show();
        }
    }

    private void doLogin(final Context ctx, String username, AuthRequestWithCredentials.Credentials credentials) {
        // ProgressDialog.show already displays the indeterminate spinner; the spinner is reused
        // for the sync and sign-up phases by changing its message.
        final ProgressDialog spinner = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
        spinner.show();
        new SignupTask(ctx, username, credentials, new SignupTask.SignupListener() {
            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreSignupSyncFailed(final T callback) {
                spinner.hide();
                new PreAccountActionSyncFailedDialog(ctx,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.doContinue();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((HubTask.Retryable) callback).doRetry();
                                // Retry shows the spinner again because the task resumes work;
                                // continue and abort leave it hidden.
                                spinner.show();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((HubTask.Abortable) callback).doAbort();
                            }
                        }).show();
            }

            @Override
            public void onSignupAboutToStart() {
                // Switches the spinner text from the sync message to the sign-up message once the
                // actual sign-up begins.
                spinner.setMessage(getString(R.string.signing_up));
                spinner.show();
            }

            @Override
            public void onSignupFailed(VolleyError error) {
                spinner.hide();
                Toast.makeText(ctx, R.string.signup_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSignupCompletedSuccessfully() {
                spinner.hide();
                Toast.makeText(ctx, R.string.signup_success, Toast.LENGTH_LONG).show();

                FragmentActivity act = getLifecycleActivity();
                if (act != null) {
                    Intent intent = MapActivity.getDefaultIntent(act);
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing map activity,
                    // so back does not return to the sign-up screen in that case.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
