package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int cardBackgroundColor = 2130903207;
        public static int cardCornerRadius = 2130903208;
        public static int cardElevation = 2130903209;
        public static int cardMaxElevation = 2130903211;
        public static int cardPreventCornerOverlap = 2130903212;
        public static int cardUseCompatPadding = 2130903213;
        public static int cardViewStyle = 2130903214;
        public static int contentPadding = 2130903359;
        public static int contentPaddingBottom = 2130903360;
        public static int contentPaddingLeft = 2130903362;
        public static int contentPaddingRight = 2130903363;
        public static int contentPaddingTop = 2130903365;

        private attr() {
        }
    }

    public static final class color {
        public static int cardview_dark_background = 2131034163;
        public static int cardview_light_background = 2131034164;
        public static int cardview_shadow_end_color = 2131034165;
        public static int cardview_shadow_start_color = 2131034166;

        private color() {
        }
    }

    public static final class dimen {
        public static int cardview_compat_inset_shadow = 2131099743;
        public static int cardview_default_elevation = 2131099744;
        public static int cardview_default_radius = 2131099745;

        private dimen() {
        }
    }

    public static final class style {
        public static int Base_CardView = 2131820566;
        public static int CardView = 2131820839;
        public static int CardView_Dark = 2131820840;
        public static int CardView_Light = 2131820841;

        private style() {
        }
    }

    public static final class styleable {
        public static int CardView_android_minHeight = 1;
        public static int CardView_android_minWidth = 0;
        public static int CardView_cardBackgroundColor = 2;
        public static int CardView_cardCornerRadius = 3;
        public static int CardView_cardElevation = 4;
        public static int CardView_cardMaxElevation = 5;
        public static int CardView_cardPreventCornerOverlap = 6;
        public static int CardView_cardUseCompatPadding = 7;
        public static int CardView_contentPadding = 8;
        public static int CardView_contentPaddingBottom = 9;
        public static int CardView_contentPaddingLeft = 10;
        public static int CardView_contentPaddingRight = 11;
        public static int CardView_contentPaddingTop = 12;
        public static int[] CardView = new int[]{16843071, 16843072, R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardElevation, R.attr.cardMaxElevation, R.attr.cardPreventCornerOverlap, R.attr.cardUseCompatPadding, R.attr.contentPadding, R.attr.contentPaddingBottom, R.attr.contentPaddingLeft, R.attr.contentPaddingRight, R.attr.contentPaddingTop};

        private styleable() {
        }
    }
}
