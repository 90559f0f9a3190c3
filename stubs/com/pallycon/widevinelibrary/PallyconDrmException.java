/*
 * Stand-in for the Pallycon Widevine SDK, which no package registry serves. It holds only the
 * members that VideoPlayerComponent calls and does no DRM: its session manager lets clear streams
 * play and refuses encrypted ones.
 */
package com.pallycon.widevinelibrary;

public class PallyconDrmException extends Exception {
}
