/*
 * A plain mutable width and height pair, parsed from and printed back to the "WxH" text form.
 */
package com.norlenia.ads;

/**
 * Width and height of a banner, in dp or px as the caller uses it.
 */
public class Dimension {
    private int width;
    private int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Parses the layout attribute form "WIDTHxHEIGHT", e.g. "320x50".
     */
    public static Dimension parseDimension(String value) {
        // " 320X50 " is trimmed and lower-cased to "320x50" and split into 320 and 50. Null gives
        // no sides and so throws the same exception as "320". A side that is not a number throws
        // NumberFormatException.
        String[] sides = value == null ? new String[0] : value.trim().toLowerCase().split("x");
        if (sides.length != 2) {
            throw new IllegalArgumentException("Dimension must look like 320x50: " + value);
        }
        return new Dimension(Integer.parseInt(sides[0].trim()), Integer.parseInt(sides[1].trim()));
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeigth(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
