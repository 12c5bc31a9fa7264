/*
 * Holds named int ids in nested holder classes, one per kind (color, drawable, id, mipmap, string,
 * style, xml), read as ResourceIds.drawable.ic_close and the like. The outer class and every
 * nested class have only a private constructor, so none is instantiated and all data is static.
 * The fields are static but not final, so they are not compile-time constants. Callers read them
 * at run time instead of having them inlined, and they cannot serve as switch case labels.
 */
package tech.bellevo.syncwave;

/** Compiled resource ids. */
public final class ResourceIds {

    /**
     * Private so the class serves only as a namespace for the nested groups.
     */
    private ResourceIds() {}

    /**
     * Colour ids. In this group and every other, values rise in declaration order, and no value
     * appears twice anywhere in the class.
     */
    public static final class color {
        public static int accent = 2131099673;
        public static int accent_ink = 2131099674;
        public static int accent_soft = 2131099677;
        public static int bad = 2131099684;
        public static int bg = 2131099685;
        public static int good = 2131099764;
        public static int grad1 = 2131099765;
        public static int grad2 = 2131099766;
        public static int grad3 = 2131099767;
        public static int line = 2131099770;
        public static int muted = 2131100425;
        public static int surface = 2131100443;
        public static int surface2 = 2131100444;
        public static int surface3 = 2131100445;
        public static int text = 2131100452;
        public static int warn = 2131100455;

        private color() {}
    }

