// Stand-in for com.startapp.sdk.adsbase.Ad (StartApp ad object, not served): handed to listeners.
package com.startapp.sdk.adsbase;

public class Ad {
}
