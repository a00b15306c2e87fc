/*
 * Stand-in for the game's native runtime, libmiveno_native_host. The real library is an AOT
 * WebAssembly engine that runs the Unity game and renders it; it is not rebuilt here. This one
 * keeps its JNI surface and does plain work from its arguments: it reads the files that it is
 * given and reports their sizes and SHA-256, draws a small frame from the game data, and runs
 * sessions that count the frames they present and record the pointer events and game inputs they
 * receive. It draws nothing on the Surface and plays no audio.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FRAME_WIDTH 64
#define FRAME_HEIGHT 36
#define FRAME_BYTES (FRAME_WIDTH * FRAME_HEIGHT * 3)
#define MAX_EVENTS 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
/* Diagnostics running, the newest session id, and the session not yet released (0: none). */
static int tests;
static jlong last_id, live;
static int stopped, muted;
static long frames, pointer_total, input_total;
static long long last_frame;
static int pointers[MAX_EVENTS][3], inputs[MAX_EVENTS][3];

typedef struct {
    long long bytes;
    char sha256[65];
    unsigned char head[FRAME_BYTES];
    size_t head_bytes;
} Read;

static long long now_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static void stage(const char *progress, const char *format, long long value) {
    FILE *file = fopen(progress, "a");
    if (!file) return;
    fprintf(file, format, value);
    fputc('\n', file);
    fclose(file);
}

static jobject sha256_new(JNIEnv *env) {
    jclass type = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID get = (*env)->GetStaticMethodID(env, type, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    return (*env)->CallStaticObjectMethod(env, type, get, (*env)->NewStringUTF(env, "SHA-256"));
}

static void sha256_update(JNIEnv *env, jobject digest, const unsigned char *bytes, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, digest), "update", "([B)V");
    (*env)->CallVoidMethod(env, digest, update, array);
    (*env)->DeleteLocalRef(env, array);
}

static void sha256_hex(JNIEnv *env, jobject digest, char hex[65]) {
    jmethodID finish = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, digest), "digest", "()[B");
    jbyteArray array = (*env)->CallObjectMethod(env, digest, finish);
    jbyte bytes[32];
    (*env)->GetByteArrayRegion(env, array, 0, 32, bytes);
    for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
}

/* Reads a whole file: its size, SHA-256 and first bytes. Throws IOException when it cannot. */
static int read_file(JNIEnv *env, jstring path, Read *out) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!file) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Native runtime could not read a file");
        return 0;
    }
    jobject digest = sha256_new(env);
    unsigned char buffer[65536];
    size_t count;
    out->bytes = 0;
    out->head_bytes = 0;
    while ((count = fread(buffer, 1, sizeof buffer, file)) > 0) {
        size_t take = sizeof out->head - out->head_bytes < count ? sizeof out->head - out->head_bytes : count;
        memcpy(out->head + out->head_bytes, buffer, take);
        out->head_bytes += take;
        sha256_update(env, digest, buffer, (jsize) count);
        out->bytes += count;
    }
    fclose(file);
    sha256_hex(env, digest, out->sha256);
    return 1;
}

/* Writes native-game-frame.ppm beside the progress file: the game data's bytes as RGB pixels. */
static int render(JNIEnv *env, const char *progress, const Read *game, char sha256[65]) {
    unsigned char ppm[32 + FRAME_BYTES];
    int header = sprintf((char *) ppm, "P6\n%d %d\n255\n", FRAME_WIDTH, FRAME_HEIGHT);
    for (int i = 0; i < FRAME_BYTES; i++) {
        ppm[header + i] = game->head_bytes ? game->head[i % game->head_bytes] : 0;
    }
    char path[4096];
    const char *slash = strrchr(progress, '/');
    snprintf(path, sizeof path, "%.*snative-game-frame.ppm", slash ? (int) (slash - progress + 1) : 0, progress);
    FILE *file = fopen(path, "wb");
    if (!file || fwrite(ppm, 1, header + FRAME_BYTES, file) != (size_t) (header + FRAME_BYTES)) {
        if (file) fclose(file);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Native runtime could not write the frame");
        return 0;
    }
    fclose(file);
    jobject digest = sha256_new(env);
    sha256_update(env, digest, ppm, header + FRAME_BYTES);
    sha256_hex(env, digest, sha256);
    return 1;
}

