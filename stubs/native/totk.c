/*
 * Stand-in for libtotk, the game itself: TotkActivity's natives and the companion bridge
 * (companion/CompanionNative). It plays no game; it keeps the game's side of the files it shares
 * with the app and a small game state for the second screen.
 *
 * The game starts when TotkActivity's onCreate asks for the feedback layers (the first game
 * native each activity calls; the stand-in host calls no ANativeActivity_onCreate). From then on
 * it holds state/game.lock with an open-file-description lock, which the JVM's own tryLock sees
 * as contended, removes state/game-starting, and answers state/close-request with
 * "<id>\nclosed\n" in state/close-response, letting the lock go and removing state/game-starting,
 * as the game's process ending would. When the game loses focus it saves into
 * SaveManager.saveRoot and bumps state/save-generation. settings.env switches the companion
 * (TOTK_COMPANION) and the feedback layers (TOTK_RUMBLE, TOTK_GYRO). What reaches the game (text,
 * motion, focus, transform hints) is written to totk.log. The app's files dir comes from the
 * Application's getFilesDir, through JNI.
 *
 * Companion snapshot:
 * {"schema":1,"seq":N,"status":"ready"|"starting",
 *  "player":{"pos":[x,y,z],"layer":"Ground","heading":deg},
 *  "pouch":{"weapons":[{"actor":id,"count":n},...],"bows":[...],"arrows":[...],"shields":[...],
 *           "armor":[...],"materials":[...],"food":[...],"zonai":[...],"keyItems":[...]},
 *  "pouchGen":G,"partition":0,"actionState":"idle",
 *  "map":{"pins":[{"x":..,"y":..,"z":..,"type":..}],"stamps":[{"x":..,"z":..,"type":..}]}}
 * A "use" request takes one of the item at its slot (arrows count after the bows, as on the
 * bows tab); an item used up leaves the pouch.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static char files[PATH_MAX];   /* files dir of the running game; "" when none runs */
static int lock_fd = -1;
static unsigned run;           /* bumped on every start and stop; a closer thread serves one run */
static int active;             /* the game had focus */

#define CATEGORIES 9
#define SLOTS 8
static const char *category[CATEGORIES] = {"weapons", "bows", "arrows", "shields", "armor",
                                           "materials", "food", "zonai", "keyItems"};
struct item { char actor[40]; int count; };
static struct item pouch[CATEGORIES][SLOTS];
static int pouch_size[CATEGORIES];
static long pouch_gen, seq;
static int action_seq, last_action;
static char last_state[16], last_reason[64];

static void path(char *out, const char *dir, const char *name) {
    snprintf(out, PATH_MAX, "%s/%s", dir, name);
}

/* Appends one line to totk.log, the game's log. Called with mutex held. */
static void note(const char *format, ...) {
    char file[PATH_MAX];
    FILE *log;
    va_list args;
    if (!files[0]) return;
    path(file, files, "totk.log");
    if (!(log = fopen(file, "a"))) return;
    va_start(args, format);
    vfprintf(log, format, args);
    va_end(args);
    fputc('\n', log);
    fclose(log);
}

/* Writes a file whole, through a temporary file and a rename. */
static int write_atomic(const char *file, const char *text) {
    char tmp[PATH_MAX];
    FILE *out;
    snprintf(tmp, sizeof tmp, "%s.tmp", file);
    if (!(out = fopen(tmp, "w"))) return -1;
    fputs(text, out);
    if (fclose(out) != 0) return -1;
    return rename(tmp, file);
}

static jobject files_object(JNIEnv *env) {
    jclass thread = (*env)->FindClass(env, "android/app/ActivityThread");
    jobject app = NULL, dir = NULL;
    if (thread) {
        jmethodID current = (*env)->GetStaticMethodID(env, thread, "currentApplication",
                                                      "()Landroid/app/Application;");
        if (current) app = (*env)->CallStaticObjectMethod(env, thread, current);
    }
    if (app && !(*env)->ExceptionCheck(env)) {
        jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app),
                                            "getFilesDir", "()Ljava/io/File;");
        if (get) dir = (*env)->CallObjectMethod(env, app, get);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return dir;
}

/* The path of a java.io.File into out; 0 when there is none. */
static int file_path(JNIEnv *env, jobject file, char *out) {
    jmethodID get;
    jstring text;
    const char *chars;
    if (!file) return 0;
    get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file), "getPath",
                              "()Ljava/lang/String;");
    text = get ? (*env)->CallObjectMethod(env, file, get) : NULL;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (!text) return 0;
    chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(out, PATH_MAX, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return 1;
}

