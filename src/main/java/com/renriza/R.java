package com.renriza;

/**
 * Resource constants for the drawables, views, layout and theme referenced by the
 * application code.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notification_pause = 0x7f040006;
        public static int ic_notification_play = 0x7f040007;
        public static int ic_notification_time = 0x7f040008;
        public static int overlay_dismiss_button_background = 0x7f040016;
        public static int overlay_panel_background = 0x7f040017;
        public static int overlay_primary_button_background = 0x7f040018;
    }

    public static final class id {
        private id() {
        }

        public static int current_priority_text = 0x7f05002c;
        public static int dismiss_overlay_button = 0x7f05002e;
        public static int overlay_panel = 0x7f050040;
        public static int start_sprint_button = 0x7f050045;
    }

    public static final class layout {
        private layout() {
        }

        public static int view_priority_overlay = 0x7f070009;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_RenriZa = 0x7f09000a;
    }
}
