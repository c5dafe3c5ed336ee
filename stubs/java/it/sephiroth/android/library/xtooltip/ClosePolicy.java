// Stand-in for xtooltip (sephiroth74): when a tooltip closes on touch.
package it.sephiroth.android.library.xtooltip;

public final class ClosePolicy {
    private final boolean inside;
    private final boolean outside;
    private final boolean consume;

    private ClosePolicy(boolean inside, boolean outside, boolean consume) {
        this.inside = inside;
        this.outside = outside;
        this.consume = consume;
    }

    public boolean inside() { return inside; }

    public boolean outside() { return outside; }

    public boolean consume() { return consume; }

    public static final class Builder {
        private boolean inside;
        private boolean outside;
        private boolean consume;

        public Builder inside(boolean value) { inside = value; return this; }

        public Builder outside(boolean value) { outside = value; return this; }

        public Builder consume(boolean value) { consume = value; return this; }

        public ClosePolicy build() { return new ClosePolicy(inside, outside, consume); }
    }
}