/* Whether settings.env in dir sets key to 1. */
static int setting(const char *dir, const char *key) {
    char file[PATH_MAX], line[512];
    size_t length = strlen(key);
    int on = 0;
    FILE *in;
    path(file, dir, "settings.env");
    if (!(in = fopen(file, "r"))) return 0;
    while (fgets(line, sizeof line, in)) {
        if (!strncmp(line, key, length) && line[length] == '=') on = line[length + 1] == '1';
    }
    fclose(in);
    return on;
}

static void fill(int c, const char *actor, int count) {
    struct item *item = &pouch[c][pouch_size[c]++];
    snprintf(item->actor, sizeof item->actor, "%s", actor);
    item->count = count;
}

/* The state a new game starts with. */
static void new_game(void) {
    memset(pouch_size, 0, sizeof pouch_size);
    fill(0, "Weapon_Sword_A", 1);
    fill(0, "Weapon_Spear_A", 1);
    fill(1, "Weapon_Bow_A", 1);
    fill(2, "Obj_Arrow_A", 20);
    fill(3, "Weapon_Shield_A", 1);
    fill(4, "Armor_Head_A", 1);
    fill(5, "Obj_FireFruit", 5);
    fill(5, "Obj_Mushroom_A", 2);
    fill(6, "Item_FishRoast", 3);
    fill(7, "SpObj_X_A_01", 2);
    fill(8, "Obj_Map_A", 1);
    pouch_gen = 1;
    last_action = 0;
}

/* Stops the running game and lets the lock go. Called with mutex held. */
static void stop(void) {
    if (lock_fd >= 0) close(lock_fd);
    lock_fd = -1;
    files[0] = 0;
    run++;
}

/* Polls state/close-request of one run and answers the first request. */
static void *closer(void *arg) {
    unsigned mine = (unsigned) (size_t) arg;
    char request[PATH_MAX], response[PATH_MAX], id[256], answer[300];
    for (;;) {
        FILE *in;
        struct timespec pause = {0, 50 * 1000000};
        nanosleep(&pause, NULL);
        pthread_mutex_lock(&mutex);
        if (run != mine) break;
        path(request, files, "state/close-request");
        id[0] = 0;
        if ((in = fopen(request, "r"))) {
            if (!fgets(id, sizeof id, in)) id[0] = 0;
            fclose(in);
        }
        id[strcspn(id, "\n")] = 0;
        if (id[0]) {
            path(response, files, "state/close-response");
            snprintf(answer, sizeof answer, "%s\nclosed\n", id);
            write_atomic(response, answer);
            note("closed on request %s", id);
            /* The game's process ends on a device, so no start marker outlives it. */
            path(request, files, "state/game-starting");
            unlink(request);
            stop();
            break;
        }
        pthread_mutex_unlock(&mutex);
    }
    pthread_mutex_unlock(&mutex);
    return NULL;
}

/* Starts the game for the app's files dir, unless it already runs there. */
static void start(JNIEnv *env) {
    char dir[PATH_MAX], file[PATH_MAX];
    struct flock lock = {.l_type = F_WRLCK, .l_whence = SEEK_SET};
    pthread_t thread;
    int fd;
    if (!file_path(env, files_object(env), dir)) return;
    pthread_mutex_lock(&mutex);
    if (strcmp(dir, files) != 0) {
        stop();
        path(file, dir, "state");
        mkdir(file, 0700);
        path(file, dir, "state/game.lock");
        fd = open(file, O_RDWR | O_CREAT | O_CLOEXEC, 0600);
        if (fd >= 0 && fcntl(fd, F_OFD_SETLK, &lock) == 0) {
            lock_fd = fd;
            snprintf(files, sizeof files, "%s", dir);
            path(file, dir, "state/game-starting");
            unlink(file);
            new_game();
            active = 0;
            note("game started");
            if (pthread_create(&thread, NULL, closer, (void *) (size_t) run) == 0) {
                pthread_detach(thread);
            }
        } else if (fd >= 0) {
            close(fd);
        }
    }
    pthread_mutex_unlock(&mutex);
}

/* Makes a folder and the folders above it. */
static void mkdirs(const char *dir) {
    char part[PATH_MAX], *slash = part;
    snprintf(part, sizeof part, "%s", dir);
    while ((slash = strchr(slash + 1, '/'))) {
        *slash = 0;
        mkdir(part, 0700);
        *slash = '/';
    }
    mkdir(part, 0700);
}

static void save_file(const char *root, const char *name, const char *text) {
    char file[PATH_MAX];
    path(file, root, name);
    write_atomic(file, text);
}

/* Writes the game's save into the live save folder and publishes a new save generation. Called
 * with mutex held. */
