/*
 * Plain stand-in for libtotk_setup, the game-data preparation library that
 * com.torvovik.totk.setup.NativeSetup loads. It does no decryption and no game-data processing.
 * It checks the inputs it is handed (paths or descriptors) for existence, readability and a
 * plausible shape, reports every stage to the Java listener in bytes, writes install.json after
 * each stage and leaves the files InstallState checks: romfs.bin as a sparse file of the exact
 * size, the three patched modules, the runtime tables, a shader pack and the companion index.
 * A move copies sparsely and checks the copy; cancel() makes a running run or move return code
 * "cancelled". JSON is read and written through the JVM's org.json classes.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define ROMFS_SIZE 17052625232LL
/* Paths and messages are cut at their buffer sizes, far beyond any real path. */
#pragma GCC diagnostic ignored "-Wformat-truncation"

#define MAX_PARTS 64
#define MSG 600

/* Set by cancel(); cleared when a run or move ends, so a cancel that comes before the call
 * starts is not lost. */
static volatile int cancel_requested;

/* ---- org.json through JNI; each entry point opens a local frame for the references ---- */

static int thrown(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jclass c = (*env)->GetObjectClass(env, o);
    jobject r = (*env)->CallObjectMethodV(env, o, (*env)->GetMethodID(env, c, name, sig), args);
    va_end(args);
    (*env)->DeleteLocalRef(env, c);
    return thrown(env) ? NULL : r;
}

