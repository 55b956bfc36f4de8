package com.zalvaria.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int hfm_black = 2131099706;
        public static int hfm_border = 2131099707;
        public static int hfm_border_soft = 2131099708;
        public static int hfm_border_subtle = 2131099709;
        public static int hfm_cyan = 2131099710;
        public static int hfm_cyan_dark = 2131099711;
        public static int hfm_dark = 2131099712;
        public static int hfm_orange = 2131099713;
        public static int hfm_orange_button_end = 2131099714;
        public static int hfm_orange_button_start = 2131099715;
        public static int hfm_orange_event = 2131099716;
        public static int hfm_orange_light = 2131099717;
        public static int hfm_panel = 2131099718;
        public static int hfm_scope_border = 2131099719;
        public static int hfm_scope_scale = 2131099720;
        public static int hfm_status_dim = 2131099721;
        public static int hfm_text_dim = 2131099722;
        public static int hfm_text_muted = 2131099723;
        public static int hfm_text_primary = 2131099724;
        public static int hfm_text_secondary = 2131099725;
        public static int hfm_volume_value = 2131099726;
        public static int hfm_white = 2131099727;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_event_card = 2131230799;
        public static int bg_event_date = 2131230800;
        public static int bg_event_share_button = 2131230801;
        public static int bg_events_empty = 2131230802;
        public static int bg_play_button = 2131230803;
        public static int bg_player_card = 2131230804;
        public static int bg_player_controls = 2131230805;
        public static int bg_player_scope = 2131230806;
        public static int bg_radio_card = 2131230807;
        public static int bg_splash = 2131230808;
        public static int hockenheim_fm_app_button = 2131230898;
        public static int hockenheim_fm_app_button_rahmen = 2131230899;
        public static int hockenheim_fm_logo_2026 = 2131230900;
        public static int ic_launcher_background = 2131230907;
        public static int ic_launcher_foreground = 2131230908;
        public static int radiocore_head_2026 = 2131230998;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131558428;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class id {

        private id() {
        }

        public static int allEventsButton = 2131361854;
        public static int eventsContainer = 2131361880;
        public static int eventsEmpty = 2131361881;
        public static int eventsScroll = 2131361882;
        public static int hfmLogo = 2131361944;
        public static int mainScroll = 2131361960;
        public static int muteButton = 2131361966;
        public static int nowPlayingArtist = 2131361973;
        public static int nowPlayingTitle = 2131361974;
        public static int playPauseButton = 2131361979;
        public static int playerBrandLogo = 2131361980;
        public static int playerCard = 2131361981;
        public static int playerStatus = 2131361982;
        public static int radioCard = 2131361987;
        public static int scopeDb = 2131361991;
        public static int scopeView = 2131361992;
        public static int volumeSeekBar = 2131362058;
        public static int volumeValue = 2131362059;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131755036;
        public static int audio_scope_idle = 2131755037;
        public static int audio_scope_label = 2131755038;
        public static int audio_scope_minus_12 = 2131755039;
        public static int audio_scope_minus_24 = 2131755040;
        public static int audio_scope_minus_6 = 2131755041;
        public static int audio_scope_zero = 2131755042;
        public static int event_share = 2131755068;
        public static int events_all = 2131755069;
        public static int events_empty = 2131755070;
        public static int events_eyebrow = 2131755071;
        public static int events_intro = 2131755072;
        public static int events_title = 2131755073;
        public static int footer_text = 2131755126;
        public static int now_playing_artist_fallback = 2131755133;
        public static int now_playing_fallback = 2131755134;
        public static int now_playing_label = 2131755135;
        public static int player_pause = 2131755136;
        public static int player_play = 2131755137;
        public static int player_status_connecting = 2131755138;
        public static int player_status_live = 2131755139;
        public static int player_status_ready = 2131755140;
        public static int player_subtitle = 2131755141;
        public static int player_title = 2131755142;
        public static int powered_by = 2131755143;
        public static int volume_mute = 2131755146;
        public static int volume_muted = 2131755147;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_ZalvaRia = 2131820847;
    }
}
