/*
 * Lets the user set a new password, either by changing it with the old one or by resetting it with
 * a token, depending on the action read from ChangePasswordActivity on resume. Any options item
 * validates the fields, hashes the passwords and sends one of two hub requests. A successful reset
 * logs in with the returned token through LoginTask, showing a progress dialog and a dialog that
 * can continue, retry or abort a failed sync. Both success paths open MapActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.PasswordChangeRequest;
import com.elbedor.android.lib.hub.requests.PasswordResetRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LoginTask;
import com.elbedor.android.lib.ui.activities.ChangePasswordActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class ChangePasswordFragment extends ElbedorFragment {

    private EditText tvOldPassword;
    private EditText tvNewPassword;
    private EditText tvRepeatedPassword;

    /**
     * Filled in onResume only when hosted by ChangePasswordActivity; the token is read only for a
     * reset.
     */
    private ChangePasswordActivity.Action action;
    private String resetToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_change_password, container, false);
        tvOldPassword = view.findViewById(R.id.old_password);
        tvNewPassword = view.findViewById(R.id.new_password);
        tvRepeatedPassword = view.findViewById(R.id.new_password_repeat);
        // Needed so that onOptionsItemSelected is called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getLifecycleActivity();
        if (activity instanceof ChangePasswordActivity) {
            ChangePasswordActivity changePasswordActivity = (ChangePasswordActivity) activity;
            action = changePasswordActivity.getAction();
            switch (action) {
                case ACTION_RESET_PASSWORD:
                    resetToken = changePasswordActivity.getToken();
                    // A reset authorizes with the token instead of the old password, so that field
                    // is hidden.
                    tvOldPassword.setVisibility(View.GONE);
                    break;
                default:
                    tvOldPassword.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        String pwOld = tvOldPassword.getText().toString();
        final String pw1 = tvNewPassword.getText().toString();
        String pw2 = tvRepeatedPassword.getText().toString();

        // Checks run in order: repeat must match, then the new password must be 8 to 30
        // characters, so 7 is rejected and 30 accepted.
        if (!pw1.equals(pw2)) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.passwords_dont_match), Toast.LENGTH_LONG).show();
            return true;
        }

        int length = pw1.length();
        if (length < 8 || length > 30) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.password_requirements_hint), Toast.LENGTH_LONG).show();
            return true;
        }

        try {
            // Only hashes leave the device. A hashing failure shows a generic failure toast, is
            // logged and is reported to tracking.
            String pw1Hash = StringHelper.sha1(pw1);
            switch (action) {
                case ACTION_RESET_PASSWORD:
                    doPasswordChange(ctx, pw1Hash);
                    break;
                default:
                    // The plain texts are compared before hashing; an unchanged password is
                    // refused with a toast.
                    if (!pwOld.equals(pw1)) {
                        String pwOldhash = StringHelper.sha1(pwOld);
                        doPasswordChange(ctx, pwOldhash, pw1Hash);
                    } else {
                        Toast.makeText(ctx, R.string.passwords_equal, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Toast.makeText(ctx, R.string.password_change_failed, Toast.LENGTH_LONG).show();
            Logger.e("ChangePasswordFragment.onOptionsItemSelected", "Could not hash password", e);
            TrackingManager.getInstance().logException(e);
        }
        return true;
    }

    private void doPasswordChange(final Context ctx, String pw1Hash) {
        // Sends the host's reset token with the new hash; on success the returned token response
        // drives LoginTask.
        PasswordResetRequest request = new PasswordResetRequest(resetToken, pw1Hash, new Response.Listener<TokenResponse>() {
            @Override
            public void onResponse(TokenResponse response) {
                Toast.makeText(ctx, R.string.password_reset_success, Toast.LENGTH_LONG).show();
                // The dialog first shows the sync message and is re-titled when login is about to
                // start.
                final ProgressDialog spinner = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
                spinner.show();
                LoginTask loginTask = new LoginTask(ctx, response, new LoginTask.LoginListener() {
                    @Override
                    public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLoginSyncFailed(final T callback) {
                        spinner.hide();
                        PreAccountActionSyncFailedDialog preAccountActionSyncFailedDialog = new PreAccountActionSyncFailedDialog(
                                ctx,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        callback.doContinue();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        callback.doRetry();
                                        spinner.show();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        callback.doAbort();
                                    }
                                }
                        );
                        preAccountActionSyncFailedDialog.show();
                    }

                    @Override
                    public void onLoginAboutToStart() {
                        spinner.setMessage(getString(R.string.logging_in));
                        spinner.show();
                    }

                    @Override
                    public void onLoginFailed(VolleyError error) {
                        spinner.hide();
                        Toast.makeText(ctx, R.string.generic_login_failed, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onLoginCompletedSuccessfully() {
                        spinner.hide();
                        Toast.makeText(ctx, R.string.login_success, Toast.LENGTH_LONG).show();
                        // refresh in-app purchase status
                        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                        if (iapHandler != null) {
                            iapHandler.queryInventory();
                        }

                        Intent intent = MapActivity.getDefaultIntent(ctx);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }, null);
                loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ctx, R.string.password_reset_failed, Toast.LENGTH_LONG).show();
            }
        }
        );

        // The request is queued on the hub instance; the listeners above run when it completes.
        ElbedorHub.getInstance(ctx).query(request);

    }

    private void doPasswordChange(final Context ctx, String pwOldhash, String pw1Hash) {
        // Sends the old and new hashes; on success it opens the map directly without logging in
        // again.
        PasswordChangeRequest request = new PasswordChangeRequest(pwOldhash, pw1Hash, new Response.Listener<EmptyHubResponse>() {
            @Override
            public void onResponse(EmptyHubResponse response) {
                Toast.makeText(ctx, R.string.password_change_success, Toast.LENGTH_LONG).show();

                Intent intent = MapActivity.getDefaultIntent(ctx);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // HTTP 409 means the old password was wrong; any other error, or one with no
                // network response, gives the generic failure message.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    Toast.makeText(ctx, R.string.password_change_failed_wrong_password, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ctx, R.string.password_change_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
        );

        ElbedorHub.getInstance(ctx).query(request);
    }
}
