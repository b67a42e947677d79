// Stand-in for the analytics client error controller that ThreadAssert names.
package com.draratix.android.sdk.analytics;

public class g {}