static void save(const char *root) {
    char file[PATH_MAX], text[2048];
    long generation = 0;
    int c, i, used = 0;
    FILE *in;
    path(file, files, "state/save-busy");
    write_atomic(file, "");
    path(file, root, "slot_00");
    mkdirs(file);
    path(file, files, "state/save-busy");
    for (c = 0; c < CATEGORIES; c++) {
        for (i = 0; i < pouch_size[c]; i++) {
            used += snprintf(text + used, sizeof text - used, "%s %d\n", pouch[c][i].actor,
                             pouch[c][i].count);
        }
    }
    save_file(root, "slot_00/progress.sav", text);
    save_file(root, "slot_00/caption.sav", "Autosave\n");
    save_file(root, "option.sav", "rumble=1\n");
    unlink(file);
    path(file, files, "state/save-generation");
    if ((in = fopen(file, "r"))) {
        if (fscanf(in, "%ld", &generation) != 1) generation = 0;
        fclose(in);
    }
    snprintf(text, sizeof text, "%ld\n", generation + 1);
    write_atomic(file, text);
    note("saved generation %ld in %s", generation + 1, root);
}

JNIEXPORT jint JNICALL Java_com_torvovik_totk_TotkActivity_nativeFeedbackEnabled(JNIEnv *env,
                                                                                jclass type) {
    int mask = 0;
    start(env);
    pthread_mutex_lock(&mutex);
    if (files[0]) mask = setting(files, "TOTK_RUMBLE") | setting(files, "TOTK_GYRO") << 1;
    pthread_mutex_unlock(&mutex);
    return mask;
}

