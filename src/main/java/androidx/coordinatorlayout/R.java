package androidx.coordinatorlayout;

public final class R
{
    private R()
    {
    }

    public static final class attr
    {
        public static final int coordinatorLayoutStyle = 2130968822;
        public static final int keylines = 2130969047;
        public static final int layout_anchor = 2130969055;
        public static final int layout_anchorGravity = 2130969056;
        public static final int layout_behavior = 2130969057;
        public static final int layout_dodgeInsetEdges = 2130969106;
        public static final int layout_insetEdge = 2130969116;
        public static final int layout_keyline = 2130969117;
        public static final int statusBarBackground = 2130969334;

        private attr()
        {
        }
    }

    public static final class id
    {
        public static final int bottom = 2131361899;
        public static final int end = 2131361984;
        public static final int left = 2131362047;
        public static final int none = 2131362103;
        public static final int right = 2131362144;
        public static final int start = 2131362205;
        public static final int top = 2131362252;

        private id()
        {
        }
    }

    public static final class style
    {
        public static final int Widget_Support_CoordinatorLayout = 2131886778;

        private style()
        {
        }
    }

    public static final class styleable
    {
        public static final int[] CoordinatorLayout = new int[]{2130969047, 2130969334};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] CoordinatorLayout_Layout = new int[]{
                16842931, 2130969055, 2130969056, 2130969057, 2130969106, 2130969116, 2130969117
        };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        private styleable()
        {
        }
    }

}
