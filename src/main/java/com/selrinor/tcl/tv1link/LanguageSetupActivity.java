/*
 * Lets the user view and change the menu language of a networked device whose address arrives in
 * the launching intent, by talking to the device's web CGI endpoint over HTTP. On create, three
 * background threads query the supported language list, the default language and the current
 * language, and each posts its result to a main-thread Handler. The Handler enables the radio
 * buttons whose language token appears in the list, checks the current language, and only then
 * attaches the change listener. Picking a radio button afterwards sends a change command to the
 * device through the same fetch helper on another new thread. Radio button order must match the
 * order of languageNames.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LanguageSetupActivity extends Activity{
    private String TAG = "LanguageSetupActivity";
    private ImageButton backButton;        
    private  String deviceIp = null;
    private RadioGroup languageGroup;
    private Button nextButton;
    /**
     * Tokens compared against device responses; position i matches the i-th child of
     * languageGroup, the radioN id in checkLanguage and case i in checkedListener, so all four
     * orders must be kept in step.
     */
    private String[] languageNames = {"$[OSD_ENGLISH]","$[OSD_FRENCH]","$[OSD_ITALIAN]","$[OSD_GERMAN]","$[OSD_SPANISH]",
	                                            "$[OSD_DUTCH]","$[OSD_SWEDISH]","$[OSD_DANISH]","$[OSD_SCHINESE]","$[OSD_CHINESE]"};   
    /**
     * Message "what" codes for the Handler; the default-language and set-language messages are
     * received but cause no UI change.
     */
    final int msgLanguageList = 0;
    final int msgCurrentLanguage = 1;
    final int msgDefaultLanguage = 2;
    final int msgSetLanguage = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();
        setContentView(R.layout.activity_language_setup);
        backButton = (ImageButton) findViewById(R.id.backBtnLang);
        languageGroup = (RadioGroup) findViewById(R.id.radioGroupLang);

        // The launching intent must carry extras holding the address under "DeviceIP"; with no
        // such string every fetch returns an empty response.
        deviceIp = getIntent().getExtras().getString("DeviceIP");
        Log.v(TAG,"[onCreate] Get bundle DeviceIp : "+deviceIp);

        // Each load runs on its own thread, so the list and current-language results can reach the
        // Handler in either order.
        loadLanguageList(deviceIp);
        loadDefaultLanguage(deviceIp);
        loadCurrentLanguage(deviceIp);
        
        // Back button action
        backButton.setOnClickListener(new View.OnClickListener() {

	            public void onClick(View v){
		                finish();
	            }
	        });
		
    }

    private void showToast(String msg){
        Toast toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
    
    /**
     * Returns the position of an exact match in languageNames, or -1 for "None" or any unknown
     * string; for example "$[OSD_GERMAN]" gives 3, while the same token with a trailing newline
     * gives -1.
     */
    private int indexOfLanguage(String language){

        int index = -1;
        if(!"None".equals(language)){
            for(int i =0 ; i<languageNames.length ; i++ ){
                if(languageNames[i].compareTo(language) == 0 ) {
                    index =i;
                    break;
                }
            }
        }else {
            Log.d(TAG,"[getLangIndex] Wrong language index or string");        
        }
        return index;	
    }

    /**
     * Maps a languageNames position to its radio button id; -1 leaves the current check unchanged.
     */
    private void checkLanguage(int index){
        if (index != -1){
            Log.d(TAG,"[setCurLangCheck] get index : "+index);
            switch(index){
                case 0: languageGroup.check(R.id.radio0); break;
                case 1: languageGroup.check(R.id.radio1); break;
                case 2: languageGroup.check(R.id.radio2); break;
                case 3: languageGroup.check(R.id.radio3); break;
                case 4: languageGroup.check(R.id.radio4); break;
                case 5: languageGroup.check(R.id.radio5); break;
                case 6: languageGroup.check(R.id.radio6); break;
                case 7: languageGroup.check(R.id.radio7); break;
                case 8: languageGroup.check(R.id.radio8); break;
                case 9: languageGroup.check(R.id.radio9); break;    
                default: break;
            }
        }
    }

    /**
     * Blocking network I/O, so callers run it on worker threads. Each body line is appended with
     * "\n", so a one-line body "abc" yields "abc\n"; on any exception the text read so far,
     * possibly "", is returned.
     */
    private String fetchResponse(String deviceIp, String strCommandLine) {

        HttpURLConnection connection = null;
        String result = "";

        if (deviceIp == null) {
            Thread.dumpStack();
            return result;
        }

        try {
            URL url = new URL("http://"+deviceIp+"/cgi-bin/web.cgi?command=" + strCommandLine);
            connection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
	             final BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String line = null;
	             do {
	                 line = r.readLine();
	                 if (line != null)
	                     result += line + "\n";
	             } while (line != null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }

        return result;
    }
            
    /**
     * Built during activity construction on the main thread, so handleMessage runs there and may
     * touch views.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                    //check the language menu to set disable color to the item that is not support
                case msgLanguageList:   
                    // A language counts as supported if its token occurs anywhere in the raw
                    // response; an empty response disables every button. Disabled buttons are
                    // dimmed to half alpha, and enabled ones keep their alpha.
                    String itemListLang = (String) msg.obj;
                    for(int i =0;i<languageNames.length;i++){
                        if(itemListLang.contains(languageNames[i])){
                            languageGroup.getChildAt(i).setEnabled(true);
                        }else{
                            languageGroup.getChildAt(i).setEnabled(false);   
                            languageGroup.getChildAt(i).setAlpha(0.5f);  
                        }
                    }
                    break;    
                    //check the item which is in current language
                case msgCurrentLanguage: 
                    String curLang = (String) msg.obj;
                    checkLanguage(indexOfLanguage(curLang));
                    // Attaching the listener after the programmatic check keeps that check from
                    // sending a change command back to the device.
                    languageGroup.setOnCheckedChangeListener(checkedListener);
                    break;
                case msgDefaultLanguage: 
                    break;
                case msgSetLanguage: 
                    break;    
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public void loadCurrentLanguage( final String deviceIp){
        new Thread(){
            @Override
            public void run() {
                String response = fetchResponse(deviceIp, "GetSystemControl");
                String startTag = "<-";
                String endTag = "->$$";
                // Example: for "xx<-$[OSD_FRENCH]->$$", "<-" is at 2 so startIndex is 4, and
                // "->$$" is at 17, giving "$[OSD_FRENCH]". A missing start tag would still give
                // startIndex 1, which is why indexOf is checked against -1 separately.
                int startIndex = response.indexOf(startTag) + startTag.length();
                int endIndex = response.indexOf(endTag);
                // A missing end tag gives endIndex -1, which fails this test, so nothing is
                // posted.
                if( response.indexOf(startTag) != -1 && endIndex >= startIndex){
                    String substring = response.substring(startIndex,endIndex);
                    Message msg = Message.obtain(handler,msgCurrentLanguage,substring);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    public void loadDefaultLanguage( final String deviceIp){
        new Thread(){
            @Override
            public void run() {
                String response = fetchResponse(deviceIp, "GetMenuDefaultLanguage");
                String startTag = "<-";
                // The end tag here is only "->", the first occurrence anywhere in the response;
                // the result is posted but the Handler ignores it.
                String endTag = "->";
                int startIndex = response.indexOf(startTag) + startTag.length();
                int endIndex = response.indexOf(endTag);
                if( response.indexOf(startTag) != -1 && endIndex >= startIndex){
                    String substring = response.substring(startIndex,endIndex);
                    Message msg = Message.obtain(handler,msgDefaultLanguage,substring);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    private void loadLanguageList( final String deviceIp ){
        new Thread(){
            @Override
            public void run() {
                String response = fetchResponse(deviceIp, "GetMenuLanguageList");
                // The whole raw response is posted unparsed, even when empty.
                Message msg = Message.obtain(handler,msgLanguageList,response);
                handler.sendMessage(msg);
            }
        }.start();
    }

    private void sendLanguage(final String deviceIp , final String language){
        new Thread(){
            @Override
            public void run() {
               // The plus signs separate the words of the command in the query string; language is
               // appended as is.
               String strCommandLine = "SystemCommand+changeLanguage+"+language; 
                Log.d(TAG,"[sendSetMenuLanguage] arg: "+language);
                // The response is posted but the Handler takes no action on it, so failures show
                // nothing to the user.
                String response = fetchResponse(deviceIp,strCommandLine);
                Message msg = Message.obtain(handler,msgSetLanguage,response);
                handler.sendMessage(msg);
            }
        }.start();
    }

    // Sends the language of the checked radio button to the device
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener (){
        public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Position of the checked button within the group, which indexes the same order as
                // languageNames; a cleared group gives checkedId -1, no view is found, and the
                // index is -1.
                int index= group.indexOfChild(findViewById(checkedId));

                 String language ="";
                 Log.v(TAG,"[OnCheckedChangeListener] index: "+index);

                switch (index){
                case 0: language = "$[OSD_ENGLISH]";
                           break;
                case 1: language = "$[OSD_FRENCH]";
                           break;
                case 2: language = "$[OSD_ITALIAN]"; 
                           break;
                case 3: language = "$[OSD_GERMAN]"; 
                           break;
                case 4: language = "$[OSD_SPANISH]";
                           break;
                case 5: language = "$[OSD_DUTCH]";
                           break;
                case 6: language = "$[OSD_SWEDISH]";
                           break;
                case 7: language = "$[OSD_DANISH]"; 
                           break;
                case 8: language = "$[OSD_SCHINESE]"; 
                           break;
                case 9: language = "$[OSD_CHINESE]"; 
                           break;
                // Any index outside 0 to 9 still sends the change command, with an empty language.
                default: language = ""; 
                           break;
                }  
                   // Every checked change, user-made or not, starts a new thread and request once
                   // the listener is attached.
                   sendLanguage(deviceIp , language);
            }
    };
}
