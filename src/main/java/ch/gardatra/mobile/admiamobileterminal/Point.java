/*
 * Mutable pair of float coordinates, both starting at zero.
 */
package ch.gardatra.mobile.admiamobileterminal;

public class Point {
    public Point(){};

    public float X = 0.0f;
    public float Y = 0.0f;
}
