package lex.mexicomusic.biz;

/**
 * Attribute sets of the app's custom views, declared in res/values/attrs.xml.
 */
public final class Attrs {

    private Attrs() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * The attributes of AspectRatioImageView, in ascending id order as obtainStyledAttributes
         * needs (aapt numbers attributes by name): 0 adjustFlags (1 = width from the drawable,
         * 2 = height from the drawable), 1 heightRatio, 2 ratioTarget (id of the ancestor view to
         * size against), 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.adjustFlags,
                R.attr.heightRatio,
                R.attr.ratioTarget,
                R.attr.widthRatio
        };
    }
}
