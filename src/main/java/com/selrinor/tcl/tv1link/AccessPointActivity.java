/*
 * Lists the networks from the phone's last Wi-Fi scan in a spinner. When Enter is pressed in the
 * password field, it adds the chosen network to the phone's own saved Wi-Fi configurations and
 * switches to it. onCreate fills ssidList, stores spinner picks in selectedSsid and the typed text
 * in password, then calls connectToSelected, which reads both together with scanResults. A network
 * must be picked before Enter; until then selectedSsid is null and no scan entry matches.
 * describeScanResults and findStrongest work on the same scan data.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class AccessPointActivity extends Activity {
    private Spinner ssidSpinner;
    private ImageButton backButton;
    private String selectedSsid;
    private String password;
    List<ScanResult> scanResults;

    private WifiManager wifiManager;
    private WifiConfiguration wifiConfig;
    private EditText passwordEdit;

    private static final String TAG = "AccessPoint";
    private List<String> ssidList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesspoint);
        getActionBar().hide();
        Log.i(TAG, "Access Point class");
        ssidSpinner = (Spinner) findViewById(R.id.spinner_ssid);
        wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

        // startScan only reports whether a scan was started. getScanResults right after it returns
        // what the last completed scan left, so the list can be older than this screen.
        if (wifiManager.startScan()) {
            scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                if (!scanResults.isEmpty()) {
                    // index is both the 1-based number in the log and the position read back: the
                    // first entry logs AP1 from ssidList.get(0) and leaves index at 1.
                    Integer index = 0;
                    for (ScanResult ap : scanResults) {
                        ssidList.add(ap.SSID.toString());
                        Log.i(TAG, "AP" + (index+1) + " " + ssidList.get(index++).toString());
                    }
                }
            }
        }

        // With no scan results the list is empty, the spinner shows nothing and selectedSsid stays
        // null, so Enter connects to nothing.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssidList);
        try {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ssidSpinner.setAdapter(adapter);
        ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedSsid = parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        passwordEdit = (EditText) findViewById(R.id.passwd_AP);
        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of a press is handled, so one Enter connects once;
                // returning true consumes the key so the field does not also receive it.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            password = passwordEdit.getText().toString();
                            Log.i(TAG, "EnterKey pressed");

                            connectToSelected();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        backButton = (ImageButton) findViewById(R.id.backBotton_AP);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Finds the scan entry whose SSID equals the picked name. Unless a saved configuration already
     * carries that name, it builds a WPA-PSK configuration with the typed password, adds it,
     * enables it and saves. When the name is already saved nothing is added, and the loop moves on
     * to the next scan entry.
     */
    public void connectToSelected() {
        if (scanResults == null) return;
        for (ScanResult ap : scanResults) {
            if (ap.SSID.toString().equals(selectedSsid)) {
                // every configured network is compared; saved names are quoted
                boolean notConfigured=true;
                for(WifiConfiguration w: wifiManager.getConfiguredNetworks()){
                    // The scan name is wrapped in double quotes the same way saved configurations
                    // store it before comparing, e.g. Home becomes "Home". An empty configuration
                    // list leaves notConfigured true.
                    String quotedSsid ="\"" + ap.SSID + "\"";
                    Log.i(TAG, "w.SSID "+w.SSID+"vs "+ap.SSID+" "+ w.BSSID+" vs "+ap.BSSID);
                    if(w.SSID!=null&&w.SSID.equals(quotedSsid)){
                        notConfigured=false;
                        break;
                    }else{
                        notConfigured=true;
                    }
                }
                if(notConfigured) {
                        wifiConfig = new WifiConfiguration();
                        wifiConfig.allowedAuthAlgorithms.clear();
                        wifiConfig.allowedGroupCiphers.clear();
                        wifiConfig.allowedKeyManagement.clear();
                        wifiConfig.allowedPairwiseCiphers.clear();
                        wifiConfig.allowedProtocols.clear();
                        wifiConfig.SSID = "\"" + ap.SSID + "\"";
                        wifiConfig.priority = 1;

                        // The quotes mark the key as a text passphrase, so a typed abc123 is
                        // stored as "abc123" with the quotes included.
                        wifiConfig.preSharedKey = "\"" + this.password + "\"";

                        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);


                        // Both TKIP and CCMP are allowed as group and pairwise ciphers, so one
                        // configuration covers access points that use either.
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.status = WifiConfiguration.Status.ENABLED;

                    // enableNetwork with true disables the other saved networks so the phone moves
                    // to this one. The screen closes only when enabling succeeds, and saving still
                    // runs afterwards because finish only schedules the close.
                    int networkId = wifiManager.addNetwork(wifiConfig);
                    if (wifiManager.enableNetwork(networkId, true)) {
                        finish();
                    }

                    wifiManager.saveConfiguration();
                    // Stops after the first newly added network, so other scan entries with the
                    // same name are not added again.
                    break;
                }
            }
        }
    }

    /**
     * Builds one line per scan result, numbered from 1, such as Index_1: followed by that result's
     * text. scanResults must already be set before this is called.
     */
    public StringBuilder describeScanResults() {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < scanResults.size(); index++) {
            sb.append("Index_" + new Integer(index + 1).toString() + ":");
            sb.append(scanResults.get(index).toString());
            sb.append("\n");
        }
        return sb;
    }

    public ScanResult findStrongest(List<ScanResult> scanResults) {
        // return the scan result with the strongest signal, or null when there is none
        ScanResult best = null;
        for (ScanResult ap : scanResults) {
            Log.i(TAG, "AP0 " + ap.SSID);
            // compareSignalLevel is negative when the first level is weaker, so best moves only to
            // a strictly stronger entry and the first of equal ones is kept. An empty list leaves
            // best null.
            if ((best == null) || (WifiManager.compareSignalLevel(best.level, ap.level) < 0)) {
                best = ap;
            }
        }
        if (best != null)
            Log.d(TAG, String.format("%s networks found. %s is the strongest. %s is the bsid",
                    scanResults.size(), best.SSID, best.BSSID));
        return best;
    }
}
