// Stand-in for Bugsnag's TaskType.
package com.bugsnag.android;

/**
 * Holds fewer constants than Bugsnag's TaskType.
 */
public enum TaskType { DEFAULT, IO }
