// Stand-in for com.facebook.ads.Ad of Facebook Audience Network (not served here): an ad handed back in the callbacks.
package com.facebook.ads;

public interface Ad {
}
