/*
 * A form panel for authorising a drive. It shows the drive's source icon and name, an account
 * field and a password field, and in LAN mode (drive type 101) it adds host and share fields,
 * search buttons and an anonymous checkbox. setDrive must come first, because refreshAll and the
 * click handlers read drive. Searches run LanScanTask, onTaskCompleted shows the results in choice
 * dialogs, and onChoiceSelected returns the picks keyed by dialog code. Auth copies the fields
 * into the drive and reports it through onDriveAdded, Save reports it through onDriveRemoved, and
 * back requests go to the Refreshable.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.mobile.android.util21.AndroidUtils;
import com.privilia.mobile.android.util21.dialog.ChoiceDialog;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21.d.SimplePanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.listeners.DriveChangeListener;
import com.privilia.mobile.android.zerodrive.listeners.Refreshable;
import com.privilia.mobile.android.zerodrive.sync.SyncTask;
import com.privilia.mobile.android.zerodrive.sync.lan.LanScanTask;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

public class DriveEditAuthView extends BaseStatusView
		implements TextWatcher,
		View.OnClickListener,
		AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener,
		SyncTask.SyncTaskListener {
	private boolean passwordVisible;
	/**
	 * lanMode is set only by setDrive, and is true just for drive type 101.
	 */
	private boolean lanMode;
	private ArrayList<String> lanHosts;
	private Refreshable backListener;
	private DriveChangeListener driveListener;
	private Drive drive;
	private ImageView sourceIcon;
	private TextView sourceName;
	private SimplePanel userInputGroup;
	private SimplePanel lanHostGroup;
	private Button lanSearchButton;
	private EditText lanHostEdit;
	private CheckBox anonymousCheck;
	private SimplePanel lanShareGroup;
	private EditText lanShareEdit;
	private Button lanShareSearchButton;
	private EditText accountEdit;
	private EditText passwordEdit;
	private ImageView passwordViewIcon;
	private Button authButton;
	private Button backButton;
	private Button saveButton;

	public DriveEditAuthView(Activity activity, View view) {
		super(activity, view);
		this.passwordVisible = false;
		this.lanMode = false;
		this.lanHosts = new ArrayList<>();
		initExtras();
		bindViews();
		bindListeners();
	}

	private void notifyDriveSaved(Drive drive) {
		if (driveListener != null) {
			// Save reports through onDriveRemoved, while auth reports through onDriveAdded below.
			// DriveEditView relays each one to its own listener through the same method.
			driveListener.onDriveRemoved(drive);
		}
	}

	private void notifyDriveAuthorized(Drive drive) {
		if (driveListener != null) {
			driveListener.onDriveAdded(drive);
		}
	}

	/**
	 * Lists lanHosts, which setLanHosts fills from a mode 1 scan; code 1 sends the pick to
	 * lanShareEdit in onChoiceSelected.
	 */
	private void showLanHostPicker() {
		ChoiceDialog dialog = super.createActionSheet(context);
		StorageUtils.styleChoiceDialog(dialog, context);
		dialog.setCode(1);

		for (String host : lanHosts) {
			// Every item gets identifier 0, and onChoiceSelected reads only the dialog code and
			// the picked name.
			dialog.addItem(0, host, host);
		}

		dialog.setListener(this);
		dialog.show();
	}

	private void initExtras() {
	}

	private void bindViews() {
		sourceIcon = (ImageView) view.findViewById(R.id.DriveEditAuthSourceImageView);
		sourceName = (TextView) view.findViewById(R.id.DriveEditAuthSourceNameTextView);
		userInputGroup = new SimplePanel(context, view.findViewById(R.id.DriveEditAuthUserInputLinearLayout));
		lanHostGroup = new SimplePanel(context, view.findViewById(R.id.DriveEditAuthLanHostLinearLayout));
		lanSearchButton = (Button) view.findViewById(R.id.DriveEditAuthLanHostSearchButton);
		lanHostEdit = (EditText) view.findViewById(R.id.DriveEditAuthLanHostEditText);
		// The text watcher is attached later in bindListeners, so filling in the saved host here
		// triggers no update. Save writes this host back in LAN mode.
		lanHostEdit.setText(Settings2.getHost(context));
		anonymousCheck = (CheckBox) view.findViewById(R.id.DriveEditAuthLanAnonymousCheckBox);
		lanShareGroup = new SimplePanel(context, view.findViewById(R.id.DriveEditAuthLanShareLinearLayout));
		lanShareEdit = (EditText) view.findViewById(R.id.DriveEditAuthLanShareEditText);
		lanShareSearchButton = (Button) view.findViewById(R.id.DriveEditAuthLanShareSearchButton);
		accountEdit = (EditText) view.findViewById(R.id.DriveEditAuthAccountEditText);
		passwordEdit = (EditText) view.findViewById(R.id.DriveEditAuthPasswordEditText);
		passwordViewIcon = (ImageView) view.findViewById(R.id.DriveEditAuthPasswordViewImageView);
		authButton = (Button) view.findViewById(R.id.DriveEditAuthAuthButton);
		backButton = (Button) view.findViewById(R.id.DriveEditAuthBackButton);
		saveButton = (Button) view.findViewById(R.id.DriveEditAuthSaveButton);
	}

	private void bindListeners() {
		sourceIcon.setOnClickListener(this);
		sourceName.setOnClickListener(this);
		accountEdit.addTextChangedListener(this);
		passwordEdit.addTextChangedListener(this);
		passwordViewIcon.setOnClickListener(this);
		lanHostEdit.addTextChangedListener(this);
		lanShareEdit.addTextChangedListener(this);
		lanShareSearchButton.setOnClickListener(this);
		lanSearchButton.setOnClickListener(this);
		anonymousCheck.setOnCheckedChangeListener(this);
		authButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	private void updatePasswordVisibility() {
		if (passwordVisible) {
			// The visible-password variation shows plain text. Icon alpha 1 marks the visible
			// state and 0.5 marks the hidden state.
			passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			passwordViewIcon.setAlpha(1f);
		} else {
			passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			passwordViewIcon.setAlpha(0.5f);
		}
	}

	private void updateLanVisibility() {
		if (lanMode) {
			lanHostGroup.showPanel();
			anonymousCheck.setVisibility(View.VISIBLE);
			lanShareGroup.showPanel();
		} else {
			lanHostGroup.hidePanel();
			anonymousCheck.setVisibility(View.GONE);
			lanShareGroup.hidePanel();
		}
	}

	private void updateSearchEnabled() {
		lanShareSearchButton.setEnabled(isSearchReady());
	}

	private boolean isSearchReady() {
		boolean result;
		// The host must be non-empty and either anonymous is checked or an account is typed; no
		// password is needed. Example: host "nas", anonymous off, empty account gives false.
		if (lanHostEdit.getText().length() != 0) {
			if (anonymousCheck.isChecked()) {
				result = true;
			} else if (accountEdit.getText().length() != 0) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	private void updateLanShareVisibility() {
		if (lanMode) {
			anonymousCheck.setVisibility(View.VISIBLE);
		} else {
			anonymousCheck.setVisibility(View.GONE);
		}
	}

	private void updateCredentialEnabled() {
		// Disabling the credential fields keeps their text, but the click handlers stop reading it
		// while anonymous is checked.
		if (anonymousCheck.isChecked()) {
			accountEdit.setEnabled(false);
			passwordEdit.setEnabled(false);
		} else {
			accountEdit.setEnabled(true);
			passwordEdit.setEnabled(true);
		}
	}

	private void focusEmptyField() {
		// Focus goes to the first empty field in this order: host, then share (both LAN only),
		// then account, and otherwise password.
		if (lanMode && lanHostEdit.getText().length() == 0) {
			lanHostEdit.requestFocus();
		} else if (lanMode && lanShareEdit.getEditableText().length() == 0) {
			lanShareEdit.requestFocus();
		} else if (accountEdit.getEditableText().length() == 0) {
			accountEdit.requestFocus();
		} else {
			passwordEdit.requestFocus();
		}
	}

	private void updateSourceIcon() {
		sourceIcon.setImageResource(drive.getTitleResId());
	}

	private void updateSourceName() {
		sourceName.setText(drive.getDefaultName(context));
	}

	private void updateAuthEnabled() {
		authButton.setEnabled(isAuthReady());
	}

	private void updateSaveEnabled() {
		saveButton.setEnabled(canSave());
	}

	private boolean canSave() {
		// Save is enabled exactly when drive.isDeleted() is true. updateSaveEnabled re-reads it on
		// item selection, in resetAndRefresh and in refreshAll.
		return drive.isDeleted();
	}

	private boolean isAuthReady() {
		boolean result;

		// A null drive gives false. A drive that is not busy gives true with no field checks. A
		// busy LAN drive needs host and share, plus either anonymous or an account. Any other busy
		// drive needs both account and password. Example: a busy non-LAN drive with account "bob"
		// and an empty password gives false.
		if (drive != null) {
			if (!drive.isBusy()) {
				result = true;
			} else if (lanMode) {
				if (lanHostEdit.getText().length() != 0 &&
						lanShareEdit.getText().length() != 0) {
					if (anonymousCheck.isChecked()) {
						result = true;
					} else if (accountEdit.getEditableText().length() != 0) {
						result = true;
					} else {
						result = false;
					}
				} else {
					result = false;
				}
			} else {
				if (accountEdit.getEditableText().length() > 0 && passwordEdit.getEditableText().length() > 0) {
					result = true;
				} else {
					result = false;
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	public void closeForm() {
		super.showWaiting(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		updateCredentialEnabled();
		updateSearchEnabled();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
		updateSaveEnabled();
	}

	@Override
	public void onNeutral(ConfirmDialog dialog, int dialogId) {
		// Dialog 1 is the authentication-failure alert from onAuthResult, which carries the intent
		// as its tag. The tag is read before the dialog is dismissed.
		switch (dialogId) {
			case 1:
				Intent intent = (Intent) dialog.getTag();
				dialog.dismiss();
				launchIntent(intent);
				break;
			default:
				super.onNeutral(dialog, dialogId);
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onChoiceSelected(ChoiceDialog dialog, int identifier, String name) {
		// The code is read before dismissing the dialog. Code 0 comes from showLanSharePicker (a
		// host scan) and fills the host field; code 1 comes from showLanHostPicker (a share scan)
		// and fills the share field.
		int code = dialog.getCode();
		dialog.dismiss();
		if (code == 0) {
			lanHostEdit.setText(name);
			updateSearchEnabled();
		} else if (code == 1) {
			lanShareEdit.setText(name);
			updateAuthEnabled();
		}
	}

	@Override
	public void destroy() {
	}

	private void launchIntent(Intent intent) {
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public void setDrive(Drive drive) {
		// This is a reference comparison. Only a different Drive object makes refreshAll refill
		// the account field and clear the password.
		boolean scrollToTop = this.drive != drive;
		this.passwordVisible = false;
		this.drive = drive;
		this.lanMode = (drive.getType() == 101);

		refreshAll(scrollToTop);
	}

	private void updateAccountFields(boolean update) {
		// Only busy drives show the credential group. On update, the account field is filled with
		// the drive's type label.
		if (drive.isBusy()) {
			userInputGroup.showPanel();
			if (update) {
				accountEdit.setText(drive.getTypeLabel(context));
				passwordEdit.setText("");
			}
		} else {
			userInputGroup.hidePanel();
		}
	}

	/**
	 * updateAccountFields runs before focusEmptyField, so focus sees the refilled text. Its
	 * setText calls also reach afterTextChanged, which runs the auth check again.
	 */
	private void refreshAll(boolean update) {
		updateSourceIcon();
		updateSourceName();
		updateAuthEnabled();
		updateSaveEnabled();
		updateSearchEnabled();
		updateAccountFields(update);
		updatePasswordVisibility();
		updateLanVisibility();
		updateLanShareVisibility();
		focusEmptyField();
	}

	public void setBackListener(Refreshable backListener) {
		this.backListener = backListener;
	}

	public void setDriveListener(DriveChangeListener driveListener) {
		this.driveListener = driveListener;
	}

	@Override
	public void onTaskStarted(SyncTask task) {
	}

	@Override
	public void onTaskCompleted(SyncTask task, int result) {
		// Progress is dismissed for every task. After that only LanScanTask results are handled:
		// result 0 opens a picker, and any other result shows the task's error code.
		super.dismissProgress();
		if (task instanceof LanScanTask) {
			LanScanTask lanTask = (LanScanTask) task;
			switch (lanTask.getMode()) {
				// Mode 0 is the host scan started by lanSearchButton, and mode 1 is the share scan
				// started by lanShareSearchButton.
				case 0:
					if (result == 0) {
						showLanSharePicker(lanTask.getHosts());
					} else {
						super.showStatusMessage(lanTask.getErrorCode());
					}
					break;
				case 1:
					if (result == 0) {
						setLanHosts(lanTask.getShareNames());
					} else {
						super.showStatusMessage(lanTask.getErrorCode());
					}
					break;
			}
		}
	}

	@Override
	public void onTaskProgress(SyncTask task, int percent, int total) {
	}

	public void showLanSharePicker(ArrayList<LanScanTask.HostEntry> hosts) {
		ChoiceDialog dialog = super.createActionSheet(context);
		StorageUtils.styleChoiceDialog(dialog, context);
		dialog.setCode(0);

		for (LanScanTask.HostEntry entry : hosts) {
			// Entries whose name equals their address use the three-argument addItem, and the
			// others also pass the address.
			if (entry.getName().equals(entry.getAddress())) {
				dialog.addItem(0, entry.getName(), entry.getName());
			} else {
				dialog.addItem(0, entry.getName(), entry.getAddress(), entry.getName());
			}
		}

		dialog.setListener(this);
		dialog.show();
	}

	public void setLanHosts(ArrayList<String> names) {
		// The list is cleared first, so a repeated scan replaces the list instead of adding to it.
		this.lanHosts.clear();
		this.lanHosts.addAll(names);
		showLanHostPicker();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The source field is found by comparing Editable identity. A share edit matches no branch
		// and reaches only the auth check, which runs after every change.
		if (s == lanHostEdit.getEditableText()) {
			updateSearchEnabled();
		} else if (s == accountEdit.getEditableText()) {
			updateSearchEnabled();
		} else if (s == passwordEdit.getEditableText()) {
			updateSearchEnabled();
		}
		updateAuthEnabled();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == authButton.getId()) {
			if (super.checkConnection()) {
				if (lanMode) {
					// In LAN mode the host is stored in albumId and the share in artistId; refresh
					// forgets the last sign-in, so Save waits for this one.
					drive.refresh();
					drive.setAlbumId(lanHostEdit.getEditableText().toString());
					drive.setArtistId(lanShareEdit.getEditableText().toString());
				}

				// Anonymous sign-in stores empty strings. A non-anonymous drive that is not busy
				// keeps its earlier remoteId and parentId.
				if (anonymousCheck.isChecked()) {
					drive.setRemoteId("");
					drive.setParentId("");
				} else if (drive.isBusy()) {
					drive.setRemoteId(accountEdit.getEditableText().toString());
					drive.setParentId(passwordEdit.getEditableText().toString());
				}

				// The waiting state is ended before the listener hears of the authorisation.
				closeForm();
				notifyDriveAuthorized(drive);
			}
		} else if (id == saveButton.getId()) {
			drive.loadThumbnail(context, drive.getRemoteId());
			if (lanMode) {
				Settings2.setHost(context, drive.getAlbumId());
				// The name is built as remoteId@host/share. For example, "bob", "nas" and "music"
				// give "bob@nas/music", and an anonymous drive gives "@nas/music".
				drive.setName(String.format("%s@%s/%s", drive.getRemoteId(), drive.getAlbumId(), drive.getArtistId()));
			}
			notifyDriveSaved(drive);
		} else if (id == backButton.getId()) {
			goBack();
		} else if (id == sourceIcon.getId() || id == sourceName.getId()) {
			if (!StorageUtils.isEmpty(drive.getSubtitle())) {
				AndroidUtils.openUrl(context, drive.getSubtitle());
			}
		} else if (id == passwordViewIcon.getId()) {
			passwordVisible = !passwordVisible;
			updatePasswordVisibility();
		} else if (id == lanSearchButton.getId()) {
			super.showProgress(context.getResources().getString(R.string.SearchHost));
			// The host scan sends no host or credentials. Both scans run on THREAD_POOL_EXECUTOR,
			// and their results arrive in onTaskCompleted.
			LanScanTask task = new LanScanTask(context);
			task.setMode(0);
			task.setListener(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (id == lanShareSearchButton.getId()) {
			super.showProgress(context.getResources().getString(R.string.SearchShare));
			LanScanTask task = new LanScanTask(context);
			task.setMode(1);
			task.setHost(lanHostEdit.getText().toString());
			// The share scan sends credentials only when anonymous is unchecked.
			if (!anonymousCheck.isChecked()) {
				task.setUser(accountEdit.getText().toString());
				task.setPassword(passwordEdit.getText().toString());
			}
			task.setListener(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void resetAndRefresh() {
		// This sets starred and pinned on the drive, then re-checks whether Save is enabled.
		drive.setStarred(true);
		drive.setPinned(true);
		hideProgress();
		updateSaveEnabled();
	}

	public void onAuthResult(boolean restore, String message, Intent intent) {
		hideProgress();
		// When restore is true, the intent goes to alert dialog 1, and onNeutral launches it.
		// Otherwise the intent is launched at once. launchIntent does nothing for a null intent.
		if (restore) {
			super.showAlertDialog(1, context.getResources().getString(R.string.AuthenticationFailed), message, intent);
		} else {
			launchIntent(intent);
		}
	}

	public void hideProgress() {
		super.dismissProgress();
	}

	private void goBack() {
		if (backListener != null) {
			backListener.onBackRequested();
		}
	}

	@Override
	public void onTaskCancelled(SyncTask task) {
		// Dismissing progress here keeps a cancelled scan from leaving the spinner on screen.
		super.dismissProgress();
	}

	@Override
	public void onTaskFinished(SyncTask task) {
	}

}
