package com.lorrinia.autoreply;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f050304;

        private color() {}
    }

    public static final class drawable {
        public static int bg_header = 0x7f07007a;
        public static int bg_premium_message = 0x7f07007b;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;

        private drawable() {}
    }

    public static final class id {
        public static int btnActivate = 0x7f080062;
        public static int btnCopyDeviceId = 0x7f080063;
        public static int btnEndTime = 0x7f080064;
        public static int btnRenew = 0x7f080065;
        public static int btnStartTime = 0x7f080066;
        public static int editLicenseKey = 0x7f0800b0;
        public static int editMissedMsg = 0x7f0800b1;
        public static int editReceivedMsg = 0x7f0800b2;
        public static int saveBtn = 0x7f080176;
        public static int simSpinner = 0x7f080194;
        public static int switchEnable = 0x7f0801b5;
        public static int switchMissed = 0x7f0801b6;
        public static int switchReceived = 0x7f0801b7;
        public static int switchUnknownOnly = 0x7f0801b8;
        public static int switchWorkingHours = 0x7f0801b9;
        public static int txtDeviceId = 0x7f0801e8;
        public static int txtExpiry = 0x7f0801e9;
        public static int txtLicenseKey = 0x7f0801ea;
        public static int txtQuota = 0x7f0801eb;
        public static int txtSmsCount = 0x7f0801ec;
        public static int txtStatus = 0x7f0801ed;
        public static int txtWorkingHours = 0x7f0801ee;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_AutoReply = 0x7f100059;
        public static int Theme_AutoReply = 0x7f100222;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }
}
