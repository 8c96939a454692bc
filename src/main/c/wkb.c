/*
 * libwkb: the natives of com.elbedor.android.lib.wkb.Box, MultiPolygon and CrashTester.
 *
 * Geometry on lat/lng. Areas are measured in square metres on a sphere: every point is projected with the
 * Lambert cylindrical equal-area projection (x = R * lng, y = R * sin(lat), angles in radians), in which a
 * lat/lng box is a rectangle and areas are true. Box and MultiPolygon use that one unit, so that their ratios
 * (Map.getCoincidenceRatio) are meaningful.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define EARTH_RADIUS 6371008.8

typedef struct { double minLat, minLng, maxLat, maxLng; } box_t;
typedef struct { int n; double *lat, *lng; } ring_t;            /* closed or open ring of n points */
typedef struct { int nrings; ring_t *rings; } polygon_t;        /* ring 0 is the shell, the others are holes */
typedef struct { int npolys; polygon_t *polys; } multipolygon_t;

static double px(double lng) { return EARTH_RADIUS * lng * M_PI / 180.0; }
static double py(double lat) { return EARTH_RADIUS * sin(lat * M_PI / 180.0); }

static double box_area(const box_t *b) {
    if (b->maxLat < b->minLat || b->maxLng < b->minLng) return 0.0;
    return (px(b->maxLng) - px(b->minLng)) * (py(b->maxLat) - py(b->minLat));
}

static void box_normalize(box_t *b) {
    double t;
    if (b->minLat > b->maxLat) { t = b->minLat; b->minLat = b->maxLat; b->maxLat = t; }
    if (b->minLng > b->maxLng) { t = b->minLng; b->minLng = b->maxLng; b->maxLng = t; }
}

static box_t make_box(double minLat, double minLng, double maxLat, double maxLng) {
    box_t b = { minLat, minLng, maxLat, maxLng };
    box_normalize(&b);
    return b;
}

static int box_covers_point(const box_t *b, double lat, double lng) {
    return lat >= b->minLat && lat <= b->maxLat && lng >= b->minLng && lng <= b->maxLng;
}

static int box_intersects(const box_t *a, const box_t *b) {
    return a->minLat <= b->maxLat && b->minLat <= a->maxLat && a->minLng <= b->maxLng && b->minLng <= a->maxLng;
}

static box_t box_intersection(const box_t *a, const box_t *b) {
    box_t r = { fmax(a->minLat, b->minLat), fmax(a->minLng, b->minLng), fmin(a->maxLat, b->maxLat), fmin(a->maxLng, b->maxLng) };
    return r;
}

/* Even-odd test of a point against one ring. */
static int ring_contains(const ring_t *r, double lat, double lng) {
    int inside = 0;
    for (int i = 0, j = r->n - 1; i < r->n; j = i++) {
        if (((r->lat[i] > lat) != (r->lat[j] > lat)) &&
            (lng < (r->lng[j] - r->lng[i]) * (lat - r->lat[i]) / (r->lat[j] - r->lat[i]) + r->lng[i])) {
            inside = !inside;
        }
    }
    return inside;
}

static int polygon_contains(const polygon_t *p, double lat, double lng) {
    if (p->nrings == 0 || !ring_contains(&p->rings[0], lat, lng)) return 0;
    for (int i = 1; i < p->nrings; i++) {
        if (ring_contains(&p->rings[i], lat, lng)) return 0;
    }
    return 1;
}

static int mp_contains(const multipolygon_t *m, double lat, double lng) {
    for (int i = 0; i < m->npolys; i++) {
        if (polygon_contains(&m->polys[i], lat, lng)) return 1;
    }
    return 0;
}

/* Sutherland-Hodgman clipping of a ring (in projected x/y) against one edge of a rectangle. */
typedef struct { int n, cap; double *x, *y; } pts_t;

static void pts_add(pts_t *p, double x, double y) {
    if (p->n == p->cap) {
        p->cap = p->cap ? p->cap * 2 : 16;
        p->x = realloc(p->x, p->cap * sizeof(double));
        p->y = realloc(p->y, p->cap * sizeof(double));
    }
    p->x[p->n] = x; p->y[p->n] = y; p->n++;
}

/* side: 0 x >= v, 1 x <= v, 2 y >= v, 3 y <= v */
static int inside_edge(double x, double y, int side, double v) {
    switch (side) {
        case 0: return x >= v;
        case 1: return x <= v;
        case 2: return y >= v;
        default: return y <= v;
    }
}

