// Stand-in for the common library's ScreenSize: the screen size in pixels, set by MainActivity.onCreate.
package com.teltano.stimart.common.models;

public class ScreenSize {
    public static int screenWidth;
    public static int screenHeight;
}
