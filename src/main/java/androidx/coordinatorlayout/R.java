package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903377;
        public static int keylines = 2130903671;
        public static int layout_anchor = 2130903687;
        public static int layout_anchorGravity = 2130903688;
        public static int layout_behavior = 2130903689;
        public static int layout_dodgeInsetEdges = 2130903738;
        public static int layout_insetEdge = 2130903748;
        public static int layout_keyline = 2130903749;
        public static int statusBarBackground = 2130904101;
        private attr() {}
    }

    public static final class id {
        public static int bottom = 2131230834;
        public static int end = 2131231089;
        public static int left = 2131231188;
        public static int none = 2131231282;
        public static int right = 2131231335;
        public static int start = 2131231419;
        public static int top = 2131231495;
        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131887448;
        private style() {}
    }

    public static final class styleable {
        public static int[] CoordinatorLayout;
        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int[] CoordinatorLayout_Layout;

        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground = 1;

        private styleable() {}

        static {
            int[] coordinatorlayout = {2130903671, 2130904101};
            CoordinatorLayout = coordinatorlayout;
            CoordinatorLayout_keylines = 0;
            int[] coordinatorlayout_layout = {16842931, 2130903687, 2130903688, 2130903689, 2130903738, 2130903748, 2130903749};
            CoordinatorLayout_Layout = coordinatorlayout_layout;
            CoordinatorLayout_Layout_android_layout_gravity = 0;
        }
    }
}
