// Stand-in: Bukkit's Vector (written for this project from the plugin's calls; not the real API).
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }

    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
