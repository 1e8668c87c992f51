/*
 * Fills the status layout from the shared RsapSettings and RsapState. onActivityCreated fetches
 * both from RsapServices, registers listeners, wires the enable checkbox and fills every view
 * once. onDestroyView removes the same listeners, so later changes do not reach views that are
 * gone. Any settings change refreshes the connection and last connected texts, and "1jAL" also
 * refreshes the license views; RsapState changes named "feYm" and "hRrP" refresh the SIM label and
 * the error list. Each update goes through getView(), so it needs the layout from onCreateView.
 */
package com.dordadex.rsap;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * RSAP status display.
 *
 * Shows the connection state, the SIM access state, the last connected
 * device, the license error view and the connection errors.
 */

public class StateFragment extends Fragment {
    /**
     * Both fields are null until onActivityCreated, so no update method may run before it.
     */
    private RsapState simInfo;
    private RsapSettings settings;

    // Text shown in the license error view
    private String notLicensedText;

    private String getConnectStateText() {
        CharSequence stateText = null;

        // A settings object that is not ready and a disabled RSAP both show the none text.
        if( !settings.isReady() ) {
            stateText = getText(R.string.state_none);
        } else {
            if( !settings.isRsapEnabled() ) {
                stateText = getText(R.string.state_none);
            } else {
                // Bluetooth is off or turning off
                if( settings.getBluetoothState() == BluetoothAdapter.STATE_TURNING_OFF ||
                    settings.getBluetoothState() == BluetoothAdapter.STATE_OFF ) {
                    stateText = getText(R.string.view_bluetooth_off);
                } else {
                    // Server states: 0 none, 2 or 5 listening, -1 initialising, 1 error, 4
                    // connected.
                    switch( settings.getServerState() ) {
                        case 0:
                            stateText = getText(R.string.state_none);
                            break;
                        case 2:
                        case 5:
                            stateText = getText(R.string.state_listen);
                            break;
                        case -1:
                            stateText = getString(R.string.view_bluetooth_init);
                            break;
                        case 1:
                            stateText = getText(R.string.view_bluetooth_error);
                            break;
                        case 4:
                            // Formats the connected device name into the connected text.
                            stateText = getString(R.string.state_connected, settings.getDeviceName());
                            break;
                        // Other server states leave stateText null, and the toString call below
                        // then throws.
                        default:
                            break;
                    }
                }
            }
        }

        return stateText.toString();
    }

    // Returns friendly text version of the SIM access state (or null if none)
    private String getSimStateText() {
        String simStateText = null;
        CharSequence stateText = null;

        // Only states 3, 4, 5 and 1 have a text; every other state returns null, which hides the
        // label.
        switch( RsapServices.getSimInfo().getSimState() ) {
            case 3:
                stateText = getText(R.string.view_sim_connect_request);
                break;
            case 4:
                stateText = getText(R.string.view_sim_access_active);
                break;
            case 5:
                stateText = getText(R.string.view_sim_disconnect_request);
                break;
            case 1:
                stateText = getText(R.string.view_ril_socket_error);
                break;
            default:
                break;
        }
        if( stateText != null ) {
            simStateText = stateText.toString();
        }

        return simStateText;
    }

    // Updates connection status label
    private void updateConnectState() {
        TextView connectState = getView().findViewById(R.id.viewConnectState);
        connectState.setText(getConnectStateText());
    }

    // Updates SIM status label
    private void updateSimState() {
        TextView simState = getView().findViewById(R.id.viewSimState);
        String simStateText = getSimStateText();
        // GONE rather than INVISIBLE, so a hidden label takes no space in the layout.
        int visibility = simStateText == null ? View.GONE : View.VISIBLE;
        simState.setVisibility(visibility);
        simState.setText(simStateText);
    }

    private final PropertyChangeListener connectionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt)  {
            updateConnectState();
            updateLastConnected();

            // Every settings change refreshes the connection texts; the license views are
            // refreshed only for this property.
            if( evt.getPropertyName().equals("1jAL") ) {
                updateLicenseState();
            }
        }
    };

    // Updates last connected label
    private void updateLastConnected() {
        TextView lastConnected = getView().findViewById(R.id.textLastConnected);
        Date connectTime = settings.getLastConnectedTime();
        // No last connected time hides the label, and the old text is left in place.
        int visibility = connectTime == null ? View.GONE : View.VISIBLE;

        lastConnected.setVisibility(visibility);
        if( connectTime != null ) {
            // The date and time use the default locale's format, e.g. the last device name
            // followed by the formatted connect time.
            lastConnected.setText(getString(R.string.state_last_connected, settings.getLastDevice(), DateFormat.getDateTimeInstance().format(connectTime)));
        }
    }

    // Updates license state
    private void updateLicenseState() {
        TextView connectState = (TextView) getView().findViewById(R.id.viewLS);
        // The text is fixed; only the group's visibility depends on the settings' readiness.
        connectState.setText(notLicensedText);

        // The license error group is visible only while the settings are not ready.
        getView().findViewById(R.id.viewLicenseErrorGroup).setVisibility(settings.isReady() ? View.GONE : View.VISIBLE);
    }

    // Updates connection error text
    private void updateConnectErrors() {
        List<String> items = simInfo.getLogLines();
        TextView connectErrors = getView().findViewById(R.id.viewConnectErrors);
        connectErrors.setText(TextUtils.join("\n", items));

        // An empty log list hides the whole error group; otherwise the lines are shown one per
        // row.
        getView().findViewById(R.id.viewConnectErrorGroup).setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
    }

    // Updates SIM state and error views on changes
    private PropertyChangeListener stateListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt)  {
            // One listener serves both RsapState properties, and the name decides which view is
            // refreshed.
            if( evt.getPropertyName().equals("feYm") ) {
                updateSimState();
            } else if( evt.getPropertyName().equals("hRrP") ) {
                updateConnectErrors();
            }
        }
    };

    // Handles checkbox in main display to enable or disable the server
    private View.OnClickListener enabledClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clicks are reported after the toggle, so the checkbox already holds the new state.
            boolean checked = ((CheckBox) v).isChecked();

            settings.setRsapEnabled(checked);
        }
    };

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        settings = RsapServices.getRsapSettings();
        // Registered without a property name, so any settings change triggers connectionListener.
        settings.addListener(connectionListener);

        simInfo = RsapServices.getSimInfo();
        simInfo.addListener("feYm", stateListener);
        simInfo.addListener("hRrP", stateListener);

        getView().findViewById(R.id.groupRsapActive).setVisibility(View.VISIBLE);

        final CheckBox rsapEnabled = getView().findViewById(R.id.checkBoxEnabled);
        // The checkbox starts from the current setting, since it is not bound to it.
        rsapEnabled.setChecked(settings.isRsapEnabled());
        rsapEnabled.setOnClickListener(enabledClickListener);

        // Load the text once, not every time the field is used
        notLicensedText = getString(R.string.view_not_licensed);

        // Fills every view once, because the listeners only report later changes.
        updateConnectState();
        updateSimState();
        updateLastConnected();
        updateLicenseState();
        updateConnectErrors();     
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.state, container, false);
    }

    @Override
    public void onDestroyView() {
        // Removes exactly the listeners added in onActivityCreated, before the views are
        // destroyed.
        settings.removeListener(connectionListener);
        simInfo.removeListener("feYm", stateListener);
        simInfo.removeListener("hRrP", stateListener);

        super.onDestroyView();
    }

}