static jobject json_new(JNIEnv *env, const char *cls, const char *text) {
    jclass c = (*env)->FindClass(env, cls);
    jobject r = text
        ? (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V"),
                            (*env)->NewStringUTF(env, text))
        : (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    return thrown(env) ? NULL : r;
}

static jstring js(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static jobject obj(JNIEnv *env, jobject o, const char *key) {
    return o ? call(env, o, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;", js(env, key)) : NULL;
}

static jobject arr(JNIEnv *env, jobject o, const char *key) {
    return o ? call(env, o, "optJSONArray", "(Ljava/lang/String;)Lorg/json/JSONArray;", js(env, key)) : NULL;
}

static int len(JNIEnv *env, jobject a) {
    if (!a) return 0;
    jclass c = (*env)->GetObjectClass(env, a);
    int n = (*env)->CallIntMethod(env, a, (*env)->GetMethodID(env, c, "length", "()I"));
    (*env)->DeleteLocalRef(env, c);
    return thrown(env) ? 0 : n;
}

static jobject at(JNIEnv *env, jobject a, int i) {
    return a ? call(env, a, "optJSONObject", "(I)Lorg/json/JSONObject;", i) : NULL;
}

static void utf(JNIEnv *env, jstring s, char *out, size_t cap) {
    out[0] = 0;
    if (!s) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, cap, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static char *str(JNIEnv *env, jobject o, const char *key, char *out, size_t cap) {
    out[0] = 0;
    if (o) utf(env, call(env, o, "optString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
                         js(env, key), js(env, "")), out, cap);
    return out;
}

static long long num(JNIEnv *env, jobject o, const char *key, long long fallback) {
    if (!o) return fallback;
    jclass c = (*env)->GetObjectClass(env, o);
    jlong v = (*env)->CallLongMethod(env, o, (*env)->GetMethodID(env, c, "optLong", "(Ljava/lang/String;J)J"),
                                     js(env, key), (jlong) fallback);
    (*env)->DeleteLocalRef(env, c);
    return thrown(env) ? fallback : v;
}

static int flag(JNIEnv *env, jobject o, const char *key) {
    if (!o) return 0;
    jclass c = (*env)->GetObjectClass(env, o);
    int v = (*env)->CallBooleanMethod(env, o, (*env)->GetMethodID(env, c, "optBoolean", "(Ljava/lang/String;)Z"),
                                      js(env, key));
    (*env)->DeleteLocalRef(env, c);
    return !thrown(env) && v;
}

static void put(JNIEnv *env, jobject o, const char *key, jobject value) {
    jobject r = call(env, o, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;", js(env, key), value);
    if (r) (*env)->DeleteLocalRef(env, r);
}

static void put_s(JNIEnv *env, jobject o, const char *key, const char *v) { put(env, o, key, js(env, v)); }

static void put_b(JNIEnv *env, jobject o, const char *key, int v) {
    jobject r = call(env, o, "put", "(Ljava/lang/String;Z)Lorg/json/JSONObject;", js(env, key), (jboolean) (v != 0));
    if (r) (*env)->DeleteLocalRef(env, r);
}

static void put_l(JNIEnv *env, jobject o, const char *key, long long v) {
    jobject r = call(env, o, "put", "(Ljava/lang/String;J)Lorg/json/JSONObject;", js(env, key), (jlong) v);
    if (r) (*env)->DeleteLocalRef(env, r);
}

static void append(JNIEnv *env, jobject a, jobject value) {
    jobject r = call(env, a, "put", "(Ljava/lang/Object;)Lorg/json/JSONArray;", value);
    if (r) (*env)->DeleteLocalRef(env, r);
}

static jstring text(JNIEnv *env, jobject o) { return call(env, o, "toString", "()Ljava/lang/String;"); }

static jstring failure(JNIEnv *env, const char *stage, const char *code, const char *message) {
    jobject r = json_new(env, "org/json/JSONObject", NULL);
    put_b(env, r, "ok", 0);
    put_s(env, r, "stage", stage);
    put_s(env, r, "code", code);
    put_s(env, r, "message", message);
    return text(env, r);
}

/* ---- progress ---- */

struct progress {
    JNIEnv *env;
    jobject listener;
    const char *stage;
    long long done, total, reported;
};

static void report(struct progress *p, const char *detail) {
    JNIEnv *env = p->env;
    if (!p->listener) return;
    jclass c = (*env)->GetObjectClass(env, p->listener);
    jmethodID m = (*env)->GetMethodID(env, c, "onProgress", "(Ljava/lang/String;JJLjava/lang/String;)V");
    jstring stage = js(env, p->stage), words = js(env, detail);
    (*env)->CallVoidMethod(env, p->listener, m, stage, (jlong) p->done, (jlong) p->total, words);
    thrown(env);
    (*env)->DeleteLocalRef(env, stage);
    (*env)->DeleteLocalRef(env, words);
    (*env)->DeleteLocalRef(env, c);
    p->reported = p->done;
}

/* ---- files ---- */

static int mkdirs(const char *path) {
    char buf[4096];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *s = buf + 1; *s; s++) {
        if (*s != '/') continue;
        *s = 0;
        if (mkdir(buf, 0700) && errno != EEXIST) return -1;
        *s = '/';
    }
    return mkdir(buf, 0700) && errno != EEXIST ? -1 : 0;
}

static int write_all(int fd, const void *data, size_t n, off_t at) {
    for (size_t off = 0; off < n;) {
        ssize_t w = pwrite(fd, (const char *) data + off, n - off, at + off);
        if (w < 0) { if (errno == EINTR) continue; return -1; }
        off += w;
    }
    return 0;
}

/* Writes a whole file under a temporary name and renames it into place. */
static int put_file(const char *dir, const char *name, const void *data, size_t n) {
    char path[4096], tmp[4200];
    if (mkdirs(dir)) return -1;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    int fd = open(tmp, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd < 0) return -1;
    int rc = write_all(fd, data, n, 0);
    if (close(fd) || rc) { unlink(tmp); return -1; }
    return rename(tmp, path);
}

/* Copies length bytes from in at from to out at to, data extents only, so holes stay holes.
 * Returns 0, -1 with errno set, or -2 when cancelled. */
static int copy_sparse(int in, off_t from, long long length, int out, off_t to, struct progress *p) {
    const size_t size = 1 << 20;
    char *buf = malloc(size);
    off_t pos = from, end = from + length;
    long long base = p->done;
    int rc = buf ? 0 : -1;
    while (!rc && pos < end) {
        if (cancel_requested) { rc = -2; break; }
        off_t data = lseek(in, pos, SEEK_DATA), hole;
        if (data < 0 && errno == ENXIO) break;
        if (data < 0) { data = pos; hole = end; }
        else hole = lseek(in, data, SEEK_HOLE);
        if (data >= end) break;
        if (hole < 0 || hole > end) hole = end;
        for (off_t a = data; !rc && a < hole;) {
            if (cancel_requested) { rc = -2; break; }
            size_t n = hole - a < (off_t) size ? (size_t) (hole - a) : size;
            ssize_t r = pread(in, buf, n, a);
            if (r < 0 && errno == EINTR) continue;
            if (r <= 0) { if (r == 0) errno = EIO; rc = -1; break; }
            if (write_all(out, buf, r, to + (a - from))) { rc = -1; break; }
            a += r;
            p->done = base + (a - from);
            if (p->done - p->reported >= (64LL << 20)) report(p, "");
        }
        pos = hole;
    }
    int saved = errno;
    free(buf);
    errno = saved;
    if (!rc) p->done = base + length;
    return rc;
}

static long long tree_size(const char *path) {
    struct stat st;
    if (lstat(path, &st)) return 0;
    if (!S_ISDIR(st.st_mode)) return S_ISREG(st.st_mode) ? st.st_size : 0;
    long long total = 0;
    DIR *d = opendir(path);
    struct dirent *e;
    while (d && (e = readdir(d))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char child[4096];
        snprintf(child, sizeof child, "%s/%s", path, e->d_name);
        total += tree_size(child);
    }
    if (d) closedir(d);
    return total;
}

/* Removes a file or folder; links are removed, never followed. */
static int remove_tree(const char *path) {
    struct stat st;
    if (lstat(path, &st)) return errno == ENOENT ? 0 : -1;
    if (!S_ISDIR(st.st_mode)) return unlink(path);
    DIR *d = opendir(path);
    struct dirent *e;
    int rc = d ? 0 : -1;
    while (d && (e = readdir(d))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char child[4096];
        snprintf(child, sizeof child, "%s/%s", path, e->d_name);
        if (remove_tree(child)) rc = -1;
    }
    if (d) closedir(d);
    return rmdir(path) ? -1 : rc;
}

/* Copies a file or folder sparsely and checks each copied file's size. */
static int copy_tree(const char *from, const char *to, struct progress *p) {
    struct stat st;
    if (lstat(from, &st)) return errno == ENOENT ? 0 : -1;
    if (S_ISDIR(st.st_mode)) {
        if (mkdirs(to)) return -1;
        DIR *d = opendir(from);
        struct dirent *e;
        int rc = d ? 0 : -1;
        while (!rc && (e = readdir(d))) {
            if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
            char child_from[4096], child_to[4096];
            snprintf(child_from, sizeof child_from, "%s/%s", from, e->d_name);
            snprintf(child_to, sizeof child_to, "%s/%s", to, e->d_name);
            rc = copy_tree(child_from, child_to, p);
        }
        if (d) closedir(d);
        return rc;
    }
    if (!S_ISREG(st.st_mode)) return 0;
    int in = open(from, O_RDONLY), out = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    int rc = in < 0 || out < 0 ? -1 : copy_sparse(in, 0, st.st_size, out, 0, p);
    if (!rc && ftruncate(out, st.st_size)) rc = -1;
    struct stat copied;
    if (!rc && (fstat(out, &copied) || copied.st_size != st.st_size)) { errno = EIO; rc = -1; }
    int saved = errno;
    if (in >= 0) close(in);
    if (out >= 0 && close(out) && !rc) rc = -1; else errno = saved;
    return rc;
}

/* ---- inputs ---- */

struct input {
    char name[256], path[4096];
    int fd;
    long long size;
};

struct inputs {
    struct input romfs[MAX_PARTS], exefs[8], base, update, keys;
    int romfs_n, exefs_n, has_base, has_update, has_keys;
};

static void read_item(JNIEnv *env, jobject o, struct input *in) {
    str(env, o, "name", in->name, sizeof in->name);
    str(env, o, "path", in->path, sizeof in->path);
    in->fd = (int) num(env, o, "fd", -1);
    in->size = num(env, o, "size", -1);
}

static void read_inputs(JNIEnv *env, jobject request, struct inputs *in) {
    memset(in, 0, sizeof *in);
    jobject sources = obj(env, request, "inputs");
    jobject list = arr(env, sources, "romfs");
    for (int i = 0; i < len(env, list) && in->romfs_n < MAX_PARTS; i++)
        read_item(env, at(env, list, i), &in->romfs[in->romfs_n++]);
    list = arr(env, sources, "exefs");
    for (int i = 0; i < len(env, list) && in->exefs_n < 8; i++)
        read_item(env, at(env, list, i), &in->exefs[in->exefs_n++]);
    jobject one;
    if ((one = obj(env, sources, "base"))) { read_item(env, one, &in->base); in->has_base = 1; }
    if ((one = obj(env, sources, "update"))) { read_item(env, one, &in->update); in->has_update = 1; }
    if ((one = obj(env, sources, "keys"))) { read_item(env, one, &in->keys); in->has_keys = 1; }
}

static const char *route_of(const struct inputs *in) {
    return in->has_base || in->has_update || in->has_keys ? "containers" : "decrypted";
}

/* A descriptor to read the input from: its own, or a new one for a path (*owned set). */
static int in_fd(const struct input *in, int *owned) {
    *owned = in->path[0] != 0;
    return *owned ? open(in->path, O_RDONLY) : in->fd;
}

/* Reads up to n bytes at offset; returns the count, or -1 when the input cannot be read. */
static ssize_t head(const struct input *in, void *buf, size_t n, off_t offset, long long *size) {
    int owned, fd = in_fd(in, &owned);
    struct stat st;
    if (fd < 0 || fstat(fd, &st)) { if (owned && fd >= 0) close(fd); return -1; }
    if (size) *size = st.st_size;
    ssize_t r = pread(fd, buf, n, offset);
    if (owned) close(fd);
    return r;
}

static const char *EXEFS[] = {"main", "sdk", "subsdk0"};

static const struct input *exefs_file(const struct inputs *in, const char *name) {
    for (int i = 0; i < in->exefs_n; i++) if (!strcmp(in->exefs[i].name, name)) return &in->exefs[i];
    return NULL;
}

/* Checks one role. Returns 1 when it passes (what filled), 0 when it fails (problem and code
 * filled), -1 when the role is missing or incomplete. */
static int check(const struct inputs *in, const char *role, char *what, char *problem, const char **code) {
    char buf[65536];
    long long size = 0;
    *code = "hash_mismatch";
    if (!strcmp(role, "romfs")) {
        if (!in->romfs_n) return -1;
        long long total = 0;
        for (int i = 0; i < in->romfs_n; i++) {
            unsigned char h[8] = {0};
            if (head(&in->romfs[i], h, 8, 0, &size) < 0) {
                snprintf(problem, MSG, "Cannot read %s: %s", in->romfs[i].name, strerror(errno));
                *code = "missing_input";
                return 0;
            }
            total += size;
            // A RomFS starts with its header size, 0x50, as a little-endian 64-bit number.
            if (i == 0 && memcmp(h, "\x50\0\0\0\0\0\0\0", 8)) {
                snprintf(problem, MSG, "%s is not a RomFS image", in->romfs[i].name);
                return 0;
            }
        }
        if (total != ROMFS_SIZE) {
            snprintf(problem, MSG, "%lld bytes; the 1.4.3 RomFS has %lld", total, ROMFS_SIZE);
            return 0;
        }
        snprintf(what, 256, in->romfs_n > 1 ? "RomFS in %d parts" : "RomFS image", in->romfs_n);
        return 1;
    }
    if (!strcmp(role, "exefs")) {
        for (int i = 0; i < 3; i++) {
            const struct input *file = exefs_file(in, EXEFS[i]);
            if (!file) return -1;
            ssize_t r = head(file, buf, 4, 0, NULL);
            if (r < 0) { snprintf(problem, MSG, "Cannot read %s: %s", file->name, strerror(errno)); *code = "missing_input"; return 0; }
            if (r < 4 || memcmp(buf, "NSO0", 4)) { snprintf(problem, MSG, "%s is not an NSO file", file->name); return 0; }
        }
        snprintf(what, 256, "main, sdk, subsdk0");
        return 1;
    }
    const struct input *file = !strcmp(role, "base") ? (in->has_base ? &in->base : NULL)
        : !strcmp(role, "update") ? (in->has_update ? &in->update : NULL) : (in->has_keys ? &in->keys : NULL);
    if (!file) return -1;
    ssize_t r = head(file, buf, sizeof buf - 1, 0, NULL);
    if (r < 0) { snprintf(problem, MSG, "Cannot read %s: %s", file->name, strerror(errno)); *code = "missing_input"; return 0; }
    buf[r] = 0;
    if (!strcmp(role, "keys")) {
        // prod.keys is text: "name = hex" lines, and decrypting needs header_key (32 bytes).
        char *line = strstr(buf, "header_key");
        int hex = 0;
        if (line && (line == buf || line[-1] == '\n') && (line = strchr(line, '='))) {
            for (line++; *line == ' ' || *line == '\t'; line++) {}
            while (hex < 64 && strchr("0123456789abcdefABCDEF", line[hex]) && line[hex]) hex++;
        }
        if (hex < 64) { snprintf(problem, MSG, "No header_key in %s", file->name); *code = "bad_keys"; return 0; }
        snprintf(what, 256, "prod.keys");
        return 1;
    }
    // An NSP is a PFS0 archive; an XCI carries "HEAD" at 0x100.
    int nsp = r >= 4 && !memcmp(buf, "PFS0", 4), xci = r >= 0x104 && !memcmp(buf + 0x100, "HEAD", 4);
    if (nsp || (xci && !strcmp(role, "base"))) { snprintf(what, 256, nsp ? "NSP" : "XCI"); return 1; }
    snprintf(problem, MSG, "%s is not %s", file->name, !strcmp(role, "base") ? "an XCI or NSP" : "an NSP");
    return 0;
}

/* ---- install.json ---- */

struct setup {
    JNIEnv *env;
    jobject install, listener;
    char game[4096];
};

/* The record of one stage, or with a null name the "stages" object; made when missing. */
static jobject stage_of(struct setup *s, const char *name) {
    JNIEnv *env = s->env;
    jobject stages = obj(env, s->install, "stages");
    if (!stages) { stages = json_new(env, "org/json/JSONObject", NULL); put(env, s->install, "stages", stages); }
    if (!name) return stages;
    jobject stage = obj(env, stages, name);
    if (!stage) { stage = json_new(env, "org/json/JSONObject", NULL); put(env, stages, name, stage); }
    return stage;
}

static int done(struct setup *s, const char *name) {
    return flag(s->env, obj(s->env, obj(s->env, s->install, "stages"), name), "done");
}

static int save_install(struct setup *s) {
    static const char *core[] = {"code", "romfs", "index", "fonts", "shaders"};
    int playable = 1;
    for (int i = 0; i < 5; i++) playable &= done(s, core[i]);
    put_b(s->env, s->install, "playable", playable);
    char json[1 << 16];
    utf(s->env, text(s->env, s->install), json, sizeof json);
    return put_file(s->game, "install.json", json, strlen(json));
}

static jobject load_install(JNIEnv *env, const char *game) {
    char path[4200], json[1 << 16];
    snprintf(path, sizeof path, "%s/install.json", game);
    int fd = open(path, O_RDONLY);
    ssize_t n = fd < 0 ? -1 : pread(fd, json, sizeof json - 1, 0);
    if (fd >= 0) close(fd);
    jobject install = NULL;
    if (n > 0) { json[n] = 0; install = json_new(env, "org/json/JSONObject", json); }
    return install ? install : json_new(env, "org/json/JSONObject", NULL);
}

/* ---- stages ---- */

static int copy_input(const struct input *in, const char *dir, const char *name, struct progress *p) {
    char path[4200];
    if (mkdirs(dir)) return -1;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    int owned, fd = in_fd(in, &owned), out = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    struct stat st;
    int rc = fd < 0 || out < 0 || fstat(fd, &st) ? -1 : copy_sparse(fd, 0, st.st_size, out, 0, p);
    int saved = errno;
    if (owned && fd >= 0) close(fd);
    if (out >= 0) close(out);
    errno = saved;
    return rc;
}

/* Runs one stage; 0 when done, -1 with errno on a failure, -2 when cancelled. */
static int run_stage(struct setup *s, const char *name, jobject request, const struct inputs *in,
                     struct progress *p, long long *variants) {
    JNIEnv *env = s->env;
    char dir[4200], line[512];
    int decrypted = !strcmp(route_of(in), "decrypted");
    if (!strcmp(name, "code")) {
        snprintf(dir, sizeof dir, "%s/rewritten/v143", s->game);
        if (!decrypted) {
            // Nothing is decrypted here: each module records where it would come from.
            p->total = in->update.size;
            for (int i = 0; i < 3; i++) {
                int n = snprintf(line, sizeof line, "%s from %s\n", EXEFS[i], in->update.name);
                char file[64];
                snprintf(file, sizeof file, "%s.patched.bin", EXEFS[i]);
                if (put_file(dir, file, line, n)) return -1;
            }
            p->done = p->total;
            return 0;
        }
        for (int i = 0; i < 3; i++) p->total += exefs_file(in, EXEFS[i])->size;
        report(p, "");
        for (int i = 0; i < 3; i++) {
            char file[64];
            snprintf(file, sizeof file, "%s.patched.bin", EXEFS[i]);
            int rc = copy_input(exefs_file(in, EXEFS[i]), dir, file, p);
            if (rc) return rc;
        }
        return 0;
    }
    if (!strcmp(name, "romfs")) {
        snprintf(dir, sizeof dir, "%s/extracted/v143/romfs", s->game);
        char path[4300];
        snprintf(path, sizeof path, "%s/romfs.bin", dir);
        int out = mkdirs(dir) ? -1 : open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600), rc = out < 0 ? -1 : 0;
        p->total = ROMFS_SIZE;
        report(p, "");
        long long offset = 0;
        // The parts are joined in order; a containers route has nothing decrypted to copy.
        for (int i = 0; decrypted && !rc && i < in->romfs_n; i++) {
            int owned, fd = in_fd(&in->romfs[i], &owned);
            struct stat st;
            rc = fd < 0 || fstat(fd, &st) ? -1 : copy_sparse(fd, 0, st.st_size, out, offset, p);
            if (!rc) offset += st.st_size;
            if (owned && fd >= 0) close(fd);
        }
        if (!rc && ftruncate(out, ROMFS_SIZE)) rc = -1;
        if (out >= 0) close(out);
        p->done = rc ? p->done : ROMFS_SIZE;
        return rc;
    }
    if (!strcmp(name, "index")) {
        char path[4300];
        struct stat st;
        snprintf(path, sizeof path, "%s/extracted/v143/romfs/romfs.bin", s->game);
        if (stat(path, &st)) return -1;
        if (st.st_size != ROMFS_SIZE) { errno = EIO; return -1; }
        int n = snprintf(line, sizeof line, "romfs.bin %lld\n", (long long) st.st_size);
        snprintf(dir, sizeof dir, "%s/game-data/v143", s->game);
        p->total = p->done = n;
        return put_file(dir, "runtime-tables.bin", line, n);
    }
    if (!strcmp(name, "fonts")) {
        jobject font = at(env, arr(env, request, "fonts"), 0);
        char font_name[256];
        int fd = (int) num(env, font, "fd", -1);
        long long offset = num(env, font, "offset", 0), length = num(env, font, "length", 0);
        // Without the bundled font the game falls back to its own, so the stage still ends.
        if (fd < 0 || length <= 0) return 0;
        str(env, font, "name", font_name, sizeof font_name);
        snprintf(dir, sizeof dir, "%s/game-data/v143/fonts", s->game);
        char path[4600];
        snprintf(path, sizeof path, "%s/%s", dir, font_name[0] ? font_name : "font.ttf");
        int out = mkdirs(dir) ? -1 : open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
        p->total = length;
        int rc = out < 0 ? -1 : copy_sparse(fd, offset, length, out, 0, p);
        if (out >= 0) close(out);
        return rc;
    }
    if (!strcmp(name, "shaders")) {
        // A TOTKVKP1 pack: a 32-byte header with the record count at 16, then 104-byte records
        // whose name ends the first 84 bytes. The old pack stays until the new one is renamed in.
        unsigned char pack[32 + 104] = "TOTKVKP1";
        pack[16] = 1;
        snprintf((char *) pack + 32, 84, "seed.spv");
        snprintf(dir, sizeof dir, "%s/shaders/v143", s->game);
        p->total = p->done = sizeof pack;
        *variants = 1;
        return put_file(dir, "seed.vkpack", pack, sizeof pack);
    }
    if (!strcmp(name, "companion")) {
        const char *index = "{\"generator\":5,\"defaultLanguage\":\"USen\",\"languages\":[\"USen\"]}";
        snprintf(dir, sizeof dir, "%s/companion", s->game);
        p->total = p->done = strlen(index);
        return put_file(dir, "index.json", index, strlen(index));
    }
    errno = EINVAL;
    return -1;
}

static jstring setup(JNIEnv *env, jobject request, jobject listener) {
    static const char *all[] = {"code", "romfs", "index", "fonts", "shaders", "companion"};
    struct setup s = {env, NULL, listener, ""};
    struct inputs in;
    char names[8][32], what[256], problem[MSG], message[MSG];
    const char *code;
    str(env, request, "gameDir", s.game, sizeof s.game);
    if (!s.game[0]) return failure(env, "inspect", "missing_input", "no gameDir in the request");
    read_inputs(env, request, &in);
    s.install = load_install(env, s.game);

    jobject list = arr(env, request, "stages");
    int count = list ? len(env, list) : 6, full = list == NULL;
    if (count > 8) count = 8;
    for (int i = 0; i < count; i++) {
        if (full) snprintf(names[i], 32, "%s", all[i]);
        else utf(env, call(env, list, "optString", "(I)Ljava/lang/String;", i), names[i], 32);
    }
    // A full run continues from the last finished stage; named stages are built again.
    int wanted[8], inputs_needed = 0;
    for (int i = 0; i < count; i++) {
        wanted[i] = !full || !done(&s, names[i]);
        if (wanted[i] && (!strcmp(names[i], "code") || !strcmp(names[i], "romfs"))) inputs_needed = 1;
    }

    if (inputs_needed) {
        struct progress p = {env, listener, "inspect", 0, 0, 0};
        for (int i = 0; i < in.romfs_n; i++) p.total += in.romfs[i].size;
        for (int i = 0; i < in.exefs_n; i++) p.total += in.exefs[i].size;
        p.total += in.base.size + in.update.size + in.keys.size;
        const char **roles = in.has_base || in.has_update || in.has_keys
            ? (const char *[]) {"base", "update", "keys"} : (const char *[]) {"romfs", "exefs", ""};
        report(&p, "");
        for (int i = 0; i < 3 && roles[i][0]; i++) {
            int r = check(&in, roles[i], what, problem, &code);
            if (r < 0) snprintf(problem, sizeof problem, "%s is missing", roles[i]), code = "missing_input";
            if (r <= 0) { report(&p, "failed"); return failure(env, "inspect", code, problem); }
        }
        p.done = p.total;
        report(&p, "done");
        put_s(env, s.install, "route", route_of(&in));
    }
    put_l(env, s.install, "format", 1);
    put_s(env, s.install, "game", "totk");
    put_s(env, s.install, "version", "v143");
    put_l(env, s.install, "setup_version", 1);
    if (mkdirs(s.game) || save_install(&s))
        return failure(env, "inspect", errno == ENOSPC ? "no_space" : "io", strerror(errno));

    for (int i = 0; i < count; i++) {
        if (!wanted[i]) continue;
        struct progress p = {env, listener, names[i], 0, 0, 0};
        if (cancel_requested) return failure(env, names[i], "cancelled", "cancelled before this step");
        if (!strcmp(names[i], "companion") && flag(env, request, "skipCompanion")) {
            jobject skipped = json_new(env, "org/json/JSONObject", NULL);
            put_b(env, skipped, "skipped", 1);
            put(env, stage_of(&s, NULL), names[i], skipped);
            save_install(&s);
            report(&p, "skipped");
            continue;
        }
        long long variants = 0;
        int rc = run_stage(&s, names[i], request, &in, &p, &variants);
        if (rc == -2) return failure(env, names[i], "cancelled", "cancelled during this step");
        if (rc) {
            const char *why = errno == ENOSPC ? "no_space" : "io";
            snprintf(message, sizeof message, "%s: %s", names[i], strerror(errno));
            // A stage built before keeps its done mark: its old outputs are still in place.
            jobject stage = stage_of(&s, names[i]);
            put_s(env, stage, "code", why);
            put_s(env, stage, "error", message);
            save_install(&s);
            report(&p, "failed");
            return failure(env, names[i], why, message);
        }
        jobject fresh = json_new(env, "org/json/JSONObject", NULL);
        put_b(env, fresh, "done", 1);
        if (variants) put_l(env, fresh, "variants", variants);
        put(env, stage_of(&s, NULL), names[i], fresh);
        if (save_install(&s))
            return failure(env, names[i], errno == ENOSPC ? "no_space" : "io", strerror(errno));
        report(&p, "done");
    }
    jobject reply = json_new(env, "org/json/JSONObject", NULL);
    put_b(env, reply, "ok", 1);
    put_s(env, reply, "route", str(env, s.install, "route", what, sizeof what));
    return text(env, reply);
}

/* ---- JNI entry points ---- */

static const char *GAME_DATA[] = {"install.json", ".import", "rewritten", "game-data", "extracted",
                                  "shaders", "companion", ".move"};

/* Parses the request and runs the job inside a local frame that takes every reference it makes. */
static jstring start(JNIEnv *env, jstring json, jobject listener, const char *stage,
                     jstring (*job)(JNIEnv *, jobject, jobject)) {
    char request_text[1 << 16];
    if ((*env)->PushLocalFrame(env, 4096)) return NULL;
    utf(env, json, request_text, sizeof request_text);
    jobject request = json_new(env, "org/json/JSONObject", request_text);
    jstring reply = request ? job(env, request, listener)
        : failure(env, stage, "internal", "the request is not JSON");
    return (*env)->PopLocalFrame(env, reply);
}

/* Checks the chosen inputs without changing anything. */
static jstring inspect(JNIEnv *env, jobject request, jobject listener) {
    char what[256], problem[MSG];
    jobject reply = json_new(env, "org/json/JSONObject", NULL);
    jobject items = json_new(env, "org/json/JSONArray", NULL), need = json_new(env, "org/json/JSONArray", NULL);
    struct inputs in;
    read_inputs(env, request, &in);
    const char *decrypted[] = {"romfs", "exefs"}, *containers[] = {"base", "update", "keys"};
    int containers_route = !strcmp(route_of(&in), "containers"), ok = 1;
    for (int i = 0; i < (containers_route ? 3 : 2); i++) {
        const char *role = containers_route ? containers[i] : decrypted[i], *code;
        int r = check(&in, role, what, problem, &code);
        if (r < 0) { append(env, need, js(env, role)); ok = 0; continue; }
        jobject row = json_new(env, "org/json/JSONObject", NULL);
        put_s(env, row, "role", role);
        put_b(env, row, "ok", r);
        put_s(env, row, r ? "what" : "problem", r ? what : problem);
        append(env, items, row);
        ok &= r;
    }
    put_b(env, reply, "ok", ok);
    put_s(env, reply, "route", route_of(&in));
    put(env, reply, "items", items);
    put(env, reply, "need", need);
    return text(env, reply);
}

JNIEXPORT jstring JNICALL Java_com_torvovik_totk_setup_NativeSetup_inspect(JNIEnv *env, jclass cls, jstring json) {
    return start(env, json, NULL, "inspect", inspect);
}

JNIEXPORT jstring JNICALL Java_com_torvovik_totk_setup_NativeSetup_run(JNIEnv *env, jclass cls, jstring json, jobject listener) {
    jstring reply = cancel_requested ? failure(env, "inspect", "cancelled", "cancelled before the start")
        : start(env, json, listener, "inspect", setup);
    cancel_requested = 0;
    return reply;
}

/* What a move copies, install.json last: a copy without it is not an install. */
static const char *MOVED[] = {"rewritten", "game-data", "extracted", "shaders", "companion", "driver.so",
                              "totk.env", "install.json"};

static jstring move(JNIEnv *env, jobject request, jobject listener) {
    char from[4096], to[4096], from_path[4300], to_path[4300], message[MSG];
    str(env, request, "from", from, sizeof from);
    str(env, request, "to", to, sizeof to);
    if (!from[0] || !to[0]) return failure(env, "move", "internal", "from and to are needed");
    struct progress p = {env, listener, "move", 0, 0, 0};
    // Holes are not copied, so only the blocks the data really uses must fit.
    long long used = 0;
    for (int i = 0; i < 8; i++) {
        struct stat st;
        snprintf(from_path, sizeof from_path, "%s/%s", from, MOVED[i]);
        p.total += tree_size(from_path);
        if (!lstat(from_path, &st) && !S_ISDIR(st.st_mode)) used += st.st_blocks * 512LL;
    }
    struct statvfs vfs;
    if (mkdirs(to)) return failure(env, "move", errno == EACCES ? "access" : "io", strerror(errno));
    if (!statvfs(to, &vfs) && (long long) (vfs.f_bavail * vfs.f_frsize) < used)
        return failure(env, "move", "no_space", "not enough free space at the target");
    // The marker names the source while the copy is incomplete.
    if (put_file(to, ".move", from, strlen(from))) return failure(env, "move", "io", strerror(errno));
    report(&p, "");
    int rc = 0;
    for (int i = 0; !rc && i < 8; i++) {
        snprintf(from_path, sizeof from_path, "%s/%s", from, MOVED[i]);
        snprintf(to_path, sizeof to_path, "%s/%s", to, MOVED[i]);
        rc = copy_tree(from_path, to_path, &p);
    }
    if (rc) {
        int error = errno;
        for (int i = 0; i < 8; i++) { snprintf(to_path, sizeof to_path, "%s/%s", to, MOVED[i]); remove_tree(to_path); }
        snprintf(to_path, sizeof to_path, "%s/.move", to);
        unlink(to_path);
        if (rc == -2) return failure(env, "move", "cancelled", "the partial copy was removed");
        snprintf(message, sizeof message, "copy to %s: %s", to, strerror(error));
        report(&p, "failed");
        return failure(env, "move", error == ENOSPC ? "no_space" : error == EACCES ? "access" : "io", message);
    }
    snprintf(to_path, sizeof to_path, "%s/.move", to);
    unlink(to_path);
    report(&p, "done");
    jobject reply = json_new(env, "org/json/JSONObject", NULL);
    put_b(env, reply, "ok", 1);
    put_s(env, reply, "stage", "move");
    return text(env, reply);
}

JNIEXPORT jstring JNICALL Java_com_torvovik_totk_setup_NativeSetup_move(JNIEnv *env, jclass cls, jstring json, jobject listener) {
    jstring reply = cancel_requested ? failure(env, "move", "cancelled", "cancelled before the start")
        : start(env, json, listener, "move", move);
    cancel_requested = 0;
    return reply;
}

JNIEXPORT jstring JNICALL Java_com_torvovik_totk_setup_NativeSetup_removeGameData(JNIEnv *env, jclass cls, jstring dir) {
    char game[4096], path[4300], message[MSG] = "";
    utf(env, dir, game, sizeof game);
    if (!game[0]) return NULL;
    int removed = 0;
    for (int i = 0; i < 8; i++) {
        snprintf(path, sizeof path, "%s/%s", game, GAME_DATA[i]);
        struct stat st;
        if (lstat(path, &st)) continue;
        if (remove_tree(path)) snprintf(message, sizeof message, "%s: %s", path, strerror(errno));
        else removed++;
    }
    jobject reply = json_new(env, "org/json/JSONObject", NULL);
    put_b(env, reply, "ok", !message[0]);
    if (!message[0]) snprintf(message, sizeof message, "removed %d entries from %s", removed, game);
    put_s(env, reply, "message", message);
    return text(env, reply);
}

JNIEXPORT void JNICALL Java_com_torvovik_totk_setup_NativeSetup_cancel(JNIEnv *env, jclass cls) {
    cancel_requested = 1;
}
