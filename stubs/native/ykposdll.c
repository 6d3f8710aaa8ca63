/*
 * Stand-in for the YK receipt printer vendor's library (ykposdll), which JNA loads for
 * devices/lib/ykpos/IYkPosDll: not part of the program. Built with gcc into
 * target/native/libykposdll.so (pom.xml); a run finds it through -Djna.library.path=target/native.
 *
 * The printer is the file ports/ykpos.txt under the working directory. What the program prints is
 * appended to it as the printer gets it: the text in the bytes JNA passes (jna.encoding), one
 * newline per paper feed, the command bytes of YkDirectIO as they are (cash drawer, barcode), and
 * a line "[image PATH]" for a bitmap. When the file cannot be opened the printer is absent.
 * As the program's code expects, 0 is success and anything else failure.
 */
#include <fcntl.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static int fd = -1;

static int put(const char *data, int len) {
    if (fd < 0) return -1;
    return write(fd, data, len) == len ? 0 : -1;
}

int YkOpenDevice(int port, int baud) {
    if (fd >= 0) close(fd);
    mkdir("ports", 0777);
    fd = open("ports/ykpos.txt", O_WRONLY | O_CREAT | O_APPEND, 0666);
    return fd >= 0 ? 0 : -1;
}

int YkCloseDevice(void) {
    if (fd >= 0) close(fd);
    fd = -1;
    return 0;
}

int YkDirectIO(const char *data, int len) {
    return put(data, len);
}

int YkSelectFont(int font) {
    return fd >= 0 ? 0 : -1;
}

int YkPrintStr(const char *s) {
    return put(s, strlen(s));
}

int YkFeedPaper(void) {
    return put("\n", 1);
}

int YkDownloadBitmapAndPrint(const char *file, int mode) {
    if (fd < 0 || access(file, R_OK) != 0) return -1;
    return put("[image ", 7) || put(file, strlen(file)) || put("]\n", 2) ? -1 : 0;
}
