/*
 * Collects an email and password, validates them locally, and logs in through the hub with the
 * password sent as a SHA-1 hash. doLogin runs the login task on the thread pool and drives one
 * progress dialog through its callbacks. A pre-login sync failure hides the dialog and offers
 * continue, retry or abort. The start of login relabels and shows it, and a failure hides it with
 * a toast. Success hides it, refreshes the purchase inventory and returns to the map screen. A
 * second button opens the password-reset screen.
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
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LoginTask;
import com.elbedor.android.lib.ui.activities.ForgotPasswordActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class LoginFragment extends ElbedorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context ctx = getContext();
		View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_login, container, false);

		final EditText email = (EditText) view.findViewById(R.id.email);
		final EditText password = (EditText) view.findViewById(R.id.password);

		view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the email is trimmed. The password is hashed exactly as typed, so leading
				// or trailing spaces become part of it.
				final String emailText = email.getText().toString().trim();
				String passwordText = password.getText().toString();

				// The checks run in order: empty email, then email format, then empty password.
				// The first failure shows its own hint, so a blank email reports the empty hint
				// without ever testing the format.
				if (StringHelper.isNotEmpty(emailText)) {
					if (StringHelper.verifyEmail(emailText)) {
						if (StringHelper.isNotEmpty(passwordText)) {

							try {
								doLogin(ctx, new AuthRequestWithCredentials.EmailCredentials(emailText, StringHelper.sha1(passwordText)));
							} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
								// Hashing fails only when the digest algorithm or the character
								// encoding is unavailable. The user then sees the generic login
								// failure, and the exception is logged and reported.
								Toast.makeText(ctx, R.string.email_login_failed, Toast.LENGTH_LONG).show();
								Logger.e("LoginFragment.onOptionsItemSelected", "Could not hash password", e);
								TrackingManager.getInstance().logException(e);
							}
						} else {
							Toast.makeText(ctx, R.string.password_empty_hint, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(ctx, R.string.email_requirements_hint, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ctx, R.string.email_empty_hint, Toast.LENGTH_LONG).show();
				}
			}
		});

		view.findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ForgotPasswordActivity.getDefaultIntent(ctx);
				startActivity(intent);
			}
		});

		return view;
	}

	private void doLogin(final Context ctx, final AuthRequestWithCredentials.Credentials credentials) {
		final ProgressDialog spinner = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
		spinner.show();

		// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		new LoginTask(ctx, credentials, new LoginTask.LoginListener() {
			@Override
			public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLoginSyncFailed(final T callback) {
				// The spinner is hidden rather than dismissed, so the same dialog can be shown
				// again on retry or when login starts.
				spinner.hide();

				PreAccountActionSyncFailedDialog errorDialog = new PreAccountActionSyncFailedDialog(ctx, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.doContinue();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only retry re-shows the spinner here. onLoginAboutToStart shows it again
						// whenever login begins.
						callback.doRetry();
						spinner.show();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.doAbort();
					}
				});
				errorDialog.show();


			}

			@Override
			public void onLoginAboutToStart() {
				spinner.setMessage(getString(R.string.logging_in));
				spinner.show();
			}

			@Override
			public void onLoginFailed(VolleyError error) {
				spinner.hide();
				Toast.makeText(ctx, R.string.email_login_failed, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onLoginCompletedSuccessfully() {
				spinner.hide();
				Toast.makeText(ctx, R.string.login_success, Toast.LENGTH_LONG).show();
				// getInstance may return null, in which case the inventory refresh after login is
				// skipped.
				ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
				if (iapHandler != null) {
					iapHandler.queryInventory();
				}

				// The activity is fetched again because the task finishes asynchronously. If the
				// fragment has been detached by then, no navigation happens.
				FragmentActivity lifecyleActivity = getLifecycleActivity();
				if (lifecyleActivity != null) {
					Intent intent = MapActivity.getDefaultIntent(lifecyleActivity);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
