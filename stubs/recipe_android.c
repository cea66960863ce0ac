/*
 * Stand-in for the native library recipe_android, which is not to be had. Only memberRequest:
 * it POSTs the licence and account as JSON to path on the member server whose host:port the
 * environment variable RECIPE_MEMBER_SERVER gives, and returns the response body; when it
 * can't, it throws java.io.IOException.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Writes value as a JSON string at out and returns the end. */
static char *quote(char *out, const char *value) {
    *out++ = '"';
    for (; *value; value++) {
        if (*value == '"' || *value == '\\') *out++ = '\\';
        *out++ = *value;
    }
    *out++ = '"';
    return out;
}

/* Sends request to server (host:port) and returns all that comes back, or NULL. */
static char *exchange(const char *server, const char *request) {
    char host[256];
    const char *colon = strrchr(server, ':');
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *address;
    if (!colon) return NULL;
    snprintf(host, sizeof host, "%.*s", (int) (colon - server), server);
    if (getaddrinfo(host, colon + 1, &hints, &address)) return NULL;
    int fd = socket(address->ai_family, SOCK_STREAM, 0);
    int ok = fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) == 0;
    freeaddrinfo(address);
    FILE *stream = ok ? fdopen(fd, "r+") : NULL;
    char *reply = NULL;
    size_t size = 0;
    if (stream && fputs(request, stream) >= 0 && fflush(stream) == 0) {
        FILE *out = open_memstream(&reply, &size);
        for (int c; (c = getc(stream)) != EOF;) putc(c, out);
        fclose(out);
    }
    if (stream) fclose(stream);
    else if (fd >= 0) close(fd);
    return reply;
}

JNIEXPORT jstring JNICALL Java_cn_talderio_recipe_NativeBridge_memberRequest(
        JNIEnv *env, jclass type, jstring path, jstring license, jstring account) {
    const char *server = getenv("RECIPE_MEMBER_SERVER");
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const char *l = (*env)->GetStringUTFChars(env, license, NULL);
    const char *a = (*env)->GetStringUTFChars(env, account, NULL);
    char *body = malloc(2 * (strlen(l) + strlen(a)) + 32), *end = body + sprintf(body, "{\"license\":");
    end = quote(end, l); end += sprintf(end, ",\"account\":"); strcpy(quote(end, a), "}");
    char *request = NULL, *reply = NULL;
    if (server && asprintf(&request, "POST %s HTTP/1.1\r\nHost: %s\r\nContent-Type: application/json\r\n"
            "Content-Length: %zu\r\nConnection: close\r\n\r\n%s", p, server, strlen(body), body) >= 0) {
        reply = exchange(server, request);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    (*env)->ReleaseStringUTFChars(env, license, l);
    (*env)->ReleaseStringUTFChars(env, account, a);
    free(body); free(request);
    char *start = reply ? strstr(reply, "\r\n\r\n") : NULL;
    jstring result = start ? (*env)->NewStringUTF(env, start + 4) : NULL;
    if (!start) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "无法连接会员服务，请稍后重试。");
    free(reply);
    return result;
}