static void clip_edge(const pts_t *in, pts_t *out, int side, double v) {
    out->n = 0;
    for (int i = 0; i < in->n; i++) {
        double cx = in->x[i], cy = in->y[i];
        double lx = in->x[(i + in->n - 1) % in->n], ly = in->y[(i + in->n - 1) % in->n];
        int cin = inside_edge(cx, cy, side, v), lin = inside_edge(lx, ly, side, v);
        if (cin != lin) {
            double t = (side < 2) ? (v - lx) / (cx - lx) : (v - ly) / (cy - ly);
            pts_add(out, lx + t * (cx - lx), ly + t * (cy - ly));
        }
        if (cin) pts_add(out, cx, cy);
    }
}

static double shoelace(const pts_t *p) {
    double a = 0.0;
    for (int i = 0; i < p->n; i++) {
        int j = (i + 1) % p->n;
        a += p->x[i] * p->y[j] - p->x[j] * p->y[i];
    }
    return fabs(a) / 2.0;
}

/* Area of the part of a ring inside a box; a NULL box gives the whole ring's area. */
static double ring_area_in_box(const ring_t *r, const box_t *b) {
    pts_t a = { 0 }, c = { 0 };
    for (int i = 0; i < r->n; i++) pts_add(&a, px(r->lng[i]), py(r->lat[i]));
    if (b != NULL) {
        clip_edge(&a, &c, 0, px(b->minLng));
        clip_edge(&c, &a, 1, px(b->maxLng));
        clip_edge(&a, &c, 2, py(b->minLat));
        clip_edge(&c, &a, 3, py(b->maxLat));
    }
    double area = a.n >= 3 ? shoelace(&a) : 0.0;
    free(a.x); free(a.y); free(c.x); free(c.y);
    return area;
}

static double mp_area_in_box(const multipolygon_t *m, const box_t *b) {
    double area = 0.0;
    for (int i = 0; i < m->npolys; i++) {
        const polygon_t *p = &m->polys[i];
        for (int k = 0; k < p->nrings; k++) {
            double ra = ring_area_in_box(&p->rings[k], b);
            area += k == 0 ? ra : -ra;
        }
    }
    return area > 0.0 ? area : 0.0;
}

static int mp_intersects_box(const multipolygon_t *m, const box_t *b) {
    if (mp_area_in_box(m, b) > 0.0) return 1;
    /* a degenerate box (a point or a line) has no area: test its corners and the vertices in it */
    if (mp_contains(m, b->minLat, b->minLng) || mp_contains(m, b->maxLat, b->maxLng)) return 1;
    for (int i = 0; i < m->npolys; i++) {
        const ring_t *shell = m->polys[i].nrings > 0 ? &m->polys[i].rings[0] : NULL;
        for (int j = 0; shell != NULL && j < shell->n; j++) {
            if (box_covers_point(b, shell->lat[j], shell->lng[j])) return 1;
        }
    }
    return 0;
}

static int mp_covers_box(const multipolygon_t *m, const box_t *b) {
    double ba = box_area(b);
    if (ba <= 0.0) return mp_contains(m, b->minLat, b->minLng) && mp_contains(m, b->maxLat, b->maxLng);
    return mp_area_in_box(m, b) >= ba * (1.0 - 1e-9);
}

/* WKB reading */
typedef struct { const uint8_t *p, *end; int little; int ok; } reader_t;

static uint32_t read_u32(reader_t *r) {
    if (r->end - r->p < 4) { r->ok = 0; return 0; }
    uint32_t v = r->little
        ? (uint32_t) r->p[0] | (uint32_t) r->p[1] << 8 | (uint32_t) r->p[2] << 16 | (uint32_t) r->p[3] << 24
        : (uint32_t) r->p[3] | (uint32_t) r->p[2] << 8 | (uint32_t) r->p[1] << 16 | (uint32_t) r->p[0] << 24;
    r->p += 4;
    return v;
}

static double read_double(reader_t *r) {
    if (r->end - r->p < 8) { r->ok = 0; return 0.0; }
    uint64_t v = 0;
    for (int i = 0; i < 8; i++) v |= (uint64_t) r->p[r->little ? i : 7 - i] << (8 * i);
    r->p += 8;
    double d;
    memcpy(&d, &v, sizeof d);
    return d;
}

static uint32_t read_header(reader_t *r) {
    if (r->end - r->p < 1) { r->ok = 0; return 0; }
    r->little = *r->p++ == 1;
    return read_u32(r) % 1000;
}

