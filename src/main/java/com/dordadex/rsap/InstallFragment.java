/*
 * Shows a status panel for an external installer package and hides itself when the shared
 * installer state is 1. Otherwise it shows the status message and at most one of two buttons: one
 * opens the market listing for the installer, the other launches the installed installer. A
 * property listener registered in onActivityCreated refreshes both the view and the buttons when
 * one named property changes, and it is removed in onDestroyView.
 */
package com.dordadex.rsap;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class InstallFragment extends Fragment {

	private InstallerStatus installerStatus;

	private PropertyChangeListener stateListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("Llog")) {
				updateView();
				updateButtons();
			}
		}
	};

	private View.OnClickListener installClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent installIntent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri
							.parse("market://details?id=com.dordadex.rsapinstall"));
			InstallFragment.this.startActivity(installIntent);
		}
	};

	private View.OnClickListener runClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Activity activity = InstallFragment.this.getActivity();
			PackageManager packageManager = activity.getPackageManager();
			Intent installIntent = packageManager
					.getLaunchIntentForPackage("com.dordadex.rsapinstall");
			activity.startActivity(installIntent);
		}
	};

	/**
	 * Both buttons stay hidden unless the state is -1 and the install status is non-zero. In that
	 * case "get" shows while the installer is not running and "run" shows while it is, so the two
	 * are never visible together.
	 */
	private void updateButtons() {
		boolean socketFailed = (installerStatus.getState() == -1);
		boolean installable = (installerStatus.getInstallStatus() != 0);
		getView().findViewById(R.id.buttonGetInstaller)
				.setVisibility(!socketFailed || !installable
						|| installerStatus.isInstallerRunning() ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.buttonRunInstaller)
				.setVisibility(!socketFailed || !installable
						|| !installerStatus.isInstallerRunning() ? View.GONE : View.VISIBLE);
	}

	private void updateView() {
		int state = installerStatus.getState();
		getView().setVisibility(
				state == 1 ? View.GONE
						: View.VISIBLE);
		TextView socketMessage = getView().findViewById(
				R.id.textSocketState);
		socketMessage.setText(buildStatusText());
	}

	/**
	 * Text is empty unless the state is -1. Install status 1 or 2 appends a matching explanation
	 * after a blank line; any other value leaves only the message.
	 */
	private String buildStatusText() {
		String text = "";
		if (installerStatus.getState() == -1) {
			text = installerStatus.getMessage();
			switch (installerStatus.getInstallStatus()) {
			case 1:
				text += "\n\n"
						+ getActivity().getString(R.string.text_not_compatible);
				break;
			case 2:
				text += "\n\n"
						+ getActivity().getString(R.string.text_not_installed);
				break;
			}
		}
		return text;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The client is requested before the shared installer status is read and observed.
		RsapServices.getSimInfo().getClient(getActivity());
		installerStatus = RsapServices.getInstallerStatus();
		installerStatus.addListener(stateListener);
		getView().findViewById(R.id.buttonGetInstaller).setOnClickListener(
				installClickListener);
		getView().findViewById(R.id.buttonRunInstaller).setOnClickListener(
				runClickListener);
		// Only the view is refreshed here; button visibility is set in onResume and on property
		// changes.
		updateView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.install, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing the listener keeps later status changes from updating a view that is being torn
		// down.
		installerStatus.removeListener(stateListener);
		getView().findViewById(R.id.buttonGetInstaller).setOnClickListener(
				installClickListener);
		getView().findViewById(R.id.buttonRunInstaller).setOnClickListener(
				runClickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Buttons are refreshed on every resume, so their visibility matches the current status
		// whenever the fragment returns to the foreground.
		updateButtons();
	}
}
