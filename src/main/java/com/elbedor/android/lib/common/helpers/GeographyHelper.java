/*
 * Geodesy helpers over latitude and longitude in degrees. They give the ellipsoidal distance
 * between two GeoPoints by iteration, project a point to web-mercator meters, and offset a point
 * by meters with a flat, latitude-scaled approximation. All three share the earth constants
 * declared at the top.
 */
package com.elbedor.android.lib.common.helpers;

import android.util.Pair;

import com.elbedor.android.lib.poi.GeoPoint;

public class GeographyHelper {

    // WGS84 ellipsoid constants
    public static final double WGS84_ELLIPSOID_A = 6378137;
    /**
     * Flattening; the semi-minor axis below equals A times (1 - F).
     */
    public static final double WGS84_ELLIPSOID_F = 1 / 298.257223563;
    public static final double WGS84_ELLIPSOID_B = 6356752.314245;

    public static final double EQUATORIAL_RADIUS = 6378137;

    /**
     * Equals 10,000,000 / 90, i.e. one degree of latitude taken as a tenth of a million meters
     * over a 90-degree quadrant.
     */
    public static final double METERS_PER_DEGREE_LATITUDE = 111111.11111111111;

    /**
     * Multiplying (90 + latitude) by this gives 45 degrees plus half the latitude, already in
     * radians, as the mercator formula needs.
     */
    public static final double M_PI_360 = Math.PI / 360;
    public static final double M_180_PI = 180 / Math.PI;
    /**
     * About 20,037,508 m, the x coordinate at longitude 180 in the mercator projection.
     */
    public static final double HALF_PLANET_PERIMETER = Math.PI * EQUATORIAL_RADIUS;

    /**
     * Calculates the distance in meters between two WGS84 points using Vincenty's inverse formula.
     */
    public static double greatCircleDistance(GeoPoint from, GeoPoint to) {

        double lambda1 = Math.toRadians(to.getLongitude() - from.getLongitude());
        // Reduced latitudes put both points on the auxiliary sphere that the iteration works on.
        double u1 = Math.atan((1 - WGS84_ELLIPSOID_F)
                * Math.tan(Math.toRadians(from.getLatitude())));
        double u2 = Math.atan((1 - WGS84_ELLIPSOID_F)
                * Math.tan(Math.toRadians(to.getLatitude())));

        double sinU1 = Math.sin(u1);
        double cosU1 = Math.cos(u1);
        double sinU2 = Math.sin(u2);
        double cosU2 = Math.cos(u2);

        double lambda = lambda1;
        double lambdaPrev;
        int iterationLimit = 100;
        double cosSigma, sigma, sinAlpha, cosSquaredAlpha, cos2SigmaM, sinLambda,
                cosLambda, sinSigma;
        // Refines the longitude difference on the auxiliary sphere until it changes by at most
        // 1e-12 or 100 passes have run.
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda) +
                    (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
                            * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            // Identical points give sinSigma 0, which would divide by zero below, so they return
            // distance 0 at once.
            if (sinSigma == 0) {
                return 0;  // co-incident points
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSquaredAlpha = 1 - sinAlpha * sinAlpha;
            // cosSquaredAlpha is 0 when both points are on the equator; cos2SigmaM is then set to
            // 0 to avoid dividing by it.
            cos2SigmaM = cosSquaredAlpha != 0
                    ? cosSigma - 2 * sinU1 * sinU2 / cosSquaredAlpha : 0;  // equatorial line
            double C = WGS84_ELLIPSOID_F / 16 * cosSquaredAlpha * (4 + WGS84_ELLIPSOID_F
                    * (4 - 3 * cosSquaredAlpha));
            lambdaPrev = lambda;
            lambda = lambda1 + (1 - C) * WGS84_ELLIPSOID_F * sinAlpha * (sigma + C * sinSigma
                    * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaPrev) > 1e-12 && --iterationLimit > 0);

        // The limit only reaches 0 when all 100 passes ran without converging, so a return of 0
        // can mean either identical points or no convergence.
        if (iterationLimit == 0) {
            return 0;  // formula failed to converge
        }

        double uSquared = cosSquaredAlpha * (WGS84_ELLIPSOID_A * WGS84_ELLIPSOID_A
                - WGS84_ELLIPSOID_B * WGS84_ELLIPSOID_B) / (WGS84_ELLIPSOID_B * WGS84_ELLIPSOID_B);
        double A = 1 + uSquared / 16384 * (4096 + uSquared * (-768 + uSquared * (320 - 175
                * uSquared)));
        double B = uSquared / 1024 * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)));
        double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM
                * cos2SigmaM) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4
                * cos2SigmaM * cos2SigmaM)));
        // Geodesic length in meters along the ellipsoid, using the series coefficients A and B
        // computed above.
        double s = WGS84_ELLIPSOID_B * A * (sigma - deltaSigma);

        return s;
    }

    /**
     * Spherical (web) mercator projection.
     *
     * @param latDegrees latitude in degrees
     * @param lonDegrees longitude in degrees
     * @return Point component is a (x,y) coordinate pair in meters from Null Island origin using
     * the web mercator projection.
     */
    public static Pair<Double, Double> latLngToMeters(double latDegrees, double lonDegrees) {
        // N is the northing, i.e., it is positive if lat > 0.
        double N = Math.log(Math.tan((90 + latDegrees) * M_PI_360)) * M_180_PI
                * (HALF_PLANET_PERIMETER / 180.0);

        // Easting scales longitude linearly. Example: latitude 0 and longitude 180 give N = 0 (log
        // of tan 45 degrees) and E about 20,037,508 m. Northing grows without bound toward the
        // poles.
        Double E = lonDegrees * HALF_PLANET_PERIMETER / 180.0;

        return new Pair<>(E, N);
    }

    public static GeoPoint translate(GeoPoint where, double eastward_distance_in_meters,
            double northward_distance_in_meters) {
        // Example: 1000 m north adds 0.009 degrees of latitude.
        double latDiff = northward_distance_in_meters / METERS_PER_DEGREE_LATITUDE;
        // Longitude degrees shrink by cos(latitude). At latitude 60 a degree spans half as many
        // meters, so the same eastward distance gives twice the longitude change; at a pole the
        // divisor is 0.
        double lonDiff = eastward_distance_in_meters /
            (Math.cos(Math.toRadians(where.getLatitude())) * METERS_PER_DEGREE_LATITUDE);
        return new GeoPoint(where.getLatitude() + latDiff, where.getLongitude() + lonDiff);
    }
}