static void read_polygon_body(reader_t *r, polygon_t *poly) {
    uint32_t nrings = read_u32(r);
    if (!r->ok || nrings > (uint32_t) (r->end - r->p) / 4) { r->ok = 0; return; }
    poly->rings = calloc(nrings ? nrings : 1, sizeof(ring_t));
    for (uint32_t i = 0; i < nrings && r->ok; i++) {
        uint32_t n = read_u32(r);
        if (!r->ok || n > (uint32_t) (r->end - r->p) / 16) { r->ok = 0; return; }
        ring_t *ring = &poly->rings[poly->nrings++];
        ring->lat = malloc((n ? n : 1) * sizeof(double));
        ring->lng = malloc((n ? n : 1) * sizeof(double));
        for (uint32_t j = 0; j < n; j++) {
            ring->lng[j] = read_double(r);   /* WKB x */
            ring->lat[j] = read_double(r);   /* WKB y */
        }
        ring->n = (int) n;
    }
}

static void mp_free(multipolygon_t *m) {
    if (m == NULL) return;
    for (int i = 0; i < m->npolys; i++) {
        for (int k = 0; k < m->polys[i].nrings; k++) {
            free(m->polys[i].rings[k].lat);
            free(m->polys[i].rings[k].lng);
        }
        free(m->polys[i].rings);
    }
    free(m->polys);
    free(m);
}

static multipolygon_t *mp_parse(const uint8_t *data, size_t len) {
    reader_t r = { data, data + len, 1, 1 };
    multipolygon_t *m = calloc(1, sizeof(multipolygon_t));
    uint32_t type = read_header(&r);
    if (type == 3) {
        m->polys = calloc(1, sizeof(polygon_t));
        m->npolys = 1;
        read_polygon_body(&r, &m->polys[0]);
    } else if (type == 6) {
        uint32_t n = read_u32(&r);
        if (r.ok && n <= len) {
            m->polys = calloc(n ? n : 1, sizeof(polygon_t));
            for (uint32_t i = 0; i < n && r.ok; i++) {
                if (read_header(&r) != 3) { r.ok = 0; break; }
                read_polygon_body(&r, &m->polys[m->npolys++]);
            }
        } else {
            r.ok = 0;
        }
    } else {
        r.ok = 0;
    }
    if (!r.ok) {
        mp_free(m);
        return NULL;
    }
    return m;
}

#define BOX(ptr) ((box_t *) (intptr_t) (ptr))
#define MP(ptr) ((multipolygon_t *) (intptr_t) (ptr))
#define JBOX(name) Java_com_elbedor_android_lib_wkb_Box_##name
#define JMP(name) Java_com_elbedor_android_lib_wkb_MultiPolygon_##name

JNIEXPORT jlong JNICALL JBOX(nativeBoxCreate)(JNIEnv *env, jobject o, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t *b = malloc(sizeof(box_t));
    *b = make_box(minLat, minLng, maxLat, maxLng);
    return (jlong) (intptr_t) b;
}

JNIEXPORT void JNICALL JBOX(nativeBoxDestroy)(JNIEnv *env, jobject o, jlong ptr) { free(BOX(ptr)); }

JNIEXPORT jboolean JNICALL JBOX(nativeBoxCoversPoint)(JNIEnv *env, jobject o, jlong ptr, jdouble lat, jdouble lng) {
    return (jboolean) box_covers_point(BOX(ptr), lat, lng);
}

JNIEXPORT jboolean JNICALL JBOX(nativeBoxCoversBox)(JNIEnv *env, jobject o, jlong ptr, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t b = make_box(minLat, minLng, maxLat, maxLng);
    return (jboolean) (box_covers_point(BOX(ptr), b.minLat, b.minLng) && box_covers_point(BOX(ptr), b.maxLat, b.maxLng));
}

JNIEXPORT jboolean JNICALL JBOX(nativeBoxIntersectsBox)(JNIEnv *env, jobject o, jlong ptr, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t b = make_box(minLat, minLng, maxLat, maxLng);
    return (jboolean) box_intersects(BOX(ptr), &b);
}

JNIEXPORT void JNICALL JBOX(nativeBoxExpand)(JNIEnv *env, jobject o, jlong ptr, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t b = make_box(minLat, minLng, maxLat, maxLng), *a = BOX(ptr);
    *a = make_box(fmin(a->minLat, b.minLat), fmin(a->minLng, b.minLng), fmax(a->maxLat, b.maxLat), fmax(a->maxLng, b.maxLng));
}

JNIEXPORT void JNICALL JBOX(nativeBoxIntersect)(JNIEnv *env, jobject o, jlong ptr, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t b = make_box(minLat, minLng, maxLat, maxLng);
    *BOX(ptr) = box_intersection(BOX(ptr), &b);
}

