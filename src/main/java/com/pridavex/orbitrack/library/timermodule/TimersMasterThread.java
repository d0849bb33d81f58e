package com.pridavex.orbitrack.library.timermodule;

/**
 * Operations shared by both schedulers; TimerModule picks one by timer type.
 */
interface TimersMasterThread {

    /**
     * Adds a new timer.
     *
     * @param timer the new timer
     */
    void addNewTimer(Timer timer);

    /**
     * Deletes a timer.
     *
     * @param id the timer id
     */
    void deleteTimer(String id);

}
