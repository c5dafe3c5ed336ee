// Stand-in for xtooltip (sephiroth74): whether a touch inside or outside a tooltip closes it.
package it.sephiroth.android.library.xtooltip;

public final class ClosePolicy {
    private final boolean inside;
    private final boolean outside;

    private ClosePolicy(boolean inside, boolean outside) {
        this.inside = inside;
        this.outside = outside;
    }

    public boolean inside() { return inside; }

    public boolean outside() { return outside; }

    public static final class Builder {
        private boolean inside;
        private boolean outside;

        public Builder inside(boolean value) { inside = value; return this; }

        public Builder outside(boolean value) { outside = value; return this; }

        /**
         * Ignored here; in xtooltip it decides whether the closing touch is consumed.
         */
        public Builder consume(boolean value) { return this; }

        public ClosePolicy build() { return new ClosePolicy(inside, outside); }
    }
}
