/* libalrira: extracts RPG Maker archives, RGSSAD v1 (XP .rgssad, VX .rgss2a) and RGSS3A v3 (VX Ace .rgss3a) */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static int read_u32(FILE *f, uint32_t *v) {
    unsigned char b[4];
    if (fread(b, 1, 4, f) != 4) return 0;
    *v = b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24;
    return 1;
}

/* Checks the entry name (backslashes become slashes; no absolute path or ".." part) and its data range;
 * when out is set, writes the data decrypted 4 bytes at a time with key, advanced key * 7 + 3 */
static int entry(FILE *f, const char *out, char *name, uint32_t len, long long offset, uint32_t size,
                 uint32_t key, long long total) {
    char path[8192], buf[65536], *p;
    if (offset + size > total || memchr(name, 0, len) || name[0] == '\\' || name[0] == '/' || strchr(name, ':'))
        return 0;
    for (p = name; *p; p++) if (*p == '\\') *p = '/';
    for (p = name; p; p = strchr(p, '/'), p = p ? p + 1 : p)
        if (!strncmp(p, "..", 2) && (p[2] == '/' || !p[2])) return 0;
    if (!out) return 1;
    if (snprintf(path, sizeof path, "%s/%s", out, name) >= (int) sizeof path) return 0;
    for (p = path + strlen(out) + 1; (p = strchr(p, '/')); *p++ = '/') {
        *p = 0;
        if (mkdir(path, 0777) && errno != EEXIST) return 0;
    }
    FILE *o = fopen(path, "wb");
    if (!o) return 0;
    int ok = !fseeko(f, offset, SEEK_SET);
    while (ok && size) {
        uint32_t n = size < sizeof buf ? size : sizeof buf, i;
        ok = fread(buf, 1, n, f) == n;
        for (i = 0; ok && i < n; i++) {
            buf[i] ^= key >> (8 * (i % 4)) & 0xff;
            if (i % 4 == 3) key = key * 7 + 3;
        }
        ok = ok && fwrite(buf, 1, n, o) == n;
        size -= n;
    }
    return fclose(o) == 0 && ok;
}

/* Walks the index of the archive; out NULL only checks it */
static int walk(FILE *f, int version, const char *out, long long total) {
    uint32_t key, len, size, offset, fkey, i;
    char name[4096];
    if (version == 1) {
        key = 0xDEADCAFE;
        for (;;) {
            if (ftello(f) == total) return 1;
            if (!read_u32(f, &len)) return 0;
            len ^= key;
            key = key * 7 + 3;
            if (len == 0 || len >= sizeof name || fread(name, 1, len, f) != len) return 0;
            for (i = 0; i < len; i++) {
                name[i] ^= key & 0xff;
                key = key * 7 + 3;
            }
            name[len] = 0;
            if (!read_u32(f, &size)) return 0;
            size ^= key;
            key = key * 7 + 3;
            long long pos = ftello(f);
            if (!entry(f, out, name, len, pos, size, key, total) || fseeko(f, pos + size, SEEK_SET)) return 0;
        }
    }
    if (!read_u32(f, &key)) return 0;
    key = key * 9 + 3;
    for (;;) {
        if (!read_u32(f, &offset)) return 0;
        if ((offset ^= key) == 0) return 1;
        if (!read_u32(f, &size) || !read_u32(f, &fkey) || !read_u32(f, &len)) return 0;
        size ^= key;
        fkey ^= key;
        len ^= key;
        if (len == 0 || len >= sizeof name || fread(name, 1, len, f) != len) return 0;
        for (i = 0; i < len; i++) name[i] ^= key >> (8 * (i % 4)) & 0xff;
        name[len] = 0;
        long long pos = ftello(f);
        if (!entry(f, out, name, len, offset, size, fkey, total) || fseeko(f, pos, SEEK_SET)) return 0;
    }
}

/* The whole index is checked before anything is written, so a bad archive leaves outPath untouched */
static int extract(const char *file, const char *out) {
    unsigned char head[8];
    FILE *f = fopen(file, "rb");
    if (!f) return 0;
    int ok = fread(head, 1, 8, f) == 8 && !memcmp(head, "RGSSAD", 7) && (head[7] == 1 || head[7] == 3)
             && !fseeko(f, 0, SEEK_END);
    long long total = ok ? ftello(f) : 0;
    ok = ok && !fseeko(f, 8, SEEK_SET) && walk(f, head[7], NULL, total)
         && !fseeko(f, 8, SEEK_SET) && walk(f, head[7], out, total);
    fclose(f);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_MelmeTra_Fummy_utilities_FileUtils_extractRGSSA(JNIEnv *env, jobject thiz, jstring filePath, jstring outPath) {
    const char *file = (*env)->GetStringUTFChars(env, filePath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outPath, NULL);
    jboolean ok = file && out && extract(file, out) ? JNI_TRUE : JNI_FALSE;
    if (file) (*env)->ReleaseStringUTFChars(env, filePath, file);
    if (out) (*env)->ReleaseStringUTFChars(env, outPath, out);
    return ok;
}
