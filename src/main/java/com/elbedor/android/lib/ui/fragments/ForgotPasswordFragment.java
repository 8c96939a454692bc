/*
 * Shows one email field and a send button. Pressing the button posts the typed address to the hub
 * as a password-reset request and reports the outcome with a toast. On success the user is
 * returned to the map screen. On failure this screen stays open, so the address can be corrected
 * and sent again.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.PasswordForgotRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class ForgotPasswordFragment extends ElbedorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

		final EditText etEmail = (EditText) view.findViewById(R.id.etEmail);
		
		Button btnSend = (Button) view.findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is sent exactly as typed, with no trimming or format check, unlike
				// the login form. An empty or malformed entry still produces a request.
				String email = etEmail.getText()
						.toString();

				// The hub is obtained from the activity, so a press while no activity is attached
				// sends nothing.
				FragmentActivity activity = getLifecycleActivity();
				if (activity != null){
					ElbedorHub.getInstance(activity)
							.query(new PasswordForgotRequest(email,
									new Response.Listener<EmptyHubResponse>() {
										@Override
										public void onResponse(EmptyHubResponse response) {
											// The reply arrives asynchronously, so the activity is
											// fetched again and checked for null and finishing.
											// The fragment may have been detached while the
											// request was in flight, and showing a toast or
											// calling startActivity then would fail.
											Activity activity = getLifecycleActivity();
											if(activity != null && !activity.isFinishing()) {
												Toast.makeText(
														activity,
														R.string.forgot_password_success,
														Toast.LENGTH_LONG).show();

												Intent intent = MapActivity.getDefaultIntent(activity);
												// CLEAR_TOP closes the activities stacked above an
												// existing map screen in the task, so pressing back
												// does not return to this form.
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(
												VolleyError error) {
											Activity activity = getLifecycleActivity();
											if(activity != null && !activity.isFinishing()) {
												Toast.makeText(
														activity,
														R.string.forgot_password_error,
														Toast.LENGTH_LONG).show();
											}
										}
									}));
				}
			}
		});

		return view;
	}
}
