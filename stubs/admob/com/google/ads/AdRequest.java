/*
 * Stand-in for the AdMob SDK's AdRequest (com.google.ads), an ad service that is not rebuilt:
 * an empty request.
 */
package com.google.ads;

/**
 * Empty here, unlike the AdMob SDK class, which has setters.
 */
public class AdRequest {
}