static jstring run_test(JNIEnv *env, const char *test, jstring aot, jstring progress, jstring data, int draw) {
    pthread_mutex_lock(&lock);
    tests++;
    pthread_mutex_unlock(&lock);
    const char *log = (*env)->GetStringUTFChars(env, progress, NULL);
    char out[1024], frame[65];
    Read code, game;
    jstring result = NULL;
    stage(log, "reading AOT file", 0);
    if (read_file(env, aot, &code)) {
        stage(log, "AOT file read: %lld bytes", code.bytes);
        int length = snprintf(out, sizeof out, "{\"test\":\"%s\",\"aot_bytes\":%lld,\"aot_sha256\":\"%s\"",
                test, code.bytes, code.sha256);
        int ok = 1;
        if (data) {
            stage(log, "reading game data", 0);
            ok = read_file(env, data, &game);
            if (ok) {
                stage(log, "game data read: %lld bytes", game.bytes);
                length += snprintf(out + length, sizeof out - length,
                        ",\"game_data_bytes\":%lld,\"game_data_sha256\":\"%s\"", game.bytes, game.sha256);
            }
        }
        if (ok && draw && (ok = render(env, log, &game, frame))) {
            stage(log, "game frame rendered", 0);
            length += snprintf(out + length, sizeof out - length, ",\"rendered_game_frame\":true,"
                    "\"graphics\":{\"capture\":{\"width\":%d,\"height\":%d,\"sha256\":\"%s\"}}",
                    FRAME_WIDTH, FRAME_HEIGHT, frame);
        }
        if (ok) {
            snprintf(out + length, sizeof out - length, "}");
            stage(log, "done", 0);
            result = (*env)->NewStringUTF(env, out);
        }
    }
    (*env)->ReleaseStringUTFChars(env, progress, log);
    pthread_mutex_lock(&lock);
    tests--;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jstring JNICALL Java_dev_miveno_nativehost_MainActivity_runSmokeNative(
        JNIEnv *env, jclass type, jstring aot, jstring progress) {
    return run_test(env, "small-aot", aot, progress, NULL, 0);
}

JNIEXPORT jstring JNICALL Java_dev_miveno_nativehost_MainActivity_runProbeNative(
        JNIEnv *env, jclass type, jstring aot, jstring progress, jstring data) {
    return run_test(env, "unity-aot-filesystem", aot, progress, data, 0);
}

JNIEXPORT jstring JNICALL Java_dev_miveno_nativehost_MainActivity_runGraphicsNative(
        JNIEnv *env, jclass type, jstring aot, jstring progress, jstring data) {
    return run_test(env, "unity-native-gles", aot, progress, data, 1);
}

JNIEXPORT jboolean JNICALL Java_dev_miveno_nativehost_MainActivity_isNativeBusy(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jboolean busy = tests > 0 || live != 0;
    pthread_mutex_unlock(&lock);
    return busy;
}

/* A new session id, or 0 while an earlier session is not released. */
JNIEXPORT jlong JNICALL Java_dev_miveno_nativehost_GameActivity_createSessionNative(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jlong id = 0;
    if (!live) {
        id = live = ++last_id;
        stopped = muted = 0;
        frames = pointer_total = input_total = 0;
        last_frame = now_ms();
    }
    pthread_mutex_unlock(&lock);
    return id;
}

static void events(char *out, size_t size, size_t *length, const char *name, int list[][3], long total) {
    *length += snprintf(out + *length, size - *length, ",\"%s\":%ld,\"%s_received\":[", name, total, name);
    for (long i = 0; i < total && i < MAX_EVENTS; i++) {
        *length += snprintf(out + *length, size - *length, "%s[%d,%d,%d]", i ? "," : "",
                list[i][0], list[i][1], list[i][2]);
    }
    *length += snprintf(out + *length, size - *length, "]");
}

/* Presents frames until the session is stopped, then reports what the session received. */
JNIEXPORT jstring JNICALL Java_dev_miveno_nativehost_GameActivity_runLiveNative(JNIEnv *env, jclass type,
        jlong id, jobject surface, jstring unity, jstring progress, jstring data) {
    Read code, game;
    const char *log = (*env)->GetStringUTFChars(env, progress, NULL);
    stage(log, "live session %lld started", id);
    if (!read_file(env, unity, &code) || !read_file(env, data, &game)) {
        (*env)->ReleaseStringUTFChars(env, progress, log);
        return NULL;
    }
    stage(log, "AOT file and game data read: %lld bytes", code.bytes + game.bytes);
    size_t size = 65536, length;
    char *out = malloc(size);
    pthread_mutex_lock(&lock);
    while (live == id && !stopped) {
        frames++;
        last_frame = now_ms();
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += 16 * 1000000;
        if (until.tv_nsec >= 1000000000) { until.tv_sec++; until.tv_nsec -= 1000000000; }
        pthread_cond_timedwait(&wake, &lock, &until);
    }
    length = snprintf(out, size, "{\"session\":%lld,\"aot_bytes\":%lld,\"game_data_sha256\":\"%s\","
            "\"presented_frames\":%ld,\"audio_muted\":%s", (long long) id, code.bytes, game.sha256, frames,
            muted ? "true" : "false");
    events(out, size, &length, "pointer_events", pointers, pointer_total);
    events(out, size, &length, "game_inputs", inputs, input_total);
    snprintf(out + length, size - length, "}");
    long presented = frames;
    pthread_mutex_unlock(&lock);
    stage(log, "live session stopped after %lld frames", presented);
    (*env)->ReleaseStringUTFChars(env, progress, log);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_dev_miveno_nativehost_GameActivity_statusNative(JNIEnv *env, jclass type, jlong id) {
    char out[256];
    pthread_mutex_lock(&lock);
    if (id == live) {
        snprintf(out, sizeof out, "{\"presented_frames\":%ld,\"last_frame_age_ms\":%lld,\"stopped\":%s}",
                frames, now_ms() - last_frame, stopped ? "true" : "false");
    } else {
        snprintf(out, sizeof out, "{\"presented_frames\":0,\"last_frame_age_ms\":0,\"stopped\":true}");
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_dev_miveno_nativehost_GameActivity_stopSessionNative(JNIEnv *env, jclass type, jlong id) {
    pthread_mutex_lock(&lock);
    if (id == live) stopped = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_dev_miveno_nativehost_GameActivity_releaseSessionNative(JNIEnv *env, jclass type, jlong id) {
    pthread_mutex_lock(&lock);
    if (id == live) live = 0;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

static jboolean record(jlong id, int list[][3], long *total, int a, int b, int c) {
    pthread_mutex_lock(&lock);
    jboolean accepted = id == live && !stopped;
    if (accepted) {
        if (*total < MAX_EVENTS) {
            list[*total][0] = a;
            list[*total][1] = b;
            list[*total][2] = c;
        }
        (*total)++;
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT jboolean JNICALL Java_dev_miveno_nativehost_GameActivity_pointerNative(JNIEnv *env, jclass type,
        jlong id, jint kind, jint x, jint y) {
    return record(id, pointers, &pointer_total, kind, x, y);
}

JNIEXPORT jboolean JNICALL Java_dev_miveno_nativehost_GameActivity_gameInputNative(JNIEnv *env, jclass type,
        jlong id, jint kind, jint code, jint action) {
    return record(id, inputs, &input_total, kind, code, action);
}

JNIEXPORT void JNICALL Java_dev_miveno_nativehost_GameActivity_audioMutedNative(JNIEnv *env, jclass type,
        jlong id, jboolean value) {
    pthread_mutex_lock(&lock);
    if (id == live) muted = value;
    pthread_mutex_unlock(&lock);
}
