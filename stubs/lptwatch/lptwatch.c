/*
 * STAND-IN for the native library "lptwatch" (liblptwatch.so) used by
 * se.quamedex.firectrl.io.LPTWatch. It does not touch any parallel port: the
 * 8-bit input value is read, one per line (decimal or 0x-hex, e.g. "0xF1"),
 * from the file or FIFO named by the environment variable LPTWATCH_INPUT.
 * The last value read is kept (start 0xF0 = all off) and reported on every
 * poll to parent.lptStateChanged(int), which debounces it and returns the
 * wait before the next poll in microseconds, or -1 to stop.
 *  - FIFO: opened O_RDONLY|O_NONBLOCK, so polling never waits for a writer.
 *    On Linux the same descriptor sees the data of each new writer after an
 *    earlier one closed, so `echo 0xF1 > fifo` works repeatedly without reopening.
 *  - Regular file: lines appended later are read (the file offset is kept).
 *  - Unset or unopenable: one line on stderr, then 0xF0 is reported forever.
 * If several lines arrive between two polls, only the last one counts.
 * Build: gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *        -o target/liblptwatch.so stubs/lptwatch/lptwatch.c (the Maven build does this)
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Parses one line; returns 0..255, or -1 if it is not a valid value. */
static int parse_line(const char *s)
{
    char *end;
    long v;
    int base = 10;

    while (*s == ' ' || *s == '\t')
        s++;
    if (s[0] == '0' && (s[1] == 'x' || s[1] == 'X')) {
        base = 16;
        s += 2;
    }
    if (!isxdigit((unsigned char) *s))  /* rejects empty lines, signs and blanks */
        return -1;
    errno = 0;
    v = strtol(s, &end, base);
    while (*end == ' ' || *end == '\t' || *end == '\r')
        end++;
    if (errno || *end != '\0' || v < 0 || v > 0xFF)
        return -1;
    return (int) v;
}

static void take_line(char *line, int *value)
{
    int v = parse_line(line);
    if (v >= 0)
        *value = v;
    else if (line[strspn(line, " \t\r")] != '\0')
        fprintf(stderr, "lptwatch stub: ignoring input line \"%s\"\n", line);
}

JNIEXPORT jint JNICALL
Java_se_quamedex_firectrl_io_LPTWatch_startPolling(JNIEnv *env, jobject self, jobject parent)
{
    const char *path = getenv("LPTWATCH_INPUT");
    char line[128];
    size_t len = 0;             /* bytes of the unfinished line in 'line' */
    int value = 0xF0;
    int fd = -1, is_fifo = 0;
    jint result = 0;
    jmethodID mid;
    jclass cls;
    (void) self;

    cls = (*env)->GetObjectClass(env, parent);
    mid = (*env)->GetMethodID(env, cls, "lptStateChanged", "(I)I");
    if (mid == NULL)
        return -1;              /* NoSuchMethodError is pending */

    if (path == NULL || *path == '\0') {
        fprintf(stderr, "lptwatch stub: LPTWATCH_INPUT not set, reporting 0xF0\n");
    } else {
        struct stat st;
        is_fifo = stat(path, &st) == 0 && S_ISFIFO(st.st_mode);
        fd = open(path, O_RDONLY | (is_fifo ? O_NONBLOCK : 0));
        if (fd < 0)
            fprintf(stderr, "lptwatch stub: cannot open LPTWATCH_INPUT \"%s\" (%s), reporting 0xF0\n",
                    path, strerror(errno));
    }

    for (;;) {
        jint wait;

        /* Read whatever is available now; 0 (EOF / no writer) or EAGAIN ends the round. */
        while (fd >= 0) {
            char buf[256];
            ssize_t n = read(fd, buf, sizeof buf);
            if (n < 0 && errno == EINTR)
                continue;
            if (n <= 0) {
                if (n == 0 && is_fifo && len > 0) {  /* writer gone: finish its last line */
                    line[len] = '\0';
                    take_line(line, &value);
                    len = 0;
                }
                break;
            }
            for (ssize_t i = 0; i < n; i++) {
                if (buf[i] == '\n') {
                    line[len] = '\0';
                    take_line(line, &value);
                    len = 0;
                } else if (len < sizeof line - 1) {
                    line[len++] = buf[i];
                }
            }
        }

        wait = (*env)->CallIntMethod(env, parent, mid, (jint) value);
        if ((*env)->ExceptionCheck(env)) {
            result = -1;        /* the Java exception is rethrown on return */
            break;
        }
        if (wait == -1)
            break;
        if (wait > 0)
            usleep((useconds_t) wait);
    }

    if (fd >= 0)
        close(fd);
    return result;
}