JNIEXPORT jdouble JNICALL JBOX(nativeBoxArea)(JNIEnv *env, jobject o, jlong ptr) { return box_area(BOX(ptr)); }

JNIEXPORT jdouble JNICALL JBOX(nativeBoxIntersectionArea)(JNIEnv *env, jobject o, jlong ptr, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t b = make_box(minLat, minLng, maxLat, maxLng);
    box_t i = box_intersection(BOX(ptr), &b);
    return box_area(&i);
}

JNIEXPORT jdouble JNICALL JBOX(nativeBoxGetMinLat)(JNIEnv *env, jobject o, jlong ptr) { return BOX(ptr)->minLat; }
JNIEXPORT jdouble JNICALL JBOX(nativeBoxGetMinLng)(JNIEnv *env, jobject o, jlong ptr) { return BOX(ptr)->minLng; }
JNIEXPORT jdouble JNICALL JBOX(nativeBoxGetMaxLat)(JNIEnv *env, jobject o, jlong ptr) { return BOX(ptr)->maxLat; }
JNIEXPORT jdouble JNICALL JBOX(nativeBoxGetMaxLng)(JNIEnv *env, jobject o, jlong ptr) { return BOX(ptr)->maxLng; }

JNIEXPORT jlong JNICALL JMP(nativeMultiPolygonCreate)(JNIEnv *env, jobject o, jobject buffer) {
    const uint8_t *data = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong len = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : -1;
    multipolygon_t *m = data != NULL && len > 0 ? mp_parse(data, (size_t) len) : NULL;
    if (m == NULL) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        (*env)->ThrowNew(env, iae, "not a WKB (multi)polygon in a direct buffer");
        return 0;
    }
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL JMP(nativeMultiPolygonDestroy)(JNIEnv *env, jobject o, jlong ptr) { mp_free(MP(ptr)); }

JNIEXPORT jboolean JNICALL JMP(nativeMultiPolygonCoversPoint)(JNIEnv *env, jobject o, jlong ptr, jdouble lat, jdouble lng) {
    return (jboolean) mp_contains(MP(ptr), lat, lng);
}

JNIEXPORT jboolean JNICALL JMP(nativeMultiPolygonCoversBox)(JNIEnv *env, jobject o, jlong ptr, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t b = make_box(minLat, minLng, maxLat, maxLng);
    return (jboolean) mp_covers_box(MP(ptr), &b);
}

JNIEXPORT jboolean JNICALL JMP(nativeMultiPolygonIntersectsBox)(JNIEnv *env, jobject o, jlong ptr, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t b = make_box(minLat, minLng, maxLat, maxLng);
    return (jboolean) mp_intersects_box(MP(ptr), &b);
}

JNIEXPORT jdouble JNICALL JMP(nativeMultiPolygonArea)(JNIEnv *env, jobject o, jlong ptr) { return mp_area_in_box(MP(ptr), NULL); }

JNIEXPORT jdouble JNICALL JMP(nativeMultiPolygonIntersectionArea)(JNIEnv *env, jobject o, jlong ptr, jdouble minLat, jdouble minLng, jdouble maxLat, jdouble maxLng) {
    box_t b = make_box(minLat, minLng, maxLat, maxLng);
    return mp_area_in_box(MP(ptr), &b);
}

/* Every ring of every polygon as a double[] of lat, lng pairs. */
JNIEXPORT jobject JNICALL JMP(nativeMultiPolygonRings)(JNIEnv *env, jobject o, jlong ptr) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID ctor = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jobject list = (*env)->NewObject(env, listClass, ctor);
    multipolygon_t *m = MP(ptr);
    for (int i = 0; i < m->npolys; i++) {
        for (int k = 0; k < m->polys[i].nrings; k++) {
            ring_t *r = &m->polys[i].rings[k];
            double *pairs = malloc((2 * r->n + 1) * sizeof(double));
            for (int j = 0; j < r->n; j++) { pairs[2 * j] = r->lat[j]; pairs[2 * j + 1] = r->lng[j]; }
            jdoubleArray arr = (*env)->NewDoubleArray(env, 2 * r->n);
            (*env)->SetDoubleArrayRegion(env, arr, 0, 2 * r->n, pairs);
            (*env)->CallBooleanMethod(env, list, add, arr);
            (*env)->DeleteLocalRef(env, arr);
            free(pairs);
        }
    }
    return list;
}

JNIEXPORT void JNICALL Java_com_elbedor_android_lib_wkb_CrashTester_nativeCrash(JNIEnv *env, jobject o) {
    abort();
}
