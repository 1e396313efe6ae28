/*
 * Groups named int constants into static nested classes, one per kind of entry, so other code can
 * write Resources2.Layout.media_row instead of a bare number. Every field is static final and set
 * from a literal, so nothing here changes at run time, no instance is needed and no call order
 * applies. Because the fields are compile-time constants, javac copies their values into each
 * class that reads them, so a changed number here only reaches that code after it is recompiled.
 * Within most nested classes the values share their upper sixteen bits, and the low bits tell the
 * entries apart.
 */
package com.selrinor.tcl.tv1link;

/**
 * The outer class declares no fields or methods of its own and serves only as a namespace. Being
 * final, it cannot be subclassed. With no declared constructor, Java gives it a public default
 * one, but an instance would carry no state.
 */
public final class Resources2 {
    /**
     * Declares no members, so any reference such as Resources2.Attr.something fails to compile
     * rather than yielding a value; an entry must be added here before it can be used.
     */
    public static final class Attr {
    }
    /**
     * All eight values share the prefix 0x7f04 and use low parts 0x0000 through 0x0007 with no
     * gaps or repeats. The declaration order is alphabetical by name, while the numbers follow a
     * different order: margin_small is 0x7f040000 and activity_horizontal_margin, listed first, is
     * 0x7f040007.
     */
    public static final class Dimen {
        /**
         * Highest value in Dimen, even though it is declared first; code that relies on numeric
         * order must not assume it matches the listing order.
         */
        public static final int activity_horizontal_margin = 0x7f040007;
        public static final int font_large = 0x7f040006;
        public static final int font_medium = 0x7f040005;
        public static final int font_small = 0x7f040004;
        /**
         * Lowest value in Dimen. The next three padding entries take 0x0001 to 0x0003 and the font
         * entries take 0x0004 to 0x0006, so entries that share a name prefix sit next to each
         * other numerically.
         */
        public static final int margin_small = 0x7f040000;
        public static final int padding_large = 0x7f040003;
        public static final int padding_medium = 0x7f040002;
        public static final int padding_small = 0x7f040001;
    }
    /**
     * Here, unlike Dimen, the numbers rise by exactly one in declaration order, from 0x7f020000 to
     * 0x7f02007a. As a result, an entry's offset from 0x7f020000 equals its position in this list
     * counted from zero. For example, ic_launcher at 0x7f02001f sits at position 31.
     */
    public static final class Drawable {
        /**
         * Base of the Drawable range. Subtracting 0x7f020000 from any Drawable value gives its
         * index, so back_pressed (0x7f020001) yields 1.
         */
        public static final int back_normal = 0x7f020000;
        public static final int back_pressed = 0x7f020001;
        public static final int bottom_pause = 0x7f020002;
        public static final int btn_button_focused = 0x7f020003;
        public static final int btn_button_focused_disabled = 0x7f020004;
        public static final int btn_button_pressed = 0x7f020005;
        public static final int btn_button_unable = 0x7f020006;
        public static final int btn_close_normal = 0x7f020007;
        public static final int btn_close_pressed = 0x7f020008;
        public static final int btn_disconnect = 0x7f020009;
        public static final int checkbox_off = 0x7f02000a;
        public static final int checkbox_on = 0x7f02000b;
        public static final int comected_1 = 0x7f02000c;
        public static final int comected_to_wfd_decicea = 0x7f02000d;
        public static final int connect_waiting = 0x7f02000e;
        public static final int connecting1 = 0x7f02000f;
        public static final int connecting2 = 0x7f020010;
        public static final int connecting3 = 0x7f020011;
        public static final int connecting4 = 0x7f020012;
        public static final int connection_failed = 0x7f020013;
        public static final int d_audio = 0x7f020014;
        public static final int d_picture = 0x7f020015;
        public static final int d_video = 0x7f020016;
        public static final int delete_normal = 0x7f020017;
        public static final int delete_pressed = 0x7f020018;
        public static final int disconnect = 0x7f020019;
        public static final int dropdown_arrow_2 = 0x7f02001a;
        public static final int ic_ab_back_holo_light = 0x7f02001b;
        public static final int ic_file = 0x7f02001c;
        public static final int ic_folder = 0x7f02001d;
        public static final int ic_item_close = 0x7f02001e;
        public static final int ic_launcher = 0x7f02001f;
        public static final int ic_menu_about = 0x7f020020;
        public static final int ic_menu_add = 0x7f020021;
        public static final int ic_menu_spinner_holo_light = 0x7f020022;
        public static final int ic_parent = 0x7f020023;
        public static final int join_group = 0x7f020024;
        public static final int kick_out = 0x7f020025;
        public static final int miracast = 0x7f020026;
        public static final int music = 0x7f020027;
        public static final int music_w_b = 0x7f020028;
        public static final int notification_tv_link = 0x7f020029;
        public static final int notify_music = 0x7f02002a;
        public static final int notify_pic = 0x7f02002b;
        public static final int notify_video = 0x7f02002c;
        /**
         * Names are sorted by character code, not by numeric meaning. p11_8 comes before p1_6
         * because the character '1' (0x31) sorts below '_' (0x5f) at the third position, and the
         * values follow that order: 0x2d, then 0x2e.
         */
        public static final int p11_8 = 0x7f02002d;
        public static final int p1_6 = 0x7f02002e;
        public static final int p4_3miracast = 0x7f02002f;
        public static final int p4_4_7setting = 0x7f020030;
        public static final int p4_4_audio = 0x7f020031;
        public static final int p4_4_picture = 0x7f020032;
        public static final int p4_4_video = 0x7f020033;
        public static final int p6_4_0 = 0x7f020034;
        public static final int p6_4_1 = 0x7f020035;
        public static final int p6_4_1_bak = 0x7f020036;
        public static final int p6_4_bak = 0x7f020037;
        /**
         * The same ordering rule places p7_7_1 through p7_7_4 (0x38 to 0x3b) ahead of p7__1
         * (0x3c), since '7' sorts below '_'. A new entry inserted between them would shift every
         * later value unless the numbers are assigned by hand.
         */
        public static final int p7_7_1 = 0x7f020038;
        public static final int p7_7_2 = 0x7f020039;
        public static final int p7_7_3 = 0x7f02003a;
        public static final int p7_7_4 = 0x7f02003b;
        public static final int p7__1 = 0x7f02003c;
        public static final int p7__2 = 0x7f02003d;
        public static final int p7__2_fin = 0x7f02003e;
        public static final int p7__3 = 0x7f02003f;
        public static final int p7__3_fin = 0x7f020040;
        public static final int p7__4 = 0x7f020041;
        public static final int p7__4_fin = 0x7f020042;
        public static final int p7__5 = 0x7f020043;
        public static final int p7__5_fin = 0x7f020044;
        public static final int p7__bak = 0x7f020045;
        /**
         * Entries with and without a suffix alternate, for example p7__c_2 at 0x47 and p7__c_2_y
         * at 0x48, because a shorter name sorts before any longer name that begins with it.
         */
        public static final int p7__c_1 = 0x7f020046;
        public static final int p7__c_2 = 0x7f020047;
        public static final int p7__c_2_y = 0x7f020048;
        public static final int p7__c_3 = 0x7f020049;
        public static final int p7__c_3_y = 0x7f02004a;
        public static final int p7__c_4 = 0x7f02004b;
        public static final int p7__c_4_y = 0x7f02004c;
        public static final int p7__c_5 = 0x7f02004d;
        public static final int p7__c_5_y = 0x7f02004e;
        public static final int p7_one_3 = 0x7f02004f;
        public static final int p8_7_1 = 0x7f020050;
        public static final int p8_7_2 = 0x7f020051;
        public static final int photo_selected_9 = 0x7f020052;
        public static final int player_pause = 0x7f020053;
        public static final int player_play = 0x7f020054;
        public static final int popout_9 = 0x7f020055;
        public static final int s_indicator_default_bg_9 = 0x7f020056;
        public static final int s_indicator_default_pressed_bg_9 = 0x7f020057;
        public static final int save_normal = 0x7f020058;
        public static final int save_pressed = 0x7f020059;
        public static final int scrubber_control_disabled_holo = 0x7f02005a;
        public static final int scrubber_control_focused_holo = 0x7f02005b;
        public static final int scrubber_control_normal_holo = 0x7f02005c;
        public static final int scrubber_control_pressed_holo = 0x7f02005d;
        public static final int set_avatar_frame_9 = 0x7f02005e;
        public static final int set_name_avater_line_9 = 0x7f02005f;
        public static final int setting = 0x7f020060;
        public static final int setting_icon_2 = 0x7f020061;
        public static final int setting_icon_3 = 0x7f020062;
        public static final int setting_icon_4 = 0x7f020063;
        public static final int setting_icon_5 = 0x7f020064;
        public static final int setting_icon_6 = 0x7f020065;
        /**
         * setting_icon__3 follows setting_icon_6, not setting_icon_2, again because '_' has a
         * higher character code than any digit.
         */
        public static final int setting_icon__3 = 0x7f020066;
        public static final int share_normal = 0x7f020067;
        public static final int share_pressed = 0x7f020068;
        public static final int shuruk = 0x7f020069;
        public static final int take_photo_focused_9 = 0x7f02006a;
        public static final int take_photo_focused_disabled_9 = 0x7f02006b;
        public static final int take_photo_normal_9 = 0x7f02006c;
        public static final int take_photo_pressed_9 = 0x7f02006d;
        public static final int title_bg = 0x7f02006e;
        public static final int title_y = 0x7f02006f;
        public static final int wfdconnected = 0x7f020070;
        public static final int wfdconnected_1 = 0x7f020071;
        public static final int wfdconnecting1 = 0x7f020072;
        public static final int wfdconnecting2 = 0x7f020073;
        public static final int wfdconnecting3 = 0x7f020074;
        public static final int wfdconnecting4 = 0x7f020075;
        public static final int wfddisconnect = 0x7f020076;
        public static final int wfddisconnect_1 = 0x7f020077;
        public static final int xiala = 0x7f020078;
        public static final int yellow_scrubber_control = 0x7f020079;
        /**
         * Last Drawable entry. Its low part, 0x7a, is one less than the number of Drawable fields,
         * which follows from the gap-free run starting at zero.
         */
        public static final int yellow_scrubber_progress = 0x7f02007a;
    }
    /**
     * Id values share the prefix 0x7f08, except realtabcontent. Unlike Drawable, their numbers are
     * not in declaration order: names are sorted with uppercase before lowercase, while the values
     * are spread between 0x7f080000 and 0x7f080073.
     */
    public static final class Id {
        /**
         * Names beginning with capitals are listed first, because uppercase letters have lower
         * character codes than lowercase ones, not because of their values. Here 0x3d sits above
         * the 0x23 of the next line.
         */
        public static final int AnimationViewNew = 0x7f08003d;
        public static final int FWUpgrdBack_btn = 0x7f080023;
        /**
         * Lowest value in Id, 0x7f080000, although it is the third field declared.
         */
        public static final int LinearLayout1 = 0x7f080000;
        public static final int LinearLayoutLanguage = 0x7f08000b;
        public static final int RelativeLayout1 = 0x7f080040;
        public static final int RemoteOSD = 0x7f08004a;
        public static final int V102_ListView = 0x7f080036;
        public static final int V102_list = 0x7f080038;
        /**
         * The action_ entries hold the two highest Id values, 0x72 and 0x73, so adding an entry in
         * this prefix range does not collide with existing numbers only if it uses 0x74 or above.
         */
        public static final int action_power = 0x7f080072;
        /**
         * Shares its simple name with Strings.action_settings, but the two are separate fields
         * with different values (0x7f080073 here, 0x7f050001 there). Code must qualify the name
         * with its nested class, since a static import of both would be ambiguous.
         */
        public static final int action_settings = 0x7f080073;
        public static final int activity_TVLink_Main = 0x7f080052;
        public static final int activity_information = 0x7f08003f;
        public static final int activity_settingUI = 0x7f080035;
        public static final int backBotton_AP = 0x7f080002;
        public static final int backBtnLang = 0x7f080028;
        public static final int backButton_dlnaPlayer = 0x7f08000d;
        public static final int btnBack_info = 0x7f080041;
        public static final int btnBack_osd = 0x7f08004b;
        public static final int btn_submit = 0x7f08004f;
        public static final int currenttime = 0x7f080017;
        public static final int description_textview = 0x7f08001f;
        public static final int dlna_stop = 0x7f080061;
        public static final int dlna_volume_down = 0x7f080063;
        public static final int dlna_volume_up = 0x7f080062;
        public static final int fileList = 0x7f08000a;
        public static final int imageAccesspoint = 0x7f080003;
        public static final int imageView1 = 0x7f08000f;
        public static final int imageicon = 0x7f080064;
        public static final int imagetitle = 0x7f080065;
        public static final int imgBtnNotifyDiscon = 0x7f080069;
        public static final int imgbtnNotifyPlay = 0x7f08006c;
        public static final int imgbtnNotifyStop = 0x7f08006d;
        public static final int infoNew = 0x7f08003e;
        public static final int iv_icon = 0x7f080066;
        public static final int keyAP = 0x7f080008;
        public static final int mediacontrol = 0x7f08001a;
        public static final int nextbtn = 0x7f08001d;
        public static final int notifyicon = 0x7f08006a;
        public static final int notifytitle = 0x7f08006b;
        public static final int passwd_AP = 0x7f080009;
        public static final int playbtn = 0x7f08001c;
        public static final int playduration = 0x7f080071;
        public static final int playmode = 0x7f080013;
        public static final int playstauts = 0x7f08006f;
        public static final int playthumb = 0x7f08006e;
        public static final int playtitle = 0x7f080070;
        public static final int prevbtn = 0x7f08001b;
        public static final int progress_timeposition = 0x7f080018;
        public static final int progress_volume = 0x7f080012;
        /**
         * radio0 through radio9 take consecutive values 0x2b through 0x34. A loop could derive
         * radioN as radio0 + N for N from 0 to 9; for example radio3 is 0x7f08002b + 3 =
         * 0x7f08002e. This holds only while the run stays unbroken.
         */
        public static final int radio0 = 0x7f08002b;
        public static final int radio1 = 0x7f08002c;
        public static final int radio2 = 0x7f08002d;
        public static final int radio3 = 0x7f08002e;
        public static final int radio4 = 0x7f08002f;
        public static final int radio5 = 0x7f080030;
        public static final int radio6 = 0x7f080031;
        public static final int radio7 = 0x7f080032;
        public static final int radio8 = 0x7f080033;
        public static final int radio9 = 0x7f080034;
        public static final int radioGroupLang = 0x7f08002a;
        /**
         * The only value in the document whose upper bits are 0x0101 rather than 0x7f0x. A check
         * that tests membership in Id by its 0x7f08 prefix would therefore leave it out, though it
         * still equals no other field here.
         */
        public static final int realtabcontent = 0x01010000;
        public static final int repeatbtn = 0x7f080015;
        public static final int restore_burron = 0x7f080020;
        public static final int sb_zoom = 0x7f08004e;
        public static final int select_button = 0x7f080021;
        public static final int settingBack_btn = 0x7f08003a;
        public static final int setting_icon = 0x7f080050;
        public static final int shufflebtn = 0x7f080014;
        public static final int spinner_dlnaPlayerType = 0x7f08000e;
        public static final int spinner_ssid = 0x7f080007;
        public static final int textSetting = 0x7f080024;
        public static final int textV102title = 0x7f080037;
        public static final int textView1 = 0x7f080006;
        public static final int textView2 = 0x7f080043;
        public static final int textView3 = 0x7f080045;
        public static final int textView4 = 0x7f080047;
        public static final int textView_IP = 0x7f080044;
        public static final int textView_MAC = 0x7f080048;
        public static final int textView_row_setting = 0x7f080051;
        public static final int textView_version = 0x7f080046;
        public static final int text_miracast = 0x7f080058;
        public static final int text_setting = 0x7f080060;
        public static final int texttitle_accesspoint = 0x7f080004;
        public static final int textview_setting = 0x7f08005a;
        public static final int timeposition = 0x7f080016;
        public static final int title_AP = 0x7f080001;
        public static final int title_dlnaplayer = 0x7f08000c;
        public static final int title_fwupgrade = 0x7f080022;
        public static final int title_lang = 0x7f080027;
        public static final int title_setting = 0x7f080039;
        public static final int title_textview = 0x7f08001e;
        public static final int title_textview1 = 0x7f080026;
        public static final int title_y_accesspoint = 0x7f080005;
        public static final int title_y_fwupgrade = 0x7f080025;
        public static final int title_y_language = 0x7f080029;
        public static final int title_y_player = 0x7f080010;
        public static final int title_y_remote_osd = 0x7f08004c;
        public static final int title_y_setting = 0x7f08003b;
        public static final int title_y_settinginfo = 0x7f080042;
        public static final int title_y_tvlink = 0x7f080056;
        public static final int totaltime = 0x7f080019;
        public static final int tv_detail = 0x7f080068;
        public static final int tv_name = 0x7f080067;
        public static final int tv_zoom = 0x7f08004d;
        public static final int tvlink_setting = 0x7f08003c;
        public static final int tvlinkmediashare = 0x7f080059;
        public static final int tvlinkmiracast = 0x7f080057;
        public static final int tvlinkmusic = 0x7f08005b;
        public static final int tvlinkpictures = 0x7f08005d;
        public static final int tvlinksetting = 0x7f08005f;
        public static final int tvlinksettingrelative = 0x7f08005e;
        public static final int tvlinktitle = 0x7f080053;
        public static final int tvlinktitle_icon = 0x7f080054;
        public static final int tvlinktitle_text = 0x7f080055;
        public static final int tvlinkvideo = 0x7f08005c;
        public static final int view2 = 0x7f080049;
        /**
         * Closes Id. Because the numbers are spread rather than in sequence, finding the name for
         * a value means searching the whole list instead of indexing it.
         */
        public static final int volumebar = 0x7f080011;
    }
    /**
     * Values rise by one in declaration order from 0x7f030000 to 0x7f030015, so the offset from
     * the base is the zero-based position of the entry in this list.
     */
    public static final class Layout {
        /**
         * Base of the Layout range. Each entry that follows is one higher than the previous, for
         * example activity_dlna_player at 0x7f030003 is position 3.
         */
        public static final int activity_accesspoint = 0x7f030000;
        public static final int activity_dlan = 0x7f030001;
        public static final int activity_dlna_file = 0x7f030002;
        public static final int activity_dlna_player = 0x7f030003;
        public static final int activity_factory_default = 0x7f030004;
        public static final int activity_firmware_upgrade = 0x7f030005;
        public static final int activity_language_setup = 0x7f030006;
        public static final int activity_setting = 0x7f030007;
        public static final int activity_setting_info = 0x7f030008;
        public static final int activity_setting_remote_osd = 0x7f030009;
        public static final int activity_setting_rowlayout = 0x7f03000a;
        public static final int activity_tvlink = 0x7f03000b;
        /**
         * The dlna_ entries come after activity_tvlink (0x0b) and take 0x0c to 0x0e, since 'd'
         * sorts after 'a'. The sequence of values still has no gap.
         */
        public static final int dlna_action_bar_spinner = 0x7f03000c;
        public static final int dlna_control_dialog = 0x7f03000d;
        public static final int dlna_spinner_dropdown_item = 0x7f03000e;
        public static final int image_list = 0x7f03000f;
        public static final int image_row = 0x7f030010;
        public static final int listitem_file = 0x7f030011;
        public static final int media_row = 0x7f030012;
        public static final int notification_disconn = 0x7f030013;
        public static final int notification_play = 0x7f030014;
        /**
         * Last Layout entry; its low part, 0x15, is one less than the number of Layout fields.
         */
        public static final int play_row = 0x7f030015;
    }
    /**
     * Two consecutive values under the 0x7f07 prefix. No other nested class uses that prefix, so
     * neither value can equal a constant from another group.
     */
    public static final class Menu2 {
        public static final int dlna_player_menu = 0x7f070000;
        public static final int main = 0x7f070001;
    }
    /**
     * Names are alphabetical, but the numbers under the 0x7f05 prefix follow another order.
     * app_name holds the base 0x7f050000 and action_settings holds 0x7f050001, even though
     * action_settings is listed first.
     */
    public static final class Strings {
        /**
         * First in name order but not in value order: 0x4d lies near the top of the range, while
         * the base value belongs to app_name two lines below.
         */
        public static final int access_devfile_error = 0x7f05004d;
        public static final int action_settings = 0x7f050001;
        /**
         * The 0x0000 entry of Strings. Subtracting 0x7f050000 from any Strings value gives its low
         * part, for example 0x7f050051 for str_ok gives 0x51.
         */
        public static final int app_name = 0x7f050000;
        public static final int aspect_ratio = 0x7f05002e;
        public static final int check_for_updates = 0x7f050010;
        public static final int chooseFwImg = 0x7f050039;
        public static final int connect_failed = 0x7f05004b;
        public static final int connecting_v102 = 0x7f050038;
        public static final int create_devfile_error = 0x7f05004c;
        public static final int device_name = 0x7f05001e;
        public static final int discon_miracast = 0x7f050048;
        public static final int discon_v102 = 0x7f050056;
        public static final int discovering = 0x7f05000e;
        public static final int discovery_failed = 0x7f050049;
        public static final int discovery_failed_errinfo = 0x7f05004e;
        public static final int dlan_power_off = 0x7f050035;
        public static final int dlna = 0x7f050006;
        public static final int enter_password = 0x7f050017;
        public static final int error = 0x7f050014;
        public static final int factory_default = 0x7f050020;
        public static final int factory_default_description = 0x7f050022;
        public static final int firmware_upgrade = 0x7f05000d;
        public static final int firmware_upgrade_description = 0x7f050023;
        public static final int firmware_version = 0x7f050029;
        public static final int fw_updates = 0x7f05001c;
        public static final int fw_upgrade_confirm = 0x7f05001d;
        public static final int hdcp_key_status = 0x7f05002a;
        public static final int info = 0x7f050015;
        public static final int information = 0x7f05000c;
        public static final int language = 0x7f05000b;
        public static final int mac_address = 0x7f050058;
        public static final int network = 0x7f05002b;
        public static final int nf_media_share_connected = 0x7f050059;
        public static final int nf_screen_shown_another = 0x7f05005a;
        public static final int no_device_found = 0x7f05000f;
        public static final int no_dlna_renderer_exist = 0x7f050046;
        public static final int no_updates = 0x7f05001a;
        public static final int no_wifi_found = 0x7f050024;
        public static final int off = 0x7f050032;
        public static final int osd_zoom = 0x7f05003f;
        public static final int p2p_connect_fail = 0x7f05003a;
        public static final int p2p_not_support = 0x7f05004a;
        public static final int p2p_switch_confirm = 0x7f050034;
        public static final int remote_osd = 0x7f05000a;
        public static final int remote_osd_set_failed = 0x7f050042;
        public static final int remote_osd_submit = 0x7f050041;
        public static final int restore = 0x7f050005;
        public static final int scale_video_to_90percent = 0x7f050030;
        public static final int scann_v102 = 0x7f050036;
        public static final int scanning = 0x7f05001f;
        public static final int select_device = 0x7f050021;
        public static final int select_fw = 0x7f050011;
        public static final int select_language = 0x7f050012;
        public static final int select_mode = 0x7f050013;
        public static final int select_v102 = 0x7f050037;
        public static final int set_wifi_failed = 0x7f050026;
        public static final int set_wifi_ok = 0x7f050025;
        public static final int set_wifi_successful = 0x7f050027;
        /**
         * The str_ entries cluster between 0x4f and 0x5f, so they are numerically close to one
         * another even though other names fall between them alphabetically.
         */
        public static final int str_cancel = 0x7f050052;
        public static final int str_disconnect = 0x7f050055;
        public static final int str_forget = 0x7f050053;
        public static final int str_media_share = 0x7f05005c;
        public static final int str_miracast = 0x7f05005b;
        public static final int str_music = 0x7f05005e;
        public static final int str_no = 0x7f050050;
        public static final int str_ok = 0x7f050051;
        /**
         * Highest value in Strings, 0x7f05005f. A new entry whose number is picked by counting up
         * from this one starts at 0x7f050060.
         */
        public static final int str_picture = 0x7f05005f;
        public static final int str_scan = 0x7f050054;
        public static final int str_video = 0x7f05005d;
        public static final int str_yes = 0x7f05004f;
        public static final int submit = 0x7f050040;
        public static final int successful = 0x7f050016;
        public static final int system = 0x7f050002;
        public static final int system_rebooting = 0x7f050033;
        public static final int system_setup = 0x7f050028;
        /**
         * Consecutive values 0x3c and 0x3d, like other pairs in this group, can be told apart only
         * by name; nothing in the value links them to a particular text.
         */
        public static final int tbd_string1 = 0x7f05003c;
        public static final int tbd_string2 = 0x7f05003d;
        public static final int tv_link_restart = 0x7f050044;
        public static final int tv_system = 0x7f05002f;
        public static final int unknown = 0x7f050007;
        public static final int unknown_version = 0x7f05001b;
        public static final int upgrade = 0x7f050009;
        public static final int upgrade_failed = 0x7f050019;
        public static final int upgrade_succeeded = 0x7f050018;
        public static final int v102_disconnect = 0x7f050043;
        public static final int v102_lost = 0x7f05003e;
        public static final int v102_not_found = 0x7f05003b;
        public static final int version = 0x7f050057;
        public static final int video = 0x7f05002d;
        public static final int video_full_screen = 0x7f050031;
        public static final int wait_dlna_renderer_ready = 0x7f050045;
        public static final int waiting = 0x7f050004;
        public static final int warning = 0x7f050008;
        public static final int wifi_off_turn_on = 0x7f050047;
        public static final int wifi_setup = 0x7f050003;
        public static final int wireless_ssid = 0x7f05002c;
    }
    /**
     * Two consecutive values under the 0x7f06 prefix, a prefix not used by any other nested class.
     * The blank line between the fields has no effect on their values.
     */
    public static final class Style {
        public static final int AppBaseTheme = 0x7f060000;

        /**
         * One above AppBaseTheme. All values in the document start below 0x80 in their top byte,
         * so every constant here is a positive int and cannot equal zero or a negative marker
         * value.
         */
        public static final int AppTheme = 0x7f060001;
    }
}