JNIEXPORT void JNICALL Java_com_torvovik_totk_TotkActivity_nativeGameFocus(
        JNIEnv *env, jclass type, jboolean focus, jboolean input) {
    char root[PATH_MAX];
    int saves = 0;
    pthread_mutex_lock(&mutex);
    saves = files[0] && active && !focus;
    active = focus;
    note("focus active=%d input=%d", focus, input);
    pthread_mutex_unlock(&mutex);
    if (!saves) return;
    /* The live save folder is SaveManager's; it is asked outside the lock. */
    jclass manager = (*env)->FindClass(env, "com/torvovik/totk/setup/SaveManager");
    jmethodID method = manager ? (*env)->GetStaticMethodID(env, manager, "saveRoot",
                                                           "(Ljava/io/File;)Ljava/io/File;")
                               : NULL;
    jobject dir = method ? (*env)->CallStaticObjectMethod(env, manager, method,
                                                          files_object(env)) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        dir = NULL;
    }
    if (!file_path(env, dir, root)) return;
    pthread_mutex_lock(&mutex);
    if (files[0]) save(root);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_com_torvovik_totk_TotkActivity_nativeGameInputFocus(
        JNIEnv *env, jclass type, jboolean focused) {
    pthread_mutex_lock(&mutex);
    note("input focus %d", focused);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_com_torvovik_totk_TotkActivity_nativeMotionLive(
        JNIEnv *env, jclass type, jboolean live, jstring source) {
    const char *name = source ? (*env)->GetStringUTFChars(env, source, NULL) : NULL;
    pthread_mutex_lock(&mutex);
    note("motion %s %s", live ? "live" : "off", name ? name : "");
    pthread_mutex_unlock(&mutex);
    if (name) (*env)->ReleaseStringUTFChars(env, source, name);
}

JNIEXPORT void JNICALL Java_com_torvovik_totk_TotkActivity_nativeMotion(
        JNIEnv *env, jclass type, jfloat ax, jfloat ay, jfloat az, jfloat gx, jfloat gy,
        jfloat gz) {
    pthread_mutex_lock(&mutex);
    note("motion %.3f %.3f %.3f %.3f %.3f %.3f", ax, ay, az, gx, gy, gz);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_com_torvovik_totk_TotkActivity_nativeTextInputDone(
        JNIEnv *env, jclass type, jlong handle, jbyteArray value) {
    char text[1024] = "";
    jsize length = value ? (*env)->GetArrayLength(env, value) : 0;
    if (length >= (jsize) sizeof text) length = sizeof text - 1;
    if (value) (*env)->GetByteArrayRegion(env, value, 0, length, (jbyte *) text);
    text[length] = 0;
    pthread_mutex_lock(&mutex);
    if (value) note("text %lld %s", (long long) handle, text);
    else note("text %lld cancelled", (long long) handle);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_com_torvovik_totk_TotkActivity_nativePresentTransformHint(
        JNIEnv *env, jclass type, jlong epoch, jint hint) {
    pthread_mutex_lock(&mutex);
    note("transform hint %lld %d", (long long) epoch, hint);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jboolean JNICALL Java_com_torvovik_totk_companion_CompanionNative_nativeEnabled(
        JNIEnv *env, jclass type) {
    char dir[PATH_MAX];
    return file_path(env, files_object(env), dir) && setting(dir, "TOTK_COMPANION");
}

JNIEXPORT jstring JNICALL Java_com_torvovik_totk_companion_CompanionNative_snapshot(
        JNIEnv *env, jclass type, jint full) {
    char text[4096];
    int used, c, i;
    pthread_mutex_lock(&mutex);
    seq++;
    if (!files[0]) {
        snprintf(text, sizeof text, "{\"schema\":1,\"seq\":%ld,\"status\":\"starting\"}", seq);
        pthread_mutex_unlock(&mutex);
        return (*env)->NewStringUTF(env, text);
    }
    used = snprintf(text, sizeof text,
                    "{\"schema\":1,\"seq\":%ld,\"status\":\"ready\","
                    "\"player\":{\"pos\":[120.5,31,-250.25],\"layer\":\"Ground\",\"heading\":90},"
                    "\"pouch\":{", seq);
    for (c = 0; c < CATEGORIES; c++) {
        used += snprintf(text + used, sizeof text - used, "%s\"%s\":[", c ? "," : "",
                         category[c]);
        for (i = 0; i < pouch_size[c]; i++) {
            used += snprintf(text + used, sizeof text - used, "%s{\"actor\":\"%s\",\"count\":%d}",
                             i ? "," : "", pouch[c][i].actor, pouch[c][i].count);
        }
        used += snprintf(text + used, sizeof text - used, "]");
    }
    snprintf(text + used, sizeof text - used,
             "},\"pouchGen\":%ld,\"partition\":0,\"actionState\":\"idle\","
             "\"map\":{\"pins\":[{\"x\":300,\"z\":-400,\"type\":\"Blue\"},"
             "{\"x\":-150,\"y\":900,\"z\":200,\"type\":\"Yellow\"}],"
             "\"stamps\":[{\"x\":50,\"z\":60,\"type\":\"Star\"}]}}", pouch_gen);
    pthread_mutex_unlock(&mutex);
    return (*env)->NewStringUTF(env, text);
}

/* An item action: action, category, slot on its tab, actor, partition and pouch generation. */
JNIEXPORT jint JNICALL Java_com_torvovik_totk_companion_CompanionNative_request(
        JNIEnv *env, jclass type, jstring action, jstring kind, jint slot, jstring actor,
        jint partition, jlong generation) {
    const char *verb = action ? (*env)->GetStringUTFChars(env, action, NULL) : NULL;
    const char *name = kind ? (*env)->GetStringUTFChars(env, kind, NULL) : NULL;
    const char *id = actor ? (*env)->GetStringUTFChars(env, actor, NULL) : NULL;
    int c = 0, answer;
    pthread_mutex_lock(&mutex);
    while (name && c < CATEGORIES && strcmp(name, category[c]) != 0) c++;
    /* Arrows share the bows tab and count after the bows. */
    if (c == 2) slot -= pouch_size[1];
    if (!verb || strcmp(verb, "use") != 0) answer = -3;
    else if (!files[0]) answer = -2;
    else if (!name || c == CATEGORIES || slot < 0 || slot >= pouch_size[c] || !id
             || strcmp(id, pouch[c][slot].actor) != 0) answer = -4;
    else if (partition != 0 || generation != pouch_gen) answer = -2;
    else {
        if (--pouch[c][slot].count == 0) {
            memmove(&pouch[c][slot], &pouch[c][slot + 1],
                    (pouch_size[c] - slot - 1) * sizeof pouch[c][0]);
            pouch_size[c]--;
        }
        pouch_gen++;
        answer = last_action = ++action_seq;
        snprintf(last_state, sizeof last_state, "done");
        snprintf(last_reason, sizeof last_reason, "used %s", id);
        note("used %s", id);
    }
    pthread_mutex_unlock(&mutex);
    if (verb) (*env)->ReleaseStringUTFChars(env, action, verb);
    if (name) (*env)->ReleaseStringUTFChars(env, kind, name);
    if (id) (*env)->ReleaseStringUTFChars(env, actor, id);
    return answer;
}

JNIEXPORT jstring JNICALL Java_com_torvovik_totk_companion_CompanionNative_result(
        JNIEnv *env, jclass type, jint request) {
    char text[160];
    pthread_mutex_lock(&mutex);
    if (request <= 0 || request != last_action) {
        pthread_mutex_unlock(&mutex);
        return NULL;
    }
    snprintf(text, sizeof text, "{\"seq\":%d,\"state\":\"%s\",\"reason\":\"%s\"}", request,
             last_state, last_reason);
    pthread_mutex_unlock(&mutex);
    return (*env)->NewStringUTF(env, text);
}
