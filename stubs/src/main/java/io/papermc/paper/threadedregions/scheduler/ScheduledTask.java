// Stand-in for Paper's ScheduledTask (no registry serves Paper here): only cancel().
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        /**
         * Paper has more states.
         */
        CANCELLED_BY_CALLER, CANCELLED_ALREADY
    }
}
