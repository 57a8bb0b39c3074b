/*
 * Stand-in for libflylog, the logger's native library that FLyLogLib loads
 * (com.ixrenix.apaas.flylogserver.FLyLogLib): the members FlyLogServer calls.
 * Each record (one JSON object) is appended as one line to <logDir>/<yyyy-mm-dd>.log;
 * the log server can't be had, so nothing is uploaded. compress/decompress use zlib.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <time.h>
#include <unistd.h>
#include <zlib.h>

#define FN(name) Java_com_ixrenix_apaas_flylogserver_FLyLogLib_##name

typedef struct {
    char *dir;
    char *endpoint;
    int print_inner_log;
    jlong last_wait_ms;
} flylog;

static char *string_field(JNIEnv *env, jobject config, jclass cls, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring value = id ? (jstring) (*env)->GetObjectField(env, config, id) : NULL;
    if (value == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static jlong now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jstring JNICALL FN(version)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.0-standin zlib/" ZLIB_VERSION);
}

JNIEXPORT jlong JNICALL FN(initC)(JNIEnv *env, jobject self, jobject config) {
    jclass cls = (*env)->GetObjectClass(env, config);
    char *dir = string_field(env, config, cls, "logDir");
    if (dir == NULL) return 0;
    flylog *log = calloc(1, sizeof(flylog));
    log->dir = dir;
    log->endpoint = string_field(env, config, cls, "endpoint");
    jfieldID print = (*env)->GetFieldID(env, cls, "printInnerLog", "Z");
    log->print_inner_log = print && (*env)->GetBooleanField(env, config, print);
    if (log->print_inner_log)
        fprintf(stderr, "flylog: logging to %s, endpoint %s (no upload)\n", log->dir,
                log->endpoint ? log->endpoint : "-");
    return (jlong) (intptr_t) log;
}

JNIEXPORT void JNICALL FN(destoryC)(JNIEnv *env, jobject self, jlong handle) {
    flylog *log = (flylog *) (intptr_t) handle;
    if (log == NULL) return;
    free(log->dir);
    free(log->endpoint);
    free(log);
}

/* Appends the record as one line under an exclusive lock; false on any failure. */
static jboolean append(JNIEnv *env, jlong handle, jstring json) {
    flylog *log = (flylog *) (intptr_t) handle;
    if (log == NULL || json == NULL) return JNI_FALSE;
    char path[4096];
    time_t t = time(NULL);
    struct tm day;
    localtime_r(&t, &day);
    snprintf(path, sizeof path, "%s/%04d-%02d-%02d.log", log->dir, day.tm_year + 1900,
             day.tm_mon + 1, day.tm_mday);
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0600);
    if (fd < 0) return JNI_FALSE;
    jlong start = now_ms();
    flock(fd, LOCK_EX);
    log->last_wait_ms = now_ms() - start;
    const char *chars = (*env)->GetStringUTFChars(env, json, NULL);
    size_t n = strlen(chars);
    char *line = malloc(n + 1);
    memcpy(line, chars, n);
    line[n] = '\n';
    (*env)->ReleaseStringUTFChars(env, json, chars);
    ssize_t written = write(fd, line, n + 1);
    free(line);
    flock(fd, LOCK_UN);
    close(fd);
    if (log->print_inner_log) fprintf(stderr, "flylog: %zd bytes to %s\n", written, path);
    return written == (ssize_t) (n + 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(addLogC)(JNIEnv *env, jobject self, jlong handle, jstring json) {
    return append(env, handle, json);
}

JNIEXPORT jboolean JNICALL FN(sendLogC)(JNIEnv *env, jobject self, jlong handle, jstring json) {
    return append(env, handle, json);
}

/* How long (ms) the last record waited for the log file's lock. */
JNIEXPORT jlong JNICALL FN(getLastWaitTime)(JNIEnv *env, jobject self, jlong handle) {
    flylog *log = (flylog *) (intptr_t) handle;
    return log ? log->last_wait_ms : 0;
}

static jbyteArray to_array(JNIEnv *env, const Bytef *data, uLong size) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) size);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize) size, (const jbyte *) data);
    return out;
}

static void fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
}

JNIEXPORT jbyteArray JNICALL FN(compress)(JNIEnv *env, jobject self, jbyteArray buffer) {
    if (buffer == NULL) { fail(env, "null buffer"); return NULL; }
    jsize n = (*env)->GetArrayLength(env, buffer);
    jbyte *in = (*env)->GetByteArrayElements(env, buffer, NULL);
    uLongf size = compressBound(n);
    Bytef *out = malloc(size);
    int rc = compress2(out, &size, (const Bytef *) in, n, Z_DEFAULT_COMPRESSION);
    (*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
    jbyteArray result = rc == Z_OK ? to_array(env, out, size) : NULL;
    free(out);
    if (rc != Z_OK) fail(env, zError(rc));
    return result;
}

JNIEXPORT jbyteArray JNICALL FN(decompress)(JNIEnv *env, jobject self, jbyteArray buffer) {
    if (buffer == NULL) { fail(env, "null buffer"); return NULL; }
    jsize n = (*env)->GetArrayLength(env, buffer);
    jbyte *in = (*env)->GetByteArrayElements(env, buffer, NULL);
    z_stream zs;
    memset(&zs, 0, sizeof zs);
    inflateInit(&zs);
    zs.next_in = (Bytef *) in;
    zs.avail_in = (uInt) n;
    uLong cap = n * 4 + 64, size = 0;
    Bytef *out = malloc(cap);
    int rc;
    do {
        if (size == cap) out = realloc(out, cap *= 2);
        zs.next_out = out + size;
        zs.avail_out = (uInt) (cap - size);
        rc = inflate(&zs, Z_NO_FLUSH);
        size = cap - zs.avail_out;
    } while (rc == Z_OK);
    inflateEnd(&zs);
    (*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
    jbyteArray result = rc == Z_STREAM_END ? to_array(env, out, size) : NULL;
    free(out);
    if (rc != Z_STREAM_END) fail(env, rc == Z_BUF_ERROR ? "truncated zlib data" : "bad zlib data");
    return result;
}
