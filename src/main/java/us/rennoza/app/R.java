package us.rennoza.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int brand_cream = 0x7f020000;
        public static int brand_gold = 0x7f020001;
        public static int brand_navy = 0x7f020002;
    }
    public static final class drawable {
        private drawable() {}
        public static int brand_foreground = 0x7f040000;
        public static int brand_gear = 0x7f040001;
        public static int brand_gear_dark = 0x7f040002;
        public static int brand_gear_light = 0x7f040003;
        public static int brand_launcher = 0x7f040004;
        public static int brand_loading_gear = 0x7f040005;
        public static int brand_loading_north = 0x7f040006;
        public static int brand_loading_south = 0x7f040007;
        public static int brand_mark_accent = 0x7f040008;
        public static int brand_mark_ink = 0x7f040009;
        public static int brand_mark_layers = 0x7f04000a;
        public static int brand_monochrome = 0x7f04000b;
        public static int brand_wordmark = 0x7f04000c;
        public static int brand_wordmark_vector = 0x7f04000d;
        public static int ic_gauge = 0x7f040023;
        public static int ic_notification = 0x7f040024;
        public static int launch_hero = 0x7f040025;
        public static int launch_room = 0x7f040026;
        public static int maker_dave_midcentury = 0x7f040027;
        public static int maker_dave_v2 = 0x7f040028;
        public static int maker_david_v1 = 0x7f040029;
        public static int mood_meter_product = 0x7f04002a;
        public static int preview_classic_dual = 0x7f040037;
        public static int preview_compact_badge = 0x7f040038;
        public static int preview_family_board = 0x7f040039;
        public static int preview_gauge_stack = 0x7f04003a;
        public static int preview_interlocking = 0x7f04003b;
        public static int preview_single_round = 0x7f04003c;
        public static int theme_aviator = 0x7f04003d;
        public static int theme_bauhaus = 0x7f04003e;
        public static int theme_blueprint = 0x7f04003f;
        public static int theme_celestial = 0x7f040040;
        public static int theme_deco = 0x7f040041;
        public static int theme_letterpress = 0x7f040042;
        public static int theme_marine = 0x7f040043;
        public static int theme_mission = 0x7f040044;
        public static int theme_nouveau = 0x7f040045;
        public static int theme_oak = 0x7f040046;
        public static int theme_porcelain = 0x7f040047;
        public static int theme_round_arcade = 0x7f040048;
        public static int theme_round_aviator = 0x7f040049;
        public static int theme_round_bauhaus = 0x7f04004a;
        public static int theme_round_blueprint = 0x7f04004b;
        public static int theme_round_celestial = 0x7f04004c;
        public static int theme_round_deco = 0x7f04004d;
        public static int theme_round_letterpress = 0x7f04004e;
        public static int theme_round_marine = 0x7f04004f;
        public static int theme_round_mission = 0x7f040050;
        public static int theme_round_nouveau = 0x7f040051;
        public static int theme_round_oak = 0x7f040052;
        public static int theme_round_porcelain = 0x7f040053;
        public static int theme_round_walnut = 0x7f040054;
        public static int theme_truenorth = 0x7f040055;
        public static int theme_walnut = 0x7f040056;
        public static int widget_arcade = 0x7f040057;
        public static int widget_aurora = 0x7f040058;
        public static int widget_aviator = 0x7f040059;
        public static int widget_background = 0x7f04005a;
        public static int widget_bauhaus = 0x7f04005b;
        public static int widget_blueprint = 0x7f04005c;
        public static int widget_button = 0x7f04005d;
        public static int widget_celestial = 0x7f04005e;
        public static int widget_ceramic = 0x7f04005f;
        public static int widget_clockwork = 0x7f040060;
        public static int widget_deco = 0x7f040061;
        public static int widget_glass = 0x7f040062;
        public static int widget_ivory = 0x7f040063;
        public static int widget_letterpress = 0x7f040064;
        public static int widget_marine = 0x7f040065;
        public static int widget_midnight = 0x7f040066;
        public static int widget_mission = 0x7f040067;
        public static int widget_nocturne = 0x7f040068;
        public static int widget_nouveau = 0x7f040069;
        public static int widget_oak = 0x7f04006a;
        public static int widget_orbit = 0x7f04006b;
        public static int widget_porcelain = 0x7f04006c;
        public static int widget_titanium = 0x7f04006d;
        public static int widget_truenorth = 0x7f04006e;
        public static int widget_walnut = 0x7f04006f;
    }
    public static final class font {
        private font() {}
        public static int brand_body = 0x7f050000;
        public static int brand_display = 0x7f050001;
    }
    public static final class id {
        private id() {}
        public static int widget_art = 0x7f06004c;
        public static int widget_chip0 = 0x7f06004d;
        public static int widget_chip1 = 0x7f06004e;
        public static int widget_chip2 = 0x7f06004f;
        public static int widget_config = 0x7f060050;
        public static int widget_controls = 0x7f060051;
        public static int widget_gauges = 0x7f060052;
        public static int widget_halo = 0x7f060053;
        public static int widget_large = 0x7f060054;
        public static int widget_large_label0 = 0x7f060055;
        public static int widget_large_label1 = 0x7f060056;
        public static int widget_large_value0 = 0x7f060057;
        public static int widget_large_value1 = 0x7f060058;
        public static int widget_minus = 0x7f060059;
        public static int widget_plus = 0x7f06005a;
        public static int widget_root = 0x7f06005b;
        public static int widget_stack = 0x7f06005c;
        public static int widget_stack_card = 0x7f06005d;
        public static int widget_stack_empty = 0x7f06005e;
        public static int widget_stack_image = 0x7f06005f;
        public static int widget_stack_root = 0x7f060060;
        public static int widget_status = 0x7f060061;
        public static int widget_title = 0x7f060062;
    }
    public static final class layout {
        private layout() {}
        public static int widget = 0x7f080007;
        public static int widget_stack = 0x7f080008;
        public static int widget_stack_item = 0x7f080009;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }
    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 0x7f0b0013;
        public static int google_api_key = 0x7f0b0014;
        public static int google_app_id = 0x7f0b0015;
        public static int project_id = 0x7f0b0016;
        public static int settings_reduce_motion = 0x7f0b0017;
        public static int settings_reduce_motion_detail = 0x7f0b0018;
        public static int widget_classic_label = 0x7f0b001a;
        public static int widget_compact_description = 0x7f0b001b;
        public static int widget_compact_label = 0x7f0b001c;
        public static int widget_description = 0x7f0b001d;
        public static int widget_family_description = 0x7f0b001e;
        public static int widget_family_label = 0x7f0b001f;
        public static int widget_interlocking_description = 0x7f0b0020;
        public static int widget_interlocking_label = 0x7f0b0021;
        public static int widget_single_description = 0x7f0b0022;
        public static int widget_single_label = 0x7f0b0023;
        public static int widget_stack_description = 0x7f0b0024;
        public static int widget_stack_label = 0x7f0b0025;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
        public static int AppThemeBase = 0x7f0c0002;
        public static int AppTheme_SplashLight = 0x7f0c0001;
    }
    public static final class xml {
        private xml() {}
        public static int compact_badge_widget = 0x7f0e0000;
        public static int debug_network = 0x7f0e0001;
        public static int extraction_rules = 0x7f0e0002;
        public static int family_widget = 0x7f0e0003;
        public static int gauge_widget = 0x7f0e0004;
        public static int interlocking_widget = 0x7f0e0005;
        public static int single_dial_widget = 0x7f0e0006;
        public static int stack_widget = 0x7f0e0007;
    }
}
