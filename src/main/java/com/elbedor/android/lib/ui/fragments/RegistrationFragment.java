/*
 * Shows the registration screen with email sign-up, login and Facebook buttons, plus a terms line
 * containing two tappable links. A Facebook success runs loginWithFacebook, which starts a
 * LoginTask with the access token. If that login fails with HTTP 401, the method starts a
 * SignupTask with the same token instead. Both tasks report through listeners that drive a
 * progress dialog and, when the pre-account sync fails, a continue/retry/abort dialog. Success
 * leads to MapActivity. callbackManager must receive onActivityResult for the Facebook callback to
 * fire.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LoginTask;
import com.elbedor.android.lib.hub.tasks.SignupTask;
import com.elbedor.android.lib.ui.activities.LoginActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.SignUpEmailActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.net.HttpURLConnection;

public class RegistrationFragment extends ElbedorFragment {

    /**
     * Created in onCreateView and fed by onActivityResult; the LoginButton delivers its results
     * through it.
     */
    private CallbackManager callbackManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_registration, container, false);
        final Context ctx = getContext();
        // Without a context the view is returned with no listeners, terms text or Facebook setup.
        if (ctx == null) {
            return root;
        }
        ((Button) root.findViewById(R.id.btn_elbedor_signup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elbedorSignUp(ctx);
            }
        });

        root.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(ctx);
            }
        });

        // The language is read once, and both link URLs embed its UI language code.
        final Language uiLang = DeviceHelper.getCurrentLanguage();
        TextView tvTermsAndPrivacy = (TextView) root.findViewById(R.id.tv_registration_terms);

        // The terms line is assembled in order: start text, terms link, "and", privacy link, end
        // text, separated by single spaces.
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.registration_terms_start));

        builder.append(" ");

        // The span is attached with flags 0. Overriding updateDrawState without calling super
        // drops ClickableSpan's default link colour and underline, so the link text is only drawn
        // bold.
        builder.append(getString(R.string.terms_and_conditions), new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(WebViewActivity.getDefaultIntent(ctx, getString(R.string.terms_and_conditions), "https://res.example/termsandconditions/" + uiLang.getUiLang() + "/android.html", true));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setFakeBoldText(true);
            }
        }, 0);

        builder.append(" ");

        builder.append(getString(R.string.and));

        builder.append(" ");

        builder.append(getString(R.string.privacy_statements), new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(WebViewActivity.getDefaultIntent(ctx, getString(R.string.privacy_statements), "https://res.example/privacypolicy/" + uiLang.getUiLang() + "/android.html", true));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setFakeBoldText(true);
            }
        }, 0);

        builder.append(" ");

        // The closing sentence is formatted with the app name.
        builder.append(getString(R.string.registration_terms_end, ElbedorRuntimeHelper.getAppName()));
        tvTermsAndPrivacy.setText(builder);
        // LinkMovementMethod lets the spans receive taps; without it the links are inert. The
        // transparent highlight removes the tap background.
        tvTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvTermsAndPrivacy.setHighlightColor(Color.TRANSPARENT);

        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = (LoginButton) root.findViewById(R.id.btn_facebook);
        // Requests the email read permission on top of the default login.
        loginButton.setReadPermissions("email");
        // Binds the button to this fragment so the login result comes back through this fragment's
        // onActivityResult.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginWithFacebook(ctx, loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(ctx, R.string.generic_login_failed, Toast.LENGTH_LONG).show();
            }
        });

        return root;
    }

    private void loginWithFacebook(final Context ctx, LoginResult result) {
        // The token is wrapped once and reused if the flow falls back to sign-up.
        final AuthRequestWithCredentials.FacebookCredentials fbCredentials = new AuthRequestWithCredentials.FacebookCredentials(result.getAccessToken().getToken());
        // The spinner starts with the sync message; onLoginAboutToStart later switches it to the
        // logging-in message.
        final ProgressDialog spinner = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
        spinner.show();
        new LoginTask(ctx, fbCredentials, new LoginTask.LoginListener() {
            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLoginSyncFailed(final T callback) {
                spinner.hide();
                PreAccountActionSyncFailedDialog dialog = new PreAccountActionSyncFailedDialog(ctx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.doContinue();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.doRetry();
                        spinner.show();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.doAbort();
                    }
                });
                dialog.show();
            }

            @Override
            public void onLoginAboutToStart() {
                spinner.setMessage(getString(R.string.logging_in));
                spinner.show();
            }

            @Override
            public void onLoginFailed(VolleyError error) {
                spinner.hide();
                // A 401 response is treated as having no account yet, so a sign-up is tried with
                // the same Facebook credentials. Any other error, a null error or a missing
                // response only shows a toast.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    final ProgressDialog dialog = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
                    dialog.show();
                    // The sign-up uses its own progress dialog and runs on the shared thread pool
                    // executor, like the login.
                    new SignupTask(ctx, null, fbCredentials, new SignupTask.SignupListener() {
                        @Override
                        public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreSignupSyncFailed(final T callback) {
                            dialog.hide();
                            PreAccountActionSyncFailedDialog syncFailedDialog = new PreAccountActionSyncFailedDialog(ctx, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    callback.doContinue();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    callback.doRetry();
                                    dialog.show();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    callback.doAbort();
                                }
                            });
                            syncFailedDialog.show();
                        }

                        @Override
                        public void onSignupAboutToStart() {
                            dialog.setMessage(getString(R.string.signing_up));
                            dialog.show();
                        }

                        @Override
                        public void onSignupFailed(VolleyError error) {
                            dialog.hide();
                            Toast.makeText(ctx, R.string.fb_login_error, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSignupCompletedSuccessfully() {
                            dialog.hide();
                            Toast.makeText(ctx, R.string.signup_success, Toast.LENGTH_LONG).show();

                            // If no activity is returned, the sign-up still succeeds but no
                            // navigation happens.
                            FragmentActivity activity = getLifecycleActivity();
                            if (activity != null) {
                                Intent intent = MapActivity.getDefaultIntent(activity);
                                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                                // MapActivity in the task, so this screen is not left on the back
                                // stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(ctx, R.string.fb_login_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoginCompletedSuccessfully() {
                spinner.hide();
                Toast.makeText(ctx, R.string.login_success, Toast.LENGTH_LONG).show();

                // After login, the IAP handler is asked to query its inventory, but only when
                // getInstance returns one.
                ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                if (iapHandler != null) {
                    iapHandler.queryInventory();
                }

                FragmentActivity activity = getLifecycleActivity();
                if (activity != null) {
                    Intent intent = MapActivity.getDefaultIntent(activity);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void elbedorSignUp(Context context) {
        // Opens the email sign-up screen through the context captured in onCreateView.
        context.startActivity(SignUpEmailActivity.getDefaultIntent(context));
    }

    private void login(Context context) {
        Intent intent = LoginActivity.getDefaultIntent(context);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers its login result through this call; without forwarding, the
        // LoginButton callback never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
