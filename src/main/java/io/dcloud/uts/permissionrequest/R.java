package io.dcloud.uts.permissionrequest;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int popupwindow_enter = 0x7f01002b;
        public static int popupwindow_exit = 0x7f01002c;

        private anim() {
        }

    }

    public static final class drawable {
        public static int dcloud_permission_background = 0x7f0700b0;

        private drawable() {
        }

    }

}
