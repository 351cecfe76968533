package ru.sollevia.iptv;

public final class R {
  private R() {}

  public static final class attr {
    public static int channelGotoFontSize=0x7f0300b7;
    public static int channelSubtitleFontSize=0x7f0300b8;
    public static int channelTitleFontSize=0x7f0300b9;
    public static int channelViewersFontSize=0x7f0300ba;
    public static int epgTitleFontSize=0x7f0301cb;

    private attr() {}
  }

  public static final class color {
    public static int colorAccent=0x7f050030;
    public static int colorFade=0x7f050031;
    public static int colorPrimary=0x7f050032;
    public static int colorPrimaryDark=0x7f050033;
    public static int ic_banner_background=0x7f05006f;
    public static int ic_launcher_background=0x7f050070;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin=0x7f060051;
    public static int activity_vertical_margin=0x7f060052;
    public static int bottom_sheet_peek_height=0x7f060054;
    public static int channel_goto_font_size=0x7f060058;
    public static int channel_goto_font_size_large=0x7f060059;
    public static int channel_logo_width=0x7f06005a;
    public static int channel_number_width=0x7f06005b;
    public static int channel_subtitle_font_size=0x7f06005c;
    public static int channel_subtitle_font_size_large=0x7f06005d;
    public static int channel_title_font_size=0x7f06005e;
    public static int channel_title_font_size_large=0x7f06005f;
    public static int channel_viewers_font_size=0x7f060060;
    public static int channel_viewers_font_size_large=0x7f060061;
    public static int epg_archive_height=0x7f06009d;
    public static int epg_title_font_size=0x7f06009e;
    public static int epg_title_font_size_large=0x7f06009f;
    public static int fab_margin=0x7f0600a0;
    public static int nav_header_height=0x7f06031d;
    public static int nav_header_vertical_spacing=0x7f06031e;
    public static int timeshift_offset=0x7f060339;
    public static int timeshift_width=0x7f06033a;

    private dimen() {}
  }

  public static final class drawable {
    public static int background=0x7f070079;
    public static int background_mag=0x7f07007a;
    public static int button=0x7f070083;
    public static int channel_switch=0x7f070084;
    public static int goto_channel_background=0x7f07009f;
    public static int ic_account_circle_black_24dp=0x7f0700a0;
    public static int ic_help_outline_black_24dp=0x7f0700ab;
    public static int ic_help_outline_white_24dp=0x7f0700ac;
    public static int ic_info_black_24dp=0x7f0700ad;
    public static int ic_live_tv_black_24dp=0x7f0700af;
    public static int ic_menu_black_18dp=0x7f0700b3;
    public static int ic_menu_camera=0x7f0700b4;
    public static int ic_menu_gallery=0x7f0700b5;
    public static int ic_menu_manage=0x7f0700b6;
    public static int ic_menu_send=0x7f0700b7;
    public static int ic_menu_share=0x7f0700b8;
    public static int ic_menu_slideshow=0x7f0700b9;
    public static int ic_notifications_black_24dp=0x7f0700be;
    public static int ic_pause_circle_outline_black_24dp=0x7f0700bf;
    public static int ic_privacy_policy_24dp=0x7f0700c0;
    public static int ic_remove_red_eye_black_24dp=0x7f0700c1;
    public static int ic_remove_red_eye_white_24dp=0x7f0700c2;
    public static int ic_settings_white_24dp=0x7f0700c4;
    public static int ic_star_black_24dp=0x7f0700c5;
    public static int ic_sync_black_24dp=0x7f0700c6;
    public static int ic_timeshift=0x7f0700c7;
    public static int ic_tv_archive_play=0x7f0700c8;
    public static int loading=0x7f0700ca;
    public static int ots_iptv=0x7f070113;
    public static int ots_logo=0x7f070114;
    public static int side_nav_bar=0x7f070116;
    public static int tv=0x7f07011a;

    private drawable() {}
  }

