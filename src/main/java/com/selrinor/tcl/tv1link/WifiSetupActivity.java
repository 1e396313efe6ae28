/*
 * Sends a Wi-Fi network chosen on the phone to a separate device so that device can join it; the
 * device's address arrives in the DeviceIP extra. onCreate turns Wi-Fi on if needed, lists the
 * last scan in a spinner and wires Enter in the password field to connectSelectedAp. That method
 * picks an encryption code from the access point's capabilities and calls setWifiAp. setWifiAp
 * sends the request on a worker thread through sendWebCommand and posts the outcome to handler,
 * which shows the result dialog on the UI thread. showApPicker and promptPassword offer the same
 * choice through dialogs and end in the same setWifiAp call.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiSetupActivity extends Activity{
    private Spinner ssidSpinner;
    private ImageButton backButton;
    private List<ScanResult> scanResults;
    private WifiManager wifiManager;
    private String selectedSsid;

    static final String TAG = "AccessPoint_map220";
    private EditText passwordEdit;
    private String password;
    ProgressDialog progressDialog;

    /**
     * Message codes read by handler; setWifiAp posts MSG_SET_SUCCESSFUL or MSG_SET_FAILED.
     */
    final int MSG_HIDE_PROGRESS = 1;
    final int MSG_NO_WIFI = 2;
    final int MSG_SET_OK = 3;
    final int MSG_SET_FAILED = 4;
    final int MSG_SET_SUCCESSFUL = 5;
    final int MSG_NOOP_6 = 6;
    final int MSG_NOOP_7 = 7;
    final int MSG_NOOP_8 = 8;

    final int RESULT_NONE = 0;
    final int RESULT_ONE = 1;
    final int RESULT_TWO = 2;
    final int RESULT_THREE = 3;
    final int RESULT_FOUR = 4;

    private List<String> ssidList = new ArrayList<String>();
    private String _device_ip = null;
    private String _oldSSID = null;
    private String _oldPSWD = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesspoint);
        Log.i(TAG, "WifiSetupActivity class");

        // Not cancelable, so the dialog stays until setProgressVisible(false) or a handler case
        // hides it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();
        // Every command is sent to this address, so without it there is no device to configure.
        _device_ip = extras.getString("DeviceIP");
        Log.i(TAG, "getExtra DeviceIP " + _device_ip);
        if( _device_ip == null) finish();

        getActionBar().hide();
        ssidSpinner = (Spinner) findViewById(R.id.spinner_ssid);

        // try to scan ap list
        wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.isWifiEnabled() == false) {
            Toast
                    .makeText(ssidSpinner.getContext(), getString(R.string.wifi_off_turn_on), Toast.LENGTH_SHORT)
                    .show();
            // Tries to turn Wi-Fi on up to five times, one second apart, on the UI thread. tries
            // is counted before each check, so the fifth pass ends the loop even if Wi-Fi is still
            // off.
            int tries = 0;
            do {
                Log.i(TAG, "waiting for wifi on");
                wifiManager.setWifiEnabled(true);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (wifiManager.isWifiEnabled() == false && ++tries < 5);
        }

        // The scan results are read right away, so the progress dialog is shown and dismissed
        // within this one call.
        setProgressVisible(true, R.string.scanning);
        if (wifiManager.startScan()) {
            scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                if (!scanResults.isEmpty()) {
                    Integer index = 0;
                    for (ScanResult ap : scanResults) {
                        ssidList.add(ap.SSID.toString());
                        Log.i(TAG, "AP" + (index+1) + " " + ssidList.get(index++).toString());
                    }
                }
            }
        }
        setProgressVisible(false, 0);
    
        // An empty list leaves the spinner empty and selectedSsid null, so Enter sends nothing.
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
                // Only the key-down half of Enter is handled, so one press sends one command;
                // returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            password = passwordEdit.getText().toString();
                            Log.i(TAG, "EnterKey pressed");

                            connectSelectedAp();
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps the picked access point to an encryption code and sends it. Capabilities containing WPA
     * give 2, WEP with SHARE gives 3, other WEP gives 1, and anything else gives 0 with no key.
     * For example, [WPA2-PSK-CCMP][ESS] contains WPA and sends 2 with the typed password. The SSID
     * is passed in the bssid slot as well.
     */
    private void connectSelectedAp() {
        if (scanResults == null) return;
        for (ScanResult ap : scanResults) {
            if (ap.SSID.toString().equals(selectedSsid)) {
                if (ap.capabilities.contains("WPA") || ap.capabilities.contains("WEP")) {
                    if (ap.SSID.toString().equals(selectedSsid)) {
                        if (ap.capabilities.contains("WPA")) {
                            setWifiAp(ap.SSID, ap.SSID, String.valueOf(2), String.valueOf(ap.level), password);
                        } else if (ap.capabilities.contains("SHARE")) {
                            setWifiAp(ap.SSID, ap.SSID, String.valueOf(3), String.valueOf(ap.level), password);
                        } else {
                            setWifiAp(ap.SSID, ap.SSID, String.valueOf(1), String.valueOf(ap.level), password);
                        }
                        break;
                    }
                } else {
                    setWifiAp(ap.SSID, ap.SSID, String.valueOf(0), String.valueOf(ap.level), null);
                }
            }
        }
    }

    /**
     * If a scan starts, only the progress dialog is shown; otherwise the picker is built at once
     * from the last results.
     */
    private void rescanWifi() {
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.startScan()) {
            setProgressVisible(true, R.string.scanning);
        } else {
            showApPicker();
        }
    }

    /**
     * msgId is only read when showing, so callers that hide the dialog pass 0.
     */
    private void setProgressVisible(boolean visible, int msgId) {
        if (visible) {
            String text = getString(msgId);
            progressDialog.setMessage(text);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * With finish true, pressing OK also closes the activity; the success result uses this, while
     * the error results leave the screen open for another try.
     */
    private void showResultDialog(int titleId, int msgId, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(msgId);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finish) finish();
                    }
                });

        builder.create().show();
    }

    /**
     * Created on the UI thread, so messages posted from setWifiAp's worker thread run here, where
     * dialogs may be shown. MSG_SET_SUCCESSFUL shows its dialog without touching the progress
     * dialog, unlike the other result codes.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_HIDE_PROGRESS:
                    setProgressVisible(false, 0);
                    break;
                case MSG_NO_WIFI:
                    setProgressVisible(false, 0);
                    showResultDialog(R.string.error, R.string.no_wifi_found, false);
                    break;
                case MSG_SET_OK:
                    setProgressVisible(false, 0);
                    showResultDialog(R.string.info, R.string.set_wifi_ok, true);
                    break;
                case MSG_SET_FAILED:
                    setProgressVisible(false, 0);
                    showResultDialog(R.string.error, R.string.set_wifi_failed, false);
                    break;
                case MSG_SET_SUCCESSFUL:
                    showResultDialog(R.string.info, R.string.set_wifi_successful, true);
                    break;
                case MSG_NOOP_6:
                    break;
                case MSG_NOOP_7:
                    break;
                case MSG_NOOP_8:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Builds a dialog list of scan names in two passes. The first counts the entries to keep so
     * the array can be sized, and the second fills it in the same order.
     */
    private void showApPicker() {
        final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        final List<ScanResult> results = wifiManager.getScanResults();
        Iterator iterator=results.iterator();
        int index = 0;
        while(iterator.hasNext())
        {
            ScanResult next=(ScanResult)iterator.next();
            Log.d(TAG, "SSID: " + next.SSID + ", Capabilities: " + next.capabilities);
                if (next.SSID != "")
                    index++;
                else {
                    Log.d(TAG, "SSID name is empty, not show in list");
                }
        }

        final String[] ssids = new String[index];
        int position = 0;
        iterator=results.iterator();
        while(iterator.hasNext())
        {
            ScanResult next=(ScanResult)iterator.next();
                if (next.SSID != "")
                    ssids[position++] = next.SSID;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Wi-Fi AP");
        builder.setIcon(R.drawable.ic_launcher);
        builder.setItems(ssids, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Selected AP: " + ssids[which]);
                ScanResult result = results.get(which);
                // Secured networks ask for a password first; open ones are sent at once with code
                // 0 and no key.
                if (result.capabilities.contains("WPA") || result.capabilities.contains("WEP")) {
                    promptPassword(result);
                } else {
                    setWifiAp(result.SSID, result.SSID, String.valueOf(0), String.valueOf(result.level), null);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Cancel only closes the dialog and sends nothing. OK reads the typed text and chooses the
     * encryption code the same way connectSelectedAp does.
     */
    private void promptPassword(final ScanResult result){
        final EditText input = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_password);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(input);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String password = input.getText().toString();
                        Log.d(TAG, "Password entered");

                        if (result.capabilities.contains("WPA")) {
                            setWifiAp(result.SSID, result.SSID, String.valueOf(2), String.valueOf(result.level), password);
                        } else if (result.capabilities.contains("SHARE")) {
                            setWifiAp(result.SSID, result.SSID, String.valueOf(3), String.valueOf(result.level), password);
                        } else {
                            setWifiAp(result.SSID, result.SSID, String.valueOf(1), String.valueOf(result.level), password);
                        }
                    }
                });

        builder.create().show();

    }

    private String sendWebCommand(String device, String command) {
        String ret = "";
        URL url = null;
        if (device == null) {
            Thread.dumpStack();
        } else {
            HttpURLConnection urlConnection = null;
            try {
                // The command goes into the URL unchanged, so its parts must already be encoded by
                // the caller.
                url = new URL("http://" + device + "/cgi-bin/web.cgi?command=" + command);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                do {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    ret += line;
                } while (true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }
        }
        return ret;
    }

    /**
     * Builds the command wlanConnectAp:ssid:bssid:encryption:psk and sends it off the UI thread,
     * since Android does not allow network access on the main thread. A reply containing OK counts
     * as success; anything else, including an empty reply, posts MSG_SET_FAILED.
     */
    private void setWifiAp(final String ssid, final String bssid, final String encryption, final String level, final String psk) {
        new Thread() {
            @Override
            public void run() {
                // Each part is URL-encoded separately, so a colon inside a name becomes %3A and
                // cannot be read as a field separator; a space becomes +.
                String ret = sendWebCommand(_device_ip, "wlanConnectAp:" + encodeParam(ssid) + ":" + encodeParam(bssid) + ":"
                        + encodeParam(encryption) + ":" + encodeParam(psk));
                Log.d(TAG, "setDefaultAP(): " +  ret);
                if(ret.contains("OK")) {
                    handler.sendMessage(Message.obtain(handler, MSG_SET_SUCCESSFUL));
                }else{
                    handler.sendMessage(Message.obtain(handler, MSG_SET_FAILED));
                }

        }
        }.start();
    }

    /**
     * String.valueOf turns a null value into the text null before encoding, so an open network's
     * missing key is sent as that word. UTF-8 is always supported, so the catch only rethrows the
     * checked exception as an unchecked one.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


}