    /**
     * Drawable ids. Most are icons with an ic_ prefix, and a few non-icon entries sit at either
     * end of the list.
     */
    public static final class drawable {
        public static int brand_mark = 2131230841;
        public static int brand_word = 2131230842;
        public static int card_dj = 2131230851;
        public static int card_player = 2131230852;
        public static int ic_apps = 2131230960;
        public static int ic_attach = 2131230962;
        public static int ic_back = 2131230963;
        public static int ic_back10 = 2131230964;
        public static int ic_bell = 2131230965;
        public static int ic_bluetooth = 2131230966;
        public static int ic_camera = 2131230973;
        public static int ic_cards = 2131230974;
        public static int ic_cast = 2131230975;
        public static int ic_check = 2131230976;
        public static int ic_close = 2131230979;
        public static int ic_copy = 2131230980;
        public static int ic_cue = 2131230981;
        public static int ic_database = 2131230982;
        public static int ic_decks = 2131230983;
        public static int ic_device = 2131230984;
        public static int ic_dotgrid = 2131230985;
        public static int ic_dots = 2131230986;
        public static int ic_down = 2131230987;
        public static int ic_download = 2131230988;
        public static int ic_echo = 2131230989;
        public static int ic_eq = 2131230990;
        public static int ic_eqbars = 2131230991;
        public static int ic_exit = 2131230992;
        public static int ic_ff = 2131230993;
        public static int ic_filterbars = 2131230994;
        public static int ic_fit = 2131230995;
        public static int ic_flanger = 2131230996;
        public static int ic_folder = 2131230997;
        public static int ic_fs_close = 2131230998;
        public static int ic_fs_open = 2131230999;
        public static int ic_fullscreen = 2131231000;
        public static int ic_fwd10 = 2131231001;
        public static int ic_fx = 2131231002;
        public static int ic_gear = 2131231003;
        public static int ic_google = 2131231004;
        public static int ic_grid = 2131231005;
        public static int ic_grip = 2131231006;
        public static int ic_headphones = 2131231007;
        public static int ic_help = 2131231008;
        public static int ic_history = 2131231009;
        public static int ic_home_tv = 2131231010;
        public static int ic_inbox = 2131231011;
        public static int ic_info = 2131231012;
        public static int ic_input = 2131231013;
        public static int ic_keyboard = 2131231014;
        public static int ic_left = 2131231016;
        public static int ic_library = 2131231017;
        public static int ic_lines = 2131231018;
        public static int ic_link = 2131231019;
        public static int ic_list = 2131231020;
        public static int ic_lock = 2131231021;
        public static int ic_menu = 2131231025;
        public static int ic_mic = 2131231026;
        public static int ic_minus = 2131231027;
        public static int ic_moon = 2131231028;
        public static int ic_more = 2131231029;
        public static int ic_movie = 2131231030;
        public static int ic_music = 2131231035;
        public static int ic_mute = 2131231036;
        public static int ic_next = 2131231037;
        public static int ic_nextlist = 2131231038;
        public static int ic_palette = 2131231040;
        public static int ic_pause = 2131231043;
        public static int ic_pencil = 2131231044;
        public static int ic_play = 2131231045;
        public static int ic_playpause = 2131231046;
        public static int ic_plus = 2131231047;
        public static int ic_power = 2131231048;
        public static int ic_prev = 2131231049;
        public static int ic_pulse = 2131231050;
        public static int ic_queue = 2131231051;
        public static int ic_radar = 2131231052;
        public static int ic_record = 2131231053;
        public static int ic_refresh = 2131231054;
        public static int ic_remote = 2131231055;
        public static int ic_repeat = 2131231056;
        public static int ic_repeat_one = 2131231057;
        public static int ic_retry = 2131231058;
        public static int ic_return = 2131231059;
        public static int ic_rew = 2131231060;
        public static int ic_right = 2131231061;
        public static int ic_rings = 2131231062;
        public static int ic_search = 2131231063;
        public static int ic_send = 2131231065;
        public static int ic_share = 2131231066;
        public static int ic_shuffle = 2131231067;
        public static int ic_sine = 2131231068;
        public static int ic_speaker = 2131231069;
        public static int ic_star = 2131231070;
        public static int ic_star_on = 2131231071;
        public static int ic_stop = 2131231072;
        public static int ic_sun = 2131231073;
        public static int ic_theme_auto = 2131231074;
        public static int ic_touch = 2131231075;
        public static int ic_trash = 2131231076;
        public static int ic_tri_down = 2131231077;
        public static int ic_tri_left = 2131231078;
        public static int ic_tri_right = 2131231079;
        public static int ic_tri_up = 2131231080;
        public static int ic_tv = 2131231081;
        public static int ic_up = 2131231082;
        public static int ic_upload = 2131231083;
        public static int ic_viz = 2131231084;
        public static int ic_vol_down = 2131231085;
        public static int ic_vol_up = 2131231086;
        public static int ic_volume = 2131231087;
        public static int ic_vote = 2131231088;
        public static int ic_wavebars = 2131231089;
        public static int ic_web = 2131231090;
        public static int ic_x = 2131231091;
        public static int launcher_art = 2131231093;
        public static int bellevo_logo = 2131231115;
        public static int player_tonearm = 2131231243;
        public static int tv_banner = 2131231247;

        private drawable() {}
    }

    public static final class id {
        public static int dj_glide = 2131361934;
        public static int dj_last_tap = 2131361935;
        public static int footer_pad_base = 2131362026;
        public static int nav_inset_bottom = 2131362131;
        public static int tv_logo_tag = 2131362302;

        private id() {}
    }

    /**
     * A single launcher icon id, kept apart from the drawable group.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {}
    }

    /**
     * Only one string id, app_name, is listed.
     */
    public static final class string {
        public static int app_name = 2131886110;

        private string() {}
    }

    /**
     * Style ids. The four SW_ entries take consecutive values, as do the three Theme_SyncWave
     * entries.
     */
    public static final class style {
        public static int SW_Ctl = 2131951989;
        public static int SW_Dialog = 2131951990;
        public static int SW_Sheet = 2131951991;
        public static int SW_Small = 2131951992;
        public static int Theme_SyncWave = 2131952286;
        public static int Theme_SyncWave_Splash = 2131952287;
        public static int Theme_SyncWave_Translucent = 2131952288;

        private style() {}
    }

    /**
     * A single xml id, file_paths.
     */
    public static final class xml {
        public static int file_paths = 2132082688;

        private xml() {}
    }
}
