/*
 * Names the four states a job can report: waiting, working, done, failed.
 */
package com.mivivel.clipping

enum class JobState { WAITING, WORKING, DONE, FAILED }
