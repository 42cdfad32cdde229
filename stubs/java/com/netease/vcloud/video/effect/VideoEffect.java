// Stand-in for the GPU effect renderer (outside code that cannot be had here).
package com.netease.vcloud.video.effect;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU effect renderer: keeps the marks, filter, strength and beauty level it
 * is given and counts the frames it is asked to draw on. It draws nothing.
 */
public class VideoEffect {
    public enum FilterType {none, clean, fairytale, nature, healthy, tender, whiten}

    public enum Rect {leftTop, leftBottom, rightTop, rightBottom}

    public Bitmap waterMark;
    public Rect waterMarkRect;
    public int waterMarkX, waterMarkY;
    public Bitmap[] dynamicWaterMarks;
    public Rect dynamicWaterMarkRect;
    public int dynamicWaterMarkX, dynamicWaterMarkY, dynamicWaterMarkFps, videoFps;
    public boolean dynamicWaterMarkLooped;
    public Bitmap graffiti;
    public int graffitiX, graffitiY;
    public FilterType filterType = FilterType.none;
    public float filterStrength;
    public int beautyLevel;
    public volatile int drawnFrames;

    public void addWaterMark(Bitmap bitmap, Rect rect, int x, int y) {
        waterMark = bitmap;
        waterMarkRect = rect;
        waterMarkX = x;
        waterMarkY = y;
    }

    public void addDynamicWaterMark(Bitmap[] bitmaps, Rect rect, int x, int y, int fps, int videoFps, boolean looped) {
        dynamicWaterMarks = bitmaps;
        dynamicWaterMarkRect = rect;
        dynamicWaterMarkX = x;
        dynamicWaterMarkY = y;
        dynamicWaterMarkFps = fps;
        this.videoFps = videoFps;
        dynamicWaterMarkLooped = looped;
    }

    public void addGraffiti(Bitmap bitmap, int x, int y) {
        graffiti = bitmap;
        graffitiX = x;
        graffitiY = y;
    }

    public void setFilterType(FilterType type) {
        filterType = type;
    }

    public void setFilterStrength(float strength) {
        filterStrength = strength;
    }

    public void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    public void drawFrame(byte[] nv21, int width, int height) {
        drawnFrames++;
    }
}
