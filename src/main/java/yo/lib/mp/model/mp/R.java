package yo.lib.mp.model.mp;

public final class R {
    private R() {}

    public static final class color {
        /** Default icon color */
        public static int default_icon_color = 0x7f060066;
        public static int grey_icon_tint = 0x7f0600ab;

        private color() {}
    }

    public static final class drawable {
        public static int alert_fire = 0x7f080091;
        public static int alert_flood = 0x7f080092;
        public static int alert_frost = 0x7f080093;
        public static int alert_heat = 0x7f080094;
        public static int alert_high_surf = 0x7f080095;
        public static int alert_logo_dwd = 0x7f080096;
        public static int alert_logo_gidromet = 0x7f080097;
        public static int alert_logo_inmet = 0x7f080098;
        public static int alert_logo_meteo_france = 0x7f080099;
        public static int alert_logo_noaa = 0x7f08009a;
        public static int alert_mist = 0x7f08009b;
        public static int alert_outline = 0x7f08009c;
        public static int alert_rain = 0x7f08009d;
        public static int alert_small_craft_advisory = 0x7f08009e;
        public static int alert_snow = 0x7f08009f;
        public static int alert_storm = 0x7f0800a0;
        public static int alert_thunderstorm = 0x7f0800a1;
        public static int alert_wind = 0x7f0800a2;
        public static int alert_wind_v1 = 0x7f0800a3;
        public static int all_landscapes_available = 0x7f0800a4;
        public static int author_landscape_512 = 0x7f0800a6;
        public static int egg_hunt_512 = 0x7f08010b;
        public static int fillwords_72x72 = 0x7f080110;
        public static int ic_ambulance = 0x7f080128;
        public static int ic_cloud_queue_grey_24dp = 0x7f08015c;
        public static int ic_heart_outline_grey600_24dp = 0x7f080175;
        public static int ic_landscape_gray600_24dp = 0x7f080186;
        public static int ic_location_city_grey_24dp = 0x7f080188;
        public static int ic_map_grey600_24dp = 0x7f08018d;
        public static int ic_now_wallpaper_grey600_24dp = 0x7f0801a7;
        public static int ic_radar_grey600_24dp = 0x7f0801b4;
        public static int ic_report_weather_gray = 0x7f0801be;
        public static int ic_send_grey600_24dp = 0x7f0801ce;
        public static int ic_settings_vector_grey600_24dp = 0x7f0801d3;
        public static int ic_share_grey600_24dp = 0x7f0801d7;
        public static int ic_yowindow_circle = 0x7f0801f5;
        public static int information_outline = 0x7f080200;
        public static int new_york_no_ads = 0x7f0802fd;
        public static int notification_forecast = 0x7f080308;
        public static int ocean_promo_512 = 0x7f08030f;
        public static int open_any_landscape = 0x7f080312;
        public static int paris_original = 0x7f080318;
        public static int radar_preview = 0x7f08037c;
        public static int sber_gradient = 0x7f080387;
        public static int station_promo_512 = 0x7f080397;
        public static int temperature_status = 0x7f08045d;
        public static int venice_water = 0x7f08046b;

        private drawable() {}
    }

    public static final class xml {
        public static int remote_config_defaults = 0x7f180012;

        private xml() {}
    }
}
