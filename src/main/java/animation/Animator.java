/*
 * Wraps each AnimatorListener in a private Relay that implements the base Listener and casts the
 * animation back to Animator before passing on each of the four events. removeListener matches
 * either the listener itself or a relay that wraps it.
 */
package animation;

/** An animation whose listeners are {@link AnimatorListener}s. */
public abstract class Animator extends Animation {
    public void addListener(AnimatorListener l) {
        addListener(new Relay(l));
    }

    @Override
    public void removeListener(Object l) {
        // Loops over a copy, so removing from listeners inside the loop is allowed, and every
        // match is removed, duplicates included.
        for (Listener r : listeners.toArray(new Listener[0])) {
            if (r == l || (r instanceof Relay && ((Relay) r).l == l)) listeners.remove(r);
        }
    }

    private static final class Relay implements Listener {
        final AnimatorListener l;

        Relay(AnimatorListener l) { this.l = l; }

        public void onAnimationStart(Animation a) { l.onAnimationStart((Animator) a); }
        public void onAnimationEnd(Animation a) { l.onAnimationEnd((Animator) a); }
        public void onAnimationCancel(Animation a) { l.onAnimationCancel((Animator) a); }
        public void onAnimationRepeat(Animation a) { l.onAnimationRepeat((Animator) a); }

        /**
         * Relays are equal when they wrap the same listener instance, and hashCode follows that
         * listener.
         */
        @Override
        public boolean equals(Object o) { return o instanceof Relay && ((Relay) o).l == l; }

        @Override
        public int hashCode() { return l.hashCode(); }
    }
}
