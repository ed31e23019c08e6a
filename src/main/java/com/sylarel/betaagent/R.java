package com.sylarel.betaagent;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050055;
  }

  public static final class drawable {
    private drawable() {}

    public static int sylarel_app_update_bg = 0x7f070050;

    public static int sylarel_cheers_card = 0x7f070051;

    public static int sylarel_congrats = 0x7f070052;

    public static int sylarel_ic_gear = 0x7f070053;

    public static int sylarel_king_user_banner_bg = 0x7f070054;

    public static int sylarel_king_user_banner_bg_purple = 0x7f070055;

    public static int sylarel_king_user_banner_bg_red = 0x7f070056;

    public static int sylarel_login_page = 0x7f070057;

    public static int sylarel_offer_2x = 0x7f070058;

    public static int sylarel_offer_s1 = 0x7f070059;

    public static int sylarel_offer_s2 = 0x7f07005a;

    public static int sylarel_offer_s3 = 0x7f07005b;

    public static int coin_stack = 0x7f070064;

    public static int ic_add_circle = 0x7f07008d;

    public static int ic_check_circle = 0x7f070094;

    public static int ic_documents = 0x7f070095;

    public static int ic_download = 0x7f070096;

    public static int ic_expand_less = 0x7f070097;

    public static int ic_expand_more = 0x7f070098;

    public static int ic_facebook = 0x7f070099;

    public static int ic_group = 0x7f07009a;

    public static int ic_instagram = 0x7f07009b;

    public static int ic_login_arrow = 0x7f07009c;

    public static int ic_login_chart = 0x7f07009d;

    public static int ic_login_chevron = 0x7f07009e;

    public static int ic_login_coins = 0x7f07009f;

    public static int ic_login_eye = 0x7f0700a0;

    public static int ic_login_eye_off = 0x7f0700a1;

    public static int ic_login_lock = 0x7f0700a2;

    public static int ic_login_person = 0x7f0700a3;

    public static int ic_login_person_plus = 0x7f0700a4;

    public static int ic_login_shield = 0x7f0700a5;

    public static int ic_login_star = 0x7f0700a6;

    public static int ic_login_target = 0x7f0700a7;

    public static int ic_moj = 0x7f0700a8;

    public static int ic_person = 0x7f0700a9;

    public static int ic_play = 0x7f0700aa;

    public static int ic_settings = 0x7f0700ab;

    public static int ic_snapchat = 0x7f0700ac;

    public static int ic_stop_square = 0x7f0700ad;

    public static int ic_tiktok = 0x7f0700ae;

    public static int ic_warning = 0x7f0700af;

    public static int ic_youtube = 0x7f0700b0;

    public static int icon_coins = 0x7f0700b1;

    public static int icon_growth = 0x7f0700b2;

    public static int icon_people = 0x7f0700b3;

    public static int lb_card1 = 0x7f0700b4;

    public static int lb_card2 = 0x7f0700b5;

    public static int lb_card3 = 0x7f0700b6;

    public static int lb_coin = 0x7f0700b7;

    public static int lb_rankhead = 0x7f0700b8;

    public static int lb_row = 0x7f0700b9;

    public static int login_bottom = 0x7f0700ba;

    public static int login_brand_top = 0x7f0700bb;

    public static int login_promo = 0x7f0700bc;

    public static int winners_hero = 0x7f0700cd;

    public static int winning_banner_big = 0x7f0700ce;

    public static int winning_cards = 0x7f0700cf;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class raw {
    private raw() {}

    public static int sylarel_map = 0x7f0d0000;

    public static int how_to_use = 0x7f0d0001;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110001;

    public static int sylarel_update_paths = 0x7f110002;

    public static int data_extraction_rules = 0x7f110003;

    public static int network_security_config = 0x7f110004;
  }
}
