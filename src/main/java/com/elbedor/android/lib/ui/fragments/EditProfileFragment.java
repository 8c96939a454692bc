/*
 * Edits the signed-in user's own HubUser record and can delete the profile. onCreateView loads the
 * user through the content resolver, fills five text fields and three gender buttons that behave
 * as a single choice kept in the gender field. saveUserData, called from outside this class,
 * checks the name length, writes every field back and persists it. deleteProfile runs a
 * DeleteUserTask whose listener asks for two confirmations before letting the task go on, shows
 * progress, and on success refreshes purchases and returns to the map screen.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.tasks.DeleteUserTask;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class EditProfileFragment extends ElbedorFragment
{

  private EditText name;
  private EditText about_me;
  private EditText website;
  private EditText location;
  private EditText phone;
  private Button btnGenderMale;
  private Button btnGenderFemale;
  private Button btnGenderOther;
  /**
   * Current gender choice; stays null until a stored value or a button press sets it, and only a
   * non-null value is written on save.
   */
  private HubUser.Gender gender;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // The activity may be null; the view is still inflated and wired, but the fields stay empty.
    final Activity activity = getLifecycleActivity();

		View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

		name = (EditText)view.findViewById(R.id.name);
		about_me = (EditText)view.findViewById(R.id.about_me);
		website = (EditText)view.findViewById(R.id.website);
		location = (EditText)view.findViewById(R.id.location);
		phone = (EditText)view.findViewById(R.id.phone);
		btnGenderMale = (Button)view.findViewById(R.id.gender_male);
		btnGenderFemale = (Button)view.findViewById(R.id.gender_female);
		btnGenderOther = (Button)view.findViewById(R.id.gender_other);
    final Button btnDelete = (Button) view.findViewById(R.id.delete_profile);

    btnGenderMale.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v) {
        switchGenderSelection(HubUser.Gender.MALE);
      }
    });
    btnGenderFemale.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v) {
        switchGenderSelection(HubUser.Gender.FEMALE);
      }
    });
    btnGenderOther.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v) {
        switchGenderSelection(HubUser.Gender.OTHER);
      }
    });
    btnDelete.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v) {
        deleteProfile();
      }
    });

		if (activity != null) {
			HubUser hubUser = HubUser.getSelf(activity.getContentResolver());
			if (hubUser != null) {
				name.setText(hubUser.getName());
				about_me.setText(hubUser.getAbout());
				website.setText(hubUser.getWebsite());
				location.setText(hubUser.getLocation());
				phone.setText(hubUser.getPhone());
        gender = hubUser.getGender();
        if (gender != null) {
          // Highlights the stored gender's button; switchGenderSelection also writes the same
          // value back into the field.
          switchGenderSelection(gender);
        }
			}
		}

		return view;
	}

  /**
   * Marks the matching button as selected and clears the other two; a value matching none of the
   * cases leaves v null, so every button is deselected while the field still takes the value.
   */
  private void switchGenderSelection(final HubUser.Gender gender)
  {
    Button v = null;
    switch (gender) {
      case MALE:   { v = btnGenderMale;   break; }
      case FEMALE: { v = btnGenderFemale; break; }
      case OTHER:  { v = btnGenderOther;  break; }
    }
    btnGenderMale.setSelected(  btnGenderMale.equals(v));
    btnGenderFemale.setSelected(btnGenderFemale.equals(v));
    btnGenderOther.setSelected( btnGenderOther.equals(v));
    this.gender = gender;
  }

  public void saveUserData() {
    Activity activity = getLifecycleActivity();
    if (activity != null) {
      ContentResolver contentResolver = activity.getContentResolver();
      HubUser hubUser = HubUser.getSelf(contentResolver);
      if (hubUser != null) {
        String userName = name.getText().toString();
        // Names shorter than 5 characters show a hint, and nothing is saved or finished.
        if (userName.length() >= 5) {
          hubUser.setName(userName);
          if (gender != null) {
            hubUser.setGender(gender);
          }
          // Empty optional fields are stored as null via makeNullIfEmpty rather than as empty
          // strings.
          hubUser.setAbout(StringHelper.makeNullIfEmpty(about_me.getText().toString()));
          hubUser.setWebsite(StringHelper.makeNullIfEmpty(website.getText().toString()));
          hubUser.setLocation(StringHelper.makeNullIfEmpty(location.getText().toString()));
          hubUser.setPhone(StringHelper.makeNullIfEmpty(phone.getText().toString()));
          hubUser.persist(contentResolver);
          Toast.makeText(activity, getString(R.string.profile_saved), Toast.LENGTH_LONG).show();
          // The screen closes only after the record has been persisted.
          activity.finish();
        } else {
          Toast.makeText(activity, activity.getString(R.string.username_requirements_hint), Toast.LENGTH_LONG).show();
        }
      }
    }
  }

	private void deleteProfile()
  {
		final Activity activity = getLifecycleActivity();
    if (activity != null) {
      final ProgressDialog progressDialog = new ProgressDialog(activity);
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      // The task calls onDeleteUserAboutToStart with a callback that the dialogs continue or
      // abort.
      DeleteUserTask deleteUserTask = new DeleteUserTask(activity, new DeleteUserTask.DeleteUserListener()
      {
        @Override
        public <T extends HubTask.Continueable & HubTask.Abortable> void onDeleteUserAboutToStart(final T callback)
        {
          // Two-step confirmation: the first dialog's positive button opens a second one, and only
          // its "yes" lets the deletion proceed, while either negative button aborts the task.
          new AlertDialog.Builder(activity)
            .setTitle(R.string.delete_profile_confirmation_dialog1_title)
            .setMessage(R.string.delete_profile_confirmation_dialog1_text)
            .setPositiveButton(R.string.delete_profile, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                new AlertDialog.Builder(activity)
                  .setTitle(R.string.delete_profile_confirmation_dialog2_title)
                  .setMessage(R.string.delete_profile_confirmation_dialog2_text)
                  .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                      // The non-cancelable progress dialog is shown only after the task has been
                      // told to continue.
                      callback.doContinue();
                      progressDialog.setMessage(getString(R.string.deleting_profile));
                      progressDialog.show();
                    }
                  })
                  .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                      callback.doAbort();
                    }
                  })
                  .create().show();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                callback.doAbort();
              }
            })
            .create().show();
        }

        @Override
        public void onDeleteUserFailed()
        {
          // Hides the progress dialog so the failure toast is visible and the user stays on this
          // screen.
          progressDialog.hide();
          Toast.makeText(activity, R.string.delete_profile_failed, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDeleteUserCompletedSuccessfully()
        {
          progressDialog.hide();
          // Purchases are queried again only when a handler instance exists.
          ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
          if (iapHandler != null) {
            iapHandler.queryInventory();
          }
          Toast.makeText(activity, R.string.delete_profile_success, Toast.LENGTH_LONG).show();
          Intent i = MapActivity.getDefaultIntent(activity);
          // CLEAR_TOP removes the activities above an existing map activity, so the user does not
          // land back on the edit screens.
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(i);
        }
      }, null);

      // Runs on the shared thread pool instead of AsyncTask's default serial executor.
      deleteUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
		
	}
	
}
