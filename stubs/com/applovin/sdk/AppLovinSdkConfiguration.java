// Stand-in for AppLovin's AppLovinSdkConfiguration: handed to the initialisation listener; the callers read nothing
// from it.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
