package androidx.compose.material3;

public final class R {
    private R() {
    }

    public static final class integer {
        public static int m3c_window_layout_in_display_cutout_mode = 2131165184;

        private integer() {
        }
    }

    public static final class style {
        public static int EdgeToEdgeFloatingDialogTheme = 2131361793;
        public static int EdgeToEdgeFloatingDialogWindowTheme = 2131361794;

        private style() {
        }
    }

    public static final class string {
        public static int m3c_bottom_sheet_collapse_description = 2131296360;
        public static int m3c_bottom_sheet_dismiss_description = 2131296361;
        public static int m3c_bottom_sheet_drag_handle_description = 2131296362;
        public static int m3c_bottom_sheet_expand_description = 2131296363;
        public static int m3c_bottom_sheet_pane_title = 2131296364;
        public static int m3c_date_input_headline = 2131296365;
        public static int m3c_date_input_headline_description = 2131296366;
        public static int m3c_date_input_invalid_for_pattern = 2131296367;
        public static int m3c_date_input_invalid_not_allowed = 2131296368;
        public static int m3c_date_input_invalid_year_range = 2131296369;
        public static int m3c_date_input_label = 2131296370;
        public static int m3c_date_input_no_input_description = 2131296371;
        public static int m3c_date_input_title = 2131296372;
        public static int m3c_date_picker_headline = 2131296373;
        public static int m3c_date_picker_headline_description = 2131296374;
        public static int m3c_date_picker_navigate_to_year_description = 2131296375;
        public static int m3c_date_picker_no_selection_description = 2131296376;
        public static int m3c_date_picker_scroll_to_earlier_years = 2131296377;
        public static int m3c_date_picker_scroll_to_later_years = 2131296378;
        public static int m3c_date_picker_switch_to_calendar_mode = 2131296379;
        public static int m3c_date_picker_switch_to_day_selection = 2131296380;
        public static int m3c_date_picker_switch_to_input_mode = 2131296381;
        public static int m3c_date_picker_switch_to_next_month = 2131296382;
        public static int m3c_date_picker_switch_to_previous_month = 2131296383;
        public static int m3c_date_picker_switch_to_year_selection = 2131296384;
        public static int m3c_date_picker_title = 2131296385;
        public static int m3c_date_picker_today_description = 2131296386;
        public static int m3c_date_picker_year_picker_pane_title = 2131296387;
        public static int m3c_date_range_input_invalid_range_input = 2131296388;
        public static int m3c_date_range_input_title = 2131296389;
        public static int m3c_date_range_picker_day_in_range = 2131296390;
        public static int m3c_date_range_picker_end_headline = 2131296391;
        public static int m3c_date_range_picker_scroll_to_next_month = 2131296392;
        public static int m3c_date_range_picker_scroll_to_previous_month = 2131296393;
        public static int m3c_date_range_picker_start_headline = 2131296394;
        public static int m3c_date_range_picker_title = 2131296395;
        public static int m3c_dialog = 2131296396;
        public static int m3c_dropdown_menu_collapsed = 2131296397;
        public static int m3c_dropdown_menu_expanded = 2131296398;
        public static int m3c_dropdown_menu_toggle = 2131296399;
        public static int m3c_search_bar_search = 2131296400;
        public static int m3c_snackbar_dismiss = 2131296401;
        public static int m3c_suggestions_available = 2131296402;
        public static int m3c_time_picker_am = 2131296403;
        public static int m3c_time_picker_hour = 2131296404;
        public static int m3c_time_picker_hour_24h_suffix = 2131296405;
        public static int m3c_time_picker_hour_selection = 2131296406;
        public static int m3c_time_picker_hour_suffix = 2131296407;
        public static int m3c_time_picker_hour_text_field = 2131296408;
        public static int m3c_time_picker_minute = 2131296409;
        public static int m3c_time_picker_minute_selection = 2131296410;
        public static int m3c_time_picker_minute_suffix = 2131296411;
        public static int m3c_time_picker_minute_text_field = 2131296412;
        public static int m3c_time_picker_period_toggle_description = 2131296413;
        public static int m3c_time_picker_pm = 2131296414;
        public static int m3c_tooltip_long_press_label = 2131296415;
        public static int m3c_tooltip_pane_description = 2131296416;

        private string() {
        }
    }
}