  public static final class id {
    public static int activity_main=0x7f080047;
    public static int activity_tv_test=0x7f080048;
    public static int backgroundImage=0x7f08005d;
    public static int balanceTextView=0x7f08005e;
    public static int bottom_sheet=0x7f080066;
    public static int cancelButton=0x7f08006e;
    public static int channelCurEpgProgressBar=0x7f08007a;
    public static int channelCurEpgTextView=0x7f08007b;
    public static int channelFavImage=0x7f08007c;
    public static int channelGroupTitle=0x7f08007d;
    public static int channelLogoImage=0x7f08007e;
    public static int channelNameTextView=0x7f08007f;
    public static int channelNumberTextView=0x7f080080;
    public static int channelProgressBar=0x7f080081;
    public static int channelViewersImage=0x7f080082;
    public static int channelViewersTextView=0x7f080083;
    public static int channelsRecyclerView=0x7f080084;
    public static int content_drawer=0x7f080095;
    public static int content_frame=0x7f080096;
    public static int drawer_layout=0x7f0800bf;
    public static int epgArchivePlayImage=0x7f0800cf;
    public static int epgDateTitleTextView=0x7f0800d0;
    public static int epgRecyclerView=0x7f0800d1;
    public static int epgTimeTextView=0x7f0800d2;
    public static int epgTitleTextView=0x7f0800d3;
    public static int genreTitle=0x7f0800e9;
    public static int gotoChannelTextView=0x7f0800ed;
    public static int guideline=0x7f0800f3;
    public static int guideline2=0x7f0800f4;
    public static int guideline4=0x7f0800f5;
    public static int imageView=0x7f080105;
    public static int imageView2=0x7f080106;
    public static int imageView4=0x7f080107;
    public static int infoChannel=0x7f08010c;
    public static int infoCurEpg=0x7f08010d;
    public static int infoCurTime=0x7f08010e;
    public static int infoDescription=0x7f08010f;
    public static int infoNextEpg=0x7f080110;
    public static int infoNextTime=0x7f080111;
    public static int infoProgress=0x7f080112;
    public static int loginTextView=0x7f080126;
    public static int menuLabel=0x7f080143;
    public static int nav_account=0x7f080166;
    public static int nav_group_1=0x7f080167;
    public static int nav_group_2=0x7f080168;
    public static int nav_iptv=0x7f080169;
    public static int nav_privacy=0x7f08016a;
    public static int nav_settings=0x7f08016b;
    public static int nav_view=0x7f08016c;
    public static int pauseImage=0x7f08019c;
    public static int startTestButton=0x7f0801f1;
    public static int textClock=0x7f080211;
    public static int textClock2=0x7f080212;
    public static int textView=0x7f080218;
    public static int textView2=0x7f080219;
    public static int textView3=0x7f08021a;
    public static int textView4=0x7f08021b;
    public static int textView5=0x7f08021c;
    public static int textView6=0x7f08021d;
    public static int timeshiftImage=0x7f08022a;
    public static int videoView=0x7f080243;

    private id() {}
  }

  public static final class layout {
    public static int activity_drawer=0x7f0b001c;
    public static int activity_tv_test=0x7f0b001d;
    public static int app_bar_drawer=0x7f0b001e;
    public static int content_bottom_sheet=0x7f0b001f;
    public static int content_drawer=0x7f0b0020;
    public static int fragment_iptv=0x7f0b0032;
    public static int genre_dialog_item=0x7f0b0033;
    public static int nav_header_drawer=0x7f0b006a;
    public static int row_channel=0x7f0b008b;
    public static int row_epg=0x7f0b008c;
    public static int test=0x7f0b0092;

    private layout() {}
  }

  public static final class menu {
    public static int activity_drawer_drawer=0x7f0d0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_banner=0x7f0e0000;
    public static int ic_banner_foreground=0x7f0e0001;
    public static int ic_launcher=0x7f0e0002;
    public static int ic_launcher_foreground=0x7f0e0003;
    public static int ic_launcher_round=0x7f0e0004;
    public static int ic_launcher_tv=0x7f0e0005;

    private mipmap() {}
  }

  public static final class raw {
    public static int channel_switch=0x7f100000;

    private raw() {}
  }

  public static final class string {
    public static int action_settings=0x7f11001b;
    public static int app_name=0x7f11001d;
    public static int archive_play=0x7f11001f;
    public static int background_image=0x7f110020;
    public static int channel_logo=0x7f11002f;
    public static int default_web_client_id=0x7f110047;
    public static int exit_prompt=0x7f11004a;
    public static int firebase_database_url=0x7f110050;
    public static int gcm_defaultSenderId=0x7f110051;
    public static int google_api_key=0x7f110052;
    public static int google_app_id=0x7f110053;
    public static int google_crash_reporting_api_key=0x7f110054;
    public static int google_storage_bucket=0x7f110055;
    public static int iptv=0x7f110058;
    public static int ots_logo=0x7f1100bf;
    public static int personal_account=0x7f1100c5;
    public static int pref_header_about=0x7f1100c6;
    public static int pref_header_decoder=0x7f1100c7;
    public static int pref_summary_autostart=0x7f1100c8;
    public static int pref_summary_continuous=0x7f1100c9;
    public static int pref_summary_decoder_hardware=0x7f1100ca;
    public static int pref_summary_multicast=0x7f1100cb;
    public static int pref_summary_ui_large=0x7f1100cc;
    public static int pref_title_autostart=0x7f1100cd;
    public static int pref_title_continuous=0x7f1100ce;
    public static int pref_title_decoder_hardware=0x7f1100cf;
    public static int pref_title_multicast=0x7f1100d0;
    public static int pref_title_ui_large=0x7f1100d1;
    public static int prefs_version=0x7f1100d3;
    public static int privacy_policy=0x7f1100d4;
    public static int project_id=0x7f1100d5;
    public static int settings=0x7f1100da;
    public static int title_activity_drawer=0x7f1100df;
    public static int title_activity_settings=0x7f1100e0;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f12000b;
    public static int AppThemeActionBar=0x7f12000d;
    public static int AppTheme_Large=0x7f12000c;
    public static int OtsButton=0x7f12013a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f140000;
    public static int pref_about=0x7f140001;
    public static int pref_decoder=0x7f140002;
    public static int pref_headers=0x7f140003;

    private xml() {}
  }
}
