/*
 * Callback contract through which services report a task starting, finishing or failing, with
 * integer codes naming the kind of task.
 */
package com.pridavex.bumblebeemobile.services;

/**
 * Delegate to control the services pending state
 */
public interface TaskDelegate {
    int TASK_CODE_AUTH = 0;
    int TASK_CODE_GET_DEVICE = 1;
    int TASK_CODE_UPLOAD_PHOTO = 2;
    int TASK_CODE_UPLOAD_LOCATION = 3;
    int TASK_CODE_UPLOAD_MEASURES = 4;

    void onTaskExecute(int code);

    void onTaskCompleted();

    void onTaskException(int code);
}
