package com.veldavia.app;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int loading_tips=0x7f030000;
    }

    public static final class color {
        private color() {}
        public static int accent=0x7f060019;
        public static int accent_soft=0x7f06001c;
        public static int bg=0x7f060023;
        public static int brand=0x7f060024;
        public static int field_bg=0x7f06005f;
        public static int icon_bg=0x7f060064;
        public static int icon_mark=0x7f060065;
        public static int icon_tile=0x7f060066;
        public static int nav_bg=0x7f0602f5;
        public static int on_accent=0x7f0602f8;
        public static int on_verdict_secondary=0x7f0602f9;
        public static int outline=0x7f0602fa;
        public static int segment_bg=0x7f060309;
        public static int segment_text=0x7f06030a;
        public static int status_bad=0x7f06030b;
        public static int status_ok=0x7f06030c;
        public static int status_wait=0x7f06030d;
        public static int surface=0x7f06030e;
        public static int text_muted=0x7f060315;
        public static int text_primary=0x7f060316;
        public static int verdict_green=0x7f060319;
        public static int verdict_loading=0x7f06031a;
        public static int verdict_neutral=0x7f06031b;
        public static int verdict_red=0x7f06031c;
    }

    public static final class dimen {
        private dimen() {}
        public static int nav_clearance=0x7f07030c;
        public static int page_padding=0x7f07031c;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card=0x7f080079;
        public static int bg_card_soft=0x7f08007a;
        public static int bg_circle=0x7f08007b;
        public static int bg_field=0x7f08007c;
        public static int bg_header_btn=0x7f08007d;
        public static int bg_hero=0x7f08007e;
        public static int bg_hero_card=0x7f08007f;
        public static int bg_icon_square=0x7f080080;
        public static int bg_nav=0x7f080081;
        public static int bg_on_accent_pill=0x7f080082;
        public static int bg_pill=0x7f080083;
        public static int bg_textbox=0x7f080084;
        public static int bg_tile=0x7f080085;
        public static int bg_track=0x7f080086;
        public static int bubble_bg=0x7f08008f;
        public static int confidence_bar=0x7f080092;
        public static int confidence_meter=0x7f080093;
        public static int detail_box=0x7f080099;
        public static int ic_add=0x7f08009a;
        public static int ic_app_tile=0x7f08009b;
        public static int ic_back=0x7f08009d;
        public static int ic_bubble=0x7f08009e;
        public static int ic_check_circle=0x7f0800a5;
        public static int ic_chevron_right=0x7f0800a6;
        public static int ic_close=0x7f0800a9;
        public static int ic_dark_mode=0x7f0800aa;
        public static int ic_history=0x7f0800ab;
        public static int ic_image=0x7f0800ac;
        public static int ic_info=0x7f0800ad;
        public static int ic_launcher_foreground=0x7f0800af;
        public static int ic_launcher_monochrome=0x7f0800b0;
        public static int ic_light_mode=0x7f0800b1;
        public static int ic_paste=0x7f0800b9;
        public static int ic_person=0x7f0800ba;
        public static int ic_refresh=0x7f0800bb;
        public static int ic_screenshot=0x7f0800bc;
        public static int ic_settings=0x7f0800be;
        public static int ic_share=0x7f0800bf;
        public static int ic_shield_check=0x7f0800c0;
        public static int ic_text=0x7f0800c1;
        public static int ic_upload=0x7f0800c2;
        public static int ic_verdict_error=0x7f0800c3;
        public static int ic_verdict_fake=0x7f0800c4;
        public static int ic_verdict_real=0x7f0800c5;
        public static int ic_video=0x7f0800c6;
        public static int ic_warning=0x7f0800c7;
    }

    public static final class id {
        private id() {}
        public static int advice=0x7f090044;
        public static int advice_card=0x7f090045;
        public static int advice_icon=0x7f090046;
        public static int avatar=0x7f090054;
        public static int btn_back=0x7f09005c;
        public static int btn_check_text=0x7f09005d;
        public static int btn_clear=0x7f09005e;
        public static int btn_done=0x7f09005f;
        public static int btn_first_check=0x7f090060;
        public static int btn_paste=0x7f090061;
        public static int btn_pick_photo=0x7f090062;
        public static int btn_pick_video=0x7f090063;
        public static int btn_retry=0x7f090064;
        public static int btn_save_server=0x7f090065;
        public static int btn_settings=0x7f090066;
        public static int btn_share=0x7f090067;
        public static int btn_share_app=0x7f090068;
        public static int bubble_status=0x7f090069;
        public static int bubble_steps=0x7f09006a;
        public static int bubble_toggle=0x7f09006b;
        public static int button_bar=0x7f09006d;
        public static int certainty_card=0x7f090074;
        public static int certainty_word=0x7f090075;
        public static int claim_text=0x7f09007c;
        public static int confidence_bar=0x7f090083;
        public static int confidence_label=0x7f090084;
        public static int detail=0x7f09009c;
        public static int explanation_bn=0x7f0900bb;
        public static int explanation_en=0x7f0900bc;
        public static int greeting=0x7f0900d2;
        public static int hero=0x7f0900d6;
        public static int home_stats=0x7f0900db;
        public static int info_icon=0x7f0900e5;
        public static int info_rows=0x7f0900e6;
        public static int info_text=0x7f0900e7;
        public static int lang_bn=0x7f0900ef;
        public static int lang_en=0x7f0900f0;
        public static int lang_group=0x7f0900f1;
        public static int loading_group=0x7f0900fb;
        public static int loading_icon=0x7f0900fc;
        public static int loading_tip=0x7f0900fd;
        public static int nav=0x7f090139;
        public static int page_bubble=0x7f09015b;
        public static int page_media=0x7f09015c;
        public static int page_profile=0x7f09015d;
        public static int page_text=0x7f09015e;
        public static int pages=0x7f09015f;
        public static int profile_empty=0x7f09016e;
        public static int recent_empty=0x7f090173;
        public static int recent_icon=0x7f090174;
        public static int recent_list=0x7f090175;
        public static int recent_time=0x7f090176;
        public static int recent_title=0x7f090177;
        public static int result_group=0x7f09017a;
        public static int root=0x7f090180;
        public static int row_chevron=0x7f090182;
        public static int row_icon=0x7f090183;
        public static int row_subtitle=0x7f090185;
        public static int row_title=0x7f090186;
        public static int scroll=0x7f09018c;
        public static int server_dot=0x7f09019e;
        public static int server_pill=0x7f09019f;
        public static int server_state=0x7f0901a0;
        public static int server_status=0x7f0901a1;
        public static int server_url=0x7f0901a2;
        public static int size_group=0x7f0901a8;
        public static int size_large=0x7f0901a9;
        public static int size_medium=0x7f0901aa;
        public static int size_small=0x7f0901ab;
        public static int split_bar=0x7f0901b7;
        public static int split_fake=0x7f0901b8;
        public static int split_real=0x7f0901b9;
        public static int spot_list=0x7f0901ba;
        public static int stat_checks=0x7f0901c6;
        public static int stat_fakes=0x7f0901c7;
        public static int stat_real=0x7f0901c8;
        public static int stats_group=0x7f0901cb;
        public static int step_line=0x7f0901cc;
        public static int step_number=0x7f0901cd;
        public static int step_text=0x7f0901ce;
        public static int switch_vibrate=0x7f0901d3;
        public static int theme_dark=0x7f0901f2;
        public static int theme_group=0x7f0901f3;
        public static int theme_light=0x7f0901f4;
        public static int tile_bubble=0x7f0901f5;
        public static int tile_media=0x7f0901f6;
        public static int verdict_icon=0x7f09020f;
        public static int verdict_title_bn=0x7f090210;
        public static int verdict_title_en=0x7f090211;
        public static int week_bars=0x7f090219;
        public static int why_card=0x7f09021a;
        public static int why_title=0x7f09021b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f0c001c;
        public static int activity_settings=0x7f0c001d;
        public static int activity_verdict=0x7f0c001e;
        public static int item_info_row=0x7f0c0031;
        public static int item_recent=0x7f0c0032;
        public static int item_setting_row=0x7f0c0033;
        public static int item_step=0x7f0c0034;
        public static int page_bubble=0x7f0c006e;
        public static int page_media=0x7f0c006f;
        public static int page_profile=0x7f0c0070;
        public static int page_text=0x7f0c0071;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0e0000;
    }

    public static final class plurals {
        private plurals() {}
        public static int home_stats_checks=0x7f0f0000;
        public static int home_stats_fakes=0x7f0f0001;
        public static int week_cd=0x7f0f0003;
    }

    public static final class string {
        private string() {}
        public static int about_fmt=0x7f10001b;
        public static int advice_green=0x7f10001c;
        public static int advice_red=0x7f10001d;
        public static int advice_title=0x7f10001e;
        public static int advice_unsure=0x7f10001f;
        public static int app_name=0x7f100021;
        public static int btn_back=0x7f100029;
        public static int btn_check_text=0x7f10002a;
        public static int btn_clear=0x7f10002b;
        public static int btn_done=0x7f10002c;
        public static int btn_first_check=0x7f10002d;
        public static int btn_ok=0x7f10002e;
        public static int btn_paste=0x7f10002f;
        public static int btn_retry=0x7f100030;
        public static int btn_save_server=0x7f100031;
        public static int btn_share=0x7f100032;
        public static int btn_share_app=0x7f100033;
        public static int bubble_channel=0x7f100034;
        public static int bubble_close_hint=0x7f100035;
        public static int bubble_how=0x7f100036;
        public static int bubble_intro=0x7f100037;
        public static int bubble_notification_text=0x7f100038;
        public static int bubble_notification_title=0x7f100039;
        public static int bubble_status_off=0x7f10003a;
        public static int bubble_status_on=0x7f10003b;
        public static int bubble_step1=0x7f10003c;
        public static int bubble_step2=0x7f10003d;
        public static int bubble_step3=0x7f10003e;
        public static int bubble_stop=0x7f10003f;
        public static int bubble_title=0x7f100040;
        public static int cd_change_photo=0x7f100048;
        public static int certainty_high=0x7f100049;
        public static int certainty_low=0x7f10004a;
        public static int certainty_mid=0x7f10004b;
        public static int claim_hint=0x7f10004f;
        public static int confidence_fmt=0x7f100051;
        public static int error_cannot_read=0x7f100053;
        public static int error_expired=0x7f100054;
        public static int error_no_internet=0x7f100056;
        public static int error_nothing_shared=0x7f100057;
        public static int error_server=0x7f100058;
        public static int error_timeout=0x7f100059;
        public static int error_title_bn=0x7f10005a;
        public static int error_title_en=0x7f10005b;
        public static int error_too_large=0x7f10005c;
        public static int error_unsupported=0x7f10005d;
        public static int fallback_green_bn=0x7f100061;
        public static int fallback_green_en=0x7f100062;
        public static int fallback_red_bn=0x7f100063;
        public static int fallback_red_en=0x7f100064;
        public static int greeting_afternoon=0x7f100065;
        public static int greeting_evening=0x7f100066;
        public static int greeting_morning=0x7f100067;
        public static int home_stats_join=0x7f100069;
        public static int home_stats_none=0x7f10006a;
        public static int home_subtitle=0x7f10006b;
        public static int how_sure=0x7f10006c;
        public static int how_to_body=0x7f10006d;
        public static int kind_photo=0x7f100070;
        public static int kind_text=0x7f100071;
        public static int kind_video=0x7f100072;
        public static int lang_bn=0x7f100073;
        public static int lang_en=0x7f100074;
        public static int loading_title_bn=0x7f100075;
        public static int loading_title_en=0x7f100076;
        public static int matched_claim_fmt=0x7f100087;
        public static int media_photo_sub=0x7f10009e;
        public static int media_photo_title=0x7f10009f;
        public static int media_subtitle=0x7f1000a0;
        public static int media_title=0x7f1000a1;
        public static int media_video_sub=0x7f1000a2;
        public static int media_video_title=0x7f1000a3;
        public static int nav_bubble=0x7f1000e2;
        public static int nav_media=0x7f1000e3;
        public static int nav_profile=0x7f1000e4;
        public static int nav_text=0x7f1000e5;
        public static int other_ways=0x7f1000e6;
        public static int profile_activity=0x7f1000ec;
        public static int profile_coming_soon=0x7f1000ed;
        public static int profile_empty_body=0x7f1000ee;
        public static int profile_empty_title=0x7f1000ef;
        public static int profile_guest=0x7f1000f0;
        public static int profile_recent=0x7f1000f1;
        public static int profile_week=0x7f1000f2;
        public static int recent_empty=0x7f1000f3;
        public static int recent_fake=0x7f1000f4;
        public static int recent_just_now=0x7f1000f5;
        public static int recent_real=0x7f1000f6;
        public static int recent_row_fmt=0x7f1000f7;
        public static int section_server=0x7f1000fc;
        public static int server_checking=0x7f1000fd;
        public static int server_error_code=0x7f1000fe;
        public static int server_invalid_url=0x7f1000ff;
        public static int server_ok=0x7f100100;
        public static int server_ok_mock=0x7f100101;
        public static int server_unreachable=0x7f100102;
        public static int server_url_hint=0x7f100103;
        public static int set_about=0x7f100104;
        public static int set_alerts=0x7f100105;
        public static int set_appearance=0x7f100106;
        public static int set_coming_soon=0x7f100107;
        public static int set_contact=0x7f100108;
        public static int set_contact_sub=0x7f100109;
        public static int set_help=0x7f10010a;
        public static int set_how_to=0x7f10010b;
        public static int set_language=0x7f10010c;
        public static int set_notifications=0x7f10010d;
        public static int set_privacy=0x7f10010e;
        public static int set_text_size=0x7f10010f;
        public static int set_vibrate=0x7f100110;
        public static int set_vibrate_sub=0x7f100111;
        public static int settings_title=0x7f100112;
        public static int share_app_message=0x7f100113;
        public static int share_card_body=0x7f100114;
        public static int share_card_title=0x7f100115;
        public static int share_result_chooser=0x7f100116;
        public static int share_result_footer=0x7f100117;
        public static int share_target_label=0x7f100118;
        public static int size_large=0x7f10011b;
        public static int size_medium=0x7f10011c;
        public static int size_preview=0x7f10011d;
        public static int size_small=0x7f10011e;
        public static int spot_photo=0x7f10011f;
        public static int spot_screens=0x7f100120;
        public static int spot_title=0x7f100121;
        public static int spot_video=0x7f100122;
        public static int stat_checks=0x7f100123;
        public static int stat_fakes=0x7f100124;
        public static int stat_real=0x7f100125;
        public static int stats_private=0x7f100126;
        public static int status_checking=0x7f100128;
        public static int status_connected=0x7f100129;
        public static int status_offline=0x7f10012a;
        public static int text_title=0x7f10012b;
        public static int theme_dark=0x7f10012c;
        public static int theme_light=0x7f10012d;
        public static int tile_bubble_sub=0x7f10012e;
        public static int tile_bubble_title=0x7f10012f;
        public static int tile_media_sub=0x7f100130;
        public static int tile_media_title=0x7f100131;
        public static int tip_share_sheet=0x7f100132;
        public static int toast_accounts_soon=0x7f100133;
        public static int toast_bubble_closed=0x7f100134;
        public static int toast_bubble_started=0x7f100135;
        public static int toast_capture_failed=0x7f100136;
        public static int toast_clipboard_empty=0x7f100137;
        public static int toast_enter_text=0x7f100138;
        public static int toast_first_item_only=0x7f100139;
        public static int toast_overlay_permission=0x7f10013a;
        public static int toggle_off=0x7f10013b;
        public static int toggle_on=0x7f10013c;
        public static int why_title=0x7f10013d;
    }

    public static final class style {
        private style() {}
        public static int Button_Primary=0x7f110126;
        public static int Button_Secondary=0x7f110127;
        public static int Button_Segment=0x7f110128;
        public static int Card=0x7f110129;
        public static int Page=0x7f110141;
        public static int Text_Body=0x7f11019f;
        public static int Text_Heading=0x7f1101a0;
        public static int Text_Muted=0x7f1101a1;
        public static int Text_Section=0x7f1101a2;
        public static int Text_Title=0x7f1101a3;
        public static int Theme_Veldavia=0x7f110238;
        public static int Theme_Veldavia_Starting=0x7f110239;
        public static int Theme_Veldavia_Verdict=0x7f11023a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths=0x7f130000;
        public static int locales_config=0x7f130001;
    }
}
